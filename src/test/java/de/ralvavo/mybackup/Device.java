/*
 * Static helpers for the tests. The URI constants name the provider tables, insert stores
 * alternating keys and values as strings, contact and fill build a known data set on top of it,
 * and wipe and count clear and check tables. await pumps the main looper until a condition holds
 * or a minute passes, so the app's background threads can post their results; dialogMessage and
 * dialogTitle read the alert dialog showing at that moment, and unzip reads a written zip into a
 * map of entry names to bytes.
 */
package de.ralvavo.mybackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helpers: records put into the device's providers, waiting for the app's background work,
 * and reading what it wrote.
 */
public class Device {
	/**
	 * Prefix of the data rows' item MIME types; the callers append the kind, as in "phone_v2".
	 */
	public static final String ITEM = "vnd.android.cursor.item/";
	public static final Uri RAW = Uri.parse("content://com.android.contacts/raw_contacts");
	public static final Uri DATA = Uri.parse("content://com.android.contacts/data");
	public static final Uri GROUPS = Uri.parse("content://com.android.contacts/groups");
	public static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
	public static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
	public static final Uri ATTENDEES = Uri.parse("content://com.android.calendar/attendees");
	public static final Uri REMINDERS = Uri.parse("content://com.android.calendar/reminders");
	public static final Uri CALLS = Uri.parse("content://call_log/calls");
	public static final Uri SMS = Uri.parse("content://sms/");

	public static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	public static Uri insert(Uri uri, Object... keyValues) {
		ContentValues values = new ContentValues();
		// Arguments must come in key, value pairs; every value is stored through String.valueOf,
		// numbers included.
		for (int i = 0; i < keyValues.length; i += 2) {
			values.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
		}
		return resolver().insert(uri, values);
	}

	public static long contact(String given, String family, String phone, String email) {
		// An empty raw contact; its id comes from the URI the insert returns.
		long raw = ContentUris.parseId(insert(RAW));
		insert(DATA, "raw_contact_id", raw, "mimetype", ITEM + "name", "data1", given + " " + family, "data2", given, "data3", family);
		insert(DATA, "raw_contact_id", raw, "mimetype", ITEM + "phone_v2", "data1", phone, "data2", 2);
		insert(DATA, "raw_contact_id", raw, "mimetype", ITEM + "email_v2", "data1", email, "data2", 1);
		return raw;
	}

	/** Two contacts with phones, e-mails, an address and a note, a group with both, three events
	 * (one with a reminder and an attendee, one without location, one with a title and location of
	 * two lines), an incoming and an outgoing SMS, two calls. */
	public static void fill() {
		long anna = contact("Anna", "Berg", "+4911", "anna@example.org");
		long carl = contact("Carl", "Dahl", "+4922", "carl@example.org");
		insert(DATA, "raw_contact_id", anna, "mimetype", ITEM + "postal-address_v2", "data4", "Main Street 1", "data7", "Berlin", "data9", "10115", "data10", "Germany", "data2", 1);
		insert(DATA, "raw_contact_id", anna, "mimetype", ITEM + "note", "data1", "Met at work");
		// The group's id becomes data1 of each membership row below.
		long group = ContentUris.parseId(insert(GROUPS, "title", "Friends", "notes", "close"));
		for (long raw : new long[] { anna, carl }) {
			insert(DATA, "raw_contact_id", raw, "mimetype", ITEM + "group_membership", "data1", group);
		}
		long calendar = ContentUris.parseId(insert(CALENDARS, "name", "Local", "account_type", "LOCAL"));
		long dentist = ContentUris.parseId(insert(EVENTS, "calendar_id", calendar, "title", "Dentist", "eventLocation", "Town", "description", "Check-up",
				"dtstart", 1767261600000L, "dtend", 1767265200000L, "hasAlarm", 1));
		insert(REMINDERS, "event_id", dentist, "method", 1, "minutes", 15);
		insert(ATTENDEES, "event_id", dentist, "attendeeName", "Carl Dahl", "attendeeEmail", "carl@example.org", "attendeeStatus", 1, "attendeeType", 1);
		// An event with an empty description and no location.
		insert(EVENTS, "calendar_id", calendar, "title", "Holiday", "description", "", "dtstart", 1767348000000L, "dtend", 1767351600000L);
		// Line breaks in the title and location check how multi-line values are written.
		insert(EVENTS, "calendar_id", calendar, "title", "Team\nmeeting", "eventLocation", "Room 1\nFloor 2", "dtstart", 1767434400000L, "dtend", 1767438000000L);
		// Inbox and sent are inserted through their own URIs; the '&' in the body checks XML
		// escaping.
		insert(Uri.parse("content://sms/inbox"), "address", "+4911", "date", 1767000000000L, "type", 1, "read", 1, "body", "Hello & welcome");
		insert(Uri.parse("content://sms/sent"), "address", "+4922", "date", 1767000100000L, "type", 2, "read", 1, "body", "See you");
		insert(CALLS, "number", "+4911", "date", 1767000200000L, "type", 1, "name", "Anna Berg", "new", 0, "duration", 60);
		// A call with an empty name.
		insert(CALLS, "number", "+4933", "date", 1767000300000L, "type", 2, "name", "", "new", 0, "duration", 5);
	}

	public static void wipe() {
		// The calendars table isn't in this list, so calendars survive a wipe.
		for (Uri uri : new Uri[] { RAW, DATA, GROUPS, EVENTS, ATTENDEES, REMINDERS, CALLS, SMS }) {
			resolver().delete(uri, null, null);
		}
	}

	public static int count(Uri uri, String selection, String... args) {
		// A null selection counts every row; the cursor is closed by try-with-resources.
		try (Cursor c = resolver().query(uri, null, selection, args, null)) {
			return c.getCount();
		}
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// A one-minute deadline, after which the wait fails with an AssertionError.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// idle runs the tasks posted to the main thread; the short sleep lets background
			// threads move on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more pass after the condition holds, so work posted at that moment is done before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the alert dialog that is showing, or null. */
	public static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// ProgressDialog is excluded because it is itself an AlertDialog; a null message becomes
		// "", so a showing dialog without a message differs from no dialog.
		if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing()) {
			CharSequence m = shadowOf((AlertDialog) d).getMessage();
			return m == null ? "" : m.toString();
		}
		return null;
	}

	public static String dialogTitle() {
		Dialog d = ShadowDialog.getLatestDialog();
		// String.valueOf turns a missing title into "null".
		return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : null;
	}

	public static Map<String, byte[]> unzip(File zip) throws IOException {
		try (InputStream in = new FileInputStream(zip)) {
			return unzip(in);
		}
	}

	public static Map<String, byte[]> unzip(InputStream in) throws IOException {
		// LinkedHashMap keeps the zip's entry order; a repeated entry name keeps the last entry's
		// bytes.
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		ZipInputStream zin = new ZipInputStream(in);
		ZipEntry e;
		while ((e = zin.getNextEntry()) != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// transferTo reads only up to the end of the current entry, so each value holds one
			// entry's bytes.
			zin.transferTo(out);
			entries.put(e.getName(), out.toByteArray());
		}
		return entries;
	}
}
