/*
 * Stand-in for the device's call log provider (content://call_log/calls), SQLite-backed.
 */
package de.ralvavo.mybackup.stubs;

import android.net.Uri;

public class CallLogProvider extends SqliteProvider {
	@Override
	protected String[] schema() {
		return new String[] { "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, type INTEGER,"
				+ " name TEXT, new INTEGER DEFAULT 1, duration INTEGER DEFAULT 0)" };
	}

	@Override
	protected String table(Uri uri) {
		// Every URI, filter paths too, reads all calls.
		return "calls";
	}
}
