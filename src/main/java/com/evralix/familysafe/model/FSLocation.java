/*
 * Stores one location check-in: the same point in WGS84, GCJ02 and BD09 as ints scaled by 1E6,
 * plus address, times, source and map type ids, sensor readings, battery level, and sharing and
 * online flags. The MyLocation constructor scales doubles into those ints and getLocation divides
 * them back out. getLatitude and getLongitude choose a coordinate system from the configured map
 * provider, falling back between systems, while the getOriginal methods choose by MapTypeId.
 */
package com.evralix.familysafe.model;

import android.text.TextUtils;

import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.LocationUtils;

import java.io.Serializable;
import java.util.Date;

public class FSLocation implements Serializable {
	private static final long serialVersionUID = 1L;

	private String LocationId;
	private String UserId;
	/**
	 * These two doubles are written only by setLatitude and setLongitude; getLatitude and
	 * getLongitude compute their results from the scaled ints instead.
	 */
	private double Latitude;
	private double Longitude;
	private String Address;
	private Date CheckInTime;
	private Date UpdateTime;
	private int CheckInSrcId;
	private int CheckInTypeId;
	private int MapTypeId;
	private String CellWifiIdExts;
	/**
	 * updatedTime is a separate field from UpdateTime, with its own accessors; the constructor
	 * sets UpdateTime only.
	 */
	private Date updatedTime;

	/**
	 * Degrees times 1E6 held in an int: 39.915 becomes 39915000, and the int limit of 2147483647
	 * allows magnitudes up to about 2147 degrees, well beyond 180.
	 */
	private int LatWgs84;
	private int LngWgs84;
	private int LatGcj02;
	private int LngGcj02;
	private int LatBd09;
	private int LngBd09;
	private int Accuracy = 0;// 精度
	private double Temp;// 温度
	private double Humi;// 湿度
	private int Power;// 电量
	private boolean shared;// 是否共享
	private boolean StopFlag;
	

    public FSLocation()
    {
    }
    
    /**
     * Scales each coordinate by 1E6 and casts, which truncates toward zero: 116.3974567 gives
     * 116397456. MapTypeId copies the source geotype, so the getOriginal methods later return the
     * system the fix came in.
     */
    public FSLocation(MyLocation location)
    {
        LatBd09 = (int) (location.getLatitudeBd09() * 1E6);
        LngBd09 = (int)( location.getLongitudeBd09() * 1E6);
        LatGcj02 = (int)(location.getLatitudeGcj02() * 1E6);
        LngGcj02 = (int)(location.getLongitudeGcj02() * 1E6);
        LatWgs84 = (int)(location.getLatitude() * 1E6);
        LngWgs84 = (int)(location.getLongitude() * 1E6);
        MapTypeId = location.getGeotype();
        
        CheckInTime = DateUtil.getCurrentDateTime(); 
        // UpdateTime and CheckInTime share one Date instance, so mutating either Date changes
        // both.
        UpdateTime = CheckInTime;
        
        Accuracy = (int)location.getAccuracy();
        
        // When MyLocation has no address, a coordinate text is built from the original longitude
        // and latitude, passed in that order.
        Address = location.getAddress();
        if (TextUtils.isEmpty(Address))
            Address = LocationUtils.getLatitudeLongitudeText(location.getOriginalLongitude(), location.getOriginalLatitude());
    }
    
    /**
     * Returns a new MyLocation with degrees recovered by dividing by 1E6, for example 39915000
     * gives 39.915. Geotype is set to 0 whatever MapTypeId holds, and accuracy and times are not
     * copied.
     */
    public MyLocation getLocation() {
        MyLocation  retVal = new MyLocation();
        
        retVal.setLatitude(LatWgs84 / 1E6);
        retVal.setLongitude(LngWgs84 / 1E6);
        retVal.setLatitudeBd09(LatBd09 / 1E6);
        retVal.setLongitudeBd09(LngBd09 / 1E6);
        retVal.setLatitudeGcj02(LatGcj02 / 1E6);
        retVal.setLongitudeGcj02(LngGcj02 / 1E6);
        retVal.setAddress(Address);
        retVal.setGeotype(0);
        
        return retVal;
    }
	
