/* CDT stand-in (stubs/): the toolchain of a build configuration. */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain extends IHoldsOptions {

	String getBaseId();
}
