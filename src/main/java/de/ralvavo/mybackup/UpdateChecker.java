/*
 * Decides whether a newer app version is published by reading the whole text at the check URL,
 * expecting the form "major.minor-build", and comparing it with the installed versionName of the
 * same form. A newer remote version is stored in MainActivity.remoteVersion, where the update
 * screen reads it. Any network or parsing failure is logged and counted as no new version.
 */
package de.ralvavo.mybackup;

import de.ralvavo.mybackup.util.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class UpdateChecker {

	private MainActivity main;

	public UpdateChecker(MainActivity _main) {
		main = _main;
	}

	public boolean checkForNewVersion() {

		boolean newVersionFound = false;

		Logger.debug("Checking for new version");
		try {
			URL myVersionURL = new URL(main.getString(R.string.myBackupCheckURL));
			URLConnection myVersionCon = myVersionURL.openConnection();
			InputStream inStream = myVersionCon.getInputStream();
			BufferedInputStream bufInput = new BufferedInputStream(inStream);
			ByteArrayBuffer versionBytes = new ByteArrayBuffer(50);
			int cur;
			try {
				while((cur = bufInput.read()) != -1){
					versionBytes.append((byte) cur);
				}
			} finally {
				bufInput.close();
				inStream.close();
			}
			// Only surrounding whitespace is removed; text without "-" fails at remoteParts[1] and
			// ends in the catch.
			String remoteVersion = new String(versionBytes.toByteArray()).trim();

			String[] remoteParts = remoteVersion.split("-");
			// Remote "1.10-3" against installed "1.9-7" gives 10010 over 10009, so it is newer
			// despite the lower build number.
			int remoteVersion1 = versionNumber(remoteParts[0]);
			Float remoteVersion2 = Float.parseFloat(remoteParts[1]);
			Float currentVersion2 = Float.parseFloat(main.pkgInfo.versionName.substring(main.pkgInfo.versionName.indexOf("-") + 1));
			int currentVersion1 = versionNumber(main.pkgInfo.versionName.substring(0, main.pkgInfo.versionName.indexOf("-")));
			Logger.debug(String.format("APP: remoteVersion: %s - currentVersion: %s", remoteVersion, main.pkgInfo.versionName));
			// the build number counts only within the same version
			newVersionFound = (remoteVersion1 > currentVersion1 || (remoteVersion1 == currentVersion1 && remoteVersion2 > currentVersion2));
			if (newVersionFound) {
				MainActivity.remoteVersion = remoteVersion;
			}
		}
		catch (Exception e) {
			Logger.debug("Unable to read remote version");
			Logger.debug(e);
		}
		return newVersionFound;
	}

	/**
	 * "major.minor" as one number in which 1.10 comes after 1.9.
	 */
	private static int versionNumber(String version) {
		String[] parts = version.split("\\.");
		// A missing minor counts as 0, so "2" gives 20000.
		return Integer.parseInt(parts[0]) * 10000 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
	}

}
