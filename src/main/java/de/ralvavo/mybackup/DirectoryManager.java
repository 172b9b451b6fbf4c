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

	public void addDirectory(String dir, ZipOutputStream out) throws IOException {
		FileInputStream origin = null;
		byte data[] = new byte[8192];
		File entry;
		List<String> data2;

		try {
			entry = new File(dir);

			if (entry.isDirectory()) {
				Logger.debug("Adding directory '" + dir + "' to ZIP");
				data2 = walk(entry);
			} else {
				Logger.debug("Adding file '" + dir + "' to ZIP");

				data2 = new ArrayList<String>();
				data2.add(dir);
			}

			for (int i = 0; i < data2.size(); i++) {
				Logger.debug("ZIP [" + data2.get(i) + "]");
				ZipEntry zE;

				// Make entry relative to root folder:
				if (data2.get(i).startsWith("/")) {
					zE = new ZipEntry(data2.get(i).substring(1));
				} else {
					zE = new ZipEntry(data2.get(i));
				}
				File zf = new File(data2.get(i));
				zE.setTime(zf.lastModified());

				try {
					out.putNextEntry(zE);
				} catch (ZipException z) {
					// already in the archive (chosen directories overlap): the rest is still added
					Logger.notice(z);
					continue;
				}

				if (!data2.get(i).endsWith("/")) {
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
			if (origin != null) origin.close();
		}
	}

	private List<String> walk(File dir) {
		List<String> data = new ArrayList<String>();
		File df[] = dir.listFiles();
		// a directory that cannot be listed adds nothing
		if (df == null) return data;
		for (File value : df) {
			if (value.isDirectory()) {
				data.add(value.getAbsoluteFile() + "/");

				List<String> data2 = walk(value);
				for (int j = 0; j < data2.size(); j++) {
					data.add(data2.get(j));
				}
			} else {
				data.add(value.getAbsoluteFile() + "");
			}
		}
		return data;
	}

	public void restoreFile(ZipInputStream zis, String entryName) throws IOException {
		File entry = new File(entryName);
		byte data[] = new byte[8192];

		if (!entryName.endsWith("/")) {
			File fopwork = new File(entry.getParent());
			if (!fopwork.exists()) {
				Logger.debug("Parent directory (" + entry.getParent() + ") does not exists. Creating...");
				fopwork.mkdirs();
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
			if (!entry.exists()) {
				Logger.debug("Directory does not exists. Creating...");
				entry.mkdirs();
			}
		}
	}
}
