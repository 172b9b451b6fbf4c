/*
 * Folder-only picker that starts at the static selectedDirectory. When the FolderLayout reports a
 * confirmation, it stores the layout's current directory back in that field and finishes. Back is
 * not overridden, so backing out leaves the field at the start path.
 */
package de.ralvavo.mybackup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import de.ralvavo.mybackup.util.FolderLayout;
import de.ralvavo.mybackup.util.IFolderItemListener;

public class DirectoryPicker extends Activity implements IFolderItemListener {

	public static String selectedDirectory;
	private FolderLayout localFolders;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.folders);
		localFolders = (FolderLayout) findViewById(R.id.localfolders);
		localFolders.setIFolderItemListener(this);

		localFolders.setDir(selectedDirectory);
	}

	@Override
	public void selectDirectory(View view) {
		localFolders.setVisibility(View.GONE);
		selectedDirectory = localFolders.getCurrentDirectory();
		finish();
	}
}
