/*
 * Lists the device's non-system packages and turns them into backup data: an HTML table or CSV
 * listing, and zip entries holding app data directories read through a root shell. The restore
 * side creates directories and writes zip entries back through the same shell, then gives them the
 * package's uid. The listing calls need getApps() first, because saveApp and saveAppAsCSV index
 * the lists it fills, and their rows are framed by header()/footer() or headerCSV(). Uid and title
 * lookups share one static App list, filled from getInstalledAppsInfo() on first use and reused by
 * every instance.
 */
package de.ralvavo.mybackup;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.ralvavo.mybackup.util.App;
import de.ralvavo.mybackup.util.ChecksumAgent;
import de.ralvavo.mybackup.util.FileChecksum;
import de.ralvavo.mybackup.util.Logger;
import de.ralvavo.mybackup.util.Root;
import de.ralvavo.mybackup.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsManager {

  /**
   * Static cache shared by createDirectory, restoreFile and getAppName; an empty list is the
   * signal to fill it, so once filled it is not refreshed here.
   */
  private static List<App> restoreApps = new ArrayList<App>();

  private Activity activity;
  private PackageManager packageManager;
  private List<ApplicationInfo> appsList;
  private List<PackageInfo> packs;
  /**
   * ls options for addDirectory, chosen once per instance on the first call: '-l --full-time', or
   * '-l' when that produces no listing.
   */
  private String lsOpt;

  public AppsManager(Activity activity) {
    this.activity = activity;
    packageManager = activity.getPackageManager();
    appsList = null;
    packs = null;
    lsOpt = null;
  }

  // Wrap a path in single quotes for the root shell
  private static String shellQuote(String path) {
    // Each embedded quote becomes '\'' (close, escaped quote, reopen), so it's becomes 'it'\''s'
    // and the shell sees the path as one word with no expansion.
    return "'" + path.replace("'", "'\\''") + "'";
  }

  /**
   * Fills appsList and packs, which saveApp and saveAppAsCSV index; the returned count is the
   * bound callers loop up to.
   */
  public int getApps() {
    appsList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
    packs = packageManager.getInstalledPackages(0);

    return appsList.size();
  }

  /**
   * Returns the apps marked checked in the stored 'appsSettings' list, rebuilt from the package
   * manager on each call.
   */
  public List<App> getAppsToBackup() {
    List<App> chosenApps = new ArrayList<App>();
    List<App> apps = getInstalledAppsInfo();
    App app;

    for (int i = 0; i < apps.size(); i++) {
      app = apps.get(i);
      if (app.checked) {
        chosenApps.add(app);
      }
    }

    return chosenApps;
  }

  public String getMainDataDir() {
    ApplicationInfo appInfo = this.activity.getApplicationInfo();

    // Strips '/' plus the package name from this app's data dir, e.g.
    // /data/data/de.ralvavo.mybackup gives /data/data.
    return appInfo.dataDir.substring(0, appInfo.dataDir.length()-appInfo.packageName.length()-1);
  }

  /**
   * Creates each missing level of dir through the root shell, then chowns only the last level to
   * the package's uid as user and group; parent levels keep their owner. With no installed app
   * named pack, nothing is chowned.
   */
  public void createDirectory(String dir, Root r, String pack) {
    String[] dirs = dir.split("/");
    App app = null;
    String created = "/";

    // Look for the uid of the package
    if (AppsManager.restoreApps.size() == 0) {
      AppsManager.restoreApps = getInstalledAppsInfo();
    }
    for (int i = 0; i < AppsManager.restoreApps.size() && app == null; i++) {
      App ap = AppsManager.restoreApps.get(i);
      if (ap.packageName.compareTo(pack) == 0) {
        app = ap;
      }
    }

    for (int i = 0; i < dirs.length; i++) {
      // The leading empty part of an absolute path yields paths with extra slashes such as
      // '///data', which the file system reads the same as '/data'.
      if (!(new File(created + "/" + dirs[i]).exists())) {
        r.execute("mkdir " + shellQuote(created + "/" + dirs[i]));
      }
      created = created + dirs[i] + "/";
    }
    if (app != null) {
      // Restore uid of the package
      r.execute("chown " + app.uid + "." + app.uid + " " + shellQuote(dir));
    }
  }

  /**
   * zs must already be positioned at the entry to restore. The app writes that entry to a temp
   * file in cacheDir, then the root shell copies it over the target path and removes the temp
   * file.
   */
  public void restoreFile(ZipInputStream zs, String entry, Root r, String pack, File cacheDir) throws IOException {
    byte data[] = new byte[1048576];
    int count;
    App app = null;

    // Look for the uid of the package
    if (AppsManager.restoreApps.size() == 0) {
      AppsManager.restoreApps = getInstalledAppsInfo();
    }
    for (int i = 0; i < AppsManager.restoreApps.size() && app == null; i++) {
      App ap = AppsManager.restoreApps.get(i);
      if (ap.packageName.compareTo(pack) == 0) {
        app = ap;
      }
    }
    File tmpFile = File.createTempFile("zip", "000", cacheDir);
    // Extract the file in temp
    FileOutputStream fos = new FileOutputStream(tmpFile);
    // Reads in 1 MiB chunks; read returns -1 at the end of the current zip entry, not of the whole
    // archive.
    while((count = zs.read(data)) != -1) {
      fos.write(data, 0, count);
    }
    fos.close();
    // Restore it from there, and fix file's ownership (a package that is not installed has no uid)
    r.execute("cat \"" + tmpFile.getPath() + "\" > " + shellQuote(entry) + "; rm \"" + tmpFile.getPath() + "\"" + (app != null ? "; chown " + app.uid + "." + app.uid + " " + shellQuote(entry) : ""));
  }

  /**
   * Falls back to the package name itself when no installed app matches, e.g. for backed-up data
   * of an app that is no longer installed.
   */
  public String getAppName(String pack) {
    // Look for a package's name
    if (AppsManager.restoreApps.size() == 0) {
      AppsManager.restoreApps = getInstalledAppsInfo();
    }
    for (int i = 0; i < AppsManager.restoreApps.size(); i++) {
      App ap = AppsManager.restoreApps.get(i);
      if (ap.packageName.compareTo(pack) == 0) {
        return ap.title;
      }
    }

    return  pack;
  }

  /**
   * Builds one App per installed package without FLAG_SYSTEM, with label, version, data dir and
   * uid. checked is set when the package name appears in the JSON array stored under
   * 'appsSettings'; the default '[]' leaves every app unchecked.
   */
  public List<App> getInstalledAppsInfo() {
    List<App> installedApps = new ArrayList<App>();
    List<PackageInfo> packages = packageManager.getInstalledPackages(0);

    try {
      // A malformed setting throws here, before the loop, so the method then returns an empty
      // list.
      JSONArray storedApps = new JSONArray(MainActivity.prefs.getString("appsSettings", "[]"));

      for (int i = 0; i < packages.size(); i++) {
        PackageInfo packageInfo = packages.get(i);
        ApplicationInfo appInfo = packageInfo.applicationInfo;

        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
          continue;
        }

        Logger.debug("Got [" + packageInfo.packageName + "]");

        App newApp = new App();

        newApp.checked = false;

        newApp.title = packageInfo.applicationInfo.loadLabel(packageManager).toString();
        newApp.packageName = packageInfo.packageName;
        newApp.versionName = packageInfo.versionName;
        newApp.versionCode = packageInfo.versionCode;
        newApp.dataDir = appInfo.dataDir;
        newApp.uid = appInfo.uid;

        // Repeated names in the stored array just set checked again.
        for (int k = 0; k < storedApps.length(); k++) {
          if (storedApps.get(k).toString().compareTo(newApp.packageName) == 0) {
            newApp.checked = true;
          }
        }

        CharSequence sequence = packageInfo.applicationInfo.loadDescription(packageManager);
        if (sequence != null) {
          newApp.description = sequence.toString();
        } else {
          newApp.description = "";
        }

        installedApps.add(newApp);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return installedApps;
  }

  /**
   * Returns one HTML table row for entry i of the lists filled by getApps(), or an empty string
   * for a system app, so callers can append the result unconditionally. The package name becomes
   * the id in a Google Play link.
   */
  public String saveApp(int i) {
    String result = "";
    ApplicationInfo appinfo = appsList.get(i);
    PackageInfo packageInfo = packs.get(i);

    if ((appinfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
      Logger.debug("Skipping system App " + appinfo.loadLabel(packageManager));

      return result;
    }

    CharSequence sequence = packageInfo.applicationInfo.loadDescription(packageManager);
    Logger.debug("Saving " + appinfo.loadLabel(packageManager));
    result = String.format("  <tr>\n" +
      "    <td>%s</td>\n" +
      "    <td>%s</td>\n" +
      "    <td>%d</td>\n" +
      "    <td>%s</td>\n" +
      "    <td><a target=\"_blank\" href=\"https://play.google.com/store/apps/details?id=%s\">Google Play</a></td>\n" +
      "  </tr>\n", appinfo.loadLabel(packageManager), packageInfo.versionName, packageInfo.versionCode, sequence != null ? sequence.toString() : "", packageInfo.packageName);

    return result;
  }

  /**
   * CSV counterpart of saveApp: text fields pass through Util.quoteForCSV, the version code is
   * printed as a number, and system apps give an empty string.
   */
  public String saveAppAsCSV(int i) {
    String result = "";
    ApplicationInfo appinfo = appsList.get(i);
    PackageInfo packageInfo = packs.get(i);

    if ((appinfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
      return result;
    }

    CharSequence sequence = packageInfo.applicationInfo.loadDescription(packageManager);
    result = String.format("\"%s\",\"%s\",\"%d\",\"%s\",\"%s\"\n", Util.quoteForCSV(appinfo.loadLabel(packageManager).toString()), Util.quoteForCSV(packageInfo.versionName), packageInfo.versionCode, Util.quoteForCSV(sequence != null ? sequence.toString() : ""), Util.quoteForCSV(packageInfo.packageName));

    return result;
  }

  /**
   * Recursively adds dir to zos: each listed subdirectory becomes a directory entry plus a
   * recursive call, each regular file an entry holding its bytes. Listings and file contents are
   * copied by the root shell into temp files in cacheDir, which the app then reads; the OK line on
   * osRes is consumed after each wait. Entry names drop the leading '/', so /data/data/pkg/a
   * becomes data/data/pkg/a.
   */
  public void addDirectory(String dir, ZipOutputStream zos, Root r, File cacheDir) throws IOException, ParseException {
    byte[] buffer = new byte[1048576];
    int len;
    ZipEntry ze;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    List<String> osResContent = new ArrayList<String>();

    Logger.debug("addDirectory(" + dir + ")");
    if (this.lsOpt == null) {
      File lsOutput = File.createTempFile("cfile", "000", cacheDir); // Create file in Android's cache dir
      Logger.debug("Determining ls options");
      this.lsOpt = "-l --full-time";
      // An empty capture file after this run means the option produced no listing, so plain -l is
      // used instead.
      if (r.execute("ls " + this.lsOpt + " > " + lsOutput.getPath() + "; chmod 655 " + lsOutput.getPath() + "; echo OK")) {
        r.waitForResults();
        r.osRes.readLine(); // Skip "echo OK" status
        FileInputStream fi = new FileInputStream(lsOutput.getPath());
        DataInputStream di = new DataInputStream(fi);
        if (di.available() == 0) {
          this.lsOpt = "-l";
        }
        di.close();
        fi.close();
        // Remove file from Android's cache dir
        r.execute("rm " + lsOutput.getPath());
      }
    }
    Logger.debug("lsOpt: [" + this.lsOpt + "]");

    File lsOutput = File.createTempFile("cfile", "000", cacheDir);
    if (r.execute("ls " + this.lsOpt + " " + shellQuote(dir) + " > " + lsOutput.getPath() + "; chmod 655 " + lsOutput.getPath() + "; echo OK")) {
      r.waitForResults();
      r.osRes.readLine(); // Skip "echo OK" status
      FileInputStream fi = new FileInputStream(lsOutput.getPath());
      DataInputStream di = new DataInputStream(fi);
      // available() counts the bytes of the file still unread, so lines are read until its end.
      while (di.available() != 0) {
        osResContent.add(di.readLine());
      }
      di.close();
      fi.close();
      // Remove file from Android's cache dir
      r.execute("rm " + lsOutput.getPath());
      for (int i = 0; i < osResContent.size(); i++) {
        int k, skip = 0;
        String line = osResContent.get(i);
        boolean isDir = false;

        // Only handle directories and regular files
        if (line.length() == 0 || (line.charAt(0) != 'd' && line.charAt(0) != '-')) {
          continue;
        }
        // Splitting on single spaces leaves empty parts wherever ls pads columns with runs of
        // spaces; skip counts them.
        String[] parts = line.split(" ");

        // Skip alignment spaces
        for (k = 0; k < parts.length; k++) {
          if (parts[k].length() == 0) {
            skip++;
          }
        }
        if (parts.length < skip) { // Something wrong
          continue;
        }
        k = skip;
        if (line.charAt(0) == 'd') {
          isDir = true;
        }
        // The scan starts at index skip and stops at the first yyyy-MM-dd part; the time is the
        // part after it.
        while (!parts[k].matches("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")) {
          k++;
        }
        // Appending ':00' supplies seconds to a plain HH:mm time; a --full-time value already has
        // seconds and fractions, and parse reads only as much of the string as the pattern needs.
        String modifyTime = parts[k] + " " + parts[k+1] + ":00";
        long modify = sdf.parse(modifyTime).getTime();
        Logger.debug("Part2: [" + parts[k+2] + "]");
        // --full-time adds the time zone offset, +0000 or any other
        if (parts[k+2].matches("^[+-][0-9]{4}$")) {
          k++;
        }
        // Concat all parts to get dir|file full name
        String filename = "";
        // Names containing spaces are rejoined with single spaces.
        for (k = k+2; k < parts.length; k++) {
          if (filename.length() != 0) {
            filename = filename + " ";
          }
          filename = filename + parts[k];
        }

        if (isDir) {
          // Adds an entry for each ancestor of the subdirectory. For dir /data/data/pkg and
          // filename files the parts are '', data, data, pkg, files and nb runs 1 to 4: nb=1 gives
          // '/', which is skipped, then data/, data/data/ and data/data/pkg/; the subdirectory's
          // own entry follows the loop.
          String[] dirs = (dir + "/" + filename + "/").split("/");

          for (int nb = 1; nb < dirs.length; nb++) {
            String create = "";

            for (int j = 0; j < nb; j++) {
              create += "/" + dirs[j];
            }

            // Joining the leading empty part produces '//data'; this trims it to a single slash.
            while (create.length() > 1 && create.substring(0, 2).compareTo("//") == 0) {
              create = create.substring(1);
            }
            if (create.compareTo("/") != 0) {
              create += "/";
            }

            if (create.length() == 1) {
              continue;
            }

            // putNextEntry throws ZipException for a name already in the archive, so ancestors
            // added by earlier lines or calls are passed over here.
            try {
              ze = new ZipEntry(create.substring(1));
              zos.putNextEntry(ze);
              zos.closeEntry();
            } catch (ZipException e) {
            }
          }

          try {
            // Only this entry carries the directory's modification time; the ancestor entries
            // above keep the default.
            ze = new ZipEntry(dir.substring(1) + "/" + filename + "/");
            ze.setTime(modify);
            zos.putNextEntry(ze);
          } catch (ZipException e) {
          }

          // Do not backup Android's cache from applications
          if (filename.compareTo("cache") != 0) {
            // Make a recursive call for inside directory
            Logger.debug("Adding directory [" + dir + "/" + filename + "]");
            // The child's entries are written while this directory entry is open, and closeEntry
            // follows the recursion. A directory named exactly cache still gets its own entry but
            // none of its contents.
            addDirectory(dir + "/" + filename, zos, r, cacheDir);
            zos.closeEntry();
          } else {
            Logger.debug("Skipping directory [" + dir + "/" + filename + "]");
          }
        } else {
          try {
            // Ensures an entry for the directory being listed exists before its files; a duplicate
            // is passed over as above.
            ze = new ZipEntry(dir.substring(1) + "/");
            zos.putNextEntry(ze);
            zos.closeEntry();
          } catch (ZipException e) {
          }
          Logger.debug("Adding file [" + dir.substring(1) + '/' + filename + "]");
          ze = new ZipEntry(dir.substring(1) + '/' + filename);
          ze.setTime(modify);
          zos.putNextEntry(ze);
          File fileCopy = File.createTempFile("cfile", "000", cacheDir); // Create file in Android's cache dir, to allow read access
          if (!r.execute("cat " + shellQuote(dir + "/" + filename) + " > " + fileCopy.getPath() + "; chmod 655 " + fileCopy.getPath() + "; echo OK")) {
            Logger.debug("Cannot read " + fileCopy.getPath());
            continue;
          }
          r.waitForResults();
          r.osRes.readLine(); // Skip "echo OK" status
          FileInputStream fic = new FileInputStream(fileCopy.getPath());
          BufferedInputStream in = new BufferedInputStream(fic, 1048576);
          // out keeps a second, in-memory copy of the whole file, used only for the checksums
          // below.
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          while (true) {
            len = in.read(buffer, 0, 1048576);
            if (len == -1) {
              break;
            }
            zos.write(buffer, 0, len);
            out.write(buffer, 0, len);
            Logger.debug("Wrote " + len + " bytes");
          }
          // Checksums are recorded only when addChecksumFile is on, each algorithm under its own
          // setting, and are keyed by the zip entry name in the shared MainActivity.checksums
          // list.
          if (MainActivity.prefs.getBoolean("addChecksumFile", false)) {
            FileChecksum fcs = new FileChecksum();
            fcs.filename = ze.getName();
            if (MainActivity.prefs.getBoolean("md5sum", false)) {
              fcs.md5sum = ChecksumAgent.md5sum(out.toByteArray());
            }
            if (MainActivity.prefs.getBoolean("sha1sum", false)) {
              fcs.sha1sum = ChecksumAgent.sha1sum(out.toByteArray());
            }
            if (MainActivity.prefs.getBoolean("sha256sum", false)) {
              fcs.sha256sum = ChecksumAgent.sha256sum(out.toByteArray());
            }
            MainActivity.checksums.add(fcs);
          }
          out.close();
          in.close();
          fic.close();
          zos.closeEntry();
          // The temp copy is removed through the root shell after its entry is closed.
          r.execute("rm " + fileCopy.getPath());
        }
      }
    }
  }

  /**
   * Closes the table and document opened by header(); rows from saveApp go between the two.
   */
  public String footer() {
    return "</table>\n</body>\n</html>";
  }

  /**
   * The five header columns match, in order, the cells each saveApp row writes.
   */
  public String header() {
    return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
      "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"de\">\n" +
      "<head>\n" +
      "  <title>Apps</title>\n" +
      "  <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">\n" +
      "</head>\n" +
      "<body>\n" +
      "<table>\n" +
      "  <tr>\n" +
      "    <th>App</th>\n" +
      "    <th>Version number</th>\n" +
      "    <th>Version code</th>\n" +
      "    <th>Description</th>\n" +
      "    <th>URL</th>\n" +
      "  </tr>\n";
  }

  /**
   * Header line for saveAppAsCSV rows, with the same five columns in the same order.
   */
  public String headerCSV() {
    return "\"App name\",\"Version's name\",\"Version's code\",\"Description\",\"Package name\"\n";
  }
}
