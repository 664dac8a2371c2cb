/*
 * Launcher stand-in (stubs/): stands in for the IDE's native launcher and installation. It starts
 * Equinox on every OSGi bundle of the Java class path (a Maven runtime class path) and runs an
 * application, by default the Eclipse IDE workbench, on the workspace given with -data.
 */
package stubs.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class Main {
	/** Bundles started at once; the others start lazily. */
	static final Set<String> START = Set.of("org.apache.felix.scr", "org.eclipse.core.runtime"); //$NON-NLS-1$ //$NON-NLS-2$
	/** Plain jars that Eclipse requires as bundles, by artifact, with the name Eclipse requires them by. */
	static final Map<String, String> WRAP_NAMES = Map.of("batik-css", "org.apache.batik.css", //$NON-NLS-1$ //$NON-NLS-2$
			"commons-jxpath", "org.apache.commons.jxpath"); //$NON-NLS-1$ //$NON-NLS-2$

	/** Options: -data <workspace>; system properties launcher.work (configuration and user areas), eclipse.application. */
	public static void main(String[] args) throws Exception {
		File work = new File(System.getProperty("launcher.work", System.getProperty("user.home") + "/.mcu-ide")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		System.exit(run(args, System.getProperty("eclipse.application", "org.eclipse.ui.ide.workbench"), work)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static int run(String[] args, String application, File work) throws Exception {
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")); //$NON-NLS-1$ //$NON-NLS-2$
		StringJoiner bundles = new StringJoiner(","); //$NON-NLS-1$
		for (String entry : classPath.split(File.pathSeparator)) {
			File file = new File(entry).getAbsoluteFile();
			Manifest manifest = manifest(file);
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName"); //$NON-NLS-1$
			name = name == null ? null : name.split(";")[0].trim(); //$NON-NLS-1$
			String artifact = file.getParentFile().getParentFile().getName();
			if ("org.eclipse.osgi".equals(name) || (name == null && !file.isFile())) //$NON-NLS-1$
				continue;
			if (file.isFile() && (name == null || WRAP_NAMES.containsKey(artifact)))
				file = wrap(file, WRAP_NAMES.getOrDefault(artifact, artifact), work);
			bundles.add("reference:" + file.toURI() + (START.contains(String.valueOf(name)) ? "@start" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", bundles.toString()); //$NON-NLS-1$
		properties.put("eclipse.application", application); //$NON-NLS-1$
		properties.put("osgi.instance.area.default", new File(work, "workspace").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.configuration.area", new File(work, "configuration").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.user.area", new File(work, "user").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.clean", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("eclipse.consoleLog", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		EclipseStarter.setInitialProperties(properties);
		Object result = EclipseStarter.run(args, null);
		return result instanceof Integer ? (Integer) result : 1;
	}

	/** A folder bundle exporting every package of the jar (version from its Maven path), classes read from the jar. */
	static File wrap(File jar, String name, File work) throws Exception {
		String version = jar.getParentFile().getName().replaceAll("[^0-9.].*", "").replaceAll("\\.$", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Set<String> packages = new TreeSet<>();
		try (JarFile j = new JarFile(jar)) {
			j.stream().map(e -> e.getName())
					.filter(n -> n.endsWith(".class") && n.contains("/") && !n.startsWith("META-INF")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.forEach(n -> packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.') + ";version=" + version)); //$NON-NLS-1$
		}
		File dir = new File(work, "wrapped/" + name); //$NON-NLS-1$
		Files.createDirectories(new File(dir, "META-INF").toPath()); //$NON-NLS-1$
		Files.writeString(new File(dir, "META-INF/MANIFEST.MF").toPath(), //$NON-NLS-1$
				"Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + name + "\nBundle-Version: " //$NON-NLS-1$ //$NON-NLS-2$
						+ version + "\nBundle-ClassPath: external:" + jar + "\nDynamicImport-Package: *\n" //$NON-NLS-1$ //$NON-NLS-2$
						+ (packages.isEmpty() ? "" : "Export-Package: " + String.join(",", packages) + "\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return dir;
	}

	static Manifest manifest(File file) throws Exception {
		if (file.isDirectory()) {
			File mf = new File(file, "META-INF/MANIFEST.MF"); //$NON-NLS-1$
			if (mf.isFile())
				try (InputStream in = new FileInputStream(mf)) {
					return new Manifest(in);
				}
		} else if (file.getName().endsWith(".jar")) { //$NON-NLS-1$
			try (JarFile jar = new JarFile(file)) {
				return jar.getManifest();
			}
		}
		return null;
	}
}
