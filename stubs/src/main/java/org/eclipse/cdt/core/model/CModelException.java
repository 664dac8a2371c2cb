/* CDT stand-in (stubs/): a failure of the C model. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.runtime.CoreException;

public class CModelException extends CoreException {

	private static final long serialVersionUID = 1L;

	public CModelException(CoreException exception, int code) {
		super(exception.getStatus());
	}
}
