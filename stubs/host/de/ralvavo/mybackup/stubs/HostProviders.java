/*
 * The host's part: registers the stand-in providers with Robolectric, as the device has them, and
 * closes their databases at the end of a run.
 */
package de.ralvavo.mybackup.stubs;

import android.content.ContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class HostProviders {
	private static final List<ContentProvider> registered = new ArrayList<ContentProvider>();

	public static void register() {
		registered.add(Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts"));
		registered.add(Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar"));
		registered.add(Robolectric.setupContentProvider(CallLogProvider.class, "call_log"));
		registered.add(Robolectric.setupContentProvider(SmsProvider.class, "sms"));
	}

	public static void shutdown() {
		for (ContentProvider provider : registered) {
			provider.shutdown();
		}
		registered.clear();
	}
}
