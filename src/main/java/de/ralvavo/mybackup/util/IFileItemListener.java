/*
 * Callbacks for a file picker: one doSelect overload for each of SmbFile, File, DAVFile and
 * FTPFile, and doCancel taking a view.
 */
package de.ralvavo.mybackup.util;

import android.view.View;

import java.io.File;

import jcifs.smb.SmbFile;

import org.apache.commons.net.ftp.FTPFile;

public interface IFileItemListener {
	public abstract void doSelect(SmbFile fileURI);
	public abstract void doSelect(File fileURI);
	public abstract void doSelect(DAVFile fileURI);
	public abstract void doSelect(FTPFile file);	
	public abstract void doCancel(View view);
}
