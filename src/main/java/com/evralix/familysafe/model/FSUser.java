/*
 * Serializable, cloneable account record holding identifiers, contact details with their
 * validation codes and flags, and profile data. It also holds device and client details, session
 * and settings values, and a last position as integer coordinate pairs in three systems plus
 * separate doubles. Accessors read and write fields as given, except getUserName, getEmail,
 * getMobile and getQQ, which turn the stored text "null" into an empty string. clone gives a
 * field-by-field copy, so objects such as Date values are shared between the copy and the
 * original.
 */
package com.evralix.familysafe.model;

import java.io.Serializable;
import java.util.Date;

public class FSUser implements Serializable,Cloneable{
	/**
	 * Left at 1L; changing it makes instances serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	private String UserId;
	private String UserName;
	private String Email;
	private String Mobile;
	
	private int RegisterTypeId;
	private String EmailCode;
	private boolean EmailValidated;
	private String MobileCode;
	private boolean MobileValidated;
	/**
	 * Nothing in this class compares Password with Password2; each is stored and returned exactly
	 * as set.
	 */
	private String Password;
	private String Password2;
	private String NickName;
	private String FirstName;
	private String LastName;
	private Date Birthday;
	private boolean Gender;
	/**
	 * Stored as given; no setter here updates ModifiedTime automatically.
	 */
	private Date CreatedTime;
	private Date ModifiedTime;
	private boolean IsActive;
	
	private String PortraitId;
	private String PortraitIdQueue;
	
	private String QQ;
	private String MSN;
	
	private String DeviceNo;
	private String VendorId;
	private int PlatformTypeId;
	private String ClientIp;
	private String Language;
	
	private boolean IsSentValidation;
	private boolean UserValidated;
	
	/**
	 * No method here converts these ints or links them to the Latitude and Longitude doubles; each
	 * value is set and read on its own.
	 */
	private int LatWgs84, LngWgs84;
	private int LatGcj02, LngGcj02;
	private int LatBd09, LngBd09;
	private String Address;
	private double Longitude;
	private double Latitude;
	private int MapTypeId;

	/**
	 * Starts at -1 rather than Java's default 0, so getP returns -1 until setP is called.
	 */
	private int p = -1;

	private int Accuracy = 0;
	private int ServerConfig;
	private String SessionId;
	private int DeviceTypeId;
	private int Settings;
	private boolean IsVolunteer;
	
	public String getUserId() {
		return UserId;
	}
	public void setUserId(String userId) {
		UserId = userId;
	}
	public String getUserName() {
		// Null stays null; the literal "null" in any case, such as "NULL", becomes ""; any other
		// value, including "", comes back unchanged.
		return UserName==null||!"null".equalsIgnoreCase(UserName) ? UserName : "" ;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}
	
	public boolean getIsSentValidation() {
		return IsSentValidation;
	}
	public void setIsSentValidation(boolean isSentValidation) {
		IsSentValidation = isSentValidation;
	}
	public boolean getUserValidated() {
		return UserValidated;
	}
	public void setUserValidated(boolean userValidated) {
		UserValidated = userValidated;
	}
	public String getEmail() {
		// Same mapping as getUserName: a stored "Null" yields "", and a null field yields null.
		return Email==null||!"null".equalsIgnoreCase(Email) ? Email : "" ;
	}
	public void setEmail(String email) {
		Email = email;
	}
	public String getMobile() {
		// Applies the getUserName rule, so callers testing for an empty mobile must still check
		// for null.
		return Mobile==null||!"null".equalsIgnoreCase(Mobile) ? Mobile : "" ;
	}
	public void setMobile(String mobile) {
		Mobile = mobile;
	}
	public int getRegisterTypeId() {
		return RegisterTypeId;
	}
	public void setRegisterTypeId(int registerTypeId) {
		RegisterTypeId = registerTypeId;
	}
	public String getEmailCode() {
		return EmailCode;
	}
	public void setEmailCode(String emailCode) {
		EmailCode = emailCode;
	}
	public boolean getEmailValidated() {
		return EmailValidated;
	}
	public void setEmailValidated(boolean emailValidated) {
		EmailValidated = emailValidated;
	}
	public String getMobileCode() {
		return MobileCode;
	}
	public void setMobileCode(String mobileCode) {
		MobileCode = mobileCode;
	}
	public boolean getMobileValidated() {
		return MobileValidated;
	}
	public void setMobileValidated(boolean mobileValidated) {
		MobileValidated = mobileValidated;
	}
	
