/*
 * Talks to an SMB server with jcifs, reading server, share directory, user and password from
 * MainActivity.prefs on every call and logging in with NTLM and no domain. testConnection lists
 * the configured directory to check access, saveBackup uploads a local file there and deletes the
 * local copy on success, and the remaining methods build directory handles, list directories, open
 * remote files and compute parent paths for browsing. Most failures are logged and reported as an
 * error code, false or null rather than thrown.
 */
package de.ralvavo.mybackup.util;

import de.ralvavo.mybackup.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class SMBAgent {
	public static final int TESTOK = 0;
	public static final int TESTERROR = 1;
	
	public static int testConnection() {
		Logger.debug("Testing SMB connection");
		
		try {
			NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
			  null,  // no domain
			  MainActivity.prefs.getString("smbUser", ""),  // Username
			  MainActivity.prefs.getString("smbPass", "")  // Password
			);					
			
			String url = "smb://" + MainActivity.prefs.getString("smbServer", "")
					+ "/" // samba share
					+ MainActivity.prefs.getString("smbDirectory", "/")
					+ "/";
			Logger.debug("Changing to " + url);

			SmbFile dir = new SmbFile(url, auth);
			// Listing forces a real connection and login; the result is not used, only whether it
			// throws, and exceptions other than the two caught below reach the caller.
			dir.listFiles();
		} catch (MalformedURLException e) {
			Logger.debug("Unable to change to directory");
			Logger.debug(e);
			return SMBAgent.TESTERROR;
		} catch (SmbException e) {
			Logger.debug("Unable to log in");
			Logger.debug(e);
			return SMBAgent.TESTERROR;
		}	
		Logger.debug("Successfully tested");
		return SMBAgent.TESTOK;
	}
	
	public static boolean saveBackup(String backupFilename) {
		int bufferSize = 8192; // 8k		
		Logger.debug("Saving Backup on SMB server");			
		FileInputStream in = null;
		SmbFile smbFile;
		SmbFileOutputStream out = null;			
		
		try {
			File file = new File(backupFilename);
			NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
			  null,  // no domain
			  MainActivity.prefs.getString("smbUser", ""),  // Username
			  MainActivity.prefs.getString("smbPass", "")  // Password
			);
			
			Logger.debug("Log in to samba server");								

			String url = "smb://" + MainActivity.prefs.getString("smbServer", "")
					+ "/" // samba share
					+ MainActivity.prefs.getString("smbDirectory", "/")
					+ "/" + file.getName();
			Logger.debug("Creating file: " + url);
			
			smbFile = new SmbFile(url, auth);
			out = new SmbFileOutputStream(smbFile);
			
			in = new FileInputStream(file);
			byte[] buffer = new byte[bufferSize];
			int len = 0;
			// Copies 8 KB at a time until read returns -1 at end of file.
			while ((len = in.read(buffer))>0) {
				out.write(buffer, 0,len);
			}

			in.close();
			in = null;
			out.close();
			out = null;
			
			Logger.debug("Upload successfully. Deleting temporary file");
			// Reached only after both streams closed without error, so the local file is removed
			// only after a complete upload.
			file.delete();
			
			return true;			
		} catch (MalformedURLException e) {
			Logger.debug(e);
		} catch (SmbException e) {
			Logger.debug(e);
		} catch (UnknownHostException e) {
			Logger.debug(e);
		} catch (FileNotFoundException e) {
			Logger.debug(e);
		} catch (IOException e) {
			Logger.debug(e);
		} finally {
			// a failed upload closes the streams it opened
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				Logger.debug(e);
			}
		}
		// the temporary file is kept when the upload failed
		return false;
	}
	
	public static SmbFile getCurrentDirectory(String path) throws Exception {
		try {		
			NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
			  null,  // no domain
			  MainActivity.prefs.getString("smbUser", ""),  // Username
			  MainActivity.prefs.getString("smbPass", "")  // Password
			);					
			Logger.debug("Log in to samba server");
			
			// jcifs treats a URL as a directory only when it ends with a slash.
			if (!path.endsWith("/"))
				path += "/";
			
			if (!path.startsWith("smb://"))
				path = "smb://" + MainActivity.prefs.getString("smbServer", "") + "/" + path;
			
			Logger.debug("Getting file list");
			
			return new SmbFile(path, auth);
		} catch (MalformedURLException e) {
			Logger.debug("Unable to change to directory");
			Logger.debug(e);
		}
		
		return null;
	}
	
	public static SmbFile[] listRemoteFiles(String path) throws Exception {				
		try {
			NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
			  null,  // no domain
			  MainActivity.prefs.getString("smbUser", ""),  // Username
			  MainActivity.prefs.getString("smbPass", "")  // Password
			);					
			Logger.debug("Log in to samba server");
			
			if (!path.endsWith("/"))
				path += "/";
			
			String url = "smb://" + MainActivity.prefs.getString("smbServer", "")
					+ "/" // samba share
					+ path;
			Logger.debug("Getting file list");

			SmbFile dir = new SmbFile(url, auth);
			// A malformed URL or failed login makes the method return null.
			return dir.listFiles();
		} catch (MalformedURLException e) {
			Logger.debug("Unable to change to directory");
			Logger.debug(e);
		} catch (SmbException e) {
			Logger.debug("Unable to log in");
			Logger.debug(e);
		}
		return null;
	}
	
	public static InputStream openRemoteFile(String filename) throws IOException {
		try {
			NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
			  null,  // no domain
			  MainActivity.prefs.getString("smbUser", ""),  // Username
			  MainActivity.prefs.getString("smbPass", "")  // Password
			);					
			Logger.debug("Log in to samba server");
			
			Logger.debug("Getting file stream: " + filename);

			// filename is used as a full URL; an IOException from opening the stream reaches the
			// caller.
			SmbFile file = new SmbFile(filename, auth);
			return file.getInputStream();
		} catch (MalformedURLException e) {
			Logger.debug("Unable to change to directory");
			Logger.debug(e);
		}
		return null;
	}	
	
	public static String getParent(String path) {
		String parent = "/";
		// path may end with / ..
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		// /share/dir/ gives /share, /share gives /, share/dir gives share, and / or an empty path
		// gives /.
		if (path.indexOf('/', 1) != -1) { // search from 1 to exclude leading slash
			// there is a parent
			String smbParent = path.substring(0, path.lastIndexOf('/', path.length() - 1));
			if (smbParent.length() != 0)
				parent = smbParent;
		}
		return parent;
	}
}
