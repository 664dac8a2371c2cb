/* CDT stand-in (stubs/): an element of the C model, over a workspace resource. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

public interface ICElement extends IAdaptable {
	int C_MODEL = 10;
	int C_PROJECT = 11;
	int C_CCONTAINER = 12;
	int C_BINARY = 14;

	boolean exists();

	int getElementType();

	ICProject getCProject();

	/** Workspace-absolute. */
	IPath getPath();

	IResource getResource();
}
