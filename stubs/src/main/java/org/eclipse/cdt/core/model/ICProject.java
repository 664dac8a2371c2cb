/* CDT stand-in (stubs/): a C project. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject extends ICElement {

	IProject getProject();

	IBinaryContainer getBinaryContainer() throws CModelException;
}
