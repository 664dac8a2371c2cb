package fr.ac6.mcu.ide.core;

/**
 * A microcontroller of the board database, with the OpenOCD target script of its family.
 */
public class Mcu implements ITargetPart {

	private final String name;
	private final String target;

	public Mcu(String name, String target) {
		this.name = name;
		this.target = target;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The OpenOCD target script, for example "target/stm32f4x.cfg". */
	public String getTargetScript() {
		return "target/" + target + ".cfg"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
