/* CDT stand-in (stubs/): launch configuration helpers. */
package org.eclipse.cdt.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

public class CDebugUtils {

	/** The program attribute, string-substituted, as a path; null if blank. */
	public static IPath getProgramPath(ILaunchConfiguration configuration) throws CoreException {
		String programName = VariablesPlugin.getDefault().getStringVariableManager()
				.performStringSubstitution(configuration.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "")); //$NON-NLS-1$ //$NON-NLS-2$
		return programName.isBlank() ? null : new Path(programName);
	}
}
