/*
 * Stand-in for AMap services' GeocodeResult (not the vendor's code): the answer to a search by
 * name, which the stand-in GeocodeSearch does not offer, so its list stays empty.
 */
package com.amap.api.services.geocoder;

import java.util.ArrayList;
import java.util.List;

public class GeocodeResult {
    private final List<Object> geocodeAddressList = new ArrayList<Object>();

    public List<Object> getGeocodeAddressList() {
        return geocodeAddressList;
    }
}
