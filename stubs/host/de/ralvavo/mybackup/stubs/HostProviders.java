/*
 * The host's part: registers the stand-in providers with Robolectric, as the device has them.
 */
package de.ralvavo.mybackup.stubs;

import org.robolectric.Robolectric;

public class HostProviders {
	public static void register() {
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
	}
}
