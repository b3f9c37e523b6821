/*
 * Stand-in for the Baidu location SDK's BDLocation (not the vendor's code): a plain fix record.
 */
package com.baidu.location;

public class BDLocation {
    private double latitude;
    private double longitude;
    private double altitude;
    private float speed;
    private float radius;
    private String time;
    private String addrStr;

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getAltitude() { return altitude; }
    public float getSpeed() { return speed; }
    public float getRadius() { return radius; }
    public String getTime() { return time; }
    public String getAddrStr() { return addrStr; }
}
