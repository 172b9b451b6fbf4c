package de.ralvavo.mybackup.util;

/**
 * An installed app as AppsManager lists it and ChooseAppsActivity shows it.
 */
public class App {
	public boolean checked;
	public String title;
	public String packageName;
	public String versionName;
	public int versionCode;
	public String dataDir;
	public int uid;
	public String description;
}
