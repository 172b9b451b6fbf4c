/*
 * Drives the app's main screen and runs both backup and restore as step-by-step state machines. A
 * backup opens one ZipOutputStream, and each call to callBackFunction with CONTINUE lets
 * continueRunningBackup handle one item; a whole section is buffered in memory and written as a
 * ZIP entry before bkgType moves on to the next section. A FINISH call closes the archive and
 * delivers it by mail, WebDAV, FTP or SMB, or leaves it in the backup directory. A restore starts
 * from the RestoreActivity result in onActivityResult: doRestore opens the chosen archive, then
 * continueRunningRestore walks its entries one call at a time and pauses through
 * askUserAboutOverwrite when a record already exists. The counters currentProgress and nItems, the
 * shared stream fields and workType carry the state between calls, so startBackup or doRestore
 * must set them up before the first callback.
 */
package de.ralvavo.mybackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.ralvavo.mybackup.util.App;
import de.ralvavo.mybackup.util.ChecksumAgent;
import de.ralvavo.mybackup.util.DavAgent;
import de.ralvavo.mybackup.util.FTPAgent;
import de.ralvavo.mybackup.util.FileChecksum;
import de.ralvavo.mybackup.util.Logger;
import de.ralvavo.mybackup.util.PermissionResultListener;
import de.ralvavo.mybackup.util.PermissionUtils;
import de.ralvavo.mybackup.util.Root;
import de.ralvavo.mybackup.util.SMBAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilderFactory;

import jcifs.smb.SmbException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is the main class of the backup program
 */
public class MainActivity extends Activity implements PermissionResultListener.PermissionListener {

