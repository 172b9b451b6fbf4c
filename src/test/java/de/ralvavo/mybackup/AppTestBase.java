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

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected SharedPreferences prefs;
	protected File backupDir;

	@Before
	public void prepareHost() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		app = Host.prepare();
		backupDir = Files.createTempDirectory("backups").toFile();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("checkForUpdate", false).putString("backupLocation", "SDCARD")
				.putString("backupDirectory", backupDir.getPath()).putString("fileNameFormat", "FIXED").commit();
	}

	protected MainActivity startMain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/** Presses "backup" and waits for the closing dialog. */
	protected void backup(MainActivity main) throws InterruptedException {
		main.findViewById(R.id.btnBackup).performClick();
		Device.await(() -> Device.dialogMessage() != null && !"".equals(Device.dialogMessage()) && main.mWakeLock != null);
	}

	/** Opens BackupPicker from RestoreActivity and picks the row named file. */
	protected void pickFile(RestoreActivity restore, String file) {
		restore.findViewById(R.id.button1).performClick();
		IntentForResult pick = shadowOf(restore).getNextStartedActivityForResult();
		BackupPicker picker = Robolectric.buildActivity(BackupPicker.class, pick.intent).setup().get();
		shadowOf(picker.getMainLooper()).idle();
		ListView list = picker.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (file.equals(list.getAdapter().getItem(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		shadowOf(restore).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** "restore" -> RestoreActivity: picks the file, ticks the items, picks the conflict rule
	 * (its index in R.array.conflictValues) and starts. */
	protected void startRestore(MainActivity main, String file, int conflict, int... items) {
		main.findViewById(R.id.btnRestore).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, started.intent).setup().get();
		pickFile(restore, file);
		for (int id : items) {
			((CheckBox) restore.findViewById(id)).performClick();
		}
		((Spinner) restore.findViewById(R.id.conflict)).setSelection(conflict);
		restore.findViewById(R.id.startRestore).performClick();
		shadowOf(main).receiveResult(started.intent, shadowOf(restore).getResultCode(), shadowOf(restore).getResultIntent());
	}

	/** Restores MyBackup.zip and waits for the closing dialog; returns its message. */
	protected String restore(MainActivity main, int conflict, int... items) throws InterruptedException {
		startRestore(main, "MyBackup.zip", conflict, items);
		return awaitRestoreEnd();
	}

	protected String awaitRestoreEnd() throws InterruptedException {
		String[] ends = { app.getString(R.string.restoreFinished), app.getString(R.string.restoreFinishedErrors), app.getString(R.string.restoreCancelled) };
		Device.await(() -> java.util.Arrays.asList(ends).contains(Device.dialogMessage()));
		return Device.dialogMessage();
	}
}
