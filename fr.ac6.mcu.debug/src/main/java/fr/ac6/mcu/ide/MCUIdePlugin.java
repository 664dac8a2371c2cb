package fr.ac6.mcu.ide;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;

/**
 * Locations of the IDE: its resolved bundle files and the user's own data (the Eclipse user area).
 */
public class MCUIdePlugin {

	private static final String ADDITIONAL_DIR = "additional"; //$NON-NLS-1$

	/**
	 * A resolved file: URL, which may hold unescaped characters such as spaces, as a URI that
	 * new File(URI) accepts.
	 */
	public static URI fixFileURL(URL url) throws URISyntaxException {
		return URIUtil.toURI(url);
	}

	public static String getRoamingLocation() {
		return new File(Platform.getUserLocation().getURL().getFile()).getAbsolutePath();
	}

	/**
	 * The user's additional board support; its openocd folder holds the scripts of untested boards.
	 */
	public static File getAdditionalFile() {
		return new File(getRoamingLocation(), ADDITIONAL_DIR);
	}

	public static boolean hasAdditional() {
		return getAdditionalFile().isDirectory();
	}
}
