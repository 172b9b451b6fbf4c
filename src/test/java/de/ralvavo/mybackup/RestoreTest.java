/*
 * Backs the device's records up with the app, changes or wipes them, then restores chosen kinds
 * from the zip and checks the rows that Device reads back from the content providers. The restore
 * mode and the view ids of the items to restore are passed to the base class's restore or
 * startRestore. ASK-mode tests that meet existing records answer the app's record-exists dialogs
 * one by one through answer. The last test checks when the start button is enabled and how a
 * truncated zip ends a restore.
 */
package de.ralvavo.mybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RestoreTest extends AppTestBase {
	/**
	 * Mode values for restore and startRestore; RemoteTest and RootJobsTest use the same 1 for
	 * overwrite.
	 */
	private static final int ASK = 0, OVERWRITE = 1, IGNORE = 2;

	/** Fills the device and backs it up to MyBackup.zip. */
	private MainActivity backedUp() throws Exception {
		// The sample records are added before MainActivity starts, and backup leaves MyBackup.zip
		// in backupDir.
		Device.fill();
		MainActivity main = startMain();
		backup(main);
		return main;
	}

	/** A backup, after which the device is emptied again. */
	private MainActivity backupAndWipe() throws Exception {
		MainActivity main = backedUp();
		// Emptying the device after the backup makes every restored record new, so ASK mode can
		// finish in these tests without any answer.
		Device.wipe();
		return main;
	}

	@Test
	public void restoresContacts() throws Exception {
		// a contact with a family name only and an "other fax" number (TEL;FAX:)
		long doe = android.content.ContentUris.parseId(Device.insert(Device.RAW));
		// A raw contact with no columns of its own gets a name row holding only the family name,
		// and a phone row whose data2 13 is the other fax type.
		Device.insert(Device.DATA, "raw_contact_id", doe, "mimetype", Device.ITEM + "name", "data1", "Doe", "data3", "Doe");
		Device.insert(Device.DATA, "raw_contact_id", doe, "mimetype", Device.ITEM + "phone_v2", "data1", "+4955", "data2", 13);
		MainActivity main = backupAndWipe();
		assertEquals(app.getString(R.string.restoreFinished), restore(main, ASK, R.id.sdContacts));
		// Only the two names of the sample data are counted, so the extra contact inserted above
		// does not change this count.
		assertEquals(2, Device.count(Device.RAW, "display_name IN ('Anna Berg', 'Carl Dahl')"));
		assertEquals(1, Device.count(Device.DATA, "mimetype = ? AND data1 = '+4911' AND display_name = 'Anna Berg'", Device.ITEM + "phone_v2"));
		assertEquals(1, Device.count(Device.DATA, "mimetype = ? AND data7 = 'Berlin'", Device.ITEM + "postal-address_v2"));
		assertEquals(1, Device.count(Device.DATA, "mimetype = ? AND data1 = 'Met at work'", Device.ITEM + "note"));
		// The other-fax number (type 13) must come back as type 7, TYPE_OTHER, with the display
		// name built from the family name alone.
		assertEquals(1, Device.count(Device.DATA, "mimetype = ? AND data1 = '+4955' AND data2 = 7 AND display_name = 'Doe'", Device.ITEM + "phone_v2"));
	}

	@Test
	public void restoresGroupsWithTheirMembers() throws Exception {
		MainActivity main = backupAndWipe();
		assertEquals(app.getString(R.string.restoreFinished), restore(main, ASK, R.id.sdContacts, R.id.sdContactGroups));
		assertEquals(1, Device.count(Device.GROUPS, "title = 'Friends' AND notes = 'close'"));
		// Two membership rows: one for each member of the restored group.
		assertEquals(2, Device.count(Device.DATA, "mimetype = ?", Device.ITEM + "group_membership"));
	}

	@Test
	public void overwritingAGroupKeepsOneMembershipOfEachMember() throws Exception {
		MainActivity main = backedUp();
		assertEquals(app.getString(R.string.restoreFinished), restore(main, OVERWRITE, R.id.sdContactGroups));
		// The member's name is the assertion message, so a failure names the contact; a second
		// membership row per member would make the count two.
		for (String member : new String[] { "Anna Berg", "Carl Dahl" }) {
			assertEquals(member, 1, Device.count(Device.DATA, "mimetype = ? AND display_name = ?", Device.ITEM + "group_membership", member));
		}
	}

	@Test
	public void restoresCalendarsWithReminderAndAttendee() throws Exception {
		MainActivity main = backupAndWipe();
		assertEquals(app.getString(R.string.restoreFinished), restore(main, ASK, R.id.sdCalendars));
		// The event must come back in a LOCAL account, with dtstart compared as stored, in
		// milliseconds.
		assertEquals(1, Device.count(Device.EVENTS, "title = 'Dentist' AND dtstart = 1767261600000 AND account_type = 'LOCAL'"));
		// An event without a location must come back with an empty string, since NULL would not
		// match eventLocation = ''.
		assertEquals(1, Device.count(Device.EVENTS, "title = 'Holiday' AND eventLocation = ''"));
		// Line breaks in the title and location must survive; bound arguments carry the newlines
		// into the query.
		assertEquals(1, Device.count(Device.EVENTS, "title = ? AND eventLocation = ?", "Team\nmeeting", "Room 1\nFloor 2"));
		assertEquals(1, Device.count(Device.REMINDERS, "minutes = 15"));
		// attendeeStatus 1 is ATTENDEE_STATUS_ACCEPTED.
		assertEquals(1, Device.count(Device.ATTENDEES, "attendeeEmail = 'carl@example.org' AND attendeeStatus = 1"));
	}

	@Test
	public void restoresCallLogs() throws Exception {
		MainActivity main = backupAndWipe();
		assertEquals(app.getString(R.string.restoreFinished), restore(main, ASK, R.id.sdCalllogs));
		// In CallLog.Calls, type 1 is an incoming call and type 2 an outgoing one.
		assertEquals(1, Device.count(Device.CALLS, "number = '+4911' AND type = 1 AND duration = 60"));
		assertEquals(1, Device.count(Device.CALLS, "number = '+4933' AND type = 2"));
	}

	@Test
	public void restoresSms() throws Exception {
		// an empty message from a contact whose name has quotes and brackets
		Device.contact("Dan", "\"D\" <Eck>", "+4944", "dan@example.org");
		// An inbox message with an empty body, whose sender has a contact name containing quotes
		// and angle brackets.
		Device.insert(android.net.Uri.parse("content://sms/inbox"), "address", "+4944", "date", 1767000400000L, "type", 1, "read", 1, "body", "");
		MainActivity main = backupAndWipe();
		assertEquals(app.getString(R.string.restoreFinished), restore(main, ASK, R.id.sdSMS));
		// Type 1 is inbox and type 2 sent; the ampersand in the body must survive the round trip
		// through the backup file.
		assertEquals(1, Device.count(Device.SMS, "address = '+4911' AND type = 1 AND body = 'Hello & welcome'"));
		assertEquals(1, Device.count(Device.SMS, "address = '+4922' AND type = 2 AND body = 'See you'"));
		assertEquals(1, Device.count(Device.SMS, "address = '+4944' AND body = ''"));
	}

	/** Backs up, then changes the SMS that the restore will find present. */
	private MainActivity backupAndChangeSms() throws Exception {
		MainActivity main = backedUp();
		android.content.ContentValues changed = new android.content.ContentValues();
		changed.put("body", "changed");
		// The message from +4911 gets a new body, so it differs from its backup copy while the
		// other message still matches.
		Device.resolver().update(Device.SMS, changed, "address = '+4911'", null);
		return main;
	}

	@Test
	public void ignoreKeepsAnExistingRecordAndOverwriteReplacesIt() throws Exception {
		MainActivity main = backupAndChangeSms();
		assertEquals(app.getString(R.string.restoreFinished), restore(main, IGNORE, R.id.sdSMS));
		// IGNORE keeps the changed body; OVERWRITE then brings back the backed-up one, and a total
		// of two shows it replaced the row rather than adding one.
		assertEquals(1, Device.count(Device.SMS, "address = '+4911' AND body = 'changed'"));
		assertEquals(app.getString(R.string.restoreFinished), restore(main, OVERWRITE, R.id.sdSMS));
		assertEquals(1, Device.count(Device.SMS, "address = '+4911' AND body = 'Hello & welcome'"));
		assertEquals(2, Device.count(Device.SMS, null));
	}

	/**
	 * The last dialog answered, so the next wait in answer skips it and returns only for a new
	 * dialog.
	 */
	private android.app.Dialog answered;

	/** Presses a button of the next "record exists" dialog. */
	private void answer(int button) throws InterruptedException {
		// Only the first ten characters are compared, so the dialog's text need only start like
		// the resource string; a resource shorter than ten characters would throw here.
		String present = app.getString(R.string.strDataPresent).substring(0, 10);
		Device.await(() -> ShadowDialog.getLatestDialog() != answered && Device.dialogMessage() != null && Device.dialogMessage().startsWith(present));
		answered = ShadowDialog.getLatestDialog();
		((AlertDialog) answered).getButton(button).performClick();
	}

	@Test
	public void askOverwritesOnYesAndKeepsOnNo() throws Exception {
		MainActivity main = backupAndChangeSms();
		startRestore(main, new String[] { "MyBackup.zip" }, ASK, R.id.sdSMS);
		answer(DialogInterface.BUTTON_NEGATIVE);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.restoreFinished), awaitRestoreEnd());
		// The No answer must have fallen on the changed message, which keeps its new body, while
		// the other message has the same body whichever answer it got.
		assertEquals(1, Device.count(Device.SMS, "address = '+4911' AND body = 'changed'"));
		assertEquals(1, Device.count(Device.SMS, "address = '+4922' AND body = 'See you'"));
	}

	@Test
	public void askCancelEndsTheRestoreAndTheNextRestoreRunsAgain() throws Exception {
		MainActivity main = backupAndChangeSms();
		startRestore(main, new String[] { "MyBackup.zip" }, ASK, R.id.sdSMS);
		// NEUTRAL cancels. The restore must end as cancelled, and the cancel must not stop the
		// next restore from finishing.
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(app.getString(R.string.restoreCancelled), awaitRestoreEnd());
		assertEquals(app.getString(R.string.restoreFinished), restore(main, IGNORE, R.id.sdSMS));
	}

	@Test
	public void aBrokenZipCannotBeReadAndStartWaitsForAFileAndAnItem() throws Exception {
		MainActivity main = backupAndWipe();
		byte[] zip = java.nio.file.Files.readAllBytes(new java.io.File(backupDir, "MyBackup.zip").toPath());
		// The broken copy keeps only the first 200 bytes of a valid backup, so it starts like a
		// zip but is cut short.
		java.nio.file.Files.write(new java.io.File(backupDir, "MyBackup-broken.zip").toPath(), java.util.Arrays.copyOf(zip, 200));
		main.findViewById(R.id.btnRestore).performClick();
		// MainActivity starts RestoreActivity for a result, and the screen is built from that
		// intent so it can be checked directly.
		RestoreActivity restore = org.robolectric.Robolectric.buildActivity(RestoreActivity.class, org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		restore.findViewById(R.id.sdContacts).performClick();
		// The start button needs both an item and a file: an item alone leaves it off, a second
		// click clears the item, a file alone leaves it off, and the item with the file enables
		// it.
		assertFalse(restore.findViewById(R.id.startRestore).isEnabled());
		restore.findViewById(R.id.sdContacts).performClick();
		pickFile(restore, "MyBackup-broken.zip");
		assertFalse(restore.findViewById(R.id.startRestore).isEnabled());
		restore.findViewById(R.id.sdContacts).performClick();
		assertTrue(restore.findViewById(R.id.startRestore).isEnabled());

		// The same broken file then goes through a full restore, which must end with errors.
		startRestore(main, new String[] { "MyBackup-broken.zip" }, ASK, R.id.sdContacts);
		assertEquals(app.getString(R.string.restoreFinishedErrors), awaitRestoreEnd());
		// The can't-read dialog is the second-to-last shown, just before the closing dialog.
		AlertDialog cantRead = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
		assertEquals(app.getString(R.string.strCantReadFile), org.robolectric.Shadows.shadowOf(cantRead).getMessage().toString());
		// Nothing from the broken file may reach the contacts emptied by the wipe.
		assertEquals(0, Device.count(Device.RAW, null));
	}
}
