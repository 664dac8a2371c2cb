/*
 * Each check runs on the workbench's early-startup thread, not the UI thread, so every widget
 * access goes through Display.syncExec, which ui wraps. A check builds its own project with
 * project(), starts a command with execute(), and drives any dialog that opens with dialog() and
 * choose(). Those steps poll with waitFor until the UI has caught up. earlyStartup runs the checks
 * one after another, collects their failures as text, and only then queues the workbench close.
 */
package fr.ac6.mcu.debug;

import static org.junit.jupiter.api.Assertions.fail;

import fr.ac6.mcu.debug.commands.CommandsChecks;
import fr.ac6.mcu.debug.launching.LaunchChecks;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.Test;

/**
 * Runs the checks (the @Test methods of CHECKS) inside the IDE once its workbench is up, as the
 * user would drive it, then closes the IDE; what failed goes to the system property ide.failures.
 */
public class Ide implements IStartup {

	/**
	 * Classes run in this order. A failure outside a single check's invocation, such as a missing
	 * public no-argument constructor, ends that class's remaining checks and is recorded under the
	 * class's simple name.
	 */
	static final Class<?>[] CHECKS = { PluginChecks.class, CommandsChecks.class, LaunchChecks.class };

	/**
	 * The checks erase, fill and read this file as the board's flash. They compare its leading
	 * bytes with the programmed ELF.
	 */
	public static final File FLASH = new File(System.getenv("STUB_BOARD_FLASH"));

	@Override
	public void earlyStartup() {
		StringBuilder failures = new StringBuilder();
		for (Class<?> checks : CHECKS) {
			try {
				// getDeclaredMethods gives no set order, so no check may rely on another having
				// run first.
				for (Method check : checks.getDeclaredMethods()) {
					if (!check.isAnnotationPresent(Test.class))
						continue;
					String name = checks.getSimpleName() + "." + check.getName();
					try {
						// Each check gets a fresh instance. A failed assertion arrives wrapped in
						// InvocationTargetException, so its cause is what is printed and recorded.
						check.invoke(checks.getConstructor().newInstance());
						System.out.println("[ide] passed: " + name);
					} catch (InvocationTargetException e) {
						e.getCause().printStackTrace();
						failures.append(name).append(": ").append(e.getCause()).append('\n');
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				failures.append(checks.getSimpleName()).append(": ").append(e).append('\n');
			}
		}
		// The property is the empty string when every check passed; WorkbenchTest expects exactly
		// that.
		System.setProperty("ide.failures", failures.toString());
		// The close is queued on the UI thread, so it only runs once this method has returned.
		Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
	}

	/** A copy of examples/blinky as a workspace project, with that board and MCU (null: none). */
	public static IProject project(String name, String board, String mcu) throws Exception {
		// Each call gets a new temporary folder, so checks never share project files.
		Path location = Files.createTempDirectory("ide");
		FileUtils.copyContentFolderInto(new File("../examples/blinky"), location.toFile());
		Path settings = location.resolve(".settings/org.eclipse.cdt.managedbuilder.core.prefs");
		// The names go right after each "board=" and "mcu=" in the copied settings, so the example
		// is expected to hold empty values there; null inserts nothing.
		Files.writeString(settings, Files.readString(settings).replace("board=", "board=" + (board == null ? "" : board))
				.replace("mcu=", "mcu=" + (mcu == null ? "" : mcu)));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
		// The project lives in the temporary folder, outside the workspace root.
		description.setLocation(IPath.fromPath(location));
		project.create(description, null);
		project.open(null);
		return project;
	}

	/** Runs a command on the project selected in the Project Explorer, without waiting for it. */
	public static void execute(IProject project, String commandId) throws Exception {
		// The selection is made synchronously, before the command is queued, so the handler finds
		// the project selected.
		ui(() -> {
			ISetSelectionTarget explorer = (ISetSelectionTarget) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER);
			explorer.selectReveal(new StructuredSelection(project));
			return null;
		});
		// The command is queued, not run through syncExec: a modal dialog it opens would otherwise
		// block this thread, which must find and answer that dialog.
		Display.getDefault().asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	public static <T> T ui(Callable<T> task) throws Exception {
		// The list carries the UI thread's result back. An exception is stored instead of thrown
		// so that it can be rethrown on the calling thread.
		List<Object> result = new ArrayList<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.add(task.call());
			} catch (Exception e) {
				result.add(e);
			}
		});
		// syncExec has returned, so exactly one element is present.
		if (result.get(0) instanceof Exception)
			throw (Exception) result.get(0);
		@SuppressWarnings("unchecked")
		T value = (T) result.get(0);
		return value;
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is tested before each 100 ms sleep, for up to 60 s. fail then throws,
		// ending the check.
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
		}
	}

	/** Waits for the open dialog whose window is of that type. */
	public static Shell dialog(Class<?> type) throws Exception {
		// A one-element array lets the lambda assign the shell. When several visible shells match,
		// the last one wins.
		Shell[] shell = new Shell[1];
		waitFor(type.getSimpleName(), () -> {
			Display.getDefault().syncExec(() -> {
				for (Shell s : Display.getDefault().getShells())
					if (type.isInstance(s.getData()) && s.isVisible())
						shell[0] = s;
			});
			return shell[0] != null;
		});
		return shell[0];
	}

	/** In the dialog: selects the item of that text, ticks the check box or not, and presses OK (Cancel for no item). */
	public static void choose(Shell dialog, String item, boolean tick) throws Exception {
		// The lists fill in the background, so the item is polled for. syncCall returns select's
		// result from the UI thread.
		if (item != null)
			waitFor(item + " in the list", () -> Display.getDefault().syncCall(() -> select(dialog, item)));
		ui(() -> {
			for (Control control : controls(dialog))
				if (control instanceof Button button && (button.getStyle() & SWT.CHECK) != 0) {
					button.setSelection(tick);
					button.notifyListeners(SWT.Selection, new Event());
				}
			for (Control control : controls(dialog))
				if (control instanceof Button button && (item == null ? "Cancel" : "OK").equals(button.getText())) {
					button.notifyListeners(SWT.Selection, new Event());
					break;
				}
			return null;
		});
		waitFor("the dialog to close", () -> dialog.isDisposed());
	}

	/** Selects the item of that text in the dialog's lists (filled in the background); false when none holds it yet. */
	static boolean select(Shell dialog, String item) {
		// Tables are searched in the order controls returns them, and the first exact match is
		// taken. The notification lets the dialog react to the new selection as it would to a
		// click.
		for (Control control : controls(dialog))
			if (control instanceof Table table)
				for (int i = 0; i < table.getItemCount(); i++)
					if (table.getItem(i).getText().equals(item)) {
						table.setSelection(i);
						table.notifyListeners(SWT.Selection, new Event());
						return true;
					}
		return false;
	}

	/**
	 * The walk is depth-first, each parent before its children, through every nested Composite.
	 */
	static List<Control> controls(Composite parent) {
		List<Control> controls = new ArrayList<>();
		for (Control control : parent.getChildren()) {
			controls.add(control);
			if (control instanceof Composite composite)
				controls.addAll(controls(composite));
		}
		return controls;
	}
}
