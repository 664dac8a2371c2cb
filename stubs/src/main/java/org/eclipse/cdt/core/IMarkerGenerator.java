/* CDT stand-in (stubs/): what turns build errors into problem markers. */
package org.eclipse.cdt.core;

public interface IMarkerGenerator {
}
