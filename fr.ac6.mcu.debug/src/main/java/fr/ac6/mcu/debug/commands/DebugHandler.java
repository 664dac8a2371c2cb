/*
 * Abstract command handler base that builds and saves an MCU launch configuration for a project.
 * doCreateConfiguration fills a new working copy of the MCU launch type with CDT project and build
 * settings and the gdb command derived from the toolchain options. It adds a remote target at
 * localhost:3333, the OpenOCD executable, port and script choice, and reset, halt, load and
 * stop-at-main defaults, then saves. The IBinary overload then also records the program path. The
 * project field is set inside doCreateConfiguration and read by getScriptRelativePath, so that
 * helper only works after this assignment.
 */
package fr.ac6.mcu.debug.commands;

import fr.ac6.mcu.debug.IMCUDebugConstants;
import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.externaltools.os.MCUOSToolsPlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;

import java.io.File;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.ui.CDebugUIPlugin;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.swt.widgets.Shell;

public abstract class DebugHandler extends AbstractHandler {
	public static final String LAUNCH_TYPE = "fr.ac6.mcu.debug.config.launchConfigurationType"; //$NON-NLS-1$
	/**
	 * Written as the gdb init commands of every new configuration.
	 */
	private static final String DEFAULT_INIT_COMMANDS = "monitor reset halt"; //$NON-NLS-1$
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static final String DOUBLE_QUOTE = "\""; //$NON-NLS-1$

	/**
	 * Assigned by doCreateConfiguration before any script path is computed; the local variable in
	 * createConfiguration(IBinary) shadows it.
	 */
	protected IProject project;

	protected ILaunchManager getLaunchManager() {
		return DebugPlugin.getDefault().getLaunchManager();
	}

	protected ILaunchConfigurationType getMCULaunchConfigType() {
		return getLaunchManager().getLaunchConfigurationType(LAUNCH_TYPE);
	}

	/**
	 * Overwrites the program name with the binary's project-relative path and saves a second time.
	 * If that save fails, the first saved configuration is returned; null if the first one failed.
	 */
	protected ILaunchConfiguration createConfiguration(IBinary bin, String mode) {
		IProject project = bin.getCProject().getProject();
		ILaunchConfiguration config = doCreateConfiguration(project, mode);
		if (config == null)
			return null;
		// Example: a binary at Debug/app.elf inside the project gives "Debug/app.elf".
		String programName = bin.getResource().getProjectRelativePath().toString();
		try {
			ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
			wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", programName); //$NON-NLS-1$
			config = wc.doSave();
		} catch (CoreException ce) {
			CDebugUIPlugin.log(ce);
		}
		return config;
	}

	/**
	 * Unlike the IBinary overload, no program name is written here.
	 */
	protected ILaunchConfiguration createConfiguration(IProject project, String mode) {
		return doCreateConfiguration(project, mode);
	}

