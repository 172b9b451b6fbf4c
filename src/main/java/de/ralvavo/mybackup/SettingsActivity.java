/*
 * Builds the settings screen from the R.xml.prefs resource and attaches listeners to the
 * preferences that need more than plain storage. onCreate first makes sure the shared
 * MainActivity.prefs exists. It then fills summaries from stored values and enables only the group
 * of fields that matches the stored backup location. The backupLocation listener makes the same
 * choice again when the user picks another target. Directory choices go through DirectoryPicker: a
 * click seeds the static DirectoryPicker.selectedDirectory and starts it with request code 0 or 1,
 * and onActivityResult reads that same field back and stores it. Connection tests run on worker
 * threads and report in a dialog shown on the UI thread.
 */
package de.ralvavo.mybackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import de.ralvavo.mybackup.util.DavAgent;
import de.ralvavo.mybackup.util.FTPAgent;
import de.ralvavo.mybackup.util.Logger;
import de.ralvavo.mybackup.util.Root;
import de.ralvavo.mybackup.util.SMBAgent;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Holds this activity so the anonymous listeners below can pass it as the Context for intents
	 * and dialogs; inside those listeners, this refers to the listener object instead.
	 */
	private Activity myactivity; 
	/**
	 * References to preferences inflated from R.xml.prefs and looked up by key in onCreate. The
	 * listeners later change their summaries and enabled state, so they must stay assigned for the
	 * life of the activity.
	 */
	private Preference dirsSettings;
	private Preference appsSettings;
	private Preference backupDirPicker;
	private CheckBoxPreference wifiSettingsEnabled;
	private CheckBoxPreference appsSettingsEnabled;
	private CheckBoxPreference allowUntrustSSL;
	private CheckBoxPreference ftpPassive;
	private Preference logDirPicker;
	private ListPreference backupLocation;
	private ListPreference updateCheckFrequency;
	private EditTextPreference defaultEMail;
	private EditTextPreference davUri;
	private EditTextPreference davLogin;
	private EditTextPreference davPass;
	private EditTextPreference ftpHost;
	private EditTextPreference ftpDirectory;
	private EditTextPreference ftpLogin;
	private EditTextPreference ftpPass;
	private EditTextPreference smbHost;
	private EditTextPreference smbDirectory;
	private EditTextPreference smbLogin;
	private EditTextPreference smbPass;
	private Preference testDAV;
	private Preference testFTP;
	private Preference testSMB;
	
	/**
	 * Parallel label and value arrays for the update-check frequency list, read from resources in
	 * onCreate and used to turn a stored value into its visible label.
	 */
	private String[] updateFrequencyOptions;
	private String[] updateFrequencyValues;
	
	/**
	 * Order matters here. MainActivity.prefs must be set before the summaries and the enable
	 * matrix read it, and addPreferencesFromResource must run before any findPreference call,
	 * since a lookup before inflation finds nothing.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		myactivity = this;
		super.onCreate(savedInstanceState);
		// Opened again after the process was ended, the screen starts without MainActivity
		if (MainActivity.prefs == null)
			MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(this);

		updateFrequencyOptions = getResources().getStringArray(R.array.updateFrequencyOptions);
		updateFrequencyValues = getResources().getStringArray(R.array.updateFrequencyValues);
		
        // Inflates the preference hierarchy. Every key passed to findPreference below must exist
        // in this XML, because each result is cast and used at once without a null check.
        addPreferencesFromResource(R.xml.prefs);
		
		// The summary shows the stored log directory, or the external storage root when none has
		// been chosen yet.
		logDirPicker = findPreference("logDirPicker");
		if (MainActivity.prefs != null)
			logDirPicker.setSummary (MainActivity.prefs.getString("logDirectory", Environment.getExternalStorageDirectory().toString()));
		else
			logDirPicker.setSummary (Environment.getExternalStorageDirectory().toString());
		
		// A click opens DirectoryPicker with request code 0, which onActivityResult maps to the
		// logDirectory key.
		logDirPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent dirChooserIntent = new Intent (myactivity, DirectoryPicker.class);
				// DirectoryPicker gets its starting directory through its static selectedDirectory
				// field, not an intent extra, and the same field carries the user's choice back to
				// onActivityResult.
				if (MainActivity.prefs != null)
					DirectoryPicker.selectedDirectory = MainActivity.prefs.getString("logDirectory", Environment.getExternalStorageDirectory().toString());
				else
					DirectoryPicker.selectedDirectory = Environment.getExternalStorageDirectory().toString();
				startActivityForResult(dirChooserIntent, 0);
				
				return true;
			}
		});
		
		// The apps list entry is clickable only while appsSettingsEnabled is stored as true. The
		// checkbox listener further down keeps the two in step when the user toggles it.
		appsSettings = findPreference("appsSettings");
		appsSettings.setEnabled(MainActivity.prefs.getBoolean("appsSettingsEnabled", false));
	
		// Its summary, enabled state and click listener are set further down, once the stored
		// backup location has been read.
		backupDirPicker = findPreference("backupDirPicker"); 

		defaultEMail = (EditTextPreference) findPreference("defaultEMail");
		// The summary is copied from the new value so the screen shows it at once, and returning
		// true lets the framework store the address unchanged.
		defaultEMail.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				defaultEMail.setSummary((String)newValue);
				return true;
			}
		});
		
		allowUntrustSSL = (CheckBoxPreference) findPreference("davAllowUntrustedSSL");
		    
		davUri = (EditTextPreference) findPreference("davURI");
		davUri.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.toString().startsWith("http://") || newValue.toString().startsWith("https://")) {
					davUri.setSummary((String)newValue);
					if (newValue.toString().startsWith("https://"))
						allowUntrustSSL.setEnabled(true);
					else
						allowUntrustSSL.setEnabled(false);
				}
				else {
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(myactivity);
					dlgAlert.setTitle(getString(R.string.strDAV));
					dlgAlert.setMessage(getString(R.string.strInvalidURL));
					dlgAlert.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					AlertDialog dlg = dlgAlert.create();
					dlg.show();
					// Returning false rejects the change, so neither the stored URI nor its
					// summary is updated.
					return false;
				}
				return true;
			}
		});

		davLogin = (EditTextPreference) findPreference("davUser");
		davLogin.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The login is shown as typed in the summary. Returning true stores it unchanged.
				davLogin.setSummary((String)newValue);
				return true;
			}
		});
		
		davPass = (EditTextPreference) findPreference("davPass");
		davPass.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The summary only says whether a password is set; the password text itself is
				// never shown.
				davPass.setSummary(((String)newValue).length() != 0 ? getString(R.string.hasPassword) : "");
				return true;
			}
		});
		
		testDAV = findPreference("testDAV");
		testDAV.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// The builder is final so the worker thread can set its message and OK button
				// before the UI thread builds and shows the dialog.
				final AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(myactivity);
				dlgAlert.setTitle(getString(R.string.strDAVTest));

				// testConnection runs on a worker thread, and the dialog appears on the UI thread
				// once it returns. Codes: 0 success, 1 failure, 2 SSL error. Any other value leaves the
				// dialog with a title and no message.
				new Thread(new Runnable() {
					public void run() {
						switch (DavAgent.testConnection()) {
	
						case DavAgent.TESTERRORSSL:
							// SSL error
							dlgAlert.setMessage(getString(R.string.strDAVTestErrorSSL));
							break;
					
						case DavAgent.TESTERROR:
							// Connection has failed
							dlgAlert.setMessage(getString(R.string.strDAVTestError));
							break;
					
						case DavAgent.TESTOK:
							// Connection successfull
							dlgAlert.setMessage(getString(R.string.strDAVTestOK));
							break;
						}
				
						dlgAlert.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						// Only creating and showing the dialog is posted to the UI thread, because
						// view work is not allowed on the worker thread started above.
						runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog dlg = dlgAlert.create();
								dlg.show();
							}
						});
					}
				}).start();
				
				return true;
			}
		});
		
		// ftpPassive has no listener, so the framework stores its checked state as is. The field
		// is used only to enable or disable it with the rest of the FTP group.
		ftpPassive = (CheckBoxPreference) findPreference("ftpPassive");
		
		ftpHost = (EditTextPreference) findPreference("ftpServer");
		ftpHost.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Host, directory and login summaries for FTP and SMB all follow the same pattern:
				// the summary mirrors the new text, and the value is always accepted.
				ftpHost.setSummary((String)newValue);
				return true;
			}
		});
		
		ftpDirectory = (EditTextPreference) findPreference("ftpDirectory");
		ftpDirectory.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ftpDirectory.setSummary((String)newValue);
				return true;
			}
		});
		
		ftpLogin = (EditTextPreference) findPreference("ftpUser");
		ftpLogin.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ftpLogin.setSummary((String)newValue);
				return true;
			}
		});
		
		ftpPass = (EditTextPreference) findPreference("ftpPass");
		ftpPass.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// As with the DAV password, the summary shows only whether a password exists. An
				// empty entry clears the summary to an empty string.
				ftpPass.setSummary(((String)newValue).length() != 0 ? getString(R.string.hasPassword) : "");
				return true;
			}
		});
		
		testFTP = findPreference("testFTP");
		testFTP.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				final AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(myactivity);
				dlgAlert.setTitle(getString(R.string.strFTPTest));

				new Thread(new Runnable() {
					public void run() {
						// Only TESTOK and TESTERROR are matched. Any other result leaves the
						// dialog with just its title and the OK button.
						int result = FTPAgent.testConnection();
						if (result == FTPAgent.TESTOK) {
							dlgAlert.setMessage(getString(R.string.strFTPTestOK));
						}
						else if (result == FTPAgent.TESTERROR) {
							dlgAlert.setMessage(getString(R.string.strFTPTestError));
						}
				
						dlgAlert.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog dlg = dlgAlert.create();
								dlg.show();
							}
						});
					}
				}).start();
				
				return true;
			}
		});
		
		smbHost = (EditTextPreference) findPreference("smbServer");
		smbHost.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				smbHost.setSummary((String)newValue);
				return true;
			}
		});
		
		smbDirectory = (EditTextPreference) findPreference("smbDirectory");
		smbDirectory.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				smbDirectory.setSummary((String)newValue);
				return true;
			}
		});
		
		smbLogin = (EditTextPreference) findPreference("smbUser");
		smbLogin.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				smbLogin.setSummary((String)newValue);
				return true;
			}
		});
		
		smbPass = (EditTextPreference) findPreference("smbPass");
		smbPass.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				smbPass.setSummary(((String)newValue).length() != 0 ? getString(R.string.hasPassword) : "");
				return true;
			}
		});
		
		testSMB = findPreference("testSMB");
		testSMB.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				final AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(myactivity);
				dlgAlert.setTitle(getString(R.string.strSMBTest));

				new Thread(new Runnable() {
					public void run() {
						// Same flow as the FTP test: blocking test on a worker thread, message
						// chosen from TESTOK or TESTERROR, dialog shown on the UI thread.
						int result = SMBAgent.testConnection();
						if (result == SMBAgent.TESTOK) {
							dlgAlert.setMessage(getString(R.string.strSMBTestOK));
						}
						else if (result == SMBAgent.TESTERROR) {
							dlgAlert.setMessage(getString(R.string.strSMBTestError));
						}
				
						dlgAlert.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog dlg = dlgAlert.create();
								dlg.show();
							}
						});
					}
				}).start();
				
				return true;
			}
		});
		
		// Restores summaries from stored values. Passwords show only the hasPassword text, and an
		// empty password leaves the summary from the XML untouched.
		if (MainActivity.prefs != null) {
			defaultEMail.setSummary(MainActivity.prefs.getString("defaultEMail", ""));
			davUri.setSummary (MainActivity.prefs.getString("davURI", ""));
			davLogin.setSummary(MainActivity.prefs.getString("davUser", ""));
			if (MainActivity.prefs.getString("davPass", "").length() != 0)
				davPass.setSummary(getString(R.string.hasPassword));
			ftpHost.setSummary (MainActivity.prefs.getString("ftpServer", ""));
			ftpDirectory.setSummary(MainActivity.prefs.getString("ftpDirectory", ""));
			ftpLogin.setSummary(MainActivity.prefs.getString("ftpUser", ""));
			if (MainActivity.prefs.getString("ftpPass", "").length() != 0)
				ftpPass.setSummary(getString(R.string.hasPassword));
			smbHost.setSummary (MainActivity.prefs.getString("smbServer", ""));
			smbDirectory.setSummary(MainActivity.prefs.getString("smbDirectory", ""));
			smbLogin.setSummary(MainActivity.prefs.getString("smbUser", ""));
			if (MainActivity.prefs.getString("smbPass", "").length() != 0)
				smbPass.setSummary(getString(R.string.hasPassword));
			backupDirPicker.setSummary(MainActivity.prefs.getString("backupDirectory", Environment.getExternalStorageDirectory().toString()));
			// compareTo(...) == 0 is an exact, case-sensitive string match. A missing key counts
			// as SDCARD, so a fresh install starts with the directory picker enabled and every
			// e-mail and network field disabled.
			if (MainActivity.prefs.getString("backupLocation", "SDCARD").compareTo("SDCARD") == 0) {
				backupDirPicker.setEnabled(true);
				defaultEMail.setEnabled(false);
				davUri.setEnabled(false);
				allowUntrustSSL.setEnabled(false);
				davLogin.setEnabled(false);
				davPass.setEnabled(false);
				testDAV.setEnabled(false);
				ftpHost.setEnabled(false);
				ftpDirectory.setEnabled(false);
				ftpPassive.setEnabled(false);
				ftpLogin.setEnabled(false);
				ftpPass.setEnabled(false);
				testFTP.setEnabled(false);
				smbHost.setEnabled(false);
				smbDirectory.setEnabled(false);
				smbLogin.setEnabled(false);
				smbPass.setEnabled(false);
				testSMB.setEnabled(false);
			}
			else if (MainActivity.prefs.getString("backupLocation", "SDCARD").compareTo("EMAIL") == 0) {
				backupDirPicker.setEnabled(false);
				defaultEMail.setEnabled(true);
				davUri.setEnabled(false);
				allowUntrustSSL.setEnabled(false);
				davLogin.setEnabled(false);
				davPass.setEnabled(false);
				testDAV.setEnabled(false);
				ftpHost.setEnabled(false);
				ftpDirectory.setEnabled(false);
				ftpPassive.setEnabled(false);
				ftpLogin.setEnabled(false);
				ftpPass.setEnabled(false);
				testFTP.setEnabled(false);
				smbHost.setEnabled(false);
				smbDirectory.setEnabled(false);
				smbLogin.setEnabled(false);
				smbPass.setEnabled(false);
				testSMB.setEnabled(false);
			}
			else if (MainActivity.prefs.getString("backupLocation", "SDCARD").compareTo("DAV") == 0) {
				backupDirPicker.setEnabled(false);
				defaultEMail.setEnabled(false);
				davUri.setEnabled(true);
				if (MainActivity.prefs.getString("davURI", "").startsWith("https://"))
					allowUntrustSSL.setEnabled(true);
				else
					allowUntrustSSL.setEnabled(false);
				davLogin.setEnabled(true);
				davPass.setEnabled(true);
				testDAV.setEnabled(true);
				ftpHost.setEnabled(false);
				ftpDirectory.setEnabled(false);
				ftpPassive.setEnabled(false);
				ftpLogin.setEnabled(false);
				ftpPass.setEnabled(false);
				testFTP.setEnabled(false);
				smbHost.setEnabled(false);
				smbDirectory.setEnabled(false);
				smbLogin.setEnabled(false);
				smbPass.setEnabled(false);
				testSMB.setEnabled(false);
			}
			else if (MainActivity.prefs.getString("backupLocation", "SDCARD").compareTo("FTP") == 0) {
				backupDirPicker.setEnabled(false);
				defaultEMail.setEnabled(false);
				davUri.setEnabled(false);
				allowUntrustSSL.setEnabled(false);
				davLogin.setEnabled(false);
				davPass.setEnabled(false);
				testDAV.setEnabled(false);
				ftpHost.setEnabled(true);
				ftpDirectory.setEnabled(true);
				ftpPassive.setEnabled(true);
				ftpLogin.setEnabled(true);
				ftpPass.setEnabled(true);
				testFTP.setEnabled(true);
				smbHost.setEnabled(false);
				smbDirectory.setEnabled(false);
				smbLogin.setEnabled(false);
				smbPass.setEnabled(false);
				testSMB.setEnabled(false);
			}
			else if (MainActivity.prefs.getString("backupLocation", "SDCARD").compareTo("SMB") == 0) {
				backupDirPicker.setEnabled(false);
				defaultEMail.setEnabled(false);
				davUri.setEnabled(false);
				allowUntrustSSL.setEnabled(false);
				davLogin.setEnabled(false);
				davPass.setEnabled(false);
				testDAV.setEnabled(false);
				ftpHost.setEnabled(false);
				ftpDirectory.setEnabled(false);
				ftpPassive.setEnabled(false);
				ftpLogin.setEnabled(false);
				ftpPass.setEnabled(false);
				testFTP.setEnabled(false);
				smbHost.setEnabled(true);
				smbDirectory.setEnabled(true);
				smbLogin.setEnabled(true);
				smbPass.setEnabled(true);
				testSMB.setEnabled(true);
			}
			else {
				backupDirPicker.setEnabled(false);
				defaultEMail.setEnabled(true);
				davUri.setEnabled(false);
				allowUntrustSSL.setEnabled(false);
				davLogin.setEnabled(false);
				davPass.setEnabled(false);
				testDAV.setEnabled(false);
				ftpHost.setEnabled(false);
				ftpDirectory.setEnabled(false);
				ftpPassive.setEnabled(false);
				ftpLogin.setEnabled(false);
				ftpPass.setEnabled(false);
				testFTP.setEnabled(false);
				smbHost.setEnabled(false);
				smbDirectory.setEnabled(false);
				smbLogin.setEnabled(false);
				smbPass.setEnabled(false);
				testSMB.setEnabled(false);
			}
		}
		else {
			// Without preferences, the layout matches SDCARD, with the external storage root shown
			// as the backup directory.
			backupDirPicker.setSummary(Environment.getExternalStorageDirectory().toString());
			backupDirPicker.setEnabled(true);
			defaultEMail.setEnabled(false);
			davUri.setEnabled(false);
			allowUntrustSSL.setEnabled(false);
			davLogin.setEnabled(false);
			davPass.setEnabled(false);
			testDAV.setEnabled(false);
			ftpHost.setEnabled(false);
			ftpDirectory.setEnabled(false);
			ftpPassive.setEnabled(false);
			ftpLogin.setEnabled(false);
			ftpPass.setEnabled(false);
			testFTP.setEnabled(false);
			smbHost.setEnabled(false);
			smbDirectory.setEnabled(false);
			smbLogin.setEnabled(false);
			smbPass.setEnabled(false);
			testSMB.setEnabled(false);			
		}
		
		// Request code 1 marks the backup directory, which onActivityResult stores under
		// backupDirectory.
		backupDirPicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent dirChooserIntent = new Intent (myactivity, DirectoryPicker.class);
				if (MainActivity.prefs != null)
					DirectoryPicker.selectedDirectory = MainActivity.prefs.getString("backupDirectory", Environment.getExternalStorageDirectory().toString());
				else
					DirectoryPicker.selectedDirectory = Environment.getExternalStorageDirectory().toString();
				startActivityForResult(dirChooserIntent, 1);
				
				return true;
			}
		});
		
		backupLocation = (ListPreference) findPreference("backupLocation");
		backupLocation.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Runs before the new location is stored. It applies the same enable matrix as
				// startup, but keyed on newValue instead of the stored value.
				if (newValue.toString().compareTo("SDCARD") == 0) {
					backupDirPicker.setEnabled(true);
					defaultEMail.setEnabled(false);
					davUri.setEnabled(false);
					allowUntrustSSL.setEnabled(false);
					davLogin.setEnabled(false);
					davPass.setEnabled(false);
					testDAV.setEnabled(false);
					ftpHost.setEnabled(false);
					ftpDirectory.setEnabled(false);
					ftpPassive.setEnabled(false);
					ftpLogin.setEnabled(false);
					ftpPass.setEnabled(false);
					testFTP.setEnabled(false);
					smbHost.setEnabled(false);
					smbDirectory.setEnabled(false);
					smbLogin.setEnabled(false);
					smbPass.setEnabled(false);
					testSMB.setEnabled(false);
				}
				else if (newValue.toString().compareTo("EMAIL") == 0) {
					backupDirPicker.setEnabled(false);
					defaultEMail.setEnabled(true);
					davUri.setEnabled(false);
					allowUntrustSSL.setEnabled(false);
					davLogin.setEnabled(false);
					davPass.setEnabled(false);
					testDAV.setEnabled(false);
					ftpHost.setEnabled(false);
					ftpDirectory.setEnabled(false);
					ftpPassive.setEnabled(false);
					ftpLogin.setEnabled(false);
					ftpPass.setEnabled(false);
					testFTP.setEnabled(false);
					smbHost.setEnabled(false);
					smbDirectory.setEnabled(false);
					smbLogin.setEnabled(false);
					smbPass.setEnabled(false);
					testSMB.setEnabled(false);
				}
				else if (newValue.toString().compareTo("DAV") == 0) {
					backupDirPicker.setEnabled(false);
					defaultEMail.setEnabled(false);
					davUri.setEnabled(true);
					// The scheme check reads the stored davURI, because this change is to the
					// location, not the URI. The URI listener keeps the checkbox in step on later
					// edits.
					if (MainActivity.prefs.getString("davURI", "").startsWith("https://"))
						allowUntrustSSL.setEnabled(true);
					else
						allowUntrustSSL.setEnabled(false);
					davLogin.setEnabled(true);
					davPass.setEnabled(true);
					testDAV.setEnabled(true);
					ftpHost.setEnabled(false);
					ftpDirectory.setEnabled(false);
					ftpPassive.setEnabled(false);
					ftpLogin.setEnabled(false);
					ftpPass.setEnabled(false);
					testFTP.setEnabled(false);
					smbHost.setEnabled(false);
					smbDirectory.setEnabled(false);
					smbLogin.setEnabled(false);
					smbPass.setEnabled(false);
					testSMB.setEnabled(false);
				}
				else if (newValue.toString().compareTo("FTP") == 0) {
					backupDirPicker.setEnabled(false);
					defaultEMail.setEnabled(false);
					davUri.setEnabled(false);
					allowUntrustSSL.setEnabled(false);
					davLogin.setEnabled(false);
					davPass.setEnabled(false);
					testDAV.setEnabled(false);
					ftpHost.setEnabled(true);
					ftpDirectory.setEnabled(true);
					ftpPassive.setEnabled(true);
					ftpLogin.setEnabled(true);
					ftpPass.setEnabled(true);
					testFTP.setEnabled(true);
					smbHost.setEnabled(false);
					smbDirectory.setEnabled(false);
					smbLogin.setEnabled(false);
					smbPass.setEnabled(false);
					testSMB.setEnabled(false);
				}
				else if (newValue.toString().compareTo("SMB") == 0) {
					backupDirPicker.setEnabled(false);
					defaultEMail.setEnabled(false);
					davUri.setEnabled(false);
					allowUntrustSSL.setEnabled(false);
					davLogin.setEnabled(false);
					davPass.setEnabled(false);
					testDAV.setEnabled(false);
					ftpHost.setEnabled(false);
					ftpDirectory.setEnabled(false);
					ftpPassive.setEnabled(false);
					ftpLogin.setEnabled(false);
					ftpPass.setEnabled(false);
					testFTP.setEnabled(false);
					smbHost.setEnabled(true);
					smbDirectory.setEnabled(true);
					smbLogin.setEnabled(true);
					smbPass.setEnabled(true);
					testSMB.setEnabled(true);
				}
				else {
					backupDirPicker.setEnabled(false);
					defaultEMail.setEnabled(true);
					davUri.setEnabled(false);
					allowUntrustSSL.setEnabled(false);
					davLogin.setEnabled(false);
					davPass.setEnabled(false);
					testDAV.setEnabled(false);
					ftpHost.setEnabled(false);
					ftpDirectory.setEnabled(false);
					ftpPassive.setEnabled(false);
					ftpLogin.setEnabled(false);
					ftpPass.setEnabled(false);
					testFTP.setEnabled(false);
					smbHost.setEnabled(false);
					smbDirectory.setEnabled(false);
					smbLogin.setEnabled(false);
					smbPass.setEnabled(false);
					testSMB.setEnabled(false);
				}

				// Every pick is accepted, including values that fall into the EMAIL-like branch
				// above.
				return true;
			}
		});
						
		// Turning this option on needs root. A new Root is asked through hasRoot, and a refusal
		// shows an error dialog and returns false, so the checkbox stays unchecked. Turning it off
		// passes without a check.
		wifiSettingsEnabled = (CheckBoxPreference)findPreference("sdWifi");
		wifiSettingsEnabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// checks for root right
				if (newValue.toString().equals("true")) {
					Root root = new Root();
					if (!root.hasRoot()) {
						Logger.debug ("No root right. Don't enable widiSettings");
						
						AlertDialog dia = new AlertDialog.Builder(myactivity).create();
						// The dialog cannot be cancelled, so the user has to press OK to close it.
						dia.setCancelable(false);
						dia.setMessage(getString(R.string.strErrorNoRoot));
						
						dia.setTitle(getString(R.string.strErrorTitle));
						dia.setButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
							}
						});
						dia.show();
						
						return false;
					}
					else {
						// On the accepted path, exit is called on the Root instance before the
						// change is allowed to be stored.
						root.exit();
					}
				}
				
				return true;
			}
		});

		// Uses the same root check as the sdWifi option. It also sets the appsSettings entry's
		// enabled state: enabled after a successful check, disabled on refusal or when the box is
		// unchecked.
		appsSettingsEnabled = (CheckBoxPreference)findPreference("appsSettingsEnabled");
		appsSettingsEnabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// checks for root right
				if (newValue.toString().equals("true")) {
					Root root = new Root();
					if (!root.hasRoot()) {
						Logger.debug ("No root right. Don't enable appsSettings");
						appsSettings.setEnabled(false);
						
						AlertDialog dia = new AlertDialog.Builder(myactivity).create();
						dia.setCancelable(false);
						dia.setMessage(getString(R.string.strErrorNoRoot));
						
						dia.setTitle(getString(R.string.strErrorTitle));
						dia.setButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
							}
						});
						dia.show();
						
						return false;
					}
					else {
						root.exit();
						appsSettings.setEnabled(true);
					}
				}
				else
					appsSettings.setEnabled(false);
				
				return true;
			}
		});
		
		// Request code 2 is shared with the directory list below. onActivityResult has no case for
		// it, so returning from either activity stores nothing there.
		appsSettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent appsActivity = new Intent (myactivity, ChooseAppsActivity.class);
				startActivityForResult(appsActivity, 2);
				
				return true;
			}
		});
		
		dirsSettings = findPreference("sdDirsList");
		dirsSettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent dirsActivity = new Intent (myactivity, ChooseDirsActivity.class);
				startActivityForResult(dirsActivity, 2);
				
				return true;
			}
		});
		
		updateCheckFrequency = (ListPreference) findPreference("updateCheckFrequency");
		// updateFrequencyOptions and updateFrequencyValues are parallel arrays: the label at index i belongs to the value at
		// index i. The loop is bounded by updateFrequencyOptions.length, so a shorter updateFrequencyValues array throws. If
		// nothing matches, the XML summary stays.
		for (int i = 0; i < updateFrequencyOptions.length; i++)
			if (updateFrequencyValues[i].compareTo(MainActivity.prefs.getString("updateCheckFrequency", "DAY")) == 0)
				updateCheckFrequency.setSummary(updateFrequencyOptions[i]);
		updateCheckFrequency.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The summary is set from the new value before it is stored. For example, if "DAY"
				// sits at index i in updateFrequencyValues, updateFrequencyOptions[i] becomes the summary.
				for (int i = 0; i < updateFrequencyOptions.length; i++)
					if (updateFrequencyValues[i].compareTo(newValue.toString()) == 0)
						preference.setSummary(updateFrequencyOptions[i]);
				return true;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The picked path comes from the static DirectoryPicker.selectedDirectory, not from data.
		// Request code 0 stores it as logDirectory and 1 as backupDirectory.
		String newDirectory = DirectoryPicker.selectedDirectory;
		SharedPreferences.Editor edit = MainActivity.prefs.edit();
		
		switch (requestCode) {
		case 0:
			edit.putString("logDirectory", newDirectory);
			// commit writes the value before the summary is read back from the same preferences,
			// so the summary shows what was actually stored.
			edit.commit();
			
			logDirPicker.setSummary (MainActivity.prefs.getString("logDirectory", Environment.getExternalStorageDirectory().toString()));
			break;
			
		case 1:
			edit.putString("backupDirectory", newDirectory);
			edit.commit();
			
			backupDirPicker.setSummary (MainActivity.prefs.getString("backupDirectory", Environment.getExternalStorageDirectory().toString()));
			break;
		}

		// Any other request code, such as 2 from the apps or directory lists, skips the switch and
		// only reaches the superclass call.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the same R.xml.prefs hierarchy as the activity but attaches no listeners, summaries
	 * or enable rules, so none of the behaviour set up in onCreate applies to it.
	 */
	public static class PrefsFragment extends PreferenceFragment  
    {  
        @Override  
        public void onCreate(Bundle savedInstanceState) 
        {  
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs);  
        }  
    }  
}
