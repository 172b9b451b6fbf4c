/*
 * Shows a local directory browser that starts at '/' and lists every subdirectory and file, with
 * no name filter. getDir rebuilds the parallel row lists and the adapter for each directory.
 * Tapping a readable directory descends into it. Tapping a file stores its path in
 * DirectoryFilePicker.selectedDirectory and finishes the listener, so the listener set here must
 * be a DirectoryFilePicker.
 */
package de.ralvavo.mybackup.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.ralvavo.mybackup.DirectoryFilePicker;
import de.ralvavo.mybackup.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderFileLayout extends LinearLayout implements AdapterView.OnItemClickListener{
	Context context;
	IFolderFileItemListener folderListener;
	
	/**
	 * item, path and canRead are filled in parallel, so one row position indexes all three.
	 */
	private List<String> item = null;
	private List<String> path = null;
	private List<Boolean> canRead = null;
	private TextView pathLabel;
	private String root="/";
	private String currentDirectory = "/";
	
	private ListView lstView;

	public FolderFileLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.folderview, this);
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			Logger.debug("Android > 9. Setting old style buttons");
			Button btnSelDir = (Button)findViewById(R.id.btnSelDir);
			btnSelDir.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);
		}
		
		pathLabel = (TextView)findViewById(R.id.path);
		
		lstView = (ListView)findViewById(R.id.list);
		
		getDir(root, lstView);
	}
	
	public void setIFolderFileItemListener(IFolderFileItemListener listener) {
        folderListener = listener;
    }

	/**
	 * Lets the caller move to a start directory after construction, which has already listed '/'.
	 */
	public void setDir(String dir) {
		currentDirectory = dir;
		getDir(dir, lstView);
	}
	
	public String getCurrentDirectory() {
		return currentDirectory;
	}
	
	/**
	 * Outside '/', rows 0 and 1 are '/' and '../' pointing to the parent from File.getParent. A
	 * null listFiles result, as for a path that is not a readable directory, leaves only those
	 * navigation rows. The click listener is set again on every call.
	 */
	private void getDir(String dirPath, final ListView v) {
		this.currentDirectory = dirPath;
		
		pathLabel.setText("Location: " + dirPath);
		item = new ArrayList<String>();
		path = new ArrayList<String>();
		canRead = new ArrayList<Boolean>();
		File f= new File(dirPath);
		File[] files=f.listFiles();
		
		if (!dirPath.equals(root)) {
			item.add(root);
			path.add(root);
			canRead.add(true);
			item.add("../");
			path.add(f.getParent());
			canRead.add(true);
		}
		
		if (files != null) {
			for(int i=0; i < files.length; i++) {
				File file = files[i];
				
				if(file.isDirectory()) {
					path.add(file.getPath());
					item.add(file.getName() + "/");
					if (file.canRead()) {
						canRead.add(true);
					} else {
						canRead.add(false);
					}
				} else {
					path.add(file.getPath());
					item.add(file.getName());
					if (file.canRead()) {
						canRead.add(true);
					} else {
						canRead.add(false);
					}
				}
			}
		}

		// rows that cannot be read use the disabled layout
		RowsAdapter adapter = new RowsAdapter(context,
				R.layout.row,
				R.layout.row_disabled,
				R.id.rowtext,
				R.id.rowtext_disabled,
                item, canRead);
		lstView.setAdapter(adapter);
		lstView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onListItemClick((ListView)parent, parent, position, id);
	}
	
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Directories that cannot be read ignore the click; anything that is not a directory,
		// including a path that no longer exists, ends the picking.
		File file = new File(path.get(position));
		
		if (file.isDirectory()) {
			if(file.canRead()) {
				getDir(path.get(position), l);
			}
		} else {
			// Hides the view, publishes the clicked path as the picker's result and finishes the
			// picker activity.
			setVisibility(View.GONE);
			DirectoryFilePicker.selectedDirectory = this.path.get(position);
			((DirectoryFilePicker)folderListener).finish();
		}
	}
}
