/*
 * Holds a file name and its MD5, SHA-1 and SHA-256 strings, all initially empty.
 */
package de.ralvavo.mybackup.util;

public class FileChecksum {
	public String filename;
	public String md5sum;
	public String sha1sum;
	public String sha256sum;
	
	public FileChecksum() {
		filename = "";
		md5sum = "";
		sha1sum = "";
		sha256sum = "";
	}
}
