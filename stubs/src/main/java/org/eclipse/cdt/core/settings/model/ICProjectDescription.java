/* CDT stand-in (stubs/): the build configurations of a C project. */
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescription {

	ICConfigurationDescription getActiveConfiguration();

	/** Null if the project has no configuration of that id. */
	ICConfigurationDescription getConfigurationById(String id);
}
