/*
 * Callback taking a view; FolderLayout stores one through setIFolderItemListener.
 */
package de.ralvavo.mybackup.util;

import android.view.View;

public interface IFolderItemListener {
	public abstract void selectDirectory(View v);
}
