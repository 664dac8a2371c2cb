/*
 * Flashes a project binary onto a chip with OpenOCD. execute takes the project behind the current
 * selection and lets the user pick one of its binaries and a reset option in a
 * ProgramBinarySelector. It makes sure a board is set, builds a "run" launch configuration and
 * schedules a job that calls invokeProgram. invokeProgram finds or generates the OpenOCD script,
 * assembles a "program <elf> verify [reset] exit" command and runs it through BuildRunnerHelper,
 * so output reaches the CDT console. The fields bin, dialog and hasToReset are written by the
 * selection methods and hasToReset is read later by the command builders, so a selection has to
 * happen before programming.
 */
package fr.ac6.mcu.debug.commands;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.ui.dialogs.ProgramBinarySelector;
import fr.ac6.mcu.externaltools.os.MCUOSToolsPlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.engine.OpenOCDScriptGenerator;
import fr.ac6.mcu.ide.utils.CommandLineUtils;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.CommandLauncher;
import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.ICommandLauncher;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.ui.CDebugUIPlugin;
import org.eclipse.cdt.internal.core.BuildRunnerHelper;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.ui.CElementLabelProvider;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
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
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.progress.ProgressManager;

/**
 * The restriction warnings being suppressed come from the internal BuildRunnerHelper and
 * ProgressManager classes used below.
 */
@SuppressWarnings("restriction")
public class ProgramHandler extends DebugHandler {

	/**
	 * Binary chosen in the latest execute call; it is null when the dialog was cancelled, and
	 * execute then stops without programming.
	 */
	private IBinary bin;

	/**
	 * Dialog from the latest selectBin or selectBinLoc call, replaced on each call.
	 */
	private ProgramBinarySelector dialog;
	/**
	 * Reset choice copied from the dialog only on OK, so a cancelled dialog leaves the previous
	 * value; when true it adds the word reset to the OpenOCD program command.
	 */
	private boolean hasToReset = false;

	/**
	 * Runs on the UI thread: selection, dialogs and board setup happen here, and only the flashing
	 * moves into a Job. It always returns null, and the outcome is reported through the job's
	 * status.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			// The cast assumes a structured selection; only its first element is used, adapted to
			// a project.
			IStructuredSelection selection = (IStructuredSelection) window.getSelectionService().getSelection();
			Object firstElement = selection.getFirstElement();
			if (firstElement instanceof IAdaptable) {
				IProject project = ((IAdaptable) firstElement).getAdapter(IProject.class);

				// The binary list comes from the C model project that has the same name as the
				// selected project.
				bin = selectBin(window.getShell(),
						CoreModel.getDefault().getCModel().getCProject(project.getName()));

				if (bin != null) {
					ICProjectDescription projectDescription = CoreModel.getDefault()
							.getProjectDescription(project);

					IConfiguration curConfig = ManagedBuildManager.getConfigurationForDescription(
							projectDescription.getActiveConfiguration());

					MCUIdeProjectTargetPartsManager buildProjectTargetPartsManager = new MCUIdeProjectTargetPartsManager(
							project,
							MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_DEBUG);

					// When no board is set for the active build configuration, a temporary Shell
					// parents the board choice and is disposed right after it.
					if (buildProjectTargetPartsManager.getBoard(curConfig) == null) {
						Shell shell = new Shell();
						buildProjectTargetPartsManager.applyBoard(shell, true);
						shell.dispose();
					}

					// A local, so that the job below programs with this call's own configuration.
					ILaunchConfiguration configuration = createConfiguration(bin, "run");

					// Any non-zero result, including -1 from a caught exception, makes the job
					// return CANCEL_STATUS, so failures show as cancelled rather than as errors.
					Job job = new Job("Programing chip...") {
						protected IStatus run(IProgressMonitor monitor) {

							int status = invokeProgram(project, configuration, monitor);

							if (status == 0)
								return Status.OK_STATUS;
							else
								return Status.CANCEL_STATUS;
						}

					};

					// The progress dialog is attached before scheduling so the job is shown from
					// its start.
					ProgressManager.getInstance().showInDialog(window.getShell(), job);
					job.schedule();

				}
			}
		}
		return null;
	}

	/**
	 * Returns the OpenOCD exit status from BuildRunnerHelper.build, or -1 if an exception is
	 * caught. It returns 0 without running anything when no existing script file is found or the
	 * OpenOCD command cannot be turned into a path. The finally block closes the helper, deletes
	 * any temporary ELF copy and ends the monitor, including after the early return.
	 */
	protected int invokeProgram(IProject project, ILaunchConfiguration configuration, IProgressMonitor monitor) {
		int status = 0;
		BuildRunnerHelper buildRunnerHelper = new BuildRunnerHelper(project);
		File scriptFile = null;
		File tmpElf = null;
		try {
			// Missing attributes default to empty strings, and the script choice defaults to
			// global.
			String configId = configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_ID, "");
			// Backslashes are doubled before variable resolution, so a stored path C:\a\b reaches
			// resolveValue as C:\\a\\b.
			String openocdScriptLoc = configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", "").replace("\\", "\\\\");
			String openocdScriptChoice = configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE",
					"global");
			IPath programPath = CDebugUtils.getProgramPath(configuration);