	/**
	 * Filled from the package's versionName in onCreate and handed to AboutActivity under the
	 * "REVISION" extra; it is static, so it keeps the last value across activity instances.
	 */
	public static String currentVersion = "";
	public static String remoteVersion = "";
	public static final String PROGRAM = "MyBackup";
	protected PowerManager.WakeLock mWakeLock;
	/**
	 * currentProgress is the step index inside the current section and nItems is that section's
	 * step count; a section ends on the call where currentProgress reaches nItems. bkgType names
	 * the backup section in progress and is only read while workType is BACKUP.
	 */
	private int currentProgress, nItems, bkgType;
	private Cursor curs;
	/**
	 * The two states callBackFunction accepts: CONTINUE asks for one more step, and any other
	 * value runs the finishing code for the current workType.
	 */
	public static final int CONTINUE = 0;
	public static final int FINISH = 1;
	/**
	 * Values of workType. RESTORE is also the request code used by startRestore, and it equals
	 * STARTRESTORE, so the RestoreActivity result is dispatched to the STARTRESTORE case of
	 * onActivityResult.
	 */
	private static final int BACKUP = 1;
	private static final int RESTORE = 2;
	private static final int STARTRESTORE = 2;
	/**
	 * Section identifiers for the backup state machine. The run order is set by the transitions in
	 * continueRunningBackup, not by these numbers: SMS (4) runs before call logs (5), and
	 * BKG_FINISHED writes the checksum file and ends the run.
	 */
	public static final int BKG_CONTACT = 1;
	public static final int BKG_GROUP = 2;
	public static final int BKG_CALENDAR = 3;
	public static final int BKG_CALLLOG = 5;
	public static final int BKG_SMS = 4;
	public static final int BKG_WIFISETTINGS = 6;
	public static final int BKG_APPSLIST = 7;
	public static final int BKG_APPSSETTINGS = 8;
	public static final int BKG_DIRECTORIES = 9;
	public static final int BKG_FINISHED = 10;
	public static final int BKG_UNDEFINED = 0;
	/**
	 * Values of accountsToSave, picked in startBackup from the "savedAccount" preference: PHONE,
	 * SIM and LOCAL map to the first three, and any other stored string maps to ALLACCOUNTS.
	 */
	public static final int JUSTPHONE = 0;
	public static final int JUSTSIM = 1;
	public static final int JUSTLOCAL = 2;
	public static final int ALLACCOUNTS = 3;
	public static int accountsToSave;
	/**
	 * UNDEFINED is the starting value of workType and userAnswer. The other three are request
	 * codes for startActivityForResult and are matched in onActivityResult; SENDEMAIL shares the
	 * value 0 with UNDEFINED.
	 */
	private static final int UNDEFINED = 0;
	private static final int SENDEMAIL = 0;
	private static final int UPDATERESULT = 1;
	private static final int OPENSETTINGS = 3;
	/**
	 * Assigned in onCreate from the default shared preferences; it is public static, so it is
	 * reachable without an instance of this activity, and it is null until the first onCreate has
	 * run.
	 */
	public static SharedPreferences prefs;
	private int workType;
	private ContactsManager contManager;
	private CallLogsManager callManager;
	private SmsManager smsManager;
	private CalendarsManager calendarsManager;
	private WiFiManager wifiManager;
	private DirectoryManager dirManager;
	/**
	 * Memory buffers for the section being backed up: every record of a section is appended here,
	 * and only on the section's last step is the full content written into one ZIP entry. baosCSV
	 * is created only when "exportAsCSV" is set.
	 */
	private ByteArrayOutputStream baos;
	private ByteArrayOutputStream baosCSV;
	/**
	 * The archive being written during a backup. Each section adds its entries to it in turn, and
	 * finishBackup closes it, which also flushes and closes the file stream under it.
	 */
	private ZipOutputStream zos;
	public PackageInfo pkgInfo;
	private ProgressTask progr;
	/**
	 * Path of the archive in the cache directory when the backup goes to mail, WebDAV, FTP or SMB;
	 * finishBackup reads it back from this path to send or upload it.
	 */
	private String tmpFile;
	private Root root;
	private List<String> dirsToSave;
	/**
	 * Collects one FileChecksum per written ZIP entry while "addChecksumFile" is set; startBackup
	 * replaces it with an empty list, and BKG_FINISHED turns it into Checksums.txt.
	 */
	public static List<FileChecksum> checksums;
	/**
	 * The apps whose data directories are added in the BKG_APPSSETTINGS section, read once in
	 * startBackup. Whether it is empty also decides whether root access is needed, both at the
	 * start and at BKG_FINISHED.
	 */
	private List<App> appsToSave;
	private AppsManager appsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		try {

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {

				// permitAll lifts every StrictMode thread check for the UI thread, so disk and
				// network work started from this activity's callbacks is not flagged.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);

				Logger.debug("Android > 9. Setting old style buttons");
				// The same light-grey LIGHTEN filter goes on the backup, restore and update
				// buttons; the three lookups depend on these ids existing in activity_main.
				Button bkpButton = (Button) findViewById(R.id.btnBackup);
				bkpButton.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);
				Button restButton = (Button) findViewById(R.id.btnRestore);
				restButton.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);
				Button updButton = (Button) findViewById(R.id.btnCheckNewVersion);
				updButton.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);
			}

			// getPackageInfo throws NameNotFoundException only if the package name is unknown,
			// which the catch below logs; in that case the remaining steps of the try block,
			// including preference loading, are skipped.
			pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			currentVersion = pkgInfo.versionName;
			TextView title = (TextView) findViewById(R.id.txtTitle);
			title.setText(String.format(getString(R.string.mainTitle), pkgInfo.versionName));

			// The static prefs must be set before any other method here runs, since almost every
			// later step reads settings through it.
			prefs = PreferenceManager.getDefaultSharedPreferences(this);

			// Registers this activity to receive onAccept and onReject, then opens
			// PermissionActivity when permissions are still missing; onCreate carries on without
			// waiting for the answer.
			PermissionResultListener.getInstance().setListener(this);
			if (!PermissionUtils.hasPermissions(this)) {
				Logger.notice("Getting permission from user");
				Intent intent = new Intent(this, PermissionActivity.class);
				startActivity(intent);
			}

			// An empty preference map means the settings screen has never saved anything, so the
			// user is sent to SettingsActivity through the dialog in forceSettings.
			if (prefs.getAll().isEmpty()) {

				Logger.debug("NO PREFERENCES FOUND");
				forceSettings();
			}

			// A stored value of 0 means no backup has finished yet, so the label keeps its layout
			// text; otherwise the millisecond timestamp written at BKG_FINISHED is formatted with
			// the strDateTimeFormat pattern.
			long lastBackup = prefs.getLong("lastBackup", 0);
			if (lastBackup != 0) {

				TextView txtBackup = (TextView) findViewById(R.id.txtLastBackup);
				txtBackup.setText(String.format(getString(R.string.strLastBackup), DateFormat.format(getString(R.string.strDateTimeFormat), lastBackup)));
			}
		} catch (PackageManager.NameNotFoundException nnfEx) {
			Logger.emergency(nnfEx);
		}
		// Runs after the try block so the log target follows "debugActive" even when the package
		// lookup failed, as long as prefs was assigned.
		loggerOnOff();
		workType = UNDEFINED;
		curs = null;
		nItems = 0;
		bkgType = BKG_UNDEFINED;
	}

	@Override
	protected void onResume() {

		super.onResume();
		// The APK name comes from UpdateActivity; a file left in the cache by an earlier update
		// download is removed each time the screen comes back.
		File cachedApk = new File(getCacheDir() + File.separator + UpdateActivity.APKFILENAME);
		if (cachedApk.exists()) {

			Logger.debug("Removing old downloaded APK");
			cachedApk.delete();
		}

		// The automatic check is on unless "checkForUpdate" was explicitly set to false;
		// autoCheckNewVersion then applies its own frequency and network rules.
		if (prefs.getBoolean("checkForUpdate", true)) {
			autoCheckNewVersion();
		}
	}

	// Method to force the setting of preferences
	private void forceSettings() {

		// The dialog offers only an OK button, which opens SettingsActivity; it is not made
		// non-cancelable, so the user can also dismiss it with the back key.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.strNoPrefsTitle));
		dialog.setMessage(getString(R.string.strNoPrefsMessage));
		dialog.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.debug("Starting preferences editor");
				dialog.dismiss();
				Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
				startActivity(settings);
			}
		});
		AlertDialog errorDialog = dialog.create();
		errorDialog.show();
	}

	// This method displays icon also in the menu if it was set in the menu
	// resource file
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (featureId == Window.FEATURE_OPTIONS_PANEL && menu != null) {

			// The class name is compared as a string so only the platform's MenuBuilder is
			// touched; setOptionalIconsVisible is a non-public method, hence getDeclaredMethod and
			// setAccessible before invoking it with true.
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (NoSuchMethodException e) {
					// A missing method only means icons stay hidden, so it is logged; any other
					// reflection failure is rethrown unchecked and stops the menu from opening.
					Logger.notice(e);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// API level 11 and later load the main11 menu resource, older versions main8.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getMenuInflater().inflate(R.menu.main11, menu);
		} else {
			getMenuInflater().inflate(R.menu.main8, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_about:

			Intent about = new Intent(this, AboutActivity.class);
			about.putExtra("REVISION", currentVersion);
			startActivity(about);
			return true;
		case R.id.action_settings:

			Intent settings = new Intent(this, SettingsActivity.class);
			startActivity(settings);
			return true;
		case R.id.action_sendlog:

			try {
				// The log path is built the same way in loggerOnOff and in the delete handler
				// below (logDirectory preference, falling back to external storage, plus
				// MyBackup.log); the three places must stay in step to refer to the same file.
				String fileName = prefs.getString("logDirectory", Environment.getExternalStorageDirectory().toString()) + File.separator + "MyBackup.log";
				File logFile = new File(fileName);
				if (logFile.exists()) {
					// chmod 644 makes the log file readable by other users before it is offered to
					// another app.
					Runtime.getRuntime().exec("chmod 644 " + fileName);
					Logger.debug("Preparing to send E-Mail. File dimension: " + logFile.length());
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("application/octet-stream");
					i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.strSendEMailSubj));
					// The file is shared as a content Uri from the FileProvider with this
					// authority, which has to match the provider declared for the app;
					// FLAG_GRANT_READ_URI_PERMISSION below lets the receiving app open it.
					Uri attachment = FileProvider.getUriForFile(this, "de.ralvavo.mybackup.fileprovider", new File(fileName));
					i.putExtra(Intent.EXTRA_STREAM, attachment);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(i, getString(R.string.strSendEMail)));
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle(getString(R.string.strFileNotFoundTitle));
					dialog.setMessage(getString(R.string.strFileNotFoundMessage));
					dialog.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog errorDialog = dialog.create();
					errorDialog.show();
				}
			} catch (Exception excptn) {
				// Any failure while preparing the mail, including a path the FileProvider does not
				// cover, is only logged and the menu event still counts as handled.
				Logger.notice(excptn);
			}
			return true;
		case R.id.action_dellog:

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.strConfirmDeleteTitle));
			dialog.setMessage(getString(R.string.strConfirmDeleteMessage));
			dialog.setPositiveButton(getString(R.string.strYES), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletion runs only after the user confirms with YES; the result of delete is
					// not checked, so a missing file passes silently.
					String fileName = prefs.getString("logDirectory", Environment.getExternalStorageDirectory().toString()) + File.separator + "MyBackup.log";
					File f = new File(fileName);
					f.delete();
					dialog.dismiss();
				}
			});
			dialog.setNegativeButton(getString(R.string.strNO), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog errorDialog = dialog.create();
			errorDialog.show();
			return true;
		case R.id.action_exit:

			finish();
			return true;
		}
		return false;
	}

	private void loggerOnOff() {

		// Switches file logging on or off from the "debugActive" preference; it is called in
		// onCreate and at the start of each backup and restore, so a changed setting takes effect
		// from the next run.
		if (prefs.getBoolean("debugActive", false)) {
			Logger.logToFile(prefs.getString("logDirectory", Environment.getExternalStorageDirectory().toString()) + File.separator + "MyBackup.log");
		} else {
			Logger.stopLogToFile();
		}
	}

	// Method called when pressing "Start Backup!" button. It performs some
	// initial
	// tasks, then start the ProgressTask class
	public void startBackup(View view) {

		// workType decides which handler callBackFunction uses; currentProgress 0 together with
		// bkgType below makes the first step open the contacts section.
		workType = BACKUP;
		currentProgress = 0;
		checksums = new ArrayList<FileChecksum>();
		loggerOnOff();

		try {

			FileOutputStream fos;
			boolean toContinue = true;
			// The directory and app lists are read once here, before the root check, because the
			// app list decides whether root access is required.
			this.dirManager = new DirectoryManager(this);
			dirsToSave = dirManager.getDirsToBackup();
			appsManager = new AppsManager(this);
			appsToSave = appsManager.getAppsToBackup();
			// Root is needed for apps settings (when some apps are chosen) or for WiFi settings;
			// the same condition is checked again at BKG_FINISHED before root.exit, so both places
			// have to stay identical.
			if ((prefs.getBoolean("appsSettingsEnabled", false) && appsToSave.size() != 0) || prefs.getBoolean("sdWifi", false)) {
				this.root = new Root();
				if (!root.hasRoot()) {

					Logger.debug("No root right. Don't save apps settings");
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setCancelable(false);
					alertDialog.setMessage(getString(R.string.strErrorNoRootForBackup));
					alertDialog.setTitle(getString(R.string.strErrorTitle));
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
					// Without root the whole backup is abandoned, not just the sections that need
					// it, and no wake lock has been taken yet.
					toContinue = false;
				}
			}

			if (toContinue) {

				Logger.debug("Setting WakeLock");
				// This is to avoid that the screen lock during the backup
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

				// The wake lock is released later from the OK button of the end dialog in
				// finishBackup, from onActivityResult after the mail chooser, or in the catch
				// below when the backup cannot start.
				mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Backup runs");
				mWakeLock.acquire();

				String zipFile;
				// DATETIMEZIP gives names such as MyBackup- followed by 8 date digits, an
				// underscore and 6 time digits, so each run gets a new file; DATEZIP overwrites
				// within a day; any other value always writes MyBackup.zip.
				String fileFormat = prefs.getString("fileNameFormat", "DATETIMEZIP");
				Logger.debug("file format: " + fileFormat);
				if (fileFormat.compareTo("DATETIMEZIP") == 0) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
					zipFile = "MyBackup-" + sdf.format(new Date()) + ".zip";
				} else if (fileFormat.compareTo("DATEZIP") == 0) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					zipFile = "MyBackup-" + sdf.format(new Date()) + ".zip";
				} else {
					zipFile = "MyBackup.zip";
				}
				if (prefs.getString("savedAccount", "LOCAL").compareTo("PHONE") == 0) {
					accountsToSave = JUSTPHONE;
				} else if (prefs.getString("savedAccount", "LOCAL").compareTo("SIM") == 0) {
					accountsToSave = JUSTSIM;
				} else if (prefs.getString("savedAccount", "LOCAL").compareTo("LOCAL") == 0) {
					accountsToSave = JUSTLOCAL;
				} else {
					accountsToSave = ALLACCOUNTS;
				}
				Logger.debug("Account to save: " + prefs.getString("savedAccount", "LOCAL") + " - " + accountsToSave);

				String statusMessage;
				// Mail, WebDAV, FTP and SMB all need a local file first, so the archive goes to
				// the cache directory and is sent or uploaded in finishBackup.
				if (prefs.getString("backupLocation", "SDCARD").compareTo("EMAIL") == 0 || prefs.getString("backupLocation", "SDCARD").compareTo("DAV") == 0 || prefs.getString("backupLocation", "SDCARD").compareTo("FTP") == 0 || prefs.getString("backupLocation", "SDCARD").compareTo("SMB") == 0) {

					Logger.debug("Removing temporary file in " + getCacheDir());
					File f = new File(getCacheDir().toString());
					File[] files = f.listFiles();
					// Only entries ending in .zip are removed, so a single archive from an earlier
					// remote backup does not stay in the cache; other cache files are left alone.
					for (int z = 0; z < files.length; z++) {
						File file = files[z];
						if (file.getName().endsWith(".zip")) {
							Logger.debug("delete [" + file.getName() + "]");
							file.delete();
						}
					}
					tmpFile = getCacheDir() + File.separator + zipFile;
					Logger.debug("Temporary file for E-Mail: [" + tmpFile + "]");
					// false means truncate: an existing file of the same name is replaced, not
					// appended to.
					fos = new FileOutputStream(tmpFile, false);
					if (prefs.getString("backupLocation", "SDCARD").compareTo("DAV") == 0) {
						statusMessage = getString(R.string.saveBackupDAV);
					} else if (prefs.getString("backupLocation", "SDCARD").compareTo("FTP") == 0) {
						statusMessage = getString(R.string.saveBackupFTP);
					} else if (prefs.getString("backupLocation", "SDCARD").compareTo("SMB") == 0) {
						statusMessage = getString(R.string.saveBackupSMB);
					} else {
						statusMessage = getString(R.string.saveBackupEMail);
					}
				} else if (prefs.getString("backupLocation", "SDCARD").compareTo("SDCARD") == 0) {

					// For SDCARD the archive is written straight into the backupDirectory folder,
					// so no later copy step is needed.
					String backupFile = prefs.getString("backupDirectory", Environment.getExternalStorageDirectory().toString()) + File.separator + zipFile;
					Logger.debug("Saving backup in [" + backupFile + "]");
					fos = new FileOutputStream(backupFile, false);
					statusMessage = getString(R.string.saveBackupSDCard);
				} else {
					// An unrecognised backupLocation value ends in the catch below, which logs it
					// and frees any wake lock.
					throw new Exception("Unknown backup location");
				}

				// Opening the output stream
				zos = new ZipOutputStream(new BufferedOutputStream(fos));
				Logger.debug("Starting backup");
				// Create objects to perform the backup of the agenda pieces
				contManager = new ContactsManager(this);
				callManager = new CallLogsManager(this);
				smsManager = new SmsManager(this, contManager);
				calendarsManager = new CalendarsManager(this);
				wifiManager = new WiFiManager(this);
				// Setting the starting point of the backup. Often the backup of the
				// different element begins with the backup of the number of elements
				// to be processed
				bkgType = BKG_CONTACT;
				// nItems 1 lets the progress bar start with a maximum of 1 until the contacts
				// section knows its real count.
				nItems = 1;
				progr = new ProgressTask();
				// ProgressTask gets this activity and the number 3000, then starts with four
				// message strings; after that the backup advances only through callBackFunction.
				progr.setParameters(this, 3000);
				progr.execute(String.format(getString(R.string.backupProgress), ""), statusMessage, getString(R.string.backupFinished), getString(R.string.backupFinishedErrors));
			}
		} catch (Exception ex) {
			Logger.notice(ex);
			// the backup did not start: the screen may dim again
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
	}

	// Update the TextView which contains the time of the latest backup
	public void updateLastBackup() {

		Logger.debug("Updating lastBackup information");
		TextView txtBackup = (TextView) findViewById(R.id.txtLastBackup);
		// Shows the lastBackup preference with the same format strings as onCreate; if the
		// preference is still 0 the formatted time is that of timestamp 0.
		txtBackup.setText(String.format(getString(R.string.strLastBackup), DateFormat.format(getString(R.string.strDateTimeFormat), prefs.getLong("lastBackup", 0))));
	}

	// This method starts the activity that show a list of available .zip file
	// for restore
	public void startRestore(View view) {

		loggerOnOff();
		Intent restore = new Intent(this, RestoreActivity.class);
		// The request code RESTORE equals STARTRESTORE, so when RestoreActivity returns RESULT_OK,
		// onActivityResult calls doRestore with its result intent.
		startActivityForResult(restore, RESTORE);
	}

	// This method looks for a new version of the application
	public void startCheckNewVersion(View view) {

		// A manual check ignores the frequency, network and "lastCheck" rules used by
		// autoCheckNewVersion and always reports a result to the user.
		UpdateChecker uc = new UpdateChecker(this);
		boolean thereIsNewVersion = uc.checkForNewVersion();
		if (thereIsNewVersion) {

			Logger.debug("New version available");
			notificateNewVersionWithPopup();

		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.app_name));
			dialog.setMessage(getString(R.string.strNoNewVersion));
			dialog.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alertDialog = dialog.create();
			alertDialog.show();
		}
	}

	// This method is called every time is open the program to check if the user
	// wants to auto
	// check for new version
	public void autoCheckNewVersion() {
		// Only the values ALWAYS, HOUR, DAY and WEEK can trigger a check; any other stored value
		// leaves timeToCheck false. With lastCheck still 0, every timed frequency is already due.
		String updateFreq = prefs.getString("updateCheckFrequency", "DAY");
		long lastCheckVersion = prefs.getLong("lastCheck", 0);
		boolean timeToCheck = false;
		if (updateFreq.compareTo("ALWAYS") == 0) {
			timeToCheck = true;
		}
		if (updateFreq.compareTo("HOUR") == 0) {
			if (System.currentTimeMillis() > lastCheckVersion + (60 * 60 * 1000)) {
				timeToCheck = true;
			}
		}
		if (updateFreq.compareTo("DAY") == 0) {
			if (System.currentTimeMillis() > lastCheckVersion + (24 * 60 * 60 * 1000)) {
				timeToCheck = true;
			}
		}
		if (updateFreq.compareTo("WEEK") == 0) {
			// 7 * 24 * 60 * 60 * 1000 = 604,800,000 still fits in an int, so the product stays
			// correct before it is added to the long lastCheckVersion.
			if (System.currentTimeMillis() > lastCheckVersion + (7 * 24 * 60 * 60 * 1000)) {
				timeToCheck = true;
			}
		}
		if (timeToCheck) {
			boolean autoCheckAllowed = true;
			// isOnWifi is only evaluated when "justOnWLAN" is set, because the && stops at a false
			// first operand.
			if (!isConnected() || (prefs.getBoolean("justOnWLAN", false) && !isOnWifi())) {
				autoCheckAllowed = false;
			}

			if (autoCheckAllowed) {
				// The time is stored before the check runs, so a failed or negative check still
				// starts a new waiting period.
				prefs.edit().putLong("lastCheck", System.currentTimeMillis()).commit();
				UpdateChecker uc = new UpdateChecker(this);
				boolean thereIsNewVersion = uc.checkForNewVersion();
				if (thereIsNewVersion) {
					Logger.debug("New version available");
					notificateNewVersionWithPopup();
				}
			} else {
				Logger.debug("No allowed connection. Don't check for new version");
			}
		}
	}

	// If there is a new version of the program this method is called to ask
	// The user if he wants to download it and eventually install it.
	public void notificateNewVersionWithPopup() {

		Logger.debug("Sending advice about new version");
		// OK opens UpdateActivity for a result; onActivityResult closes this activity when the
		// update returns RESULT_OK. The dialog has no negative button.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.app_name));
		dialog.setMessage(getString(R.string.strNewVersion));
		dialog.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.debug("Starting UpdateActivity");
				dialog.dismiss();
				Intent update = new Intent(MainActivity.this, UpdateActivity.class);
				startActivityForResult(update, UPDATERESULT);
			}
		});
		dialog.create().show();
	}

	// To be called from external classes to abort the running backup
	public void stopRun() {

		Logger.debug("Stop run");
		// Setting currentProgress past nItems makes the next backup step take the section's
		// closing branch; the step after it starts the following section at currentProgress 0, so
		// this ends the current section rather than the whole run.
		currentProgress = nItems + 1;
	}

	// This is the callback for the subactivities
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// Returning from the mail chooser ends the mail path, whatever the result code, so the
		// wake lock from startBackup is released here.
		case SENDEMAIL:

			Logger.debug("Releasing WakeLock");
			mWakeLock.release();
			break;
		case UPDATERESULT:

			if (resultCode == RESULT_OK) {

				Logger.debug("Update successfully. Closing program");
				finish();
			} else {
				Logger.debug("Update cancelled");
			}
			break;
		// RESULT_OK means RestoreActivity supplied the file name, conflict policy and selection
		// flags that doRestore reads from data.
		case STARTRESTORE:

			if (resultCode == RESULT_OK) {

				doRestore(data);
			}
			break;
		// OPENSETTINGS, used by onAccept, has no case of its own and lands here.
		default:

			Logger.debug("Unknown activity");
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// This is the callback signalling that the backup is terminated
	public boolean callBackFunction(ProgressDialog progressDialog, int state) throws IOException, ParseException {

		// CONTINUE runs one step of the current job; the boolean comes from that step. Any other
		// state runs the finishing method for the current workType.
		if (state == CONTINUE) {

			if (workType == BACKUP) {

				return continueRunningBackup(progressDialog);
			} else if (workType == RESTORE) {
				return continueRunningRestore(progressDialog);
			}
		} else {
			if (workType == BACKUP) {

				finishBackup();
			}
			if (workType == RESTORE) {
				finishRestore();
			}
		}
		// Also the result for a finish call and for a CONTINUE call while workType is still
		// UNDEFINED.
		return false;
	}

	// This method is called to finish a backup. It let the user to perform
	// some action on the saved file as sending it by mail or saving it in a
	// remote position
	private void finishBackup() throws IOException {

		// Closing the ZIP writes its central directory; the file is complete on disk only after
		// this, which is why every delivery path below comes after it.
		zos.close();
		if (prefs.getString("backupLocation", "SDCARD").compareTo("EMAIL") == 0) {

			// The file lives in the app's cache, and chmod 644 makes it readable for other users
			// before the mail app is asked to attach it.
			Runtime.getRuntime().exec("chmod 644 " + tmpFile);
			Logger.debug("Preparing to send E-Mail. File dimension: " + (new File(tmpFile)).length());
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_TEXT, getString(R.string.emailText));
			i.putExtra(Intent.EXTRA_SUBJECT, "MyBackup");
			// A recipient is filled in only when "defaultEMail" is non-empty; otherwise the user
			// chooses one in the mail app.
			if (prefs.getString("defaultEMail", "").length() != 0) {
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { prefs.getString("defaultEMail", "") });
			}
			i.setType("application/octet-stream");
			// a content Uri: the mail app may read the file in the app's cache through it
			i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "de.ralvavo.mybackup.fileprovider", new File(tmpFile)));
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// If there's any activity which handles this send intent we call
			// it.
			startActivityForResult(Intent.createChooser(i, getString(R.string.strSendEMail)), SENDEMAIL);
		} else if (prefs.getString("backupLocation", "SDCARD").compareTo("DAV") == 0) {

			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.strDAVTest));
			dialog.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Logger.debug("Releasing WakeLock");
					mWakeLock.release();
					dialog.dismiss();
				}
			});
			progr.setMessage(getString(R.string.saveBackupDAV));
			// The upload runs inside this method, before the dialog is shown; its boolean picks
			// the success or error message. The wake lock is held until OK is pressed.
			if (DavAgent.saveBackup(tmpFile)) {
				dialog.setMessage(getString(R.string.strDAVSaveOK));
			} else {
				dialog.setMessage(getString(R.string.strDAVTestError));
			}
			// The dialog is posted with runOnUiThread so it is shown on the UI thread whichever
			// thread runs finishBackup.
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.create().show();
				}
			});
		} else if (prefs.getString("backupLocation", "SDCARD").compareTo("FTP") == 0) {

			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.strFTPTest));
			dialog.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Logger.debug("Releasing WakeLock");
					mWakeLock.release();
					dialog.dismiss();
				}
			});
			progr.setMessage(getString(R.string.saveBackupFTP));
			if (FTPAgent.saveBackup(tmpFile)) {
				dialog.setMessage(getString(R.string.strFTPSaveOK));
			} else {
				dialog.setMessage(getString(R.string.strFTPTestError));
			}
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.create().show();
				}
			});
		} else if (prefs.getString("backupLocation", "SDCARD").compareTo("SMB") == 0) {

			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.strSMBTest));
			dialog.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Logger.debug("Releasing WakeLock");
					mWakeLock.release();
					dialog.dismiss();
				}
			});
			progr.setMessage(getString(R.string.saveBackupSMB));
			if (SMBAgent.saveBackup(tmpFile)) {
				dialog.setMessage(getString(R.string.strSMBSaveOK));
			} else {
				dialog.setMessage(getString(R.string.strSMBTestError));
			}
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.create().show();
				}
			});
		} else if (prefs.getString("backupLocation", "SDCARD").compareTo("SDCARD") == 0) {

			// For SDCARD the file was written in place, so only a confirmation dialog is needed;
			// its OK button frees the wake lock.
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.backupFinished));
			dialog.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Logger.debug("Releasing WakeLock");
					mWakeLock.release();
					dialog.dismiss();
				}
			});
			dialog.setMessage(getString(R.string.strSDSaved));
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.create().show();
				}
			});
		} else {
			// Reached only for a backupLocation that none of the branches above know; startBackup
			// already refuses such a value, so this frees the lock for that case alone.
			Logger.debug("Releasing WakeLock");
			mWakeLock.release();
		}
	}

	// This method concretely run the backup. Is called iteratively from the
	// ProgressTask class
	@SuppressWarnings("deprecation")
	private boolean continueRunningBackup(ProgressDialog progressDialog) throws IOException, ParseException {

		// Each call refreshes the bar's maximum because nItems may have changed at the end of the
		// previous step or in stopRun.
		progr.setMaxProgress(nItems);
		ZipEntry ze;
		Logger.debug("continueRunningBackup: " + currentProgress + " - " + nItems);

		// Performing the backup and setting the starting point of the next
		// step
		switch (bkgType) {
		// Every section below follows the same three-way pattern: at currentProgress 0 it creates
		// fresh buffers, reads the item count and writes the first item; while currentProgress <
		// nItems it writes one more item; at currentProgress == nItems it writes the buffers as
		// ZIP entries and sets currentProgress to -1, which the increment at the end turns into 0
		// for the next section. With 3 contacts, calls 0, 1 and 2 write records and call 3 writes
		// Contacts.vcf.
		case BKG_CONTACT:
			// Backup of contacts
			if (currentProgress == 0) {
				progr.resetProgress();
				// A new buffer per section keeps one section's output out of the next entry; the
				// old stream was closed when its entry was written.
				baos = new ByteArrayOutputStream();
				if (prefs.getBoolean("exportAsCSV", false)) {
					baosCSV = new ByteArrayOutputStream();
				}
				if (prefs.getBoolean("sdContacts", true)) {

					progr.setMessage(String.format(getString(R.string.backupProgress), getString(R.string.strContacts)));
					// The cursor stays open across calls in curs; it is advanced only inside the
					// ContactsManager save methods, if at all, since this method never moves it
					// past the first row.
					curs = contManager.getPhoneContacts();
					nItems = curs.getCount();
					Logger.debug("Backup contacts: " + nItems);
					progr.setMaxProgress(nItems);
					curs.moveToFirst();
					if (prefs.getBoolean("exportAsCSV", false)) {
						baosCSV.write(contManager.headerContactCSV().getBytes());
					}
					// Empty results still pass through the closing branch on the next call: nItems
					// is forced to 1, so call 1 equals nItems and writes the entry, here an empty
					// Contacts.vcf (CSV: header only).
					if (nItems > 0) {
						if (prefs.getBoolean("exportAsCSV", false)) {
							String s = contManager.saveContactAsCSV(curs);
							if (s.compareTo("") != 0) {
								baosCSV.write(s.getBytes());
							}
						}
						String s = contManager.saveContactAsVCF(curs);
						if (s.compareTo("") != 0) {
							baos.write(s.getBytes());
						}
					} else {
						// The cursor can be closed here because the closing branch closes curs
						// again only when sdContacts is set; the count-0 path relies on that
						// second close being harmless.
						nItems = 1;
						progr.setMaxProgress(nItems);
						curs.close();
					}
				} else {
					// When the section is disabled, nItems 1 still forces one more call, whose
					// closing branch writes nothing and only moves bkgType on.
					Logger.debug("Contacts not for save selected");
					nItems = 1;
					progr.setMaxProgress(nItems);
				}
			} else if (currentProgress < nItems) {
				// Unlike the first item, later CSV lines are written even when the returned string
				// is empty, which adds zero bytes in that case.
				if (prefs.getBoolean("exportAsCSV", false)) {
					String s = contManager.saveContactAsCSV(curs);
					baosCSV.write(s.getBytes());
				}
				// A record that cannot be turned into VCF is skipped with a log line so one bad
				// contact does not end the section; the CSV line for it has already been written.
				try {
					String s = contManager.saveContactAsVCF(curs);
					baos.write(s.getBytes());
				} catch (Exception excptn) {
					Logger.debug(String.format("Unable to save VCF data for ID %d. Ignoring", curs.getInt(curs.getColumnIndex("contact_id"))));
				}
			} else {
				// Only an enabled section writes entries; the test repeats the one made at
				// currentProgress 0 so the disabled path writes nothing.
				if (prefs.getBoolean("sdContacts", true)) {

					curs.close();
					ze = new ZipEntry("Contacts.vcf");
					zos.putNextEntry(ze);
					zos.write(baos.toByteArray());
					zos.closeEntry();
					// Checksums are computed from the same buffer bytes that were written into the
					// entry, and only the digest types enabled in the preferences are filled; the
					// others stay unset in the FileChecksum.
					if (prefs.getBoolean("addChecksumFile", false)) {

						FileChecksum fc = new FileChecksum();
						fc.filename = ze.getName();
						if (prefs.getBoolean("md5sum", false)) {
							fc.md5sum = ChecksumAgent.md5sum(baos.toByteArray());
						}
						if (prefs.getBoolean("sha1sum", false)) {
							fc.sha1sum = ChecksumAgent.sha1sum(baos.toByteArray());
						}
						if (prefs.getBoolean("sha256sum", false)) {
							fc.sha256sum = ChecksumAgent.sha256sum(baos.toByteArray());
						}

						checksums.add(fc);
					}
					baos.close();
					if (prefs.getBoolean("exportAsCSV", false)) {
						ze = new ZipEntry("Contacts.csv");
						zos.putNextEntry(ze);
						zos.write(baosCSV.toByteArray());
						zos.closeEntry();
						if (prefs.getBoolean("addChecksumFile", false)) {

							FileChecksum fc = new FileChecksum();
							fc.filename = ze.getName();
							if (prefs.getBoolean("md5sum", false)) {
								fc.md5sum = ChecksumAgent.md5sum(baosCSV.toByteArray());
							}
							if (prefs.getBoolean("sha1sum", false)) {
								fc.sha1sum = ChecksumAgent.sha1sum(baosCSV.toByteArray());
							}
							if (prefs.getBoolean("sha256sum", false)) {
								fc.sha256sum = ChecksumAgent.sha256sum(baosCSV.toByteArray());
							}

							checksums.add(fc);
						}
						baosCSV.close();
					}
				}
				// The next section is contact groups; -1 plus the increment at the end of this
				// method gives currentProgress 0 on the next call.
				bkgType = BKG_GROUP;
				progr.resetProgress();
				currentProgress = -1;
			}
			break;
		case BKG_GROUP:
			// Backup of contact groups
			if (currentProgress == 0) {
				progr.resetProgress();
				baos = new ByteArrayOutputStream();
				if (prefs.getBoolean("exportAsCSV", false)) {
					baosCSV = new ByteArrayOutputStream();
				}
				if (prefs.getBoolean("sdContactGroups", true)) {

					progr.setMessage(String.format(getString(R.string.backupProgress), getString(R.string.strContactGroups)));
					curs = contManager.getPhoneGroups();
					nItems = curs.getCount();
					Logger.debug("Backup contact groups: " + nItems);
					progr.setMaxProgress(nItems);
					curs.moveToFirst();
					// The XML sections wrap their records in header() before the first record and
					// footer() in the closing branch, so the entry is only a complete document
					// once the closing branch has run.
					baos.write(contManager.header().getBytes());
					if (prefs.getBoolean("exportAsCSV", false)) {
						baosCSV.write(contManager.headerGroupCSV().getBytes());
					}
					if (nItems > 0) {
						if (prefs.getBoolean("exportAsCSV", false)) {
							String s = contManager.saveGroupAsCSV(curs);
							baosCSV.write(s.getBytes());
						}
						try {
							String s = contManager.saveGroup(curs);
							baos.write(s.getBytes());
						} catch (Exception excptn) {
							Logger.debug(String.format("Unable to save group data for ID %d. Ignoring", curs.getInt(curs.getColumnIndex("_id"))));
						}
					} else {
						nItems = 1;
						progr.setMaxProgress(nItems);
						curs.close();
					}
				} else {
					Logger.debug("Contact groups not for save selected");
					nItems = 1;
					progr.setMaxProgress(nItems);
				}
			} else if (currentProgress < nItems) {
				if (prefs.getBoolean("exportAsCSV", false)) {
					String s = contManager.saveGroupAsCSV(curs);
					baosCSV.write(s.getBytes());
				}
				// Later group records are not wrapped in try/catch like the first one, so a
				// failure here reaches callBackFunction's caller as an exception.
				String s = contManager.saveGroup(curs);
				baos.write(s.getBytes());
			} else {
				if (prefs.getBoolean("sdContactGroups", true)) {

					curs.close();
					baos.write(contManager.footer().getBytes());
					ze = new ZipEntry("ContactGroups.xml");
					zos.putNextEntry(ze);
					zos.write(baos.toByteArray());
					zos.closeEntry();
					if (prefs.getBoolean("addChecksumFile", false)) {

						FileChecksum fc = new FileChecksum();
						fc.filename = ze.getName();
						if (prefs.getBoolean("md5sum", false)) {
							fc.md5sum = ChecksumAgent.md5sum(baos.toByteArray());
						}
						if (prefs.getBoolean("sha1sum", false)) {
							fc.sha1sum = ChecksumAgent.sha1sum(baos.toByteArray());
						}
						if (prefs.getBoolean("sha256sum", false)) {
							fc.sha256sum = ChecksumAgent.sha256sum(baos.toByteArray());
						}

						checksums.add(fc);
					}
					baos.close();
					if (prefs.getBoolean("exportAsCSV", false)) {
						ze = new ZipEntry("ContactGroups.csv");
						zos.putNextEntry(ze);
						zos.write(baosCSV.toByteArray());
						zos.closeEntry();
						if (prefs.getBoolean("addChecksumFile", false)) {

							FileChecksum fc = new FileChecksum();
							fc.filename = ze.getName();
							if (prefs.getBoolean("md5sum", false)) {
								fc.md5sum = ChecksumAgent.md5sum(baosCSV.toByteArray());
							}
							if (prefs.getBoolean("sha1sum", false)) {
								fc.sha1sum = ChecksumAgent.sha1sum(baosCSV.toByteArray());
							}
							if (prefs.getBoolean("sha256sum", false)) {
								fc.sha256sum = ChecksumAgent.sha256sum(baosCSV.toByteArray());
							}

							checksums.add(fc);
						}
						baosCSV.close();
					}
				}
				bkgType = BKG_CALENDAR;
				progr.resetProgress();
				currentProgress = -1;
			}
			break;
		case BKG_CALENDAR:
			// Backup of calendars
			if (currentProgress == 0) {
				progr.resetProgress();
				baos = new ByteArrayOutputStream();
				if (prefs.getBoolean("exportAsCSV", false)) {
					baosCSV = new ByteArrayOutputStream();
				}
				if (prefs.getBoolean("sdCalendars", true)) {

					progr.setMessage(String.format(getString(R.string.backupProgress), getString(R.string.strCalendars)));
					// Events come from CalendarsManager.getEvents and are saved one per step
					// through the cursor held in curs.
					curs = calendarsManager.getEvents();
					nItems = curs.getCount();
					Logger.debug("Backup calendars: " + nItems);
					progr.setMaxProgress(nItems);
					curs.moveToFirst();
					baos.write(calendarsManager.header().getBytes());
					if (prefs.getBoolean("exportAsCSV", false)) {
						baosCSV.write(calendarsManager.headerCSV().getBytes());
					}
					if (nItems > 0) {
						if (prefs.getBoolean("exportAsCSV", false)) {
							String s = calendarsManager.saveEventAsCSV(curs);
							baosCSV.write(s.getBytes());
						}
						try {
							String s = calendarsManager.saveEvent(curs);
							baos.write(s.getBytes());
						} catch (Exception excptn) {
							Logger.debug(String.format("Unable to save event data for ID %d. Ignoring", curs.getInt(curs.getColumnIndex("_id"))));
						}
					} else {
						nItems = 1;
						progr.setMaxProgress(nItems);
						curs.close();
					}
				} else {
					Logger.debug("Calendars not for save selected");
					nItems = 1;
					progr.setMaxProgress(nItems);
				}
			} else if (currentProgress < nItems) {
				if (prefs.getBoolean("exportAsCSV", false)) {
					String s = calendarsManager.saveEventAsCSV(curs);
					baosCSV.write(s.getBytes());
				}
				String s = calendarsManager.saveEvent(curs);
				baos.write(s.getBytes());
			} else {
				if (prefs.getBoolean("sdCalendars", true)) {
					curs.close();
					baos.write(calendarsManager.footer().getBytes());
					ze = new ZipEntry("Calendar.ics");
					zos.putNextEntry(ze);
					zos.write(baos.toByteArray());
					zos.closeEntry();
					if (prefs.getBoolean("addChecksumFile", false)) {

						FileChecksum fc = new FileChecksum();
						fc.filename = ze.getName();
						if (prefs.getBoolean("md5sum", false)) {
							fc.md5sum = ChecksumAgent.md5sum(baos.toByteArray());
						}
						if (prefs.getBoolean("sha1sum", false)) {
							fc.sha1sum = ChecksumAgent.sha1sum(baos.toByteArray());
						}
						if (prefs.getBoolean("sha256sum", false)) {
							fc.sha256sum = ChecksumAgent.sha256sum(baos.toByteArray());
						}

						checksums.add(fc);
					}
					baos.close();
					if (prefs.getBoolean("exportAsCSV", false)) {
						ze = new ZipEntry("Calendar.csv");
						zos.putNextEntry(ze);
						zos.write(baosCSV.toByteArray());
						zos.closeEntry();
						if (prefs.getBoolean("addChecksumFile", false)) {

							FileChecksum fc = new FileChecksum();
							fc.filename = ze.getName();
							if (prefs.getBoolean("md5sum", false)) {
								fc.md5sum = ChecksumAgent.md5sum(baosCSV.toByteArray());
							}
							if (prefs.getBoolean("sha1sum", false)) {
								fc.sha1sum = ChecksumAgent.sha1sum(baosCSV.toByteArray());
							}
							if (prefs.getBoolean("sha256sum", false)) {
								fc.sha256sum = ChecksumAgent.sha256sum(baosCSV.toByteArray());
							}

							checksums.add(fc);
						}
						baosCSV.close();
					}
				}
				bkgType = BKG_SMS;
				progr.resetProgress();
				currentProgress = -1;
			}
			break;
		// SmsManager was built with the ContactsManager in startBackup; the section writes Sms.xml
		// and, with CSV export on, Sms.csv.
		case BKG_SMS:
			// Backup of SMSes
			if (currentProgress == 0) {
				progr.resetProgress();
				baos = new ByteArrayOutputStream();
				if (prefs.getBoolean("exportAsCSV", false)) {
					baosCSV = new ByteArrayOutputStream();
				}
				if (prefs.getBoolean("sdSMS", true)) {

					progr.setMessage(String.format(getString(R.string.backupProgress), getString(R.string.strSms)));
					curs = smsManager.getSMSs();
					nItems = curs.getCount();
					Logger.debug("Backup SMS: " + nItems);
					progr.setMaxProgress(nItems);
					curs.moveToFirst();
					baos.write(smsManager.header().getBytes());
					if (prefs.getBoolean("exportAsCSV", false)) {
						baosCSV.write(smsManager.headerCSV().getBytes());
					}
					if (nItems > 0) {
						if (prefs.getBoolean("exportAsCSV", false)) {
							String s = smsManager.saveSMSAsCSV(curs);
							baosCSV.write(s.getBytes());
						}
						try {
							String s = smsManager.saveSMS(curs);
							baos.write(s.getBytes());
						} catch (Exception excptn) {
							Logger.debug(String.format("Unable to save SMS data for ID %d. Ignoring", curs.getInt(curs.getColumnIndex("thread_id"))));
						}
					} else {
						nItems = 1;
						progr.setMaxProgress(nItems);
						curs.close();
					}
				} else {
					Logger.debug("SMS not for save selected");
					nItems = 1;
					progr.setMaxProgress(nItems);
				}
			} else if (currentProgress < nItems) {
				if (prefs.getBoolean("exportAsCSV", false)) {
					String s = smsManager.saveSMSAsCSV(curs);
					baosCSV.write(s.getBytes());
				}
				String s = smsManager.saveSMS(curs);
				baos.write(s.getBytes());
			} else {
				if (prefs.getBoolean("sdSMS", true)) {
					curs.close();
					baos.write(smsManager.footer().getBytes());
					ze = new ZipEntry("Sms.xml");
					zos.putNextEntry(ze);
					zos.write(baos.toByteArray());
					zos.closeEntry();
					if (prefs.getBoolean("addChecksumFile", false)) {

						FileChecksum fc = new FileChecksum();
						fc.filename = ze.getName();
						if (prefs.getBoolean("md5sum", false)) {
							fc.md5sum = ChecksumAgent.md5sum(baos.toByteArray());
						}
						if (prefs.getBoolean("sha1sum", false)) {
							fc.sha1sum = ChecksumAgent.sha1sum(baos.toByteArray());
						}
						if (prefs.getBoolean("sha256sum", false)) {
							fc.sha256sum = ChecksumAgent.sha256sum(baos.toByteArray());
						}

						checksums.add(fc);
					}
					baos.close();
					if (prefs.getBoolean("exportAsCSV", false)) {
						ze = new ZipEntry("Sms.csv");
						zos.putNextEntry(ze);
						zos.write(baosCSV.toByteArray());
						zos.closeEntry();
						if (prefs.getBoolean("addChecksumFile", false)) {

							FileChecksum fc = new FileChecksum();
							fc.filename = ze.getName();
							if (prefs.getBoolean("md5sum", false)) {
								fc.md5sum = ChecksumAgent.md5sum(baosCSV.toByteArray());
							}
							if (prefs.getBoolean("sha1sum", false)) {
								fc.sha1sum = ChecksumAgent.sha1sum(baosCSV.toByteArray());
							}
							if (prefs.getBoolean("sha256sum", false)) {
								fc.sha256sum = ChecksumAgent.sha256sum(baosCSV.toByteArray());
							}

							checksums.add(fc);
						}
						baosCSV.close();
					}
				}
				bkgType = BKG_CALLLOG;
				progr.resetProgress();
				currentProgress = -1;
			}
			break;
		// Call logs come after SMS in the run order; the section writes CallLogs.xml and, with CSV
		// export on, CallLogs.csv.
		case BKG_CALLLOG:
			// Backup of call logs
			if (currentProgress == 0) {
				progr.resetProgress();
				baos = new ByteArrayOutputStream();
				if (prefs.getBoolean("exportAsCSV", false)) {
					baosCSV = new ByteArrayOutputStream();
				}
				if (prefs.getBoolean("sdCalllogs", true)) {

					progr.setMessage(String.format(getString(R.string.backupProgress), getString(R.string.strCallLogs)));
					curs = callManager.getCallLogs();
					nItems = curs.getCount();
					Logger.debug("Backup call logs: " + nItems);
					progr.setMaxProgress(nItems);
					curs.moveToFirst();
					baos.write(callManager.header().getBytes());
					if (prefs.getBoolean("exportAsCSV", false)) {
						baosCSV.write(callManager.headerCSV().getBytes());
					}
					if (nItems > 0) {
						if (prefs.getBoolean("exportAsCSV", false)) {
							String s = callManager.saveLogAsCSV(curs);
							baosCSV.write(s.getBytes());
						}
						try {
							String s = callManager.saveLog(curs);
							baos.write(s.getBytes());
						} catch (Exception excptn) {
							Logger.debug(String.format("Unable to save call data for number %s. Ignoring", curs.getString(curs.getColumnIndex("number"))));
						}
					} else {
						nItems = 1;
						progr.setMaxProgress(nItems);
						curs.close();
					}
				} else {
					Logger.debug("Call logs not for save selected");
					nItems = 1;
					progr.setMaxProgress(nItems);
				}
			} else if (currentProgress < nItems) {
				if (prefs.getBoolean("exportAsCSV", false)) {
					String s = callManager.saveLogAsCSV(curs);
					baosCSV.write(s.getBytes());
				}
				String s = callManager.saveLog(curs);
				baos.write(s.getBytes());
			} else {
				if (prefs.getBoolean("sdCalllogs", true)) {
					curs.close();
					baos.write(callManager.footer().getBytes());
					ze = new ZipEntry("CallLogs.xml");
					zos.putNextEntry(ze);
					zos.write(baos.toByteArray());
					zos.closeEntry();
					if (prefs.getBoolean("addChecksumFile", false)) {

						FileChecksum fc = new FileChecksum();
						fc.filename = ze.getName();
						if (prefs.getBoolean("md5sum", false)) {
							fc.md5sum = ChecksumAgent.md5sum(baos.toByteArray());
						}
						if (prefs.getBoolean("sha1sum", false)) {
							fc.sha1sum = ChecksumAgent.sha1sum(baos.toByteArray());
						}
						if (prefs.getBoolean("sha256sum", false)) {
							fc.sha256sum = ChecksumAgent.sha256sum(baos.toByteArray());
						}

						checksums.add(fc);
					}
					baos.close();
					if (prefs.getBoolean("exportAsCSV", false)) {
						ze = new ZipEntry("CallLogs.csv");
						zos.putNextEntry(ze);
						zos.write(baosCSV.toByteArray());
						zos.closeEntry();
						if (prefs.getBoolean("addChecksumFile", false)) {

							FileChecksum fc = new FileChecksum();
							fc.filename = ze.getName();
							if (prefs.getBoolean("md5sum", false)) {
								fc.md5sum = ChecksumAgent.md5sum(baosCSV.toByteArray());
							}
							if (prefs.getBoolean("sha1sum", false)) {
								fc.sha1sum = ChecksumAgent.sha1sum(baosCSV.toByteArray());
							}
							if (prefs.getBoolean("sha256sum", false)) {
								fc.sha256sum = ChecksumAgent.sha256sum(baosCSV.toByteArray());
							}

							checksums.add(fc);
						}
						baosCSV.close();
					}
				}
				bkgType = BKG_WIFISETTINGS;
				progr.resetProgress();
				currentProgress = -1;
			}
			break;
		// This section is off unless "sdWifi" is set, unlike most others whose default is on; the
		// root object passed in is the one created in startBackup under the same condition.
		case BKG_WIFISETTINGS:
			// Backup of WiFi settings
			if (currentProgress == 0) {
				progr.resetProgress();
				baos = new ByteArrayOutputStream();
				if (prefs.getBoolean("exportAsCSV", false)) {
					baosCSV = new ByteArrayOutputStream();
				}
				if (prefs.getBoolean("sdWifi", false)) {

					progr.setMessage(String.format(getString(R.string.backupProgress), getString(R.string.strWiFiSettings)));
					// Works by index rather than cursor: getWiFis loads the list once, and each
					// step saves the entry at position currentProgress, so calls 0 to n-1 save
					// entries 0 to n-1.
					wifiManager.getWiFis(root);
					nItems = wifiManager.getCountWiFis();
					Logger.debug("Backup wifi settings: " + nItems);
					progr.setMaxProgress(nItems);
					baos.write(wifiManager.header().getBytes());
					if (prefs.getBoolean("exportAsCSV", false)) {
						baosCSV.write(wifiManager.headerCSV().getBytes());
					}
					if (nItems > 0) {
						if (prefs.getBoolean("exportAsCSV", false)) {
							String s = wifiManager.saveWiFiAsCSV(currentProgress);
							baosCSV.write(s.getBytes());
						}
						try {
							String s = wifiManager.saveWiFi(currentProgress);
							baos.write(s.getBytes());
						} catch (Exception excptn) {
							Logger.debug("Unable to save WiFi data. Ignoring");
						}
					} else {
						nItems = 1;
						progr.setMaxProgress(nItems);
					}
				} else {
					Logger.debug("WiFi settings not for save selected");
					nItems = 1;
					progr.setMaxProgress(nItems);
				}
			} else if (currentProgress < nItems) {
				if (prefs.getBoolean("exportAsCSV", false)) {
					String s = wifiManager.saveWiFiAsCSV(currentProgress);
					baosCSV.write(s.getBytes());
				}
				String s = wifiManager.saveWiFi(currentProgress);
				baos.write(s.getBytes());
			} else {
				// No cursor is used for WiFi, so unlike the other sections nothing is closed
				// before the footer is written.
				if (prefs.getBoolean("sdWifi", false)) {
					baos.write(wifiManager.footer().getBytes());
					ze = new ZipEntry("Wifis.xml");
					zos.putNextEntry(ze);
					zos.write(baos.toByteArray());
					zos.closeEntry();
					if (prefs.getBoolean("addChecksumFile", false)) {

						FileChecksum fc = new FileChecksum();
						fc.filename = ze.getName();
						if (prefs.getBoolean("md5sum", false)) {
							fc.md5sum = ChecksumAgent.md5sum(baos.toByteArray());
						}
						if (prefs.getBoolean("sha1sum", false)) {
							fc.sha1sum = ChecksumAgent.sha1sum(baos.toByteArray());
						}
						if (prefs.getBoolean("sha256sum", false)) {
							fc.sha256sum = ChecksumAgent.sha256sum(baos.toByteArray());
						}

						checksums.add(fc);
					}
					baos.close();
					if (prefs.getBoolean("exportAsCSV", false)) {
						ze = new ZipEntry("Wifis.csv");
						zos.putNextEntry(ze);
						zos.write(baosCSV.toByteArray());
						zos.closeEntry();
						if (prefs.getBoolean("addChecksumFile", false)) {

							FileChecksum fc = new FileChecksum();
							fc.filename = ze.getName();
							if (prefs.getBoolean("md5sum", false)) {
								fc.md5sum = ChecksumAgent.md5sum(baosCSV.toByteArray());
							}
							if (prefs.getBoolean("sha1sum", false)) {
								fc.sha1sum = ChecksumAgent.sha1sum(baosCSV.toByteArray());
							}
							if (prefs.getBoolean("sha256sum", false)) {
								fc.sha256sum = ChecksumAgent.sha256sum(baosCSV.toByteArray());
							}

							checksums.add(fc);
						}
						baosCSV.close();
					}
				}
				bkgType = BKG_APPSLIST;
				progr.resetProgress();
				currentProgress = -1;
			}
			break;
		case BKG_APPSLIST:
			// Backup of Apps list (this is an HTML table with a list of the
			// installed apps
			if (currentProgress == 0) {
				progr.resetProgress();
				baos = new ByteArrayOutputStream();
				if (prefs.getBoolean("exportAsCSV", false)) {
					baosCSV = new ByteArrayOutputStream();
				}
				if (prefs.getBoolean("sdAppsList", true)) {

					progr.setMessage(String.format(getString(R.string.backupProgress), getString(R.string.strAppsList)));
					// getApps returns the app count and, like the WiFi section, entries are saved
					// by index currentProgress.
					nItems = appsManager.getApps();
					Logger.debug("Backup Apps list: " + nItems);
					progr.setMaxProgress(nItems);
					baos.write(appsManager.header().getBytes());
					if (prefs.getBoolean("exportAsCSV", false)) {
						baosCSV.write(appsManager.headerCSV().getBytes());
					}
					if (nItems > 0) {
						if (prefs.getBoolean("exportAsCSV", false)) {
							String s = appsManager.saveAppAsCSV(currentProgress);
							baosCSV.write(s.getBytes());
						}
						try {
							String s = appsManager.saveApp(currentProgress);
							baos.write(s.getBytes());
						} catch (Exception excptn) {
							Logger.debug(String.format("Unable to app data with ID %d. Ignoring", currentProgress));
						}
					} else {
						nItems = 1;
						progr.setMaxProgress(nItems);
					}
				} else {
					Logger.debug("Apps list not for save selected");
					nItems = 1;
					progr.setMaxProgress(nItems);
				}
			} else if (currentProgress < nItems) {
				if (prefs.getBoolean("exportAsCSV", false)) {
					String s = appsManager.saveAppAsCSV(currentProgress);
					baosCSV.write(s.getBytes());
				}
				String s = appsManager.saveApp(currentProgress);
				baos.write(s.getBytes());
			} else {
				if (prefs.getBoolean("sdAppsList", true)) {
					// curs still refers to the call-log cursor closed earlier; the null check only
					// covers a run where no cursor was ever opened.
					if (curs != null) {
						curs.close();
					}
					baos.write(appsManager.footer().getBytes());
					ze = new ZipEntry("Apps.html");
					zos.putNextEntry(ze);
					zos.write(baos.toByteArray());
					zos.closeEntry();
					if (prefs.getBoolean("addChecksumFile", false)) {

						FileChecksum fc = new FileChecksum();
						fc.filename = ze.getName();
						if (prefs.getBoolean("md5sum", false)) {
							fc.md5sum = ChecksumAgent.md5sum(baos.toByteArray());
						}
						if (prefs.getBoolean("sha1sum", false)) {
							fc.sha1sum = ChecksumAgent.sha1sum(baos.toByteArray());
						}
						if (prefs.getBoolean("sha256sum", false)) {
							fc.sha256sum = ChecksumAgent.sha256sum(baos.toByteArray());
						}

						checksums.add(fc);
					}
					baos.close();
					if (prefs.getBoolean("exportAsCSV", false)) {
						ze = new ZipEntry("Apps.csv");
						zos.putNextEntry(ze);
						zos.write(baosCSV.toByteArray());
						zos.closeEntry();
						if (prefs.getBoolean("addChecksumFile", false)) {

							FileChecksum fc = new FileChecksum();
							fc.filename = ze.getName();
							if (prefs.getBoolean("md5sum", false)) {
								fc.md5sum = ChecksumAgent.md5sum(baosCSV.toByteArray());
							}
							if (prefs.getBoolean("sha1sum", false)) {
								fc.sha1sum = ChecksumAgent.sha1sum(baosCSV.toByteArray());
							}
							if (prefs.getBoolean("sha256sum", false)) {
								fc.sha256sum = ChecksumAgent.sha256sum(baosCSV.toByteArray());
							}

							checksums.add(fc);
						}
						baosCSV.close();
					}
				}
				bkgType = BKG_APPSSETTINGS;
				progr.resetProgress();
				currentProgress = -1;
			}
			break;
		case BKG_APPSSETTINGS:
			// Backup of apps settings (only the chosen apps at the moment
			try {

				if (currentProgress == 0) {
					progr.resetProgress();
					// Each step adds one chosen app's data directory straight into zos through
					// AppsManager, using root and the cache directory; no memory buffer or
					// checksum is involved in this section.
					if (prefs.getBoolean("appsSettingsEnabled", false) && appsToSave.size() != 0) {

						progr.setMessage(String.format(getString(R.string.backupProgress), getString(R.string.strAppsSettings)));
						nItems = appsToSave.size();
						Logger.debug("Backup Apps settings: " + nItems);
						progr.setMaxProgress(nItems);
						Logger.debug("Saving " + appsToSave.get(currentProgress).dataDir);
						progr.setMessage(String.format(getString(R.string.backupProgress), getString(R.string.strAppsSettings) + "\n" + appsToSave.get(currentProgress).title));
						appsManager.addDirectory(appsToSave.get(currentProgress).dataDir, zos, root, getCacheDir());
					} else {
						Logger.debug("Apps settings not for save selected");
						nItems = 1;
						progr.setMaxProgress(nItems);
					}
				} else if (currentProgress < nItems) {
					Logger.debug("Saving " + appsToSave.get(currentProgress).dataDir);
					progr.setMessage(String.format(getString(R.string.backupProgress), getString(R.string.strAppsSettings) + "\n" + appsToSave.get(currentProgress).title));

					appsManager.addDirectory(appsToSave.get(currentProgress).dataDir, zos, root, getCacheDir());
				} else {
					bkgType = BKG_DIRECTORIES;
					progr.resetProgress();
					currentProgress = -1;
				}
			} catch (Exception exc) {
				Logger.notice(exc);
			}
			break;
		case BKG_DIRECTORIES:
			// Backup of directories
			try {
				if (currentProgress == 0) {
					progr.resetProgress();
					// Each listed directory is added directly to zos by DirectoryManager, one
					// directory per step; an empty list takes the usual nItems = 1 path to the
					// next section.
					if (dirsToSave.size() != 0) {

						progr.setMessage(String.format(getString(R.string.backupProgress), getString(R.string.strBkgDirectories)));
						nItems = dirsToSave.size();
						Logger.debug("Backup Apps settings: " + nItems);
						progr.setMaxProgress(nItems);
						Logger.debug("Saving " + dirsToSave.get(currentProgress));
						progr.setMessage(String.format(getString(R.string.backupProgress), getString(R.string.strBkgDirectories) + "\n" + dirsToSave.get(currentProgress)));
						dirManager.addDirectory(dirsToSave.get(currentProgress), zos);
					} else {
						Logger.debug("Directories not for save selected");
						nItems = 1;
						progr.setMaxProgress(nItems);
					}
				} else if (currentProgress < nItems) {
					Logger.debug("Saving " + dirsToSave.get(currentProgress));
					progr.setMessage(String.format(getString(R.string.backupProgress), getString(R.string.strBkgDirectories) + "\n" + dirsToSave.get(currentProgress)));
					// The same log text as the apps section is used here; the message shown to the
					// user names the directory.
					dirManager.addDirectory(dirsToSave.get(currentProgress), zos);
				} else {
					bkgType = BKG_FINISHED;
					progr.resetProgress();
					currentProgress = -1;
				}
			} catch (Exception exc) {
				Logger.notice(exc);
			}
			break;
		case BKG_FINISHED:

			// Backup of Checksums
			if (prefs.getBoolean("addChecksumFile", false)) {

				Logger.debug("Generating Checksums.txt");
				ZipEntry checksumsEntry = new ZipEntry("Checksums.txt");
				zos.putNextEntry(checksumsEntry);
				// Writes one block per collected entry: a "File name:" line, then one indented
				// line for each enabled digest type, in MD5, SHA1, SHA256 order.
				for (int i = 0; i < checksums.size(); i++) {

					String checksumLine = "File " + checksums.get(i).filename + ":\n";
					if (prefs.getBoolean("md5sum", false)) {
						checksumLine += "\t- MD5:    " + checksums.get(i).md5sum + "\n";
					}
					if (prefs.getBoolean("sha1sum", false)) {
						checksumLine += "\t- SHA1:   " + checksums.get(i).sha1sum + "\n";
					}
					if (prefs.getBoolean("sha256sum", false)) {
						checksumLine += "\t- SHA256: " + checksums.get(i).sha256sum + "\n";
					}
					zos.write(checksumLine.getBytes());
				}
				zos.closeEntry();
			}
			// Matches the condition in startBackup, so root.exit runs only when a Root object was
			// actually created.
			if ((prefs.getBoolean("appsSettingsEnabled", false) && appsToSave.size() != 0) || prefs.getBoolean("sdWifi", false)) {
				root.exit();
			}
			// Stored only when the run reaches this section; the label on screen is refreshed from
			// it in onCreate or updateLastBackup.
			prefs.edit().putLong("lastBackup", System.currentTimeMillis()).commit();
			Logger.debug("The end of backup!");
			progr.resetProgress();
			nItems = 0;
			progr.setMaxProgress(nItems);
			// setEnd tells the task the run is over; the ZIP itself stays open until
			// callBackFunction is called with a state other than CONTINUE, which runs
			// finishBackup.
			progr.setEnd();
			break;
		}
		// Every backup step ends here, so the -1 written by a closing branch becomes 0 and the
		// next section starts at its setup branch.
		currentProgress++;
		return true;
	}

	// This method is called when is performed a restore. It reads the chosen
	// file, the conflict policy and the data to restore from the intent.
	// If the restore can begin the ProgressTask is started again
	// to run concretely the restore procedure
	private void doRestore(Intent data) {

		// A restore can run without a previous backup in this activity, so AppsManager is created
		// here when missing.
		if (appsManager == null) {
			this.appsManager = new AppsManager(this);
			startRestoreApp = false;
		}
		// ZIP entry names have no leading slash, so the first character of the data directory is
		// dropped and a slash appended; for example "/x/y" becomes "x/y/", which is then matched
		// against entry names with startsWith.
		mainDataDir = appsManager.getMainDataDir().substring(1) + "/";
		userAnswer = UNDEFINED;
		String filename = data.getStringExtra(RestoreActivity.FILENAME);
		// The integer extra indexes the conflictValues array; later steps compare the chosen
		// string with "ASK" and "OVERWRITE", and any other value means ignore.
		conflict = getResources().getStringArray(R.array.conflictValues)[data.getIntExtra(RestoreActivity.CONFLICT, 0)];
		restore = data.getBooleanArrayExtra(RestoreActivity.TORESTOREDATA);
		// restData is built only for the log line below; it lists the chosen parts separated by ",
		// ".
		String restData = "";
		if (restore[RestoreActivity.RESTORE_CONTACTS]) {
			restData += "contacts";
		}
		if (restore[RestoreActivity.RESTORE_CONTACTGROUPS]) {
			if (restData.length() != 0) {
				restData += ", ";
			}
			restData += "contact groups";
		}
		if (restore[RestoreActivity.RESTORE_CALENDARS]) {
			if (restData.length() != 0) {
				restData += ", ";
			}
			restData += "calendars";
		}
		if (restore[RestoreActivity.RESTORE_CALLLOGS]) {
			if (restData.length() != 0) {
				restData += ", ";
			}
			restData += "call logs";
		}
		if (restore[RestoreActivity.RESTORE_SMS]) {
			if (restData.length() != 0) {
				restData += ", ";
			}
			restData += "sms";
		}
		if (restore[RestoreActivity.RESTORE_APPSSETTINGS]) {
			if (restData.length() != 0) {
				restData += ", ";
			}
			restData += "app settings";
		}
		if (restore[RestoreActivity.RESTORE_WIFISETTINGS]) {
			if (restData.length() != 0) {
				restData += ", ";
			}
			restData += "WiFi settings";
		}
		if (restore[RestoreActivity.RESTORE_DIRECTORIES]) {
			if (restData.length() != 0) {
				restData += ", ";
			}
			restData += "Directories";
		}
		// workType RESTORE routes every CONTINUE callback to continueRunningRestore.
		workType = RESTORE;
		Logger.debug("Setting WakeLock");
		// This is to avoid that the screen lock during the restore
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The same tag as for a backup is used; the lock is released from the end dialog in
		// finishRestore or from the error dialogs below.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Backup runs");
		mWakeLock.acquire();
		// Creating objects to perform the restore of every single piece of
		// database
		this.contManager = new ContactsManager(this);
		this.callManager = new CallLogsManager(this);
		this.smsManager = new SmsManager(this, contManager);
		this.calendarsManager = new CalendarsManager(this);
		this.wifiManager = new WiFiManager(this);
		this.dirManager = new DirectoryManager(this);
		// nItems 1 with currentProgress 0 makes the first restore step read the first ZIP entry.
		nItems = 1;
		currentProgress = 0;
		progr = new ProgressTask();
		// setRestore switches the task into restore mode before execute is called further down.
		progr.setParameters(this, 0);
		progr.setRestore();

		try {

			Logger.debug("Starting restore [" + filename + "]");
			Logger.debug("On conflict " + conflict);
			Logger.debug("Restoring: " + restData);
			if (filename.startsWith("ftp://")) {
				Logger.debug("Getting file from FTP server");
				is = new BufferedInputStream(FTPAgent.openRemoteFile(filename));
			} else if (filename.startsWith("smb://")) {
				Logger.debug("Getting file from Samba server");
				is = new BufferedInputStream(SMBAgent.openRemoteFile(filename));
			} else if (filename.startsWith("http://") || filename.startsWith("https://")) {
				Logger.debug("Getting file from WebDAV server");
				is = new BufferedInputStream(DavAgent.openRemoteFile(filename));
			} else {
				Logger.debug("Getting local file from SD card");
				File f = new File(filename);
				is = new BufferedInputStream(new FileInputStream(f));
			}
		} catch (SSLException sslEx) {
			// An SSL failure can only come from the WebDAV path, so the dialog uses the WebDAV
			// texts; its OK releases the wake lock because the restore does not start.
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.strDAV));
			dialog.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Logger.debug("Releasing WakeLock");
					mWakeLock.release();
					dialog.dismiss();
				}
			});
			dialog.setMessage(getString(R.string.strDAVTestErrorSSL));
			dialog.create().show();
		} catch (SmbException smbEx) {
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.strSMB));
			dialog.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Logger.debug("Releasing WakeLock");
					mWakeLock.release();
					dialog.dismiss();
				}
			});
			dialog.setMessage(getString(R.string.strSMBTestError));
			dialog.create().show();
		} catch (Exception excptn) {
			// Every other failure, whatever the source, is reported with the FTP error texts.
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.strFTP));
			dialog.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Logger.debug("Releasing WakeLock");
					mWakeLock.release();
					dialog.dismiss();
				}
			});
			dialog.setMessage(getString(R.string.strFTPTestError));
			dialog.create().show();
		}
		// The restore starts only when is holds a stream; a failed open leaves it unassigned and
		// the progress task is never executed.
		if (is != null) {
			Logger.debug("Reading file");
			// Restoring apps settings needs the number of apps before the real pass, so the
			// archive is read once to count and then opened again from the start.
			if (restore[RestoreActivity.RESTORE_APPSSETTINGS]) {

				try {
					// The archive is read twice: a remote one from a copy in the cache, not from memory
					File archive = new File(filename);
					// A local archive is reread from its own path; a remote one is first copied in
					// 8 KB blocks to restore.zip in the cache, which finishRestore deletes.
					if (!archive.isFile()) {
						archive = new File(getCacheDir(), "restore.zip");
						FileOutputStream copy = new FileOutputStream(archive);
						byte[] copyBuffer = new byte[8192];
						int copied;
						while ((copied = is.read(copyBuffer)) != -1) {
							copy.write(copyBuffer, 0, copied);
						}
						copy.close();
					}
					is.close();
					is = new BufferedInputStream(new FileInputStream(archive));
					zin = new ZipInputStream(is);
					startRestoreApp = false;
					nAppsToRestore = 0;
					lastApp = "";
					// Counting pass: directory entries after the one equal to mainDataDir are
					// reduced to their first path part below it, and each change of that name
					// counts one app. Entries D/, D/a/, D/a/x/, D/b/ (with D/ as mainDataDir) give
					// 2.
					while ((ze = zin.getNextEntry()) != null) {
						if (ze.isDirectory()) {
							if (startRestoreApp) {
								String appName = ze.getName().substring(mainDataDir.length());
								appName = appName.substring(0, appName.indexOf("/"));
								if (appName.compareTo(lastApp) != 0) {
									lastApp = appName;
									nAppsToRestore++;
								}
							}
							if (ze.getName().compareTo(mainDataDir) == 0) {
								startRestoreApp = true;
							}
						}
					}
					Logger.debug("Apps in the ZIP: " + nAppsToRestore);
					// currentApp, lastApp and startRestoreApp are reset so the real pass in
					// continueRunningRestore counts and detects apps from scratch.
					currentApp = 0;
					is.close();
					is = new BufferedInputStream(new FileInputStream(archive));
					startRestoreApp = false;
					lastApp = "";
					zin = new ZipInputStream(is);
				} catch (IOException excptn) {
					Logger.notice(excptn);
				}
			} else {

				// Without apps settings the archive is read in a single pass, so the stream opened
				// above is used directly.
				zin = new ZipInputStream(is);
			}

			progr.execute(String.format(getString(R.string.restoreProgress), ""), "", getString(R.string.restoreFinished), getString(R.string.restoreFinishedErrors));
		}
	}

	// This method is called to do the final steps of restoring
	private void finishRestore() throws IOException {

		// The ZIP stream and its source are closed first, and the cache copy, if any, is removed;
		// deleting a file that does not exist has no effect.
		zin.close();
		is.close();
		new File(getCacheDir(), "restore.zip").delete();
		// root is only created when a directory entry under mainDataDir was met, hence the null
		// check next to the apps-settings flag.
		if (restore[RestoreActivity.RESTORE_APPSSETTINGS] && root != null) {

			root.exit();
		}
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.strRestore));
		dialog.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.debug("Releasing WakeLock");
				mWakeLock.release();
				dialog.dismiss();
			}
		});
		// userAnswer starts as UNDEFINED in doRestore and changes only through the conflict
		// dialog, so the cancelled message appears only after the user pressed Cancel there.
		if (userAnswer == CANCEL) {
			dialog.setMessage(getString(R.string.restoreCancelled));
		} else if (progr.isTerminatedWithError()) {
			dialog.setMessage(getString(R.string.restoreFinishedErrors));
		} else {
			dialog.setMessage(getString(R.string.restoreFinished));
		}
		runOnUiThread(new Runnable() {
			public void run() {
				dialog.create().show();
			}
		});
	}

	/**
	 * Values stored in userAnswer by the three buttons of askUserAboutOverwrite.
	 */
	private static final int OVERWRITE = 0;
	private static final int IGNORE = 1;
	private static final int CANCEL = 2;
	/**
	 * Restore state kept between steps: is is the archive stream from doRestore, zin reads entries
	 * from it, and ze holds the entry being processed.
	 */
	private BufferedInputStream is = null;
	private ZipInputStream zin;
	private ZipEntry ze = null;
	/**
	 * lnr walks the in-memory VCF or ICS text record by record, and nodeList/doc hold the parsed
	 * XML of the current entry; both stay in place for all the steps of one entry.
	 */
	private LineNumberReader lnr;
	private NodeList nodeList;
	private Document doc;
	private int userAnswer;
	/**
	 * True while a record is waiting for the user's answer: the step that raised the dialog does
	 * not advance currentProgress, so the next call handles the same record with userAnswer.
	 */
	private boolean askedToUser;
	private boolean[] restore = new boolean[6];
	private String conflict;
	private int nAppsToRestore;
	private int currentApp;
	private String lastApp;
	/**
	 * The conflict decision for the app or directory being restored, taken once per new name and
	 * applied to its later directory entries.
	 */
	private boolean canOverwriteDirectory = false;
	/**
	 * Set once the restore has entered app or directory data; in doRestore it is also used as a
	 * flag while counting apps.
	 */
	private boolean startRestoreApp;
	private String mainDataDir;
	/**
	 * Index into RestoreActivity's RESTORE_ constants naming the part being restored; it also
	 * indexes zipEntryName and restoreName.
	 */
	private int restoreType;

	// If there are duplicated records this method asks the user what to do with
	// them
	private void askUserAboutOverwrite(final String overwrite) {

		// The task is paused before the dialog appears; each button stores its answer in
		// userAnswer and then resumes the task, so the answer is set before the paused step is
		// repeated.
		progr.pauseTask();
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.strRestore));
		dialog.setPositiveButton(getString(R.string.strYES), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dial, int which) {
				userAnswer = OVERWRITE;
				dial.dismiss();
				progr.continueTask();
			}
		});
		dialog.setNegativeButton(getString(R.string.strNO), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				userAnswer = IGNORE;
				dialog.dismiss();
				progr.continueTask();
			}
		});
		dialog.setNeutralButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				userAnswer = CANCEL;
				dialog.dismiss();
				progr.continueTask();
			}
		});
		dialog.setMessage(overwrite);
		runOnUiThread(new Runnable() {
			public void run() {
				dialog.create().show();
			}
		});
	}

	// The current ZIP entry, for a parser that closes what it reads
	private InputStream entryStream() {
		// Closing this wrapper does nothing, so a parser that closes its input leaves zin open and
		// getNextEntry can still reach the entries that follow.
		return new FilterInputStream(zin) {
			@Override
			public void close() {
			}
		};
	}

	/**
	 * One restore step per call. At currentProgress 0 the next ZIP entry is read and either
	 * prepared (nItems set to its record count), restored at once (files and directories) or
	 * skipped; steps 1 to nItems - 1 restore one record each; the step at nItems closes the entry
	 * and resets currentProgress so the next call reads a new entry.
	 */
	private boolean continueRunningRestore(ProgressDialog progressDialog) {

		boolean restoreDone = false;
		boolean overwriteRecord = false;
		boolean writeRecord = false;
		// Entry names in the order of the RESTORE_ indexes 0 to 5, so zipEntryName[i] is the
		// backup file for restore flag i; restoreName goes on to the apps-settings and directories
		// texts.
		String[] zipEntryName = { "Contacts.vcf", "ContactGroups.xml", "Calendar.ics", "CallLogs.xml", "Sms.xml", "Wifis.xml" };
		String[] restoreName = { getString(R.string.strContacts), getString(R.string.strContactGroups), getString(R.string.strCalendars), getString(R.string.strCallLogs), getString(R.string.strSms), getString(R.string.sdWifi), getString(R.string.strAppsSettings), getString(R.string.sdDirsList) };
		// A one-byte buffer: the VCF and ICS entries are copied into memory byte by byte until
		// read returns -1.
		byte[] buffer = new byte[1];
		// During app or directory restore the bar shows apps rather than records, so its maximum
		// is left as set from nAppsToRestore.
		if (!startRestoreApp) {
			progr.setMaxProgress(nItems);
		}
		try {
			Logger.debug("continueRunningRestore: " + currentProgress + " - " + nItems);
			if (currentProgress == 0) {
				askedToUser = false;
				progr.resetProgress();
				// A null entry means the archive is exhausted: WiFi changes are saved once for all
				// restored networks and the task is told to end.
				ze = zin.getNextEntry();
				if (ze != null) {
					if (ze.isDirectory()) {
						// Directory entries are only used when apps settings or directories were
						// chosen; entries under mainDataDir belong to apps, all others to plain
						// directories.
						if (restore[RestoreActivity.RESTORE_APPSSETTINGS] || restore[RestoreActivity.RESTORE_DIRECTORIES]) {
							if (ze.getName().startsWith(mainDataDir)) {
								// This is the apps settings
								root = new Root();
								startRestoreApp = true;
								Logger.notice("Starting restore of apps settings");
								restoreType = RestoreActivity.RESTORE_APPSSETTINGS;
								progr.setMessage(String.format(getString(R.string.restoreProgress), restoreName[restoreType]));
								progr.setMaxProgress(nAppsToRestore + 1);
							} else {
								// Directory to be restored
								startRestoreApp = true;
								Logger.notice("Starting restore of directory");
								restoreType = RestoreActivity.RESTORE_DIRECTORIES;
								progr.setMessage(String.format(getString(R.string.restoreProgress), restoreName[restoreType]));
								progr.setMaxProgress(nAppsToRestore + 1);
							}
							if (startRestoreApp) {
								// For app data the app name is the first path part below
								// mainDataDir; the conflict check runs only when that name
								// changes, so all directories of one app share one decision.
								if (ze.getName().startsWith(mainDataDir)) {
									String fileName = ze.getName().substring(mainDataDir.length());
									fileName = fileName.split("/")[0];
									if (fileName.compareTo(lastApp) != 0) {
										lastApp = fileName;
										currentApp++;
										File file = new File("/" + ze.getName());
										askedToUser = false;
										if (file.exists()) {
											Logger.debug("Directory exists");
											if (conflict.compareTo("ASK") == 0) {
												askUserAboutOverwrite(String.format(getString(R.string.strDataPresent), appsManager.getAppName(fileName)));
												// This step blocks its own thread, polling every 200
												// ms, until a dialog button resumes the task; the
												// answer is applied at once rather than on a
												// repeated step.
												while (progr.isPaused()) {
													Thread.sleep(200);
												}
												switch (userAnswer) {
												case CANCEL:
													Logger.debug("Cancelling restore");
													currentProgress = nItems;
													progr.setEnd();
													break;
												case IGNORE:
													canOverwriteDirectory = false;
													Logger.debug("Ignoring duplicated record");
													break;
												case OVERWRITE:
													canOverwriteDirectory = true;
													Logger.debug("Overwriting duplicated record");
													break;
												}
											} else if (conflict.compareTo("OVERWRITE") == 0) {
												Logger.debug("Overwriting duplicated record");
												canOverwriteDirectory = true;
											} else {
												Logger.debug("Ignoring duplicated record");
												canOverwriteDirectory = false;
											}
										} else {
											canOverwriteDirectory = true;
										}
									}
									if (canOverwriteDirectory) {

										Logger.notice("Restoring directory " + ze.getName());
										appsManager.createDirectory("/" + ze.getName(), root, lastApp);
									} else {
										Logger.notice("Ignoring directory " + ze.getName());
									}
								} else {
									// For a plain directory the full entry name is treated as a
									// new item, so every directory entry gets its own conflict
									// check.
									lastApp = ze.getName();
									currentApp++;
									File file = new File("/" + ze.getName());
									askedToUser = false;
									if (file.exists()) {
										Logger.debug("Directory exists");
										if (conflict.compareTo("ASK") == 0) {
											askUserAboutOverwrite(String.format(getString(R.string.strDataPresent), lastApp));
											while (progr.isPaused()) {
												Thread.sleep(200);
											}
											switch (userAnswer) {
											case CANCEL:
												Logger.debug("Cancelling restore");
												currentProgress = nItems;
												progr.setEnd();
												break;
											case IGNORE:
												canOverwriteDirectory = false;
												Logger.debug("Ignoring duplicated record");
												break;
											case OVERWRITE:
												canOverwriteDirectory = true;
												Logger.debug("Overwriting duplicated record");
												break;
											}
										} else if (conflict.compareTo("OVERWRITE") == 0) {
											Logger.debug("Overwriting duplicated record");
											canOverwriteDirectory = true;
										} else {
											Logger.debug("Ignoring duplicated record");
											canOverwriteDirectory = false;
										}
									} else {
										canOverwriteDirectory = true;
									}
								}
								// The bar is set straight to the app counter and automatic
								// progress updates are turned off, since record counts do not
								// apply here.
								progr.canUpdateProgress = false;
								progr.progressBar.setProgress(currentApp);
							}
						} else {
							Logger.notice("Directory found! Ignoring it!");
						}
					} else {
						// A file entry is prepared for restore only if its name is one of the
						// backup files and its restore flag is set; the loop covers indexes
						// RESTORE_CONTACTS to RESTORE_WIFISETTINGS.
						boolean prepareToRestore = false;
						for (int i = RestoreActivity.RESTORE_CONTACTS; i <= RestoreActivity.RESTORE_WIFISETTINGS; i++) {
							if (zipEntryName[i].compareTo(ze.getName()) == 0) {
								if (restore[i]) {

									prepareToRestore = true;
									restoreType = i;
								}
							}
						}
						if (prepareToRestore) {
							Logger.debug("Reading " + ze.getName());
							switch (restoreType) {
							case RestoreActivity.RESTORE_CONTACTS:

								baos = new ByteArrayOutputStream();
								// The whole entry is read into memory so its records can be
								// counted and then replayed from the start.
								while ((zin.read(buffer)) != -1) {
									baos.write(buffer);
								}
								lnr = new LineNumberReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray())));
								nItems = 0;
								// The mark limit must exceed the entry size so reset can return
								// after the counting pass has read everything.
								lnr.mark(100000000);
								String l = "";
								while ((l = lnr.readLine()) != null) {
									if (l.compareTo("END:VCARD") == 0) {
										nItems++;
									}
								}
								// Counting END:VCARD lines gives the number of contacts; the extra
								// 1 accounts for step 0, so 3 contacts give nItems 4 and steps 1
								// to 3 read one contact each.
								nItems++;
								lnr.reset();
								// Skips to the first BEGIN:VCARD line so readEntry starts inside
								// the first card.
								while ((l = lnr.readLine()) != null && l.compareTo("BEGIN:VCARD") != 0)
									;

								break;
							case RestoreActivity.RESTORE_CONTACTGROUPS:

								// The XML entries are parsed straight from the ZIP through
								// entryStream, so the parser's close does not end the archive.
								doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(entryStream());
								nodeList = doc.getElementsByTagName("group");
								Logger.debug("nodes: " + nodeList.getLength());
								// Groups, call logs and WiFi use count + 1 and read node
								// currentProgress - 1, so steps 1 to n read nodes 0 to n - 1.
								nItems = nodeList.getLength() + 1;
								break;
							case RestoreActivity.RESTORE_CALENDARS:

								calendarsManager.readCalendars();
								baos = new ByteArrayOutputStream();
								while ((zin.read(buffer)) != -1) {
									baos.write(buffer);
								}
								lnr = new LineNumberReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray())));
								nItems = 0;
								lnr.mark(100000000);
								l = "";
								while ((l = lnr.readLine()) != null) {
									if (l.compareTo("END:VEVENT") == 0) {
										nItems++;
									}
								}
								nItems++;
								lnr.reset();
								while ((l = lnr.readLine()) != null && l.compareTo("BEGIN:VEVENT") != 0)
									;
								break;
							case RestoreActivity.RESTORE_CALLLOGS:

								doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(entryStream());
								nodeList = doc.getElementsByTagName("log");
								Logger.debug("nodes: " + nodeList.getLength());
								nItems = nodeList.getLength() + 1;
								break;
							case RestoreActivity.RESTORE_SMS:

								doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(entryStream());
								nodeList = doc.getElementsByTagName("sms");
								Logger.debug("nodes: " + nodeList.getLength());
								// Here nItems is the plain node count and the node read is
								// item(currentProgress), unlike the other XML parts.
								nItems = nodeList.getLength();
								break;
							case RestoreActivity.RESTORE_WIFISETTINGS:

								doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(entryStream());
								nodeList = doc.getElementsByTagName("wifi");
								Logger.debug("nodes: " + nodeList.getLength());
								nItems = nodeList.getLength() + 1;
								break;
							}
							progr.setMaxProgress(nItems);
							progr.setMessage(String.format(getString(R.string.restoreProgress), restoreName[restoreType]));
						} else {
							// The backup's own files: its entries, Apps.html, the *.csv files and Checksums.txt
							boolean backupFile = ze.isDirectory() || Arrays.asList(zipEntryName).contains(ze.getName()) || (!ze.getName().contains("/") && (ze.getName().endsWith(".csv") || ze.getName().equals("Apps.html") || ze.getName().equals("Checksums.txt")));
							// Backup files are directory entries, the known entry names (including
							// known ones whose restore flag is off), and top-level .csv files,
							// Apps.html and Checksums.txt; these are never written back to the
							// device.
							if (backupFile) {
								// If it is a MyBackup file don't restore it!
								Logger.debug(ze.getName() + " is a MyBackup file. Skipping");
							} else {
								startRestoreApp = true;
								canOverwriteDirectory = true;
								Logger.debug(ze.getName() + " is a file to be restored");
							}
							// A file is written only when apps settings or directories were chosen
							// and the task is not paused; files under mainDataDir go through
							// AppsManager with root, all other paths through DirectoryManager.
							if (!backupFile && (restore[RestoreActivity.RESTORE_APPSSETTINGS] || restore[RestoreActivity.RESTORE_DIRECTORIES]) && startRestoreApp && canOverwriteDirectory && !progr.isPaused()) {
								if (restore[RestoreActivity.RESTORE_APPSSETTINGS] && ze.getName().startsWith(mainDataDir)) {

									Logger.notice("Restoring app file " + ze.getName());

									appsManager.restoreFile(zin, "/" + ze.getName(), root, lastApp, getCacheDir());
								} else if (restore[RestoreActivity.RESTORE_DIRECTORIES] && !ze.getName().startsWith(mainDataDir)) {
									Logger.notice("Restoring file " + ze.getName());
									dirManager.restoreFile(zin, "/" + ze.getName());
								}
							} else {
								// Don't restore files of directories for
								// existing apps data!
								Logger.debug("Ignoring " + ze.getName());
								// A skipped entry resets to step -1 with nItems 1, so after the
								// increment the next call reads the following entry without a
								// closing step.
								currentProgress = -1;
								nItems = 1;
								progr.resetProgress();
							}
						}
					}
				} else {
					if (restore[RestoreActivity.RESTORE_WIFISETTINGS]) {
						wifiManager.saveConfiguration();
					}
					Logger.debug("The end of restore!");
					progr.resetProgress();
					nItems = 0;
					progr.setMaxProgress(nItems);
					progr.setEnd();
				}
				restoreDone = true;
			} else if (currentProgress < nItems) {
				// A restoring step logs the backup file name that belongs to restoreType.
				Logger.debug("Restoring " + zipEntryName[restoreType] + " (" + currentProgress + ")");
				overwriteRecord = false;
				writeRecord = false;
				Element el = null;
				switch (restoreType) {
				case RestoreActivity.RESTORE_CONTACTS:
					// Each record type runs the same decision: read the record, write it when it
					// is new, and for a duplicate follow the conflict policy. With ASK the dialog
					// is raised and askedToUser stays true, so the next call, for the same record,
					// applies userAnswer instead of reading again.
					if (!askedToUser) {

						contManager.readEntry(lnr); // Reading contact i-th
														// from
														// the VCard file

						if (!contManager.existsEntry()) { // Checking if it is
															// already

							writeRecord = true;
							overwriteRecord = false;

						} else {
							// While the dialog is open, writeRecord stays false and this step
							// still counts as done.
							if (conflict.compareTo("ASK") == 0) {

								askedToUser = true;
								askUserAboutOverwrite(String.format(getString(R.string.strDataPresent), contManager.getOverwriteData()));
								overwriteRecord = false;
							} else if (conflict.compareTo("OVERWRITE") == 0) {

								Logger.debug("Overwriting duplicated record");
								writeRecord = true;
								overwriteRecord = true;
							} else {
								Logger.debug("Ignoring duplicated record");
								overwriteRecord = false;
							}
						}
					} else {
						// Second pass over the same record: Cancel jumps currentProgress to nItems
						// and ends the task, No leaves the record unwritten, Yes writes it over
						// the existing one.
						askedToUser = false;
						switch (userAnswer) {
						case CANCEL:
							Logger.debug("Cancelling restore");
							currentProgress = nItems;
							progr.setEnd();
							break;
						case IGNORE:
							Logger.debug("Ignoring duplicated record");
							overwriteRecord = false;
							break;
						case OVERWRITE:
							Logger.debug("Overwriting duplicated record");
							writeRecord = true;
							overwriteRecord = true;
							break;
						}
					}
					// The write runs only when needed; the step is reported as done when nothing
					// is written, when the user is still being asked, or when the write succeeds,
					// and as failed when the write reports false.
					if (!writeRecord || askedToUser || contManager.writeEntry(overwriteRecord)) {

						restoreDone = true;
					}
					break;
				case RestoreActivity.RESTORE_CONTACTGROUPS:
					if (!askedToUser) {

						// Step 1 reads node 0, because step 0 was used to parse the entry.
						el = (Element) nodeList.item(currentProgress - 1);
						contManager.readGroup(el);
						if (!contManager.existsGroup()) { // Checking if it is
															// already
							writeRecord = true;
							overwriteRecord = false;

						} else {
							if (conflict.compareTo("ASK") == 0) {

								askedToUser = true;
								askUserAboutOverwrite(String.format(getString(R.string.strDataPresent), contManager.getOverwriteGroupData()));
								overwriteRecord = false;
							} else if (conflict.compareTo("OVERWRITE") == 0) {

								Logger.debug("Overwriting duplicated record");
								writeRecord = true;
								overwriteRecord = true;
							} else {
								Logger.debug("Ignoring duplicated record");
								overwriteRecord = false;
							}
						}
					} else {
						askedToUser = false;
						switch (userAnswer) {
						case CANCEL:
							Logger.debug("Cancelling restore");
							currentProgress = nItems;
							progr.setEnd();
							break;
						case IGNORE:
							Logger.debug("Ignoring duplicated record");
							overwriteRecord = false;
							break;
						case OVERWRITE:
							Logger.debug("Overwriting duplicated record");
							writeRecord = true;
							overwriteRecord = true;
							break;
						}
					}
					if (!writeRecord || askedToUser || contManager.writeGroup(overwriteRecord)) {

						restoreDone = true;
					}
					break;
				case RestoreActivity.RESTORE_CALENDARS:
					if (!askedToUser) {

						calendarsManager.readEntry(lnr); // Reading calendar
															// i-th from
															// the Ical file
						if (!calendarsManager.existsEntry()) { // Checking if it
																// is
																// already
							writeRecord = true;
							overwriteRecord = false;

						} else {
							if (conflict.compareTo("ASK") == 0) {

								askedToUser = true;
								askUserAboutOverwrite(String.format(getString(R.string.strDataPresent), calendarsManager.getOverwriteData()));
								overwriteRecord = false;
							} else if (conflict.compareTo("OVERWRITE") == 0) {

								Logger.debug("Overwriting duplicated record");
								writeRecord = true;
								overwriteRecord = true;
							} else {
								Logger.debug("Ignoring duplicated record");
								overwriteRecord = false;
							}
						}
					} else {
						askedToUser = false;
						switch (userAnswer) {
						case CANCEL:
							Logger.debug("Cancelling restore");
							currentProgress = nItems;
							progr.setEnd();
							break;
						case IGNORE:
							Logger.debug("Ignoring duplicated record");
							overwriteRecord = false;
							break;
						case OVERWRITE:
							Logger.debug("Overwriting duplicated record");
							writeRecord = true;
							overwriteRecord = true;
							break;
						}
					}
					if (!writeRecord || askedToUser || calendarsManager.writeEntry(overwriteRecord)) {

						restoreDone = true;
					}
					break;
				case RestoreActivity.RESTORE_CALLLOGS:
					if (!askedToUser) {

						el = (Element) nodeList.item(currentProgress - 1);
						callManager.readLog(el);
						if (!callManager.existsLog()) { // Checking if it is
														// already
							writeRecord = true;
							overwriteRecord = false;

						} else {
							if (conflict.compareTo("ASK") == 0) {

								askedToUser = true;
								askUserAboutOverwrite(String.format(getString(R.string.strDataPresent), callManager.getOverwriteData()));
								overwriteRecord = false;
							} else if (conflict.compareTo("OVERWRITE") == 0) {

								Logger.debug("Overwriting duplicated record");
								writeRecord = true;
								overwriteRecord = true;
							} else {
								Logger.debug("Ignoring duplicated record");
								overwriteRecord = false;
							}
						}
					} else {
						askedToUser = false;
						switch (userAnswer) {
						case CANCEL:
							Logger.debug("Cancelling restore");
							currentProgress = nItems;
							progr.setEnd();
							break;
						case IGNORE:
							Logger.debug("Ignoring duplicated record");
							overwriteRecord = false;
							break;
						case OVERWRITE:
							Logger.debug("Overwriting duplicated record");
							writeRecord = true;
							overwriteRecord = true;
							break;
						}
					}
					if (!writeRecord || askedToUser || callManager.writeLog(overwriteRecord)) {

						restoreDone = true;
					}
					break;
				case RestoreActivity.RESTORE_SMS:
					if (!askedToUser) {

						// SMS nodes are read at the index equal to currentProgress, matching
						// nItems set without the extra 1.
						el = (Element) nodeList.item(currentProgress);
						smsManager.readSMS(el);
						if (!smsManager.existsSMS()) { // Checking if it is
														// already
							writeRecord = true;
							overwriteRecord = false;

						} else {
							if (conflict.compareTo("ASK") == 0) {

								askedToUser = true;
								askUserAboutOverwrite(String.format(getString(R.string.strDataPresent), smsManager.getOverwriteData()));
								overwriteRecord = false;
							} else if (conflict.compareTo("OVERWRITE") == 0) {

								Logger.debug("Overwriting duplicated record");
								writeRecord = true;
								overwriteRecord = true;
							} else {
								Logger.debug("Ignoring duplicated record");
								overwriteRecord = false;
							}
						}
					} else {
						askedToUser = false;
						switch (userAnswer) {
						case CANCEL:
							Logger.debug("Cancelling restore");
							currentProgress = nItems;
							progr.setEnd();
							break;
						case IGNORE:
							Logger.debug("Ignoring duplicated record");
							overwriteRecord = false;
							break;
						case OVERWRITE:
							Logger.debug("Overwriting duplicated record");
							writeRecord = true;
							overwriteRecord = true;
							break;
						}
					}
					if (!writeRecord || askedToUser || smsManager.writeSMS(overwriteRecord)) {

						restoreDone = true;
					}
					break;
				case RestoreActivity.RESTORE_WIFISETTINGS:
					if (!askedToUser) {

						el = (Element) nodeList.item(currentProgress - 1);
						wifiManager.readWifi(el); // Reading WiFi i-th from
													// the XML file
						if (!wifiManager.existsWifi()) { // Checking if it is
															// already
							writeRecord = true;
							overwriteRecord = false;

						} else {
							if (conflict.compareTo("ASK") == 0) {

								askedToUser = true;
								askUserAboutOverwrite(String.format(getString(R.string.strDataPresent), wifiManager.getOverwriteData()));
								overwriteRecord = false;
							} else if (conflict.compareTo("OVERWRITE") == 0) {

								Logger.debug("Overwriting duplicated record");
								writeRecord = true;
								overwriteRecord = true;
							} else {
								Logger.debug("Ignoring duplicated record");
								overwriteRecord = false;
							}
						}
					} else {
						askedToUser = false;
						switch (userAnswer) {
						case CANCEL:
							Logger.debug("Cancelling restore");
							currentProgress = nItems;
							progr.setEnd();
							break;
						case IGNORE:
							Logger.debug("Ignoring duplicated record");
							overwriteRecord = false;
							break;
						case OVERWRITE:
							Logger.debug("Overwriting duplicated record");
							writeRecord = true;
							overwriteRecord = true;
							break;
						}
					}
					if (!writeRecord || askedToUser || wifiManager.writeWifi(overwriteRecord)) {

						restoreDone = true;
					}
					break;
				default:
					restoreDone = true;
					break;
				}
			} else {
				// Closing step of an entry: the entry is closed and the counters reset so the next
				// call, at currentProgress 0, reads the next entry.
				zin.closeEntry();
				Logger.debug("ENDE");
				progr.resetProgress();
				nItems = 1;
				currentProgress = -1;
				askedToUser = false;
				restoreDone = true;
			}
		} catch (Exception excptn) {

			// Any failure ends the whole restore: the task is told to end and the user sees the
			// cannot-read message; the wake lock is still released later from the dialog in
			// finishRestore.
			Logger.notice(excptn);
			progr.resetProgress();
			nItems = 0;
			progr.setMaxProgress(nItems);
			progr.setEnd();
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.strRestore));
			dialog.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.setMessage(getString(R.string.strCantReadFile));
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.create().show();
				}
			});
			restoreDone = false;
		}
		// While a dialog is pending the counter stays put, so the same record is handled again
		// once the answer is known.
		if (!askedToUser) {
			currentProgress++;
		}
		return restoreDone;
	}

	public boolean isConnected() {

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// True only when some active network exists and reports itself connected; with no active
		// network the result is false.
		return (networkInfo != null && networkInfo.isConnected());
	}

	public boolean isOnWifi() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Checks the WiFi network specifically, so a device connected only over mobile data gets
		// false.
		return networkInfo.isConnected();
	}

	@Override
	public void onAccept() {
		// Called back after the permission screen; the app only continues without comment when
		// every permission checked by PermissionUtils is granted.
		if (PermissionUtils.hasPermissions(this)) {
			Logger.notice("All permission were granted. Starting app");
		} else {
			Logger.notice("No permission given");
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.permissionNeededTitle));
			// The resource text holds a literal backslash-n pair, which is replaced with the
			// platform line separator before display; the dialog cannot be cancelled, so the only
			// way out is the settings button.
			dialog.setMessage(getString(R.string.permissionNeededText).replace("\\n", System.getProperty("line.separator")));
			dialog.setPositiveButton(getString(R.string.openAndroidSettings), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The settings screen is opened for a result under OPENSETTINGS, which
					// onActivityResult handles through its default case.
					startActivityForResult(new Intent("android.settings.SETTINGS"), OPENSETTINGS);
				}
			});
			dialog.setCancelable(false);
			dialog.create().show();
		}
	}

	@Override
	public void onReject() {
		// A rejected permission request only shows a short toast; the activity stays open without
		// the permissions.
		Toast.makeText(this, "error", Toast.LENGTH_LONG).show();
	}
}
