/*
 * Runs the MCU debug plug-in's OpenOCD launches end to end in a live workbench and checks what
 * they leave behind: console text, flashed bytes, an error dialog's status and refusal statuses.
 * Each test gets a working copy from configuration(), sets attributes on it and passes it to
 * launch(), which saves it and blocks until the launch has terminated. shows() then polls the
 * consoles of the finished processes. The run test also shares the file Ide.FLASH with the
 * plug-in, and refused() launches a copy, so the base configuration stays as the test set it.
 */
package fr.ac6.mcu.debug.launching;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.debug.IMCUDebugConstants;
import fr.ac6.mcu.debug.Ide;
import fr.ac6.mcu.debug.commands.CommandsChecks;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.cdt.dsf.gdb.launching.GDBProcess;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.console.TextConsole;
import org.junit.jupiter.api.Test;

public class LaunchChecks {

	static ILaunchConfigurationWorkingCopy configuration(String project) throws Exception {
		// Every test uses the same board and chip, and only the project name differs between
		// tests.
		IProject p = Ide.project(project, "NUCLEO-F401RE", "STM32F401RETx");
		return CommandsChecks.configuration(p).getWorkingCopy();
	}

	/** Launches and waits for every process of the launch to end. */
	static ILaunch launch(ILaunchConfigurationWorkingCopy configuration, String mode) throws Exception {
		// doSave() writes the working copy into the stored configuration that is launched; the
		// copy stays editable, so a test can change it and launch again.
		ILaunch launch = configuration.doSave().launch(mode, null);
		// A launch counts as terminated once all its processes have ended, so in debug mode this
		// waits for both GDB and OpenOCD.
		Ide.waitFor("the launch to end", launch::isTerminated);
		return launch;
	}

	/** Waits until the console of the launch's process (OpenOCD first) shows each text. */
	static void shows(IProcess process, String... texts) throws InterruptedException {
		// Each text gets its own wait, in order; a console that is null or not a TextConsole makes
		// the condition false, so polling goes on.
		for (String text : texts)
			Ide.waitFor("\"" + text + "\" in the console of " + process.getLabel(),
					() -> DebugUITools.getConsole(process) instanceof TextConsole console
							&& console.getDocument().get().contains(text));
	}

	@Test
	public void debugServesGdbAndEndsOpenOcdWhenGdbEnds() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = configuration("debug");
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_PORT", 4444);
		configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", 4444);
		ILaunch launch = launch(configuration, "debug");
		IProcess[] processes = launch.getProcesses();
		// OpenOCD is the first process and the GDB process from the delegate the second.
		assertEquals(2, processes.length);
		assertTrue(processes[1] instanceof GDBProcess);
		// OpenOCD serves until it is ended: the launch ended, so the plug-in ended it when GDB ended
		shows(processes[0], "Listening on port 4444 for gdb connections", "accepting 'gdb' connection");

		// a port out of range is not given to OpenOCD, which keeps its own
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_PORT", 70000);
		// GDB is pointed at 3333 so it still reaches OpenOCD once 70000, above the 65535 TCP
		// limit, is dropped.
		configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", 3333);
		shows(launch(configuration, "debug").getProcesses()[0], "Listening on port 3333 for gdb connections");

