/*
 * Extends the platform Location with GCJ02 and BD09 coordinate pairs, validity flags, a map type
 * and an address, so that one object can feed either map and the server. Two constructors build it
 * from a stored FSLocation or from a map centre. getOriginalLatitude and getOriginalLongitude pick
 * the pair that matches geotype.
 */
package com.evralix.familysafe.model;

import android.location.Location;

import com.evralix.familysafe.config.FSConst;

/**
 * A fix with its coordinates in the three datums. The plain latitude/longitude are WGS84 (or what
 * the provider gave); geotype tells which datum is the original one (1 GCJ02, 2 BD09, else WGS84).
 */
public class MyLocation extends Location {

    private double latitudeBd09;
    private double longitudeBd09;
    private double latitudeGcj02;
    private double longitudeGcj02;
    private boolean bd09Valid;
    private boolean gcj02Valid;
    private int geotype;
    private String address;

    public MyLocation() {
        super("");
    }

    public MyLocation(FSLocation fsLocation) {
        this();
        // Built from a stored location, the plain latitude and longitude get the GCJ02 pair, so
        // getLatitude returns the GCJ02 value here.
        setLatitude(fsLocation.getLatitudeGcj02());
        setLongitude(fsLocation.getLongitudeGcj02());
        latitudeBd09 = fsLocation.getLatitudeBd09();
        longitudeBd09 = fsLocation.getLongitudeBd09();
        latitudeGcj02 = fsLocation.getLatitudeGcj02();
        longitudeGcj02 = fsLocation.getLongitudeGcj02();
        // The stored map type becomes geotype, which then decides what getOriginalLatitude and
        // getOriginalLongitude return.
        geotype = fsLocation.getMapTypeId();
        address = fsLocation.getAddress();
        setAccuracy(fsLocation.getAccuracy());
    }

    /**
     * A map centre: GCJ02 on both map providers, BD09 by the fixed offset.
     */
    public MyLocation(double latitude, double longitude, int type) {
        this();
        setLatitude(latitude);
        setLongitude(longitude);
        latitudeGcj02 = latitude;
        longitudeGcj02 = longitude;
        // For example, a centre at 39.9, 116.4 gets BD09 values of 39.906, 116.4065.
        latitudeBd09 = latitude + 0.006;
        longitudeBd09 = longitude + 0.0065;
        geotype = type;
    }

    public double getLatitudeBd09() {
        return latitudeBd09;
    }

    public void setLatitudeBd09(double latitudeBd09) {
        this.latitudeBd09 = latitudeBd09;
    }

    public double getLongitudeBd09() {
        return longitudeBd09;
    }

    public void setLongitudeBd09(double longitudeBd09) {
        this.longitudeBd09 = longitudeBd09;
    }

    public double getLatitudeGcj02() {
        return latitudeGcj02;
    }

    public void setLatitudeGcj02(double latitudeGcj02) {
        this.latitudeGcj02 = latitudeGcj02;
    }

    public double getLongitudeGcj02() {
        return longitudeGcj02;
    }

    public void setLongitudeGcj02(double longitudeGcj02) {
        this.longitudeGcj02 = longitudeGcj02;
    }

    /**
     * The validity flags are only set; no method in this class reads them.
     */
    public void setBd09Valid(boolean bd09Valid) {
        this.bd09Valid = bd09Valid;
    }

    public void setGcj02Valid(boolean gcj02Valid) {
        this.gcj02Valid = gcj02Valid;
    }

    public int getGeotype() {
        return geotype;
    }

    public void setGeotype(int geotype) {
        this.geotype = geotype;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    // geotype 1: GCJ02, 2: BD09, otherwise the plain coordinates
    public double getOriginalLatitude() {
        // For a map centre built with the BD09 type this returns latitude + 0.006 rather than the
        // value passed in. With the GCJ02 type it returns the same value as getLatitude.
        return geotype == FSConst.MapType_GCJ02 ? latitudeGcj02 : geotype == FSConst.MapType_BD09 ? latitudeBd09 : getLatitude();
    }

    public double getOriginalLongitude() {
        return geotype == FSConst.MapType_GCJ02 ? longitudeGcj02 : geotype == FSConst.MapType_BD09 ? longitudeBd09 : getLongitude();
    }
}
