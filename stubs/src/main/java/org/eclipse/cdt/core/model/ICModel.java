/* CDT stand-in (stubs/): the C model of the workspace. */
package org.eclipse.cdt.core.model;

public interface ICModel extends ICElement {

	/** A handle: the project may not exist. */
	ICProject getCProject(String name);
}
