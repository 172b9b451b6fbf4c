/*
 * Runs backups, connection tests and browse-and-restore against WebDAV, FTP and SMB servers on the
 * loopback address, whose files the tests read as local folders under Servers.DAV, Servers.FTP and
 * Servers.SMB. configure writes every location's preferences in one go, so that a single call can
 * make just one location's password wrong. Results arrive asynchronously, so the tests poll with
 * Device.await until the expected dialog shows. Besides the server's copy, the tests check the
 * app's cache: a successful upload leaves no zip there, while a failed one leaves exactly one.
 */
package de.ralvavo.mybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.ralvavo.mybackup.util.FileLayout;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Backup upload, connection tests and browse-and-restore against the loopback servers. */
public class RemoteTest extends AppTestBase {

	/**
	 * Runs before each test, so the FTP server is up for every case.
	 */
	@Before
	public void startFtp() throws Exception {
		Servers.startFtp();
	}

	/**
	 * An instance field, so a test can change the WebDAV address before calling configure; JUnit
	 * makes a new instance per test, so a change never reaches the next test.
	 */
	private String davUri = "http://127.0.0.1:8080/dav/";

	/**
	 * The password argument goes only to the named location; for example configure("FTP", "wrong")
	 * sets ftpPass to wrong, while davPass and smbPass keep their correct values.
	 */
	private void configure(String location, String password) {
		prefs.edit().putString("backupLocation", location)
				.putString("davURI", davUri).putString("davUser", "davuser").putString("davPass", "DAV".equals(location) ? password : "davpass")
				.putString("ftpServer", "127.0.0.1").putString("ftpDirectory", "/backup").putString("ftpUser", "ftpuser").putBoolean("ftpPassive", true)
				.putString("ftpPass", "FTP".equals(location) ? password : "ftppass")
				.putString("smbServer", "127.0.0.1").putString("smbDirectory", "backup").putString("smbUser", "smbuser")
				.putString("smbPass", "SMB".equals(location) ? password : "smbpass").commit();
	}

	/** Backs up to the location and returns the closing dialog's message. */
	private String upload(String location, String password, File remote) throws Exception {
		configure(location, password);
		// A copy left by an earlier upload is removed first, so later exists and unzip checks see
		// only this run's file.
		remote.delete();
		Device.fill();
		MainActivity main = startMain();
		main.findViewById(R.id.btnBackup).performClick();
		// Waits for a dialog with both a title and a non-empty message, which the test takes as
		// the end of the backup; only the message is returned.
		Device.await(() -> Device.dialogTitle() != null && Device.dialogMessage().length() != 0);
		return Device.dialogMessage();
	}

	private File[] cachedZips() {
		// Lists the zips left in the app's cache directory; the filter matches only names ending
		// in .zip.
		return app.getCacheDir().listFiles((dir, name) -> name.endsWith(".zip"));
	}

	@Test
	public void uploadsToWebDav() throws Exception {
		File remote = new File(Servers.DAV, "MyBackup.zip");
		assertEquals(app.getString(R.string.strDAVSaveOK), upload("DAV", "davpass", remote));
		assertTrue(new String(Device.unzip(remote).get("Contacts.vcf")).contains("FN:Anna Berg"));
		// After a successful upload, no local zip may remain in the cache.
		assertEquals(0, cachedZips().length);
	}

	@Test
	public void aFailedUploadShowsTheErrorAndKeepsTheFile() throws Exception {
		File remote = new File(Servers.DAV, "MyBackup.zip");
		// A wrong password must report the error, leave nothing on the server and keep the zip in
		// the cache.
		assertEquals(app.getString(R.string.strDAVTestError), upload("DAV", "wrong", remote));
		assertFalse(remote.exists());
		assertEquals(1, cachedZips().length);
		// A second failure, this time caused by a different address path, gives the same error,
		// and the cache still holds one zip rather than one per attempt.
		davUri = "http://127.0.0.1:8080/moved/";
		assertEquals(app.getString(R.string.strDAVTestError), upload("DAV", "davpass", remote));
		assertFalse(remote.exists());
		assertEquals(1, cachedZips().length);
	}

	@Test
	public void uploadsToFtp() throws Exception {
		// The FTP file lies under the configured ftpDirectory /backup, so it appears in a backup
		// folder below the server's root.
		File remote = new File(Servers.FTP, "backup/MyBackup.zip");
		assertEquals(app.getString(R.string.strFTPSaveOK), upload("FTP", "ftppass", remote));
		assertTrue(Device.unzip(remote).containsKey("Sms.xml"));
		assertEquals(0, cachedZips().length);
	}

	@Test
	public void uploadsToSmb() throws Exception {
		File remote = new File(Servers.SMB, "MyBackup.zip");
		assertEquals(app.getString(R.string.strSMBSaveOK), upload("SMB", "smbpass", remote));
		assertTrue(Device.unzip(remote).containsKey("CallLogs.xml"));
		assertEquals(0, cachedZips().length);
	}

	/** Clicks the settings entry through the settings screen's list and returns the dialog's message. */
	private String testConnection(String key) throws InterruptedException {
		// The dialog shown before the click is remembered, so the wait ignores it and returns only
		// for a dialog this test opened.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		clickPreference(settings, key);
		Device.await(() -> ShadowDialog.getLatestDialog() != before && Device.dialogMessage() != null);
		return Device.dialogMessage();
	}

