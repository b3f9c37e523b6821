/*
 * Static helpers that read device and network state through Android system services, build locale
 * strings, make random strings, and debounce clicks. getSystemLanguage feeds filterSystemLanguage,
 * isChinese and getDNO's sibling lookups, while isFastDoubleClick keeps the one piece of shared
 * state, lastClickTime. Most helpers return false or null rather than throwing when a service or
 * value is absent, though several still dereference the context they are given.
 */
package com.evralix.familysafe.utils;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.Random;

public class SystemHelper {
    /**
     * Time in milliseconds of the last click that isFastDoubleClick accepted; a single static
     * value shared by every caller in the process.
     */
    private static long lastClickTime;

    /**
     * Check if device has an available network.
     *
     */
    public static boolean hasNetwork(Context context) {
        boolean retVal = false;

        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            // No active network gives null here, which leaves the result false.
            if (networkinfo != null)
                retVal = networkinfo.isAvailable();
        } catch (Exception e) {
        }

        return retVal;
    }

    /**
     * Get LANGUAGE and COUNTRY
     *
     */

    public static String getSystemLanguage() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // An empty country leaves only the language code, so a locale with no region gives "zh"
        // rather than "zh-".
        if (!TextUtils.isEmpty(country))
            language = language + "-" + country;
        return language;
    }


    /**
     * get system known languages
     *
     */
    public static String filterSystemLanguage() {
        String language = Locale.getDefault().getLanguage();
        // Checks run in order and the first match wins; for example en_GB yields getSystemLanguage
        // "en-GB" and so "en", a bare zh locale yields "zh-CN", and any locale not listed, such as
        // fr_FR, falls through to its bare language code "fr".
        if (language.equalsIgnoreCase("eu")) {
            language = "en";
        } else if (getSystemLanguage().equalsIgnoreCase("en-Au") || getSystemLanguage().equalsIgnoreCase("en-GB")) {
            language = "en";
        } else if (language.equalsIgnoreCase("fa")) {
            language = "en";
        } else if (language.equalsIgnoreCase("tl")) {
            language = "en";
        } else if (getSystemLanguage().equalsIgnoreCase("pt-BR")) {
            language = "pt-BR";
        } else if (getSystemLanguage().equalsIgnoreCase("pt-PT")) {
            language = "pt-PT";
        } else if (getSystemLanguage().equalsIgnoreCase("zh-CN") || getSystemLanguage().equalsIgnoreCase("zh")) {
            language = "zh-CN";
        } else if (getSystemLanguage().equalsIgnoreCase("zh-TW")) {
            language = "zh-TW";
        }
        return language;
    }

    /**
     * Get Mobile Phone IMEI
     *
     */
    public static String getIMEI(Context context) {
        String retVal = null;

        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            retVal = telephonyManager.getDeviceId();
        }
        return retVal;
    }

    /**
     * Get Mobile Phone IMSI
     *
     */
    public static String getIMSI(Context context) {
        String retVal = null;
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            retVal = telephonyManager.getSubscriberId();
        }

        return retVal;
    }


    /**
     * Get WLAN MAC Address
     *
     */
    public static String getMAC(Context context) {
        String retVal = null;

        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    retVal = wifiInfo.getMacAddress();
                }
            }
        }

        return retVal;
    }


    /**
     * Get MAC And IMEI
     *
     */
    public static String getDNO(Context context) {
        StringBuffer dno = new StringBuffer();
        String mac = getMAC(context);
        String imei = getIMEI(context);

        // Null only when neither identifier is available; otherwise the missing one is written as
        // NULL, e.g. "MAC:ab;IMEI:NULL;".
        if (TextUtils.isEmpty(mac) && TextUtils.isEmpty(imei)) {
            return null;
        }

        if (!TextUtils.isEmpty(mac)) {
            dno.append("MAC:").append(mac).append(";");
        } else {
            dno.append("MAC:NULL;");
        }

        if (!TextUtils.isEmpty(imei)) {
            dno.append("IMEI:").append(imei).append(";");
        } else {
            dno.append("IMEI:NULL;");
        }

        return dno.toString();
    }


    /**
     * Get Random String
     *
     */
    public static String getRandomString(int size) {
        // Thirty-six symbols: the ten digits and the lowercase letters, so each position is one of
        // 36 characters; a size of zero or less gives an empty string.
        char[] source = "0123456789qwertyuiopasdfghjklzxcvbnm".toCharArray();
        StringBuilder builder = new StringBuilder();
        Random random = new Random();

        for (int i = 0; i < size; i++) {
            builder.append(source[random.nextInt(source.length)]);
        }

        return builder.toString();
    }

    /**
     * Test have GPS, using the getAllProviders method.
     *
     */
    public static boolean hasGPS(Context context) {
        boolean retVal = false;
        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (mgr != null) {
            List<String> providers = mgr.getAllProviders();
            // True only when the provider list is non-empty and names the GPS provider; it says
            // whether the hardware provider exists, not whether it is switched on.
            if (providers != null && providers.size() > 0)
                retVal = providers.contains(LocationManager.GPS_PROVIDER);
        }

        return retVal;
    }


    public static boolean isChinese() {
        // Compares against the full language-country string, so only a zh locale with country CN
        // counts, and a bare zh locale does not.
        if (getSystemLanguage().equalsIgnoreCase("zh-cn")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Check if GPS is enable.
     *
     */
    public static boolean isGPSEnable(Context context) {
        boolean retVal = false;

        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mgr != null) {
        	// Any exception from the provider query is swallowed and reported as disabled.
        	try {
        		retVal = mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception e) {
				
			}
            
        }

        return retVal;
    }


    /**
     * Check if wifi is enable.
     *
     */
    public static boolean isWifiEnabled(Context context) {
        boolean retVal = false;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            retVal = wifiManager.isWifiEnabled();
        }

        return retVal;
    }


    /**
     * Check if the active network is an available WLAN.
     *
     */
    public static boolean isWifiNetwork(Context context) {
        boolean retVal = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            if (networkinfo != null) {
                // Requires both a Wi-Fi connection type and an available network; any other active
                // type, or a failure in the lookup, gives false.
                if (ConnectivityManager.TYPE_WIFI == networkinfo.getType() && networkinfo.isAvailable()) {
                    retVal = true;
                } else {
                    retVal = false;
                }
            }
        } catch (Exception e) {
            retVal = false;
        }

        return retVal;
    }


    /**
     * Get the local phone number.
     *
     */
    public static String getLocalPhoneNumber(Context context) {
        TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager.getLine1Number();
    }


    /**
     * check double click.
     *
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        // A rejected click does not update lastClickTime, so the window is measured from the last
        // accepted one: accepted at 1000 ms, a click at 1300 ms returns true, and one at 1600 ms
        // is compared with 1000 and returns false.
        if (time - lastClickTime < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

}
