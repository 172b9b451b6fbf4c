package de.ralvavo.mybackup.util;

import java.net.URLDecoder;

/**
 * A file or folder of a WebDAV listing. The path is the full URL; a folder's URL ends with '/'.
 */
public class DAVFile {
	private String path;
	private String name;
	private boolean directory;

	public DAVFile(String directory, String href) {
		this(directory.endsWith("/") ? directory + href : directory + "/" + href);
	}

	public DAVFile(String uri) {
		path = uri;
		directory = uri.endsWith("/");
		String s = directory ? uri.substring(0, uri.length() - 1) : uri;
		try {
			name = URLDecoder.decode(s.substring(s.lastIndexOf('/') + 1), "UTF-8");
		} catch (Exception e) {
			name = s.substring(s.lastIndexOf('/') + 1);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The folder above this one; at the server's root the root itself.
	 */
	public DAVFile getParent() {
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		int cut = s.lastIndexOf('/');
		DAVFile parent = new DAVFile(cut > s.indexOf("://") + 2 ? s.substring(0, cut + 1) : s + "/");
		parent.setIsDirectory(true);
		return parent;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setIsDirectory(boolean isDirectory) {
		directory = isDirectory;
	}

	public boolean isFile() {
		return !directory;
	}

	public boolean canRead() {
		return true;
	}
}
