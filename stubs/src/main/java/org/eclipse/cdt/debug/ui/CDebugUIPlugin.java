/* CDT stand-in (stubs/): the C/C++ debug UI plug-in; log() writes to the Eclipse error log. */
package org.eclipse.cdt.debug.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class CDebugUIPlugin {

	public static void log(Throwable t) {
		Platform.getLog(CDebugUIPlugin.class)
				.log(t instanceof CoreException ce ? ce.getStatus() : Status.error(String.valueOf(t.getMessage()), t));
	}
}
