package archive;

import java.io.File;

import utilities.SystemOut;

/**
 * File housekeeping shared by the archivers.
 */
public class ArchiverBase {

	/**
	 * Removes the files of the folder whose names start with the prefix and end with the suffix
	 * and that are older than nDays days (0: whatever their age), at most maxFiles of them (-1: no
	 * limit), and logs each.
	 */
	public static void archiveCleanup(Controller controller, int nDays, String suffix, String folder, int maxFiles, String prefix) {
		File[] files = new File(folder).listFiles();
		if (files == null) {
			SystemOut.println("Folder " + folder + " cannot be listed");
			return;
		}
		long oldest = System.currentTimeMillis() - nDays * 24L * 3600 * 1000;
		int removed = 0;
		for (File file : files) {
			String name = file.getName();
			if (maxFiles >= 0 && removed >= maxFiles) {
				break;
			}
			if (file.isFile() && name.startsWith(prefix) && name.endsWith(suffix) && (nDays == 0 || file.lastModified() < oldest)) {
				SystemOut.println("Removing " + file.getPath() + (file.delete() ? "" : " failed"));
				removed++;
			}
		}
	}
}
