/*
 * Screen that offers an app update: it shows the installed and the newer version from
 * MainActivity, and its buttons download and install the new APK, open the update web page, or
 * cancel. Each way out sets a result with data "UPDATE" or "CANCEL" and finishes. A worker thread
 * does the download and writes total, divisor and numberFormat, while a Handler on the UI thread
 * reads them to redraw the progress dialog.
 */
package de.ralvavo.mybackup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.ralvavo.mybackup.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateActivity extends Activity {

	public static String APKFILENAME = "MyBackup.apk";

	private ProgressDialog progressBar;
	private Handler progressBarHandler;
	private int total;
	private String apkFile;
	private InputStream inputStream;
	private FileOutputStream outputStream;
	/**
	 * Divisor and numberFormat scale byte counts to the unit picked from the content length; these
	 * defaults keep plain bytes.
	 */
	private int divisor = 1;
	private String numberFormat = "%d Bytes";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			Logger.debug("Android > 9. Setting old style buttons");
			Button button = (Button) findViewById(R.id.btnDoUpdate);
			button.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);
			button = (Button) findViewById(R.id.btnDoCancel);
			button.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);
			button = (Button) findViewById(R.id.button1);
			button.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);
		}

		TextView tv = (TextView) findViewById(R.id.txtCurrentVersion);
		tv.setText(MainActivity.currentVersion);
		tv = (TextView) findViewById(R.id.txtNewVersion);
		tv.setText(MainActivity.remoteVersion);
	}

	/**
	 * Hands the downloaded file to the package installer through a view intent with the APK MIME
	 * type, then closes this screen with result UPDATE.
	 */
	private void afterDownload() {

		Intent startResult = new Intent();

		Logger.debug("Starting installation process");

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkFile)), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

		startResult.setData(Uri.parse("UPDATE"));
		setResult(RESULT_OK, startResult);
		finish();
	}

	/**
	 * The dialog stays indeterminate and cannot be dismissed by the user until the download length
	 * is known.
	 */
	public void startUpdate(View v) {

		try {
			progressBar = new ProgressDialog(this);
			progressBar.setCancelable(false);
			progressBar.setMessage(getString(R.string.strDownloadNewVersion));
			progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressBar.setProgressNumberFormat("");
			progressBar.setIndeterminate(true);

			progressBar.setProgress(0);
			progressBar.setMax(0);
			progressBar.show();

			// Made here on the UI thread, so its messages run there; each one only redraws the
			// dialog from total and divisor.
			progressBarHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					progressBar.setProgressNumberFormat(numberFormat);
					progressBar.setProgress(total/divisor);
				}
			};

			// The download, connection included, runs on a worker thread: no network on the UI thread
			Thread downloadThread = new Thread(new Runnable() {
				public void run() {
					int len;
					byte[] buf = new byte[1024];
					HttpURLConnection urlConnection = null;
					try {
						URL url = new URL(getString(R.string.myBackupAPKURL));
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("GET");
						// a GET: with doOutput the request would be sent as a POST
						urlConnection.setDoOutput(false);
						urlConnection.connect();

						int contentLength = urlConnection.getContentLength();

						// Max and progress use the same unit: a length of 3,500,000 gives max 3
						// and divisor 1,048,576, so after 2,100,000 bytes progress shows 2; a
						// length of 2048 gives max 2 in KB, and up to 1024 stays in bytes.
						if (contentLength > (1024*1024)) {
							contentLength /= (1024*1024); 
							divisor = 1024*1024;
							numberFormat = "%d MB";
						} else if (contentLength > 1024) {
							contentLength /= 1024; 
							divisor = 1024;
							numberFormat = "%d KB";
						}

						// The APK goes into the app's cache directory, overwriting the file of any
						// earlier download.
						apkFile = getCacheDir() + File.separator + APKFILENAME;

						Logger.debug("Temporary file for installation: [" + apkFile + "]");

						outputStream = new FileOutputStream(apkFile);
						inputStream = urlConnection.getInputStream();

						// Copied into a final local for the UI runnable, which leaves
						// indeterminate mode only once the max is known.
						final int max = contentLength;
						runOnUiThread(new Runnable() {
							public void run() {
								progressBar.setIndeterminate(false);
								progressBar.setProgressNumberFormat(numberFormat);
								progressBar.setMax(max);
							}
						});

						total = 0;

						progressBarHandler.sendMessage(progressBarHandler.obtainMessage());
						Thread.sleep(500);
						while ((len = inputStream.read(buf)) != -1) {
							total += len;
							outputStream.write(buf, 0, len);
							progressBarHandler.sendMessage(progressBarHandler.obtainMessage());
						}
						outputStream.close();
						inputStream.close();
						// Makes the file in the private cache readable by other processes, so the
						// installer opened through the file URI can read it.
						Runtime.getRuntime().exec("chmod 644 " + apkFile);  
						Thread.sleep(1000);
						progressBar.dismiss();
						afterDownload();
					} catch (Exception e) {
						Logger.notice(e);
						// The download failed: what it opened is closed, and the user is told
						try {
							if (outputStream != null) outputStream.close();
							if (inputStream != null) inputStream.close();
						} catch (IOException ioe) {
							Logger.debug(ioe);
						}
						if (urlConnection != null) urlConnection.disconnect();
						runOnUiThread(new Runnable() {
							public void run() {
								progressBar.dismiss();
								Toast.makeText(UpdateActivity.this, getString(R.string.strDownloadFailed), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			});
			downloadThread.start();
		} catch (Exception e) {
			Logger.notice(e);
		}
	}

	/**
	 * Opens the update web page in a browser instead of downloading, and reports UPDATE just as a
	 * finished download does.
	 */
	public void visitPage(View v) {

		Intent startResult = new Intent();

		Logger.debug("doVisitUpdatePage");

		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.myBackupUpdateURL)));
		startActivity(myIntent);

		startResult.setData(Uri.parse("UPDATE"));
		setResult(Activity.RESULT_OK, startResult);
		finish();
	}

	/**
	 * Leaves without updating, with RESULT_CANCELED and data CANCEL.
	 */
	public void cancelUpdate(View v) {

		Intent startResult = new Intent();

		Logger.debug("Update cancelled");

		startResult.setData(Uri.parse("CANCEL"));
		setResult(Activity.RESULT_CANCELED, startResult);
		finish();      
	}

}
