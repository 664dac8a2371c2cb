/* CDT stand-in (stubs/): a build option. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {

	Object getValue();
}
