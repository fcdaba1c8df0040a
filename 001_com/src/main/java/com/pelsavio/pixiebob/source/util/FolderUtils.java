package com.pelsavio.pixiebob.source.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;

import org.springframework.stereotype.Component;

/**FolderUtils is tool for counting and processing files in a folder.  
 * 
 *
 */

@Component
public class FolderUtils {

	/** getFileCount method is for counting the regular files directly in the folder.
	 * 
	 * @param folder
	 * @return
	 * @throws IOException
	 */
	public int getFileCount(File folder) throws IOException {
		return getFileCount(folder.getAbsolutePath(), false);
	}

	public int getFileCount(String folderPath) throws IOException {
		return getFileCount(folderPath, false);
	}

	/** getFileCount method is for counting the regular files in the folder, optionally including sub folders.
	 * 
	 * @param folderPath
	 * @param includeSubFolder
	 * @return
	 * @throws IOException
	 */
	public int getFileCount(String folderPath, boolean includeSubFolder)
			throws IOException {
		Path folder = Paths.get(folderPath);
		CounterFileVisitor counterVisitor = new CounterFileVisitor();
		// Depth 1 reaches only the direct entries, and Integer.MAX_VALUE reaches the whole tree.
		// Symbolic links are not followed. A missing folder makes the default visitFileFailed
		// rethrow, so the call fails with an IOException.
		Files.walkFileTree(folder, EnumSet.noneOf(FileVisitOption.class),
				includeSubFolder ? Integer.MAX_VALUE : 1, counterVisitor);
		return counterVisitor.getCount();
	}

	/** processFiles method is for passing the name of each entry in the folder to the handler.
	 * 
	 * @param folderPath
	 * @param handler
	 * @throws IOException
	 */
	public void processFiles(String folderPath, final FileHandler handler)
			throws IOException {
		Path folder = Paths.get(folderPath);
		// At depth 1, sub-directories are also handed to visitFile, so the handler receives their
		// names as well. Only the name is passed, not the path.
		Files.walkFileTree(folder, EnumSet.noneOf(FileVisitOption.class), 1,
				new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file,
							BasicFileAttributes attrs) throws IOException {
						handler.handle(file.toFile().getName());
						return super.visitFile(file, attrs);
					}
				});
	}

	public interface FileHandler {
		void handle(String fileName);
	}

	/**CounterFileVisitor is a visitor for counting regular files in the folder.  
	 * 
	 *
	 */
	private static class CounterFileVisitor extends SimpleFileVisitor<Path> {

		private int count = 0;

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
				throws IOException {
			// This check is needed because directories at the depth limit arrive here too and must
			// not be counted.
			if (attrs.isRegularFile()) {
				count++;
			}
			return super.visitFile(file, attrs);
		}
		
		/**getCount method is for returning the file numbers in the folder.
		 * 
		 * @return
		 */
		public int getCount() {
			return count;
		}
	}
}
