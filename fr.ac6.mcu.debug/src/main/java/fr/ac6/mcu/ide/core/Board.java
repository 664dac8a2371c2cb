package fr.ac6.mcu.ide.core;

/**
 * A board of the board database. An untested board has no script in the plug-in; the user's
 * additional board support may hold one.
 */
public class Board implements ITargetPart {

	private final String name;
	private final Mcu mcu;
	private final boolean tested;

	public Board(String name, Mcu mcu, boolean tested) {
		this.name = name;
		this.mcu = mcu;
		this.tested = tested;
	}

	@Override
	public String getName() {
		return name;
	}

	public Mcu getMcu() {
		return mcu;
	}

	public boolean isTested() {
		return tested;
	}
}
