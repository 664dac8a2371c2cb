/*
 * These checks start the program and erase commands as a user would, through Ide's helpers, and
 * read what happened from the "CDT Build Console". They also check the launch configurations the
 * handlers create for a project's board, MCU and local files. The program and erase checks share
 * Ide.FLASH, the file each writes or reads as the board's flash, so every check sets or checks its
 * content itself.
 */
package fr.ac6.mcu.debug.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.debug.Ide;
import fr.ac6.mcu.debug.ui.dialogs.ProgramBinarySelector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.junit.jupiter.api.Test;

public class CommandsChecks {

	/** The configuration the handlers make for the project (in "run" mode). */
	public static ILaunchConfiguration configuration(IProject project) throws Exception {
		// createConfiguration runs through Ide.ui because it works on the UI thread. For a board
		// the database lacks it opens a dialog, so that case below uses asyncExec instead.
		return Ide.ui(() -> new ProgramHandler().createConfiguration(project, "run"));
	}

	/** The build console's text from the start of the project's last command, once that command has finished. */
	static String commandOutput(IProject project) throws Exception {
		// A one-element array lets the polling lambda keep the last text it read.
		String[] output = { "" };
		Ide.waitFor("the command to finish", () -> {
			String text = console().get();
			// Only the section from the last header naming this project counts. For project
			// "erase", that is the last "(erase) ****" onward, so earlier commands' "****
			// Finished" lines are not taken as this one's.
			int start = text.lastIndexOf("(" + project.getName() + ") ****");
			output[0] = start < 0 ? "" : text.substring(start);
			return output[0].contains("**** Finished");
		});
		return output[0];
	}

	/**
	 * The console is looked up by name on every poll because it may not exist yet. Until then an
	 * empty document is returned, so waitFor keeps polling.
	 */
	static org.eclipse.jface.text.IDocument console() {
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
			if (console.getName().equals("CDT Build Console"))
				return ((MessageConsole) console).getDocument();
		return new org.eclipse.jface.text.Document();
	}

	@Test
	public void programChipAsksForTheBoardThenProgramsTheChosenBinary() throws Exception {
		// The project names no board or MCU, so after the binary the command must ask for a board.
		IProject project = Ide.project("program", null, null);
		Ide.execute(project, "fr.ac6.mcu.debug.commands.program");
		// The binary dialog comes first. Ticking its check box asks for a reset, which is the
		// "reset" expected in the OpenOCD command.
		Ide.choose(Ide.dialog(ProgramBinarySelector.class), "blinky.elf", true);
		Ide.choose(Ide.dialog(ElementListSelectionDialog.class), "NUCLEO-F401RE", false);
		String output = commandOutput(project);
		assertTrue(output.contains("program Debug/blinky.elf verify reset exit"), output);
		assertTrue(output.contains("** Verified OK **"), output);
		byte[] elf = Files.readAllBytes(project.getLocation().append("Debug/blinky.elf").toFile().toPath());
		// The flash may be longer than the ELF, so only its leading elf.length bytes are compared.
		assertArrayEquals(elf, Arrays.copyOf(Files.readAllBytes(Ide.FLASH.toPath()), elf.length));
	}

	@Test
	public void eraseChipErasesTheFlash() throws Exception {
		IProject project = Ide.project("erase", "NUCLEO-F401RE", "STM32F401RETx");
		// Three bytes that are not 0xff are written first, so an erase that does nothing fails.
		// The length check keeps an emptied file from passing the loop vacuously.
		Files.write(Ide.FLASH.toPath(), new byte[] { 1, 2, 3 });
		Ide.execute(project, "fr.ac6.mcu.debug.commands.erase");
		// The output is not checked; the call only waits for the command to finish.
		commandOutput(project);
		byte[] flash = Files.readAllBytes(Ide.FLASH.toPath());
		assertTrue(flash.length > 0);
		for (byte b : flash)
			assertEquals((byte) 0xff, b);

		// an erase that fails (the manual script choice without an interface) is not reported as done
		ILaunchConfigurationWorkingCopy manual = configuration(project).getWorkingCopy();
		// A manual script choice with no DBG_INTERFACE attribute set must give a non-zero result.
		manual.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", "manual");
		assertNotEquals(0, new EraseHandler().invokeErase(project, manual.doSave(), new NullProgressMonitor()));
	}

