package fr.ac6.mcu.debug.utils.externalprocess;

public interface ExternalProcessConstants {

	/** A stream that an external process writes. */
	enum StreamType {
		STDOUT, STDERR
	}
}