	/**
	 * Returns the saved configuration, or null when any CoreException is raised along the way; the
	 * exception is logged. The name is made unique by the launch manager from the project name.
	 */
	protected ILaunchConfiguration doCreateConfiguration(IProject project, String mode) {
		ILaunchConfiguration config = null;
		try {
			String projectName = project.getName();
			ILaunchConfigurationType configType = getMCULaunchConfigType();
			ILaunchConfigurationWorkingCopy wc = configType.newInstance(null,
					getLaunchManager().generateLaunchConfigurationName(project.getName()));
			wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", projectName); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.launch.COREFILE_PATH", EMPTY_STRING); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_AUTO_ATTR", true); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.launch.ATTR_BUILD_BEFORE_LAUNCH_ATTR", 2); //$NON-NLS-1$
			ICProjectDescription projDes = CCorePlugin.getDefault().getProjectDescription(project);
			// Without a CDT project description, the build configuration id is stored as an empty
			// string.
			if (projDes != null) {
				String buildConfigID = projDes.getActiveConfiguration().getId();
				wc.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", buildConfigID); //$NON-NLS-1$
			} else {
				wc.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String prefix = ""; //$NON-NLS-1$
			String path = ""; //$NON-NLS-1$
			String scriptPath = null;
			String scriptChoice = null;
			// Must happen before getScriptRelativePath is called below, since that helper reads
			// the project location from this field.
			this.project = project;

			IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
			if (buildInfo != null) {
				IConfiguration curConfig = buildInfo.getDefaultConfiguration();
				if (curConfig != null) {

					MCUIdeProjectTargetPartsManager buildProjectTargetPartsManager= new MCUIdeProjectTargetPartsManager(project,MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_DEBUG);
					// When the default build configuration has no board, a temporary shell hosts
					// the board choice and is disposed right after. The MCU and board are read
					// afterwards, so they reflect any choice made.
					if(buildProjectTargetPartsManager.getBoard(curConfig) == null)
					{
						Shell shell = new Shell();
						buildProjectTargetPartsManager.applyBoard(shell,true);
						shell.dispose();
					}
					Mcu mcu = buildProjectTargetPartsManager.getMcu(curConfig);
					Board board = buildProjectTargetPartsManager.getBoard(curConfig);
					// MCU and board attributes are written only when found; the keys equal
					// IMCUDebugConstants.ATTR_PROJECT_MCU and ATTR_PROJECT_BOARD.
					if(mcu != null)
						wc.setAttribute("DEBBUGER_MCU_NAME", mcu.getName()); //$NON-NLS-1$
					if(board != null)
						wc.setAttribute("DEBBUGER_BOARD_NAME", board.getName()); //$NON-NLS-1$

					// Look for the toolchain we're using so we can resolve
					// the gdb executable to use
					IToolChain toolchain = curConfig.getToolChain();
					// Only this toolchain supplies the prefix and path. Otherwise both stay empty
					// and the gdb command is the default command alone, found on the search path.
					// For example, "/opt/bin" + "/" + "arm-none-eabi-" + "gdb" gives
					// "/opt/bin/arm-none-eabi-gdb", and with nothing set it gives "gdb".
					if (toolchain.getBaseId().contains("fr.ac6.managedbuild.toolchain.gnu.cross.exe")) { //$NON-NLS-1$
						prefix = (String) toolchain
								.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.prefix") //$NON-NLS-1$
								.getValue();
						path = (String) toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.path") //$NON-NLS-1$
								.getValue();
						if(toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board") != null) {
							String boardName = (String) toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board") //$NON-NLS-1$
									.getValue();
							Board boardFromDb = MCUIdeResources.getInstance().getBoardFromDb(boardName);
							File projScript = null;
							// A board known to the database is looked up as a Board; otherwise the
							// raw option string is used for the local script lookup.
							if (boardFromDb != null) {
								projScript = MCUIdeResources.getInstance().getOpenOCDLocalScriptFile(project, boardFromDb);
							} else {
								projScript = MCUIdeResources.getInstance().getOpenOCDLocalScriptFile(project, boardName);
							}
							// An existing project-local script gives "local". Otherwise
							// getOpenOCDGlobalScriptFile returns a file for any non-null board,
							// falling back to "<name>.cfg", so the choice is "global". "manual",
							// with no script path, occurs only when the board was not found in the
							// database.
							if (projScript != null && projScript.exists()) {
								scriptPath = getScriptRelativePath(projScript);
								scriptChoice = "local"; //$NON-NLS-1$
							} else {
								File scriptFile = MCUDebugPlugin.getOpenOCDGlobalScriptFile(boardFromDb);

								if (scriptFile != null) {
									scriptPath = getScriptRelativePath(scriptFile);
									scriptChoice = "global"; //$NON-NLS-1$

								} else {
									scriptChoice = "manual"; //$NON-NLS-1$
								}
							}
						}

					}
				}
			}

			// The CDT gdb default command preference, or an empty string when unset.
			String defaultGdbCommand = Platform.getPreferencesService().getString(
					"org.eclipse.cdt.dsf.gdb", "defaultGdbCommand", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			String gdbCommandAttr = (path.isEmpty() ? "" : path + File.separatorChar) + prefix + defaultGdbCommand;
			// trim removes surrounding whitespace, for example when every part is empty or the
			// preference carries spaces.
			wc.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", gdbCommandAttr.trim()); //$NON-NLS-1$

			// gdb connects to a remote target at localhost:3333, the same port written below as
			// the OpenOCD port.
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.jtagDevice", "Generic TCP/IP"); //$NON-NLS-1$ //$NON-NLS-2$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useRemoteTarget", true); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.ipAddress", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", 3333); //$NON-NLS-1$
			
