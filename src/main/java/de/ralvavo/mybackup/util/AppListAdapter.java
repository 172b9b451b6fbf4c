/*
 * List adapter for the app rows, fed by setListItems (which must be called before the list asks
 * for its count) and by setIcons. getView binds one App to a row, reusing recycled views. Ticking
 * a row flips that App's checked flag and rewrites the complete set of ticked package names into
 * the preferences.
 */
package de.ralvavo.mybackup.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralvavo.mybackup.MainActivity;
import de.ralvavo.mybackup.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The rows of ChooseAppsActivity. Ticking a row stores the checked package names as a JSON array
 * under "appsSettings", which AppsManager.getInstalledAppsInfo reads back.
 */
public class AppListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<App> apps;
	/**
	 * Icons keyed by package name; a missing key gives a null drawable, so the row shows no icon.
	 */
	private Map<String, Drawable> icons = new HashMap<String, Drawable>();

	public AppListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setListItems(List<App> list) {
		apps = list;
	}

	public void setIcons(Map<String, Drawable> appIcons) {
		icons = appIcons;
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so each bound field must be set again below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.app, parent, false);
		}
		final App app = apps.get(position);
		((ImageView) convertView.findViewById(R.id.appIcon)).setImageDrawable(icons.get(app.packageName));
		((TextView) convertView.findViewById(R.id.appTitle)).setText(app.title);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.appChecked);
		// The listener is removed before setChecked, so binding a recycled row doesn't fire the
		// previous app's listener with this app's state.
		check.setOnCheckedChangeListener(null);
		check.setChecked(app.checked);
		check.setOnCheckedChangeListener((button, isChecked) -> {
			app.checked = isChecked;
			// Rebuilt from every App on each change, so the stored array is always the full set,
			// in list order.
			JSONArray checked = new JSONArray();
			for (App a : apps) {
				if (a.checked) {
					checked.put(a.packageName);
				}
			}
			Logger.debug("Apps to back up: " + checked);
			// commit writes synchronously, so the value can be read back right after the click.
			MainActivity.prefs.edit().putString("appsSettings", checked.toString()).commit();
		});
		return convertView;
	}
}
