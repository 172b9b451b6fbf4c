/*
 * Screen where the user picks a backup file and the kinds of data to restore, then returns that
 * choice to its caller. selectFile opens BackupPicker, and onActivityResult stores the data string
 * it returns. Every checkbox click and every file pick re-evaluates whether the start button is
 * enabled. startRestore checks for root when app settings are chosen, and on success finishes with
 * RESULT_OK and the extras FILENAME, CONFLICT and TORESTOREDATA. cancel finishes with
 * RESULT_CANCELED.
 */
package de.ralvavo.mybackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import de.ralvavo.mybackup.util.Logger;
import de.ralvavo.mybackup.util.Root;

public class RestoreActivity extends Activity {

	/**
	 * Indices into restoreData and into the returned boolean array. The loops run from 0 to 7, so
	 * both arrays need at least eight slots.
	 */
	public static final int RESTORE_CONTACTS = 0;
	public static final int RESTORE_CONTACTGROUPS = 1;
	public static final int RESTORE_CALENDARS = 2;
	public static final int RESTORE_CALLLOGS = 3;
	public static final int RESTORE_SMS = 4;
	public static final int RESTORE_WIFISETTINGS = 5;
	public static final int RESTORE_APPSSETTINGS = 6;
	public static final int RESTORE_DIRECTORIES = 7;

	/**
	 * Keys of the result extras; the caller must read the result with these same keys.
	 */
	public static String FILENAME = "FILENAME";
	public static String CONFLICT = "CONFLICT";
	public static String TORESTOREDATA = "TORESTORE";

	private String restoreFile;
	private TextView filename;
	private Spinner conflict;
	private CheckBox[] restoreData;
	private Button startRestore;
	public Root root;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restore);

		// Stays null until a file is picked, which keeps canStartRestore false.
		restoreFile = null;
		filename = (TextView) findViewById(R.id.fileName);
		conflict = (Spinner) findViewById(R.id.conflict);

		// Nine slots, of which 0 to 7 are filled; slot 8 stays null, and the loops never read it.
		restoreData = new CheckBox[9];
		restoreData[RESTORE_CONTACTS] = (CheckBox) findViewById(R.id.sdContacts);
		restoreData[RESTORE_CONTACTGROUPS] = (CheckBox) findViewById(R.id.sdContactGroups);
		restoreData[RESTORE_CALENDARS] = (CheckBox) findViewById(R.id.sdCalendars);
		restoreData[RESTORE_CALLLOGS] = (CheckBox) findViewById(R.id.sdCalllogs);
		restoreData[RESTORE_SMS] = (CheckBox) findViewById(R.id.sdSMS);
		restoreData[RESTORE_WIFISETTINGS] = (CheckBox) findViewById(R.id.sdWifi);
		restoreData[RESTORE_APPSSETTINGS] = (CheckBox) findViewById(R.id.sdAppProperties);
		restoreData[RESTORE_DIRECTORIES] = (CheckBox) findViewById(R.id.sdDirs);
		startRestore = (Button) findViewById(R.id.startRestore);

		// Applies only on API levels above Gingerbread, meaning 10 and up; there the three buttons
		// get a light-gray lighten filter.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			Logger.debug("Android > 9. Setting old style buttons");

			Button choose = (Button) findViewById(R.id.button1);
			choose.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);
			Button start = (Button) findViewById(R.id.startRestore);
			start.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);
			Button cancel = (Button) findViewById(R.id.cancel);
			cancel.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);
		}

		// Each of the eight checkboxes re-evaluates the start button when it is clicked.
		for (int i = RESTORE_CONTACTS; i <= RESTORE_DIRECTORIES; i++) {
			restoreData[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startRestore.setEnabled(canStartRestore());
				}
			});
		}
	}

	public void selectFile(View v) {
		try {
			Logger.debug("Choosing file");
			Intent intent = new Intent(this, BackupPicker.class);
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			Logger.notice(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 0:
			// Only an OK result changes anything. The returned data string is both shown and kept
			// as the file to restore.
			if (resultCode == RESULT_OK) {
				Logger.debug("Choosed file: " + data.getDataString());
				filename.setText(data.getDataString());
				restoreFile = data.getDataString();
				startRestore.setEnabled(canStartRestore());
			}
			break;
		default:
			Logger.debug("Unknown activity");
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True only when a file has been picked and at least one of the eight boxes is ticked.
	 */
	private boolean canStartRestore() {
		boolean canRestore = false;
		if (restoreFile != null) {
			for (int i = RESTORE_CONTACTS; i <= RESTORE_DIRECTORIES; i++) {
				if (restoreData[i].isChecked()) {
					canRestore = true;
				}
			}
		}
		return canRestore;
	}

	public void startRestore(View v) {
		Intent intent = new Intent();
		boolean proceed = false;
		boolean toRestoreData[] = new boolean[9];

		for (int i = RESTORE_CONTACTS; i <= RESTORE_DIRECTORIES; i++) {
			toRestoreData[i] = restoreData[i].isChecked();
		}

		// Restoring app settings needs root. Without it, an alert is shown and the activity stays
		// open, so the user can untick that option and try again.
		if (toRestoreData[RESTORE_APPSSETTINGS]) {
			root = new Root();
			if (!root.hasRoot()) {
				Logger.debug("No root right. Don't restore apps settings");
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setCancelable(false);
				alertDialog.setMessage(this.getString(R.string.strErrorNoRootForRestore));
				alertDialog.setTitle(this.getString(R.string.strErrorTitle));

				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			} else {
				// Root was confirmed, so the probing session is closed before returning.
				root.exit();
				proceed = true;
			}
		} else {
			proceed = true;
		}
		if (proceed) {
			Logger.debug("Starting restore");
			intent.putExtra(FILENAME, restoreFile);
			// Passes the spinner's position rather than its text, so the caller's meaning depends
			// on the order of the spinner items.
			intent.putExtra(CONFLICT, conflict.getSelectedItemPosition());
			// The boolean array is indexed by the RESTORE_ constants; its ninth slot is always
			// false.
			intent.putExtra(TORESTOREDATA, toRestoreData);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public void cancel(View v) {
		Intent intent = new Intent();
		Logger.debug("Restore cancelled");
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
