/*
 * Erases the target chip's flash by running OpenOCD as an external command against the project
 * selected in the workbench. execute runs on the UI thread: it finds the project, asks for a board
 * when the active configuration has none, creates a "run" launch configuration, and schedules a
 * background job that calls invokeErase. invokeErase reads that configuration to pick an OpenOCD
 * script, either from a resolved path or generated from the MCU and debug interface. It then runs
 * OpenOCD with init, reset halt, erase and exit commands, streaming output to the CDT console. The
 * deprecated createOpenOCDEraseProcess picks the script the same way but starts the process itself
 * with Runtime.exec.
 */
package fr.ac6.mcu.debug.commands;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.externaltools.os.MCUOSToolsPlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.engine.OpenOCDScriptGenerator;
import fr.ac6.mcu.ide.utils.CommandLineUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.CommandLauncher;
import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.ICommandLauncher;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.ui.CDebugUIPlugin;
import org.eclipse.cdt.internal.core.BuildRunnerHelper;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.progress.ProgressManager;

/**
 * Handler to erase the flash of the target chip
 *
 */
@SuppressWarnings("restriction")
public class EraseHandler extends DebugHandler {

	/**
	 * Always returns null; the erase itself happens later in the scheduled job, so this method
	 * returns before OpenOCD runs.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		// With no active workbench window, nothing is done.
		if (window != null) {
			IStructuredSelection selection = (IStructuredSelection) window
					.getSelectionService().getSelection();
			Object firstElement = selection.getFirstElement();
			// An empty selection gives a null first element, which fails instanceof, so nothing
			// runs.
			if (firstElement instanceof IAdaptable) {
				// Get the resource to work on
				IProject project = ((IAdaptable) firstElement)
						.getAdapter(IProject.class);
				ICProjectDescription projectDescription = CoreModel
						.getDefault().getProjectDescription(project);
				IConfiguration curConfig = ManagedBuildManager
						.getConfigurationForDescription(projectDescription
								.getActiveConfiguration());
				MCUIdeProjectTargetPartsManager buildProjectTargetPartsManager = new MCUIdeProjectTargetPartsManager(
						project,
						MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_DEBUG);
				// When the active build configuration has no board, applyBoard gets a temporary
				// Shell as its parent, and the shell is disposed right after.
				if (buildProjectTargetPartsManager.getBoard(curConfig) == null) {
					Shell shell = new Shell();
					buildProjectTargetPartsManager
							.applyBoard(shell, true);
					shell.dispose();
				}

				// The project and launch configuration are kept in locals, so the anonymous Job
				// below reads this call's own from its background thread.
				ILaunchConfiguration configuration = createConfiguration(project, "run");
				// -------------------- Code to execute in Eclipse job ---------------
				Job job = new Job("Erasing chip...") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						int status = invokeErase(project, configuration,
								monitor);
						// Any nonzero result, including the -1 from a caught exception, is
						// reported as CANCEL_STATUS rather than OK.
						if (status == 0)
							return Status.OK_STATUS;
						else
							return Status.CANCEL_STATUS;
					}
				};
				// Run job and return
				ProgressManager.getInstance().showInDialog(window.getShell(),
						job);
				job.schedule();
			}
		}
		return null;
	}

	/**
	 * Returns the result of running OpenOCD, -1 if any exception was thrown, or 0 when no script
	 * file or command path was found and nothing was launched.
	 */
	protected int invokeErase(IProject project,
			ILaunchConfiguration configuration, IProgressMonitor monitor) {
		int status = 0;
		BuildRunnerHelper buildRunnerHelper = new BuildRunnerHelper(project);
		File scriptFile = null;
		try {
			// An empty default id matches no configuration, so the lookup below falls back to the
			// active one.
			String configId = configuration.getAttribute(
					"org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR",
					"");
			// Each backslash is doubled before variable resolution, e.g. C:\a becomes C:\\a.
			String openocdScriptLoc = configuration.getAttribute(
					"fr.ac6.mcu.ide.OPENOCD_SCRIPT", "").replace("\\", "\\\\");
			// Values other than global, local or manual leave scriptFile null, and then nothing is
			// run.
			String openocdScriptChoice = configuration.getAttribute(
					"fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE",
					"global");

			ICProjectDescription projDescription = CoreModel.getDefault()
					.getProjectDescription(project);
			ICdtVariableManager varManager = CCorePlugin.getDefault()
					.getCdtVariableManager();
			if (openocdScriptChoice
					.equals("global")
					|| openocdScriptChoice
							.equals("local")) {
				ICConfigurationDescription configDescription = projDescription
						.getConfigurationById(configId);
				if (configDescription == null)
					configDescription = projDescription
							.getActiveConfiguration();
				openocdScriptLoc = varManager.resolveValue(openocdScriptLoc,
						"", null, configDescription);
				scriptFile = new File(openocdScriptLoc);
			} else if (openocdScriptChoice
					.equals("manual")) {
				// A manual script is generated only for an existing project, into the project's
				// location.
				if (project.exists()) {

					String dbg = configuration.getAttribute(
							"fr.ac6.mcu.ide.DBG_INTERFACE", "");
					String mcuName = configuration.getAttribute(
							"DEBBUGER_MCU_NAME", "");
					Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);
					// The attribute holds "device::interface", e.g. "a::b" gives dbgDEV "a" and
					// dbgIF "b"; a value without "::" makes the [1] lookup throw, which the catch
					// turns into status -1.
					String dbgDEV = dbg.split("::")[0];
					String dbgIF = dbg.split("::")[1];
					scriptFile = OpenOCDScriptGenerator.generate(mcu,
							ITargetPart.DebugDevice.fromXmlKey(dbgDEV),
							ITargetPart.DebugInterface.fromXmlKey(dbgIF), project
									.getLocation().toOSString());
				}
			}
			if (scriptFile != null && scriptFile.exists()) {
				// The default command is the OpenOCD binary under ${openstm32_openocd_path}, with
				// variables substituted. It is not quoted, because the whole string becomes one
				// IPath instead of being split into arguments.
				String openocdCmd = VariablesPlugin.getDefault()
						.getStringVariableManager()
						.performStringSubstitution(
								configuration
										.getAttribute(
												"fr.ac6.mcu.ide.OPENOCD_NAME",
												"${openstm32_openocd_path}"
														+ File.separatorChar
														+ MCUOSToolsPlugin
																.getOpenOcdBinName()));
				String scriptName = scriptFile.getName();
				String openocdScriptsLocation = MCUDebugPlugin
						.getOpenOCDScriptLocation();
				// The script's own folder is passed as the first -s search path, ahead of the
				// shared scripts folder. This lets -f give only the bare file name.
				String stBoardScriptsLocation = scriptFile.getParentFile()
						.getAbsolutePath();

				// OpenOCD connects, resets and halts the core, erases bank 0 from sector 0 through
				// the last sector, then exits so the process ends.
				String[] args = new String[] { "-f", scriptName, "-s",
						stBoardScriptsLocation, "-s", openocdScriptsLocation,
						"-c", "init", "-c", "reset halt", "-c",
						"flash erase_sector 0 0 last", "-c", "exit" };
				String[] envp = null;
				// The environment is either null or the single entry the tools plugin supplies.
				if (MCUOSToolsPlugin.getOpenOcdEnvp() != null) {
					envp = new String[] { MCUOSToolsPlugin.getOpenOcdEnvp() };
				}
				if (monitor == null) {
					monitor = new NullProgressMonitor();
				}
				// The total is UNKNOWN, so the two sub-monitors of 100 ticks each only carry
				// subtask labels.
				monitor.beginTask("Erasing chip...", IProgressMonitor.UNKNOWN);

				IConsole console = CCorePlugin.getDefault().getConsole();
				// The CDT console is started for this project before the streams are bound to it.
				console.start(project);

				ICommandLauncher launcher = new CommandLauncher();
				IPath openOCDCommand = CommandLineUtils
						.commandStringToIPath(openocdCmd);
				// If the command string cannot be turned into a path, nothing is launched and
				// status stays 0.
				if (openOCDCommand != null) {
					buildRunnerHelper.setLaunchParameters(launcher,
							openOCDCommand, args,
							project.getLocationURI(), envp);
					buildRunnerHelper.prepareStreams(new ErrorParserManager(
							project, project.getLocationURI(), null, null), null,
							console, new SubProgressMonitor(monitor, 100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK));
					buildRunnerHelper.greeting("Erasing chip");
					// The int returned by build() becomes this method's result and decides the job
					// status in execute.
					status = buildRunnerHelper.build(new SubProgressMonitor(monitor, 100,
							SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK));
					buildRunnerHelper.close();

					buildRunnerHelper.goodbye();
				}
			}
		} catch (Exception e) {
			// Every failure, from reading attributes to launching, is logged and reported as -1.
			status = -1;
			CDebugUIPlugin.log(e);
		} finally {
			// close() runs again here so the streams are released on the exception path too; an
			// IOException from it is ignored.
			try {
				buildRunnerHelper.close();
			} catch (IOException e) {
			}
			monitor.done();
		}
		return status;
	}
	

	/**
	 * Selects the script as invokeErase does, then builds one command array and starts OpenOCD in
	 * the project directory. It returns the running Process, or null when no script file exists.
	 * The default command is wrapped in quotes and then split by argumentsToArray, and each -c
	 * value carries literal quotes.
	 */
	@Deprecated
	private Process createOpenOCDEraseProcess(
			ILaunchConfiguration configuration) throws IOException,
			CoreException, URISyntaxException {
		Process openOCDProcess = null;
		File scriptFile = null;
		String configId = configuration.getAttribute(
				"org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "");
		String openocdScriptLoc = configuration.getAttribute(
				"fr.ac6.mcu.ide.OPENOCD_SCRIPT", "").replace("\\", "\\\\");
		String openocdScriptChoice = configuration.getAttribute(
				"fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE",
				"global");

		ICProjectDescription projDescription = CoreModel.getDefault()
				.getProjectDescription(project);
		ICdtVariableManager varManager = CCorePlugin.getDefault()
				.getCdtVariableManager();
		if (openocdScriptChoice
				.equals("global")
				|| openocdScriptChoice
						.equals("local")) {
			ICConfigurationDescription configDescription = projDescription
					.getConfigurationById(configId);
			if (configDescription == null)
				configDescription = projDescription.getActiveConfiguration();
			openocdScriptLoc = varManager.resolveValue(openocdScriptLoc, "",
					null, configDescription);
			scriptFile = new File(openocdScriptLoc);
		} else if (openocdScriptChoice
				.equals("manual")) {
			if (project.exists()) {

				String dbg = configuration.getAttribute(
						"fr.ac6.mcu.ide.DBG_INTERFACE", "");
				String mcuName = configuration.getAttribute(
						"DEBBUGER_MCU_NAME", "");
				Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);
				String dbgDEV = dbg.split("::")[0];
				String dbgIF = dbg.split("::")[1];
				scriptFile = OpenOCDScriptGenerator.generate(mcu,
						ITargetPart.DebugDevice.fromXmlKey(dbgDEV),
						ITargetPart.DebugInterface.fromXmlKey(dbgIF),
						project.getLocation().toOSString());
			}
		}
		if (scriptFile != null && scriptFile.exists()) {
			String openocdCmd = VariablesPlugin
					.getDefault()
					.getStringVariableManager()
					.performStringSubstitution(
							configuration.getAttribute(
									"fr.ac6.mcu.ide.OPENOCD_NAME",
									"\"${openstm32_openocd_path}"
											+ File.separatorChar
											+ MCUOSToolsPlugin
													.getOpenOcdBinName() + "\""));
			String scriptName = scriptFile.getName();
			String openocdScriptsLocation = MCUDebugPlugin
					.getOpenOCDScriptLocation();
			String stBoardScriptsLocation = scriptFile.getParentFile()
					.getAbsolutePath();

			String[] openocdCmdArgs = CommandLineUtils
					.argumentsToArray(openocdCmd);
			String[] args = new String[] { "-f", scriptName, "-s",
					stBoardScriptsLocation, "-s", openocdScriptsLocation, "-c",
					"\"init\"", "-c", "\"reset halt\"", "-c",
					"\"flash erase_sector 0 0 last\"", "-c", "\"exit\"" };
			// The split command words come first, followed by the OpenOCD arguments.
			String[] cmdarray = concat(openocdCmdArgs, args);
			String[] envp = null;
			if (MCUOSToolsPlugin.getOpenOcdEnvp() != null) {
				envp = new String[] { MCUOSToolsPlugin.getOpenOcdEnvp() };
			}

			// Nicer log
			System.out.println("OpenOCD erase command (run in "
					+ scriptFile.getParentFile().getAbsolutePath() + "):");
			// Each argument is printed followed by a space, so the logged line can be copied as
			// one command.
			for (String arg : cmdarray) {
				System.out.print(arg + " ");
			}
			System.out.println();

			// The working directory is the project location, not the script folder printed above.
			openOCDProcess = Runtime.getRuntime().exec(cmdarray, envp,
					new File(project.getLocation().toOSString()));
			return openOCDProcess;
		}
		return null;
	}
	
	/**
	 * Returns a new array of length a plus b with aList's items first, e.g. [x] and [y, z] give
	 * [x, y, z].
	 */
	private String[] concat(String[] aList, String[] bList) {
		String[] cList = new String[aList.length + bList.length];
	    System.arraycopy(aList, 0, cList, 0, aList.length);
	    System.arraycopy(bList, 0, cList, aList.length, bList.length);
		return cList;
	}
}
