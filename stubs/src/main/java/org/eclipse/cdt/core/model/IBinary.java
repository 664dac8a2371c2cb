/* CDT stand-in (stubs/): an ELF file of a C project. */
package org.eclipse.cdt.core.model;

public interface IBinary extends ICElement {

	String getCPU();

	boolean isLittleEndian();

	boolean isExecutable();
}
