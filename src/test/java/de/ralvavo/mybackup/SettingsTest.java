/*
 * Drives SettingsActivity under Robolectric through its own preferences and dialogs, and checks
 * what ends up in the shared prefs, the summaries and the enabled states. The helpers open the
 * screen after startMain, click a preference, act on ShadowDialog.getLatestDialog() and then idle
 * the main looper so change listeners run before the asserts. enabledGroup turns the enabled state
 * of the per-location keys into one string that the location tests compare against.
 */
package de.ralvavo.mybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, driven through its own list and dialogs. */
public class SettingsTest extends AppTestBase {
	/**
	 * Keys of the per-location groups; enabledGroup walks them in this order, so expected strings
	 * list enabled keys in exactly this order.
	 */
	private static final String[] GROUP_KEYS = { "backupDirPicker", "defaultEMail", "davURI", "davUser", "davPass", "testDAV", "ftpServer",
			"ftpDirectory", "ftpPassive", "ftpUser", "ftpPass", "testFTP", "smbServer", "smbDirectory", "smbUser", "smbPass", "testSMB" };

	private SettingsActivity open() {
		// startMain runs before the settings screen is built; setup() takes the activity through
		// create, start and resume.
		startMain();
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Opens a list setting and picks the entry at the index. */
	private void choose(SettingsActivity settings, String key, int index) {
		clickPreference(settings, key);
		// The latest dialog is the list dialog the click just opened; the cast fails if the
		// preference opened anything else.
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		shadowOf(choices).performItemClick(index);
		// Idling the main looper runs the posted handlers, so prefs and enabled states are updated
		// before the caller asserts.
		shadowOf(settings.getMainLooper()).idle();
	}

	private void type(SettingsActivity settings, String key, String text) {
		clickPreference(settings, key);
		// android.R.id.edit is the text field of an EditTextPreference dialog; the positive button
		// then submits the text to the preference's change listener, which can still refuse it, as
		// the DAV URL test shows.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(settings.getMainLooper()).idle();
	}

	private String enabledGroup(SettingsActivity settings) {
		// Builds a space-separated list such as "davURI davUser davPass testDAV " and trims the
		// trailing space; an empty string means no group key is enabled.
		String enabled = "";
		for (String key : GROUP_KEYS) {
			if (settings.findPreference(key).isEnabled()) {
				enabled += key + " ";
			}
		}
		return enabled.trim();
	}

	@Test
	public void theScreenOpensAgainAfterTheProcessWasEnded() {
		// Nulling the static prefs imitates an ended process, so the screen must load its settings
		// itself and still show backupDir as the picker summary.
		MainActivity.prefs = null;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(backupDir.getPath(), settings.findPreference("backupDirPicker").getSummary());
	}

	@Test
	public void theBackupLocationEnablesOnlyItsGroup() {
		// Stored before opening, so the first enabled group comes from prefs alone, not from a
		// click.
		prefs.edit().putString("backupLocation", "FTP").commit();
		SettingsActivity settings = open();
		assertEquals("ftpServer ftpDirectory ftpPassive ftpUser ftpPass testFTP", enabledGroup(settings));
		// Entries are picked by position; the asserts tie index 4 to SMB, 0 to backupDirPicker, 1
		// to defaultEMail and 2 to the DAV group.
		choose(settings, "backupLocation", 4);
		assertEquals("SMB", prefs.getString("backupLocation", ""));
		assertEquals("smbServer smbDirectory smbUser smbPass testSMB", enabledGroup(settings));
		choose(settings, "backupLocation", 0);
		assertEquals("backupDirPicker", enabledGroup(settings));
		choose(settings, "backupLocation", 1);
		assertEquals("defaultEMail", enabledGroup(settings));
		choose(settings, "backupLocation", 2);
		assertEquals("davURI davUser davPass testDAV", enabledGroup(settings));
	}

	@Test
	public void summariesShowTheStoredValuesAndPasswordsOnlyThatTheyAreSet() {
		// davPass is set but its summary must be the hasPassword text, never the password itself.
		prefs.edit().putString("davUser", "anna").putString("davPass", "secret").putString("ftpServer", "ftp.example.org")
				.putString("updateCheckFrequency", "WEEK").commit();
		SettingsActivity settings = open();
		assertEquals("anna", settings.findPreference("davUser").getSummary());
		assertEquals(app.getString(R.string.hasPassword), settings.findPreference("davPass").getSummary());
		assertEquals("ftp.example.org", settings.findPreference("ftpServer").getSummary());
		assertEquals(backupDir.getPath(), settings.findPreference("backupDirPicker").getSummary());
		assertEquals("Every week", settings.findPreference("updateCheckFrequency").getSummary());
		// Entry 1 of the frequency list is HOUR: the summary shows its label and prefs store the
		// key.
		choose(settings, "updateCheckFrequency", 1);
		assertEquals("Every hour", settings.findPreference("updateCheckFrequency").getSummary());
		assertEquals("HOUR", prefs.getString("updateCheckFrequency", ""));
	}

	@Test
	public void aDavUrlMustBeHttpAndOnlyHttpsAllowsUntrustedCertificates() {
		prefs.edit().putString("backupLocation", "DAV").putString("davURI", "http://127.0.0.1:8080/dav/").commit();
		SettingsActivity settings = open();
		// With an http URL the untrusted-SSL switch stays disabled; it becomes enabled only after
		// an https URL is accepted.
		assertFalse(settings.findPreference("davAllowUntrustedSSL").isEnabled());
		type(settings, "davURI", "ftp://example.org/");
		// An ftp URL is refused: the app shows strInvalidURL and davURI keeps its previous value.
		assertEquals(app.getString(R.string.strInvalidURL), Device.dialogMessage());
		assertEquals("http://127.0.0.1:8080/dav/", prefs.getString("davURI", ""));
		// The error dialog is dismissed so the next type() finds the preference's own dialog as
		// the latest one.
		ShadowDialog.getLatestDialog().dismiss();
		type(settings, "davURI", "https://example.org/dav/");
		assertEquals("https://example.org/dav/", prefs.getString("davURI", ""));
		assertEquals("https://example.org/dav/", settings.findPreference("davURI").getSummary());
		assertTrue(settings.findPreference("davAllowUntrustedSSL").isEnabled());
	}

	@Test
	public void wifiAndAppsSwitchesAskForRoot() {
		SettingsActivity settings = open();
		assertFalse(settings.findPreference("appsSettings").isEnabled());
		// One click stores each switch as true, and appsSettings is enabled and disabled along
		// with appsSettingsEnabled.
		clickPreference(settings, "sdWifi");
		assertTrue(prefs.getBoolean("sdWifi", false));
		clickPreference(settings, "appsSettingsEnabled");
		assertTrue(prefs.getBoolean("appsSettingsEnabled", false));
		assertTrue(settings.findPreference("appsSettings").isEnabled());
		clickPreference(settings, "appsSettingsEnabled");
		assertFalse(settings.findPreference("appsSettings").isEnabled());
	}

	@Test
	public void theDirectoryPickersBrowseAndStoreTheChosenFolder() throws Exception {
		// logs/old gives the picker two levels to walk into and back out of.
		new java.io.File(backupDir, "logs/old").mkdirs();
		prefs.edit().putString("logDirectory", backupDir.getPath()).commit();
		SettingsActivity settings = open();
		clickPreference(settings, "logDirPicker");
		// The preference starts DirectoryPicker for a result; the test builds that activity from
		// the same intent and hands its result back by hand with receiveResult.
		IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, pick.intent).setup().get();
		ListView list = picker.findViewById(R.id.list);
		clickRow(list, "logs/");
		clickRow(list, "old/");
		// logs/, then old/, then ../ leaves the picker in logs, which is the folder expected in
		// prefs.
		clickRow(list, "../");
		picker.findViewById(R.id.btnSelDir).performClick();
		assertTrue(picker.isFinishing());
		// Only the result code is passed back, with null data, yet the chosen path must reach
		// prefs and the summary.
		shadowOf(settings).receiveResult(pick.intent, shadowOf(picker).getResultCode(), null);
		String chosen = new java.io.File(backupDir, "logs").getPath();
		assertEquals(chosen, prefs.getString("logDirectory", ""));
		assertEquals(chosen, settings.findPreference("logDirPicker").getSummary());

		clickPreference(settings, "backupDirPicker");
		pick = shadowOf(settings).getNextStartedActivityForResult();
		picker = Robolectric.buildActivity(DirectoryPicker.class, pick.intent).setup().get();
		// The "/" row jumps to the file-system root, which is then stored as the backup directory.
		clickRow(picker.findViewById(R.id.list), "/");
		picker.findViewById(R.id.btnSelDir).performClick();
		shadowOf(settings).receiveResult(pick.intent, shadowOf(picker).getResultCode(), null);
		assertEquals("/", prefs.getString("backupDirectory", ""));
		assertEquals("/", settings.findPreference("backupDirPicker").getSummary());
	}

	@Test
	public void theChoosersOpenFromTheSettings() {
		// appsSettings is disabled unless appsSettingsEnabled is on, so the flag is set before
		// opening.
		prefs.edit().putBoolean("appsSettingsEnabled", true).commit();
		SettingsActivity settings = open();
		clickPreference(settings, "appsSettings");
		// Both choosers are started for a result; only their target class is checked.
		assertEquals(ChooseAppsActivity.class.getName(), shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
		clickPreference(settings, "sdDirsList");
		Intent dirs = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(ChooseDirsActivity.class.getName(), dirs.getComponent().getClassName());
	}
}