			ICProjectDescription projDescription = CoreModel.getDefault().getProjectDescription(project);
			ICdtVariableManager varManager = CCorePlugin.getDefault().getCdtVariableManager();

			// global and local are handled the same way here: the stored script path is resolved
			// and used as is.
			if (openocdScriptChoice.equals("global")
					|| openocdScriptChoice.equals("local")) {
				/* Use local or global script */
				ICConfigurationDescription configDescription = projDescription.getConfigurationById(configId);
				/* Fall back to the active config if the selected one is not available */
				if (configDescription == null) {
					configDescription = projDescription.getActiveConfiguration();
				}
				// Build macros in the script path expand against the chosen configuration, so
				// per-configuration variables take that configuration's values.
				openocdScriptLoc = varManager.resolveValue(openocdScriptLoc, "", null, configDescription);
				scriptFile = new File(openocdScriptLoc);
			} else if (openocdScriptChoice.equals("manual")) {
				/* manual option: generate the script from the MCU and debug interface */

				if (project.exists()) {
					String dbg = configuration.getAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", "");
					String mcuName = configuration.getAttribute("DEBBUGER_MCU_NAME", "");
					Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);
					// The interface attribute holds a device key and an interface key joined by
					// "::"; for example "A::B" gives device A and interface B.
					String dbgDEV = dbg.split("::")[0];
					String dbgIF = dbg.split("::")[1];

					// The script is generated under the project location, and the returned file is
					// then used like a stored script.
					scriptFile = OpenOCDScriptGenerator.generate(mcu, ITargetPart.DebugDevice.fromXmlKey(dbgDEV),
							ITargetPart.DebugInterface.fromXmlKey(dbgIF),
							project.getLocation().toOSString());
				}
			}

			// Any other script choice, a missing project or a script path that does not exist
			// skips this block, and the method returns 0 without running OpenOCD.
			if (scriptFile != null && scriptFile.exists()) {
				// The executable defaults to the openstm32_openocd_path variable joined with the
				// platform binary name; string variables are then substituted in whichever value
				// is used.
				String openocdCmd = VariablesPlugin.getDefault().getStringVariableManager()
						.performStringSubstitution(configuration.getAttribute(
						"fr.ac6.mcu.ide.OPENOCD_NAME",
						"${openstm32_openocd_path}" + File.separatorChar + MCUOSToolsPlugin
								.getOpenOcdBinName()));
				String scriptName = scriptFile.getName();
				String openocdScriptsLocation = MCUDebugPlugin.getOpenOCDScriptLocation();
				// The script's own folder is passed as a -s search directory so that the bare
				// scriptName given to -f can be found there.
				String stBoardScriptsLocation = scriptFile.getParentFile().getAbsolutePath();

				String reset = "";

				// The trailing space matters: the command text is "verify " + reset + "exit",
				// giving "verify reset exit" or "verify exit".
				if (hasToReset)
					reset = "reset ";

				String program = programPath.toPortableString();
				// The copy sits next to the original, and program becomes its path relative to the
				// project folder; for example, project /p and copy /p/Debug/.sw4stm32.123.elf.tmp
				// give Debug/.sw4stm32.123.elf.tmp.
				if (CommandLineUtils.containsWhitespace(program))
				/*
				 * Command line parameter contains white spaces.
				 * We create a temp ELF copy, we change the command line parameter
				 * then we delete the copy on exit
				 * */
				{
					// programPath is taken here as relative to the project location.
					File srcElf = new File(project.getLocation().toFile(), programPath.toOSString());
					if ((srcElf != null) && srcElf.exists()) {
						/* create temp elf */
						tmpElf = File.createTempFile(".sw4stm32.", ".elf.tmp", srcElf.getParentFile());
						if ((tmpElf != null) && tmpElf.exists()) {

							// deleteOnExit is a second route to removal, besides the explicit
							// delete in the finally block.
							tmpElf.deleteOnExit();

							// If the copy fails, program keeps the original path.
							if (FileUtils.copyContentFolderInto(srcElf, tmpElf)) {
								program = new File(project.getLocation().toFile().getAbsolutePath())
										.toURI()
										.relativize(new File(tmpElf.getAbsolutePath()).toURI())
										.getPath();
							}
						}
					}
				}

				// The program, verify, reset and exit steps travel as one -c argument, so OpenOCD
				// runs them as a single command after loading the script.
				String[] args = new String[] { "-f", scriptName, "-s", stBoardScriptsLocation, "-s", openocdScriptsLocation,
						"-c", "program " + CommandLineUtils.argPathUnderArg(program)
								+ " verify " + reset + "exit" };

				String[] envp = null;

				// At most one environment entry is passed; when the plugin supplies none, envp
				// stays null.
				if (MCUOSToolsPlugin.getOpenOcdEnvp() != null) {
					envp = new String[] { MCUOSToolsPlugin.getOpenOcdEnvp() };
				}

				if (monitor == null)
					monitor = new NullProgressMonitor();

				monitor.beginTask("Programing chip...", IProgressMonitor.UNKNOWN);

				IConsole console = CCorePlugin.getDefault().getConsole();

				// Starting the console for the project makes the greeting and OpenOCD output
				// appear in that project's console.
				console.start(project);

				ICommandLauncher launcher = new CommandLauncher();
				// If the command string gives no path, nothing is launched and the method falls
				// through to return 0.
				IPath openOCDCommand = CommandLineUtils.commandStringToIPath(openocdCmd);
				if (openOCDCommand != null) {
					// The project location is the working directory of the OpenOCD process.
					buildRunnerHelper.setLaunchParameters(launcher, openOCDCommand, args, project.getLocationURI(),
							envp);

					// The error parser manager gets no parser ids, and the streams feed the
					// console under 100 ticks of the monitor.
					buildRunnerHelper.prepareStreams(
							new ErrorParserManager(project, project.getLocationURI(), null, null), null, console,
							new SubProgressMonitor(monitor, 100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK));

					buildRunnerHelper.greeting("Programing project " + project.getName() + " on chip");

					// build runs the launcher and waits for OpenOCD to finish, returning its exit
					// status.
					status = buildRunnerHelper.build(
							new SubProgressMonitor(monitor, 100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK));

					System.out.println("cmd1 : " + launcher.getCommandLine());
					for (String arg : launcher.getCommandArgs()) {
						System.out.println("arg : " + arg);
					}
					// close runs here before goodbye and again in the finally block.
					buildRunnerHelper.close();
					buildRunnerHelper.goodbye();
					return status;
				}
			}
		} catch (Exception e) {
			// Any exception, including one from an interface value without "::", is logged and
			// turns the result into -1.
			status = -1;
			CDebugUIPlugin.log(e);
		} finally {
			try {
				// Close failures are ignored so that the temporary file and the monitor are still
				// handled.
				buildRunnerHelper.close();
			} catch (IOException e1) {
				// Ignore
			}

			/* remove temp elf if any */
			if ((tmpElf != null) && tmpElf.exists()) {
				try {
					// The copy is deleted as soon as the run ends rather than waiting for the JVM
					// to exit.
					FileUtils.delete(tmpElf.toPath());

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			monitor.done();
		}
		return status;
	}

	/**
	 * Shows the same dialog as selectBin, but returns the chosen binary's file system location, or
	 * null on cancel; it also updates hasToReset.
	 */
	protected String selectBinLoc(Shell shell, final ICProject cproject) {
		ILabelProvider programLabelProvider = new CElementLabelProvider() {
			@Override
			public String getText(Object element) {
				// A binary whose file exists is shown by its last path segment; otherwise the
				// default label is used.
				if (element instanceof IBinary) {
					IBinary bin = (IBinary) element;
					StringBuffer name = new StringBuffer();
					name.append(bin.getPath().lastSegment());
					File binFile = new File(bin.getResource().getLocation().toOSString());
					if (binFile.exists()) {
						return name.toString();
					}
				}
				return super.getText(element);
			}

			@Override
			public Image getImage(Object element) {
				if (!(element instanceof ICElement))
					return super.getImage(element);

				ICElement celement = (ICElement) element;
				// Executable binaries get no icon, and every other element keeps the default
				// image.
				if (celement.getElementType() == ICElement.C_BINARY) {
					IBinary belement = (IBinary) celement;
					if (belement.isExecutable()) {
						return null;
					}
				}
				return super.getImage(element);
			}
		};

		ILabelProvider qualifierLabelProvider = new CElementLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof IBinary) {
					IBinary bin = (IBinary) element;
					StringBuffer name = new StringBuffer();
					// The qualifier is the CPU plus endianness, then the full path; for example,
					// CPU arm, little endian and path /p/Debug/a.elf give "armle -
					// /p/Debug/a.elf".
					name.append(bin.getCPU() + (bin.isLittleEndian() ? "le" : "be"));
					name.append(" - ");
					name.append(bin.getPath().toString());
					return name.toString();
				}
				return super.getText(element);
			}
		};

		dialog = new ProgramBinarySelector(shell, programLabelProvider, qualifierLabelProvider);

		// For a null or missing project, getBinaryFiles gives null, and that is what the dialog
		// receives.
		dialog.setElements(getBinaryFiles(cproject, shell));
		dialog.setMessage("Program");
		dialog.setTitle("Select binary file");
		dialog.setUpperListLabel("Binaries");
		dialog.setLowerListLabel("Qualifiers");
		dialog.setMultipleSelection(false);
		// Multiple selection is off, so the first result is the only choice.
		if (dialog.open() == Window.OK) {
			IBinary binary = (IBinary) dialog.getFirstResult();
			hasToReset = dialog.hasToReset();
			return binary.getResource().getLocation().toOSString();
		}
		return null;
	}

	/**
	 * Uses the same labels as selectBinLoc, but returns the IBinary itself so that execute can
	 * build a launch configuration from it; it returns null on cancel.
	 */
	protected IBinary selectBin(Shell shell, final ICProject cproject) {
		ILabelProvider programLabelProvider = new CElementLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof IBinary) {
					IBinary bin = (IBinary) element;
					StringBuffer name = new StringBuffer();
					name.append(bin.getPath().lastSegment());
					File binFile = new File(bin.getResource().getLocation().toOSString());
					if (binFile.exists()) {
						return name.toString();
					}
				}
				return super.getText(element);
			}

			@Override
			public Image getImage(Object element) {
				if (!(element instanceof ICElement))
					return super.getImage(element);

				ICElement celement = (ICElement) element;
				if (celement.getElementType() == ICElement.C_BINARY) {
					IBinary belement = (IBinary) celement;
					if (belement.isExecutable()) {
						return null;
					}
				}
				return super.getImage(element);
			}
		};

		ILabelProvider qualifierLabelProvider = new CElementLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof IBinary) {
					IBinary bin = (IBinary) element;
					StringBuffer name = new StringBuffer();
					name.append(bin.getCPU() + (bin.isLittleEndian() ? "le" : "be"));
					name.append(" - ");
					name.append(bin.getPath().toString());
					return name.toString();
				}
				return super.getText(element);
			}
		};

		dialog = new ProgramBinarySelector(shell, programLabelProvider, qualifierLabelProvider);

		dialog.setElements(getBinaryFiles(cproject, shell));
		dialog.setMessage("Program");
		dialog.setTitle("Select binary file");
		dialog.setUpperListLabel("Binaries");
		dialog.setLowerListLabel("Qualifiers");
		dialog.setMultipleSelection(false);
		if (dialog.open() == Window.OK) {
			IBinary binary = (IBinary) dialog.getFirstResult();
			hasToReset = dialog.hasToReset();
			return binary;
		}
		return null;
	}

	/**
	 * Reads the project's binaries under a busy cursor on the shell's display, and the one-slot
	 * array carries the result out of the Runnable. It returns null for a null or missing project,
	 * and also when the C model lookup throws, because ret[0] then stays unset.
	 */
	protected IBinary[] getBinaryFiles(final ICProject cproject, Shell shell) {
		if (cproject != null && cproject.exists()) {
			Display display = shell.getDisplay();
			final IBinary[][] ret = new IBinary[1][];
			BusyIndicator.showWhile(display, new Runnable() {
				@Override
				public void run() {
					try {
						ret[0] = cproject.getBinaryContainer().getBinaries();
					} catch (CModelException e) {
						e.printStackTrace();
					}
				}
			});
			return ret[0];
		}
		return null;
	}

	/**
	 * Starts OpenOCD directly with Runtime.exec instead of the console-backed BuildRunnerHelper,
	 * and returns the running Process, or null when no existing script file is found. It finds the
	 * project through the configuration's project name attribute rather than through the
	 * selection.
	 */
	@Deprecated
	private Process createOpenOCDProgramProcess(ILaunchConfiguration configuration)
			throws IOException, CoreException, URISyntaxException {
		Process openOCDProcess = null;
		File scriptFile = null;
		String configId = configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_ID, "");
		String openocdScriptLoc = configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", "").replace("\\", "\\\\");
		String openocdScriptChoice = configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE",
				"global");
		IPath programPath = CDebugUtils.getProgramPath(configuration);

		String projectName = configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

		ICProjectDescription projDescription = CoreModel.getDefault().getProjectDescription(project);
		ICdtVariableManager varManager = CCorePlugin.getDefault().getCdtVariableManager();

		if (openocdScriptChoice.equals("global")
				|| openocdScriptChoice.equals("local")) {
			/* Use local or global script */
			ICConfigurationDescription configDescription = projDescription.getConfigurationById(configId);
			/* Fall back to the active config if the selected one is not available */
			if (configDescription == null) {
				configDescription = projDescription.getActiveConfiguration();
			}
			openocdScriptLoc = varManager.resolveValue(openocdScriptLoc, "", null, configDescription);
			scriptFile = new File(openocdScriptLoc);
		} else if (openocdScriptChoice.equals("manual")) {

			if (project.exists()) {
				String dbg = configuration.getAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", "");
				String mcuName = configuration.getAttribute("DEBBUGER_MCU_NAME", "");
				Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);
				String dbgDEV = dbg.split("::")[0];
				String dbgIF = dbg.split("::")[1];

				scriptFile = OpenOCDScriptGenerator.generate(mcu, ITargetPart.DebugDevice.fromXmlKey(dbgDEV),
						ITargetPart.DebugInterface.fromXmlKey(dbgIF),
						project.getLocation().toOSString());
			}
		}

		if (scriptFile != null && scriptFile.exists()) {
			String openocdCmd = VariablesPlugin.getDefault().getStringVariableManager()
					.performStringSubstitution(configuration.getAttribute(
					"fr.ac6.mcu.ide.OPENOCD_NAME",
					"\"${openstm32_openocd_path}" + File.separatorChar
							+ MCUOSToolsPlugin.getOpenOcdBinName() + "\""));
			String scriptName = scriptFile.getName();
			String openocdScriptsLocation = MCUDebugPlugin.getOpenOCDScriptLocation();
			String stBoardScriptsLocation = scriptFile.getParentFile().getAbsolutePath();

			String reset = "";

			// Unlike invokeProgram, reset has no trailing space and exit has a leading one, giving
			// "verify reset exit" or "verify  exit" with two spaces.
			if (hasToReset)
				reset = "reset";

			String[] openocdCmdArgs = CommandLineUtils.argumentsToArray(openocdCmd);

			String[] args = new String[] { "-f", scriptName, "-s", stBoardScriptsLocation, "-s", openocdScriptsLocation,
					"-c", "program " + programPath.toPortableString() + " verify " + reset + " exit" };

			// The executable's words come first, followed by the OpenOCD options.
			String[] cmdarray = concat(openocdCmdArgs, args);

			String[] envp = null;

			if (MCUOSToolsPlugin.getOpenOcdEnvp() != null) {
				envp = new String[] { MCUOSToolsPlugin.getOpenOcdEnvp() };
			}

			System.out.println("OpenOCD program command (run in " + scriptFile.getParentFile().getAbsolutePath()
					+ "):");
			for (String arg : cmdarray) {
				System.out.print(arg + " ");
			}
			System.out.println();

			// The process runs in the project directory with the optional single environment
			// entry.
			openOCDProcess = Runtime.getRuntime().exec(cmdarray, envp,
					new File(project.getLocation().toOSString()));
			return openOCDProcess;
		}

		return null;
	}

	/**
	 * Returns a new array holding aList's elements followed by bList's; for example, [a] and [b,
	 * c] give [a, b, c].
	 */
	private String[] concat(String[] aList, String[] bList) {
		String[] cList = new String[aList.length + bList.length];
		System.arraycopy(aList, 0, cList, 0, aList.length);
		System.arraycopy(bList, 0, cList, aList.length, bList.length);
		return cList;
	}

}
