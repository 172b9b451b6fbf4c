/*
 * One shared holder for the listener that PermissionActivity calls; setListener replaces any
 * earlier one, and getListener returns null until one is set.
 */
package de.ralvavo.mybackup.util;

/**
 * Hands PermissionActivity's answer on to the activity that registered (MainActivity).
 */
public class PermissionResultListener {
	public interface PermissionListener {
		void onAccept();

		void onReject();
	}

	private static PermissionResultListener instance;
	private PermissionListener listener;

	/**
	 * Synchronized, so threads racing here still create just one instance.
	 */
	public static synchronized PermissionResultListener getInstance() {
		if (instance == null) {
			instance = new PermissionResultListener();
		}
		return instance;
	}

	public void setListener(PermissionListener listener) {
		this.listener = listener;
	}

	public PermissionListener getListener() {
		return listener;
	}
}
