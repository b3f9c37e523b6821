/*
 * Serializable record of one friend entry in a group: ids for the entry, owner, group and friend
 * user, display names, a mobile number, a portrait id, an int rights mask, a shared flag, a
 * modification time, platform and device type ids, and the friend's current FSLocation. Accessors
 * pass values through unchanged, and toString builds a one-line summary.
 */
package com.evralix.familysafe.model;

import com.evralix.familysafe.utils.DateUtil;

import java.io.Serializable;
import java.util.Date;

public class FSGroupFriend implements Serializable {
	private static final long serialVersionUID = 1L;

	private String GroupFriendId;
	private String UserId;
	private String GroupId;
	private String FriendUserId;
	private String FriendlyName;
	/**
	 * RightMask is kept as a plain int; nothing in this class reads its individual bits.
	 */
	private int RightMask;
	private boolean Shared;
	private Date ModifiedTime;
	private String NickName;
	private String Mobile;
	private String PortraitId;
	/**
	 * The getter hands out the stored FSLocation object itself, so changes made through it show up
	 * in this record; since FSLocation is Serializable, it is serialized along with the friend.
	 */
	private FSLocation CurLocation;
	private int PlatformTypeId;
	private int DeviceTypeId;

	public String getGroupFriendId() {
		return GroupFriendId;
	}

	public void setGroupFriendId(String groupFriendId) {
		GroupFriendId = groupFriendId;
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String userId) {
		UserId = userId;
	}

	public String getGroupId() {
		return GroupId;
	}

	public void setGroupId(String groupId) {
		GroupId = groupId;
	}

	public String getFriendUserId() {
		return FriendUserId;
	}

	public void setFriendUserId(String friendUserId) {
		FriendUserId = friendUserId;
	}

	public String getFriendlyName() {
		return FriendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		FriendlyName = friendlyName;
	}

	public int getRightMask() {
		return RightMask;
	}

	public void setRightMask(int rightMask) {
		RightMask = rightMask;
	}

	public Date getModifiedTime() {
		return ModifiedTime;
	}

	public void setModifiedTime(Date modifiedTime) {
		ModifiedTime = modifiedTime;
	}

	public String getNickName() {
		return NickName;
	}

	public void setNickName(String nickName) {
		NickName = nickName;
	}

	public String getMobile() {
		return Mobile;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	public String getPortraitId() {
		return PortraitId;
	}

	public void setPortraitId(String portraitId) {
		PortraitId = portraitId;
	}

	public FSLocation getCurLocation() {
		return CurLocation;
	}

	public void setCurLocation(FSLocation curLocation) {
		CurLocation = curLocation;
	}

	public boolean getShared() {
		return Shared;
	}

	public void setShared(boolean shared) {
		Shared = shared;
	}

	public int getPlatformTypeId() {
		return PlatformTypeId;
	}

	public void setPlatformTypeId(int platformTypeId) {
		PlatformTypeId = platformTypeId;
	}

	@Override
	public String toString() {
		return String
				.format("GroupFriend[GroupFriendId=%s,UserId=%s,GroupId=%s,FriendUserId=%s,FriendlyName=%s,RightMask=%s,Shared=%s,ModifiedTime=%s,NickName=%s,PortraitId=%s,PlatformTypeId=%s,DeviceTypeId=%s]",
						GroupFriendId, UserId, GroupId, FriendUserId,
						FriendlyName, String.valueOf(RightMask), Shared,
						ModifiedTime != null ? DateUtil.ms2Date(ModifiedTime
								.getTime()) : "null", NickName, PortraitId,
						String.valueOf(PlatformTypeId),
						String.valueOf(DeviceTypeId));
	}
	
	public int getDeviceTypeId() {
		return DeviceTypeId;
	}

	public void setDeviceTypeId(int deviceTypeId) {
		DeviceTypeId = deviceTypeId;
	}

}
