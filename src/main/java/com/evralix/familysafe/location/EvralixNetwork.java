/*
 * Clamps a Wi-Fi RSSI reading so that no positive dBm value is passed on.
 */
package com.evralix.familysafe.location;

/**
 * Base of the scanned networks.
 */
public abstract class EvralixNetwork {

    /**
     * WifiInfo's RSSI is already in dBm; a reading above 0 is no valid signal and counts as 0.
     */
    public static int getWifiDbmByRssi(int rssi) {
        // For example, -67 stays -67 and 5 becomes 0.
        return Math.min(rssi, 0);
    }
}
