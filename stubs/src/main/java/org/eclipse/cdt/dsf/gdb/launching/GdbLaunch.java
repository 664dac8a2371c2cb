/* CDT stand-in (stubs/): the launch of a GDB session; initialize() opens its session. */
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ISourceLocator;

public class GdbLaunch extends Launch {

	private DsfSession session;

	public GdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
	}

	public void initialize() throws DebugException {
		session = new DsfSession();
	}

	public DsfSession getSession() {
		// Null before initialize() here; CDT's GdbLaunch starts its session in the constructor.
		return session;
	}
}
