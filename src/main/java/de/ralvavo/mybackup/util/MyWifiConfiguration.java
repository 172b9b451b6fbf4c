/*
 * Extends WifiConfiguration with three public string fields, eap, identity and phase2, all null at
 * first.
 */
package de.ralvavo.mybackup.util;

import android.net.wifi.WifiConfiguration;

public class MyWifiConfiguration extends WifiConfiguration {
    public String eap = null;
    public String identity = null;
    public String phase2 = null;
}
