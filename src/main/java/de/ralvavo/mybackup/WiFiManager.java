/*
 * Backs up the saved WiFi networks and restores them one at a time. getWiFis reads the supplicant
 * file through the root shell and parses each "network={...}" block into a MyWifiConfiguration in
 * the wifis list. saveWiFi and saveWiFiAsCSV then turn one entry, chosen by index, into an XML or
 * CSV line, framed by header/footer or headerCSV. Restoring goes the other way: readWifi parses
 * one XML element into the single wifi field, which existsWifi, getOverwriteData and writeWifi
 * then read, so readWifi must run first; saveConfiguration comes after the writes.
 */
package de.ralvavo.mybackup;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import de.ralvavo.mybackup.util.Logger;
import de.ralvavo.mybackup.util.MyWifiConfiguration;
import de.ralvavo.mybackup.util.Root;
import de.ralvavo.mybackup.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Backs up the saved WiFi networks, read through the root shell from wpa_supplicant.conf, into
 * Wifis.xml, and restores them through android.net.wifi.WifiManager.
 */
public class WiFiManager {

	/** The file the networks are read from; a run may point it at a file of its own. */
	public static String wpaSupplicantFile = "/data/misc/wifi/wpa_supplicant.conf";

	/**
	 * The shell prints this after the file, so the reader knows where the file ends without
	 * waiting for the stream to close; the bare echo before it puts it on its own line even when
	 * the file lacks a final newline.
	 */
	private static final String END_MARK = "--END-OF-WPA-SUPPLICANT--";

	private Activity activity;
	private List<MyWifiConfiguration> wifis = new ArrayList<MyWifiConfiguration>();
	/**
	 * The network being restored, set only by readWifi.
	 */
	private MyWifiConfiguration wifi;

	public WiFiManager(Activity activity) {
		this.activity = activity;
	}

