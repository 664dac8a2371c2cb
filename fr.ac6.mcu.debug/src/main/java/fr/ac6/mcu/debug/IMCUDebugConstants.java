/*
 * Constants shared by the debug plugin: view ids built from the plugin id plus a dot, launch
 * attribute keys, tool and OpenOCD directory names, and the titles, messages and code used to
 * report OpenOCD problems. PLUGIN_ID is read from MCUDebugPlugin.getUniqueIdentifier() when the
 * interface is first initialized, and every prefixed id is derived from it.
 */
package fr.ac6.mcu.debug;

import java.io.File;

public interface IMCUDebugConstants {
	public static final String PLUGIN_ID = MCUDebugPlugin.getUniqueIdentifier();

	/**
	 * With the plugin id "fr.ac6.mcu.debug", this gives "fr.ac6.mcu.debug.", so the peripheral
	 * register view id becomes "fr.ac6.mcu.debug.PeriphRegisterView".
	 */
	public static final String PREFIX = PLUGIN_ID + "."; //$NON-NLS-1$

	public static final String TOOLS_DIRECTORY = "tools"; //$NON-NLS-1$
	public static final String RESOURCES_DIRECTORY = "resources"; //$NON-NLS-1$

	public static final String ID_PERIPH_REGISTER_VIEW = PREFIX + "PeriphRegisterView"; //$NON-NLS-1$
	public static final String ID_IO_REGISTER_VIEW = PREFIX + "IORegisterDebugView"; //$NON-NLS-1$
	public static final String ID_PREGS_VIEW = PREFIX + "PRegsView"; //$NON-NLS-1$

	/**
	 * These key spellings must match the literal keys DebugHandler writes into launch
	 * configurations, or readers using these constants will find nothing.
	 */
	public static final String ATTR_PROJECT_MCU = "DEBBUGER_MCU_NAME"; //$NON-NLS-1$
	public static final String ATTR_PROJECT_BOARD = "DEBBUGER_BOARD_NAME"; //$NON-NLS-1$

	public static final String OPENOCD_PROCESS_CREATION_VALUE = PREFIX + "openocdProcess"; //$NON-NLS-1$

	public static final String DEBUGGER_ATTR_PROCESS_FACTORY_ID_DEFAULT = "fr.ac6.mcu.debug.launching.MCUGdbProcessFactory"; //$NON-NLS-1$

	public static final String WINDOWS_TOOLS_DIR = "windows"; //$NON-NLS-1$
	public static final String LINUX_TOOLS_DIR = "linux"; //$NON-NLS-1$
	public static final String MAC_TOOLS_DIR = "mac"; //$NON-NLS-1$
	public static final String OPENOCD_DIR = "openocd"; //$NON-NLS-1$
	public static final String SCRIPTS_DIR = "scripts"; //$NON-NLS-1$

	/**
	 * Joined with the platform separator, for example "openocd/scripts" on Linux and
	 * "openocd\scripts" on Windows; it is resolved under the bundle resources directory.
	 */
	public static final String OPENOCD_SCRIPTS_DIR = OPENOCD_DIR + File.separatorChar + SCRIPTS_DIR;

	public static final String OPENOCD_SCRIPTS_BOARD_DEFAULT_DIR = "board"; //$NON-NLS-1$
	public static final String OPENOCD_SCRIPTS_BOARD_ST_DIR = "st_board"; //$NON-NLS-1$

	public static final String OPENOCD_EXCEPTION_TITLE = "OpenOCD Problem Occured"; //$NON-NLS-1$
	public static final String OPENOCD_EXCEPTION_MSG = "OpenOCD child process termination"; //$NON-NLS-1$
	public static final int OPENOCD_EXCEPTION_CODE = 666;
	
	public static final String INTERNAL_ERROR_LOADING_OPENOCD_TRACE_REFERENCE = "Loading OpenOCD trace reference error"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_LOADING_OPENOCD_TRACE_REFERENCE_MSG = "OpenOCD trace reference not found"; //$NON-NLS-1$


}
