/* CDT stand-in (stubs/): the handle of a debug session, made by GdbLaunch.initialize(). */
package org.eclipse.cdt.dsf.service;

public class DsfSession {
}
