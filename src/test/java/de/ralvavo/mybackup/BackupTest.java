/*
 * End-to-end backup tests. Each fills the stub providers through Device, starts MainActivity,
 * presses backup and waits for the closing dialog, then unzips what was written into the temporary
 * directory and checks entries by name. They cover the default entries and their content, the CSV,
 * checksum and dated-name settings, contacts whose data rows come in a mixed order, a target
 * directory that is missing, every record kind turned off, and sending by e-mail, where the zip
 * goes to the cache directory and the wake lock is held until the chooser returns.
 */
package de.ralvavo.mybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;

import org.robolectric.shadows.ShadowActivity.IntentForResult;

import org.junit.Test;

public class BackupTest extends AppTestBase {

	@Test
	public void backupToFolderHoldsEveryRecord() throws Exception {
		Device.fill();
		MainActivity main = startMain();
		backup(main);
		// The closing message for a backup written to the SD card.
		assertEquals(app.getString(R.string.strSDSaved), Device.dialogMessage());
		// The FIXED name format gives MyBackup.zip.
		Map<String, byte[]> zip = Device.unzip(new File(backupDir, "MyBackup.zip"));
		String contacts = new String(zip.get("Contacts.vcf"));
		assertTrue(contacts, contacts.contains("FN:Anna Berg") && contacts.contains("TEL;CELL:+4922") && contacts.contains("EMAIL;HOME:anna@example.org"));
		assertTrue(contacts, contacts.contains("ADR;HOME:;;Main Street 1;Berlin;;10115;Germany") && contacts.contains("NOTE:Met at work"));
		String groups = new String(zip.get("ContactGroups.xml"));
		assertTrue(groups, groups.contains("title=\"Friends\"") && groups.contains("person=\"Anna Berg\"") && groups.contains("person=\"Carl Dahl\""));
		String calendar = new String(zip.get("Calendar.ics"));
		assertTrue(calendar, calendar.contains("SUMMARY:Dentist") && calendar.contains("SUMMARY:Holiday") && calendar.contains("TRIGGER:-P15M") && calendar.contains("MAILTO:carl@example.org"));
		String sms = new String(zip.get("Sms.xml"));
		// The '&' of the stored SMS body appears escaped, which checks the XML escaping.
		assertTrue(sms, sms.contains("Hello &amp; welcome") && sms.contains("See you") && sms.contains("name=\"Anna Berg\""));
		String calls = new String(zip.get("CallLogs.xml"));
		assertTrue(calls, calls.contains("number=\"+4911\"") && calls.contains("number=\"+4933\""));
		assertTrue(new String(zip.get("Apps.html")).contains("<table>"));
	}