	@Test
	public void theScreenStaysFreeWhileAConnectionTestWaitsForTheServer() throws Exception {
		// Port 0 takes any free port and the backlog is one. The thread accepts a single
		// connection, closes the listener and holds the connection for a second without any reply,
		// then closes it.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket connection = slow.accept()) {
					slow.close();
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}).start();
			davUri = "http://127.0.0.1:" + slow.getLocalPort() + "/dav/";
			configure("DAV", "davpass");
			startMain();
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			clickPreference(settings, "testDAV");
			// Right after the click there must be no result yet: the click returns while the
			// request is still waiting on the server, and the error arrives after the connection
			// closes.
			assertNull(Device.dialogMessage());
			Device.await(() -> app.getString(R.string.strDAVTestError).equals(Device.dialogMessage()));
		}
	}

	@Test
	public void testsTheWebDavConnection() throws Exception {
		configure("DAV", "davpass");
		startMain();
		assertEquals(app.getString(R.string.strDAVTestOK), testConnection("testDAV"));
		prefs.edit().putString("davPass", "wrong").commit();
		assertEquals(app.getString(R.string.strDAVTestError), testConnection("testDAV"));
		prefs.edit().putString("davURI", "https://127.0.0.1:8443/dav/").commit();
		// The https address on port 8443 must produce the separate certificate message, not the
		// plain error.
		assertEquals(app.getString(R.string.strDAVTestErrorSSL), testConnection("testDAV"));
	}

	@Test
	public void testsTheFtpConnection() throws Exception {
		configure("FTP", "ftppass");
		startMain();
		assertEquals(app.getString(R.string.strFTPTestOK), testConnection("testFTP"));
		prefs.edit().putString("ftpPass", "wrong").commit();
		assertEquals(app.getString(R.string.strFTPTestError), testConnection("testFTP"));
	}

	@Test
	public void testsTheSmbConnection() throws Exception {
		configure("SMB", "smbpass");
		startMain();
		assertEquals(app.getString(R.string.strSMBTestOK), testConnection("testSMB"));
		prefs.edit().putString("smbPass", "wrong").commit();
		assertEquals(app.getString(R.string.strSMBTestError), testConnection("testSMB"));
	}

	/** Uploads a backup, empties the device, then restores it by browsing the server. */
	private void browseAndRestore(String location, String password, File remote, String subfolder) throws Exception {
		upload(location, password, remote);
		// An empty sub folder beside the backup gives the browser a directory to enter and leave.
		new File(remote.getParentFile(), "sub").mkdirs();
		Device.wipe();
		MainActivity main = startMain();
		// The rows clicked enter sub/, go back up through ../ and pick the zip; mode 1 is
		// overwrite, as RestoreTest names it, for contacts, SMS and app properties.
		startRestore(main, new String[] { subfolder, "../", "MyBackup.zip" }, 1, R.id.sdContacts, R.id.sdSMS, R.id.sdAppProperties);
		assertEquals(app.getString(R.string.restoreFinished), awaitRestoreEnd());
		// Both counts must be back at two after the wipe emptied the device.
		assertEquals(2, Device.count(Device.RAW, null));
		assertEquals(2, Device.count(Device.SMS, null));
	}

	@Test
	public void restoresFromWebDav() throws Exception {
		browseAndRestore("DAV", "davpass", new File(Servers.DAV, "MyBackup.zip"), "sub/");
	}

	@Test
	public void restoresFromFtp() throws Exception {
		browseAndRestore("FTP", "ftppass", new File(Servers.FTP, "backup/MyBackup.zip"), "sub/");
	}

	@Test
	public void restoresFromSmb() throws Exception {
		browseAndRestore("SMB", "smbpass", new File(Servers.SMB, "MyBackup.zip"), "sub/");
	}

	@Test
	public void theDavBrowserTakesAnAddressWithoutPathAndSaysWhenTheCertificateIsUntrusted() throws Exception {
		davUri = "http://127.0.0.1:8080";
		configure("DAV", "davpass");
		startMain();
		BackupPicker picker = Robolectric.buildActivity(BackupPicker.class).setup().get();
		// An address with no path must show in the picker's path field with a trailing slash
		// added.
		assertEquals("http://127.0.0.1:8080/", ((TextView) picker.findViewById(R.id.path)).getText().toString());
		prefs.edit().putString("davURI", "https://127.0.0.1:8443/dav/").commit();
		// A second picker is built after davURI changes, so it lists the https address, and the
		// certificate error arrives later.
		Robolectric.buildActivity(BackupPicker.class).setup();
		Device.await(() -> app.getString(R.string.strDAVTestErrorSSL).equals(Device.dialogMessage()));
	}

	@Test
	public void aNewLocationShowsNoRowOfTheOldOneWhileItsListingIsRead() throws Exception {
		configure("SDCARD", "");
		startMain();
		BackupPicker picker = Robolectric.buildActivity(BackupPicker.class).setup().get();
		ListView list = picker.findViewById(R.id.list);
		// The first location must list rows before the switch, or the check below would prove
		// nothing.
		assertTrue(list.getAdapter().getCount() > 0);
		((Spinner) picker.findViewById(R.id.locations)).setSelection(1);
		((FileLayout) picker.findViewById(R.id.localfiles)).onItemSelected(null, null, 1, 1);
		// After the spinner moves to its second entry and FileLayout receives the selection, the
		// adapter must be gone at once, not keep the old rows while the new listing is read; a ../
		// row of the new listing is then clicked.
		assertNull(list.getAdapter());
		clickRow(list, "../");
	}

	@Test
	public void aFailedFtpListingShowsTheErrorDialog() throws Exception {
		// Only ftpPass is wrong, so opening the picker on the FTP location must fail its listing
		// with the FTP error.
		configure("FTP", "wrong");
		startMain();
		Robolectric.buildActivity(BackupPicker.class).setup();
		Device.await(() -> app.getString(R.string.strFTPTestError).equals(Device.dialogMessage()));
	}
}
