/*
 * Stand-in for the AMap location SDK's LocationProviderProxy (not the vendor's code): the
 * provider name callers pass for network fixes.
 */
package com.amap.api.location;

public class LocationProviderProxy {
    public static final String AMapNetwork = "lbs";
}
