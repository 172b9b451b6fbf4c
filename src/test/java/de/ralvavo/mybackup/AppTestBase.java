/*
 * Base of the app tests run by HostRunner. Before each test it prepares the host, makes a fresh
 * temporary backup directory and sets the preferences so backups land there under a fixed name;
 * after each test it shuts the stub providers down. The helpers drive the screens as a user would:
 * press buttons, start the next activity from the intent the shadow recorded, and deliver its
 * result back. They wait through Device.await, and shownRows remembers the last listing clicked so
 * the next clickRow waits for a new one.
 */
package de.ralvavo.mybackup;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(HostRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected SharedPreferences prefs;
	protected File backupDir;

	@Before
	public void prepareHost() throws Exception {
		app = Host.prepare();
		backupDir = Files.createTempDirectory("backups").toFile();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// No update check, the SD card as the target, the temporary directory, and the FIXED name
		// format, which the tests expect as MyBackup.zip.
		prefs.edit().putBoolean("checkForUpdate", false).putString("backupLocation", "SDCARD")
				.putString("backupDirectory", backupDir.getPath()).putString("fileNameFormat", "FIXED").commit();
	}

	@After
	public void closeProviders() {
		de.ralvavo.mybackup.stubs.HostProviders.shutdown();
	}

	protected MainActivity startMain() {
		// setup() runs the activity through create, start and resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/** Presses "backup" and waits for the closing dialog. */
	protected void backup(MainActivity main) throws InterruptedException {
		main.findViewById(R.id.btnBackup).performClick();
		// An empty message doesn't count as the end; the wake lock must also exist.
		Device.await(() -> Device.dialogMessage() != null && !"".equals(Device.dialogMessage()) && main.mWakeLock != null);
	}

	private android.widget.ListAdapter shownRows;

	/** Waits for a new listing that holds the row, and clicks it. */
	protected void clickRow(ListView list, String row) throws InterruptedException {
		android.widget.ListAdapter rows;
		do {
			// Waits for a listing other than the one last clicked, so the click doesn't land on
			// the previous folder's rows.
			Device.await(() -> list.getAdapter() != null && list.getAdapter() != shownRows && rowOf(list, row) != -1);
			rows = list.getAdapter();
			// a listing that is still being read replaces the rows: wait until they settle
			Thread.sleep(300);
			Device.await(() -> true);
		} while (list.getAdapter() != rows);
		shownRows = rows;
		shadowOf(list).performItemClick(rowOf(list, row));
	}

	/** Clicks a setting through the settings screen's own list. */
	protected void clickPreference(SettingsActivity settings, String key) {
		android.preference.Preference pref = settings.findPreference(key);
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches the Preference object itself, not its title.
			if (list.getAdapter().getItem(i) == pref) {
				shadowOf(list).performItemClick(i);
			}
		}
		// Runs the tasks the click posted before the test goes on.
		shadowOf(settings.getMainLooper()).idle();
	}

	private static int rowOf(ListView list, String row) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (row.equals(list.getAdapter().getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Opens BackupPicker from RestoreActivity and clicks the rows in turn, the last being the file. */
	protected void pickFile(RestoreActivity restore, String... rows) throws InterruptedException {
		restore.findViewById(R.id.button1).performClick();
		// The intent the restore button started is used to build the picker, so the picker sees
		// the same extras.
		IntentForResult pick = shadowOf(restore).getNextStartedActivityForResult();
		BackupPicker picker = Robolectric.buildActivity(BackupPicker.class, pick.intent).setup().get();
		for (String row : rows) {
			clickRow(picker.findViewById(R.id.list), row);
		}
		// The picker's result code and intent are handed back as if the system returned them.
		shadowOf(restore).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** "restore" -> RestoreActivity: picks the file, ticks the items, picks the conflict rule
	 * (its index in R.array.conflictValues) and starts. */
	protected void startRestore(MainActivity main, String[] rows, int conflict, int... items) throws InterruptedException {
		main.findViewById(R.id.btnRestore).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, started.intent).setup().get();
		pickFile(restore, rows);
		// Each click flips that checkbox, so the ids given toggle their items from the state the
		// screen opened with.
		for (int id : items) {
			((CheckBox) restore.findViewById(id)).performClick();
		}
		((Spinner) restore.findViewById(R.id.conflict)).setSelection(conflict);
		restore.findViewById(R.id.startRestore).performClick();
		// RestoreActivity's result is delivered to MainActivity, which starts the restore from it.
		shadowOf(main).receiveResult(started.intent, shadowOf(restore).getResultCode(), shadowOf(restore).getResultIntent());
	}

	/** Restores MyBackup.zip and waits for the closing dialog; returns its message. */
	protected String restore(MainActivity main, int conflict, int... items) throws InterruptedException {
		startRestore(main, new String[] { "MyBackup.zip" }, conflict, items);
		return awaitRestoreEnd();
	}

	protected String awaitRestoreEnd() throws InterruptedException {
		// Any of the three messages ends the wait; the caller checks which one it got.
		String[] ends = { app.getString(R.string.restoreFinished), app.getString(R.string.restoreFinishedErrors), app.getString(R.string.restoreCancelled) };
		Device.await(() -> java.util.Arrays.asList(ends).contains(Device.dialogMessage()));
		return Device.dialogMessage();
	}
}
