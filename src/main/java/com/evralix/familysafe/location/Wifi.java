/*
 * Holds one Wi-Fi access point: its bssid, its ssid, its signal in dBm and whether it is active.
 * It can be built from the connected network or from a scan result. Equality and hashing use the
 * bssid, and it has one JSON form for logging and another for upload.
 */
package com.evralix.familysafe.location;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import com.evralix.familysafe.log.Logger;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class Wifi extends EvralixNetwork { 
	//FIELDS
	public boolean active;						 // true if WiFi is currently associated/connected.
	public String bssid, ssid;
	public int dbm;				  // Signal strength in dBm.
	
	//CONSTRUCTORS
    public Wifi() {
    	this.active = false;
    	this.bssid = null;
    	this.ssid = null;
    	this.dbm = 0;
    }
    
    public Wifi(String bssid, String ssid, int dbm) {
    	this();
    	this.bssid = bssid;
    	this.ssid = ssid;
    	this.dbm = dbm;
    }
    
    public Wifi(WifiInfo connectedNetwork) {
    	// The RSSI is converted by getWifiDbmByRssi before it is stored.
    	this(connectedNetwork.getBSSID(), connectedNetwork.getSSID(), getWifiDbmByRssi(connectedNetwork.getRssi()));
    }
    
    public Wifi(ScanResult wifiScanResult) {
    	// The scan level is stored as dBm without conversion.
    	this(wifiScanResult.BSSID, wifiScanResult.SSID, wifiScanResult.level);
    }

	public boolean isValid() {
		// Requires a non-empty bssid that is not the all-zero address and a dbm from -95 to 0
		// inclusive. For example, -96 fails.
		return !TextUtils.isEmpty(this.bssid) && !bssid.equalsIgnoreCase("00:00:00:00:00:00") && dbm <=0 && dbm>=-95;
	}

	@Override 
	public boolean equals(Object other) { 
		 boolean result = false; 
		 if (other == null) { 
			 result = false; 
		 } else if (this == other) { 
			 result = true; 
		 } else if (!(other instanceof Wifi)) { 
			 result = false; 
		 } else { 
			 Wifi n = (Wifi) other; 
			 // Two distinct Wifi objects with null bssids never compare equal.
			 if ( (this.bssid != null ) && (n.getBssid() != null ) ) {
				 result = this.bssid.equals(n.getBssid());	                
			 }   
		 } 
		 return result; 
	 } 

	@Override
	public int hashCode() {
		// equal Wifis share a bssid
		return bssid != null ? bssid.hashCode() : 0;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("bssid", bssid);
			json.put("ssid", ssid);
			json.put("dbm", dbm);
			json.put("active", active);
		} catch (JSONException e) {
			Logger.ex(e);
			e.printStackTrace();
		}
		return json.toString();
	}
	
    /**
     * The upload form carries only mac and dbm, unlike toString, which adds ssid and active.
     */
    public JSONObject toJson() {
    	JSONObject json = new JSONObject();
		try {
			json.put("mac", bssid);
			json.put("dbm", dbm);

		} catch (JSONException e) {
			Logger.ex(e);
			e.printStackTrace();
		}
		return json;
	}

    public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}
	
	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public int getDbm() {
		return dbm;
	}

	/**
	 * The Comparator class that compares this to other Wifi AP's, 
	 * for use in e.g. Arrays.sort.
	 */
	public static class WifiDbmComparator implements Comparator<Wifi> {

		@Override
		public int compare(Wifi lhs, Wifi rhs) {
			// Invalid access points sort before valid ones. Within the same validity, dbm sorts
			// ascending, so for -40 versus -70 the result is 30 and the stronger -40 sorts last.
			if (lhs.isValid() && !rhs.isValid()) return 1;
			if (!lhs.isValid() && rhs.isValid()) return -1;
			return lhs.getDbm() - rhs.getDbm();
		}
		
	}
}
