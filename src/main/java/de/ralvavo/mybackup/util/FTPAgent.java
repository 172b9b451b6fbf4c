/*
 * Talks to an FTP server on the default port through four static operations: a connection test, an
 * upload, a directory listing and a download stream. Server, user, password, directory and
 * passive-mode settings come from MainActivity.prefs. Each operation opens a fresh FTPClient and
 * keeps the order connect, login, change directory where needed, then transfer. The test, upload
 * and listing also close the connection through disconnect in finally blocks, so a failure midway
 * still closes it. After a successful login the download leaves the connection open, because the
 * returned stream reads from it. getParent computes the parent of a slash-separated path.
 */
package de.ralvavo.mybackup.util;

import de.ralvavo.mybackup.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPAgent {
	public static final int TESTOK = 0;
	public static final int TESTERROR = 1;
	
	/**
	 * Test the connection to the FTP server.
	 * @return An int representing the success (0) or failure (> 0)
	 */
	public static int testConnection() {
		Logger.debug("Testing FTP connection");
		FTPClient client = new FTPClient();
		
		try {
			client.connect(MainActivity.prefs.getString("ftpServer", ""), FTP.DEFAULT_PORT);
			
			if (client.login(MainActivity.prefs.getString("ftpUser", ""), MainActivity.prefs.getString("ftpPass", ""))) {
				Logger.debug("Logged in");
				
				// A configured directory the server cannot enter fails the test even after a
				// successful login.
				if (!client.changeWorkingDirectory(MainActivity.prefs.getString("ftpDirectory", "/"))) {
					Logger.debug("Unable to change to directory");
					client.disconnect();
					return TESTERROR;
				}
				
				Logger.debug("Successfully tested");
				client.disconnect();
				return TESTOK;
			} else {
				Logger.debug("Unable to log in");
				client.disconnect();
				return TESTERROR;
			}
		} catch (SocketException e) {
			Logger.debug(e);
			return TESTERROR;
		} catch (IOException e) {
			Logger.debug(e);
			return TESTERROR;
		} finally {
			// Runs after each return above; disconnect checks isConnected, so a client already
			// closed is skipped.
			disconnect(client);
		}
	}
	
	/**
	 * Save a backup on the FTP server.
	 * @param name String representing the filename to be uploaded.
	 * @return True if upload has been successful, else False.
	 */
	public static boolean saveBackup(String name) {
		Logger.debug("Saving Backup on FTP server");
		FTPClient client = new FTPClient();
		
		try {
			File file = new File(name);
			
			client.connect(MainActivity.prefs.getString("ftpServer", ""), FTP.DEFAULT_PORT);
			
			if (client.login(MainActivity.prefs.getString("ftpUser", ""), MainActivity.prefs.getString("ftpPass", ""))) {
				Logger.debug("Logged in");
				
				if (!client.changeWorkingDirectory(MainActivity.prefs.getString("ftpDirectory", "/"))) {
					Logger.debug("Unable to change to directory");
					client.disconnect();
					return false;
				}
				
				// Passive mode is set after login and before the transfer, since it governs how
				// storeFile opens its data connection.
				if (MainActivity.prefs.getBoolean("ftpPassive", false)) {
					Logger.debug("Setting passive mode");
					client.enterLocalPassiveMode();
				}
				
				// Binary type sends the bytes unchanged, where ASCII type could translate line
				// endings inside the backup.
				client.setFileType(FTP.BINARY_FILE_TYPE);
				FileInputStream fis = new FileInputStream(file);
				boolean result;
				try {
					// The file is stored under its base name in the working directory. The input
					// stream is closed in finally even if storeFile throws.
					result = client.storeFile(file.getName(), fis);
				} finally {
					fis.close();
				}
				client.disconnect();
				
				if (result) {
					Logger.debug("Upload successfully. Deleting temporary file");
					file.delete();
					return true;
				} else {
					Logger.debug("Can't upload file");
					return false;
				}
			} else {
				Logger.debug("Unable to log in");
				client.disconnect();
				return false;
			}
		} catch (SocketException e) {
			Logger.debug(e);
			return false;
		} catch (IOException e) {
			Logger.debug(e);
			return false;
		} finally {
			disconnect(client);
		}
	}
	
	/**
	 * Returns the entries of the given directory. A failed login or directory change is thrown as
	 * a plain Exception, while an IOException is logged and gives null; finally disconnects in
	 * both cases.
	 */
	public static FTPFile[] listRemoteFiles(String directory) throws Exception {
		Logger.debug("Getting file list");
		FTPClient client = new FTPClient();
		
		try {
			client.connect(MainActivity.prefs.getString("ftpServer", ""), FTP.DEFAULT_PORT);
			
			if (client.login(MainActivity.prefs.getString("ftpUser", ""), MainActivity.prefs.getString("ftpPass", ""))) {
				Logger.debug("Logged in");
				
				if (!client.changeWorkingDirectory(directory)) {
					Logger.debug("Unable to change to directory");
					client.disconnect();
					throw new Exception("Unable to change to directory");
				}
				
				if (MainActivity.prefs.getBoolean("ftpPassive", false)) {
					Logger.debug("Setting passive mode");
					client.enterLocalPassiveMode();
				}
				
				FTPFile[] files = client.listFiles();
				client.disconnect();
				return files;
			} else {
				Logger.debug("Unable to log in");
				client.disconnect();
				throw new Exception("Unable to log in");
			}
		} catch (IOException e) {
			Logger.debug(e);
		} finally {
			disconnect(client);
		}
		
		return null;
	}
	
	/**
	 * Finds the remote path by cutting a prefix of the server name's length plus 6 for the scheme
	 * prefix; with a 4-character server setting, the first 10 characters go and the path keeps its
	 * leading slash. A failed login throws a plain Exception, and an IOException is logged and
	 * gives null.
	 */
	public static InputStream openRemoteFile(String filename) throws Exception {
		// Strip the leading scheme and server name to get the remote path
		String remotePath = filename.substring(MainActivity.prefs.getString("ftpServer", "").length() + 6);
		
		Logger.debug("Opening remote file");
		
		try {
			FTPClient client = new FTPClient();
			client.connect(MainActivity.prefs.getString("ftpServer", ""), FTP.DEFAULT_PORT);
			
			if (client.login(MainActivity.prefs.getString("ftpUser", ""), MainActivity.prefs.getString("ftpPass", ""))) {
				Logger.debug("Logged in");
				
				if (MainActivity.prefs.getBoolean("ftpPassive", false)) {
					Logger.debug("Setting passive mode");
					client.enterLocalPassiveMode();
				}
				
				client.setFileType(FTP.BINARY_FILE_TYPE);
				// retrieveFileStream gives null when the data transfer cannot be opened, and that
				// null is passed on to the caller.
				return client.retrieveFileStream(remotePath);
			} else {
				Logger.debug("Unable to log in");
				client.disconnect();
				throw new Exception("Unable to log in");
			}
		} catch (IOException e) {
			Logger.debug(e);
		}
		
		return null;
	}
	
	/**
	 * Closes the control connection where a failure left it open.
	 */
	private static void disconnect(FTPClient client) {
		// Close errors are only logged, so the method can sit in finally blocks without replacing
		// the caller's result.
		if (client.isConnected()) {
			try {
				client.disconnect();
			} catch (IOException e) {
				Logger.debug(e);
			}
		}
	}
	
	/**
	 * Get the parent directory name of given path.
	 * @param path The path to get the parent of
	 * @return The parent path
	 */
	public static String getParent(String path) {
		// The trailing slash is removed first, and a path with no slash after its first character
		// has the root as parent. For example, /a/b/ gives /a, /a gives /, and / gives /.
		String parent = "/";
		
		if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
		
		if (path.indexOf('/', 1) != -1) {
			parent = path.substring(0, path.lastIndexOf('/', path.length() - 1));
			if (parent.length() == 0) parent = "/";
		}
		
		return parent;
	}
}
