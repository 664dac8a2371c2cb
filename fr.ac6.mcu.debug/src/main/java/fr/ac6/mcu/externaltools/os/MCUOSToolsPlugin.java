package fr.ac6.mcu.externaltools.os;

import fr.ac6.mcu.debug.IMCUDebugConstants;
import fr.ac6.mcu.debug.MCUDebugPlugin;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;
import org.eclipse.core.variables.IValueVariable;
import org.eclipse.core.variables.IValueVariableInitializer;

/**
 * OpenOCD on this OS, and the string variables that locate it: ${openstm32_openocd_path}, the
 * folder of its binary, which starts from the system property of that name and which the user can
 * set (Run/Debug > String Substitution); ${openstm32_openocd_script_path}, the plug-in's st_board
 * scripts folder.
 */
public class MCUOSToolsPlugin implements IValueVariableInitializer, IDynamicVariableResolver {

	public static String getOpenOcdBinName() {
		return Platform.OS_WIN32.equals(Platform.getOS()) ? "openocd.exe" : "openocd"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The NAME=value entry OpenOCD needs in its environment; null: it needs none. */
	public static String getOpenOcdEnvp() {
		return null;
	}

	@Override
	public void initialize(IValueVariable variable) {
		variable.setValue(System.getProperty(variable.getName()));
	}

	@Override
	public String resolveValue(IDynamicVariable variable, String argument) {
		return MCUDebugPlugin.getOpenOCDScriptLocation() + File.separatorChar
				+ IMCUDebugConstants.OPENOCD_SCRIPTS_BOARD_ST_DIR;
	}
}
