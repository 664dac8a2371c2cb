/*
 * Starts the OpenOCD server process a launch needs, as part of a GdbLaunch subclass.
 * addOpenOCDProcess picks a builder by mode. In run mode the command programs, verifies and resets
 * the target and then exits; in debug mode it stays up with a GDB port set. Both builders find the
 * script the same way: they resolve a stored path against the CDT build configuration, or generate
 * a script from the chosen MCU, device and interface. They then assemble and normalise the
 * argument array and start it through ExternalProcessBuilder, and the result is registered in this
 * launch as a process labelled openocd.
 */
package fr.ac6.mcu.debug.launching;

import fr.ac6.mcu.debug.IMCUDebugConstants;
import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.utils.externalprocess.ExternalProcessBuilder;
import fr.ac6.mcu.debug.utils.externalprocess.ExternalProcessConstants;
import fr.ac6.mcu.externaltools.os.MCUOSToolsPlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.engine.OpenOCDScriptGenerator;
import fr.ac6.mcu.ide.utils.CommandLineUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.dsf.concurrent.ThreadSafeAndProhibitedFromDsfExecutor;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;

public class MCUGdbLaunch extends GdbLaunch {
	

	public MCUGdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
	}

	/**
	 * Returns null for a mode other than run or debug. A rejected execution, and an I/O, URI or
	 * interrupt error on starting OpenOCD, become an error status.
	 */
	@ThreadSafeAndProhibitedFromDsfExecutor("getDsfExecutor()")
	public IProcess addOpenOCDProcess(ILaunchConfiguration configuration, String mode) throws CoreException {

		try {
			// The creation-type attribute tags the wrapped process with the OpenOCD constant.
			// DebugPlugin.newProcess adds it to this launch under the label openocd.
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("org.eclipse.cdt.dsf.gdb.createProcessType", IMCUDebugConstants.OPENOCD_PROCESS_CREATION_VALUE);
			if (mode.equals("run")) {
				return DebugPlugin.newProcess(this, createOpenOCDProgramProcess(configuration), "openocd", attributes);
			} else if (mode.equals("debug")) {
				return DebugPlugin.newProcess(this, createOpenOCDDebugProcess(configuration), "openocd", attributes);
			} 
		} catch (RejectedExecutionException e) {
			throw new CoreException(new Status(IStatus.ERROR, "fr.ac6.mcu.debug", 0,
					"Debugger shut down before launch was completed.", e)); 
		} catch (IOException | URISyntaxException e) {
			throw new CoreException(new Status(IStatus.ERROR, "fr.ac6.mcu.debug", 0, "OpenOCD could not be started.", e));
		} catch (InterruptedException e) {
			// The interrupt flag is set again before wrapping, so code further up this thread can
			// still see that it was interrupted.
			Thread.currentThread().interrupt();
			throw new CoreException(new Status(IStatus.ERROR, "fr.ac6.mcu.debug", 0, "OpenOCD could not be started.", e));
		}

		return null;
	}

	private Process createOpenOCDProgramProcess(ILaunchConfiguration configuration) throws IOException, CoreException, URISyntaxException {

		Process openOCDProcess = null;
		File scriptFile = null;

		String configId 	= configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "");
		// Backslashes are doubled before CDT variable resolution, as in the pre-launch check.
		String openocdScriptLoc	= configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", "").replace("\\", "\\\\");
		String openocdScriptChoice = configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", "global");
		String openocdOptions	= configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_OTHER_OPTIONS", "");
		IPath programPath = CDebugUtils.getProgramPath(configuration);
		
		String[] options = null;
		if (openocdOptions != null && !openocdOptions.isEmpty()) {
			ArrayList<String> listOpt = new ArrayList<String>();
			// Options are split into words, keeping a double-quoted part whole. For example, -d3
			// -c "reset halt" gives -d3, -c and "reset halt", and those quotes are removed later
			// with all others.
			Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(openocdOptions);
			while (m.find())
				listOpt.add(m.group(1));
			options = listOpt.toArray(new String[0]);
		}		
		
		String projectName 				= configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "");	
	
		IProject project   				 = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		ICProjectDescription projDescription = CoreModel.getDefault().getProjectDescription(project);
		ICdtVariableManager varManager	 = CCorePlugin.getDefault().getCdtVariableManager();
		

		// Resolve the OpenOCD script according to the chosen mode
		if (openocdScriptChoice.equals("global") || openocdScriptChoice.equals("local")) {
	        // The build configuration saved in the launch is used, or the active one when that id
	        // no longer matches, so build macros in the script path resolve.
	        ICConfigurationDescription configDescription = projDescription.getConfigurationById(configId);
	        if (configDescription == null) {
				configDescription = projDescription.getActiveConfiguration();
			}
	        openocdScriptLoc = varManager.resolveValue(openocdScriptLoc, "", null, configDescription);
	        scriptFile = new File(openocdScriptLoc);
		} else if (openocdScriptChoice.equals("manual") && project.exists()) {
			String dbg = configuration.getAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", "");
			String mcuName = configuration.getAttribute("DEBBUGER_MCU_NAME", "");
			Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);
			String dbgDEV = dbg.split("::")[0];
			String dbgIF = dbg.split("::")[1];
			scriptFile = OpenOCDScriptGenerator.generate(mcu, ITargetPart.DebugDevice.fromXmlKey(dbgDEV),
					ITargetPart.DebugInterface.fromXmlKey(dbgIF), project.getLocation().toOSString());
		}	
		
		// Without an existing script file nothing is started and null is returned.
		if (scriptFile != null && scriptFile.exists()) {
		
			String openocdCmd			= VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(
					configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_NAME", "\"${openstm32_openocd_path}" + File.separatorChar + MCUOSToolsPlugin.getOpenOcdBinName() + "\""));
			String scriptName 			= scriptFile.getName();
			String openocdScriptsLocation	= MCUDebugPlugin.getOpenOCDScriptLocation();
			// The script's own folder and the OpenOCD scripts folder are both given as -s search
			// paths, so -f needs only the bare file name. For /ws/p/board.cfg this gives -f
			// board.cfg -s /ws/p.
			String stBoardScriptsLocation 	= scriptFile.getParentFile().getAbsolutePath();

			String[] openocdCmdArgs = CommandLineUtils.argumentsToArray(openocdCmd);
	
			String[] args = {"-f", scriptName,"-s", stBoardScriptsLocation, "-s", openocdScriptsLocation};
			if (options != null)
				args = concat(args, options);
			// The program command goes after any user options, and its exit makes OpenOCD quit
			// once flashing, verification and reset are done. A program at /ws/p/Debug/p.elf gives
			// -c and "program /ws/p/Debug/p.elf verify reset exit" as two elements, with portable
			// forward slashes.
			String[] lastArgs = {"-c", "program " + programPath.toPortableString() + " verify reset exit"};
			args = concat (args, lastArgs);
			// The final order is the split OpenOCD command, then the script and search-path
			// arguments, the user options, and last the program command.
			String cmdarray[] = concat (openocdCmdArgs, args);
					
			// Use forward slashes on Windows and strip quotes
			for (int i = 0; i < cmdarray.length; i++) {
				if (System.getProperty("os.name").startsWith("Windows")) {
					cmdarray[i] = cmdarray[i].replace('\\', '/');
				}
				if (cmdarray[i].contains("\"")) {
					cmdarray[i] = cmdarray[i].replace("\"", "");
				}
			}
			// When the tools plugin provides an environment entry, it becomes the only element of
			// envp; otherwise null is passed.
			String[] envp = null;
			if (MCUOSToolsPlugin.getOpenOcdEnvp() != null)
				envp = new String[] {MCUOSToolsPlugin.getOpenOcdEnvp()};
			
			System.out.println("OpenOCD program command (run in " + scriptFile.getParentFile().getAbsolutePath() + "):");
			for (String arg : cmdarray) {
				System.out.print(arg + " ");
			}
			System.out.println();
			// The program process runs in the project folder, while the debug process below runs
			// in the script's folder.
			ExternalProcessBuilder epb = new ExternalProcessBuilder(cmdarray, envp, new File(project.getLocation().toOSString()));
			openOCDProcess = epb.start("fr.ac6.mcu.debug", IMCUDebugConstants.OPENOCD_EXCEPTION_CODE, IStatus.ERROR, ExternalProcessConstants.StreamType.STDERR);
		}
		return openOCDProcess;
	}


	private Process createOpenOCDDebugProcess(ILaunchConfiguration configuration) throws IOException, CoreException, URISyntaxException, InterruptedException {

		Process openOCDProcess = null;
		File scriptFile = null;

		String configId 	= configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "");
		
		String openocdScriptLoc	    = configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", "").replace("\\", "\\\\");
		String openocdScriptChoice  = configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", "global");
		String openocdOptions	    = configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_OTHER_OPTIONS", "");
		
		String[] options = null;
		if (openocdOptions != null && !openocdOptions.isEmpty()) {
			ArrayList<String> listOpt = new ArrayList<String>();
			Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(openocdOptions);
			while (m.find())
				listOpt.add(m.group(1));
			options = listOpt.toArray(new String[0]);
		}
		
		int storedPort 			= configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_PORT", 3333);
		String projectName 		= configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "");	
	
		IProject project   					= ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		ICProjectDescription projDescription= CoreModel.getDefault().getProjectDescription(project);
		ICdtVariableManager varManager		= CCorePlugin.getDefault().getCdtVariableManager();
		

		// Resolve the OpenOCD script according to the chosen mode
		if (openocdScriptChoice.equals("global") || openocdScriptChoice.equals("local")) {
			ICConfigurationDescription configDescription = projDescription.getConfigurationById(configId);
			if (configDescription == null) {
				configDescription = projDescription.getActiveConfiguration();
			}
			openocdScriptLoc = varManager.resolveValue(openocdScriptLoc, "", null, configDescription);
			scriptFile		 = new File(openocdScriptLoc);
		} else if (openocdScriptChoice.equals("manual") && project.exists()) {
			String dbg = configuration.getAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", "");
			String mcuName = configuration.getAttribute("DEBBUGER_MCU_NAME", "");
			Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);
			String dbgDEV = dbg.split("::")[0];
			String dbgIF = dbg.split("::")[1];
			scriptFile = OpenOCDScriptGenerator.generate(mcu, ITargetPart.DebugDevice.fromXmlKey(dbgDEV),
					ITargetPart.DebugInterface.fromXmlKey(dbgIF), project.getLocation().toOSString());
		}	

		if (scriptFile != null && scriptFile.exists()) {
			String openocdCmd			 = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(
										   configuration.getAttribute("fr.ac6.mcu.ide.OPENOCD_NAME", "\"${openstm32_openocd_path}" + File.separatorChar + MCUOSToolsPlugin.getOpenOcdBinName() + "\""));
			String scriptName 			 = scriptFile.getName();
			String openocdScriptsLocation= MCUDebugPlugin.getOpenOCDScriptLocation();
			String stBoardScriptsLocation= scriptFile.getParentFile().getAbsolutePath();
			// A stored port outside 1 to 65535 gives an empty string, so the command reads
			// gdb_port with no number. The default 3333 gives gdb_port 3333.
			String openocdPort 			 = storedPort > 0 && storedPort <= 65535 ? Integer.valueOf(storedPort).toString() : "";

			String[] openocdCmdArgs 	= CommandLineUtils.argumentsToArray(openocdCmd);
			// Unlike the program command, gdb_port sits before the user options and no exit
			// command is added, so OpenOCD keeps running for GDB to connect.
			String[] args 				= {"-f", scriptName, "-s", stBoardScriptsLocation, "-s", openocdScriptsLocation, "-c",
										   "gdb_port " + openocdPort};
			
			if (options != null)
				args = concat(args, options);
			
			String cmdarray[] 			= concat(openocdCmdArgs, args);

			// Use forward slashes on Windows and strip quotes
			for (int i = 0; i < cmdarray.length; i++){
				 if (System.getProperty("os.name").startsWith("Windows")) {
					cmdarray[i] = cmdarray[i].replace('\\', '/');
				}
				if (cmdarray[i].contains("\"")) {
					cmdarray[i] = cmdarray[i].replace("\"", "");
				}
			}

			String[] envps = null;
			if (MCUOSToolsPlugin.getOpenOcdEnvp() != null) {
				envps = new String[] {MCUOSToolsPlugin.getOpenOcdEnvp()};
			}
			if (envps != null) {
				System.out.println("Environment variables for OpenOCD:");
				for (String envp : envps)
					System.out.println(envp);
				System.out.println();
			}
			System.out.println("OpenOCD launch command (run in " + scriptFile.getParentFile().getAbsolutePath() + "):");
			for (String arg: cmdarray) {
				System.out.print(arg + " ");
			}
			System.out.println();
			ExternalProcessBuilder epb = new ExternalProcessBuilder(cmdarray, envps, scriptFile.getParentFile());
			openOCDProcess = epb.start("fr.ac6.mcu.debug", IMCUDebugConstants.OPENOCD_EXCEPTION_CODE, IStatus.ERROR, ExternalProcessConstants.StreamType.STDERR);
			}
		return openOCDProcess;
		
	}

	/**
	 * Returns a new array holding all of aList followed by all of bList, leaving both inputs
	 * unchanged. For example, {a,b} and {c} give {a,b,c}.
	 */
	private String[] concat(String[] aList, String[] bList) {
		String[] cList = new String[aList.length + bList.length];
		System.arraycopy(aList, 0, cList, 0, aList.length);
		System.arraycopy(bList, 0, cList, aList.length, bList.length);
		return cList;
	}
}
