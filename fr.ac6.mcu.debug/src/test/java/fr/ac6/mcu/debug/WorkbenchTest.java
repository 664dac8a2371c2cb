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
		File workspace = new File("target/test-workspace"), ide = new File("target/test-ide");
		for (File left : new File[] { workspace, ide })
			if (left.exists())
				FileUtils.delete(left.toPath());
		assertEquals(0, Main.run(new String[] { "-data", workspace.getPath() }, "org.eclipse.ui.ide.workbench", ide));
		assertEquals("", System.getProperty("ide.failures"), "checks that failed inside the IDE");
	}
}
