/*
 * Backs up and restores WiFi networks, chosen directories and installed apps' data, then checks
 * both the zip's entries and the restored files or network configurations. The networks come from
 * a supplicant-style file whose path goes into WiFiManager.wpaSupplicantFile, and are read back
 * from the system WifiManager after the restore. Directories and packages are chosen through
 * preferences holding JSON arrays, and their files are stored in the zip under their absolute path
 * without the leading slash. Each restore here uses the overwrite mode.
 */
package de.ralvavo.mybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Backup and restore of WiFi networks, apps' data and directories (the run is root). */
public class RootJobsTest extends AppTestBase {
	/**
	 * The same overwrite value that RestoreTest passes.
	 */
	private static final int OVERWRITE = 1;

	/**
	 * Creates missing parent folders, writes the text as UTF-8 and returns the file, so a call can
	 * sit inside another expression.
	 */
	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	public void wifiNetworksGoThroughBackupAndRestore() throws Exception {
		// Two networks: one with a pre-shared key and a priority, and one enterprise network with
		// TTLS, an identity, a PAP phase 2 and scan_ssid=1.
		File conf = write(new File(backupDir, "wpa/wpa_supplicant.conf"), "ctrl_interface=/data/misc/wifi/sockets\n\nnetwork={\n\tssid=\"Home\"\n"
				+ "\tpsk=\"secret12\"\n\tkey_mgmt=WPA-PSK\n\tpriority=3\n}\n\nnetwork={\n\tssid=\"Office\"\n\tkey_mgmt=WPA-EAP IEEE8021X\n"
				+ "\teap=TTLS\n\tidentity=\"stud42\"\n\tphase2=\"auth=PAP\"\n\tscan_ssid=1\n}\n");
		// The static path is set to the test's file before the backup reads it.
		WiFiManager.wpaSupplicantFile = conf.getPath();
		// exportAsCSV adds Wifis.csv to the zip beside Wifis.xml.
		prefs.edit().putBoolean("sdWifi", true).putBoolean("exportAsCSV", true).commit();
		MainActivity main = startMain();
		backup(main);
		Map<String, byte[]> zip = Device.unzip(new File(backupDir, "MyBackup.zip"));
		String wifis = new String(zip.get("Wifis.xml"));
		// Values keep the quotes they have in the file, written as &quot; inside XML attributes;
		// the XML text is the assertion message so a failure shows it.
		assertTrue(wifis, wifis.contains("ssid=\"&quot;Home&quot;\" psk=\"&quot;secret12&quot;\" key_mgmt=\"WPA-PSK\" priority=\"3\""));
		assertTrue(wifis, wifis.contains("key_mgmt=\"WPA-EAP IEEE8021X\"") && wifis.contains("eap=\"TTLS\"") && wifis.contains("scan_ssid=\"1\""));
		// CSV doubles quotes inside a quoted field, so a quoted SSID Office becomes three quotes
		// on each side.
		assertTrue(new String(zip.get("Wifis.csv")).contains("\"\"\"Office\"\"\""));

		assertEquals(app.getString(R.string.restoreFinished), restore(main, OVERWRITE, R.id.sdWifi));
		List<WifiConfiguration> networks = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
		assertEquals(2, networks.size());
		// Networks come back in the file's order, and the SSID and key keep their quotes, the form
		// WifiConfiguration uses for text values.
		assertEquals("\"Home\"", networks.get(0).SSID);
		assertEquals("\"secret12\"", networks.get(0).preSharedKey);
		assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertTrue(networks.get(1).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
		// scan_ssid=1 must turn into hiddenSSID.
		assertTrue(networks.get(1).hiddenSSID);
		assertEquals(WifiEnterpriseConfig.Eap.TTLS, networks.get(1).enterpriseConfig.getEapMethod());
		assertEquals("stud42", networks.get(1).enterpriseConfig.getIdentity());
		assertEquals(WifiEnterpriseConfig.Phase2.PAP, networks.get(1).enterpriseConfig.getPhase2Method());
	}

	@Test
	public void directoriesGoThroughBackupAndRestore() throws Exception {
		// The docs folder sits inside a new temporary directory, so its absolute path is unique
		// for each run.
		File docs = new File(Files.createTempDirectory("docs").toFile(), "docs");
		write(new File(docs, "a.txt"), "alpha");
		write(new File(docs, "sub/b.txt"), "beta");
		prefs.edit().putString("savedDirectories", "[\"" + docs.getPath() + "\"]").commit();
		MainActivity main = startMain();
		backup(main);
		Map<String, byte[]> zip = Device.unzip(new File(backupDir, "MyBackup.zip"));
		// Keys drop the leading slash, so /tmp/x/docs/a.txt is stored as tmp/x/docs/a.txt.
		assertEquals("alpha", new String(zip.get(docs.getPath().substring(1) + "/a.txt")));
		assertEquals("beta", new String(zip.get(docs.getPath().substring(1) + "/sub/b.txt")));

		new File(docs, "sub/b.txt").delete();
		write(new File(docs, "a.txt"), "changed");
		// With one file deleted and the other changed, overwrite must bring back both originals.
		assertEquals(app.getString(R.string.restoreFinished), restore(main, OVERWRITE, R.id.sdDirs));
		assertEquals("alpha", Files.readString(new File(docs, "a.txt").toPath()));
		assertEquals("beta", Files.readString(new File(docs, "sub/b.txt").toPath()));
	}

	/** Installs the package with two files of data, chooses it and backs it up; returns its data folder. */
	private File backUpAppsData(String packageName, MainActivity main) throws Exception {
		// The data root comes from an AppsManager built on a plain Activity, so the package's
		// files sit where the app looks for them.
		String mainDataDir = new AppsManager(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get()).getMainDataDir();
		File data = new File(mainDataDir, packageName);
		write(new File(data, "shared_prefs/notes.xml"), "<map/>");
		write(new File(data, "notes.db"), "rows");
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = packageName;
		pkg.versionName = "2.0";
		pkg.applicationInfo = new ApplicationInfo();
		pkg.applicationInfo.packageName = pkg.packageName;
		pkg.applicationInfo.dataDir = data.getPath();
		pkg.applicationInfo.uid = 0;
		// The shadow PackageManager now reports the package as installed, with dataDir pointing at
		// the folder written above.
		shadowOf(app.getPackageManager()).installPackage(pkg);
		// appsSettingsEnabled turns app data on, and appsSettings lists the chosen package as a
		// JSON array.
		prefs.edit().putBoolean("appsSettingsEnabled", true).putString("appsSettings", "[\"" + packageName + "\"]").commit();
		backup(main);
		return data;
	}

	@Test
	public void appsDataGoesThroughBackupAndRestore() throws Exception {
		MainActivity main = startMain();
		File data = backUpAppsData("org.example.notes", main);
		Map<String, byte[]> zip = Device.unzip(new File(backupDir, "MyBackup.zip"));
		assertEquals("rows", new String(zip.get(data.getPath().substring(1) + "/notes.db")));
		assertEquals("<map/>", new String(zip.get(data.getPath().substring(1) + "/shared_prefs/notes.xml")));

		write(new File(data, "notes.db"), "lost");
		new File(data, "shared_prefs/notes.xml").delete();
		assertFalse(new File(data, "shared_prefs/notes.xml").exists());
		assertEquals(app.getString(R.string.restoreFinished), restore(main, OVERWRITE, R.id.sdAppProperties));
		// The test waits for the file even after the restore has reported its end, and only then
		// checks the other file's content.
		Device.await(() -> new File(data, "shared_prefs/notes.xml").exists());
		assertEquals("rows", Files.readString(new File(data, "notes.db").toPath()));
	}

	@Test
	public void appsDataOfAnAppNoLongerInstalledIsRestored() throws Exception {
		MainActivity main = startMain();
		File data = backUpAppsData("org.example.gone", main);
		// With the package removed and a file deleted, the restore must still write the data back
		// into the old folder.
		shadowOf(app.getPackageManager()).removePackage("org.example.gone");
		new File(data, "notes.db").delete();
		assertEquals(app.getString(R.string.restoreFinished), restore(main, OVERWRITE, R.id.sdAppProperties));
		Device.await(() -> new File(data, "notes.db").exists());
	}

	@Test
	public void overlappingDirectoriesAreBackedUpWhole() throws Exception {
		File docs = Files.createTempDirectory("docs").toFile();
		org.json.JSONArray chosen = new org.json.JSONArray();
		for (int i = 0; i < 5; i++) {
			write(new File(docs, "a" + i), "a");
			chosen.put(write(new File(docs, "b" + i), "b").getPath());
		}
		// The folder is chosen along with five of its own files; the other five, a0 to a4, must
		// still be in the zip, so the overlap must not narrow the backup down to the single files.
		chosen.put(docs.getPath());
		prefs.edit().putString("savedDirectories", chosen.toString()).commit();
		MainActivity main = startMain();
		backup(main);
		Map<String, byte[]> zip = Device.unzip(new File(backupDir, "MyBackup.zip"));
		for (int i = 0; i < 5; i++) {
			assertEquals("a", new String(zip.get(docs.getPath().substring(1) + "/a" + i)));
		}
	}
}
