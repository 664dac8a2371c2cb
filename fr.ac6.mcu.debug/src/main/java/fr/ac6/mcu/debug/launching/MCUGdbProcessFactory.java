package fr.ac6.mcu.debug.launching;

import java.util.Map;

import org.eclipse.cdt.dsf.gdb.launching.GDBProcess;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IProcessFactory;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.RuntimeProcess;

/**
 * Makes the process tagged with CDT's GDB process type a GDBProcess, and any other, OpenOCD's
 * included, a plain runtime process.
 */
public class MCUGdbProcessFactory implements IProcessFactory {

	@Override
	public IProcess newProcess(ILaunch launch, Process process, String label, Map<String, String> attributes) {
		if (attributes != null && "org.eclipse.cdt.dsf.gdb.gdbProcess" //$NON-NLS-1$
				.equals(attributes.get("org.eclipse.cdt.dsf.gdb.createProcessType"))) //$NON-NLS-1$
			return new GDBProcess(launch, process, label, attributes);
		return new RuntimeProcess(launch, process, label, attributes);
	}
}
