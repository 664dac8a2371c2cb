/* CDT stand-in (stubs/): a build configuration of a C project. */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {

	String getId();
}
