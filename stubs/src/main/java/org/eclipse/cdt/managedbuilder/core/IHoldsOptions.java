/* CDT stand-in (stubs/): what holds build options (a toolchain). */
package org.eclipse.cdt.managedbuilder.core;

public interface IHoldsOptions {

	/** Null if the holder has no such option. */
	IOption getOptionBySuperClassId(String id);
}
