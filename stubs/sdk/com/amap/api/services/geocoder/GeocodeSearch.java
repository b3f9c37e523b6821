/*
 * Stand-in for AMap services' GeocodeSearch (not the vendor's code): a reverse lookup answers,
 * posted on the main thread with rCode 0, an address text made from the coordinates.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    LatLonPoint point = query.point;
                    // The query's radius and coordinate type are ignored here, unlike AMap, whose
                    // search uses them.
                    String address = String.format(Locale.US, "%.6f, %.6f", point.getLatitude(), point.getLongitude());
                    listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(address)), 0);
                }
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onGeocodeSearched(GeocodeResult result, int rCode);

        void onRegeocodeSearched(RegeocodeResult result, int rCode);
    }
}
