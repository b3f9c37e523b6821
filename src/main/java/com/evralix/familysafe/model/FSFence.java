/*
 * Serializable data bean for one geo-fence. It is filled from a server map and passed between
 * screens as an Intent extra, and holds only getters and setters. Renaming a field would leave
 * that value unfilled, since the names are matched against the reply's keys.
 */
package com.evralix.familysafe.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A geo-fence of a friend: centre in 1E-6 degrees, radius in metres. Field names are the
 * server's keys (GetFences), filled by ObjectUtil.
 */
public class FSFence implements Serializable {
    /**
     * A fixed id keeps the serialization check from depending on the compiler-computed class id.
     */
    private static final long serialVersionUID = 1L;

    private String FenceId;
    private String UserId;
    private String FriendId;
    private String Name;
    private String Address;
    /**
     * Lat and Lng are integers: 31.230416 degrees is stored as 31230416.
     */
    private int Lat;
    private int Lng;
    /**
     * A value of 500, for example, is a circle 500 m across its radius from the centre point.
     */
    private int Radius;
    private int FenceNo;
    private int Direction;
    private int MapTypeId;
    /**
     * Kept exactly as the server sends it; nothing in this class interprets it.
     */
    private boolean Status;
    private Date FromTime;
    private Date ToTime;

    public String getFenceId() {
        return FenceId;
    }

    public void setFenceId(String fenceId) {
        this.FenceId = fenceId;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        this.UserId = userId;
    }

    public String getFriendId() {
        return FriendId;
    }

    public void setFriendId(String friendId) {
        this.FriendId = friendId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        this.Address = address;
    }

    public int getLat() {
        return Lat;
    }

    public void setLat(int lat) {
        this.Lat = lat;
    }

    public int getLng() {
        return Lng;
    }

    public void setLng(int lng) {
        this.Lng = lng;
    }

    public int getRadius() {
        return Radius;
    }

    public void setRadius(int radius) {
        this.Radius = radius;
    }

    public int getFenceNo() {
        return FenceNo;
    }

    public void setFenceNo(int fenceNo) {
        this.FenceNo = fenceNo;
    }

    public int getDirection() {
        return Direction;
    }

    public void setDirection(int direction) {
        this.Direction = direction;
    }

    public int getMapTypeId() {
        return MapTypeId;
    }

    public void setMapTypeId(int mapTypeId) {
        this.MapTypeId = mapTypeId;
    }

    public boolean getStatus() {
        return Status;
    }

    public void setStatus(boolean status) {
        this.Status = status;
    }

    public Date getFromTime() {
        return FromTime;
    }

    public void setFromTime(Date fromTime) {
        this.FromTime = fromTime;
    }

    public Date getToTime() {
        return ToTime;
    }

    public void setToTime(Date toTime) {
        this.ToTime = toTime;
    }
}
