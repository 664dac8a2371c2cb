/* CDT stand-in (stubs/): the binaries of a C project. */
package org.eclipse.cdt.core.model;

public interface IBinaryContainer extends ICElement {

	IBinary[] getBinaries() throws CModelException;
}