    // BD09 and GCJ02 are converted into each other by a fixed offset
    public double getLatitude() {
        // With the Google provider GCJ02 is preferred and BD09 is shifted down by 0.006; otherwise
        // BD09 is preferred and GCJ02 is shifted up. If neither passes the LocationUtils latitude
        // check, WGS84 is returned unchanged. For instance a BD09 latitude of 39.915 with an
        // invalid GCJ02 value gives about 39.909 under Google.
        if (Configuration.isGoogleMapProvider()) {
            if (LocationUtils.isValidGpsLatitude(getLatitudeGcj02())) {
                return getLatitudeGcj02();
            } else if (LocationUtils.isValidGpsLatitude(getLatitudeBd09())) {
                return getLatitudeBd09() - 0.006f;
            }
        } else {
            if (LocationUtils.isValidGpsLatitude(getLatitudeBd09())) {
                return getLatitudeBd09();
            } else if (LocationUtils.isValidGpsLatitude(getLatitudeGcj02())) {
                return getLatitudeGcj02() + 0.006f;
            }
        }
        
        return getLatitudeWgs84();
    }
    
    /**
     * Same preference order as getLatitude, with a longitude offset of 0.0065: a BD09 longitude of
     * 116.404 gives about 116.3975 when only BD09 is valid under Google.
     */
    public double getLongitude() {
        if (Configuration.isGoogleMapProvider()) {
            if (LocationUtils.isValidGpsLongitude(getLongitudeGcj02())) {
                return getLongitudeGcj02(); 
            } else if (LocationUtils.isValidGpsLongitude(getLongitudeBd09())) {
                return getLongitudeBd09() - 0.0065f;
            }
        } else {
            if (LocationUtils.isValidGpsLongitude(getLongitudeBd09())) {
                return getLongitudeBd09(); 
            } else if (LocationUtils.isValidGpsLongitude(getLongitudeGcj02())) {
                return getLongitudeGcj02() + 0.0065f;
            }
        }
        
        return getLongitudeWgs84();
    }
    
    // map type 1: GCJ02, 2: BD09, otherwise WGS84
    public double getOriginalLatitude() {
        // Unlike getLatitude, no validity check or offset is applied: the stored value for the
        // MapTypeId system is returned even when it is 0.
        double result = 0;
        
        switch (getMapTypeId()) {
            case 1: 
                result = getLatitudeGcj02();
                break;
                
            case 2: 
                result = getLatitudeBd09();
                break;
                
            default:
                result = getLatitudeWgs84();
                break;
        }
        
        return result;
    }
    
    public double getOriginalLongitude() {
        double result = 0;
        
        switch (getMapTypeId()) {
            case 1: 
                result = getLongitudeGcj02();
                break;
                
            case 2: 
                result = getLongitudeBd09();
                break;
                
            default: 
                result = getLongitudeWgs84();
                break;
        }
        
        return result;
    }

	public String getLocationId() {
		return LocationId;
	}

	public void setLocationId(String locationId) {
		LocationId = locationId;
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String userId) {
		UserId = userId;
	}

	public int getLatWgs84() {
		return LatWgs84;
	}

	public void setLatWgs84(int latWgs84) {
		LatWgs84 = latWgs84;
	}

	public int getLngWgs84() {
		return LngWgs84;
	}

	public void setLngWgs84(int lngWgs84) {
		LngWgs84 = lngWgs84;
	}

	public int getLatGcj02() {
		return LatGcj02;
	}

	public void setLatGcj02(int latGcj02) {
		LatGcj02 = latGcj02;
	}

	public int getLngGcj02() {
		return LngGcj02;
	}

	public void setLngGcj02(int lngGcj02) {
		LngGcj02 = lngGcj02;
	}

	public int getLatBd09() {
		return LatBd09;
	}

	public void setLatBd09(int latBd09) {
		LatBd09 = latBd09;
	}

	public int getLngBd09() {
		return LngBd09;
	}

	public void setLngBd09(int lngBd09) {
		LngBd09 = lngBd09;
	}

	public String getCellWifiIdExts() {
		return CellWifiIdExts;
	}

