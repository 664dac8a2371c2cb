/* CDT stand-in (stubs/): access to the projects' managed build settings (see BuildSettings). */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.internal.core.BuildSettings;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class ManagedBuildManager {

	/** Null if the resource's project is not a C project. */
	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		return BuildSettings.of(resource.getProject());
	}

	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDes) {
		return (IConfiguration) cfgDes;
	}

	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String value)
			throws BuildException {
		if (!(option instanceof BuildSettings.Option))
			throw new BuildException("Unknown option"); //$NON-NLS-1$
		((BuildSettings.Option) option).setValue(value);
		return option;
	}

	public static boolean saveBuildInfo(IProject project, boolean force) {
		return BuildSettings.save(project);
	}
}
