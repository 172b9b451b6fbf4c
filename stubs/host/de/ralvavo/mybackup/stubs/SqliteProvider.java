/*
 * Stand-in base for the device's content providers, which Robolectric does not have: an
 * in-memory SQLite database that holds what is inserted, with exactly the columns the app uses.
 */
package de.ralvavo.mybackup.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public abstract class SqliteProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	/** CREATE statements of the provider's tables. */
	protected abstract String[] schema();

	/** The table that a Uri's rows live in. */
	protected abstract String table(Uri uri);

	/** What a query on the Uri reads: the table, or a sub-select of it. */
	protected String source(Uri uri) {
		return table(uri);
	}

	/** Fills the columns the real provider derives from others. */
	protected void afterInsert(SQLiteDatabase db, Uri uri, long id, ContentValues values) {
	}

	protected SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : schema()) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db().query(source(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db().insert(table(uri), "_id", values);
		if (id == -1) {
			return null;
		}
		afterInsert(db(), uri, id, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db().update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public void shutdown() {
		helper.close();
	}
}