	public void setCellWifiIdExts(String cellWifiIdExts) {
		CellWifiIdExts = cellWifiIdExts;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public Date getCheckInTime() {
		return CheckInTime;
	}

	public void setCheckInTime(Date checkInTime) {
		CheckInTime = checkInTime;
	}

	public Date getUpdateTime() {
		return UpdateTime;
	}

	public void setUpdateTime(Date updateTime) {
		UpdateTime = updateTime;
	}

	public void setLatitude(double latitude) {
		Latitude = latitude;
	}

	public void setLongitude(double longitude) {
		Longitude = longitude;
	}

	public int getMapTypeId() {
		return MapTypeId;
	}

	public void setMapTypeId(int mapTypeId) {
		MapTypeId = mapTypeId;
	}

	public int getCheckInTypeId() {
		return CheckInTypeId;
	}

	public void setCheckInTypeId(int checkInTypeId) {
		CheckInTypeId = checkInTypeId;
	}

	public int getCheckInSrcId() {
		return CheckInSrcId;
	}

	public void setCheckInSrcId(int checkInSrcId) {
		CheckInSrcId = checkInSrcId;
	}

	public Date getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(Date updatedTime) {
		this.updatedTime = updatedTime;
	}

	public boolean getShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public int getAccuracy() {
		return Accuracy;
	}

	public void setAccuracy(int accuracy) {
		Accuracy = accuracy;
	}	

    public boolean getStopFlag() {
        return StopFlag;
    }

    public void setStopFlag(boolean stopFlag) {
        StopFlag = stopFlag;
    }
    
    /**
     * Each of these converts a scaled int back to degrees by dividing by 1E6 as a double, so an
     * unset field reads 0.0.
     */
    public double getLatitudeBd09() {
        return LatBd09 / 1E6;
    }
    
    public double getLongitudeBd09() {
        return LngBd09 / 1E6;
    }
    
    public double getLatitudeGcj02() {
        return LatGcj02 / 1E6;
    }
    
    public double getLongitudeGcj02() {
        return LngGcj02 / 1E6;
    }
    
    public double getLatitudeWgs84() {
        return LatWgs84 / 1E6;
    }
    
    public double getLongitudeWgs84() {
        return LngWgs84 / 1E6;
    }

	@Override
	public String toString() {
		// Prints the raw scaled ints with %d, each date both formatted and as epoch milliseconds
		// ("null" and 0 when unset), CheckInSrcId under the label manual and MapTypeId under geo;
		// sensor values, power and online state are omitted.
		return String
				.format("FSLocation[LocationId=%s,UserId=%s,WGS84=%d,%d,GCJ02=%d,%d,BD09=%d,%d,address=%s,checkin=%s(%d),update=%s(%d),manual=%d,geo=%d,shared=%s]",
						LocationId, UserId, LatWgs84, LngWgs84, LatGcj02,
						LngGcj02, LatBd09, LngBd09, Address, CheckInTime != null ? DateUtil.ms2Date(CheckInTime.getTime()) : "null", 
								CheckInTime != null ? CheckInTime.getTime() : 0, 
								UpdateTime != null ? DateUtil.ms2Date(UpdateTime.getTime()) : "null", 
										UpdateTime != null ? UpdateTime.getTime() : 0, 
												CheckInSrcId, MapTypeId, shared);
	}
	
	public double getTemp() {
		return Temp;
	}
	
	public void setTemp(double temp){
		Temp = temp;
	}
	
	public double getHumi() {
		return Humi;
	}
	
	public void setHumi(double humi){
		Humi = humi;
	}
	
	public int getPower() {
		return Power;
	}
	
	public void setPower(int power){
		Power = power;
	}
	
	
	/**
	 * OnlineTime and IsOnline are public, so they can be set directly as well as through their
	 * accessors.
	 */
	public Date OnlineTime;
	public Date getOnlineTime()
	{
	    return OnlineTime;
	}	
	
	public void setOnlineTime(Date time)
	{
	    this.OnlineTime = time;
	}
	
	public boolean IsOnline;	
	public boolean isIsOnline()
	{
	    return IsOnline;
	}
	
	public void setIsOnline(boolean isOnline)
	{
	    this.IsOnline = isOnline;
	}
}
