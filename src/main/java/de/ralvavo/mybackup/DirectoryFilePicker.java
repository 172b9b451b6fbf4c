/*
 * Lets the user browse folders and files, starting from the static selectedDirectory, and returns
 * the choice through that same static field rather than a result intent. The FolderFileLayout
 * calls selectDirectory when the user confirms, which stores the layout's current directory;
 * pressing back stores null instead. Both paths then finish the activity.
 */
package de.ralvavo.mybackup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import de.ralvavo.mybackup.util.FolderFileLayout;
import de.ralvavo.mybackup.util.IFolderFileItemListener;
import de.ralvavo.mybackup.util.Logger;

public class DirectoryFilePicker extends Activity implements IFolderFileItemListener {

	/**
	 * Shared with the caller: it is read as the start path in onCreate and overwritten with the
	 * selection, or with null, on exit.
	 */
	public static String selectedDirectory;
	private FolderFileLayout localFolderFiles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.folderfiles);
		localFolderFiles = (FolderFileLayout) findViewById(R.id.localfolderfiles);
		localFolderFiles.setIFolderFileItemListener(this);

		localFolderFiles.setDir(selectedDirectory);
	}

	@Override
	public void selectDirectory(View view) {
		Logger.debug("Directory or file selected");
		localFolderFiles.setVisibility(View.GONE);
		selectedDirectory = localFolderFiles.getCurrentDirectory();
		finish();
	}

	@Override
	public void onBackPressed() {
		Logger.debug("Pressed back button");
		localFolderFiles.setVisibility(View.GONE);
		selectedDirectory = null;
		finish();
	}
}