	@Test
	public void configurationsTakeTheLocalThenGlobalThenManualScript() throws Exception {
		IProject project = Ide.project("configure", "NUCLEO-F401RE", "STM32F401RETx");
		// Board and MCU are both in the database and the project has no local script, so the
		// global choice is expected. Its file is named as st_ plus the lower-cased board with the
		// dash turned into an underscore.
		ILaunchConfiguration global = configuration(project);
		assertEquals("configure", global.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""));
		assertEquals("NUCLEO-F401RE", global.getAttribute("DEBBUGER_BOARD_NAME", ""));
		assertEquals("STM32F401RETx", global.getAttribute("DEBBUGER_MCU_NAME", ""));
		assertEquals("/usr/bin/gdb", global.getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", ""));
		assertEquals("${openstm32_openocd_path}/openocd", global.getAttribute("fr.ac6.mcu.ide.OPENOCD_NAME", ""));
		assertEquals("global", global.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", ""));
		assertEquals("${openstm32_openocd_script_path}/st_nucleo_f401re.cfg",
				global.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", ""));

		// An empty file is enough. Its name is the board lower-cased plus ".cfg", as
		// getOpenOCDLocalScriptFile builds it, and its presence makes the local script win over
		// the global one.
		Files.writeString(project.getLocation().append("nucleo-f401re.cfg").toFile().toPath(), "");
		ILaunchConfiguration local = configuration(project);
		assertEquals("local", local.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", ""));
		assertEquals("${ProjDirPath}/nucleo-f401re.cfg", local.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", ""));

		// no cross path: GDB is taken from the search path
		new ProjectScope(project).getNode("org.eclipse.cdt.managedbuilder.core")
				.put("Debug.fr.ac6.managedbuild.option.gnu.cross.path", "");
		// The preference key carries the configuration name "Debug." in front of the option id. An
		// empty path gives the bare command name.
		assertEquals("gdb", configuration(project).getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", ""));

		// a board the database doesn't know: the user is asked for one and cancels
		IProject unknownBoard = Ide.project("manual", "MyBoard", "STM32F401RETx");
		// createConfiguration opens the board dialog on the UI thread, so it is queued. The future
		// hands its result to this thread once the dialog is cancelled.
		CompletableFuture<ILaunchConfiguration> created = new CompletableFuture<>();
		Display.getDefault().asyncExec(() -> created.complete(new ProgramHandler().createConfiguration(unknownBoard, "run")));
		// A null item makes choose press Cancel, which leads to the manual choice asserted below.
		Ide.choose(Ide.dialog(ElementListSelectionDialog.class), null, false);
		ILaunchConfigurationWorkingCopy manual = created.get().getWorkingCopy();
		assertEquals("manual", manual.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", ""));
		// without an interface programming fails, and is not reported as done
		assertNotEquals(0, new ProgramHandler().invokeProgram(unknownBoard, manual.doSave(), new NullProgressMonitor()));

		// programmed through the script generated for the MCU and interface, from a path with a space
		manual.setAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", "stlink::swd");
		// The program path holds a space, so the command line must keep it in one argument.
		manual.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug/blinky slow.elf");
		assertEquals(0, new ProgramHandler().invokeProgram(unknownBoard, manual.doSave(), null));
		// OpenOCDScriptGenerator names the script after the MCU, keeping its case. Its content
		// follows from "swd", which gives hla_swd, and from the MCU's target script.
		Path script = unknownBoard.getLocation().append("STM32F401RETx.cfg").toFile().toPath();
		assertTrue(Files.readString(script).contains("transport select hla_swd\nsource [find target/stm32f4x.cfg]"));
		byte[] elf = Files.readAllBytes(unknownBoard.getLocation().append("Debug/blinky slow.elf").toFile().toPath());
		assertArrayEquals(elf, Arrays.copyOf(Files.readAllBytes(Ide.FLASH.toPath()), elf.length));
		// try-with-resources closes the directory stream that Files.list opens.
		try (var left = Files.list(script.resolveSibling("Debug"))) {
			assertEquals(2, left.count(), "the temporary copy is deleted");
		}
	}
}
