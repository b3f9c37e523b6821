/*
 * Answers each location request once. requireLocation first uses the newest cached fix of GPS and
 * network. Otherwise it registers a Request object both as the platform listener for every enabled
 * provider and as a delayed timeout on the main handler. Whichever comes first, an update or the
 * timeout, unregisters that object and calls the caller's listener with code 1 or 2. initialize
 * must have been called before requireLocation.
 */
package com.evralix.familysafe.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.utils.LocationUtils;

/**
 * One-shot own fix from the platform LocationManager: the newest last known fix, else the first
 * update of GPS or network within MAX_NETWORK_PERIOD. The answer always comes later on the main
 * thread, never inside requireLocation.
 */
public class MyLocationManager {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static MyLocationManager instance = null;

    /**
     * This handler is bound to the main looper, so every listener call runs on the UI thread
     * whatever thread called requireLocation.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;

    public static synchronized MyLocationManager getInstance() {
        if (instance == null) {
            instance = new MyLocationManager();
        }
        return instance;
    }

    /**
     * Each call replaces the stored LocationManager. Until this has run once, requireLocation has
     * no manager to use.
     */
    public void initialize(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void requireLocation(final MyLocationListener listener) {
        final Location last = getLastKnownLocation();
        if (last != null) {
            // The result is posted rather than called, so the listener never runs inside
            // requireLocation even when a cached fix exists.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.notify(1, LocationUtils.getMyLocationFromGoogleLocation(last));
                }
            });
            return;
        }
        // Each call gets its own Request, so overlapping calls each have their own listener and
        // their own timeout.
        Request request = new Request(listener);
        // The timeout is posted before any registration. If no provider is enabled, the caller
        // still gets code 2 after MAX_NETWORK_PERIOD.
        handler.postDelayed(request, Configuration.MAX_NETWORK_PERIOD);
        for (String provider : PROVIDERS) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // minTime 0 and minDistance 0 ask for the first update as soon as possible.
                    // Updates come on the main looper, the same thread as the timeout, so the two
                    // never run at the same time.
                    locationManager.requestLocationUpdates(provider, 0, 0, request, Looper.getMainLooper());
                }
            } catch (RuntimeException e) {
                // A provider that is absent or refused by permission is skipped, and the other
                // provider is still tried.
                Logger.w("no updates from " + provider + ": " + e);
            }
        }
    }

    private Location getLastKnownLocation() {
        Location newest = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the fix with the larger time. For example, GPS at time 1000 and network at
                // 2000 gives the network fix; with equal times the first one, GPS, stays.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (RuntimeException e) {
                Logger.w("no last fix of " + provider + ": " + e);
            }
        }
        return newest;
    }

    /**
     * Waits for the first update; runs as the timeout when none came.
     */
    private class Request implements LocationListener, Runnable {
        private final MyLocationListener listener;

        Request(MyLocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // Timeout path: unregistering here means a late update cannot call the listener a
            // second time.
            locationManager.removeUpdates(this);
            listener.notify(2, null);
        }

        @Override
        public void onLocationChanged(Location location) {
            locationManager.removeUpdates(this);
            // Both providers share this Request, so the line above also stops the other provider.
            // Removing the posted timeout keeps code 2 from following the fix.
            handler.removeCallbacks(this);
            listener.notify(1, LocationUtils.getMyLocationFromGoogleLocation(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
