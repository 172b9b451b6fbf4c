/*
 * Stand-in for the device's contacts provider (content://com.android.contacts), SQLite-backed:
 * raw_contacts, data (with data/phones and data/emails), groups, phone_lookup/<number>,
 * contacts/filter/<name> and contacts/as_vcard/<lookup>. One contact per raw contact: contact_id
 * and the lookup key are the raw contact's _id, and display_name comes from its name row.
 */
package de.ralvavo.mybackup.stubs;

import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ContactsProvider extends SqliteProvider {
	private static final String ITEM = "vnd.android.cursor.item/";

	@Override
	protected String[] schema() {
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " contact_id INTEGER, mimetype TEXT, display_name TEXT, lookup TEXT");
		for (int i = 1; i <= 14; i++) {
			data.append(", data").append(i).append(" TEXT");
		}
		data.append(", data15 BLOB)");
		return new String[] {
				"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
						+ " account_type TEXT, display_name TEXT, deleted INTEGER DEFAULT 0)",
				data.toString(),
				"CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, account_name TEXT,"
						+ " account_type TEXT, deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 1)" };
	}

	@Override
	protected String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	protected String source(Uri uri) {
		String path = uri.getPath();
		if (path.startsWith("/data/phones")) {
			return "(SELECT * FROM data WHERE mimetype = '" + ITEM + "phone_v2')";
		} else if (path.startsWith("/data/emails")) {
			return "(SELECT * FROM data WHERE mimetype = '" + ITEM + "email_v2')";
		}
		return table(uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		if (path.startsWith("/phone_lookup/")) {
			// Here a number matches only when data1 has exactly the same text, and the projection
			// is ignored; the real phone_lookup matches numbers regardless of formatting.
			return db().rawQuery("SELECT DISTINCT contact_id AS _id, display_name FROM data WHERE mimetype = ? AND data1 = ?",
					new String[] { ITEM + "phone_v2", uri.getLastPathSegment() });
		} else if (path.startsWith("/contacts/filter/")) {
			// Only a display_name prefix matches here; the real filter also matches later words of
			// the name.
			return db().rawQuery("SELECT contact_id AS _id, display_name FROM raw_contacts WHERE deleted = 0 AND display_name LIKE ? || '%'",
					new String[] { uri.getLastPathSegment() });
		}
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	protected void afterInsert(SQLiteDatabase db, Uri uri, long id, ContentValues values) {
		if ("raw_contacts".equals(table(uri))) {
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
		} else if ("data".equals(table(uri))) {
			String raw = values.getAsString("raw_contact_id");
			if ((ITEM + "name").equals(values.getAsString("mimetype"))) {
				// display_name is taken verbatim from data1 of the name row; with no name row
				// nothing fills it in, whereas the real provider derives one from a nickname,
				// email or phone.
				db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?", new Object[] { values.getAsString("data1"), raw });
				db.execSQL("UPDATE data SET display_name = ? WHERE raw_contact_id = ?", new Object[] { values.getAsString("data1"), raw });
			}
			db.execSQL("UPDATE data SET contact_id = raw_contact_id, lookup = raw_contact_id,"
					+ " display_name = (SELECT display_name FROM raw_contacts WHERE raw_contacts._id = data.raw_contact_id) WHERE _id = ?",
					new Object[] { id });
		}
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			File card = File.createTempFile("vcard", ".vcf", getContext().getCacheDir());
			try (FileOutputStream out = new FileOutputStream(card)) {
				out.write(vcard(uri.getLastPathSegment()).getBytes(StandardCharsets.UTF_8));
			}
			return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY), 0, card.length());
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	/** The contact's rows as a vCard, in the line shapes of a phone's vCard export. */
	private String vcard(String contactId) {
		StringBuilder v = new StringBuilder("BEGIN:VCARD\nVERSION:2.1\n");
		try (Cursor c = db().rawQuery("SELECT * FROM data WHERE contact_id = ? ORDER BY _id", new String[] { contactId })) {
			while (c.moveToNext()) {
				String type = c.getString(c.getColumnIndexOrThrow("mimetype")).replace(ITEM, "");
				String d1 = c.getString(c.getColumnIndexOrThrow("data1"));
				int d2 = c.getInt(c.getColumnIndexOrThrow("data2"));
				switch (type) {
				case "name":
					v.append("N:").append(join(c, "data3", "data2", "data5", "data4", "data6")).append("\nFN:").append(d1).append('\n');
					break;
				case "phone_v2":
					String[] phoneTypes = { "VOICE", "HOME", "CELL", "WORK", "WORK;FAX", "HOME;FAX" };
					v.append("TEL;").append(d2 < phoneTypes.length ? phoneTypes[d2] : d2 == 13 ? "FAX" : "VOICE").append(':').append(d1).append('\n');
					break;
				case "email_v2":
					String[] mailTypes = { "X", "HOME", "WORK", "OTHER", "CELL" };
					v.append("EMAIL;").append(d2 < mailTypes.length ? mailTypes[d2] : "X").append(':').append(d1).append('\n');
					break;
				case "postal-address_v2":
					String[] addressTypes = { "X", "HOME", "WORK", "OTHER" };
					v.append("ADR;").append(d2 < addressTypes.length ? addressTypes[d2] : "X").append(':')
							.append(join(c, "data5", "data6", "data4", "data7", "data8", "data9", "data10")).append('\n');
					break;
				case "note":
					v.append("NOTE:").append(d1).append('\n');
					break;
				case "website":
					v.append("URL:").append(d1).append('\n');
					break;
				case "organization":
					v.append("ORG:").append(d1).append('\n');
					if (c.getString(c.getColumnIndexOrThrow("data4")) != null) {
						v.append("TITLE:").append(c.getString(c.getColumnIndexOrThrow("data4"))).append('\n');
					}
					break;
				case "im":
					String[] protocols = { "X-AIM", "X-MSN", "X-YAHOO", "X-SKYPE-USERNAME", "X-QQ", "X-GOOGLE-TALK", "X-ICQ", "X-JABBER" };
					int protocol = c.getInt(c.getColumnIndexOrThrow("data5"));
					if (protocol >= 0 && protocol < protocols.length) {
						v.append(protocols[protocol]).append(':').append(d1).append('\n');
					}
					break;
				case "contact_event":
					if (d2 == 3) {
						v.append("BDAY:").append(d1).append('\n');
					} else {
						v.append("X-ANDROID-CUSTOM:").append(ITEM).append("contact_event;").append(d1).append(';').append(d2).append(";")
								.append(c.getString(c.getColumnIndexOrThrow("data3")) == null ? "" : c.getString(c.getColumnIndexOrThrow("data3"))).append('\n');
					}
					break;
				case "nickname":
					v.append("X-ANDROID-CUSTOM:").append(ITEM).append("nickname;").append(d1).append(';').append(d2).append('\n');
					break;
				case "photo":
					byte[] photo = c.getBlob(c.getColumnIndexOrThrow("data15"));
					if (photo != null) {
						v.append("PHOTO;ENCODING=BASE64;JPEG:").append(Base64.encodeToString(photo, Base64.NO_WRAP)).append("\n\n");
					}
					break;
				default:
					break;
				}
			}
		}
		return v.append("END:VCARD\n").toString();
	}

	private static String join(Cursor c, String... columns) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			String value = c.getString(c.getColumnIndexOrThrow(columns[i]));
			s.append(i == 0 ? "" : ";").append(value == null ? "" : value);
		}
		return s.toString();
	}
}
