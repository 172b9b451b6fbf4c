/*
 * Runs a step-by-step job in the background while a non-cancelable horizontal progress dialog is
 * shown. The work itself is MainActivity.callBackFunction, which is called repeatedly with
 * RUNNINGTASK until progressBarStatus passes maxProgress or setEnd clears processRuns, and then
 * once with FINISHINGTASK. setParameters must come before execute because onPreExecute builds the
 * dialog on that parent. setParameters also clears restore, so setRestore has to follow it. The
 * caller can pause, end or change the message between steps through the setters.
 */
package de.ralvavo.mybackup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import de.ralvavo.mybackup.util.Logger;

public class ProgressTask extends AsyncTask<String, Integer, String> {

	/**
	 * These codes go to callBackFunction and, through publishProgress, tell onProgressUpdate which
	 * way to update the dialog.
	 */
	private static final int RUNNINGTASK = 0;
	private static final int FINISHINGTASK = 1;

	private int maxProgress;
	private int progressBarStatus;
	/**
	 * volatile because setEnd and the loop in doInBackground may run on different threads.
	 */
	private volatile boolean processRuns;
	private boolean restore;

	public ProgressDialog progressBar;
	/**
	 * When false, onProgressUpdate leaves the bar's value alone and changes only the message and
	 * the maximum.
	 */
	public boolean canUpdateProgress = true;

	private MainActivity parent;

	private int millisecondsAfterEnd;

	private String message;

	private volatile boolean paused;

	private String finishingMessage;
	private String finishMessage;
	private String finishMessageErrors;
	private boolean errors;

	public void setParameters(MainActivity parent, int millisecondsAfterEnd) {
		this.millisecondsAfterEnd = millisecondsAfterEnd;
		this.parent = parent;
		this.restore = false;
	}

	public void setRestore() {
		this.restore = true;
	}

	public void resetProgress() {
		progressBarStatus = 0;
	}

	/**
	 * Needs the dialog from onPreExecute. setMaxProgress(10) gives a bar maximum of 9 in restore
	 * mode and 10 otherwise, while the loop limit maxProgress is 10 in both cases.
	 */
	public void setMaxProgress(int max) {
		maxProgress = max;
		if (restore) {
			progressBar.setMax(maxProgress - 1);
		} else {
			progressBar.setMax(maxProgress);
		}
	}

	public void setEnd() {
		processRuns = false;
	}

	public void setMessage(String m) {
		message = m;
	}

	@Override
	protected void onPreExecute() {
		errors = false;
		processRuns = true;
		progressBar = new ProgressDialog(parent);
		progressBar.setCancelable(false);
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setProgress(0);
		progressBar.setMax(100);
		progressBar.setMessage("");
		progressBar.show();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (progress[0] == RUNNINGTASK) {
			progressBar.setMessage(message);

			if (canUpdateProgress) {
				progressBar.setProgress(progressBarStatus);
			}

			// Once the run is ended, the bar is shown full with a maximum of 1, and the finish
			// message is chosen by whether any step failed.
			if (!processRuns) {
				if (canUpdateProgress) {
					progressBar.setProgress(1);
				}
				progressBar.setMax(1);
				if (!errors) {
					progressBar.setMessage(finishMessage);
				} else {
					progressBar.setMessage(finishMessageErrors);
				}
			} else {
				progressBar.setMessage(message);
			}
		}
		// The final phase has no step count, so the bar becomes indeterminate and the number text
		// is cleared.
		if (progress[0] == FINISHINGTASK) {
			progressBar.setIndeterminate(true);
			progressBar.setProgressNumberFormat("");
			progressBar.setMessage(finishingMessage);
			progressBar.setProgress(1);
			progressBar.setMax(1);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			// This sleep runs on the UI thread, so the last message stays visible for
			// millisecondsAfterEnd and the UI is blocked for that time. Any exception here,
			// including one from updateLastBackup, is ignored.
			Thread.sleep(millisecondsAfterEnd);
			progressBar.dismiss();
			parent.updateLastBackup();
		} catch (Exception e) {
		}
	}

	public void pauseTask() {
		paused = true;
	}

	public void continueTask() {
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isTerminatedWithError() {
		return errors;
	}

	@Override
	protected String doInBackground(String... info) {
		// info must hold four messages in this order: running, finishing, finished, and finished
		// with errors.
		message = info[0];
		finishingMessage = info[1];
		finishMessage = info[2];
		finishMessageErrors = info[3];
		paused = false;
		maxProgress = 100;
		progressBarStatus = 0;

		try {
			// Runs at most maxProgress + 1 steps, for example 101 with the default of 100, unless
			// setEnd stops it earlier. While paused, the loop spins without calling the callback.
			while (progressBarStatus <= maxProgress && processRuns) {
				if (!paused) {
					if (!parent.callBackFunction(progressBar, RUNNINGTASK)) {
						// A failed step marks the run as having errors but does not stop it.
						errors = true;
					}
					// Checked again so that a pause requested during the callback does not count
					// that step.
					if (!paused) {
						progressBarStatus++;
					}
					publishProgress(RUNNINGTASK);
				}
			}
			publishProgress(FINISHINGTASK);
			parent.callBackFunction(progressBar, FINISHINGTASK);
		} catch (Exception e) {
			// Any exception ends the run with errors, skips the finishing callback and tells the
			// parent through stopRun.
			progressBarStatus = maxProgress + 1;
			errors = true;
			setEnd();
			Logger.notice(e);
			parent.stopRun();
		}
		return null;
	}
}
