/*
 * Validates and starts an OpenOCD server alongside a GDB hardware-debugging session.
 * preLaunchCheck runs preLaunchOpenOCDCheck and moves on to the inherited checks only when it
 * passes. getLaunch builds the MCUGdbLaunch that launch later casts to. launch asks that object to
 * start OpenOCD before handing control to the inherited launch. A debug event listener ties the
 * processes together, so ending the GDB process terminates every process of its launch, OpenOCD
 * included.
 */
package fr.ac6.mcu.debug.launching;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.externaltools.os.MCUOSToolsPlugin;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.utils.CommandLineUtils;

import java.io.File;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.gdbjtag.core.GDBJtagDSFLaunchConfigurationDelegate;
import org.eclipse.cdt.dsf.concurrent.ThreadSafe;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.launching.GDBProcess;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;

/**
 * Launch delegate starting OpenOCD before the GDB session.
 * MCUGdbLaunch Inherits from GdbLaunch
 * MCUGDBJtagDSFLaunchConfigurationDelegate Inherits from GDBJtagDSFLaunchConfigurationDelegate
 */
@ThreadSafe
public class MCUGDBJtagDSFLaunchConfigurationDelegate extends GDBJtagDSFLaunchConfigurationDelegate {

	@Override
	protected IDsfDebugServicesFactory newServiceFactory(ILaunchConfiguration config, String version ) {
		return super.newServiceFactory(config, version );		
	}

	@Override
	public boolean preLaunchCheck(final ILaunchConfiguration config, final String mode, final IProgressMonitor monitor) throws CoreException {
		// The OpenOCD check comes first, and the result is true only when both it and the
		// inherited checks pass; a failed OpenOCD check means the inherited checks are never run.
		boolean openocdStatus = preLaunchOpenOCDCheck(config);
		if (openocdStatus) {
			if (super.preLaunchCheck(config, mode, monitor))
				return true;
		}
		return false;
	}
	
	/**
	 * The cast of launch to MCUGdbLaunch below holds only for a launch created by getLaunch in
	 * this class; any other ILaunch type fails with a ClassCastException.
	 */
	@Override
	public void launch(ILaunchConfiguration config, final String mode,ILaunch launch, final IProgressMonitor monitor) throws CoreException {

		/*
		 * If the gdb (debugged) process is terminated, stop all the processes of its launch;
		 * once this launch has ended, the listener goes
		 */
		DebugPlugin.getDefault().addDebugEventListener(new IDebugEventSetListener() {
			@Override
			public void handleDebugEvents(DebugEvent[] events) {
				// A TERMINATE event whose source is a GDBProcess terminates every process of that
				// process's own launch, which stops the OpenOCD server together with GDB. Other
				// event kinds are skipped.
				for (DebugEvent event : events) {
					if (event.getKind() != DebugEvent.TERMINATE)
						continue;
					
					Object source = event.getSource();
					if (source instanceof GDBProcess) {
						for (IProcess p : ((GDBProcess)source).getLaunch().getProcesses()) {
							try {								
								// A process that fails to terminate is only printed, so the loop
								// still reaches the remaining processes.
								p.terminate();
							} catch (DebugException e) {
								e.printStackTrace();
							}
						}
					}
					// The listener is registered with the global DebugPlugin, so it removes itself
					// only once the launch passed to this call reports terminated.
					if (launch.isTerminated())
						DebugPlugin.getDefault().removeDebugEventListener(this);
				}
			}
			
		});
		
		/* Launch OpenOCD first, then GDB */
		MCUGdbLaunch gdbLaunch = (MCUGdbLaunch)launch;
		// OpenOCD is started before the GDB session so it is already listening when GDB connects.
		// This is null for modes other than run and debug, or when no script is found.
		IProcess processOpenOCD = gdbLaunch.addOpenOCDProcess(config, mode);
		
		super.launch(config, mode, launch, monitor);
		
		// A cancel during the inherited launch happens after OpenOCD was already started. OpenOCD
		// would otherwise keep running with no GDB session, so it is terminated here if still
		// alive.
		if (monitor.isCanceled()) {
			if (processOpenOCD != null && !processOpenOCD.isTerminated()) {
				processOpenOCD.terminate();
			}
		}
	}
	
