/*
 * Locates the OpenOCD trace reference file at resources/openocd/openOcdTraceReferences.xml inside
 * the debug bundle. If the bundle resources cannot be resolved, it shows an error dialog on the
 * active workbench window's shell and returns null.
 */
package fr.ac6.mcu.debug;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class MCUDebugResources {

	public static String OPENOCD_TRACE_REFERENCE_FILE = "openOcdTraceReferences.xml";
	public static String OPENOCD_DIR = "openocd";

	/**
	 * @return the OpenOCD trace reference file
	 */
	public static File getOpenOcdProcessErrorTrace() {

		// Taken before the lookup so either failure branch can parent its dialog, which requires
		// an active workbench window to exist at call time.
		Shell activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

		File openOcdTraceReferenceFile = null;
		try {
			// Only builds the path; the file's existence is not checked, so callers may receive a
			// File that does not exist.
			openOcdTraceReferenceFile = new File(
					MCUDebugPlugin.getResourceLocation() + File.separatorChar + OPENOCD_DIR + File.separatorChar + OPENOCD_TRACE_REFERENCE_FILE);
		} catch (URISyntaxException e) {
			ErrorDialog.openError(activeShell, IMCUDebugConstants.INTERNAL_ERROR_LOADING_OPENOCD_TRACE_REFERENCE,
					IMCUDebugConstants.INTERNAL_ERROR_LOADING_OPENOCD_TRACE_REFERENCE_MSG,
					new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID,
							IMCUDebugConstants.INTERNAL_ERROR_LOADING_OPENOCD_TRACE_REFERENCE));
			e.printStackTrace();
		} catch (IOException e) {
			ErrorDialog.openError(activeShell, IMCUDebugConstants.INTERNAL_ERROR_LOADING_OPENOCD_TRACE_REFERENCE,
					IMCUDebugConstants.INTERNAL_ERROR_LOADING_OPENOCD_TRACE_REFERENCE_MSG,
					new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID,
							IMCUDebugConstants.INTERNAL_ERROR_LOADING_OPENOCD_TRACE_REFERENCE));
			e.printStackTrace();
		}
		// Null only when the resource location could not be resolved.
		return openOcdTraceReferenceFile;
	}

}
