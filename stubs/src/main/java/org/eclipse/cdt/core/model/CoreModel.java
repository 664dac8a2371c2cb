/* CDT stand-in (stubs/): entry to the C model and to the projects' build settings. */
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.model.CModel;
import org.eclipse.core.resources.IProject;

public class CoreModel {

	private static final CoreModel coreModel = new CoreModel();

	public static CoreModel getDefault() {
		return coreModel;
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		return CCorePlugin.getDefault().getProjectDescription(project);
	}

	public ICModel getCModel() {
		return new CModel();
	}
}
