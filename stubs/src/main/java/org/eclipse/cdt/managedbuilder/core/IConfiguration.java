/* CDT stand-in (stubs/): a managed build configuration. */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {

	IToolChain getToolChain();
}
