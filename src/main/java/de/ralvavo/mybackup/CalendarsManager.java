/*
 * Moves calendar events between the Android calendar content provider and text backups, writing
 * iCalendar VEVENT blocks or CSV rows and reading VEVENT blocks back in. For backup, getEvents
 * supplies a cursor, then saveEvent or saveEventAsCSV turns the current row into text, with header
 * and footer (or headerCSV) around the events. For restore, readCalendars fills the list of known
 * account types, readEntry parses one event into shared fields, and existsEntry, getOverwriteData
 * and writeEntry then act on those fields. readEntry must run before the other three, and
 * readCalendars must run before writeEntry, or no calendar id is found.
 */
package de.ralvavo.mybackup;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import de.ralvavo.mybackup.util.Logger;
import de.ralvavo.mybackup.util.Util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarsManager {

  /**
   * One entry per distinct account type value, with name holding that value and id the _id of the
   * first calendar row seen for it.
   */
  public class LocalCalendar {
    public String name;
    public int id;
  }

  /**
   * Filled by readCalendars and searched by name in writeEntry to find the calendar_id for a
   * restored event.
   */
  private ArrayList<LocalCalendar> calendars;
  private Activity activity;
  /**
   * Captured once at construction; its ID is stored as eventTimezone on insert and is part of the
   * match when writeEntry replaces an event.
   */
  private TimeZone timezone;

  /**
   * Fields from calendar to deleted hold the event last parsed by readEntry, and existsEntry,
   * getOverwriteData and writeEntry read them; each readEntry call resets them, with calendar
   * defaulting to "local".
   */
  private String calendar;
  private String location;
  private String attendees;
  private String end;
  private String start;
  private String description;
  private String summary;
  private String rrule;
  /**
   * Holds the TRIGGER value, such as "-P15M"; writeEntry keeps only the minutes between the first
   * two and the last character.
   */
  private String alarmTrigger;
  private String alarmAction;
  /**
   * Set to 1 only by an exact "STATUS:CANCELLED" line, otherwise 0; written to the provider's
   * deleted column.
   */
  private int deleted;

  public CalendarsManager(Activity a) {
    activity = a;
    calendars = new ArrayList<LocalCalendar>();
    timezone = TimeZone.getDefault();
  }

  /**
   * Rebuilds calendars from scratch, keeping one entry per account type: a row whose account type
   * matches an entry already in the list, ignoring case, is skipped, so the first row's _id wins.
   */
  public void readCalendars() {

    Uri uri = Uri.parse("content://com.android.calendar/calendars");
    String filter = null;
    String accountType;
    Cursor cur = null;

    calendars.clear();

    // Calendar provider rows on API levels below 14 name the account type column
    // _sync_account_type; later levels use account_type. The same split recurs in every method
    // that touches that column.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      Logger.debug("API version < 14. Using _sync_account_type");
      accountType = "_sync_account_type";
    } else {
      Logger.debug("API version >= 14. Using account_type");
      accountType = "account_type";
    }

    cur = activity.getContentResolver().query(uri, new String[] { "_id", accountType }, filter, null, null + " COLLATE LOCALIZED ASC");
    cur.moveToFirst();

    int j = 0;
    // Cursor rows are walked by count with moveToNext at the end of each pass; the inner loop sets
    // j to -1 as a sentinel when a duplicate is found.
    for (int i = 0; i < cur.getCount(); i++) {
      for (j = 0; j < calendars.size(); j++) {
        if (calendars.get(j).name.compareToIgnoreCase(cur.getString(cur.getColumnIndex(accountType))) == 0) {
          // already added
          j = -1;
          break;
        }
      }

      // When the list is empty or no entry matched, the inner loop ends with j equal to the list
      // size, never -1, so the row is added.
      if (j != -1) {
        LocalCalendar c = new LocalCalendar();

        c.id = cur.getInt(cur.getColumnIndex("_id"));
        c.name = cur.getString(cur.getColumnIndex(accountType));
        calendars.add(c);
        Logger.debug("Read calendar [" + c.id + "] - [" + c.name + "]");
      }

      cur.moveToNext();
    }

    cur.close();
  }

  /**
   * Reads lines until "END:VEVENT" or the end of the stream, so one call consumes exactly one
   * event when the reader sits inside a VEVENT block. A line matching no known prefix is ignored.
   */
  public void readEntry(LineNumberReader lr) throws IOException {
    String s;
    boolean endOfEvent = false;
    boolean reading_alarm = false;

    // Resetting every field first keeps values from the previous event out of this one when a
    // property is absent.
    calendar = "local";
    location = "";
    attendees = "";
    end = "";
    start = "";
    description = "";
    summary = "";
    rrule = "";
    alarmTrigger = "";
    alarmAction = "";
    deleted = 0;

    while (!endOfEvent) {
      s = lr.readLine();
      if (null == s)
        break;

      // Outside an alarm, each substring index skips the property name plus one separator
      // character. For DTSTART (7 chars) substring(8) drops the ';' or ':', so ";VALUE=DATE:..."
      // becomes "VALUE=DATE:..." and ":...T...Z" becomes the bare timestamp, the two forms
      // existsEntry and writeEntry expect. ATTENDEE and DESCRIPTION skip their separator the same
      // way, and "X-WR-CALNAME: x" yields "x" after trim. Only the last line of each property is
      // kept, so one attendee survives. Inside VALARM only ACTION, TRIGGER and END:VALARM are
      // read.
      if (false == reading_alarm) {
        // X-WR-CALNAME
        if (s.startsWith("X-WR-CALNAME:"))
          calendar = s.substring(13).trim();

        // ATTENDEE
        if (s.startsWith("ATTENDEE"))
          attendees = s.substring(9).trim();

        // LOCATION
        if (s.startsWith("LOCATION:"))
          location = s.substring(9).trim();

        // SUMMARY
        if (s.startsWith("SUMMARY:"))
          summary = s.substring(8).trim();

        // DESCRIPTION
        if (s.startsWith("DESCRIPTION"))
          description = s.substring(12).trim();

        // DTSTART
        if (s.startsWith("DTSTART"))
          start = s.substring(8).trim();

        // DTEND
        if (s.startsWith("DTEND"))
          end = s.substring(6).trim();

        // RRULE
        if (s.startsWith("RRULE:"))
          rrule = s.substring(6).trim();

        // STATUS
        if (s.compareTo("STATUS:CANCELLED") == 0)
          deleted = 1;

        // END VEVENT
        if (s.compareTo("END:VEVENT") == 0)
          endOfEvent = true;

        // BEGIN ALARM
        if (s.compareTo("BEGIN:VALARM") == 0)
          reading_alarm = true;
      } else {
        // END VALARM
        if (s.compareTo("END:VALARM") == 0)
          reading_alarm = false;

        // ACTION
        if (s.startsWith("ACTION:"))
          alarmAction = s.substring(7).trim();

        // TRIGGER
        if (s.startsWith("TRIGGER:"))
          alarmTrigger = s.substring(8).trim();
      }

    }

    // Logged before unescaping, so multi-line text still appears on one log line.
    Logger.debug(String.format("calendar: [%s] - attendees: [%s] - location: [%s] - summary: [%s] - description: [%s] - dtstart: [%s] - dtend: [%s] - alarm: [%s - %s]",
        calendar,
        attendees,
        location,
        summary,
        description,
        start,
        end,
        alarmAction,
        alarmTrigger));

    // Turns the two-character sequence backslash-n, written by saveEvent for each newline, back
    // into real newlines.
    summary = summary.replace("\\n", "\n");
    location = location.replace("\\n", "\n");
    description = description.replace("\\n", "\n");
  }

  /**
   * Builds the text shown when an existing entry may be overwritten: summary and description
   * joined by " - " when both are set, otherwise whichever is non-empty, passed with the raw start
   * and end strings to the strCalendar resource.
   */
  public String getOverwriteData() {

    String s = "";
    if (summary.length() != 0)
      s = summary;

    if (description.length() != 0) {
      if (s.length() != 0)
        s += " - ";
      s += description;
    }

    return String.format(activity.getString(R.string.strCalendar),
        start,
        end,
        s);
  }

  /**
   * Reports whether the provider holds an event with this account type and the exact parsed start
   * and end milliseconds. It returns false when either time cannot be parsed, including when start
   * or end is empty.
   */
  public boolean existsEntry() {

    Uri uri = Uri.parse("content://com.android.calendar/events");
    String where = null;
    Cursor cur = null;
    String accountType;
    SimpleDateFormat dtstartFormat;
    SimpleDateFormat dtendFormat;
    Boolean dtstartDate;
    Boolean dtendDate;
    long dtstartFormatted;
    long dtendFormatted;

    try {

      // format for dtstart
      dtstartDate = false;
      // A "VALUE=DATE:" prefix marks an all-day value, parsed as yyyyMMdd after the prefix is
      // removed; anything else must be a full yyyyMMdd'T'HHmmss'Z' timestamp.
      if (start.startsWith("VALUE=DATE:")) {
        dtstartDate = true;
        dtstartFormat = new SimpleDateFormat("yyyyMMdd");
      } else {
        // The quoted 'Z' is matched as a literal character, so the digits are read in the
        // formatter's default time zone, the same zone saveEvent formats in.
        dtstartFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
      }
      if (dtstartDate)
        dtstartFormatted = dtstartFormat.parse(start.replace("VALUE=DATE:", "")).getTime();
      else
        dtstartFormatted = dtstartFormat.parse(start).getTime();

      // format for dtend
      dtendDate = false;
      if (end.startsWith("VALUE=DATE:")) {
        dtendDate = true;
        dtendFormat = new SimpleDateFormat("yyyyMMdd");
      } else {
        dtendFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
      }
      if (dtendDate)
        dtendFormatted = dtendFormat.parse(end.replace("VALUE=DATE:", "")).getTime();
      else
        dtendFormatted = dtendFormat.parse(end).getTime();
    } catch (ParseException e) {
      // A parse failure is logged and treated as "not found"; no query is run.
      Logger.warn(e);
      return false;
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      Logger.debug("API version < 14. Using _sync_account_type");
      accountType = "_sync_account_type";
    } else {
      Logger.debug("API version >= 14. Using account_type");
      accountType = "account_type";
    }

    // calendar name is bound as an argument
    where = String.format("%s = ?", accountType);
    where += String.format(" AND dtstart = %d AND dtend = %d", dtstartFormatted, dtendFormatted);

    // The account type is bound from the calendar field, while dtstart and dtend are written into
    // the selection as numbers.
    cur = activity.getContentResolver().query(uri, null, where, new String[] { calendar }, null + " COLLATE LOCALIZED ASC");

    if (cur.getCount() != 0) {
      cur.close();
      return true;
    }
    cur.close();

    return false;
  }

  /**
   * Inserts the parsed event, then at most one attendee and one reminder, into the provider.
   * Returns false on a time parse failure, an unknown calendar or any failed insert; rows inserted
   * before a later failure stay in place.
   */
  public boolean writeEntry(boolean replace) {
    Uri uri = Uri.parse("content://com.android.calendar/events");
    Uri uriAttendees = Uri.parse("content://com.android.calendar/attendees");
    Uri uriReminders = Uri.parse("content://com.android.calendar/reminders");
    String where = null;
    ContentValues values = new ContentValues();
    ContentValues attendees_values = new ContentValues();
    ContentValues reminders_values = new ContentValues();
    String accountType;
    int calendar_id = 0;
    SimpleDateFormat dtstartFormat;
    SimpleDateFormat dtendFormat;
    int i;
    Boolean dtstartDate;
    Boolean dtendDate;
    long dtstartFormatted;
    long dtendFormatted;

    try {

      // format for dtstart
      dtstartDate = false;
      if (start.startsWith("VALUE=DATE:")) {
        dtstartDate = true;
        dtstartFormat = new SimpleDateFormat("yyyyMMdd");
      } else {
        dtstartFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
      }
      if (dtstartDate)
        dtstartFormatted = dtstartFormat.parse(start.replace("VALUE=DATE:", "")).getTime();
      else
        dtstartFormatted = dtstartFormat.parse(start).getTime();

      // format for dtend
      dtendDate = false;
      if (end.startsWith("VALUE=DATE:")) {
        dtendDate = true;
        dtendFormat = new SimpleDateFormat("yyyyMMdd");
      } else {
        dtendFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
      }
      if (dtendDate)
        dtendFormatted = dtendFormat.parse(end.replace("VALUE=DATE:", "")).getTime();
      else
        dtendFormatted = dtendFormat.parse(end).getTime();
    } catch (ParseException e) {
      Logger.warn(e);
      return false;
    }

    // Only below API 14 is the account type written into the event values itself; both branches
    // build the same where prefix for the replace delete.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      Logger.debug("API version < 14. Using _sync_account_type");
      accountType = "_sync_account_type";
      where = String.format("%s = ?", accountType);

      values.put(accountType, calendar);
    } else {
      Logger.debug("API version >= 14. Using account_type");
      accountType = "account_type";
      where = String.format("%s = ?", accountType);
    }

    // get calendar id
    for (i = 0; i < calendars.size(); i++) {
      // The loop does not stop at a match, so the last matching entry wins; readCalendars keeps
      // names distinct ignoring case, so at most one matches.
      if (calendars.get(i).name.compareToIgnoreCase(calendar) == 0) {
        calendar_id = calendars.get(i).id;
      }
    }
    // calendar_id stays 0 when readCalendars has not run or no account type matches the calendar
    // name.
    if (0 != calendar_id) {

      // write event into calendar
      values.put("calendar_id", calendar_id);
      values.put("title", summary);
      values.put("eventLocation", location);
      values.put("description", description);
      values.put("dtstart", String.valueOf(dtstartFormatted));
      values.put("dtend", String.valueOf(dtendFormatted));
      // allDay follows only the start value's form; an all-day start with a timed end is still
      // stored as all-day.
      values.put("allDay", dtstartDate ? 1 : 0);
      values.put("rrule", rrule);
      values.put("hasAlarm", alarmAction.length() != 0 ? 1 : 0);
      values.put("hasAttendeeData", 1);
      values.put("deleted", String.valueOf(deleted));
      values.put("eventTimezone", timezone.getID());

      // With replace set, every event with the same account type, start, end and current time zone
      // ID is deleted before the insert, so a restore does not add a duplicate.
      if (replace) {
        // delete entry if exists
        where += " AND dtstart = ? AND dtend = ? AND eventTimezone = ?";
        activity.getContentResolver().delete(
            uri,
            where,
            new String[] { calendar, String.valueOf(dtstartFormatted), String.valueOf(dtendFormatted), timezone.getID() });
      }

      // insert
      Uri ret = activity.getContentResolver().insert(uri, values);
      // A null URI means the insert failed; otherwise the event id is the text after the events
      // URI and its slash, so ".../events/42" yields "42".
      if (ret == null)
        return false;

      // get event id
      String event_id = ret.toString().substring(uri.toString().length() + 1);

      // write attendees
      if (attendees.length() != 0) {
        // delete attendee if exists
        activity.getContentResolver().delete(
            uriAttendees,
            "event_id = ?",
            new String[] { event_id });

        attendees_values.put("event_id", event_id);
        // attendeeEmail
        String s = attendees.substring(attendees.indexOf("MAILTO:") + 7);
        // The email is everything after "MAILTO:" in the stored attendee line.
        attendees_values.put("attendeeEmail", s);

        // attendeeStatus
        if (attendees.contains("PARTSTAT=ACCEPTED")) {
          // Status codes 1 to 4 match the PARTSTAT values getAttendees writes, so a backup and
          // restore keeps the attendee status; anything else is stored as 0.
          attendees_values.put("attendeeStatus", "1");
        } else if (attendees.contains("PARTSTAT=DECLINED")) {
          attendees_values.put("attendeeStatus", "2");
        } else if (attendees.contains("PARTSTAT=INVITED")) {
          attendees_values.put("attendeeStatus", "3");
        } else if (attendees.contains("PARTSTAT=TENTATIVE")) {
          attendees_values.put("attendeeStatus", "4");
        } else
          attendees_values.put("attendeeStatus", "0");

        // attendeeType
        if (attendees.contains("ROLE=REQ-PARTICIPANT")) {
          // Role codes 1 and 2 mirror the ROLE values getAttendees emits; other roles become 0.
          attendees_values.put("attendeeType", "1");
        } else if (attendees.contains("ROLE=OPT-PARTICIPANT")) {
          attendees_values.put("attendeeType", "2");
        } else
          attendees_values.put("attendeeType", "0");

        // write attendees
        ret = activity.getContentResolver().insert(uriAttendees, attendees_values);
        if (ret == null)
          return false;
      }

      // write reminders
      if (alarmAction.length() != 0) {
        // delete event's alarm if exists
        activity.getContentResolver().delete(
            uriReminders,
            "event_id = ?",
            new String[] { event_id });

        // method
        reminders_values.put("event_id", event_id);
        // Method codes mirror getReminders, except that getReminders writes both 0 and 1 as
        // DISPLAY, so a restored DISPLAY reminder always gets method 1.
        if (alarmAction.contains("DISPLAY")) {
          reminders_values.put("method", "1");
        } else if (alarmAction.contains("EMAIL")) {
          reminders_values.put("method", "2");
        } else if (alarmAction.contains("SMS")) {
          reminders_values.put("method", "3");
        } else if (alarmAction.contains("PROCEDURE")) {
          reminders_values.put("method", "4");
        } else {
          reminders_values.put("method", "0");
        }

        // Strips the first two and the last character of the trigger, so "-P15M", the form
        // getReminders writes, becomes "15".
        reminders_values.put("minutes", alarmTrigger.substring(2, alarmTrigger.length() - 1));

        // write reminders
        ret = activity.getContentResolver().insert(uriReminders, reminders_values);
        if (ret == null)
          return false;

      }

    } else {

      // An unknown calendar name is logged and nothing is written.
      Logger.notice("Calendar " + calendar + " not found");
      return false;
    }
    return true;
  }

  /**
   * Returns a cursor over events, already moved to its first row, for saveEvent or saveEventAsCSV
   * to read row by row.
   */
  public Cursor getEvents() {
    Uri uri = Uri.parse("content://com.android.calendar/events");
    String where = null;
    String accountType;
    Cursor cur;

    // For accountsToSave values 0, 1 and 2 only local events are selected, matched as 'local' or
    // 'LOCAL' by API level; any other value leaves where null, so all events are returned.
    if ((MainActivity.accountsToSave == 2) ||
        (MainActivity.accountsToSave == 0) ||
        (MainActivity.accountsToSave == 1)) {

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        Logger.debug("API version < 14. Using _sync_account_type");
        accountType = "_sync_account_type";
        where = accountType + " = 'local'";
      } else {
        Logger.debug("API version >= 14. Using account_type");
        accountType = "account_type";
        where = accountType + " = 'LOCAL'";
      }
    }

    cur = activity.getContentResolver().query(uri, null, where, null, null + " COLLATE LOCALIZED ASC");
    cur.moveToFirst();

    return cur;
  }

  /**
   * Builds one ATTENDEE line per attendee row of the event, in the form readEntry and writeEntry
   * parse back.
   */
  private String getAttendees(int id) {
    String data = "";
    Uri uri = Uri.parse("content://com.android.calendar/attendees");
    String where = "event_id = " + id;
    Cursor cur = activity.getContentResolver().query(uri, null, where, null, null + " COLLATE LOCALIZED ASC");
    cur.moveToFirst();

    for (int i = 0; i < cur.getCount(); i++) {
      String status = "";
      String role = "";

      // attendeeStatus
      switch (cur.getInt(cur.getColumnIndex("attendeeStatus"))) {
        // Statuses outside 1 to 4 and types outside 1 and 2 leave status or role empty, and that
        // part is left out of the line.
        case 1:
          status = "PARTSTAT=ACCEPTED;";
          break;
        case 2:
          status = "PARTSTAT=DECLINED;";
          break;
        case 3:
          status = "PARTSTAT=INVITED;";
          break;
        case 4:
          status = "PARTSTAT=TENTATIVE;";
          break;
        default:
          break;
      }

      // attendeeType
      switch (cur.getInt(cur.getColumnIndex("attendeeType"))) {
        case 1:
          role = "ROLE=REQ-PARTICIPANT;";
          break;
        case 2:
          role = "ROLE=OPT-PARTICIPANT;";
          break;
        default:
          break;
      }

      // with attendee name
      if (cur.getString(cur.getColumnIndex("attendeeName")) != null) {
        // With a name, status 1 and type 2 produce
        // "ATTENDEE;PARTSTAT=ACCEPTED;ROLE=OPT-PARTICIPANT;CN=name:MAILTO:email".
        data += String.format("ATTENDEE;%s%sCN=%s:MAILTO:%s\r\n",
            status,
            role,
            cur.getString(cur.getColumnIndex("attendeeName")),
            cur.getString(cur.getColumnIndex("attendeeEmail")));
      } else {
        // status and role start as the empty literal and are only reassigned to other literals, so
        // == detects that neither switch matched. Without a name, the role's trailing ';' becomes
        // ':', so status 1 with type 1 gives
        // "ATTENDEE;PARTSTAT=ACCEPTED;ROLE=REQ-PARTICIPANT:MAILTO:email".
        if ((status == "") && (role == "")) {
          // without status or role
          data += String.format("ATTENDEE:MAILTO:%s\r\n",
              cur.getString(cur.getColumnIndex("attendeeEmail")));
        } else {
          // with status or role
          data += String.format("ATTENDEE;%s%sMAILTO:%s\r\n",
              status,
              role.replace(";", ":"),
              cur.getString(cur.getColumnIndex("attendeeEmail")));
        }
      }

      cur.moveToNext();
    }

    cur.close();

    return data;
  }

  /**
   * Builds one VALARM block per reminder row of the event; it is called only when the event's
   * hasAlarm is 1.
   */
  private String getReminders(int id) {
    String data = "";
    Uri uri = Uri.parse("content://com.android.calendar/reminders");
    String where = "event_id = " + id;
    Cursor cur = activity.getContentResolver().query(uri, null, where, null, null + " COLLATE LOCALIZED ASC");
    cur.moveToFirst();

    // an unknown method keeps the previous reminder's action
    String action = "";
    for (int i = 0; i < cur.getCount(); i++) {

      // Methods 0 and 1 both map to DISPLAY.
      switch (cur.getInt(cur.getColumnIndex("method"))) {
        case 1:
        case 0:
          action = "DISPLAY"; // DISPLAY
          break;
        case 2:
          action = "EMAIL"; // EMAIL
          break;
        case 3:
          action = "SMS"; // SMS
          break;
        case 4:
          action = "PROCEDURE"; // PROCEDURE
          break;
        default:
          break;
      }

      // The minutes become the trigger, so 10 gives "TRIGGER:-P10M", which writeEntry turns back
      // into "10".
      data += String.format("BEGIN:VALARM\r\n" +
          "DESCRIPTION:\r\n" +
          "ACTION:%s\r\n" +
          "TRIGGER:-P%dM\r\n" +
          "END:VALARM\r\n",
          action,
          cur.getInt(cur.getColumnIndex("minutes")));

      cur.moveToNext();
    }

    cur.close();

    return data;
  }

  /**
   * Formats the cursor's current row as one VEVENT block and advances the cursor, so repeated
   * calls walk the rows that getEvents returned.
   */
  public String saveEvent(Cursor cur) {
    String data = "";
    SimpleDateFormat dateFormat = null;
    Calendar calendar = Calendar.getInstance();
    String accountType;
    String dtendFormatted;
    String dtstartFormatted;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      accountType = "_sync_account_type";
    } else {
      accountType = "account_type";
    }

    // get id
    int id = cur.getInt(cur.getColumnIndex("_id"));

    // get format for dtstart
    if (cur.getInt(cur.getColumnIndex("allDay")) == 1)
      dateFormat = new SimpleDateFormat("';VALUE=DATE:'yyyyMMdd");
    else
      dateFormat = new SimpleDateFormat("':'yyyyMMdd'T'HHmmss'Z'");

    // get formatted dtstart
    calendar.setTimeInMillis(cur.getLong(cur.getColumnIndex("dtstart")));
    // The pattern carries the separator after DTSTART and DTEND: all-day events give
    // ";VALUE=DATE:yyyyMMdd" and others ":yyyyMMdd'T'HHmmss'Z'", which readEntry strips back to
    // the forms existsEntry and writeEntry parse. Both use the default time zone.
    dtstartFormatted = dateFormat.format(calendar.getTime());

    // get formatted dtend
    calendar.setTimeInMillis(cur.getLong(cur.getColumnIndex("dtend")));
    dtendFormatted = dateFormat.format(calendar.getTime());

    // RRULE
    String rrule = "";
    // RRULE, RDATE, EXRULE and EXDATE lines are gathered into one string, each ending in CRLF, and
    // placed before DTSTART.
    if (cur.getString(cur.getColumnIndex("rrule")) != null) {
      rrule = String.format("RRULE:%s\r\n",
          cur.getString(cur.getColumnIndex("rrule")));
    }

    // RDATE
    if (cur.getString(cur.getColumnIndex("rdate")) != null) {
      rrule += String.format("RDATE:%s\r\n",
          cur.getString(cur.getColumnIndex("rdate")));
    }

    // EXRULE
    if (cur.getString(cur.getColumnIndex("exrule")) != null) {
      rrule += String.format("EXRULE:%s\r\n",
          cur.getString(cur.getColumnIndex("exrule")));
    }

    // EXDATE
    if (cur.getString(cur.getColumnIndex("exdate")) != null) {
      rrule += String.format("EXDATE:%s\r\n",
          cur.getString(cur.getColumnIndex("exdate")));
    }

    // DELETED
    String deleted = cur.getInt(cur.getColumnIndex("deleted")) != 0 ? "STATUS:CANCELLED\r\n" : "";

    // DESCRIPTION
    String description = cur.getString(cur.getColumnIndex("description"));
    // Newlines become a literal backslash-n so each value stays on one iCalendar line; readEntry
    // undoes this for summary, location and description.
    if (description != null) {
      description = description.replace("\n", "\\n");
    } else {
      description = "";
    }

    // LOCATION and SUMMARY: like the description, empty when not set and on one line
    String eventLocation = cur.getString(cur.getColumnIndex("eventLocation"));
    // The account type column fills X-WR-CALNAME, which readEntry reads back as the calendar name
    // that writeEntry looks up.
    eventLocation = eventLocation != null ? eventLocation.replace("\n", "\\n") : "";
    String title = cur.getString(cur.getColumnIndex("title"));
    title = title != null ? title.replace("\n", "\\n") : "";

    // put data
    data += String.format("BEGIN:VEVENT\r\n" +
        "X-WR-CALNAME: %s\r\n" +
        "UID:%d\r\n" +
        "%s" +
        "ORGANIZER:\r\n" +
        "%s" +
        "LOCATION:%s\r\n" +
        "SUMMARY:%s\r\n" +
        "DESCRIPTION:%s\r\n" +
        "CLASS:PUBLIC\r\n" +
        "%s" +
        "DTSTART%s\r\n" +
        "DTEND%s\r\n" +
        "%s" +
        "END:VEVENT\r\n",
        cur.getString(cur.getColumnIndex(accountType)), // account type
        id,
        deleted,
        getAttendees(id),
        eventLocation,
        title,
        description,
        rrule,
        dtstartFormatted,
        dtendFormatted,
        (cur.getInt(cur.getColumnIndex("hasAlarm")) == 1 ? getReminders(id) : ""));
    // Unlike saveEventAsCSV, this method advances the cursor itself.
    cur.moveToNext();

    return data;
  }

  /**
   * Formats the cursor's current row as one CSV line with the 14 columns named by headerCSV, in
   * the same order. It does not advance the cursor, so the caller must move it between rows.
   */
  public String saveEventAsCSV(Cursor cur) {
    String data = "";
    SimpleDateFormat dateFormat = null;
    Calendar calendar = Calendar.getInstance();
    String accountType;
    String dtendFormatted;
    String dtstartFormatted;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      accountType = "_sync_account_type";
    } else {
      accountType = "account_type";
    }

    // get id
    int id = cur.getInt(cur.getColumnIndex("_id"));

    // get format for dtstart
    if (cur.getInt(cur.getColumnIndex("allDay")) == 1)
      dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    else
      dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    // get formatted dtstart
    calendar.setTimeInMillis(cur.getLong(cur.getColumnIndex("dtstart")));
    // Dates use yyyy/MM/dd, with HH:mm:ss added for timed events, in the default time zone.
    dtstartFormatted = dateFormat.format(calendar.getTime());

    // get formatted dtend
    calendar.setTimeInMillis(cur.getLong(cur.getColumnIndex("dtend")));
    dtendFormatted = dateFormat.format(calendar.getTime());

    // DELETED
    String deleted = cur.getInt(cur.getColumnIndex("deleted")) != 0 ? "CANCELLED\r\n" : "";

    // DESCRIPTION
    String description = cur.getString(cur.getColumnIndex("description"));
    if (description != null) {
      description = description.replace("\n", "\\n");
    } else {
      description = "";
    }

    // ATTENDEES
    String attendees = "";
    // Attendees are queried here as in getAttendees but written without the PARTSTAT=, ROLE= and
    // CN= keys, joined by newlines inside one field.
    String where = "event_id = " + id;
    Uri uri = Uri.parse("content://com.android.calendar/attendees");
    Cursor attendeesCursor = activity.getContentResolver().query(uri, null, where, null, null + " COLLATE LOCALIZED ASC");
    attendeesCursor.moveToFirst();
    for (int i = 0; i < attendeesCursor.getCount(); i++) {
      String status = "";
      String role = "";

      // attendeeStatus
      switch (attendeesCursor.getInt(attendeesCursor.getColumnIndex("attendeeStatus"))) {
        case 1:
          status = "ACCEPTED;";
          break;
        case 2:
          status = "DECLINED;";
          break;
        case 3:
          status = "INVITED;";
          break;
        case 4:
          status = "TENTATIVE;";
          break;
        default:
          break;
      }

      // attendeeType
      switch (attendeesCursor.getInt(attendeesCursor.getColumnIndex("attendeeType"))) {
        case 1:
          role = "REQ-PARTICIPANT;";
          break;
        case 2:
          role = "OPT-PARTICIPANT;";
          break;
        default:
          break;
      }

      // line feed
      if (attendees.length() != 0)
        attendees += "\n";

      // with attendee name
      if (attendeesCursor.getString(attendeesCursor.getColumnIndex("attendeeName")) != null) {
        // With a name, status 1 and type 2 produce "ACCEPTED;OPT-PARTICIPANT;name/email".
        attendees += String.format("%s%s%s/%s",
            status,
            role,
            attendeesCursor.getString(attendeesCursor.getColumnIndex("attendeeName")),
            attendeesCursor.getString(attendeesCursor.getColumnIndex("attendeeEmail")));
      } else {
        // == works for the same reason as in getAttendees: both variables hold only literals.
        // Without a name, the role's ';' becomes ':' before the email.
        if ((status == "") && (role == "")) {
          // without status or role
          attendees += String.format("%s",
              attendeesCursor.getString(attendeesCursor.getColumnIndex("attendeeEmail")));
        } else {
          // with status or role
          attendees += String.format("%s%s%s",
              status,
              role.replace(";", ":"),
              attendeesCursor.getString(attendeesCursor.getColumnIndex("attendeeEmail")));
        }
      }

      attendeesCursor.moveToNext();
    }
    // The attendee cursor is closed here, while the event cursor stays open for the caller.
    attendeesCursor.close();

    // put data
    data = String.format("\"%s\",\"%d\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"\n",
        Util.quoteForCSV(cur.getString(cur.getColumnIndex(accountType))), // event location
        id,
        deleted,
        Util.quoteForCSV(attendees),
        Util.quoteForCSV(cur.getString(cur.getColumnIndex("eventLocation")) != null ? cur.getString(cur.getColumnIndex("eventLocation")) : ""), // event location
        Util.quoteForCSV(cur.getString(cur.getColumnIndex("title")) != null ? cur.getString(cur.getColumnIndex("title")) : ""), // event title
        Util.quoteForCSV(description),
        (cur.getInt(cur.getColumnIndex("allDay")) == 1 ? "YES" : "NO"),
        dtstartFormatted,
        dtendFormatted,
        Util.quoteForCSV(cur.getString(cur.getColumnIndex("rrule")) != null ? cur.getString(cur.getColumnIndex("rrule")) : ""),
        Util.quoteForCSV(cur.getString(cur.getColumnIndex("rdate")) != null ? cur.getString(cur.getColumnIndex("rdate")) : ""),
        Util.quoteForCSV(cur.getString(cur.getColumnIndex("exrule")) != null ? cur.getString(cur.getColumnIndex("exrule")) : ""),
        Util.quoteForCSV(cur.getString(cur.getColumnIndex("exdate")) != null ? cur.getString(cur.getColumnIndex("exdate")) : ""));

    // data holds the quoted row: the account type first, then id, cancelled flag, attendees,
    // location, title, description, YES or NO for all-day, start, end and the four recurrence
    // fields.
    return data;
  }

  /**
   * Closes the VCALENDAR block that header opens; saveEvent output goes between the two.
   */
  public String footer() {
    return "END:VCALENDAR\r\n";
  }

  /**
   * Opens the iCalendar document with CRLF line ends, matching the VEVENT lines saveEvent writes.
   */
  public String header() {
    return "BEGIN:VCALENDAR\r\n" +
        "VERSION:2.0\r\n" +
        "PRODID:local\r\n" +
        "METHOD:PUBLISH\r\n";
  }

  /**
   * Names the 14 columns in the order saveEventAsCSV writes them.
   */
  public String headerCSV() {
    return "\"Event location\",\"Event ID\",\"Cancelled\",\"Attendees\",\"Location\",\"Title\",\"Description\",\"Whole day\",\"Start\",\"End\",\"RRule\",\"RDate\",\"Exrule\",\"Exdate\"\n";
  }

}
