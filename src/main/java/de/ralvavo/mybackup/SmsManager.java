/*
 * Moves SMS messages between the phone's SMS content provider and backup text. For backup, getSMSs
 * opens a cursor, header or headerCSV starts the output, saveSMS or saveSMSAsCSV renders the
 * current row, and footer closes the XML. For restore, readSMS copies one sms element into the
 * fields, which existsSMS, getOverwriteData and writeSMS then read, so readSMS must run first for
 * each message. A type of "1" means an incoming message.
 */
package de.ralvavo.mybackup;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.ralvavo.mybackup.util.Logger;
import de.ralvavo.mybackup.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.Element;

public class SmsManager {

	private Activity activity;
	private ContactsManager contManager;

	/**
	 * Values of the message last passed to readSMS, kept as strings; timestamp holds the raw
	 * milliseconds written by saveSMS, and time only its formatted display form.
	 */
	private String address;
	private String time;
	private String name;
	private String thread;
	private String type;
	private String read;
	private String status;
	private String seen;
	private String timestamp;
	private String body;

	public SmsManager(Activity _activity, ContactsManager _contMngr) {
		activity = _activity;
		contManager = _contMngr;
	}

	public void readSMS(Element _el) {

		address = _el.getAttribute("address");
		time = _el.getAttribute("time");
		name = _el.getAttribute("name");
		thread = _el.getAttribute("thread");
		type = _el.getAttribute("type");
		read = _el.getAttribute("read");
		status = _el.getAttribute("status");
		seen = _el.getAttribute("seen");
		timestamp = _el.getAttribute("timestamp");
		body = _el.getTextContent();

		Logger.debug(String.format("address: [%s] - time: [%s] - name: [%s] - thread: [%s] - type: [%s] - read: [%s] - status: [%s] - seen: [%s] - timestamp: [%s] - body: [%s]", 
				address, time, name, thread, type, read, status, seen, timestamp, body));
	}

	/**
	 * Builds the notice for a message that already exists, in the incoming or outgoing wording
	 * chosen by type; address "123" with name "Ann" gives "123 (Ann)".
	 */
	public String getOverwriteData() {

		String contact = "";
		// A missing name attribute reads as an empty string from the DOM, so the bare address is
		// used.
		if (name.length() != 0) {
			contact = String.format("%s (%s)", address, name);
		} else {
			contact = address;
		}
		if (type.compareTo("1") == 0) {
			return String.format(activity.getString(R.string.strSMSDataIncoming), contact, time);
		} else {
			return String.format(activity.getString(R.string.strSMSDataOutgoing), contact, time);
		}
	}

	/**
	 * A message counts as present when any stored row matches its address, its date (compared with
	 * timestamp, not time) and its type.
	 */
	public boolean existsSMS() {
		Uri uri = Uri.parse("content://sms/");
		Cursor cr = activity.getContentResolver().query(uri, 
				null, 
				"address = ? AND date = ? AND type = ?", 
				new String[]{address, timestamp, type}, 
				null + " COLLATE LOCALIZED ASC");
		boolean exists = (cr.getCount() != 0); 
		cr.close();
		return exists;
	}

	/**
	 * Writes to the inbox for type "1" and to the sent box otherwise. With overwrite it reports
	 * success only if exactly one matching row changed, so zero or several matches both give
	 * false; otherwise success means the insert returned a URI.
	 */
	public boolean writeSMS(boolean overwrite) {
		Uri uri;
		String protocol;
		if (type.compareTo("1") == 0) {
			uri = Uri.parse("content://sms/inbox"); //incoming
			protocol = "0";
		} else {
			uri = Uri.parse("content://sms/sent"); //outgoing
			protocol = "";
		}
		ContentValues values = new ContentValues(); 
		values.put("address", address);
		values.put("date", timestamp);
		values.put("protocol", protocol);
		values.put("read", read);
		values.put("status", status);
		values.put("type", type);
		values.put("seen", seen);
		values.put("body", body);
		if (overwrite) {
			int updated = activity.getContentResolver().update(uri, values, 
					"address = ? AND date = ? AND type = ?", 
					new String[]{address, timestamp, type});
			if (updated == 1) {
				return true;
			}
		} else {
			if (activity.getContentResolver().insert(uri, values) != null) {
				return true;
			}
		}
		return false;
	}

	public Cursor getSMSs() {
		Uri uri = Uri.parse("content://sms/");
		Cursor cr = activity.getContentResolver()
				.query(uri, 
				null, 
				null, 
				null, 
				null + " COLLATE LOCALIZED ASC");
		// Positioned on the first row, as saveSMS expects; closing the cursor is left to the
		// caller.
		cr.moveToFirst();
		return cr;
	}

	/**
	 * Renders the current row as one sms line and then advances the cursor, so repeated calls walk
	 * the whole result; the date goes out both as raw milliseconds, which restore matches on, and
	 * as local formatted time.
	 */
	public String saveSMS(Cursor _cr) {
		String _fmt = "  <sms address=\"%s\" thread=\"%d\" timestamp=\"%d\" time=\"%s\" type=\"%d\" name=\"%s\" read=\"%d\" status=\"%d\" seen=\"%d\">%s</sms>\n";

		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(_cr.getLong(_cr.getColumnIndex("date")));

		String result = String.format(_fmt, _cr.getString(_cr.getColumnIndex("address")),
				_cr.getInt(_cr.getColumnIndex("thread_id")),
				_cr.getLong(_cr.getColumnIndex("date")),
				timeFormat.format(cal.getTime()),
				_cr.getInt(_cr.getColumnIndex("type")),
				contManager.getContactDisplayNameByNumber(_cr.getString(_cr.getColumnIndex("address"))).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"),
				_cr.getInt(_cr.getColumnIndex("read")),
				_cr.getInt(_cr.getColumnIndex("status")),
				_cr.getInt(_cr.getColumnIndex("seen")),
				_cr.getString(_cr.getColumnIndexOrThrow("body")).replace("&", "&amp;").replace("<", "&lt;"));
		_cr.moveToNext();
		return result;
	}

	/**
	 * Same row as one CSV line with readable labels; this method does not advance the cursor, so
	 * the caller must.
	 */
	public String saveSMSAsCSV(Cursor _cr) {
		String _fmt = "\"%s\",\"%d\",\"%s\",\"%s\",\"%s\",\"%s\",\"%d\",\"%s\",\"%s\"\n";

		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(_cr.getLong(_cr.getColumnIndex("date")));

		String result = String.format(_fmt, _cr.getString(_cr.getColumnIndex("address")),
				_cr.getInt(_cr.getColumnIndex("thread_id")),
				timeFormat.format(cal.getTime()),
				_cr.getInt(_cr.getColumnIndex("type")) == 1 ? "received" : "sent",
				Util.quoteForCSV(contManager.getContactDisplayNameByNumber(_cr.getString(_cr.getColumnIndex("address")))),
				_cr.getInt(_cr.getColumnIndex("read")) == 1 ? "read" : "not read",
				_cr.getInt(_cr.getColumnIndex("status")),
				_cr.getInt(_cr.getColumnIndex("seen")) == 1 ? "YES" : "NO",
				Util.quoteForCSV(_cr.getString(_cr.getColumnIndexOrThrow("body"))));
		return result;
	}

	public String footer() {
		return "</sms>\n";
	}

	public String header() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sms>\n";
	}

	public String headerCSV() {
		return "\"Address\",\"Thread\",\"Time\",\"Type\",\"Contact name\",\"Read\",\"Status\",\"Seen\",\"Content\"\n";
	}

}
