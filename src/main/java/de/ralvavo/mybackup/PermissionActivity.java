package de.ralvavo.mybackup;

import android.app.Activity;
import android.os.Bundle;

import de.ralvavo.mybackup.util.Logger;
import de.ralvavo.mybackup.util.PermissionResultListener;
import de.ralvavo.mybackup.util.PermissionUtils;

/**
 * Asks for the permissions the app needs and hands the answer on through
 * PermissionResultListener; MainActivity.onAccept then checks what was granted.
 */
public class PermissionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PermissionUtils.askForPermissions(this, PermissionUtils.PERMISSION_RESULT)) {
			answer(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PermissionUtils.PERMISSION_RESULT) {
			Logger.debug("Permission request answered");
			// An empty answer means the request was interrupted
			answer(grantResults.length != 0);
		}
	}

	private void answer(boolean answered) {
		PermissionResultListener.PermissionListener listener = PermissionResultListener.getInstance().getListener();
		if (listener != null) {
			if (answered) {
				listener.onAccept();
			} else {
				listener.onReject();
			}
		}
		finish();
	}
}
