package de.ralvavo.mybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

public class BackupTest extends AppTestBase {

	@Test
	public void backupToFolderHoldsEveryRecord() throws Exception {
		Device.fill();
		MainActivity main = startMain();
		backup(main);
		assertEquals(app.getString(R.string.strSDSaved), Device.dialogMessage());
		Map<String, byte[]> zip = Device.unzip(new File(backupDir, "MyBackup.zip"));
		String contacts = new String(zip.get("Contacts.vcf"));
		assertTrue(contacts, contacts.contains("FN:Anna Berg") && contacts.contains("TEL;CELL:+4922") && contacts.contains("EMAIL;HOME:anna@example.org"));
		assertTrue(contacts, contacts.contains("ADR;HOME:;;Main Street 1;Berlin;;10115;Germany") && contacts.contains("NOTE:Met at work"));
		String groups = new String(zip.get("ContactGroups.xml"));
		assertTrue(groups, groups.contains("title=\"Friends\"") && groups.contains("person=\"Anna Berg\"") && groups.contains("person=\"Carl Dahl\""));
		String calendar = new String(zip.get("Calendar.ics"));
		assertTrue(calendar, calendar.contains("SUMMARY:Dentist") && calendar.contains("SUMMARY:Holiday") && calendar.contains("TRIGGER:-P15M") && calendar.contains("MAILTO:carl@example.org"));
		String sms = new String(zip.get("Sms.xml"));
		assertTrue(sms, sms.contains("Hello &amp; welcome") && sms.contains("See you") && sms.contains("name=\"Anna Berg\""));
		String calls = new String(zip.get("CallLogs.xml"));
		assertTrue(calls, calls.contains("number=\"+4911\"") && calls.contains("number=\"+4933\""));
		assertTrue(new String(zip.get("Apps.html")).contains("<table>"));
	}
}
