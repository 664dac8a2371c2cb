package fr.ac6.mcu.ide;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Mcu;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IProject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The board database (resources/boards.xml) and the project-local OpenOCD scripts.
 */
public class MCUIdeResources {

	private static final String BOARD_DATABASE = "/resources/boards.xml"; //$NON-NLS-1$

	private static MCUIdeResources instance;

	private final Map<String, Mcu> mcus = new LinkedHashMap<>();
	private final Map<String, Board> boards = new LinkedHashMap<>();

	private MCUIdeResources() {
		try (InputStream in = MCUIdeResources.class.getResourceAsStream(BOARD_DATABASE)) {
			Element database = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			NodeList list = database.getElementsByTagName("mcu"); //$NON-NLS-1$
			for (int i = 0; i < list.getLength(); i++) {
				Element mcu = (Element) list.item(i);
				mcus.put(mcu.getAttribute("name"), new Mcu(mcu.getAttribute("name"), mcu.getAttribute("target"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			list = database.getElementsByTagName("board"); //$NON-NLS-1$
			for (int i = 0; i < list.getLength(); i++) {
				Element board = (Element) list.item(i);
				boards.put(board.getAttribute("name"), new Board(board.getAttribute("name"), //$NON-NLS-1$ //$NON-NLS-2$
						mcus.get(board.getAttribute("mcu")), Boolean.parseBoolean(board.getAttribute("tested")))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (Exception e) {
			throw new IllegalStateException("Board database " + BOARD_DATABASE + " can't be read", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static synchronized MCUIdeResources getInstance() {
		if (instance == null)
			instance = new MCUIdeResources();
		return instance;
	}

	public Collection<Board> getBoards() {
		return boards.values();
	}

	/** Null for a name that is not in the database. */
	public Board getBoardFromDb(String boardName) {
		return boards.get(boardName);
	}

	/** Null for a name that is not in the database. */
	public Mcu getMcu(String mcuName) {
		return mcus.get(mcuName);
	}

	public File getOpenOCDLocalScriptFile(IProject project, Board board) {
		return getOpenOCDLocalScriptFile(project, board.getName());
	}

	/** The project's own script for that board, "<project>/<board>.cfg" in lower case; it may not exist. */
	public File getOpenOCDLocalScriptFile(IProject project, String boardName) {
		return new File(project.getLocation().toFile(), boardName.toLowerCase() + ".cfg"); //$NON-NLS-1$
	}
}
