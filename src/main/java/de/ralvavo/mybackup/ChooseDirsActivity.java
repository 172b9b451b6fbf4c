/*
 * Keeps the list of directories to back up, stored as a JSON array string under the
 * "savedDirectories" preference of MainActivity.prefs. onCreate loads that array into both
 * savedDirectories and the displayed dirs list. selectDirectory opens DirectoryFilePicker after
 * setting its shared static start path, and onActivityResult appends the picked path if it is new.
 * deleteDirectory rebuilds the array without a given name. Each change writes the array back and
 * refreshes the adapter, so the JSON array and dirs must be changed together.
 */
package de.ralvavo.mybackup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import de.ralvavo.mybackup.util.DirListAdapter;
import de.ralvavo.mybackup.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChooseDirsActivity extends Activity {

	private ListView dirsList;
	private DirListAdapter dirsAdapter;
	private List<String> dirs;
	/**
	 * One editor is reused for every save, and each put is followed by commit, which writes the
	 * preference before returning.
	 */
	private SharedPreferences.Editor editor = null;
	private JSONArray savedDirectories;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosedirs);

		editor = MainActivity.prefs.edit();

		dirs = new ArrayList<String>();

		dirsList = (ListView) findViewById(R.id.dirsList);
		dirsAdapter = new DirListAdapter(getApplicationContext(), this);

		try {
			// A missing preference defaults to "[]", so a first run starts with an empty list.
			savedDirectories = new JSONArray(MainActivity.prefs.getString("savedDirectories", "[]"));
			for (int i = 0; i < savedDirectories.length(); i++) {
				dirs.add(savedDirectories.get(i).toString());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		dirsAdapter.setListItems(dirs);
		dirsList.setAdapter(dirsAdapter);
	}

	public void selectDirectory(View v) {
		try {
			Logger.debug("Choosing directory");
			Intent intent = new Intent(this, DirectoryFilePicker.class);
			// The picker reads this static field as its starting folder in its onCreate, so it
			// must be set before the activity starts; here it always starts at the external
			// storage root.
			DirectoryFilePicker.selectedDirectory = Environment.getExternalStorageDirectory().toString();
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			Logger.notice(e);
		}
	}

	public void deleteDirectory(String name) {
		int i;
		JSONArray remainingDirectories = new JSONArray();
		try {
			for (i = 0; i < savedDirectories.length(); i++) {
				// compareTo returning nonzero means the strings differ, so every stored copy of
				// name is dropped and all other entries are kept in order.
				if (savedDirectories.get(i).toString().compareTo(name) != 0) {
					remainingDirectories.put(savedDirectories.get(i).toString());
				}
			}
			savedDirectories = remainingDirectories;

			editor.putString("savedDirectories", remainingDirectories.toString());
			editor.commit();

			for (i = 0; i < dirs.size(); i++) {
				if (dirs.get(i).equals(name)) {
					Logger.debug("Removing [" + name + "] from list");
					dirs.remove(i);
				}
			}
			dirsAdapter.setListItems(dirs);
			dirsAdapter.notifyDataSetChanged();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {

			switch (requestCode) {
			case 0:
				// DirectoryFilePicker finishes without setting a result, so this branch is the
				// normal path; the chosen path comes back through the static field, which is null
				// when the user pressed back.
				if (resultCode == RESULT_CANCELED) {
					String selectedFile = DirectoryFilePicker.selectedDirectory;
					if (selectedFile != null) {
						Logger.debug("Choosed directory: " + selectedFile);
						boolean found = false;
						int i;
						for (i = 0; i < savedDirectories.length(); i++) {
							// Exact string match, so "/sdcard/a" and "/sdcard/a/" count as two
							// different entries.
							if (savedDirectories.get(i).equals(selectedFile)) {
								found = true;
							}
						}
						if (!found) {
							savedDirectories.put(selectedFile);
							editor.putString("savedDirectories", savedDirectories.toString());
							editor.commit();
							dirs.add(selectedFile);
							dirsAdapter.setListItems(dirs);
							dirsAdapter.notifyDataSetChanged();
						} else {
							Logger.debug("Entry '" + selectedFile + "' already present in the list. Ignoring...");
						}
					}
				}
				break;
			default:
				Logger.debug("Unknown activity");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