	public String getPassword() {
		return Password;
	}
	public void setPassword(String password) {
		Password = password;
	}
	public String getPassword2() {
		return Password2;
	}
	public void setPassword2(String password2) {
		Password2 = password2;
	}
	public String getNickName() {
		return NickName;
	}
	public void setNickName(String nickName) {
		NickName = nickName;
	}
	public String getFirstName() {
		return FirstName;
	}
	public void setFirstName(String firstName) {
		FirstName = firstName;
	}
	public String getLastName() {
		return LastName;
	}
	public void setLastName(String lastName) {
		LastName = lastName;
	}
	public Date getBirthday() {
		return Birthday;
	}
	public void setBirthday(Date birthday) {
		Birthday = birthday;
	}
	public boolean getGender() {
		return Gender;
	}
	public void setGender(boolean gender) {
		Gender = gender;
	}
	public Date getCreatedTime() {
		return CreatedTime;
	}
	public void setCreatedTime(Date createdTime) {
		CreatedTime = createdTime;
	}
	public Date getModifiedTime() {
		return ModifiedTime;
	}
	public void setModifiedTime(Date modifiedTime) {
		ModifiedTime = modifiedTime;
	}
	public boolean getIsActive() {
		return IsActive;
	}
	public void setIsActive(boolean isActive) {
		IsActive = isActive;
	}
	public String getPortraitId() {
		return PortraitId;
	}
	public void setPortraitId(String portraitId) {
		PortraitId = portraitId;
	}
	public String getPortraitIdQueue() {
		return PortraitIdQueue;
	}
	public void setPortraitIdQueue(String portraitIdQueue) {
		PortraitIdQueue = portraitIdQueue;
	}
	public String getQQ() {
		// QQ gets the same "null"-to-empty mapping as the other contact fields.
		return QQ==null||!"null".equalsIgnoreCase(QQ) ? QQ : "" ;
	}
	public void setQQ(String qQ) {
		QQ = qQ;
	}
	public String getMSN() {
		// Unlike getQQ, returns MSN as stored, with no mapping of the text "null".
		return MSN;
	}
	public void setMSN(String mSN) {
		MSN = mSN;
	}
	public String getDeviceNo() {
		return DeviceNo;
	}
	public void setDeviceNo(String deviceNo) {
		DeviceNo = deviceNo;
	}
	public String getVendorId() {
		return VendorId;
	}
	public void setVendorId(String vendorId) {
		VendorId = vendorId;
	}
	public int getPlatformTypeId() {
		return PlatformTypeId;
	}
	public void setPlatformTypeId(int platformTypeId) {
		PlatformTypeId = platformTypeId;
	}
	public String getClientIp() {
		return ClientIp;
	}
	public void setClientIp(String clientIp) {
		ClientIp = clientIp;
	}
	public String getLanguage() {
		return Language;
	}
	public void setLanguage(String language) {
		Language = language;
	}
	/**
	 * OnlineTime, RealNameId, UserTypeId, ValidityTime and RightMask are public, so callers may
	 * bypass their accessors; writes by either route change the same value.
	 */
	public Date OnlineTime;

    public Date getOnlineTime() {
		return OnlineTime;
	}
	public void setOnlineTime(Date onlineTime) {
		OnlineTime = onlineTime;
	}
    public int RealNameId;
    public int getRealNameId() {
        return RealNameId;
    }
    public void setRealNameId(int realNameId) {
        RealNameId = realNameId;
    }
    public int UserTypeId;
    public int getUserTypeId() {
        return UserTypeId;
    }
    public void setUserTypeId(int userTypeId) {
        UserTypeId = userTypeId;
    }
    public Date ValidityTime;
    public Date getValidityTime() {
        return ValidityTime;
    }
    public void setValidityTime(Date validityTime) {
        ValidityTime = validityTime;
    }

    public int RightMask;

    public int getRightMask() {
        return RightMask;
    }
    public void setRightMask(int rightMask) {
        RightMask = rightMask;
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
	public String getAddress() {
		return Address;
	}
	public void setAddress(String address) {
		Address = address;
	}

	public double getLongitude() {
		return Longitude;
	}

	public void setLongitude(double longitude) {
		Longitude = longitude;
	}

	public double getLatitude() {
		return Latitude;
	}

	public void setLatitude(double latitude) {
		Latitude = latitude;
	}

	public int getMapTypeId() {
		return MapTypeId;
	}

	public void setMapTypeId(int mapTypeId) {
		MapTypeId = mapTypeId;
	}

	public int getP() {
		return p;
	}

	public void setP(int p) {
		this.p = p;
	}

	public int getAccuracy() {
		return Accuracy;
	}

	public void setAccuracy(int accuracy) {
		Accuracy = accuracy;
	}

	public int getServerConfig() {
		return ServerConfig;
	}

	public void setServerConfig(int serverConfig) {
		ServerConfig = serverConfig;
	}

	public String getSessionId() {
		return SessionId;
	}

	public void setSessionId(String sessionId) {
		SessionId = sessionId;
	}

	public int getDeviceTypeId() {
		return DeviceTypeId;
	}

	/**
	 * The parameter shadows the field, so the explicit this is required for the assignment to
	 * reach the field.
	 */
	public void setDeviceTypeId(int DeviceTypeId) {
		this.DeviceTypeId = DeviceTypeId;
	}

	public int getSettings() {
		return Settings;
	}

	public void setSettings(int settings) {
		Settings = settings;
	}

	/**
	 * Named isIsVolunteer rather than the getIs form the other boolean flags use; code that looks
	 * up accessors by name must use this spelling.
	 */
	public boolean isIsVolunteer() {
		return IsVolunteer;
	}

	public void setIsVolunteer(boolean IsVolunteer) {
		this.IsVolunteer =IsVolunteer;
	}
	/**
	 * Copies via Object.clone: primitives are duplicated, but String and Date fields are shared
	 * with the original, so mutating a Date through one object shows in the other. Because FSUser
	 * implements Cloneable the catch branch is not reached in practice; if it were, the trace
	 * would be printed and null returned.
	 */
	@Override
	public FSUser clone() {
		FSUser o = null;
        try {
            o= (FSUser) super.clone();
        } catch (CloneNotSupportedException e) {
           e.printStackTrace();
        }
        return o;
	}
}
