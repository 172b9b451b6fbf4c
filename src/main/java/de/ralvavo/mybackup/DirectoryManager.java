/*
 * Writes chosen directories and files into a ZIP stream and restores them from one.
 * getDirsToBackup reads the saved path list from preferences. addDirectory expands one path,
 * recursively for directories, and writes one entry per path to a stream that the caller owns.
 * restoreFile writes the current entry of a caller-positioned ZipInputStream back to its path.
 * Entry names are absolute paths without the leading slash, and directory entries end in "/".
 */
package de.ralvavo.mybackup;

import android.app.Activity;

import de.ralvavo.mybackup.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class DirectoryManager {
	private Activity activity;

	public DirectoryManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Uses the same decoding as ChooseDirsActivity. It returns the entries read before any JSON
	 * error, which is an empty list when the string does not parse.
	 */
	public List<String> getDirsToBackup() {
		List<String> dirs = new ArrayList<String>();
		try {
			JSONArray saved = new JSONArray(MainActivity.prefs.getString("savedDirectories", "[]"));
			for (int i = 0; i < saved.length(); i++) {
				dirs.add(saved.get(i).toString());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return dirs;
	}

	/**
	 * Each path becomes an entry named by the path minus its leading slash, for example
	 * "/sdcard/DCIM/a.jpg" becomes "sdcard/DCIM/a.jpg", and the entry carries the file's
	 * last-modified time.
	 */
	public void addDirectory(String dir, ZipOutputStream out) throws IOException {
		FileInputStream origin = null;
		byte data[] = new byte[8192];
		File entry;
		List<String> paths;

		try {
			entry = new File(dir);

			if (entry.isDirectory()) {
				Logger.debug("Adding directory '" + dir + "' to ZIP");
				paths = walk(entry);
			} else {
				Logger.debug("Adding file '" + dir + "' to ZIP");

				paths = new ArrayList<String>();
				paths.add(dir);
			}

			for (int i = 0; i < paths.size(); i++) {
				Logger.debug("ZIP [" + paths.get(i) + "]");
				ZipEntry zE;

				// Make entry relative to root folder:
				if (paths.get(i).startsWith("/")) {
					zE = new ZipEntry(paths.get(i).substring(1));
				} else {
					zE = new ZipEntry(paths.get(i));
				}
				File zf = new File(paths.get(i));
				zE.setTime(zf.lastModified());

				try {
					out.putNextEntry(zE);
				} catch (ZipException z) {
					// already in the archive (chosen directories overlap): the rest is still added
					Logger.notice(z);
					// Skipping goes straight to the next path, so closeEntry is not called for an
					// entry that was never opened.
					continue;
				}

				// Directory paths from walk end in "/" and become empty entries. A file is copied
				// in 8 KB chunks until the length read beforehand is reached, and an end of stream
				// before that many bytes throws IOException.
				if (!paths.get(i).endsWith("/")) {
					origin = new FileInputStream(zf);
					long length = zf.length();
					int count = 0;

					// Write the file to the output.
					while (count < length) {
						int countBuffer = origin.read(data);
						if (countBuffer == -1) {
							origin.close();
							throw new IOException("Something went horribly wrong");
						}
						out.write(data, 0, countBuffer);
						count += countBuffer;
					}
					origin.close();
				}
				out.closeEntry();
			}
		} catch (ZipException z) {
		} finally {
			// Closes the input only when an exception left the copy loop early; after a normal
			// copy it was already closed, and closing a FileInputStream twice has no effect.
			if (origin != null) origin.close();
		}
	}

	/**
	 * Depth first: each subdirectory is listed as "absolute/path/" before its contents, so on
	 * restore a folder's entry comes before its files. Files are listed without a trailing slash.
	 * The order within one folder follows listFiles, which does not sort.
	 */
	private List<String> walk(File dir) {
		List<String> paths = new ArrayList<String>();
		File df[] = dir.listFiles();
		// a directory that cannot be listed adds nothing
		if (df == null) return paths;
		for (File value : df) {
			if (value.isDirectory()) {
				paths.add(value.getAbsoluteFile() + "/");

				List<String> subPaths = walk(value);
				for (int j = 0; j < subPaths.size(); j++) {
					paths.add(subPaths.get(j));
				}
			} else {
				paths.add(value.getAbsoluteFile() + "");
			}
		}
		return paths;
	}

	/**
	 * The stream must already be positioned on the entry by getNextEntry, and entryName is used
	 * directly as the target path. For a file, read returns -1 at the end of the current entry, so
	 * only that entry's bytes are written, and any existing file is overwritten.
	 */
	public void restoreFile(ZipInputStream zis, String entryName) throws IOException {
		File entry = new File(entryName);
		byte data[] = new byte[8192];

		if (!entryName.endsWith("/")) {
			File parentDir = new File(entry.getParent());
			if (!parentDir.exists()) {
				Logger.debug("Parent directory (" + entry.getParent() + ") does not exists. Creating...");
				parentDir.mkdirs();
			}
			Logger.debug("Restoring " + entryName + "...");
			FileOutputStream fos = new FileOutputStream(entry);
			int count;
			try {
				while ((count = zis.read(data)) != -1) {
					fos.write(data, 0, count);
				}
			} finally {
				fos.close();
			}
		} else {
			// A directory entry only creates the folder, including missing parents, and leaves an
			// existing one as it is.
			if (!entry.exists()) {
				Logger.debug("Directory does not exists. Creating...");
				entry.mkdirs();
			}
		}
	}
}
