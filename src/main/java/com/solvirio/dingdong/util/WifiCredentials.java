/*
 * Holds one Wi-Fi network's SSID, BSSID and password, which default to empty strings, and
 * serialises them as a three-key JSON object.
 */
package com.solvirio.dingdong.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiCredentials {

	/**
	 * Overwritten by every toJson call; it holds the last object built.
	 */
	private JSONObject jsonObject;

	/**
	 * Leaves all three fields as "".
	 */
	public WifiCredentials() {
		super();
	}

	/**
	 * Field initializers run after super() and before the rest of this body, so these assignments
	 * override the "" defaults even though the fields are declared further down. The BSSID stays
	 * "".
	 */
	public WifiCredentials(String ssId, String password) {
		super();
		this.ssid = ssId;
		this.password = password;
	}

	public WifiCredentials(String ssId, String bssid, String password) {
		super();
		this.ssid = ssId;
		this.bssid = bssid;
		this.password = password;
	}

	/**
	 * wifi SSID
	 */
	public String ssid = "";
	/**
	 * wifi password
	 */
	public String password = "";
	/**
	 * wifi bssid
	 */
	public String bssid = "";  

	/**
	 * Builds a new JSONObject on each call from the current field values and returns that same
	 * instance stored in jsonObject. A null field leaves its key out.
	 */
	public final JSONObject toJson() {
		jsonObject = new JSONObject();
		try {
			jsonObject.put("ssid", ssid);
			jsonObject.put("bssid", bssid);
			jsonObject.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
