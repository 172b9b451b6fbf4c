/*
 * Callback with a single method, selectDirectory, that takes a view.
 */
package de.ralvavo.mybackup.util;

import android.view.View;

public interface IFolderFileItemListener {
	public abstract void selectDirectory(View view);
}
