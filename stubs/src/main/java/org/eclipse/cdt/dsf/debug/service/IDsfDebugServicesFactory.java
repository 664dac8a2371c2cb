/* CDT stand-in (stubs/): the factory of a debug session's DSF services; the stand-in has no DSF services. */
package org.eclipse.cdt.dsf.debug.service;

public interface IDsfDebugServicesFactory {
}
