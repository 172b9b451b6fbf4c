package de.ralvavo.mybackup;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way Android does (under Robolectric, its host here) and prints what the main
 * screen shows. Not a test: run it alone with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(HostRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.prepare();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main.getMainLooper()).idle();
		System.out.println(((TextView) main.findViewById(R.id.txtTitle)).getText());
		System.out.println(((TextView) main.findViewById(R.id.txtLastBackup)).getText());
		for (int id : new int[] { R.id.btnBackup, R.id.btnRestore, R.id.btnCheckNewVersion }) {
			System.out.println("[" + ((Button) main.findViewById(id)).getText() + "]");
		}
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("Dialog: " + shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		}
		de.ralvavo.mybackup.stubs.HostProviders.shutdown();
	}
}
