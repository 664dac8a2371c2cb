package fr.ac6.mcu.debug.utils.externalprocess;

import fr.ac6.mcu.debug.IMCUDebugConstants;
import fr.ac6.mcu.debug.MCUDebugResources;
import fr.ac6.mcu.debug.utils.externalprocess.ExternalProcessConstants.StreamType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts an external process as Runtime.exec would. What it writes on the watched stream still
 * reaches the reader of that stream (a launch's console). When it ends with a non-zero exit code,
 * an error dialog shows that text, with the hint of each OpenOCD trace reference the text matches.
 */
public class ExternalProcessBuilder {

	private final String[] cmdarray;
	private final String[] envp;
	private final File dir;

	public ExternalProcessBuilder(String[] cmdarray, String[] envp, File dir) {
		this.cmdarray = cmdarray;
		this.envp = envp;
		this.dir = dir;
	}

	/** The failure is reported with a status of that plug-in id, code and severity. */
	public Process start(String pluginId, int code, int severity, StreamType streamType) throws IOException {
		Process process = Runtime.getRuntime().exec(cmdarray, envp, dir);
		InputStream source = streamType == StreamType.STDERR ? process.getErrorStream() : process.getInputStream();
		PipedInputStream watched = new PipedInputStream(1 << 16);
		PipedOutputStream pipe = new PipedOutputStream(watched);
		Thread watcher = new Thread(() -> {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			try (OutputStream out = pipe) {
				for (int n; (n = source.read(buffer)) > 0;) {
					text.write(buffer, 0, n);
					try {
						out.write(buffer, 0, n);
					} catch (IOException e) {
						// the stream's reader is gone: the text is still watched
					}
				}
				if (process.waitFor() != 0)
					Display.getDefault().asyncExec(() -> report(pluginId, code, severity, text.toString()));
			} catch (IOException | InterruptedException e) {
				// the process's stream broke: nothing is left to report
			}
		}, "External process watcher: " + cmdarray[0]); //$NON-NLS-1$
		watcher.setDaemon(true);
		watcher.start();
		return new Process() {
			@Override
			public OutputStream getOutputStream() {
				return process.getOutputStream();
			}

			@Override
			public InputStream getInputStream() {
				return streamType == StreamType.STDOUT ? watched : process.getInputStream();
			}

			@Override
			public InputStream getErrorStream() {
				return streamType == StreamType.STDERR ? watched : process.getErrorStream();
			}

			@Override
			public int waitFor() throws InterruptedException {
				return process.waitFor();
			}

			@Override
			public int exitValue() {
				return process.exitValue();
			}

			@Override
			public void destroy() {
				process.destroy();
			}

			@Override
			public ProcessHandle toHandle() {
				return process.toHandle();
			}
		};
	}

	private static void report(String pluginId, int code, int severity, String text) {
		StringBuilder message = new StringBuilder(text.trim());
		File traceReferences = MCUDebugResources.getOpenOcdProcessErrorTrace();
		try {
			NodeList traces = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(traceReferences)
					.getElementsByTagName("trace"); //$NON-NLS-1$
			for (int i = 0; i < traces.getLength(); i++) {
				Element trace = (Element) traces.item(i);
				if (text.contains(trace.getAttribute("match"))) //$NON-NLS-1$
					message.append(System.lineSeparator()).append(trace.getAttribute("hint")); //$NON-NLS-1$
			}
		} catch (Exception e) {
			// without trace references the output is shown alone
		}
		ErrorDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				IMCUDebugConstants.OPENOCD_EXCEPTION_TITLE, IMCUDebugConstants.OPENOCD_EXCEPTION_MSG,
				new Status(severity, pluginId, code, message.toString(), null));
	}
}
