package de.ralvavo.mybackup;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The loopback servers: nginx and samba from stubs/servers/start (folders under BASE), and the
 * FTP server, embedded here on port 21 (FTPAgent's fixed port).
 */
public class Servers {
	public static final File BASE = new File("/tmp/mybackup-servers");
	public static final File DAV = new File(BASE, "www/dav");
	public static final File UPDATE = new File(BASE, "www/update");
	public static final File SMB = new File(BASE, "smb");
	public static final File FTP = new File(BASE, "ftp");
	/**
	 * Assigned only by startFtp and never cleared in this class, so once started the server lives
	 * until the JVM exits; being non-null is also the started flag.
	 */
	private static FtpServer ftp;

	/**
	 * Synchronized together with the null check, so concurrent callers start at most one server
	 * and later calls return at once.
	 */
	public static synchronized void startFtp() throws Exception {
		if (ftp != null) {
			return;
		}
		// mkdirs also creates FTP itself, which is the user's home directory below; if the folders
		// already exist it just returns false without error.
		new File(FTP, "backup").mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// With the clear-text encryptor the password is stored and compared as given, so logging
		// in as ftpuser/ftppass works without hashing.
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager manager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("ftpuser");
		user.setPassword("ftppass");
		user.setHomeDirectory(FTP.getPath());
		// WritePermission lets the user upload, create and delete under the home; without it
		// Apache FtpServer refuses write commands.
		user.setAuthorities(List.of(new WritePermission()));
		manager.save(user);
		factory.setUserManager(manager);
		ftp = factory.createServer();
		ftp.start();
	}
}
