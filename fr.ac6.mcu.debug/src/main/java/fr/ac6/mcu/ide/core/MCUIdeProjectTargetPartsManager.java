package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdeResources;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.debug.ui.CDebugUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * The board and MCU of a project, kept in its build configurations' toolchain options.
 */
public class MCUIdeProjectTargetPartsManager {

	public enum BoardUsageType {
		PRJ_DEBUG
	}

	public static final String BOARD_OPTION = "fr.ac6.managedbuild.option.gnu.cross.board"; //$NON-NLS-1$
	public static final String MCU_OPTION = "fr.ac6.managedbuild.option.gnu.cross.mcu"; //$NON-NLS-1$

	private final IProject project;

	public MCUIdeProjectTargetPartsManager(IProject project, BoardUsageType usage) {
		this.project = project;
	}

	/** Null when the configuration names no board of the database. */
	public Board getBoard(IConfiguration configuration) {
		return MCUIdeResources.getInstance().getBoardFromDb(getOptionValue(configuration, BOARD_OPTION));
	}

	/** Null when the configuration names no MCU of the database. */
	public Mcu getMcu(IConfiguration configuration) {
		return MCUIdeResources.getInstance().getMcu(getOptionValue(configuration, MCU_OPTION));
	}

	/**
	 * Asks the user for a board of the database and sets it, with its MCU, in the project's active
	 * configuration; save writes the settings to disk. Cancel changes nothing.
	 */
	public void applyBoard(Shell shell, boolean save) {
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(shell,
				LabelProvider.createTextProvider(element -> ((Board) element).getName()));
		dialog.setTitle("Select board"); //$NON-NLS-1$
		dialog.setMessage("Board of project " + project.getName() + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		dialog.setElements(MCUIdeResources.getInstance().getBoards().toArray());
		if (dialog.open() != Window.OK)
			return;
		Board board = (Board) dialog.getFirstResult();
		IConfiguration configuration = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		IToolChain toolchain = configuration.getToolChain();
		try {
			ManagedBuildManager.setOption(configuration, toolchain, toolchain.getOptionBySuperClassId(BOARD_OPTION),
					board.getName());
			ManagedBuildManager.setOption(configuration, toolchain, toolchain.getOptionBySuperClassId(MCU_OPTION),
					board.getMcu().getName());
		} catch (BuildException e) {
			CDebugUIPlugin.log(e);
		}
		if (save)
			ManagedBuildManager.saveBuildInfo(project, true);
	}

	private static String getOptionValue(IConfiguration configuration, String optionId) {
		IOption option = configuration == null ? null : configuration.getToolChain().getOptionBySuperClassId(optionId);
		return option == null ? null : (String) option.getValue();
	}
}