			// OPEN OCD RESSOURCES
			String openOCDCommandAttr = "${openstm32_openocd_path}"+File.separatorChar +MCUOSToolsPlugin.getOpenOcdBinName();
			wc.setAttribute("fr.ac6.mcu.ide.OPENOCD_NAME", openOCDCommandAttr); //$NON-NLS-1$
			wc.setAttribute("fr.ac6.mcu.ide.OPENOCD_PORT", 3333); //$NON-NLS-1$

			// Without the cross toolchain board option, neither script attribute is written.
			if (scriptChoice != null) {
				wc.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", scriptChoice); //$NON-NLS-1$
			}
			if (scriptPath != null) {
				wc.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", scriptPath); //$NON-NLS-1$
			}
			wc.setAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", EMPTY_STRING); //$NON-NLS-1$
			wc.setAttribute("fr.ac6.mcu.ide.OPENOCD_OTHER_OPTIONS", EMPTY_STRING); //$NON-NLS-1$

			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.doReset", true); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.delay", 3); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.doHalt", true); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.initCommands", DEFAULT_INIT_COMMANDS); //$NON-NLS-1$

			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImage", true); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useProjBinaryForImage", true); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useFileForImage", false); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.imageFileName", EMPTY_STRING); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.imageOffset", EMPTY_STRING); //$NON-NLS-1$

			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadSymbols", true); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useProjBinaryForSymbols", true); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useFileForSymbols", false); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.symbolsFileName", EMPTY_STRING); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.symbolsOffset", EMPTY_STRING); //$NON-NLS-1$

			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.setPcRegister", false); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.pcRegister", EMPTY_STRING); //$NON-NLS-1$

			// Execution stops at main, and resume is enabled after the initial setup.
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.setStopAt", true); //$NON-NLS-1$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.stopAt", "main"); //$NON-NLS-1$ //$NON-NLS-2$
			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.setResume", true); //$NON-NLS-1$

			wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.runCommands", EMPTY_STRING); //$NON-NLS-1$
			// Persists the working copy; this returned configuration is what callers receive.
			config = wc.doSave();
		} catch (CoreException ce) {
			CDebugUIPlugin.log(ce);
		}

		return config;
	}

	/**
	 * Rewrites an absolute path into a variable-based one. The project location becomes
	 * ${ProjDirPath}, for example "/ws/app/board.cfg" with the project at "/ws/app" gives
	 * "${ProjDirPath}/board.cfg". Otherwise the st_board directory becomes
	 * ${openstm32_openocd_script_path}, and any other path stays absolute. A relative fallback
	 * file is first made absolute against the working directory. Null input returns null.
	 */
	private String getScriptRelativePath(File scriptFile) {
		if (scriptFile != null) {
			String scriptPath = scriptFile.getAbsolutePath();
			// The project location is checked first, so a script under the project is never given
			// the st_board variable.
			if (scriptPath.contains(project.getLocation().toOSString())) {
				scriptPath = scriptPath.replace(project.getLocation().toOSString(), "${ProjDirPath}");
			} else if (scriptPath.contains(
					MCUDebugPlugin.getOpenOCDScriptLocation() + File.separatorChar + IMCUDebugConstants.OPENOCD_SCRIPTS_BOARD_ST_DIR)) {
				scriptPath = scriptPath.replace(
						MCUDebugPlugin.getOpenOCDScriptLocation() + File.separatorChar + IMCUDebugConstants.OPENOCD_SCRIPTS_BOARD_ST_DIR,
						"${openstm32_openocd_script_path}");
			}
			return scriptPath;
		}
		return null;
	}
}
