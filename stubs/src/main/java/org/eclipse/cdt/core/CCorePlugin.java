/*
 * CDT stand-in (stubs/): the CDT core plug-in, activator of the stand-in bundle. It also holds the
 * CDT defaults the plug-in reads (org.eclipse.cdt.dsf.gdb/defaultGdbCommand = gdb).
 */
package org.eclipse.cdt.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.BuildConsole;
import org.eclipse.cdt.managedbuilder.internal.core.BuildSettings;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.IValueVariable;
import org.eclipse.core.variables.VariablesPlugin;
import org.osgi.framework.BundleContext;

public class CCorePlugin extends Plugin {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}:]*)(?::([^}]*))?\\}"); //$NON-NLS-1$

	private static CCorePlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		DefaultScope.INSTANCE.getNode("org.eclipse.cdt.dsf.gdb").put("defaultGdbCommand", "gdb"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		plugin = this;
	}

	public static CCorePlugin getDefault() {
		return plugin;
	}

	/** Null if the project is not a C project. */
	public ICProjectDescription getProjectDescription(IProject project) {
		return BuildSettings.of(project);
	}

	public ICdtVariableManager getCdtVariableManager() {
		return CCorePlugin::resolveValue;
	}

	public IConsole getConsole() {
		return new BuildConsole();
	}

	/**
	 * ${ProjDirPath} is the configuration's project folder; any other ${name} or ${name:arg} is
	 * an Eclipse string variable (value variable, then dynamic one); undefined ones become
	 * nonexistentMacrosValue.
	 */
	private static String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter,
			ICConfigurationDescription cfg) throws CdtVariableException {
		IStringVariableManager variables = VariablesPlugin.getDefault().getStringVariableManager();
		Matcher m = VARIABLE.matcher(value);
		StringBuilder resolved = new StringBuilder();
		while (m.find()) {
			String name = m.group(1), text = nonexistentMacrosValue;
			IValueVariable valueVariable = variables.getValueVariable(name);
			IDynamicVariable dynamicVariable = variables.getDynamicVariable(name);
			try {
				if ("ProjDirPath".equals(name) && cfg instanceof BuildSettings.Configuration) //$NON-NLS-1$
					text = ((BuildSettings.Configuration) cfg).getProject().getLocation().toOSString();
				else if (valueVariable != null && valueVariable.getValue() != null)
					text = valueVariable.getValue();
				else if (dynamicVariable != null)
					text = dynamicVariable.getValue(m.group(2));
			} catch (CoreException e) {
				throw new CdtVariableException(e.getStatus());
			}
			m.appendReplacement(resolved, Matcher.quoteReplacement(text));
		}
		return m.appendTail(resolved).toString();
	}
}
