/*
 * Activity that lets the user pick a backup file from a FileLayout and hands the choice back to
 * its caller as the result intent's data URI. Each doSelect variant hides the list, sets RESULT_OK
 * with the file's location and finishes; doCancel returns RESULT_CANCELED instead.
 */
package de.ralvavo.mybackup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import de.ralvavo.mybackup.util.DAVFile;
import de.ralvavo.mybackup.util.FileLayout;
import de.ralvavo.mybackup.util.IFileItemListener;
import de.ralvavo.mybackup.util.Logger;

import java.io.File;

import jcifs.smb.SmbFile;

import org.apache.commons.net.ftp.FTPFile;

public class BackupPicker extends Activity implements IFileItemListener {

  private FileLayout localFiles;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.files);

    localFiles = (FileLayout) findViewById(R.id.localfiles);
    // Registers this activity so the layout's selections and cancel reach the doSelect and
    // doCancel callbacks.
    localFiles.setIFileItemListener(this);
  }

  @Override
  public void doSelect(File file) {
    Intent intent = new Intent();

    localFiles.setVisibility(View.GONE);
    Logger.debug("Selecting " + file.getAbsolutePath());
    intent.setData(Uri.parse(file.getAbsolutePath()));
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void doSelect(DAVFile file) {
    Intent intent = new Intent();

    localFiles.setVisibility(View.GONE);
    Logger.debug("Selecting " + file.getPath());
    intent.setData(Uri.parse(file.getPath()));
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void doSelect(FTPFile file) {
    Intent intent = new Intent();

    localFiles.setVisibility(View.GONE);
    Logger.debug("Selecting " + file.getName());
    intent.setData(Uri.parse("ftp://" + MainActivity.prefs.getString("ftpServer", "") + file.getName()));
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void doSelect(SmbFile file) {
    Intent intent = new Intent();

    localFiles.setVisibility(View.GONE);
    Logger.debug("Selecting " + file.getName());
    intent.setData(Uri.parse(file.getPath()));
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void doCancel(View view) {
    Intent intent = new Intent();

    localFiles.setVisibility(View.GONE);
    Logger.debug("Restore cancelled");
    // Passing 'CANCEL' as data gives the caller a non-null URI on cancel too.
    intent.setData(Uri.parse("CANCEL"));
    setResult(RESULT_CANCELED, intent);
    finish();
  }
}
