/*
 * Stand-in for the device's calendar provider (content://com.android.calendar: calendars, events,
 * attendees, reminders), SQLite-backed. An event carries the account_type of its calendar.
 */
package de.ralvavo.mybackup.stubs;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CalendarProvider extends SqliteProvider {
	@Override
	protected String[] schema() {
		return new String[] {
				"CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, account_name TEXT, account_type TEXT)",
				"CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, account_type TEXT, title TEXT,"
						+ " eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, rrule TEXT,"
						+ " rdate TEXT, exrule TEXT, exdate TEXT, hasAlarm INTEGER DEFAULT 0, hasAttendeeData INTEGER DEFAULT 0,"
						+ " deleted INTEGER DEFAULT 0, eventTimezone TEXT)",
				"CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT,"
						+ " attendeeStatus INTEGER DEFAULT 0, attendeeType INTEGER DEFAULT 0)",
				"CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER DEFAULT 0, minutes INTEGER)" };
	}

	@Override
	protected String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	protected void afterInsert(SQLiteDatabase db, Uri uri, long id, ContentValues values) {
		if ("events".equals(table(uri))) {
			// account_type is copied once at insert, so later calendar changes don't reach its
			// events; the real provider reads it from the calendar at query time.
			db.execSQL("UPDATE events SET account_type = (SELECT account_type FROM calendars WHERE calendars._id = events.calendar_id)"
					+ " WHERE _id = ?", new Object[] { id });
		}
	}
}
