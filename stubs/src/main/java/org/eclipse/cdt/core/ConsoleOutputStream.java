/* CDT stand-in (stubs/): a stream of the build console. */
package org.eclipse.cdt.core;

import java.io.FilterOutputStream;
import java.io.OutputStream;

public class ConsoleOutputStream extends FilterOutputStream {

	public ConsoleOutputStream(OutputStream out) {
		super(out);
	}
}
