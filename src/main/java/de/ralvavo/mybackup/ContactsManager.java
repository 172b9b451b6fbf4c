/*
 * Backs up and restores contacts and contact groups through the Android contacts provider. On
 * export, getPhoneContacts and getPhoneGroups return cursors already on their first row, filtered
 * by MainActivity.accountsToSave, and the save methods turn the current row into a CSV line, a
 * vCard or an XML group element that the header and footer methods frame. On import, the class
 * works through instance fields: readEntry parses one vCard into the vcard fields, which
 * existsEntry, getOverwriteData and writeEntry then use, and readGroup fills the group fields for
 * existsGroup, getOverwriteGroupData and writeGroup. So readEntry or readGroup must run before the
 * methods that depend on them. saveContactAsVCF and saveGroup advance the caller's cursor
 * themselves, while saveContactAsCSV and saveGroupAsCSV leave it where it is.
 */
package de.ralvavo.mybackup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.Base64;

import de.ralvavo.mybackup.util.Logger;
import de.ralvavo.mybackup.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ContactsManager {
	/**
	 * Source of the content resolver, the account manager and the string resources used
	 * throughout.
	 */
	private Activity activity;
	/**
	 * Contact IDs already written by saveContactAsVCF. On ICE_CREAM_SANDWICH and later the contact
	 * query has no GROUP BY, so several raw contacts of one contact arrive as separate rows. A
	 * contact ID found here is then skipped. Only saveContactAsVCF adds to this list.
	 */
	private List<Integer> ids;

	/**
	 * Photo data taken from the PHOTO line, plus every following non-empty line while readEntry is
	 * in photo mode.
	 */
	private String vcardFoto;
	/**
	 * Value of the ENCODING= parameter of the PHOTO line. writeEntry only stores the photo when
	 * this is exactly "BASE64".
	 */
	private String vcardFotoEnc;
	/**
	 * FN value. It becomes the display name and, together with vcardLocation, identifies an
	 * existing raw contact in existsEntry and writeEntry.
	 */
	private String vcardFName;
	/**
	 * N value exactly as read, still separated by semicolons. writeEntry splits it into name
	 * parts.
	 */
	private String vcardName;
	/**
	 * X-LOCATION value, the account name that saveContactAsVCF appends to each exported vCard.
	 */
	private String vcardLocation;
	/**
	 * Each list below gets one entry per matching vCard line and is recreated at the start of
	 * every readEntry call.
	 */
	private ArrayList<String> vcardNote;
	private ArrayList<Info> vcardPhones;
	private ArrayList<Info> vcardFaxes;
	private ArrayList<Info> vcardEMails;
	private ArrayList<Info> vcardIm;
	private ArrayList<Info> vcardAddrs;
	private ArrayList<String> vcardBirthday;
	private ArrayList<String> vcardRole;
	private ArrayList<String> vcardOrganisation;
	private ArrayList<String> vcardUrl;
	private ArrayList<String> vcardCustom;
	/**
	 * Filled by readGroup from the XML attributes. A missing attribute reads as an empty string,
	 * which getOverwriteGroupData relies on.
	 */
	private String groupTitle;
	private String groupNotes;
	private ArrayList<String> groupContacts;

	/**
	 * One vCard property: type holds the parameter text before the first ':' (for example "HOME"
	 * or "WORK;VOICE") and value holds the text after it.
	 */
	private class Info {
		public String value;
		public String type;
	}

	/*- ***********************************************************************
	 * Constructors
	 ************************************************************************/
	
	public ContactsManager(Activity act) {
		activity = act;
		ids = new ArrayList<Integer>();
	}

	/*- ***********************************************************************
	 * Public methods
	 ************************************************************************/
	public Cursor getPhoneContacts() {
		// Keeps deleted raw contacts out. The clauses added below narrow the result by account
		// type.
		String where = "deleted = 0";
		
		// accountsToSave selects the accounts: 2 keeps phone, SIM and the local account, 0 keeps
		// phone and local, 1 keeps SIM only. Any other value adds no account clause. Rows without
		// an account type pass in every case.
		if (MainActivity.accountsToSave == 2)
			where += " AND (account_type IN ('vnd.sec.contact.phone', 'vnd.sec.contact.sim', 'com.fjsoft.mylocalaccount') OR account_type IS NULL)";
		else if (MainActivity.accountsToSave == 0)
			where += " AND (account_type IN ('vnd.sec.contact.phone', 'com.fjsoft.mylocalaccount') OR account_type IS NULL)";
		else if (MainActivity.accountsToSave == 1)
			where += " AND (account_type = 'vnd.sec.contact.sim' OR account_type IS NULL)";
		/// GROUP BY not supported by ICS
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			where += ") GROUP BY (contact_id"; /// closes the provider's parenthesis to append a GROUP BY
		else
			Logger.debug("Android ICS detected. Can't use GROUP BY");

		// The three projected columns are the ones saveContactAsCSV and saveContactAsVCF read by
		// name from the current row.
		Cursor res = activity.getContentResolver().query(
			ContactsContract.RawContacts.CONTENT_URI, new String[] {
				ContactsContract.RawContacts.CONTACT_ID,
				ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.ACCOUNT_NAME
			}, where, null,
			"null COLLATE LOCALIZED ASC");
		// The cursor is left on its first row, because the save methods read the current row
		// before moving. For an empty result moveToFirst returns false and the cursor is on no
		// row, so callers have to check getCount first.
		res.moveToFirst();
		return res;
	}

	/**
	 * Returns non-deleted, visible groups with the same account filter as getPhoneContacts. No
	 * GROUP BY is needed here, because every group row is distinct.
	 */
	public Cursor getPhoneGroups() {
		String where = "deleted = 0 AND group_visible = 1";

		if (MainActivity.accountsToSave == 2)
			where += " AND (account_type IN ('vnd.sec.contact.phone', 'vnd.sec.contact.sim', 'com.fjsoft.mylocalaccount') OR account_type IS NULL)";
		else if (MainActivity.accountsToSave == 0)
			where += " AND (account_type IN ('vnd.sec.contact.phone', 'com.fjsoft.mylocalaccount') OR account_type IS NULL)";
		else if (MainActivity.accountsToSave == 1)
			where += " AND (account_type = 'vnd.sec.contact.sim' OR account_type IS NULL)";

		// saveGroup and saveGroupAsCSV read _ID, TITLE and NOTES from the current row of this
		// cursor.
		Cursor res = activity.getContentResolver().query(
			ContactsContract.Groups.CONTENT_URI,
			new String[] {
				ContactsContract.Groups._ID,
				ContactsContract.Groups.TITLE,
				ContactsContract.Groups.NOTES
			}, where, null,
			"null COLLATE LOCALIZED ASC");
		res.moveToFirst();
		return res;
	}

	/**
	 * Builds one CSV line in the column order of headerContactCSV from the cursor's current row,
	 * without moving the cursor. It returns "" when the contact was already exported or has no
	 * data rows.
	 */
	public String saveContactAsCSV(Cursor cursor) {
		String res = "";
		// Column that every detail query filters on. It becomes RAW_CONTACT_ID when the lookup
		// below falls back to the raw contact's _ID.
		String col = ContactsContract.Data.CONTACT_ID;
		int contactID = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
		int ID = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
		String accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
		// An empty or missing account name is replaced by the phone account type string, so the
		// first CSV column is never empty.
		if (accountName == null || (accountName != null && accountName.length() == 0))
			accountName = "vnd.sec.contact.phone";

		Logger.debug(String.format("Importing contact ID %d (_ID %d)", contactID, ID));
		// Duplicate check for the GROUP BY-less query. Before ICE_CREAM_SANDWICH the query itself
		// returns one row per contact, so the check is not needed there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && ids.contains(contactID)) {
			Logger.debug("Contact already exported. Ignoring...");
			return res;
		}

		Cursor rcursor = activity.getContentResolver().query(
			ContactsContract.Data.CONTENT_URI, null,
			ContactsContract.Data.CONTACT_ID + " = ?",
			new String[] { String.valueOf(contactID) },
			"null COLLATE LOCALIZED ASC");
		// Data rows are looked up by contact ID first. If there are none, the lookup is retried by
		// the raw contact's _ID.
		if (rcursor.getCount() > 0) {
			rcursor.moveToFirst();
			// the detail queries below filter by CONTACT_ID
			ID = contactID;
		} else {
			Logger.debug(String.format("No contact data available for CONTACT_ID %d. Trying with _ID %d", contactID, ID));
			rcursor.close();
			rcursor = activity.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + " = ?",
				new String[] { String.valueOf(ID) },
				"null COLLATE LOCALIZED ASC");
			// From here on, every detail query filters on Data.RAW_CONTACT_ID with the _ID value
			// instead of on CONTACT_ID.
			col = ContactsContract.Data.RAW_CONTACT_ID;
		}
		// rcursor is non-empty only if one of the two lookups found data rows. Otherwise no CSV
		// line is built and "" is returned.
		if (rcursor.getCount() > 0) {
			rcursor.moveToFirst();

			/* Get all addresses */
			String addr = "";
			// Postal rows are picked out of the Data table by MIMETYPE, because Data.CONTENT_URI
			// holds every kind of row.
			Cursor curAddr = activity.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, null,
					col + " = ? AND " +
					ContactsContract.Data.MIMETYPE + " = ?",
					new String[] { String.valueOf(ID), StructuredPostal.CONTENT_ITEM_TYPE }, 
					null);
			while (curAddr.moveToNext()) {
				String street = curAddr.getString(curAddr.getColumnIndex(StructuredPostal.STREET));
				String city = curAddr.getString(curAddr.getColumnIndex(StructuredPostal.CITY));
				String region = curAddr.getString(curAddr.getColumnIndex(StructuredPostal.REGION));
				String postcode = curAddr.getString(curAddr.getColumnIndex(StructuredPostal.POSTCODE));
				String country = curAddr.getString(curAddr.getColumnIndex(StructuredPostal.COUNTRY));

				int postalType = curAddr.getInt(curAddr.getColumnIndex(StructuredPostal.TYPE));
				String addrType;

				// Home, work and other get fixed labels. Every other type, including a custom one,
				// uses the row's LABEL text.
				switch (postalType) {
				case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
					addrType = "Home";
					break;
				case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
					addrType = "Work";
					break;
				case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
					addrType = "Other";
					break;
				default:
					addrType = curAddr.getString(curAddr.getColumnIndex(StructuredPostal.LABEL));
					break;
				}
				// Entries are joined by "\n" with no leading separator, so one address gives
				// exactly one line inside the CSV field.
				if (addr.length() != 0)
					addr += "\n";
				// For example a home row gives "Home: Main St 12345 Town Region Country". A null
				// part is printed as the text "null" by String.format.
				addr += String.format("%s: %s %s %s %s %s", addrType, street, postcode, city, region, country);
			}
			curAddr.close();

			/* Get all phones */
			String phones = "";
			// Phone.CONTENT_URI contains only phone rows, so unlike the address and note queries
			// this one needs no MIMETYPE filter.
			Cursor curPhone = activity.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					col + " = ?",
					new String[] { String.valueOf(ID) }, 
					null);
			while (curPhone.moveToNext()) {
				int phType = curPhone.getInt(curPhone.getColumnIndex(CommonDataKinds.Phone.TYPE));
				String phLabel;

				// Known phone types map to fixed English labels. The default branch uses the row's
				// own LABEL, which may be null for an unlisted type.
				switch (phType) {
				case Phone.TYPE_HOME:
					phLabel = "Home";
					break;
				case Phone.TYPE_MOBILE:
					phLabel = "Mobile";
					break;
				case Phone.TYPE_WORK:
					phLabel = "Work";
					break;
				case Phone.TYPE_FAX_WORK:
					phLabel = "Fax work";
					break;
				case Phone.TYPE_FAX_HOME:
					phLabel = "Fax home";
					break;
				case Phone.TYPE_PAGER:
					phLabel = "Pager";
					break;
				case Phone.TYPE_OTHER:
					phLabel = "Other";
					break;
				case Phone.TYPE_CALLBACK:
					phLabel = "Callback";
					break;
				case Phone.TYPE_CAR:
					phLabel = "Car";
					break;
				case Phone.TYPE_COMPANY_MAIN:
					phLabel = "Company main";
					break;
				case Phone.TYPE_ISDN:
					phLabel = "ISDN";
					break;
				case Phone.TYPE_MAIN:
					phLabel = "Main";
					break;
				case Phone.TYPE_OTHER_FAX:
					phLabel = "Fax other";
					break;
				case Phone.TYPE_RADIO:
					phLabel = "Radio";
					break;
				case Phone.TYPE_TELEX:
					phLabel = "Telex";
					break;
				case Phone.TYPE_TTY_TDD:
					phLabel = "TTY TDD";
					break;
				case Phone.TYPE_WORK_MOBILE:
					phLabel = "Mobile work";
					break;
				case Phone.TYPE_WORK_PAGER:
					phLabel = "Pager work";
					break;
				case Phone.TYPE_ASSISTANT:
					phLabel = "Assistant";
					break;
				case Phone.TYPE_MMS:
					phLabel = "MMS";
					break;
				default:
					phLabel = curPhone.getString(curPhone.getColumnIndex(CommonDataKinds.Phone.LABEL));
					break;
				}

				String phNum = curPhone.getString(curPhone.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				// Empty numbers are skipped and add no line.
				if (phNum.length() != 0) {
					if (phones.length() != 0)
						phones += "\n";
					phones += String.format("%s: %s", phLabel, phNum);
				}
			}
			curPhone.close();

			/* Get all emails */
			String emails = "";
			// Email.CONTENT_URI holds only email rows. The address itself is in Email.DATA.
			Cursor curEMail = activity.getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
					col + " = ?",
					new String[] { String.valueOf(ID) }, 
					null);
			while (curEMail.moveToNext()) {
				String email = curEMail.getString(
						curEMail.getColumnIndex(
								ContactsContract.CommonDataKinds.Email.DATA
						)
				);
				int type = curEMail.getInt(
						curEMail.getColumnIndex(
								ContactsContract.CommonDataKinds.Email.TYPE
						)
				);
				String mailType = "";
				switch (type) {
				case Email.TYPE_HOME:
					mailType = "Home";
					break;
				case Email.TYPE_MOBILE:
					mailType = "Mobile";
					break;
				case Email.TYPE_WORK:
					mailType = "Work";
					break;
				case Email.TYPE_OTHER:
					mailType = "Other";
					break;
				default:
					mailType = curEMail.getString(
							curEMail.getColumnIndex(
									ContactsContract.CommonDataKinds.Email.LABEL
							)
					);
				break;
				}

				if (email.length() != 0) {
					if (emails.length() != 0)
						emails += "\n";
					emails += String.format("%s: %s", mailType, email);
				}
			}
			curEMail.close();

			/* get notes */
			String note = "";
			// Only the first note row is used. Further note rows of the contact are ignored.
			Cursor curNote = activity.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, null,
					col + " = ? AND " +
					ContactsContract.Data.MIMETYPE + " = ?",
					new String[] { String.valueOf(ID), Note.CONTENT_ITEM_TYPE }, 
					null);
			if (curNote.moveToFirst())
				note = curNote.getString(curNote.getColumnIndex(Note.NOTE));
			curNote.close();
		
			// Prefix and suffix come from the contact's name row, the name from the first row of
			// rcursor. A null value becomes "" before quoting.
			String prefix = "";
			String suffix = "";
			// Scans every data row for the structured-name row. If there are several, the last one
			// read sets prefix and suffix.
			for (boolean more = rcursor.moveToFirst(); more; more = rcursor.moveToNext()) {
				if (StructuredName.CONTENT_ITEM_TYPE.equals(rcursor.getString(rcursor.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
					prefix = rcursor.getString(rcursor.getColumnIndex(StructuredName.PREFIX)) != null ? rcursor.getString(rcursor.getColumnIndex(StructuredName.PREFIX)) : "";
					suffix = rcursor.getString(rcursor.getColumnIndex(StructuredName.SUFFIX)) != null ? rcursor.getString(rcursor.getColumnIndex(StructuredName.SUFFIX)) : "";
				}
			}
			// Returns to the first row, because the name column below is read from the current row
			// after the scan has moved past it.
			rcursor.moveToFirst();
			// Eight quoted fields in the order of headerContactCSV. Multi-line fields such as
			// addresses keep their "\n" separators inside the quotes.
			res = String.format("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"\n",
				Util.quoteForCSV(accountName),
				Util.quoteForCSV(prefix),
				Util.quoteForCSV(rcursor.getString(rcursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_PRIMARY)) != null ? rcursor.getString(rcursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_PRIMARY)) : ""),
				Util.quoteForCSV(suffix),
				Util.quoteForCSV(note),
				Util.quoteForCSV(addr),
				Util.quoteForCSV(phones),
				Util.quoteForCSV(emails)
				
			);
		} else
			Logger.debug(String.format("No contact data available for ID %d. Ignoring", contactID));
		// rcursor is closed on both paths: after a line was built and after the "no data" log.
		rcursor.close();
		return res;
	}

	/**
	 * Reads the contact's vCard from the provider and returns it with an X-LOCATION line added.
	 * Unlike saveContactAsCSV, it advances the caller's cursor by one row before each normal
	 * return, so the caller must not call moveToNext itself.
	 */
	public String saveContactAsVCF(Cursor cursor) throws IOException {
		String res = "";
		int contactID = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
		int ID = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
		String accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
		if (accountName == null || (accountName != null && accountName.length() == 0))
			accountName = "vnd.sec.contact.phone";

		Logger.debug(String.format("Importing contact ID %d (_ID %d)", contactID, ID));
		// The same duplicate rule as saveContactAsCSV. The cursor is still advanced here, so the
		// skipped row is consumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && ids.contains(contactID)) {
			Logger.debug("Contact already exported. Ignoring...");
			cursor.moveToNext();
			return res;
		}

		// The lookup key comes from the contact's first phone row, else from the first phone row of
		// the raw contact. A contact with no phone row is not exported.
		Cursor curPhone = activity.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[] { String.valueOf(contactID) }, 
				"null COLLATE LOCALIZED ASC");
		if (curPhone.getCount() > 0)
			curPhone.moveToFirst();
		else {
			Logger.debug(String.format("No contact data available for CONTACT_ID %d. Trying with _ID %d", contactID, ID));
			curPhone.close();
			curPhone = activity.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?",
				new String[] { String.valueOf(ID) }, 
				"null COLLATE LOCALIZED ASC");
		}
		// Only a contact with at least one phone row gets a lookup key and so a vCard. All others
		// log and return "".
		if (curPhone.getCount() > 0) {
			curPhone.moveToFirst();

			// The lookup key of the phone row identifies the whole aggregated contact, so the
			// vCard covers all of its raw contacts.
			String key =
				curPhone.getString(
					curPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
			// Appending the lookup key to CONTENT_VCARD_URI gives the provider's vCard export for
			// that single contact.
			Uri uri = Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_VCARD_URI, key);
			AssetFileDescriptor fd =
				activity.getContentResolver().openAssetFileDescriptor(uri, "r");
			FileInputStream fis = fd.createInputStream();
			// The size only sets the buffer: the declared length if known, else the file length,
			// else 65535. For example, a declared length of 1200 gives a 1200-byte buffer, and the
			// read loop below still reads until the stream ends.
			long size = -1;
			if (fd.getDeclaredLength() == -1) {
				if (fd.getLength() == -1) {
					size = 65535;
					Logger.debug(String.format("Unknown asset lenght for ID %d. Using 65535", contactID));
				}
				else
					size = fd.getLength();
			} else
				size = fd.getDeclaredLength();
			byte[] buf = new byte[(int) size];
			// A read may return less than there is (a pipe, a length that is not known): read to
			// the end.
			ByteArrayOutputStream vcard = new ByteArrayOutputStream();
			int bytesRead;
			while ((bytesRead = fis.read(buf)) > 0)
				vcard.write(buf, 0, bytesRead);
			// The collected bytes are turned into text with the platform's default charset.
			res = vcard.toString();
			if (res.length() == 0)
				Logger.debug(String.format("No VCF data available for ID %d. Ignoring", contactID));

			// The phone cursor, the stream and the descriptor are all closed before the text is
			// changed and returned.
			curPhone.close();
			fis.close();
			fd.close();

			// Puts "X-LOCATION: <account>" before every END:VCARD. readEntry later drops the
			// 11-character prefix and trims, so "X-LOCATION: Phone" reads back as "Phone".
			res = res.replace("END:VCARD", String.format("X-LOCATION: %s\nEND:VCARD", accountName));
			// Recorded only after a vCard was actually produced, so a contact without phone rows
			// can still be tried through another raw contact row.
			ids.add(contactID);
		} else {
			curPhone.close();
			Logger.debug(String.format("No contact data available for ID %d. Ignoring", contactID));
		}
		cursor.moveToNext();
		return res;
	}

	/**
	 * Builds one CSV line for the group in the cursor's current row and does not move the cursor.
	 * Members are listed by display name.
	 */
	public String saveGroupAsCSV(Cursor cursor) {
		int groupID = cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups._ID));
		// Finds data rows whose GROUP_ROW_ID equals this group's _ID, that is, the group's
		// membership rows.
		Cursor persons = activity.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] {
					ContactsContract.Data._ID,
					ContactsContract.Data.DISPLAY_NAME_PRIMARY
				},
				ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "= ?",
				new String[] { String.valueOf(groupID) },
				"null COLLATE LOCALIZED ASC"
		);
		persons.moveToFirst();
		String members = "";
		// Each display name is wrapped in double quotes, and the names are joined by commas, for
		// example "Ann","Bob".
		for (int idx = 0; idx < persons.getCount(); idx++) {
			String name = String.format("\"%s\"", persons.getString(persons.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_PRIMARY)));
			if (members.length() != 0)
				members += ",";
			members += name;
			persons.moveToNext();
		}
		persons.close();

		// ID, title and notes are each quoted. The member list goes through quoteForCSV and is
		// placed in the fourth column without surrounding quotes. Null notes become "".
		return String.format("\"%d\",\"%s\",\"%s\",%s\n",
				groupID, 
				Util.quoteForCSV(cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE))), 
				Util.quoteForCSV(cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.NOTES)) != null ? cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.NOTES)) : ""), 
				Util.quoteForCSV(members)
		);
	}

	/**
	 * Builds one <group> XML element with a <contact> child per member and then advances the
	 * caller's cursor. The output belongs between header() and footer().
	 */
	public String saveGroup(Cursor cursor) {
		int groupID = cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups._ID));
		Cursor persons = activity.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] {
					ContactsContract.Data._ID,
					ContactsContract.Data.DISPLAY_NAME_PRIMARY
				},
				ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "= ?",
				new String[] { String.valueOf(groupID) },
				"null COLLATE LOCALIZED ASC"
		);
		persons.moveToFirst();
		String members = "";
		for (int idx = 0; idx < persons.getCount(); idx++) {
			String name = persons.getString(persons.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_PRIMARY));
			// "&" is replaced first. Otherwise the "&" produced by "&quot;" and "&lt;" would be
			// escaped a second time. For example, a&"b becomes a&amp;&quot;b.
			name = name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
			// Each member line carries the membership data row's _ID and the escaped display name.
			// readGroup reads back only the person attribute.
			members += String.format("    <contact _id=\"%d\" person=\"%s\" />\n",
				persons.getInt(persons.getColumnIndex(ContactsContract.Data._ID)), 
				name);
			persons.moveToNext();
		}
		persons.close();

		// The title gets the same escaping as the member names, so a quote in the title cannot end
		// the XML attribute early.
		String title = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
		title = title.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
		String notes = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.NOTES));
		// Notes may be null in the provider. They are escaped only when present and written as an
		// empty attribute otherwise.
		if (notes != null)
			notes = notes.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
		// For example "  <group _id=\"7\" title=\"Family\" notes=\"\">\n" followed by the member
		// lines and "  </group>\n".
		String res = String.format("  <group _id=\"%d\" title=\"%s\" notes=\"%s\">\n%s  </group>\n",
				groupID, 
				title, 
				notes != null ? notes : "", 
				members
		);

		// Advancing here, unlike saveGroupAsCSV, means the caller loops only by calling this
		// method.
		cursor.moveToNext();
		return res;
	}

	/**
	 * XML declaration plus the opening <groups> tag. footer() closes it after all saveGroup
	 * elements.
	 */
	public String header() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<groups>\n"; 
	}

	/**
	 * Column order matches the fields written by saveGroupAsCSV.
	 */
	public String headerGroupCSV() {
		return "\"ID\",\"Group name\",\"Notes\",\"Persons\"\n";
	}

	/**
	 * Column order matches the eight fields written by saveContactAsCSV.
	 */
	public String headerContactCSV() {
		return "\"Account name\",\"Prefix\",\"Name\",\"Suffix\",\"Notes\",\"Addresses\",\"Phones\",\"E-Mails\"\n";
	}

	public String footer()
	{
		return "</groups>\n";
	}

	/**
	 * Looks up the contact owning a phone number and returns its display name, or "" when nothing
	 * matches.
	 */
	public String getContactDisplayNameByNumber(String number) {
		// The number is URI-encoded, so characters such as '+' or '#' stay inside the path
		// segment.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String name = "";

		Cursor contactLookup = activity.getContentResolver().query(uri, new String[] {BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		try {
			// Only the first match is used. A null cursor or no rows leaves name as "". The
			// finally block closes the cursor in every case.
			if (contactLookup !=null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_PRIMARY));
			}
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}
		return name;
	}

	/**
	 * Stores the title, the notes and every person attribute of the <contact> descendants into the
	 * group fields for the later group methods. getAttribute returns "" for a missing attribute,
	 * so the fields are never null.
	 */
	public void readGroup(Element group) {
		groupTitle = group.getAttribute("title");
		groupNotes = group.getAttribute("notes");

		// getElementsByTagName searches all descendants, not only direct children.
		NodeList contactNodes = group.getElementsByTagName("contact");
		groupContacts = new ArrayList<String>(); 
		for (int idx = 0; idx < contactNodes.getLength(); idx++) {
			Element contact = (Element) contactNodes.item(idx);
			groupContacts.add(contact.getAttribute("person"));
		}

		Logger.debug(String.format("title: [%s] - notes: [%s]", groupTitle, groupNotes));
		for (int idx = 0; idx < groupContacts.size(); idx++)
			Logger.debug(String.format("  person: [%s]", groupContacts.get(idx)));
	}

	/**
	 * For example title "Family" with notes "close" gives "Family (close)". Empty notes give just
	 * "Family".
	 */
	public String getOverwriteGroupData() {
		return groupNotes.length() != 0 ? String.format("%s (%s)", groupTitle, groupNotes) : groupTitle; 
	}
	
	/**
	 * True when any visible, non-deleted group of any account has exactly the title read by
	 * readGroup.
	 */
	public boolean existsGroup() {
		Cursor rcursor = activity.getContentResolver().query(
			ContactsContract.Groups.CONTENT_URI,
			null,
			"title = ? AND deleted = 0 AND group_visible = 1",
			new String[] {
				this.groupTitle
			},
			"null COLLATE LOCALIZED ASC"
		);
		
		boolean res = rcursor.getCount() != 0;
		rcursor.close();
		
		return res;
	}
	
	/**
	 * Returns the _ID of the first contact that the provider's name filter matches for the trimmed
	 * name, or -1 when none does.
	 */
	public int getContactIdByName(String personName) {
		Cursor cursor = null;
		int personId = -1;
		
		// DISPLAY_NAME
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(personName.trim()));
		cursor = activity.getContentResolver().query(uri, new String[] {BaseColumns._ID }, null, null, null);
		
		// The loop body runs at most once: it reads the first row and breaks.
		while (cursor.moveToNext()) {
			String id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
			personId = Integer.parseInt(id);
			break;
		}
		cursor.close();
		
		return personId;
	}
	
	/**
	 * Returns the _ID of the first raw contact of the contact, or -1 when there is none.
	 */
	private int getRawContactId(int contactId) {
		int rawContactId = -1;
		Cursor cursor = activity.getContentResolver().query(
			ContactsContract.RawContacts.CONTENT_URI,
			new String[] { ContactsContract.RawContacts._ID },
			ContactsContract.RawContacts.CONTACT_ID + " = ?",
			new String[] { String.valueOf(contactId) },
			null);
		// When no contact was found, contactId is -1, no raw contact has that ID, and -1 is
		// returned, which writeGroup checks for.
		if (cursor.moveToFirst())
			rawContactId = cursor.getInt(0);
		cursor.close();
		return rawContactId;
	}
	
	/**
	 * True when the raw contact already has a membership row for the group.
	 */
	private boolean existsContactInGroup(int rawContactId, int groupId) {
		Cursor rcursor = activity.getContentResolver().query(
			ContactsContract.Data.CONTENT_URI, 
			null,
			ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
			new String[] {
					String.valueOf(rawContactId), String.valueOf(groupId), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
			},
			"null COLLATE LOCALIZED ASC"
		);
		boolean res = rcursor.getCount() != 0;
		rcursor.close();
		
		return res;
	}
	
	/**
	 * Creates the group read by readGroup, or updates it by title, and then adds each named
	 * member. It returns true on an empty member list once the group write succeeded; with members
	 * it returns true only if at least one membership was inserted or updated.
	 */
	public boolean writeGroup(boolean overwriteEntry) {
		boolean res = false;
		boolean result;
		ContentValues values = new ContentValues();
		ContentValues valuesMember = new ContentValues();
		
		// Deleted and visible are set explicitly, so the group matches the filters used by
		// existsGroup and by the ID lookup below.
		values.put(ContactsContract.Groups.TITLE, this.groupTitle);
		values.put(ContactsContract.Groups.NOTES, this.groupNotes);
		values.put(ContactsContract.Groups.DELETED, 0);
		values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
				
		// Overwriting counts as success only if exactly one group has the title. With zero or
		// several matches res stays false and no members are added.
		if (overwriteEntry) {
			res = activity.getContentResolver().update(ContactsContract.Groups.CONTENT_URI, values, ContactsContract.Groups.TITLE +" = ?", new String[] { groupTitle }) == 1;
		} else {
			res = activity.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values) != null; 
		}
		
		if (res) {
			// get the group id of the new group
			Cursor rcursor = activity.getContentResolver().query(
					ContactsContract.Groups.CONTENT_URI, 
					new String[] { ContactsContract.Groups._ID},
					ContactsContract.Groups.TITLE +
					" = ? " +
					"AND deleted = " + 0 + " " +
					"AND group_visible = " + 1, 
					new String[] { groupTitle },
					"null COLLATE LOCALIZED ASC"
			);
			
			// get the new generated group id to add the person to that
			rcursor.moveToFirst();
			// The group is found again by title, because neither update nor insert hands back the
			// row ID here. If several groups share the title, the first row returned is used.
			int groupId = rcursor.getInt(rcursor.getColumnIndex(ContactsContract.Groups._ID));
			rcursor.close();
			
			// A group without members counts as success as soon as the group row is written.
			if (groupContacts.size() == 0) {
				
				res = true;
				
			} else {
				
				// For example three names, two not found and one inserted, give true. If all three
				// are not found, the result is false.
				res = false;
				for( int idx = 0 ; idx < groupContacts.size() ; idx++ ) {
					
					// add contact to group: the membership row belongs to the contact's raw contact
					int rawContactId = getRawContactId(getContactIdByName(groupContacts.get(idx)));
					// -1 means no contact with that name was found.
					if (rawContactId != -1) {
						
						valuesMember.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactId);
						valuesMember.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
						valuesMember.put(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
						
						// An existing membership is updated with the same values, so running the
						// restore twice does not add a duplicate row.
						if (existsContactInGroup(rawContactId, groupId)) {

							// update group information
							result = activity.getContentResolver().update(ContactsContract.Data.CONTENT_URI, valuesMember, ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[] { String.valueOf(rawContactId), String.valueOf(groupId), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE }) == 1;
							
						} else {
							
							// insert group information to person
							result = activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, valuesMember) != null;
						
						}
						if (result) res = true;
						
						// Cleared so that the next member starts with no values from this one.
						valuesMember.clear();
					}
				}
				
			}
		}
			
		return res;
	}

	/**
	 * Reads lines up to and including END:VCARD or until the stream ends, and fills the vcard
	 * fields for one contact. The reader then stands after that card, so repeated calls read the
	 * following cards one by one.
	 */
	public void readEntry(LineNumberReader fin) throws IOException {
		// Every field is reset first, so nothing from the previous card carries over into this
		// one.
		vcardPhones = new ArrayList<Info>();
		vcardFaxes = new ArrayList<Info>();
		vcardEMails = new ArrayList<Info>();
		vcardAddrs = new ArrayList<Info>();
		vcardCustom = new ArrayList<String>();
		vcardBirthday = new ArrayList<String>();
		vcardRole = new ArrayList<String>();
		vcardOrganisation = new ArrayList<String>();
		vcardUrl = new ArrayList<String>();
		vcardNote = new ArrayList<String>();
		vcardIm = new ArrayList<Info>();
		vcardFName = "";
		vcardName = "";
		vcardFotoEnc = "";
		vcardFoto = "";
		vcardLocation = "";
		boolean nextPhoto = false;
		boolean done = false;
		// Every prefix test below runs on each line independently, with no else. The prefixes are
		// distinct enough that a line fills at most one field.
		while (!done) {
			String line = fin.readLine();
			if (line == null) done = true;
			else {
				// In photo mode every non-empty line is trimmed and appended to the photo data.
				// The first empty line ends photo mode.
				if (nextPhoto) {
					if (line.length() == 0) {
						nextPhoto = false;
					} else
						vcardFoto += line.trim();
				} else {
					// substring drops the property name and its separator. For example
					// "BDAY:1980-05-01" stores "1980-05-01".
					if (line.startsWith("BDAY:"))
						vcardBirthday.add(line.substring(5).trim());
					if (line.startsWith("TITLE:"))
						vcardRole.add(line.substring(6).trim());
					// A ';' after the name means parameters follow, such as
					// "CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:...". That text is passed to
					// decode.
					if (line.startsWith("TITLE;"))
						vcardRole.add(decode(line.substring(6).trim()));
					if (line.startsWith("N:"))
						vcardName=line.substring(2).trim();
					if (line.startsWith("N;"))
						vcardName = decode(line.substring(2).trim());
					if (line.startsWith("FN:"))
						vcardFName= line.substring(3).trim();
					if (line.startsWith("FN;"))
						vcardFName = decode(line.substring(3).trim());
					// substring(4) drops "TEL;". For example "TEL;CELL:123" gives type "CELL" and
					// value "123".
					if (line.startsWith("TEL")) {
						Info info = new Info();
						String tmp = line.substring(4).trim();
						info.type = tmp.substring(0, tmp.indexOf(':'));
						info.value = tmp.substring(tmp.indexOf(':') + 1);
						// A type containing FAX goes to the fax list with only the part before the
						// first ';'. For example "WORK;FAX" becomes "WORK".
						if (info.type.contains("FAX")) {
							// "FAX" alone has no type before it
							info.type = info.type.contains(";") ? info.type.substring(0, info.type.indexOf(';')) : "";
							vcardFaxes.add(info);
						} else vcardPhones.add(info);
					}
					if (line.startsWith("FAX")) {
						Info info = new Info();
						String tmp = line.substring(4).trim();
						info.type = tmp.substring(0, tmp.indexOf(':'));
						info.value = tmp.substring(tmp.indexOf(':') + 1);
						vcardFaxes.add(info);
					}
					if (line.startsWith("EMAIL")) {
						Info info = new Info();
						String tmp = line.substring(6).trim();
						info.type = tmp.substring(0, tmp.indexOf(':'));
						info.value = tmp.substring(tmp.indexOf(':') + 1);
						vcardEMails.add(info);
					}
					// For example "ADR;HOME:;;Main St;Town;;12345;Land" gives type "HOME" and
					// value ";;Main St;Town;;12345;Land". writeEntry later splits that value on
					// ';'.
					if (line.startsWith("ADR")) {
						Info info = new Info();
						String tmp = line.substring(4).trim();

						String type = tmp.substring(0, tmp.indexOf(':'));
						String value = tmp.substring(tmp.indexOf(':') + 1);

						// With charset parameters, such as
						// "HOME;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE", only "HOME" is kept as
						// the type. The rest is joined back with the value and decoded.
						if (type.contains(";")) {
							info.type = type.substring(0, type.indexOf(';'));
							value = decode(type.substring(type.indexOf(';') + 1) + ":" + value);
							info.value = value;
						} else {
							info.type = type;
							info.value = value;
						}
						vcardAddrs.add(info);
					}
					// The full value is kept. writeEntry splits it into kind and fields later.
					if (line.startsWith("X-ANDROID-CUSTOM:")) {
						String tmp=line.substring(17).trim();
						vcardCustom.add(tmp);
					}
					if (line.startsWith("ORG:")) {
						String tmp=line.substring(4).trim();
						vcardOrganisation.add(tmp);
					}
					if (line.startsWith("ORG;")) {
						String tmp=line.substring(4).trim();
						vcardOrganisation.add(decode(tmp));
					}
					if (line.startsWith("URL:")) {
						String tmp=line.substring(4).trim();
						vcardUrl.add(tmp);
					}
					// For example "PHOTO;ENCODING=BASE64;JPEG:DATA" stores "DATA" as the first
					// photo chunk and "BASE64" as the encoding, and switches to photo mode for the
					// continuation lines.
					if (line.startsWith("PHOTO;")) {
						String tmp = line.substring(6).trim();
						vcardFoto = tmp.substring(tmp.indexOf(':') + 1);
						tmp = tmp.substring(0, tmp.indexOf(':'));
						// Expects two parameters separated by ';'. ENCODING= may be either the
						// first or the second one.
						String firstParam=tmp.substring(0, tmp.indexOf(';'));
						String secondParam=tmp.substring(tmp.indexOf(';') + 1);
						if (firstParam.startsWith("ENCODING="))
							vcardFotoEnc=firstParam.substring(9);
						if (secondParam.startsWith("ENCODING="))
							vcardFotoEnc=secondParam.substring(9);
						// Continuation lines are collected only when an encoding was given.
						if (vcardFotoEnc.length() != 0)
							nextPhoto = true;
					}
					if (line.startsWith("NOTE:")) {
						String tmp=line.substring(5).trim();
						vcardNote.add(tmp);
					}
					if (line.startsWith("NOTE;")) {
						String tmp=line.substring(5).trim();
						vcardNote.add(decode(tmp));
					}
					if (line.startsWith("X-ICQ:")) {
						Info info = new Info();
						info.value = line.substring(6).trim();
						info.type = "ICQ";
						vcardIm.add(info);
					}
					if (line.startsWith("X-QQ:")) {
						Info info = new Info();
						info.value = line.substring(5).trim();
						info.type = "QQ";
						vcardIm.add(info);
					}
					if (line.startsWith("X-AIM:")) {
						Info info = new Info();
						info.value = line.substring(6).trim();
						info.type = "AIM";
						vcardIm.add(info);
					}
					if (line.startsWith("X-MSN:")) {
						Info info = new Info();
						info.value = line.substring(6).trim();
						info.type = "MSN";
						vcardIm.add(info);
					}
					if (line.startsWith("X-JABBER:")) {
						Info info = new Info();
						info.value = line.substring(9).trim();
						info.type = "JABBER";
						vcardIm.add(info);
					}
					if (line.startsWith("X-YAHOO:")) {
						Info info = new Info();
						info.value = line.substring(8).trim();
						info.type = "YAHOO";
						vcardIm.add(info);
					}
					if (line.startsWith("X-GOOGLE-TALK:")) {
						Info info = new Info();
						info.value = line.substring(14).trim();
						info.type = "GOOGLETALK";
						vcardIm.add(info);
					}
					if (line.startsWith("X-SKYPE-USERNAME:")) {
						Info info = new Info();
						info.value = line.substring(17).trim();
						info.type = "SKYPE";
						vcardIm.add(info);
					}
					if (line.startsWith("X-SKYPE:")) {
						Info info = new Info();
						info.value = line.substring(8).trim();
						info.type = "SKYPE";
						vcardIm.add(info);
					}
					// The value saveContactAsVCF added. existsEntry and writeEntry use it as the
					// account name.
					if (line.startsWith("X-LOCATION:")) {
						vcardLocation = line.substring(11).trim();
					}
					
					// Only an exact END:VCARD line ends the card. Whatever follows in the reader
					// is left for the next call.
					if (line.compareTo("END:VCARD") == 0)
						done = true;
				}
			}
		}
		
		// Used only for the log line. An empty list shows as "".
		String firstPhone = vcardPhones.size() != 0 ? vcardPhones.get(0).value : "";
		String firstMail = vcardEMails.size() != 0 ? vcardEMails.get(0).value : "";
		
		Logger.debug(String.format("FN: [%s] - TEL: [%s] - E-Mail: [%s] - note: [%s] - location: [%s]", vcardFName, firstPhone, firstMail, vcardNote, vcardLocation));
	}

	/**
	 * Decodes a value that starts with CHARSET=<name>;...: followed by quoted-printable parts
	 * separated by ';'. Any other input is returned unchanged.
	 */
	private String decode(String str) {
		String res = str;
		if (str.startsWith("CHARSET=")) {
			try {
				String enc = str.substring(0, str.indexOf(':'));
				String val = str.substring(str.indexOf(':') + 1);
				// For "CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE" this takes the text between
				// "CHARSET=" and the first ';', here "UTF-8".
				String charset = enc.substring(8, enc.indexOf(';')); 
				Logger.debug("Decoding from " + charset + ": [" + val + "]");
				res = "";
				String part = "";
				// Running to idx == length handles the last part the same way as the parts ended
				// by ';'. Each ';' is copied to the result, so empty fields keep their positions.
				for (int idx = 0; idx <= val.length(); idx++) {
					if (idx == val.length() || val.charAt(idx) == ';') {
						if (part.length() != 0) {
							// For example part "=41=42" splits into "", "41" and "42". The byte
							// array becomes {0, 0x41, 0x42}, because index 0 is skipped.
							String [] tmp = part.split("=");
							byte[] tmpb = new byte[tmp.length];
							for (int li = 1; li < tmp.length; li++)
								tmpb[li] = (byte) Integer.parseInt(tmp[li], 16);
		
							Charset ch = Charset.forName(charset);
							CharsetDecoder dec = ch.newDecoder();
							dec.onMalformedInput(CodingErrorAction.REPORT);
							dec.onUnmappableCharacter(CodingErrorAction.REPORT);
							// The decoder is set to REPORT, so bad bytes throw instead of being
							// replaced. substring(1) drops the character from the unused leading
							// zero byte, so "=41=42" becomes "AB".
							res += dec.decode(ByteBuffer.wrap(tmpb)).toString().substring(1);
						}
						if (idx < val.length()) res += ";";
						part = "";
					} else
						part += val.charAt(idx);
				}
				Logger.debug("Decoded as [" + res + "]");
			} catch (CharacterCodingException e) {
				// On a coding error the whole input, with its CHARSET prefix, is returned
				// unchanged. Only CharacterCodingException is caught here.
				Logger.notice(e);
				return str;
			}
		}
		return res;
	}

	/**
	 * Builds the text shown when asking whether to overwrite an existing contact: the formatted
	 * name, and then, when present, the first phone, the first email and the first note, each
	 * added after ", ".
	 */
	public String getOverwriteData() {
		String data = String.format(activity.getString(R.string.strContactName), vcardFName);
		String phone = vcardPhones.size() != 0 ? String.format(activity.getString(R.string.strContactPhone), vcardPhones.get(0).value) : ""; 
		String mail = vcardEMails.size() != 0 ? String.format(activity.getString(R.string.strContactEMail), vcardEMails.get(0).value) : "";
		
		if (phone.length() != 0)
			data += ", " + phone;
		if (mail.length() != 0)
			data += ", " + mail;
		if (vcardNote.size() != 0)
			data += ", " + String.format(activity.getString(R.string.strContactNote), vcardNote.get(0));
		
		return data;
	}
	
	/**
	 * True when a non-deleted raw contact exists with the vCard's FN as display name, in the
	 * vCard's account or in no account. The GROUP BY trick is the same as in getPhoneContacts.
	 */
	public boolean existsEntry() {
		String where = "deleted = 0 AND (account_name = ? OR account_name IS NULL) AND display_name = ?";
		
		/// GROUP BY not supported by ICS
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			where += ") GROUP BY (contact_id"; /// closes the provider's parenthesis to append a GROUP BY
		else
			Logger.debug("Android ICS detected. Can't use GROUP BY");

		Cursor curEntry = activity.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI, 
				new String[] { "contact_id", "_id", "account_name"},
				where,
				new String[] { vcardLocation, vcardFName },
				"null COLLATE LOCALIZED ASC");
		
		// moveToNext on a fresh cursor is true only if there is at least one row.
		boolean res = curEntry.moveToNext();
		curEntry.close();
		
		return res;
	}
	
	/**
	 * Writes the parsed vCard to the provider. It either reuses the raw contact that existsEntry
	 * would find, or inserts a new one in the account named by X-LOCATION. Then it replaces all
	 * data rows of that raw contact with the parsed fields. It returns true once it gets to the
	 * end; the insert results are not checked.
	 */
	public boolean writeEntry(boolean overwriteEntry) {
		long rawContactId = 0;
		ContentValues values = new ContentValues();
		/**
		 * first look up the raw contact id of the old entry (when overwriting)
		 * or create a new one, then delete all of its data
		 */
		if (overwriteEntry) {
			Logger.debug("Overwriting contact");
			
			String where = "deleted = 0 AND (account_name = ? OR account_name IS NULL) AND display_name = ?";

			/// GROUP BY not supported by ICS
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				where += ") GROUP BY (contact_id"; /// closes the provider's parenthesis to append a GROUP BY
			else
				Logger.debug("Android ICS detected. Can't use GROUP BY");

			// Uses the same where clause and arguments as existsEntry, so it reaches the same raw
			// contacts and takes the first one.
			Cursor curEntry = activity.getContentResolver().query(
					ContactsContract.RawContacts.CONTENT_URI, 
					new String[] {
						ContactsContract.RawContacts._ID
					},
					where,
					new String[] { vcardLocation, vcardFName },
					"null COLLATE LOCALIZED ASC");
			curEntry.moveToFirst();
			rawContactId = curEntry.getLong(0);
			curEntry.close();
		} else {
			Logger.debug("Creating new contact");
			String accountType = "";
			AccountManager accountManager =
				AccountManager.get(activity);
			Account[] accounts = accountManager.getAccounts();
			Logger.debug("Getting accounts (" + accounts.length + "). Searching for [" + vcardLocation + "]");
			// The account type is taken from the device account whose name equals vcardLocation
			// exactly. If several match, the last one wins.
			for (int i = 0; i < accounts.length; i++) {
				Logger.debug("Account [" + accounts[i].name + "] - type: [" + accounts[i].type+"]");
				if (accounts[i].name.compareTo(vcardLocation) == 0)
					accountType = accounts[i].type;
			}
			Logger.debug("type: [" + accountType + "]");
			
			values.clear();
			// Without a matching account no account columns are set, and the raw contact is
			// inserted with none.
			if (accountType.length() != 0) {
				values.put(ContactsContract.RawContacts.ACCOUNT_NAME, vcardLocation);
				values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
			}		
			// getting the contact id from the newly inserted row
			Uri rawContactUri = activity.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
			// The new raw contact's _ID is the last path segment of the returned URI.
			rawContactId = ContentUris.parseId(rawContactUri);
		}
		Logger.debug("ContactID: " + rawContactId);
		
		// Removes every existing data row first, so an overwrite replaces the contact's details
		// instead of adding to them. A new raw contact has no rows, so nothing is deleted for it.
		activity.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId, null);

		Logger.debug("Adding names");
		// N is ordered family;given;middle;prefix;suffix. String.split drops trailing empty parts,
		// so "Doe;John;;;" gives two parts, and "Doe" (or no N line) gives one, without a given name.
		String[] names = vcardName.split(";");
		// For example "Doe;John;Q;Dr.;Jr." fills family, given, middle, prefix and suffix in that
		// order.
		values.clear();
		values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.dir/data"); 
		values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, vcardFName);
		values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, names[0]);
		if (names.length > 1)
			values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, names[1]);
		if (names.length > 2)
			values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, names[2]);
		if (names.length > 3)
			values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, names[3]);
		if (names.length > 4)
			values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, names[4]);
		values.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactId);
		activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

		values.clear();
		// "vnd.android.cursor.item/name" is StructuredName.CONTENT_ITEM_TYPE, the kind
		// saveContactAsCSV looks for when it reads prefix and suffix.
		values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/name"); 
		values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, vcardFName);
		values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, names[0]);
		if (names.length > 1)
			values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, names[1]);
		if (names.length > 2)
			values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, names[2]);
		if (names.length > 3)
			values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, names[3]);
		if (names.length > 4)
			values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, names[4]);
		values.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactId);

		activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

		// A photo is stored only when data and the BASE64 encoding were both read. Any other
		// encoding is logged and skipped.
		if (vcardFoto.length() != 0) {
			if (vcardFotoEnc.compareTo("BASE64") == 0) {
				Logger.debug("Adding photo");
				values.clear();
				values.put(Photo.RAW_CONTACT_ID, rawContactId);
				values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/photo");
				values.put(Photo.PHOTO, Base64.decode(vcardFoto, Base64.DEFAULT));
				activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			} else
				Logger.notice("Unsupported photo format. Ignoring");
		}

		for (int i = 0; i < vcardPhones.size(); i++) {
			Logger.debug("Adding phone " + vcardPhones.get(i).value + " (" + vcardPhones.get(i).type + ")");
			values.clear();
			values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, vcardPhones.get(i).value);
			// The type must match exactly. For example "HOME;VOICE" does not equal "HOME" and is
			// stored as TYPE_OTHER.
			if (vcardPhones.get(i).type.compareTo("HOME") == 0)
				values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_HOME);
			else if (vcardPhones.get(i).type.compareTo("CELL") == 0)
				values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_MOBILE);
			else if (vcardPhones.get(i).type.compareTo("WORK") == 0)
				values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_WORK);
			else
				values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_OTHER);
			values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/phone_v2"); 
			values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId);
			activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}

		for (int i = 0; i < vcardFaxes.size(); i++) {
			Logger.debug("Adding Fax " + vcardFaxes.get(i).value + " (" + vcardFaxes.get(i).type + ")");
			values.clear();
			values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, vcardFaxes.get(i).value);
			// Fax types map to the fax variants of Phone.TYPE. An empty type from a bare FAX
			// parameter becomes TYPE_OTHER.
			if (vcardFaxes.get(i).type.compareTo("HOME") == 0)
				values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_FAX_HOME);
			else if (vcardFaxes.get(i).type.compareTo("WORK") == 0)
				values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_FAX_WORK);
			else
				values.put(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_OTHER);
			values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/phone_v2"); 
			values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId);
			activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}

		for (int i = 0; i < vcardEMails.size(); i++) {
			Logger.debug("Adding E-Mail " + vcardEMails.get(i).value + " (" + vcardEMails.get(i).type + ")");
			values.clear();
			values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/email_v2"); 
			values.put(ContactsContract.CommonDataKinds.Email.DATA, vcardEMails.get(i).value);
			// The same exact match: "INTERNET;HOME" is not "HOME" and becomes TYPE_OTHER.
			if (vcardEMails.get(i).type.compareTo("HOME") == 0)
				values.put(ContactsContract.CommonDataKinds.Email.TYPE, Email.TYPE_HOME);
			else if (vcardEMails.get(i).type.compareTo("WORK") == 0)
				values.put(ContactsContract.CommonDataKinds.Email.TYPE, Email.TYPE_WORK);
			else
				values.put(ContactsContract.CommonDataKinds.Email.TYPE, Email.TYPE_OTHER);
			values.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactId);
			activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}

		for (int i = 0; i < vcardAddrs.size(); i++) {
			Logger.debug("Adding Address " + vcardAddrs.get(i).value + " (" + vcardAddrs.get(i).type + ")");
			values.clear();
			// The ADR parts follow the vCard order: PO box, extended address (stored as
			// NEIGHBORHOOD), street, city, region, postcode, country. Empty parts are left unset.
			String [] tmp = vcardAddrs.get(i).value.split(";");
			values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/postal-address_v2"); 
			if (tmp.length > 0 && tmp[0].length() != 0)
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, tmp[0]);
			if (tmp.length > 1 && tmp[1].length() != 0)
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, tmp[1]);
			if (tmp.length > 2 && tmp[2].length() != 0)
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, tmp[2]);
			if (tmp.length > 3 && tmp[3].length() != 0)
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, tmp[3]);
			if (tmp.length > 4 && tmp[4].length() != 0)
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, tmp[4]);
			if (tmp.length > 5 && tmp[5].length() != 0)
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, tmp[5]);
			if (tmp.length > 6 && tmp[6].length() != 0)
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, tmp[6]);
			if (vcardAddrs.get(i).type.compareTo("HOME") == 0)
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
			else if (vcardAddrs.get(i).type.compareTo("WORK") == 0)
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
			else
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, StructuredPostal.TYPE_OTHER);
			values.put(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactId);
			activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}

		// Each NOTE line becomes its own note row.
		for (int i = 0; i < vcardNote.size(); i++) {
			Logger.debug("Adding Note " + vcardNote.get(i));
			values.clear();
			values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/note"); 
			values.put(Note.NOTE, vcardNote.get(i));
			values.put(Note.RAW_CONTACT_ID, rawContactId);
			activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}

		for (int i = 0; i < vcardIm.size(); i++) {
			Logger.debug("Adding IM " + vcardIm.get(i).value + " (" + vcardIm.get(i).type + ")");
			values.clear();
			values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/im"); 
			// Every IM row is stored as TYPE_HOME. Only the protocol differs, chosen from the type
			// set in readEntry; an unmatched type gives -1.
			values.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_HOME);
			values.put(ContactsContract.CommonDataKinds.Im.DATA, vcardIm.get(i).value);
			if (vcardIm.get(i).type.compareTo("ICQ") == 0)
				values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ);
			else if (vcardIm.get(i).type.compareTo("ICQ") == 0)
				values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ);
			else if (vcardIm.get(i).type.compareTo("QQ") == 0)
				values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ);
			else if (vcardIm.get(i).type.compareTo("AIM") == 0)
				values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM);
			else if (vcardIm.get(i).type.compareTo("MSN") == 0)
				values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN);
			else if (vcardIm.get(i).type.compareTo("JABBER") == 0)
				values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER);
			else if (vcardIm.get(i).type.compareTo("YAHOO") == 0)
				values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO);
			else if (vcardIm.get(i).type.compareTo("GOOGLETALK") == 0)
				values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
			else if (vcardIm.get(i).type.compareTo("SKYPE") == 0)
				values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE);
			else
				values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, -1);
			values.put(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, rawContactId);
			activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}

		// Every URL is stored with the homepage type.
		for (int i = 0; i < vcardUrl.size(); i++) {
			Logger.debug("Adding URL " + vcardUrl.get(i));
			values.clear();
			values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/website"); 
			values.put(ContactsContract.CommonDataKinds.Website.DATA, vcardUrl.get(i));
			values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
			values.put(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, rawContactId);
			activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}

		// The i-th ORG is paired with the i-th TITLE. Titles beyond the number of ORG lines are
		// not written.
		for (int i = 0; i < vcardOrganisation.size(); i++) {
			if (vcardRole.size() > i)
				Logger.debug("Adding ORG " + vcardOrganisation.get(i) + " (" + vcardRole.get(i) + ")");
			else
				Logger.debug("Adding ORG " + vcardOrganisation.get(i));
			values.clear();
			values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/organization"); 
			values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, vcardOrganisation.get(i));
			if (vcardRole.size() > i)
				values.put(ContactsContract.CommonDataKinds.Organization.TITLE, vcardRole.get(i));
			// Website.TYPE and Organization.TYPE name the same data column, so this sets the
			// organization's type to work.
			values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
			values.put(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, rawContactId);
			activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}

		for (int i = 0; i < vcardBirthday.size(); i++) {
			Logger.debug("Adding birthday " + vcardBirthday.get(i));
			values.clear();
			values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/contact_event"); 
			// The birthday text is stored exactly as read, with no date parsing.
			values.put(Event.DATA1, vcardBirthday.get(i));
			values.put(Event.TYPE, Event.TYPE_BIRTHDAY);
			values.put(Event.RAW_CONTACT_ID, rawContactId);
			activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}

		for (int i = 0; i < vcardCustom.size(); i++) {
			Logger.debug("Adding custom " + vcardCustom.get(i));
			// The part after the first '/' is split on ';'. For example
			// "vnd.android.cursor.item/nickname;Bob;1" gives "nickname", "Bob" and "1".
			String [] tmp = vcardCustom.get(i).substring(vcardCustom.get(i).indexOf('/') + 1).split(";");
			values.clear();
			boolean add = true;
			// An event needs its date and numeric type. A label is set only when a non-empty
			// fourth part exists, because split drops trailing empty parts.
			if (tmp[0].compareTo("contact_event") == 0) {
				values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/contact_event");
				values.put(Event.DATA1, tmp[1]);
				if (tmp.length > 3 && tmp[3].length() != 0)
					values.put(Event.LABEL, tmp[3]);
				values.put(Event.TYPE, Integer.parseInt(tmp[2]));
			} else if (tmp[0].compareTo("nickname") == 0){
				values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/nickname");
				values.put(Nickname.NAME, tmp[1]);
				values.put(Nickname.TYPE, Integer.parseInt(tmp[2]));
			} else {
				Logger.notice("Unknown custom type [" + tmp[0] + "]");
				add = false;
			}
			if (add) {
				// Event.RAW_CONTACT_ID is the Data column shared by every kind, so it also links
				// the nickname row.
				values.put(Event.RAW_CONTACT_ID, rawContactId);
				activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			}
		}

		// Reached after all inserts. A failed insert does not change the result.
		return true;
	}

}
