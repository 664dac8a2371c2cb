/*
 * Eclipse plugin activator that keeps the running instance in a static field between start and
 * stop, and holds process-wide board and MCU names set and read through static accessors. It also
 * resolves files shipped in the bundle. getResourceLocation turns the bundle's "resources" entry
 * into an absolute file path. getOpenOCDScriptLocation builds on it to find
 * resources/openocd/scripts, and getOpenOCDGlobalScriptFile searches board script folders under
 * that location by board name, using formattedStr to compare names loosely.
 */
package fr.ac6.mcu.debug;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class MCUDebugPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "fr.ac6.mcu.debug"; //$NON-NLS-1$

	private static MCUDebugPlugin plugin;

	/**
	 * Shared by every caller in the process and starts as the empty string until setContextBoard
	 * is called; contextMcu below behaves the same way.
	 */
	public static String contextBoard = ""; //$NON-NLS-1$

	public static String contextMcu = ""; //$NON-NLS-1$

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Assigned only after super.start succeeds and cleared before super.stop, so getDefault
		// returns null outside the started period.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static MCUDebugPlugin getDefault() {
		return plugin;
	}

	public static String getUniqueIdentifier() {
		return PLUGIN_ID;
	}

	public static String getContextBoard() {
		return contextBoard;
	}

	public static String getContextMcu() {
		return contextMcu;
	}

	public static void setContextBoard(String boardName) {
		contextBoard = boardName;

	}

	public static void setContextMcu(String mcuName) {
		contextMcu = mcuName;
	}

	/**
	 * Resolves the bundle's "resources" entry to a local file URL with FileLocator.resolve, then
	 * converts it to an absolute path; resolution failures propagate as the declared exceptions.
	 */
	public static String getResourceLocation() throws URISyntaxException, IOException {
		final Bundle bundle = Platform.getBundle(getUniqueIdentifier());
		final URL fileURL = bundle.getEntry(IMCUDebugConstants.RESOURCES_DIRECTORY);
		return new File(MCUIdePlugin.fixFileURL(FileLocator.resolve(fileURL))).getAbsolutePath();
	}

	public static String getRoamingLocation() {
		return MCUIdePlugin.getRoamingLocation();
	}
	
	/**
	 * Returns null for a null or empty name; any other name yields a workspace project handle,
	 * which need not exist.
	 */
	public static IProject getIProject(String projectName) {
		if (projectName != null && !projectName.isEmpty()) {
			return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		} else {
			return null;
		}
	}

	/**
	 * Returns null both when the scripts directory is absent and when the resource location cannot
	 * be resolved, in which case the stack trace is printed first.
	 */
	public static String getOpenOCDScriptLocation() {
		try {
			final File scriptDir = new File(getResourceLocation(), IMCUDebugConstants.OPENOCD_SCRIPTS_DIR);
			if (scriptDir.exists()) {
				return scriptDir.getAbsolutePath();
			} else {
				return null;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Searches st_board with normalized names, then board with lowercase names, then the
	 * additional openocd folder for untested boards. It falls back to a bare relative "<name>.cfg"
	 * whose existence is not checked. Null board returns null.
	 */
	public static File getOpenOCDGlobalScriptFile(Board board) {

		File script = null;

		if (board != null) {
			String pathToScript = getOpenOCDScriptLocation() + File.separatorChar
					+ IMCUDebugConstants.OPENOCD_SCRIPTS_BOARD_ST_DIR;
			File scriptDir = new File(pathToScript);
			if (scriptDir.exists()) {
				// The loop does not stop at the first hit, so when several files match, the last
				// one in listFiles order wins.
				for (final File scriptFile : scriptDir.listFiles()) {
					// Example: board "NUCLEO-F401RE" becomes "nucleof401re", and file
					// "st_nucleo_f401re.cfg" becomes "stnucleof401recfg", which contains it, so
					// the file matches.
					if (formattedStr(scriptFile.getName()).contains(formattedStr(board.getName()))) {
						script = scriptFile;
					}
				}
			}
			if (script == null) {
				pathToScript = getOpenOCDScriptLocation() + File.separatorChar
						+ IMCUDebugConstants.OPENOCD_SCRIPTS_BOARD_DEFAULT_DIR;
				scriptDir = new File(pathToScript);
				if (scriptDir.exists()) {
					for (final File scriptFile : scriptDir.listFiles()) {
						// Matches either the lowercase name directly or the name with underscores
						// turned into hyphens. For example, "st_nucleo_f401re.cfg" becomes
						// "st-nucleo-f401re.cfg", which contains board "nucleo-f401re".
						if ((scriptFile.getName().toLowerCase().contains(board.getName().toLowerCase()))
								|| (scriptFile.getName().toLowerCase().replace('_', '-')
										.contains(board.getName().toLowerCase()))) {
							script = scriptFile;
						}
					}
				}
			}

			// The additional folder is consulted only for boards not marked as tested and only
			// when both bundled folders gave no match.
			if (!board.isTested()) {
				if (MCUIdePlugin.hasAdditional() && script == null) {

					pathToScript = MCUIdePlugin.getAdditionalFile()
							.getAbsolutePath() + File.separatorChar + "openocd"; //$NON-NLS-1$
					scriptDir = new File(pathToScript);
					if (scriptDir.exists()) {
						for (final File scriptFile : scriptDir.listFiles()) {
							if (formattedStr(scriptFile.getName()).contains(formattedStr(board.getName()))) {
								script = scriptFile;
							}
						}
					}
				}
			}
			if (script == null) {
				// Example: board "Disco" with no match yields File("disco.cfg"), relative to the
				// current working directory.
				script = new File(board.getName().toLowerCase() + ".cfg"); //$NON-NLS-1$ 
			}
		}
		return script;
	}

	/**
	 * Lowercases the input, removes every non-word character, then removes underscores, leaving
	 * only letters and digits; for example, "My_Board-1" becomes "myboard1". The input must be
	 * non-null.
	 */
	public static String formattedStr(String input) {
		return input.toLowerCase().replaceAll("\\W", "").replaceAll("_", "");
	}
}
