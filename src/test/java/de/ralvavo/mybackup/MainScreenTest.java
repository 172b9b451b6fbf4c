/*
 * Drives MainActivity through Robolectric to check the title, the first-start prompt, the runtime
 * permission round trip through PermissionActivity, and the menu entries for about, sending and
 * deleting the log, settings and exit. Each test adjusts prefs or the shadow app's permissions,
 * then starts the activity with startMain. It then reads the intents the activity started from its
 * shadow, and the dialog text through Device. Dialog buttons are clicked directly, and the main
 * looper is idled afterwards so that the work a click posts has run before the next assertion.
 */
package de.ralvavo.mybackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The start, the menu and the permissions. */
public class MainScreenTest extends AppTestBase {

	/**
	 * Clicks one of the DialogInterface.BUTTON_* buttons of the most recently shown dialog. The
	 * idle that follows runs what the click posted, such as starting an activity or deleting a
	 * file, so the caller's next assertion sees its effect.
	 */
	private void pressButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTheTitleWithTheManifestsVersion() {
		MainActivity main = startMain();
		// The expected text comes from the manifest's version, so changing the version there
		// changes this string.
		assertEquals("MyBackup 1.0-1", ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
		// A normal start must leave no dialog message.
		assertNull(Device.dialogMessage());
	}

	@Test
	public void aFirstStartWithoutSettingsOpensTheSettings() {
		// Removing every preference makes this a first start; commit writes the change
		// synchronously, before the activity reads it.
		prefs.edit().clear().commit();
		MainActivity main = startMain();
		// the automatic update check, on by default, may show its dialog over this one
		AlertDialog noSettings = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(app.getString(R.string.strNoPrefsMessage), shadowOf(noSettings).getMessage().toString());
		// The button is clicked on this dialog itself rather than through pressButton, because the
		// latest dialog may be the update check's.
		noSettings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Requires the next started intent to target PermissionActivity and builds that activity from
	 * it through setup, which creates, starts and resumes it, so its permission request is made
	 * and recorded by the shadow.
	 */
	private PermissionActivity askedPermissions(MainActivity main) {
		Intent ask = shadowOf(main).getNextStartedActivity();
		assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
		return Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
	}

	/** The manifest's permissions, none of them granted yet. */
	private String[] denyAll() throws Exception {
		// GET_PERMISSIONS fills requestedPermissions with the manifest's permissions; denying them
		// all undoes grants such as the one Host.prepare makes.
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).denyPermissions(permissions);
		return permissions;
	}

	@Test
	public void grantedPermissionsReachMainActivityAndTheAppGoesOn() throws Exception {
		String[] permissions = denyAll();
		MainActivity main = startMain();
		PermissionActivity ask = askedPermissions(main);
		// The request must name exactly the manifest's permissions, in the same order, since
		// assertArrayEquals compares element by element.
		assertArrayEquals(permissions, shadowOf(ask).getLastRequestedPermission().requestedPermissions);
		shadowOf(app).grantPermissions(permissions);
		// A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so this
		// result reports every permission as granted, matching the shadow grants just made.
		int[] granted = new int[permissions.length];
		ask.onRequestPermissionsResult(shadowOf(ask).getLastRequestedPermission().requestCode, permissions, granted);
		assertTrue(ask.isFinishing());
		assertNull(Device.dialogMessage());
	}

	@Test
	public void refusedPermissionsOfferTheSystemSettings() throws Exception {
		String[] permissions = denyAll();
		MainActivity main = startMain();
		PermissionActivity ask = askedPermissions(main);
		int[] denied = new int[permissions.length];
		// PERMISSION_DENIED is not zero, so the array must be filled explicitly; left at zero it
		// would mean granted.
		java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		ask.onRequestPermissionsResult(shadowOf(ask).getLastRequestedPermission().requestCode, permissions, denied);
		// The resource holds a literal backslash followed by n, which the shown message turns into
		// a line break, so the expected text gets the same replacement.
		assertEquals(app.getString(R.string.permissionNeededText).replace("\\n", "\n"), Device.dialogMessage());
		pressButton(DialogInterface.BUTTON_POSITIVE);
		IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("android.settings.SETTINGS", settings.intent.getAction());
		// The system settings are started for a result, and a cancelled result must leave
		// MainActivity running.
		shadowOf(main).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
		assertFalse(main.isFinishing());
	}

	@Test
	public void aboutShowsTheNameAndVersion() {
		MainActivity main = startMain();
		assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about)));
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// AboutActivity's content is expected to be a single TextView, the first child of
		// android.R.id.content.
		TextView text = (TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("MyBackup 1.0-1", text.getText().toString());
	}

	@Test
	public void sendLogAttachesTheLogThroughTheFileProvider() throws Exception {
		// debugActive with logDirectory set to the test's folder; the test expects MyBackup.log to
		// exist there and be non-empty by the time the menu item is used.
		prefs.edit().putBoolean("debugActive", true).putString("logDirectory", backupDir.getPath()).commit();
		MainActivity main = startMain();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sendlog));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The started intent is a chooser, with the ACTION_SEND intent wrapped in its
		// EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment must be a content URI served by a provider, not a file URI.
		assertEquals("content", attachment.getScheme());
		byte[] log = Files.readAllBytes(new File(backupDir, "MyBackup.log").toPath());
		assertTrue(log.length > 0);
		try (InputStream in = Device.resolver().openInputStream(attachment)) {
			byte[] sent = in.readAllBytes();
			// Only the first sent.length bytes of the file are compared with what the provider
			// returns, so the check still holds if the log grew after the attachment was read.
			assertArrayEquals(java.util.Arrays.copyOf(log, sent.length), sent);
		}
	}

	@Test
	public void sendLogWithoutALogSaysSo() {
		// Only the log directory is set and it holds no MyBackup.log, so sending must show the
		// not-found message and start nothing.
		prefs.edit().putString("logDirectory", backupDir.getPath()).commit();
		MainActivity main = startMain();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sendlog));
		assertEquals(app.getString(R.string.strFileNotFoundMessage), Device.dialogMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void deleteLogAsksThenDeletesAndExitCloses() throws Exception {
		File log = new File(backupDir, "MyBackup.log");
		// The log file is written directly, so there is a file to delete whatever the debug
		// setting.
		Files.writeString(log.toPath(), "log");
		prefs.edit().putString("logDirectory", backupDir.getPath()).commit();
		MainActivity main = startMain();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_dellog));
		assertEquals(app.getString(R.string.strConfirmDeleteMessage), Device.dialogMessage());
		// The negative button cancels, so the file must remain; the menu item is then chosen again
		// to get a fresh confirmation dialog.
		pressButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(log.exists());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_dellog));
		pressButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(log.exists());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
		assertTrue(main.isFinishing());
	}
}
