package fr.ac6.mcu.ide.core;

/**
 * A part of a debug target (a board, an MCU), and the debug probes and transports that reach it.
 * A launch configuration names them as "device::interface" with their XML keys.
 */
public interface ITargetPart {

	String getName();

	enum DebugDevice {
		ST_LINK("stlink", "interface/stlink.cfg"); //$NON-NLS-1$ //$NON-NLS-2$

		private final String xmlKey;
		private final String script;

		DebugDevice(String xmlKey, String script) {
			this.xmlKey = xmlKey;
			this.script = script;
		}

		/** The OpenOCD interface script of this probe. */
		public String getScript() {
			return script;
		}

		/** Null for an unknown key. */
		public static DebugDevice fromXmlKey(String key) {
			for (DebugDevice device : values()) {
				if (device.xmlKey.equals(key))
					return device;
			}
			return null;
		}
	}

	enum DebugInterface {
		SWD("swd", "hla_swd"), //$NON-NLS-1$ //$NON-NLS-2$
		JTAG("jtag", "hla_jtag"); //$NON-NLS-1$ //$NON-NLS-2$

		private final String xmlKey;
		private final String transport;

		DebugInterface(String xmlKey, String transport) {
			this.xmlKey = xmlKey;
			this.transport = transport;
		}

		/** The OpenOCD transport of this interface through an ST-Link (a high level adapter). */
		public String getTransport() {
			return transport;
		}

		/** Null for an unknown key. */
		public static DebugInterface fromXmlKey(String key) {
			for (DebugInterface debugInterface : values()) {
				if (debugInterface.xmlKey.equals(key))
					return debugInterface;
			}
			return null;
		}
	}
}
