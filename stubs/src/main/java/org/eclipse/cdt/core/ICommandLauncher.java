/* CDT stand-in (stubs/): runs an external command. */
package org.eclipse.cdt.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Unlike CDT's interface, this one declares only three methods.
 */
public interface ICommandLauncher {

	String[] getCommandArgs();

	String getCommandLine();

	Process execute(IPath commandPath, String[] args, String[] env, IPath workingDirectory, IProgressMonitor monitor)
			throws CoreException;
}
