/*
 * Lets the user browse for a backup archive on the SD card or on a configured WebDAV, FTP or Samba
 * server, and hands the chosen file to the registered listener. The constructor fills the location
 * spinner with only the configured servers and selects the stored backup location. Each spinner
 * selection resets the start directory in setDefaultPath, which calls getDir. getDir updates the
 * path label and lists a local directory directly or a remote one on worker threads. The row
 * captions, their readable flags and one path list per location are filled in parallel, so a
 * clicked position indexes all of them in onListItemClick.
 */
package de.ralvavo.mybackup.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.ralvavo.mybackup.MainActivity;
import de.ralvavo.mybackup.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.net.ftp.FTPFile;

public class FileLayout extends LinearLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	Context context;
	IFileItemListener fileListener;
	
	/**
	 * Row captions; index i here matches index i in canRead and in the path list of the current
	 * location.
	 */
	private List<String> item = null;
	/**
	 * Absolute local paths for SD card rows, filled only by getLocalDir.
	 */
	private List<String> path = null;
	/**
	 * Remote entries for the row at the same position; a remote listing recreates all three lists
	 * but fills only the one for the selected server.
	 */
	private List<DAVFile> remDAVPath = null;	
	private List<FTPFile> remFTPPath = null;
	private List<SmbFile> remSMBPath = null;
	/**
	 * Per-row readable flag; RowsAdapter draws rows flagged false with the disabled layout.
	 */
	private List<Boolean> canRead = null;
	private TextView pathLabel;
	private String root="/";
	/**
	 * Directory being shown: an absolute local path for the SD card, a path relative to davHost
	 * for WebDAV, and a server path for FTP and Samba.
	 */
	private String currentDirectory = "/";
	private String davHost = "";
	private String davMainDir = "";
	/**
	 * Written by the listing thread and polled by the toast thread, hence volatile so the toast
	 * loop sees the change.
	 */
	private volatile boolean readFinished;
	
	/**
	 * Spinner positions of the locations; a location that is not configured keeps 0, so selecting
	 * it selects the SD card entry.
	 */
	private int posSD;
	private int posDAV;
	private int posFTP;
	private int posSMB;
	/**
	 * Updated by setDefaultPath; the listing and click code instead recompute the location from
	 * the spinner through displaySelectedPath.
	 */
	private int currentLocation = LOCATION_SD; // default: SDCard
	
	/**
	 * Location codes returned by displaySelectedPath and used to choose both the listing method
	 * and the click handling.
	 */
	public static int LOCATION_SD = 0;
	public static int LOCATION_DAV = 1;
	public static int LOCATION_FTP = 2;
	public static int LOCATION_SMB = 3;
	
	private ListView lstView;
	private Spinner locations;

	public FileLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.fileview, this);
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			Logger.debug("Android > 9. Setting old style buttons");
			Button btnCancel = (Button)findViewById(R.id.btnCancel);
			btnCancel.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);
		}
		
		pathLabel = (TextView)findViewById(R.id.path);
		lstView = (ListView)findViewById(R.id.list);
		locations = (Spinner)findViewById(R.id.locations);
		List<String> list = new ArrayList<String>();
		list.add(context.getString(R.string.strSDCard));
		posSD = 0;
		
		// spinner position of the last configured location; only configured servers are listed
		int i = 0;
		// Entries are added in the order SD, WebDAV, FTP, Samba; with only FTP and Samba
		// configured, posFTP is 1 and posSMB is 2.
		if (MainActivity.prefs.getString("davURI", "").length() != 0) {
			i ++;
			posDAV = i;
			list.add(context.getString(R.string.strDAV));
			String s = MainActivity.prefs.getString("davURI", "");
			// The search starts at index 10 to skip the "//" after the scheme. Everything before
			// the next '/' is the host, and the rest is the base directory; a davURI without a
			// path has the base directory "/".
			if (s.indexOf('/', 10) == -1) s += "/";
			davHost = s.substring(0, s.indexOf('/', 10));
			davMainDir = s.substring(s.indexOf('/', 10));
		}
		
		if (MainActivity.prefs.getString("ftpServer", "").length() != 0) {
			i ++;
			posFTP = i;
			list.add(context.getString(R.string.strFTP));
		}
		
		if (MainActivity.prefs.getString("smbServer", "").length() != 0) {
			i ++;
			posSMB = i;
			list.add(context.getString(R.string.strSMB));
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    locations.setAdapter(adapter);
	    // onItemSelected, fired for the selection made below, loads the first listing through
	    // setDefaultPath.
	    locations.setOnItemSelectedListener(this);
	    
	    // EMAIL backups have no browsable location, so they start on the SD card; an unrecognised
	    // stored value leaves the spinner selection unchanged.
	    if (MainActivity.prefs != null) {
	    	String backupLocation = MainActivity.prefs.getString("backupLocation", "SDCARD");
	    	if (backupLocation.compareTo("SDCARD") == 0) {
	    		locations.setSelection(posSD);
	    	} else if (backupLocation.compareTo("EMAIL") == 0) {
	    		locations.setSelection(posSD);
			} else if (backupLocation.compareTo("DAV") == 0) {
				locations.setSelection(posDAV);
			} else if (backupLocation.compareTo("FTP") == 0) {
				locations.setSelection(posFTP);
			} else if (backupLocation.compareTo("SMB") == 0) {
				locations.setSelection(posSMB);
			}
	    } else {
	    	locations.setSelection(posSD);
	    }
	}
	
	/**
	 * Derives the start directory and location code by comparing the spinner caption with the
	 * localized location names, then installs the click listener and lists that directory. The SD
	 * card falls back to the external storage directory when no backupDirectory is stored; an FTP
	 * directory gets a leading '/', e.g. 'backup' becomes '/backup'.
	 */
	private void setDefaultPath() {
		if (MainActivity.prefs != null) {
			
			String selected = String.valueOf(locations.getSelectedItem());
			if (selected.compareTo(context.getString(R.string.strSDCard)) == 0) {
				currentLocation = LOCATION_SD;
				currentDirectory = MainActivity.prefs.getString("backupDirectory", Environment.getExternalStorageDirectory().toString());
			} else if (selected.compareTo(context.getString(R.string.strDAV)) == 0) {
				currentLocation = LOCATION_DAV;
				currentDirectory = davMainDir;
			} else if (selected.compareTo(context.getString(R.string.strFTP)) == 0) {
				currentLocation = LOCATION_FTP;
				if (MainActivity.prefs.getString("ftpDirectory", "").startsWith("/")) {
					currentDirectory = MainActivity.prefs.getString("ftpDirectory", "");
				} else {
					currentDirectory = "/" + MainActivity.prefs.getString("ftpDirectory", "");
				}
			} else if (selected.compareTo(context.getString(R.string.strSMB)) == 0) {
				currentLocation = LOCATION_SMB;
				currentDirectory = MainActivity.prefs.getString("smbDirectory", "");
			}
		} else {
			currentDirectory = MainActivity.prefs.getString("backupDirectory", Environment.getExternalStorageDirectory().toString());;
		}
		
		lstView.setOnItemClickListener(this);
		getDir(currentDirectory, lstView);
	}
	
	private int displaySelectedPath() {
		int retval = LOCATION_SD; // default is SD card

		String selected = String.valueOf(locations.getSelectedItem());
		if (selected.compareTo(context.getString(R.string.strSDCard)) == 0) {
			retval = LOCATION_SD;
			pathLabel.setText("Location: " + currentDirectory);
		} else if (selected.compareTo(context.getString(R.string.strDAV)) == 0) {
			retval = LOCATION_DAV;
			pathLabel.setText(String.format("%s%s", davHost, currentDirectory));
		} else if (selected.compareTo(context.getString(R.string.strFTP)) == 0) {
			retval =  LOCATION_FTP;
			pathLabel.setText(String.format("ftp://%s%s", MainActivity.prefs.getString("ftpServer", ""), currentDirectory));
		} else if (selected.compareTo(context.getString(R.string.strSMB)) == 0) {
			retval = LOCATION_SMB;
			pathLabel.setText(String.format("smb://%s/%s", MainActivity.prefs.getString("smbServer", ""), currentDirectory));
		}
		return retval;
	}
	
	public void setIFileItemListener(IFileItemListener listener) {
        fileListener = listener;
    }

	public String getCurrentDirectory() {
		return currentDirectory;
	}
	
	private void getDir(String dirPath, final ListView v) {
		// Stored first because the label and every listing method read currentDirectory rather
		// than a parameter.
		this.currentDirectory = dirPath;
		int loc = displaySelectedPath();
		if (loc == LOCATION_SD) {
			getLocalDir();
		} else if (loc == LOCATION_DAV) {
			getRemoteDir(LOCATION_DAV);
		} else if (loc == LOCATION_FTP) {
			getRemoteDir(LOCATION_FTP);
		} else if (loc == LOCATION_SMB) {
			getRemoteDir(LOCATION_SMB);
		} else {
			// unknown location -> set to SD card
			getLocalDir();
		}
	}
	
	/**
	 * Builds the SD card rows synchronously. Outside '/', the first two rows are '/' and '../'
	 * pointing to the parent path; then come subdirectories with a trailing '/' and files named
	 * MyBackup*.zip, while other files are left out. When the path is not a readable directory,
	 * listFiles yields null and only the navigation rows remain.
	 */
	private void getLocalDir() {
		item = new ArrayList<String>();
		path = new ArrayList<String>();
		canRead = new ArrayList<Boolean>();
		File f= new File(currentDirectory);
		File[] files=f.listFiles();
		
		if (!currentDirectory.equals(root)) {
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
				} else if (file.getName().startsWith("MyBackup") && file.getName().endsWith(".zip")) {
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
	}
	
	/**
	 * Loads a remote listing on a worker thread. All lists are recreated and the shown rows
	 * removed first, so rows from the previous listing cannot be reached by position.
	 */
	private void getRemoteDir(final int server) {
		// Clearing the adapter first keeps the old rows from being clicked against the freshly
		// emptied lists while the worker runs.
		lstView.setAdapter(null);
		item = new ArrayList<String>();
		remDAVPath = new ArrayList<DAVFile>();
		remFTPPath = new ArrayList<FTPFile>();
		remSMBPath = new ArrayList<SmbFile>();
		canRead = new ArrayList<Boolean>();
		
		final Toast	readingToast = Toast.makeText(context, context.getString(R.string.strReadRemoteDir), Toast.LENGTH_SHORT);
		readFinished = false;
		// Created on the UI thread, so handleMessage runs there and may set the adapter; the
		// message carries no data, the handler reads the item and canRead fields the worker
		// filled.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				Logger.debug("Got file list. Creating view");
				RowsAdapter adapter = new RowsAdapter(context,
						R.layout.row,
						R.layout.row_disabled,
						R.id.rowtext,
						R.id.rowtext_disabled,
	                    item, canRead);
				lstView.setAdapter(adapter);
			}
		};
		
		// Shows the toast repeatedly until the worker sets readFinished, then cancels it.
		Thread toastThread = new Thread(new Runnable() {
		    public void run() {
		    	while (!readFinished) {
		    		readingToast.show();
		    	}
		    	readingToast.cancel();
		    }
		});
		toastThread.start();
		
		Thread thread = new Thread(new Runnable() {
		    public void run() {
		    	if (server == LOCATION_DAV) {
					getDAVDir();
				} else if (server == LOCATION_FTP) {
					getFTPDir();
				} else if (server == LOCATION_SMB) {
					getSMBDir();
				} else {
					Logger.crit("INVALID SERVER TYPE");
				}
		    	
		    	// Set before the message is sent, so the toast stops even while the UI thread is
		    	// still building the adapter.
		    	readFinished = true;
		    	
		    	{ // handler code
		    		Message msg = handler.obtainMessage();
		    		handler.sendMessage(msg);
		    	}
		    }
		});
		thread.start();
	}

	/**
	 * Fills the WebDAV rows: row 0 is the davURI base, row 1 the parent of the current directory,
	 * followed by subdirectories and MyBackup*.zip files from DavAgent. The listing call comes
	 * before any row is added, so an SSLException leaves the lists empty and only posts an alert.
	 */
	private void getDAVDir() {
		Logger.debug("Read remote WebDAV file list");
		try {
			DAVFile root = new DAVFile(MainActivity.prefs.getString("davURI", ""));
			root.setIsDirectory(true);
			
			DAVFile parent = new DAVFile(String.format("%s%s", davHost, currentDirectory));
			parent.setIsDirectory(true);
			
			DAVFile[] files = DavAgent.listRemoteFiles(String.format("%s%s", davHost, currentDirectory));
			
			item.add(this.root);
			remDAVPath.add(root);
			canRead.add(true);

			item.add("../");
			remDAVPath.add(parent.getParent());
			canRead.add(true);
	
			if (files != null) {
				for(int i=0; i < files.length; i++) {
					DAVFile file = files[i];
					
					if(file.isDirectory()) {
						remDAVPath.add(file);
						item.add(file.getName() + "/");
						if (file.canRead()) {
							canRead.add(true);
						} else {
							canRead.add(false);
						}
					} else if (file.getName().startsWith("MyBackup") && file.getName().endsWith(".zip")) {
						remDAVPath.add(file);
						item.add(file.getName());
						if (file.canRead()) {
							canRead.add(true);
						} else {
							canRead.add(false);
						}
					}
				}
			}
			
		} catch (SSLException e) {
			Logger.notice(e);
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle(context.getString(R.string.strDAV));
			alertDialog.setPositiveButton(context.getString(R.string.strOK), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) { 
			   		  dialog.dismiss(); 
				  }
			});
			alertDialog.setMessage(context.getString(R.string.strDAVTestErrorSSL));
			// The listing runs on a worker thread: the dialog is shown on the UI thread
			post(new Runnable() {
				public void run() {
					alertDialog.create().show();
				}
			});
		}
	}

	/**
	 * Fills the FTP rows; the '/' and '../' rows are built FTPFile objects whose names hold paths,
	 * and onListItemClick recognises them by caption, not by these names. Every listed directory
	 * or archive is flagged readable. Any exception from the listing leaves the lists empty and
	 * posts an alert.
	 */
	private void getFTPDir() {
		Logger.debug("Read remote FTP file list");
		try {				
			FTPFile root = new FTPFile();
			root.setName(MainActivity.prefs.getString("ftpDirectory", ""));
			root.setType(FTPFile.DIRECTORY_TYPE);
			
			FTPFile parent = new FTPFile();
			parent.setName(currentDirectory);
			parent.setType(FTPFile.DIRECTORY_TYPE);
			
			FTPFile[] files = FTPAgent.listRemoteFiles(currentDirectory);
			
			item.add(this.root);
			remFTPPath.add(root);
			canRead.add(true);

			item.add("../");
			remFTPPath.add(parent);
			canRead.add(true);
	
			if (files != null) {
				for(int i=0; i < files.length; i++) {
					FTPFile file = files[i];
					
					if(file.isDirectory()) {
						remFTPPath.add(file);
						item.add(file.getName() + "/");
						canRead.add(true);
					} else if (file.getName().startsWith("MyBackup") && file.getName().endsWith(".zip")) {
						remFTPPath.add(file);
						item.add(file.getName());
						canRead.add(true);
					}
				}
			}
		} catch (Exception e) {
			Logger.notice(e);
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle(context.getString(R.string.strFTP));
			alertDialog.setPositiveButton(context.getString(R.string.strOK), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) { 
			   		  dialog.dismiss(); 
				  }
			});
			alertDialog.setMessage(context.getString(R.string.strFTPTestError));
			// The listing runs on a worker thread: the dialog is shown on the UI thread
			post(new Runnable() {
				public void run() {
					alertDialog.create().show();
				}
			});
		}
	}
	
	/**
	 * Fills the Samba rows. At the configured smbDirectory the '../' row repeats the current
	 * directory instead of its parent. Directory captions are added exactly as getName returns
	 * them, with no '/' appended here.
	 */
	private void getSMBDir() {
		Logger.debug("Read remote Samba file list");
		try {
			SmbFile root = SMBAgent.getCurrentDirectory(currentDirectory);
			
			SmbFile parent;
			if (currentDirectory.compareTo(MainActivity.prefs.getString("smbDirectory", "/")) != 0) {
				parent = SMBAgent.getCurrentDirectory(root.getParent());
			} else {
				parent = root;
			}
			
			SmbFile[] files = SMBAgent.listRemoteFiles(currentDirectory);
			
			item.add(this.root);
			remSMBPath.add(root);
			canRead.add(true);

			item.add("../");
			remSMBPath.add(parent);
			canRead.add(true);
	
			if (files != null) {
				for(int i=0; i < files.length; i++) {
					SmbFile file = files[i];
					
					if(file.isDirectory()) {
						remSMBPath.add(file);
						item.add(file.getName());
						canRead.add(true);
					} else if (file.getName().startsWith("MyBackup") && file.getName().endsWith(".zip")) {
						remSMBPath.add(file);
						item.add(file.getName());
						canRead.add(true);
					}
				}
			}
		} catch (Exception e) {
			Logger.notice(e);
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle(context.getString(R.string.strSMB));
			alertDialog.setPositiveButton(context.getString(R.string.strOK), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) { 
			   		  dialog.dismiss(); 
				  }
			});
			alertDialog.setMessage(context.getString(R.string.strSMBTestError));
			// The listing runs on a worker thread: the dialog is shown on the UI thread
			post(new Runnable() {
				public void run() {
					alertDialog.create().show();
				}
			});
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onListItemClick((ListView)parent, parent, position, id);		
	}
	
	/**
	 * Picks the location again from the spinner and reads the clicked position from the path list
	 * filled for it; directories reload the listing through getDir, and files are passed to the
	 * listener's doSelect.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		int loc = displaySelectedPath();
		if (loc == LOCATION_SD) {
			File file = new File(path.get(position));
			
			if (file.isDirectory()) {
				if(file.canRead()) {
					getDir(path.get(position), l);
				}
			} else if (file.isFile()) {
				if(file.canRead()) {
					fileListener.doSelect(file);
				}
			}
		} else if (loc == LOCATION_DAV) {
			DAVFile file = remDAVPath.get(position);
			
			if (file.isDirectory()) {
				if(file.canRead()) {
					getDir(remDAVPath.get(position).getPath().substring(davHost.length()), l);
				}
			} else if (file.isFile()) {
				if(file.canRead()) {
					fileListener.doSelect(file);
				}
			}
		} else if (loc == LOCATION_FTP) {
			FTPFile file = remFTPPath.get(position);
			
			if (file.isDirectory()) {
				// The navigation rows are told apart by caption; other directories are joined to
				// currentDirectory without doubling the root slash, e.g. '/a' and 'b' give '/a/b',
				// while '/' and 'b' give '/b'.
				if (item.get(position).compareTo("/") == 0) {
					getDir("/", l);
				} else {
					if (item.get(position).compareTo("../") == 0) {
						getDir(FTPAgent.getParent(currentDirectory), l);
					} else {
						if (!currentDirectory.equals("/")) {
							getDir(currentDirectory + "/" + remFTPPath.get(position).getName(), l);
						} else {
							getDir("/" + remFTPPath.get(position).getName(), l);
						}
					}
				}
			} else if (file.isFile()){
				// The name is replaced by the full path before handing it over, e.g.
				// 'MyBackup1.zip' in '/a' becomes '/a/MyBackup1.zip'.
				file.setName(currentDirectory + "/" + file.getName());
				fileListener.doSelect(file);
			}
		} else {
			SmbFile file;
			try {
                file = remSMBPath.get(position);


                if (file.isDirectory()) {
                    // '/' returns to the configured smbDirectory, and '../' at that directory
                    // stays there; other names get a '/' in between only when currentDirectory
                    // lacks a trailing one.
                    if (item.get(position).compareTo("/") == 0) {
                        getDir(MainActivity.prefs.getString("smbDirectory", "/"), l);
                    } else {
                        if (item.get(position).compareTo("../") == 0) {
                            if (currentDirectory.compareTo(MainActivity.prefs.getString("smbDirectory", "/")) == 0) {
                                getDir(currentDirectory, l);
                            } else {
                                getDir(SMBAgent.getParent(currentDirectory), l);
                            }
                        } else {
                            if (currentDirectory != "/") {
                                if (currentDirectory.endsWith("/")) {
                                    getDir(currentDirectory + remSMBPath.get(position).getName(), l);
                                } else {
                                    getDir(currentDirectory + "/" + remSMBPath.get(position).getName(), l);
                                }
                            } else {
                                getDir("/" + remSMBPath.get(position).getName(), l);
                            }
                        }
                    }
                } else if (file.isFile()) {
                    fileListener.doSelect(file);
                }
            } catch (SmbException e) {
                Logger.notice(e);
            }
        }
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Each selection, including the first, resets the start directory for that location and
		// lists it again.
		setDefaultPath();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
