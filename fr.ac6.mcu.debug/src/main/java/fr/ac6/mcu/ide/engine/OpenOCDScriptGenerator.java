package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.Mcu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes the OpenOCD script of an MCU reached through a debug probe and transport.
 */
public class OpenOCDScriptGenerator {

	/** Writes "<projectLocation>/<mcu>.cfg" and returns it. */
	public static File generate(Mcu mcu, DebugDevice device, DebugInterface debugInterface, String projectLocation)
			throws IOException {
		File script = new File(projectLocation, mcu.getName() + ".cfg"); //$NON-NLS-1$
		Files.writeString(script.toPath(), "# " + mcu.getName() + " through " + device + " (" + debugInterface //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "), generated\n" //$NON-NLS-1$
				+ "source [find " + device.getScript() + "]\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "transport select " + debugInterface.getTransport() + "\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "source [find " + mcu.getTargetScript() + "]\n"); //$NON-NLS-1$ //$NON-NLS-2$
		return script;
	}
}
