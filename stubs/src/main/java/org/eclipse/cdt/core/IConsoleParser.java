/* CDT stand-in (stubs/): a parser of build console lines. */
package org.eclipse.cdt.core;

public interface IConsoleParser {
}