	@Test
	public void csvFilesChecksumsAndDatedNameFollowTheSettings() throws Exception {
		Device.fill();
		prefs.edit().putString("fileNameFormat", "DATEZIP").putBoolean("exportAsCSV", true).putBoolean("addChecksumFile", true)
				.putBoolean("md5sum", true).putBoolean("sha1sum", true).putBoolean("sha256sum", true).commit();
		MainActivity main = startMain();
		// Before any backup the last-backup line is empty.
		assertEquals("", ((TextView) main.findViewById(R.id.txtLastBackup)).getText().toString());
		backup(main);
		// The expected DATEZIP name is built the same way, from today's date as yyyyMMdd.
		Map<String, byte[]> zip = Device.unzip(new File(backupDir, "MyBackup-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".zip"));
		for (String csv : new String[] { "Contacts.csv", "ContactGroups.csv", "Calendar.csv", "Sms.csv", "CallLogs.csv", "Apps.csv" }) {
			assertTrue(csv, zip.containsKey(csv));
		}
		assertTrue(new String(zip.get("Contacts.csv")).contains("\"Anna Berg\""));
		String sums = new String(zip.get("Checksums.txt"));
		for (String entry : new String[] { "Contacts.vcf", "Sms.csv", "Apps.html" }) {
			byte[] data = zip.get(entry);
			// Each entry gets a "File" line and three tab-indented digest lines with padded
			// labels; the digests are computed here independently of ChecksumAgent.
			String expected = "File " + entry + ":\n\t- MD5:    " + hex("MD5", data) + "\n\t- SHA1:   " + hex("SHA-1", data) + "\n\t- SHA256: " + hex("SHA-256", data) + "\n";
			assertTrue(sums, sums.contains(expected));
		}
		assertTrue(((TextView) main.findViewById(R.id.txtLastBackup)).getText().toString().startsWith("Last backup: "));
	}

	@Test
	public void eachContactIsExportedWithItsOwnRows() throws Exception {
		Device.contact("Anna", "Berg", "+4911", "anna@example.org");
		// raw contact 2 has no phone row, and data row 2 is Anna's phone
		long noPhone = android.content.ContentUris.parseId(Device.insert(Device.RAW));
		Device.insert(Device.DATA, "raw_contact_id", noPhone, "mimetype", Device.ITEM + "email_v2", "data1", "nophone@example.org", "data2", 1);
		// Eve's first row is her phone, with its normalized number in data4
		long eve = android.content.ContentUris.parseId(Device.insert(Device.RAW));
		Device.insert(Device.DATA, "raw_contact_id", eve, "mimetype", Device.ITEM + "phone_v2", "data1", "+4977", "data4", "+4977", "data2", 2);
		Device.insert(Device.DATA, "raw_contact_id", eve, "mimetype", Device.ITEM + "name", "data1", "Eve Fox", "data2", "Eve", "data3", "Fox", "data4", "Dr.", "data6", "Jr.");
		prefs.edit().putBoolean("exportAsCSV", true).commit();
		backup(startMain());
		Map<String, byte[]> zip = Device.unzip(new File(backupDir, "MyBackup.zip"));
		// Splitting with limit -1 keeps trailing pieces, so pieces minus one is the number of
		// occurrences; exactly one card means the other raw contacts' rows weren't merged into
		// this one.
		assertEquals(1, new String(zip.get("Contacts.vcf")).split("FN:Anna Berg", -1).length - 1);
		String csv = new String(zip.get("Contacts.csv"));
		// Prefix, full name and suffix must come out as adjacent columns in this order.
		assertTrue(csv, csv.contains("\"Dr.\",\"Eve Fox\",\"Jr.\""));
	}

	@Test
	public void aBackupThatCannotStartLetsTheScreenDimAgain() throws Exception {
		// A directory that doesn't exist, so the backup can't start.
		prefs.edit().putString("backupDirectory", new File(backupDir, "missing").getPath()).commit();
		MainActivity main = startMain();
		main.findViewById(R.id.btnBackup).performClick();
		// Checked right after the click: the wake lock must already be released.
		assertFalse(main.mWakeLock.isHeld());
	}

	private static String hex(String algorithm, byte[] data) throws Exception {
		// HexFormat.of() writes lowercase digits, as ChecksumAgent does.
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
	}

	@Test
	public void backupWithEveryRecordKindOffStillWritesTheAppsList() throws Exception {
		Device.fill();
		prefs.edit().putBoolean("sdContacts", false).putBoolean("sdContactGroups", false).putBoolean("sdCalendars", false)
				.putBoolean("sdSMS", false).putBoolean("sdCalllogs", false).commit();
		MainActivity main = startMain();
		backup(main);
		Map<String, byte[]> zip = Device.unzip(new File(backupDir, "MyBackup.zip"));
		// With every record kind off, only the apps list is left in the zip.
		assertEquals(java.util.Set.of("Apps.html"), zip.keySet());
	}

	@Test
	public void backupByEmailAttachesTheZipAndReleasesTheWakeLock() throws Exception {
		Device.fill();
		prefs.edit().putString("backupLocation", "EMAIL").putString("defaultEMail", "me@example.org").commit();
		MainActivity main = startMain();
		main.findViewById(R.id.btnBackup).performClick();
		// The chooser is started from a background task, so the test waits for it.
		Device.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("MyBackup", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("me@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", attachment.getScheme());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The URI's path is read as a file path; its parent must be the app's cache directory.
		File zip = new File(attachment.getPath());
		assertEquals(main.getCacheDir(), zip.getParentFile());
		assertTrue(new String(Device.unzip(zip).get("Contacts.vcf")).contains("FN:Carl Dahl"));
		// The wake lock stays held while the chooser is open and is released only once its result
		// arrives.
		assertTrue(main.mWakeLock.isHeld());
		shadowOf(main).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, null);
		assertFalse(main.mWakeLock.isHeld());
	}
}