	public void getWiFis(Root root) throws IOException {
		// Cleared first, so a second call doesn't duplicate entries, and a failed command leaves
		// the list empty rather than stale.
		wifis.clear();
		if (!root.execute("cat '" + wpaSupplicantFile + "'; echo; echo " + END_MARK)) {
			return;
		}
		MyWifiConfiguration current = null;
		String line;
		// Stops at the marker or at the end of the stream, whichever comes first.
		while ((line = root.osRes.readLine()) != null && !line.equals(END_MARK)) {
			line = line.trim();
			// Lines are trimmed, so the indented keys inside a block match. A new "network={"
			// before a "}" drops the unfinished entry.
			if (line.startsWith("network={")) {
				current = new MyWifiConfiguration();
			} else if (line.equals("}") && current != null) {
				wifis.add(current);
				current = null;
			} else if (current != null && line.contains("=")) {
				setField(current, line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
		}
		Logger.debug("WiFi networks read: " + wifis.size());
	}

	public int getCountWiFis() {
		return wifis.size();
	}

	public String header() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wifis>\n";
	}

	public String footer() {
		return "</wifis>\n";
	}

	public String saveWiFi(int i) {
		MyWifiConfiguration w = wifis.get(i);
		// The attribute names are the keys setField knows, so readWifi can feed this line back in;
		// scan_ssid is written as 1 or 0, and null fields become "".
		return String.format("  <wifi ssid=\"%s\" psk=\"%s\" key_mgmt=\"%s\" priority=\"%d\" scan_ssid=\"%d\" wep_key0=\"%s\" eap=\"%s\" identity=\"%s\" phase2=\"%s\" />\n",
				xml(w.SSID), xml(w.preSharedKey), xml(keyMgmt(w)), w.priority, w.hiddenSSID ? 1 : 0, xml(w.wepKeys[0]), xml(w.eap), xml(w.identity), xml(w.phase2));
	}

	public String headerCSV() {
		return "\"SSID\",\"Key management\",\"Priority\",\"Hidden\",\"EAP\",\"Identity\",\"Phase2\"\n";
	}

	public String saveWiFiAsCSV(int i) {
		MyWifiConfiguration w = wifis.get(i);
		// The CSV leaves out the pre-shared and WEP keys; its columns follow headerCSV's order.
		return String.format("\"%s\",\"%s\",\"%d\",\"%s\",\"%s\",\"%s\",\"%s\"\n", csv(w.SSID), csv(keyMgmt(w)), w.priority, w.hiddenSSID ? "YES" : "NO", csv(w.eap), csv(w.identity), csv(w.phase2));
	}

	public void readWifi(Element el) {
		wifi = new MyWifiConfiguration();
		for (String key : new String[] { "ssid", "psk", "key_mgmt", "priority", "scan_ssid", "wep_key0", "eap", "identity", "phase2" }) {
			// DOM returns "" for a missing attribute, so absent and empty attributes both keep the
			// configuration's defaults.
			if (el.getAttribute(key).length() != 0) {
				setField(wifi, key, el.getAttribute(key));
			}
		}
		Logger.debug("WiFi network read: " + wifi.SSID);
	}

	public String getOverwriteData() {
		return wifi.SSID;
	}

	public boolean existsWifi() {
		// Compares the SSID exactly as stored, quotes included.
		return findNetworkId(wifi.SSID) != -1;
	}

	public boolean writeWifi(boolean overwrite) {
		WifiManager wm = wifiManager();
		// WifiManager reads the EAP settings only from enterpriseConfig, without wpa_supplicant.conf's
		// quotes; phase2 "auth=PAP" names the method PAP
		if (wifi.eap != null) {
			// The EAP name is turned into its position in WifiEnterpriseConfig.Eap.strings.
			wifi.enterpriseConfig.setEapMethod(Arrays.asList(WifiEnterpriseConfig.Eap.strings).indexOf(wifi.eap));
		}
		if (wifi.identity != null) {
			wifi.enterpriseConfig.setIdentity(wifi.identity.replace("\"", ""));
		}
		if (wifi.phase2 != null) {
			// The regex removes the quotes and everything up to the last '=': "auth=PAP" gives
			// PAP. A name not in the list gives -1, which Math.max raises to Phase2.NONE.
			wifi.enterpriseConfig.setPhase2Method(Math.max(WifiEnterpriseConfig.Phase2.NONE,
					Arrays.asList(WifiEnterpriseConfig.Phase2.strings).indexOf(wifi.phase2.replaceAll("\"|.*=", ""))));
		}
		if (overwrite) {
			// Overwriting needs the id of the stored network with the same SSID; updateNetwork and
			// addNetwork both return -1 on failure.
			wifi.networkId = findNetworkId(wifi.SSID);
			return wm.updateNetwork(wifi) != -1;
		}
		return wm.addNetwork(wifi) != -1;
	}

	public void saveConfiguration() {
		wifiManager().saveConfiguration();
	}

	private WifiManager wifiManager() {
		return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	private int findNetworkId(String ssid) {
		List<WifiConfiguration> configured = wifiManager().getConfiguredNetworks();
		// A null list counts as no match; otherwise the first network with an equal SSID wins.
		if (configured != null) {
			for (WifiConfiguration c : configured) {
				if (ssid != null && ssid.equals(c.SSID)) {
					return c.networkId;
				}
			}
		}
		return -1;
	}

	// Values keep the form of wpa_supplicant.conf, where strings are quoted ("name"), as
	// WifiConfiguration expects them.
	private static void setField(MyWifiConfiguration w, String key, String value) {
		// Keys this switch doesn't name are ignored.
		switch (key) {
		case "ssid":
			w.SSID = value;
			break;
		case "psk":
			w.preSharedKey = value;
			break;
		case "key_mgmt":
			// Space-separated names become bits at their index in KeyMgmt.strings, after '-'
			// becomes '_': "WPA-PSK" sets the bit of WPA_PSK. Unknown names set no bit.
			for (String k : value.split(" ")) {
				for (int bit = 0; bit < WifiConfiguration.KeyMgmt.strings.length; bit++) {
					if (WifiConfiguration.KeyMgmt.strings[bit].equals(k.replace('-', '_'))) {
						w.allowedKeyManagement.set(bit);
					}
				}
			}
			break;
		case "priority":
			// A non-numeric priority throws NumberFormatException.
			w.priority = Integer.parseInt(value);
			break;
		case "scan_ssid":
			// Only exactly "1" marks the network as hidden.
			w.hiddenSSID = "1".equals(value);
			break;
		case "wep_key0":
			w.wepKeys[0] = value;
			break;
		case "eap":
			w.eap = value;
			break;
		case "identity":
			w.identity = value;
			break;
		case "phase2":
			w.phase2 = value;
			break;
		default:
			break;
		}
	}

	private static String keyMgmt(WifiConfiguration w) {
		String res = "";
		// The reverse of the key_mgmt case: each set bit's name, with '_' turned back into '-',
		// joined by spaces; "" when no bit is set.
		for (int bit = w.allowedKeyManagement.nextSetBit(0); bit >= 0; bit = w.allowedKeyManagement.nextSetBit(bit + 1)) {
			res += (res.length() != 0 ? " " : "") + WifiConfiguration.KeyMgmt.strings[bit].replace('_', '-');
		}
		return res;
	}

	private static String xml(String s) {
		// '&' is replaced first, so the entities added afterwards aren't escaped a second time;
		// '"' is escaped because the attributes are quoted with it.
		return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private static String csv(String s) {
		return s == null ? "" : Util.quoteForCSV(s);
	}
}
