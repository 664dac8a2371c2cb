/* CDT stand-in (stubs/): resolves ${...} build variables. */
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

/**
 * CDT's interface declares more methods than resolveValue.
 */
public interface ICdtVariableManager {

	String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter,
			ICConfigurationDescription cfg) throws CdtVariableException;
}
