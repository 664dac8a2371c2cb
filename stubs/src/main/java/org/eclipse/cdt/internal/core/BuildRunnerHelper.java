/*
 * CDT stand-in (stubs/): runs a build-like command through a command launcher, its output and
 * errors going to the build console, and returns the command's exit code.
 */
package org.eclipse.cdt.internal.core;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.ICommandLauncher;
import org.eclipse.cdt.core.IConsoleParser;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class BuildRunnerHelper implements Closeable {

	private final IProject project;
	private ICommandLauncher launcher;
	private IPath buildCommand;
	private String[] args;
	private URI workingDirectoryURI;
	private String[] envp;
	private IConsole console;
	private OutputStream stdout;
	private OutputStream stderr;
	private int status;

	public BuildRunnerHelper(IProject project) {
		this.project = project;
	}

	public void setLaunchParameters(ICommandLauncher launcher, IPath buildCommand,
			String[] args, URI workingDirectoryURI, String[] envp) {
		this.launcher = launcher;
		this.buildCommand = buildCommand;
		this.args = args;
		this.workingDirectoryURI = workingDirectoryURI;
		this.envp = envp;
	}

	/**
	 * Only takes the console's streams and ignores the error parser manager, the output parsers
	 * and the monitor, whereas CDT's helper passes the build output through them, so a build here
	 * produces no problem markers.
	 */
	public void prepareStreams(ErrorParserManager epm, List<IConsoleParser> buildOutputParsers, IConsole console,
			IProgressMonitor monitor) throws CoreException {
		this.console = console;
		stdout = console.getOutputStream();
		stderr = console.getErrorStream();
	}

	public void greeting(String kind) {
		print("**** " + kind + " (" + project.getName() + ") ****"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public int build(IProgressMonitor monitor) throws CoreException, IOException {
		try {
			Process process = launcher.execute(buildCommand, args, envp, IPath.fromFile(new File(workingDirectoryURI)), monitor);
			print(launcher.getCommandLine());
			Thread errors = new Thread(() -> copy(process.getErrorStream(), stderr));
			errors.start();
			copy(process.getInputStream(), stdout);
			errors.join();
			status = process.waitFor();
		} catch (CoreException e) {
			print(e.getMessage());
			throw e;
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return status;
	}

	@Override
	public void close() throws IOException {
		if (stdout != null) {
			stdout.close();
			stderr.close();
			stdout = stderr = null;
		}
	}

	public void goodbye() {
		print("**** Finished, exit code " + status + " ****"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void print(String line) {
		try (OutputStream info = console.getInfoStream()) {
			info.write((line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
		} catch (CoreException | IOException e) {
			// the console is gone: nothing to tell it
		}
	}

	private static void copy(InputStream in, OutputStream out) {
		try {
			in.transferTo(out);
		} catch (IOException e) {
			// the process or the console closed the stream
		}
	}
}
