/*
 * These checks, run by Ide inside the IDE, cover where a board's global OpenOCD script is looked
 * up and how a command line with a quoted path is split.
 */
package fr.ac6.mcu.debug;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.utils.CommandLineUtils;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;

import org.junit.jupiter.api.Test;

public class PluginChecks {

	@Test
	public void globalScriptSearchGoesStBoardBoardAdditionalThenName() throws Exception {
		MCUIdeResources db = MCUIdeResources.getInstance();
		String scripts = MCUDebugPlugin.getOpenOCDScriptLocation();
		// The NUCLEO-F401RE case shows the st_board name: the board name lower-cased, its dash
		// turned into an underscore, and prefixed with st_.
		assertEquals(new File(scripts, "st_board/st_nucleo_f401re.cfg"),
				MCUDebugPlugin.getOpenOCDGlobalScriptFile(db.getBoardFromDb("NUCLEO-F401RE")));
		assertEquals(new File(scripts, "board/stm32f4_disco.cfg"),
				MCUDebugPlugin.getOpenOCDGlobalScriptFile(db.getBoardFromDb("STM32F4-Disco")));
		// With no script found, the result is a bare relative file named from the board, without
		// the underscore that the additional folder's blue_pill.cfg has.
		assertEquals(new File("bluepill.cfg"), MCUDebugPlugin.getOpenOCDGlobalScriptFile(db.getBoardFromDb("BluePill")));
		File additional = new File(MCUIdePlugin.getAdditionalFile(), "openocd/blue_pill.cfg");
		additional.getParentFile().mkdirs();
		additional.createNewFile();
		try {
			assertEquals(additional, MCUDebugPlugin.getOpenOCDGlobalScriptFile(db.getBoardFromDb("BluePill")));
		} finally {
			// The folder is removed even on failure, so the additional folder does not reach later
			// checks.
			FileUtils.delete(MCUIdePlugin.getAdditionalFile().toPath());
		}
		assertNull(MCUDebugPlugin.getOpenOCDGlobalScriptFile(null));
		// formattedStr lower-cases and drops the dash.
		assertEquals("nucleof401re", MCUDebugPlugin.formattedStr("NUCLEO-F401RE"));
	}

	@Test
	public void commandLinesKeepQuotedPartsWhole() {
		// The two spaces before -d3 give no empty token.
		assertArrayEquals(new String[] { "/opt/my tools/openocd", "-d3", "-c", "init" },
				CommandLineUtils.argumentsToArray("\"/opt/my tools/openocd\"  -d3 -c init"));
	}
}
