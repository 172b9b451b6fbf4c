/*
 * Stand-in for the device's SMS provider (content://sms/, sms/inbox, sms/sent), SQLite-backed.
 * Inserts get the type of their box when they carry none, and the thread of their address.
 */
package de.ralvavo.mybackup.stubs;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsProvider extends SqliteProvider {
	@Override
	protected String[] schema() {
		return new String[] { "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, date INTEGER,"
				+ " type INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, seen INTEGER DEFAULT 0, protocol TEXT, body TEXT)" };
	}

	@Override
	protected String table(Uri uri) {
		return "sms";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!values.containsKey("type")) {
			values.put("type", "sent".equals(uri.getLastPathSegment()) ? 2 : 1);
		}
		return super.insert(uri, values);
	}

	@Override
	protected void afterInsert(SQLiteDatabase db, Uri uri, long id, ContentValues values) {
		String sid = String.valueOf(id);
		db.execSQL("UPDATE sms SET thread_id = COALESCE((SELECT MIN(thread_id) FROM sms WHERE address = ? AND _id <> ?),"
				+ " (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms)) WHERE _id = ?", new Object[] { values.getAsString("address"), sid, sid });
	}
}
