/*
 * CDT stand-in (stubs/): the GDB hardware-debugging launch. In debug mode it runs the GDB named by
 * the configuration against its remote target (ipAddress:portNumber) as a GDB process of the
 * launch; in run mode it starts nothing. It has no DSF services and no source lookup.
 */
package org.eclipse.cdt.debug.gdbjtag.core;

import java.util.Map;

import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

public class GDBJtagDSFLaunchConfigurationDelegate extends LaunchConfigurationDelegate {

	protected IDsfDebugServicesFactory newServiceFactory(ILaunchConfiguration config, String version) {
		// Null in this stub; CDT builds its GDB JTAG services factory for the version.
		return null;
	}

	@Override
	public boolean preLaunchCheck(ILaunchConfiguration config, String mode, IProgressMonitor monitor)
			throws CoreException {
		setDefaultProcessFactory(config);
		return super.preLaunchCheck(config, mode, monitor);
	}

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		if (!ILaunchManager.DEBUG_MODE.equals(mode))
			return;
		String gdb = VariablesPlugin.getDefault().getStringVariableManager()
				.performStringSubstitution(config.getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", "gdb"));
		String target = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.ipAddress", "localhost") + ":"
				+ config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", 3333);
		Process process = DebugPlugin.exec(new String[] { gdb, "--nx", "--batch", "-ex", "target remote " + target },
				null);
		DebugPlugin.newProcess(launch, process, gdb,
				Map.of("org.eclipse.cdt.dsf.gdb.createProcessType", "org.eclipse.cdt.dsf.gdb.gdbProcess"));
	}

	protected ISourceLocator getSourceLocator(ILaunchConfiguration configuration, DsfSession session)
			throws CoreException {
		// Null here; CDT gives the session a source lookup director.
		return null;
	}

	protected String getPluginID() {
		return "org.eclipse.cdt.debug.gdbjtag.core";
	}

	protected void abort(String message, Throwable exception, int code) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, getPluginID(), code, message, exception));
	}

	/**
	 * Empty here; CDT stores its GDB process factory in the configuration when none is set.
	 */
	protected void setDefaultProcessFactory(ILaunchConfiguration config) throws CoreException {
	}
}
