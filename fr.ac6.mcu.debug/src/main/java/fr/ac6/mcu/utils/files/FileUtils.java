package fr.ac6.mcu.utils.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Iterator;
import java.util.stream.Stream;

public class FileUtils {

	/**
	 * Copies the content of the source folder into the target folder, or a source file onto the
	 * target file, replacing what is there. False when the copy failed.
	 */
	public static boolean copyContentFolderInto(File source, File target) {
		try (Stream<Path> paths = Files.walk(source.toPath())) {
			for (Iterator<Path> it = paths.iterator(); it.hasNext();) {
				Path path = it.next();
				Path copy = target.toPath().resolve(source.toPath().relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(copy);
				else
					Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Deletes a file, or a folder with its content. */
	public static void delete(Path path) throws IOException {
		try (Stream<Path> paths = Files.walk(path)) {
			for (Iterator<Path> it = paths.sorted(Comparator.reverseOrder()).iterator(); it.hasNext();)
				Files.delete(it.next());
		}
	}
}
