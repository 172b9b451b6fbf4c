/*
 * Shows a browsable list of the subdirectories of a local folder, with a path label and a button
 * inflated from a layout. getDir rebuilds three lists for one directory, holding display names,
 * full paths and readability flags, and hands names and flags to RowsAdapter. A tap looks up the
 * same position in the path list and, for a readable directory, calls getDir again.
 * currentDirectory always holds the last directory listed, so callers can read it back or restore
 * it with setDir.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.ralvavo.mybackup.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Provides a view to display the content of a folder with some basic
 * buttons to action on the currently displayed directory
 *
 */
public class FolderLayout extends LinearLayout implements OnItemClickListener {
	
	Context context;
	IFolderItemListener folderListener;

	/**
	 * item, path and canRead are parallel by position: entry i is shown as item i, opens path i
	 * and is drawn struck through when canRead i is false.
	 */
	private List<String> item = null;
	private List<String> path = null;
	private List<Boolean> canRead = null;
	private String root = "/";
	
	private TextView pathLabel;
	private ListView lstView;
	
	private String currentDirectory = "/";

    public FolderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
              (Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into this view must come before the findViewById calls below, which look up
        // children of the inflated layout.
        inflater.inflate(R.layout.folderview, this);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
        	Logger.debug("Android > 9. Setting old style buttons");
            Button btnSelectDir = (Button) findViewById(R.id.btnSelDir);
        	btnSelectDir.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);
        }

        pathLabel = (TextView)findViewById(R.id.path);
        lstView = (ListView)findViewById(R.id.list);
        // pathLabel and lstView must be set before this first listing, since getDir writes to
        // both.
        getDir(root, lstView);
    }
    
    /**
     * Sets the listener
     * @param listener (The listener)
     */
    public void setIFolderItemListener(IFolderItemListener listener)
    {
    	folderListener = listener;
    }

    /**
     * Sets the current directory (used mainly to bring the view back to the
     * last location when requesting selection again)
     * @param dirName (The path to set to)
     */
    public void setDir(String dirName)
    {
    	currentDirectory = dirName;
        getDir(currentDirectory, lstView);
    }

    public String getCurrentDirectory()
    {
    	return currentDirectory;
    }
    
    private void getDir(String dirPath, ListView lv)
    {
    	currentDirectory = dirPath;
        pathLabel.setText("Location: " + dirPath);
        
        // Fresh lists on each call, so the adapter built below sees only this directory's entries.
        item = new ArrayList<String>();
        path = new ArrayList<String>();
        canRead = new ArrayList<Boolean>(); 
        
        File f = new File(dirPath);
        // listFiles returns null when the path is not a directory or cannot be read; the list then
        // holds only the two navigation rows, or nothing at the root.
        File[] files = f.listFiles();
        
        // Outside the root, offer entries for the root and the parent directory
        if(!dirPath.equals(root))
        {
            item.add(root);
            path.add(root);
            canRead.add(true);
            item.add("../");
            // For /sdcard/Music this row opens /sdcard.
            path.add(f.getParent());
            canRead.add(true);
        }
        
        if (files != null) {
        	// Only display directories
	        for (File file : files) {
	            if (file.isDirectory()) {                	
	            	path.add(file.getPath());
	                item.add(file.getName() + "/");
	                if(file.canRead()) {
	                	canRead.add(true);
	                } else {
	                	canRead.add(false);
	                }
	            }
	        }
        }

        RowsAdapter arrayAdapter = new RowsAdapter(context, R.layout.row, R.layout.row_disabled, R.id.rowtext, R.id.rowtext_disabled,item, canRead);        
        lstView.setAdapter(arrayAdapter);
	    lstView.setOnItemClickListener(this);
    }

    public void onListItemClick(ListView l, View v, int position, long id)
    {
        File file = new File(path.get(position));        
        if (file.isDirectory())
        {
        	// A tap on an unreadable directory is ignored, so the listing stays where it is.
        	if(file.canRead())
        		getDir(path.get(position), l); 
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Relays AdapterView clicks to onListItemClick; the cast holds because this listener is
		// only set on lstView.
		onListItemClick((ListView) parent, view, position, id);
	}
}
