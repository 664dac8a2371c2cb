/* CDT stand-in (stubs/): the build console, shown in the Console view as "CDT Build Console". */
package org.eclipse.cdt.internal.core;

import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;

public class BuildConsole implements IConsole {

	private static MessageConsole console;

	@Override
	public void start(IProject project) {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		synchronized (BuildConsole.class) {
			if (console == null) {
				console = new MessageConsole("CDT Build Console", null); //$NON-NLS-1$
				manager.addConsoles(new org.eclipse.ui.console.IConsole[] { console });
			}
		}
		manager.showConsoleView(console);
	}

	@Override
	public ConsoleOutputStream getOutputStream() {
		return new ConsoleOutputStream(console.newMessageStream());
	}

	@Override
	public ConsoleOutputStream getInfoStream() {
		// Info and error share the plain output stream here; CDT's build console colours each kind
		// apart.
		return getOutputStream();
	}

	@Override
	public ConsoleOutputStream getErrorStream() {
		return getOutputStream();
	}
}
