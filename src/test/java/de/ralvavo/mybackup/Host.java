package de.ralvavo.mybackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import de.ralvavo.mybackup.stubs.HostProviders;

/**
 * The host's part of a start: the user has granted the manifest's permissions, and the device's
 * providers are there.
 */
public class Host {
	public static Application prepare() throws PackageManager.NameNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		HostProviders.register();
		return app;
	}
}
