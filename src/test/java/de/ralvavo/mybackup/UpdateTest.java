/*
 * Checks the update flow against files the tests write under Servers.UPDATE: version.txt holds the
 * site's version and MyBackup.apk the download. Each test changes those files, presses buttons on
 * MainActivity or UpdateActivity, waits with Device.await where the work runs off the main thread,
 * and then reads the dialog, the started intents or the latest toast. The update screen shows
 * 1.0-1 as the current version, so 1.0-2 counts as newer and 1.0-1 as not.
 */
package de.ralvavo.mybackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTestBase {

	private void siteVersion(String version) throws Exception {
		Servers.UPDATE.mkdirs();
		File file = new File(Servers.UPDATE, "version.txt");
		// null removes version.txt, so fetching the version fails, which the tests treat as a
		// failing site.
		if (version == null) {
			file.delete();
		} else {
			// A trailing newline is added as in a plain text file; the test of the same version
			// expects 1.0-1 to match despite it.
			Files.writeString(file.toPath(), version + "\n");
		}
	}

	private String checkByButton() throws InterruptedException {
		MainActivity main = startMain();
		main.findViewById(R.id.btnCheckNewVersion).performClick();
		// The check runs in the background; await polls until some dialog message appears, and
		// that message is returned.
		Device.await(() -> Device.dialogMessage() != null);
		return Device.dialogMessage();
	}

	/** The button, with a newer version on the site: the dialog's OK opens the update screen. */
	private IntentForResult openUpdateScreen(MainActivity main) throws Exception {
		siteVersion("1.0-2");
		main.findViewById(R.id.btnCheckNewVersion).performClick();
		assertEquals(app.getString(R.string.strNewVersion), Device.dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		return shadowOf(main).getNextStartedActivityForResult();
	}

	@Test
	public void theButtonOpensTheUpdateScreenForANewerVersion() throws Exception {
		IntentForResult update = openUpdateScreen(startMain());
		UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, update.intent).setup().get();
		assertEquals("1.0-1", ((TextView) screen.findViewById(R.id.txtCurrentVersion)).getText().toString());
		assertEquals("1.0-2", ((TextView) screen.findViewById(R.id.txtNewVersion)).getText().toString());
	}

	@Test
	public void theButtonSaysNoNewVersionForTheSameVersionAndWhenTheSiteFails() throws Exception {
		// A matching version and a missing version.txt both give strNoNewVersion, so a failing
		// site is not reported as an error.
		siteVersion("1.0-1");
		assertEquals(app.getString(R.string.strNoNewVersion), checkByButton());
		siteVersion(null);
		assertEquals(app.getString(R.string.strNoNewVersion), checkByButton());
	}

	private boolean autoCheck(String frequency, long lastCheck) {
		prefs.edit().putBoolean("checkForUpdate", true).putString("updateCheckFrequency", frequency).putLong("lastCheck", lastCheck).commit();
		startMain();
		return app.getString(R.string.strNewVersion).equals(Device.dialogMessage());
	}

	@Test
	public void theAutomaticCheckFollowsTheFrequency() throws Exception {
		siteVersion("2.0-1");
		long now = System.currentTimeMillis();
		// ALWAYS checks even right after the last check; with HOUR, 30 minutes since lastCheck is
		// too soon and leaves lastCheck unchanged, while 2 hours is due and moves lastCheck to now
		// or later; WEEK with 6 days is too soon, DAY with 25 hours is due.
		assertTrue(autoCheck("ALWAYS", now));
		// Dismissing the dialog keeps its message from being read by the next autoCheck.
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(false, autoCheck("HOUR", now - 30 * 60 * 1000));
		assertEquals(now - 30 * 60 * 1000, prefs.getLong("lastCheck", 0));
		assertTrue(autoCheck("HOUR", now - 2 * 60 * 60 * 1000));
		assertTrue(prefs.getLong("lastCheck", 0) >= now);
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(false, autoCheck("WEEK", now - 6L * 24 * 60 * 60 * 1000));
		assertTrue(autoCheck("DAY", now - 25L * 60 * 60 * 1000));
	}

	@Test
	public void theAutomaticCheckWaitsForWifiOrANetwork() throws Exception {
		siteVersion("2.0-1");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is mobile and Wi-Fi is disconnected.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		prefs.edit().putBoolean("justOnWLAN", true).commit();
		// With justOnWLAN on, a mobile connection alone does not trigger a check.
		assertEquals(false, autoCheck("ALWAYS", 0));
		prefs.edit().putBoolean("justOnWLAN", false).commit();
		// With no active network there is no check at all, and lastCheck staying 0 shows it was
		// skipped rather than run.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(false, autoCheck("ALWAYS", 0));
		assertEquals(0, prefs.getLong("lastCheck", -1));
		shadowOf(cm).setActiveNetworkInfo(mobile);
		// Mobile is enough once justOnWLAN is off.
		assertTrue(autoCheck("ALWAYS", 0));
	}

	@Test
	public void updateDownloadsTheApkStartsTheInstallAndClosesTheApp() throws Exception {
		// 3 MiB + 17 = 3,145,745 bytes of seeded random data: large, of odd length and the same on
		// every run, so assertArrayEquals catches any lost or extra byte.
		byte[] apk = new byte[3 * 1024 * 1024 + 17];
		new Random(7).nextBytes(apk);
		Servers.UPDATE.mkdirs();
		Files.write(new File(Servers.UPDATE, "MyBackup.apk").toPath(), apk);
		MainActivity main = startMain();
		IntentForResult update = openUpdateScreen(main);
		UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, update.intent).setup().get();
		screen.findViewById(R.id.btnDoUpdate).performClick();
		Device.await(screen::isFinishing);
		// The install is handed off as ACTION_VIEW with the APK MIME type; its data path points to
		// the downloaded copy, which is compared byte for byte.
		Intent install = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Passing RESULT_OK back to MainActivity makes it finish, closing the app for the install.
		shadowOf(main).receiveResult(update.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertTrue(main.isFinishing());
	}

	@Test
	public void aFailedDownloadClosesTheProgressAndSaysSo() throws Exception {
		// Without MyBackup.apk the download fails: the progress dialog closes, a toast says so and
		// the screen stays open.
		new File(Servers.UPDATE, "MyBackup.apk").delete();
		UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		screen.findViewById(R.id.btnDoUpdate).performClick();
		Device.await(() -> app.getString(R.string.strDownloadFailed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void visitPageOpensTheUpdatePageAndCancelEndsWithoutUpdate() throws Exception {
		UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		// button1 opens myBackupUpdateURL and sets RESULT_OK; Cancel finishes with RESULT_CANCELED
		// and starts nothing.
		screen.findViewById(R.id.button1).performClick();
		assertEquals(app.getString(R.string.myBackupUpdateURL), shadowOf(screen).getNextStartedActivity().getDataString());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		UpdateActivity cancelled = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		cancelled.findViewById(R.id.btnDoCancel).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertNull(shadowOf(cancelled).getNextStartedActivity());
	}
}
