/* CDT stand-in (stubs/): runs an external command in a working folder (env null: this process's environment). */
package org.eclipse.cdt.core;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

public class CommandLauncher implements ICommandLauncher {

	private String[] commandArgs = new String[0];

	@Override
	public String[] getCommandArgs() {
		return commandArgs;
	}

	@Override
	public String getCommandLine() {
		return String.join(" ", commandArgs); //$NON-NLS-1$
	}

	@Override
	public Process execute(IPath commandPath, String[] args, String[] env, IPath workingDirectory,
			IProgressMonitor monitor) throws CoreException {
		commandArgs = new String[args.length + 1];
		commandArgs[0] = commandPath.toOSString();
		System.arraycopy(args, 0, commandArgs, 1, args.length);
		try {
			// A start failure throws CoreException here; CDT's CommandLauncher records the error
			// message and returns null.
			return Runtime.getRuntime().exec(commandArgs, env, workingDirectory.toFile());
		} catch (IOException e) {
			throw new CoreException(Status.error(e.getMessage(), e));
		}
	}
}
