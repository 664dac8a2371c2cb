/* CDT stand-in (stubs/): the error parsers of a build's output; the stand-in parses no errors. */
package org.eclipse.cdt.core;

import java.io.OutputStream;
import java.net.URI;

import org.eclipse.core.resources.IProject;

public class ErrorParserManager extends OutputStream {

	public ErrorParserManager(IProject project, URI baseDirectoryURI, IMarkerGenerator markerGenerator,
			String[] parsersIDs) {
	}

	@Override
	public void write(int b) {
	}
}
