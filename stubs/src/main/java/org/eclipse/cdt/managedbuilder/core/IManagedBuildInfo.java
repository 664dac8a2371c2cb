/* CDT stand-in (stubs/): the managed build settings of a project. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {

	IConfiguration getDefaultConfiguration();
}
