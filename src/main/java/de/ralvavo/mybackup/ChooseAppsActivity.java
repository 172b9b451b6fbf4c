/*
 * Shows the installed apps in a list and fills in their launcher icons afterwards. onCreate gets
 * the app list from AppsManager and hands it to an AppListAdapter so the list appears at once,
 * then starts LoadIconsTask. That task looks up each app's launch-activity icon on a background
 * thread, passes the whole map to the adapter, and on the UI thread asks the list to redraw.
 */
package de.ralvavo.mybackup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import de.ralvavo.mybackup.util.App;
import de.ralvavo.mybackup.util.AppListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseAppsActivity extends Activity {

	private ListView appsList;
	private AppListAdapter appsAdapter;
	private List<App> apps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooseapps);

		AppsManager appsManager = new AppsManager(this);
		apps = appsManager.getInstalledAppsInfo();

		appsList = (ListView) findViewById(R.id.appsList);
		appsAdapter = new AppListAdapter(getApplicationContext());
		appsAdapter.setListItems(apps);
		appsList.setAdapter(appsAdapter);

		LoadIconsTask loadTask = new LoadIconsTask();
		loadTask.execute(apps.toArray(new App[0]));
	}

	private class LoadIconsTask extends AsyncTask<App, Void, Void> {
		@Override
		protected Void doInBackground(App... params) {
			// Keyed by package name. An app with no launch intent, or whose icon lookup throws, is
			// stored with a null icon, so the map holds an entry for every app passed in.
			Map<String, Drawable> appIcons = new HashMap<String, Drawable>();
			PackageManager packageManager = getApplicationContext().getPackageManager();
			for (App a : params) {
				String packageName = a.packageName;
				Drawable drawableIcon = null;

				try {
					Intent launchIntent = packageManager
							.getLaunchIntentForPackage(packageName);
					if (launchIntent != null) {
						drawableIcon = packageManager.getActivityIcon(launchIntent);
					}
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("ERROR", "Unable to find icon for package '"
							+ packageName + "': " + e.getMessage());
				}
				appIcons.put(a.packageName, drawableIcon);
			}
			// This runs on the background thread, so the list does not redraw here; that waits for
			// notifyDataSetChanged in onPostExecute on the UI thread.
			appsAdapter.setIcons(appIcons);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			appsAdapter.notifyDataSetChanged();
		}
	}
}
