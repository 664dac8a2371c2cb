package fr.ac6.mcu.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;

import org.junit.jupiter.api.Test;

import stubs.launcher.Main;

/** Starts the IDE with the plug-in; the test fragment's Ide runs the checks inside it, then closes it. */
class WorkbenchTest {

	@Test
	void checksPassInsideTheIde() throws Exception {
		File workspace = new File("target/test-workspace");
		if (workspace.exists())
			FileUtils.delete(workspace.toPath());
		assertEquals(0, Main.run(new String[] { "-data", workspace.getPath() }, "org.eclipse.ui.ide.workbench",
				new File("target/test-ide")));
		assertEquals("", System.getProperty("ide.failures"), "checks that failed inside the IDE");
	}
}
