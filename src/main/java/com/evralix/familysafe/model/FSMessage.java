/*
 * Serializable message record holding text, type, sender, recipient, send time, delivery and read
 * flags, an audio id and a position. The position is kept as six integer coordinates, one
 * latitude/longitude pair for each of WGS84, GCJ02 and BD09, plus separate double Latitude,
 * Longitude and a MapTypeId. getLocation scales the integer pairs into a MyLocation.
 * isAudioAlertMsg uses the text, the audio id and those same integers to decide whether the
 * message is an audio-only alert. Both getMessageContent and isAudioAlertMsg treat the literal
 * text "null" as empty.
 */
package com.evralix.familysafe.model;

import android.text.TextUtils;

import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.DateUtil;

import java.io.Serializable;
import java.util.Date;

public class FSMessage implements Serializable{
	
	/**
	 * Fixed so that serialized messages still load after the class changes; altering it makes
	 * earlier serialized copies fail to deserialize.
	 */
	private static final long serialVersionUID = -5526905827195784753L;
	
	private String MessageId;
	private String MessageContent;
	private int MessageType;
	
	private String FromUserId;
	private String FromFriendlyName;
	private String FromPortraitId;
	
	private String ToUserOrGroupId;
	
	private Date SendTime;
	private boolean IsReceived;
	private boolean IsSent; // for send fail or send success
	private boolean IsRead;
	
	/**
	 * Degrees scaled by 1,000,000 and stored as int, as getLocation's division by 1E6 shows:
	 * 39904200 reads back as 39.9042.
	 */
	private int LatWgs84, LngWgs84;
	private int LatGcj02, LngGcj02;
	private int LatBd09, LngBd09;
	private String Address;
	private String AudioId;
	/**
	 * Kept apart from the integer pairs; neither getLocation nor isAudioAlertMsg reads these
	 * doubles or MapTypeId.
	 */
	private double Longitude;
	private double Latitude;
	private int MapTypeId;
	
	
	/**
	 * Builds a new MyLocation on every call, dividing each integer coordinate by 1E6 and copying
	 * Address; unset coordinates come out as 0.0, and geotype is always 0.
	 */
	public MyLocation getLocation(){
		MyLocation retVal = new MyLocation();
		retVal.setLatitude(LatWgs84/1E6);
		retVal.setLongitude(LngWgs84/1E6);
		retVal.setLatitudeBd09(LatBd09/1E6);
		retVal.setLongitudeBd09(LngBd09/1E6);
		retVal.setLatitudeGcj02(LatGcj02/1E6);
		retVal.setLongitudeGcj02(LngGcj02/1E6);
		retVal.setAddress(Address);
		retVal.setGeotype(0);
		
		return retVal;
	}
	
	public String getMessageId() {
		return MessageId;
	}
	public void setMessageId(String messageId) {
		MessageId = messageId;
	}
	public String getMessageContent() {
		// Maps the stored text "null" in any letter case to an empty string; a real null field is
		// returned as null, because equalsIgnoreCase(null) is false.
		return "null".equalsIgnoreCase(MessageContent) ? "" : MessageContent;
	}
	public void setMessageContent(String messageContent) {
		MessageContent = messageContent;
	}
	public int getMessageType() {
		return MessageType;
	}
	public void setMessageType(int messageType) {
		MessageType = messageType;
	}
	public String getFromUserId() {
		return FromUserId;
	}
	public void setFromUserId(String fromUserId) {
		FromUserId = fromUserId;
	}
	public String getFromFriendlyName() {
		return FromFriendlyName;
	}
	public void setFromFriendlyName(String fromFriendlyName) {
		FromFriendlyName = fromFriendlyName;
	}
	public String getFromPortraitId() {
		return FromPortraitId;
	}
	public void setFromPortraitId(String fromPortraitId) {
		FromPortraitId = fromPortraitId;
	}
	public String getToUserOrGroupId() {
		return ToUserOrGroupId;
	}
	public void setToUserOrGroupId(String toUserOrGroupId) {
		ToUserOrGroupId = toUserOrGroupId;
	}
	public Date getSendTime() {
		return SendTime;
	}
	public void setSendTime(Date sendTime) {
		SendTime = sendTime;
	}
	
	public boolean getIsReceived() {
		return IsReceived;
	}
	public void setIsReceived(boolean isReceived) {
		IsReceived = isReceived;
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

	public boolean getIsSent() {
		return IsSent;
	}

	public void setIsSent(boolean isSent) {
		IsSent = isSent;
	}

	public boolean getIsRead() {
		return IsRead;
	}

	public void setIsRead(boolean isRead) {
		IsRead = isRead;
	}

	public String getAudioId() {
		return AudioId;
	}

	public void setAudioId(String audioId) {
		AudioId = audioId;
	}
	
	/**
	 * True only when all three hold: the content is empty or null after getMessageContent's
	 * mapping, CommonUtils.isNotDefaultAudio accepts AudioId, and all six integer coordinates are
	 * 0. A message with no text and an audio id but LatWgs84 = 1 therefore returns false.
	 */
	public boolean isAudioAlertMsg(){
		boolean result=false;
		if(TextUtils.isEmpty(getMessageContent())&&CommonUtils.isNotDefaultAudio(AudioId)&&
				LatWgs84==0&&LngWgs84==0&&LatGcj02==0&&LngGcj02==0&&LatBd09==0&&LngBd09==0){
			result=true;
		}
		return result;
	}
	
	@Override
	public String toString() {
		// Reads the raw MessageContent field, so a stored "null" prints as null here; a missing
		// SendTime prints as "null" with 0 milliseconds instead of throwing.
		return String.format("FSMessage[id=%s,type=%d,content=%s,userdd=%s,username=%s,WGS84=%d,%d,GCJ02=%d,%d,BD09=%d,%d,address=%s,time=%s(%d),geo=%d]", 
				MessageId, MessageType, MessageContent, FromUserId, FromFriendlyName, LatWgs84, LngWgs84, LatGcj02, LngGcj02, LatBd09, LngBd09, Address, SendTime!=null ? DateUtil.ms2Date(SendTime.getTime()):"null",SendTime !=null ? SendTime.getTime() : 0L, MapTypeId);
	}
	
}