		// with no build configuration stored, the project's script is found through the active one
		Files.writeString(ResourcesPlugin.getWorkspace().getRoot().getProject("debug").getLocation()
				.append("nucleo-f401re.cfg").toFile().toPath(), "");
		// ${ProjDirPath} resolves only through a build configuration, so the empty id makes the
		// launch fall back to the project's active one.
		configuration.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "");
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", "local");
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", "${ProjDirPath}/nucleo-f401re.cfg");
		shows(launch(configuration, "debug").getProcesses()[0], "Info : script ./nucleo-f401re.cfg");
	}

	@Test
	public void runProgramsVerifiesAndResetsWithTheUsersOptions() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = configuration("run");
		configuration.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug/blinky.elf");
		configuration.setAttribute("fr.ac6.mcu.ide.OPENOCD_OTHER_OPTIONS", "-d2 \"-c reset halt\"");
		// Deleting the flash file first means any content it has afterwards comes from this
		// launch.
		Files.deleteIfExists(Ide.FLASH.toPath());
		shows(launch(configuration, "run").getProcesses()[0], "target halted",
				"** Verified OK **\n** Resetting Target **\nshutdown command invoked");
		byte[] elf = Files.readAllBytes(ResourcesPlugin.getWorkspace().getRoot().getProject("run").getLocation()
				.append("Debug/blinky.elf").toFile().toPath());
		// Only the first elf.length bytes are compared, because the flash file may be longer; if
		// it is shorter, copyOf pads it with zeros and the check fails.
		assertArrayEquals(elf, Arrays.copyOf(Files.readAllBytes(Ide.FLASH.toPath()), elf.length));
	}

	@Test
	public void failingOpenOcdIsReportedWithItsOutputAndHint() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = configuration("failing");
		configuration.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug/missing.elf");
		// The launch ends without throwing; the failure shows up as an error dialog, found by its
		// class.
		launch(configuration, "run");
		Shell dialog = Ide.dialog(ErrorDialog.class);
		// The private status field is read on the UI thread and the dialog is closed there before
		// its status is returned.
		IStatus status = Ide.ui(() -> {
			Field field = ErrorDialog.class.getDeclaredField("status");
			field.setAccessible(true);
			assertEquals(IMCUDebugConstants.OPENOCD_EXCEPTION_TITLE, dialog.getText());
			// The Shell's data is the ErrorDialog itself, so the field is read from that object.
			IStatus shown = (IStatus) field.get(dialog.getData());
			dialog.close();
			return shown;
		});
		assertEquals("fr.ac6.mcu.debug", status.getPlugin());
		assertEquals(666, status.getCode());
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getMessage().contains("Error: couldn't open Debug/missing.elf"), status.getMessage());
		assertTrue(status.getMessage().contains("Hint: the binary to program was not found"), status.getMessage());
	}

	@Test
	public void brokenSetUpsAreRefused() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = configuration("refused");
		// Each case launches its own copy, so only the listed attributes differ from the base
		// configuration.
		refused(configuration, 0, "Project no longer exists", "org.eclipse.cdt.launch.PROJECT_ATTR", "gone");
		refused(configuration, 200, "OpenOCD Binary not found", "fr.ac6.mcu.ide.OPENOCD_NAME", "/none/openocd");
		// With the board name emptied, the missing script is reported by its own file name; with
		// it kept, the next case names the board's script instead.
		refused(configuration, 201, "not found (or not support yet): none.cfg", "fr.ac6.mcu.ide.OPENOCD_SCRIPT",
				"/none/none.cfg", "DEBBUGER_BOARD_NAME", "");
		refused(configuration, 201, "not found (or not support yet): st_nucleo_f401re.cfg",
				"fr.ac6.mcu.ide.OPENOCD_SCRIPT", "/none/none.cfg");
		refused(configuration, 202, "Debug Interface not selected", "fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", "manual");
		refused(configuration, 203, "Unknown Error", "fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", "other");
		// an OpenOCD binary that can't be started fails the launch
		File unstartable = File.createTempFile("openocd", "");
		// An executable file whose interpreter does not exist passes the binary check but can't be
		// started, so the refusal comes at process start.
		Files.writeString(unstartable.toPath(), "#!/none/interpreter\n");
		unstartable.setExecutable(true);
		refused(configuration, 0, "OpenOCD could not be started", "fr.ac6.mcu.ide.OPENOCD_NAME", unstartable.getPath());
	}

	/** Launching the configuration with these attributes changed fails with that code and message. */
	static void refused(ILaunchConfigurationWorkingCopy configuration, int code, String message, String... attributes)
			throws Exception {
		// A new working copy with the same name keeps the attribute changes out of the caller's
		// configuration.
		ILaunchConfigurationWorkingCopy copy = configuration.copy(configuration.getName());
		// Attributes come as name/value pairs: ("a", "1", "b", "2") sets a to 1 and b to 2, and an
		// odd count throws on the last name.
		for (int i = 0; i < attributes.length; i += 2)
			copy.setAttribute(attributes[i], attributes[i + 1]);
		CoreException refusal = assertThrows(CoreException.class, () -> copy.launch("debug", null));
		// The exception's message is given as the failure text, so a wrong code shows what was
		// actually reported.
		assertEquals(code, refusal.getStatus().getCode(), refusal.getMessage());
		assertTrue(refusal.getMessage().contains(message), refusal.getMessage());
	}
}
