package fr.ac6.mcu.ide.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Command lines as strings, argument arrays and paths.
 */
public class CommandLineUtils {

	/**
	 * Splits on whitespace; a double-quoted part stays in its token and loses its quotes. For
	 * example, "\"/opt/my tools/openocd\" -d3" gives /opt/my tools/openocd and -d3.
	 */
	public static String[] argumentsToArray(String commandLine) {
		List<String> args = new ArrayList<>();
		StringBuilder arg = null;
		boolean quoted = false;
		for (char c : commandLine.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (arg == null)
					arg = new StringBuilder();
			} else if (Character.isWhitespace(c) && !quoted) {
				if (arg != null)
					args.add(arg.toString());
				arg = null;
			} else {
				arg = arg == null ? new StringBuilder().append(c) : arg.append(c);
			}
		}
		if (arg != null)
			args.add(arg.toString());
		return args.toArray(new String[0]);
	}

	/** The command, without its quotes, as a path; null when there is none. */
	public static IPath commandStringToIPath(String command) {
		String path = command == null ? "" : command.replace("\"", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return path.isEmpty() ? null : Path.fromOSString(path);
	}

	public static boolean containsWhitespace(String text) {
		return text.chars().anyMatch(Character::isWhitespace);
	}

	/**
	 * A path as it must be written inside another argument that OpenOCD reads as Tcl, where a
	 * backslash escapes: "C:\prj\a.elf" becomes "C:/prj/a.elf".
	 */
	public static String argPathUnderArg(String path) {
		return path.replace('\\', '/');
	}
}
