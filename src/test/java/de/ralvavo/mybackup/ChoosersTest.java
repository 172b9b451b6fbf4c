/*
 * Tests for choosing the apps and the directories to back up. The first installs a fake package
 * with a launcher activity through the package manager shadow, finds its row in
 * ChooseAppsActivity, ticks and unticks it, and checks the JSON stored under "appsSettings" and
 * what AppsManager reads back. The second makes a folder holding a subfolder and a file in
 * external storage, then adds entries through DirectoryFilePicker: the folder twice, the file
 * once, and a cancelled pick. It checks that "savedDirectories" holds each entry once and that a
 * row's delete button removes it from both the preference and the list.
 */
package de.ralvavo.mybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Choosing the apps whose data is backed up, and the directories. */
public class ChoosersTest extends AppTestBase {

	@Test
	public void tickingAnAppStoresItForTheBackup() throws Exception {
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = "org.example.notes";
		pkg.applicationInfo = new ApplicationInfo();
		pkg.applicationInfo.packageName = pkg.packageName;
		pkg.applicationInfo.nonLocalizedLabel = "Notes";
		pkg.activities = new ActivityInfo[] { new ActivityInfo() };
		pkg.activities[0].name = "org.example.notes.Main";
		pkg.activities[0].packageName = pkg.packageName;
		shadowOf(app.getPackageManager()).installPackage(pkg);
		// A launcher intent for the package resolves to its activity, so the app looks launchable.
		android.content.Intent launcher = new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER).setPackage(pkg.packageName);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, new android.content.pm.ResolveInfo() {
			{
				activityInfo = pkg.activities[0];
			}
		});
		// The adapter writes through MainActivity.prefs, so MainActivity is started first.
		startMain();
		ChooseAppsActivity chooser = Robolectric.buildActivity(ChooseAppsActivity.class).setup().get();
		ListView list = chooser.findViewById(R.id.appsList);
		Device.await(() -> true);
		int row = -1;
		// The row is found by package name, so other installed packages don't matter.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((de.ralvavo.mybackup.util.App) list.getAdapter().getItem(i)).packageName.equals("org.example.notes")) {
				row = i;
			}
		}
		final int appRow = row;
		// Icons arrive later than the rows, so the test waits until this row's icon is set.
		Device.await(() -> ((ImageView) list.getAdapter().getView(appRow, null, list).findViewById(R.id.appIcon)).getDrawable() != null);
		View view = list.getAdapter().getView(row, null, list);
		assertEquals("Notes", ((TextView) view.findViewById(R.id.appTitle)).getText().toString());
		((CheckBox) view.findViewById(R.id.appChecked)).performClick();
		assertEquals("[\"org.example.notes\"]", prefs.getString("appsSettings", ""));
		// AppsManager reads the stored array back, finding the one ticked package.
		assertEquals(1, new AppsManager(chooser).getAppsToBackup().size());
		((CheckBox) view.findViewById(R.id.appChecked)).performClick();
		// Unticking leaves an empty array rather than removing the key.
		assertEquals("[]", prefs.getString("appsSettings", ""));
	}

	/** "add" -> DirectoryFilePicker; runs the picker's steps and hands its end back. */
	private void add(ChooseDirsActivity chooser, java.util.function.Consumer<DirectoryFilePicker> steps) {
		((android.view.ViewGroup) chooser.findViewById(R.id.dirsList).getParent()).getChildAt(0).performClick();
		// The first child beside the list is the add control; its click starts the picker for a
		// result.
		IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
		DirectoryFilePicker picker = Robolectric.buildActivity(DirectoryFilePicker.class, pick.intent).setup().get();
		steps.accept(picker);
		// Each step must end the picker before its result is handed back.
		assertTrue(picker.isFinishing());
		shadowOf(chooser).receiveResult(pick.intent, shadowOf(picker).getResultCode(), null);
	}

	@Test
	public void chosenDirectoriesAndFilesAreAddedOnceAndDeletedByTheirButton() throws Exception {
		// A folder holding a subfolder and a file in external storage.
		File docs = new File(android.os.Environment.getExternalStorageDirectory(), "docs");
		new File(docs, "sub").mkdirs();
		Files.writeString(new File(docs, "note.txt").toPath(), "x");
		startMain();
		ChooseDirsActivity chooser = Robolectric.buildActivity(ChooseDirsActivity.class).setup().get();
		ListView list = chooser.findViewById(R.id.dirsList);
		java.util.function.Consumer<DirectoryFilePicker> pickDocs = picker -> {
			try {
				clickRow(picker.findViewById(R.id.list), "docs/");
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			picker.findViewById(R.id.btnSelDir).performClick();
		};
		add(chooser, pickDocs);
		// The same folder chosen twice must be stored only once.
		add(chooser, pickDocs);
		// No select button is pressed here: clicking a file row alone must end the picker.
		add(chooser, picker -> {
			try {
				clickRow(picker.findViewById(R.id.list), "docs/");
				clickRow(picker.findViewById(R.id.list), "note.txt");
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		// Going back cancels the picker, so nothing is added.
		add(chooser, Activity::onBackPressed);
		// The replace undoes JSON's escaped slashes, so the paths can be compared as written.
		assertEquals("[\"" + docs.getPath() + "\",\"" + docs.getPath() + "/note.txt\"]", prefs.getString("savedDirectories", "").replace("\\/", "/"));
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertNotNull(row.findViewById(R.id.deleteDir));
		((ImageView) row.findViewById(R.id.deleteDir)).performClick();
		// Deleting row 0 leaves only the file.
		assertEquals("[\"" + docs.getPath() + "/note.txt\"]", prefs.getString("savedDirectories", "").replace("\\/", "/"));
		assertEquals(1, list.getAdapter().getCount());
	}
}
