/*
 * Backs up and restores the device call log. For backup, header() opens an XML document,
 * getCallLogs() returns a cursor on the first row, and each saveLog call writes one log element
 * and advances the cursor before footer() closes the document; CSV output uses headerCSV and
 * saveLogAsCSV. For restore, readLog copies one element's attributes into the fields that
 * existsLog, getOverwriteData and writeLog then use, so readLog must run before any of them.
 */
package de.ralvavo.mybackup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog;

import de.ralvavo.mybackup.util.Logger;
import de.ralvavo.mybackup.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.Element;

public class CallLogsManager {

  private Activity activity;
  private String number;
  /**
   * Holds the call date in epoch milliseconds as text, as saveLog writes it; time is only the
   * readable form used in messages.
   */
  private String timestamp;
  private String time;
  private String type;
  private String name;
  private String isnew;
  private String duration;

  public CallLogsManager(Activity activity) {
    this.activity = activity;
  }

  public void readLog(Element eElement) {
    // By the DOM rules getAttribute returns an empty string for a missing attribute, so a missing
    // attribute leaves its field empty rather than null.
    this.number = eElement.getAttribute("number");
    this.timestamp = eElement.getAttribute("timestamp");
    this.time = eElement.getAttribute("time");
    this.type = eElement.getAttribute("type");
    this.name = eElement.getAttribute("name");
    this.isnew = eElement.getAttribute("new");
    this.duration = eElement.getAttribute("dur");

    Logger.debug(String.format("number: [%s] - timestamp: [%s] - time: [%s] - type: [%s] - name: [%s] - new: [%s] - duration: [%s]", number, timestamp, time, type, name, isnew, duration));
  }

  /**
   * Builds the prompt shown before replacing an existing entry: 'number (name)' when a name was
   * stored, with the incoming text for type '1' (CallLog.Calls.INCOMING_TYPE) and the outgoing
   * text for every other type.
   */
  public String getOverwriteData() {
    String contact;

    if (this.name.length() != 0) {
      contact = String.format("%s (%s)", this.number, this.name);
    } else {
      contact = this.number;
    }
    if (this.type.compareTo("1") == 0) {
      return String.format(this.activity.getString(R.string.strCallIncoming), contact, this.time);
    }
    return String.format(this.activity.getString(R.string.strCallOutgoing), contact, this.time);
  }

  /**
   * An entry counts as present when number, date and type all match; the cursor is closed before
   * returning.
   */
  public boolean existsLog() {
    ContentResolver cr = this.activity.getContentResolver();
    Cursor managedCursor = cr.query(CallLog.Calls.CONTENT_URI, null, "number = ? AND date = ? AND type = ?", new String[]{this.number, this.timestamp, this.type}, "null COLLATE LOCALIZED ASC");
    boolean ret = managedCursor.getCount() != 0;

    managedCursor.close();

    return ret;
  }

  /**
   * With override, updates the rows matching number, date and type and succeeds only if exactly
   * one row changed; without it, inserts a new row and succeeds when the provider returns a URI.
   */
  public boolean writeLog(boolean override) {
    ContentValues values = new ContentValues();
    ContentResolver cr = this.activity.getContentResolver();

    values.put(CallLog.Calls.NUMBER, this.number);
    values.put(CallLog.Calls.DATE, this.timestamp);
    values.put(CallLog.Calls.TYPE, this.type);
    values.put(CallLog.Calls.CACHED_NAME, this.name);
    values.put(CallLog.Calls.NEW, this.isnew);
    values.put(CallLog.Calls.DURATION, this.duration);

    if (override) {
      if (cr.update(CallLog.Calls.CONTENT_URI, values, "number = ? AND date = ? AND type = ?", new String[]{this.number, this.timestamp, this.type}) == 1) {
        return true;
      }
    } else if (cr.insert(CallLog.Calls.CONTENT_URI, values) != null) {
      return true;
    }

    return false;
  }

  public Cursor getCallLogs() {
    // The caller owns the returned cursor and must close it.
    Cursor managedCursor = this.activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.NEW, CallLog.Calls.DURATION}, null, null, "null COLLATE LOCALIZED ASC");

    managedCursor.moveToFirst();

    return managedCursor;
  }

  /**
   * Writes the cursor's current row as one element, then moves to the next row, so getCount()
   * calls cover the whole log.
   */
  public String saveLog(Cursor managedCursor) {
    String result;
    String name;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    Calendar calendar = Calendar.getInstance();

    calendar.setTimeInMillis(managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DATE)));
    name = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
    if (name != null) {
      // & is replaced first so the entities added for quotes and < are not escaped a second time.
      name = name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    } else {
      name = "";
    }
    result = String.format("  <log number=\"%s\" timestamp=\"%d\" time=\"%s\" type=\"%d\" name=\"%s\" new=\"%d\" dur=\"%d\" />\n", managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER)), managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DATE)), sdf.format(calendar.getTime()), managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.TYPE)), name, managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.NEW)), managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DURATION)));
    managedCursor.moveToNext();

    return result;
  }

  /**
   * Unlike saveLog it leaves the cursor on the same row, so the caller must move to the next one.
   */
  public String saveLogAsCSV(Cursor managedCursor) {
    String result;
    String name;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    Calendar calendar = Calendar.getInstance();

    calendar.setTimeInMillis(managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DATE)));
    name = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
    // Maps the call type to a word; any type outside these six becomes UNKNOWN.
    switch (managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.TYPE))) {
    case CallLog.Calls.INCOMING_TYPE:
      result="incoming";
      break;
    case CallLog.Calls.OUTGOING_TYPE:
      result="outgoing";
      break;
    case CallLog.Calls.MISSED_TYPE:
      result="missed";
      break;
    case CallLog.Calls.VOICEMAIL_TYPE:
      result="voicemail";
      break;
    case CallLog.Calls.REJECTED_TYPE:
      result="rejected";
      break;
    case CallLog.Calls.BLOCKED_TYPE:
      result="refused list";
      break;
    default:
      result="UNKNOWN";
      break;
    }
    // The Accepted column reads YES when the NEW flag is 0 and NO otherwise; only the name goes
    // through quoteForCSV.
    result = String.format("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%d\"\n", managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER)), sdf.format(calendar.getTime()), result, Util.quoteForCSV(name!=null?name:""), managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.NEW))==0?"YES":"NO", managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DURATION)));

    return result;
  }

  public String footer() {
    return "</calllogs>\n";
  }

  public String header() {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
      "<calllogs>\n";
  }

  /**
   * Column names match the six fields saveLogAsCSV writes, in the same order.
   */
  public String headerCSV() {
    return "\"Number\",\"Time\",\"Type\",\"Contact name\",\"Accepted\",\"Duration\"\n";
  }
}