	/**
	 * Before launching OpenOCD, check things
	 */
	protected boolean preLaunchOpenOCDCheck(ILaunchConfiguration config) throws CoreException {

		String projectName 			= config.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "");	
		String configId 			= config.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "");
		
		// Variables in the command are expanded here. argumentsToArray then splits it, and only
		// its first element is checked below as the binary path.
		String openocdCmd			= VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(
										config.getAttribute("fr.ac6.mcu.ide.OPENOCD_NAME",
											"\"${openstm32_openocd_path}" + File.separatorChar + MCUOSToolsPlugin.getOpenOcdBinName() + "\""));
		String openocdScriptChoice 	= config.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", "global");
		// Each backslash is doubled before the CDT variable resolution further down, so
		// C:\cfg\b.cfg becomes C:\\cfg\\b.cfg.
		String openocdScriptLoc 	= config.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", "").replace("\\", "\\\\");
		String dbgIf				= config.getAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", "");
		String boardName 			= config.getAttribute("DEBBUGER_BOARD_NAME", "");
		IProject project   			= ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		ICProjectDescription projDescription = CoreModel.getDefault().getProjectDescription(project);
		ICdtVariableManager varManager		= CCorePlugin.getDefault().getCdtVariableManager();

		String[] openocdCmdArgs = CommandLineUtils.argumentsToArray(openocdCmd);
		File openocdBinary = new File(openocdCmdArgs[0]);

		// Check whether project exists
		if (projDescription == null) {
			// Each failure calls abort with its own message and status code.
			abort("Project no longer exists", null, 0);
			return false;
		}
		
		// Check the OpenOCD binary
		if (openocdBinary == null || !openocdBinary.exists()) {
			abort("OpenOCD Binary not found", null, 200);
			return false;
		}
		else if(!openocdBinary.isFile() || !openocdBinary.canExecute()) {
			abort("OpenOCD Binary cannot be executed", null, 200);
			return false;
		}
		
		// Check whether OpenOCD's script is set correctly
		if (openocdScriptChoice.equals("global") || openocdScriptChoice.equals("local")) {
	        // The script path is resolved against the build configuration saved in the launch.
	        // When that id no longer matches a configuration, the active configuration is used
	        // instead, so build macros in the path expand for a real configuration.
	        ICConfigurationDescription configDescription = projDescription.getConfigurationById(configId);
	        if (configDescription == null) {
			configDescription = projDescription.getActiveConfiguration();
	        }
	        openocdScriptLoc = varManager.resolveValue(openocdScriptLoc, "", null, configDescription);
			File scriptFile = new File(openocdScriptLoc);

			if (!scriptFile.exists()  || !scriptFile.canRead()) {
				// When a board is named, scriptFile is swapped for that board's global script only
				// so the message shows its name. The message then lists the st_board folder under
				// the OpenOCD scripts location and, when present, the openocd folder of the
				// additional files.
				if (!boardName.isEmpty()) 
					scriptFile = MCUDebugPlugin.getOpenOCDGlobalScriptFile(MCUIdeResources.getInstance().getBoardFromDb(boardName));
					
				String errMsg = "OpenOCD Script not found (or not support yet): " + scriptFile.getName() + "\n";
				
				errMsg += "[" + MCUDebugPlugin.getOpenOCDScriptLocation()
						+ File.separatorChar + "st_board" + "]\n";
				
				if (MCUIdePlugin.hasAdditional()) {
					errMsg += "[" + MCUIdePlugin.getAdditionalFile().getAbsolutePath() + File.separatorChar + "openocd" + "]\n";					
				}
				
				abort(errMsg, null, 201);
				return false;
		    }
		}
		else if (openocdScriptChoice.equals("manual")) {
			// The interface is stored as "device::interface"
			if (dbgIf == null || dbgIf.isEmpty() || dbgIf.split("::").length < 2) {
				// A null, empty or separator-less value such as a lone device key fails here,
				// because the manual branches of MCUGdbLaunch read both halves of the split.
				abort("Debug Interface not selected, Please go to debug configuration and select a device and an interface under Debugger tab", null, 202);
				return false;
			}
		}
		else {
			abort("Unknown Error, please recreate a debug configuration", null, 203);
			return false;
		}

		return true;
	}
	
	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
		// The launch is initialized before its session is read, since the source locator is built
		// from the DSF session that initialize sets up.
		MCUGdbLaunch gdbLaunch = createMCUGdbLaunch(configuration, mode, null);
        gdbLaunch.initialize();
        gdbLaunch.setSourceLocator(getSourceLocator(configuration, gdbLaunch.getSession()));
        return gdbLaunch;	
	}
	
    protected MCUGdbLaunch createMCUGdbLaunch(ILaunchConfiguration configuration, String mode, ISourceLocator locator) throws CoreException {
       	return new MCUGdbLaunch(configuration, mode, locator);
    }
    
    protected void setDefaultProcessFactory(ILaunchConfiguration config) throws CoreException {
		// The process factory id is written to a working copy and saved, so it persists in the
		// stored launch configuration.
		ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
		wc.setAttribute(DebugPlugin.ATTR_PROCESS_FACTORY_ID, "fr.ac6.mcu.debug.launching.MCUGdbProcessFactory");
		wc.doSave();
    }   
    
    /**
     * The Id of this plugin
     */
    @Override
    protected String getPluginID() {
    	return "fr.ac6.mcu.debug";
    }
    
}
