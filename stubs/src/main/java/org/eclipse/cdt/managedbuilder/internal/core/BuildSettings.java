/*
 * CDT stand-in (stubs/): a project's build settings, kept in its project preferences
 * (.settings/org.eclipse.cdt.managedbuilder.core.prefs):
 *   activeConfiguration=<id>
 *   <id>.toolChain=<toolchain id>        (one per configuration)
 *   <id>.<option id>=<option value>      (the options the toolchain has)
 * A project with no active configuration is not a C project.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * In CDT these settings live in the project's .cproject file and are read through the project
 * description, not from project preferences.
 */
public class BuildSettings implements ICProjectDescription, IManagedBuildInfo {

	private static final String QUALIFIER = "org.eclipse.cdt.managedbuilder.core"; //$NON-NLS-1$
	private static final String ACTIVE = "activeConfiguration"; //$NON-NLS-1$
	private static final String TOOLCHAIN = ".toolChain"; //$NON-NLS-1$

	private final IProject project;
	private final IEclipsePreferences prefs;

	private BuildSettings(IProject project, IEclipsePreferences prefs) {
		this.project = project;
		this.prefs = prefs;
	}

	/** Null for a project that is missing, closed or not a C project. */
	public static BuildSettings of(IProject project) {
		if (project == null || !project.isAccessible())
			return null;
		IEclipsePreferences prefs = new ProjectScope(project).getNode(QUALIFIER);
		return prefs.get(ACTIVE, null) == null ? null : new BuildSettings(project, prefs);
	}

	public static boolean save(IProject project) {
		try {
			new ProjectScope(project).getNode(QUALIFIER).flush();
			return true;
		} catch (BackingStoreException e) {
			return false;
		}
	}

	@Override
	public ICConfigurationDescription getActiveConfiguration() {
		return getConfigurationById(prefs.get(ACTIVE, "")); //$NON-NLS-1$
	}

	@Override
	public ICConfigurationDescription getConfigurationById(String id) {
		return prefs.get(id + TOOLCHAIN, null) == null ? null : new Configuration(id);
	}

	@Override
	public IConfiguration getDefaultConfiguration() {
		return (IConfiguration) getActiveConfiguration();
	}

	public class Configuration implements ICConfigurationDescription, IConfiguration, IToolChain {
		private final String id;

		Configuration(String id) {
			this.id = id;
		}

		public IProject getProject() {
			return project;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public IToolChain getToolChain() {
			return this;
		}

		@Override
		public String getBaseId() {
			return prefs.get(id + TOOLCHAIN, ""); //$NON-NLS-1$
		}

		@Override
		public IOption getOptionBySuperClassId(String optionId) {
			// An option exists here only if a value is stored under its key, whereas a CDT
			// toolchain also returns options its definition declares that still have their default
			// value.
			String key = id + '.' + optionId;
			return prefs.get(key, null) == null ? null : new Option(key);
		}
	}

	public class Option implements IOption {
		private final String key;

		Option(String key) {
			this.key = key;
		}

		@Override
		public Object getValue() {
			return prefs.get(key, null);
		}

		public void setValue(String value) {
			prefs.put(key, value);
		}
	}
}
