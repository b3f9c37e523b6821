/*
 * Shared constants for the rest of the app: broadcast action names, GUID-form default identifiers,
 * and integer codes for user, message, check-in, platform and server-result types. Most fields are
 * final literals, but the two dates are computed by DateUtil when the class is first loaded. The
 * Default*Id group at the end is public, static and not final, so any code can replace those
 * references. The codes are plain ints with no enum, so callers compare them by value, and the
 * comment beside the message types says they match values defined in the database.
 */
package com.evralix.familysafe.config;

import com.evralix.familysafe.utils.DateUtil;

import java.util.Date;

/**
 * SystemConstants.
 */
public class FSConst {

	/**
	 * Both dates are computed once by DateUtil during class initialization and then shared; Date
	 * is mutable, so one caller changing it affects every reader.
	 */
	public final static Date SystemMinDate =  DateUtil.getSystemMinDate();
	public final static Date SystemMaxDate =  DateUtil.getSystemMaxDate();
	/**
	 * Lowercase place keys; Configuration's Fire, Hospital and Police hold Chinese words instead.
	 */
	public final static  String PLACE_FIRE_STATION = "fire_station";
	public final static  String PLACE_HOSPITAL = "hospital";
	public final static  String PLACE_POLICE = "police";
	public final static int LOGON_RANDOM_SIZE = 20;	
	/**
	 * Two distinct action names, so the sent and delivered results of an SMS can be told apart.
	 */
	public static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	public static final String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
	//网络请求的实体订阅字段
	public final static String ENTRY_ADDRESS= "address";
	public final static String ENTRY_LOCATION= "location";
	public final static String ENTRY_FRIEND= "friend";
	public final static String ENTRY_NETWORKSTATE= "networkstate";
	public final static String ENTRY_REFRESH= "refresh";
	public final static String ENTRY_MESSAGE= "message";

	//广播Action
	public final static String EXTRA_ACTION_MESSAGENUM = "extra_action_messagenum";
	public final static String EXTRA_ACTION_CHATMESSAGENUM = "extra_action_chatmessagenum";
	public final static String EXTRA_ACTION_VALIDATEMOBILE = "com.evralix.validate_mobile";
	public final static String EXTRA_ACTION_VALIDATEEMAIL = "com.evralix.validate_email";
	public final static String EXTRA_ACTION_REFRESHGROUPS = "extra_action_refreshgroups";
	public final static String EXTRA_ACTION_REFRESHUSERS = "extra_action_refreshusers";
	public final static String EXTRA_ACTION_NETWORKSTATE = "com.evralix.networkstate";
	public final static String EXTRA_ACTION_CERTIFICATE_REFRESH = "com.evralix.realnamecertificate.refresh";
	public final static String EXTRA_ACTION_COLLECTION = "com.evralix.collection";
	public final static String EXTRA_ACTION_REQUEST_MESSAGE = "com.evralix.request_message";
	public final static String EXTRA_ACTION_REQUEST_GROUP = "com.evralix.request_group";
	public final static String EXTRA_ACTION_REQUEST_USER = "com.evralix.request_user";
	public final static String EXTRA_ACTION_REQUEST_HISTORY = "com.evralix.request_history";
	public final static String EXTRA_ACTION_TRACK = "com.evralix.track";
	public static final String EXTRA_ACTION_REFRESH_GPS = "com.evralix.refresh_gps";
	public final static String EXTRA_ACTION_USER_CHANGE = "com.evralix.user_changed";
	public final static String EXTRA_ACTION_MAP_CHANGED = "com.evralix.map_changed";
	public final static String EXTRA_ACTION_GOOGLE_HISTORY = "com.evralix.google.history";
	public final static String EXTRA_ACTION_BAIDU_HISTORY = "com.evralix.baidu.history";
	public final static String EXTRA_ACTION_POISEARCHER= "com.evralix.poi";
	public final static String EXTRA_ACTION_PROGRESS = "com.evralix.progress";
	public final static String EXTRA_ACTION_UPDATE_MESSAGE = "com.evralix.update.message";
	public final static String EXTRA_ACTION_TRACKED_LAUNCHER_STOP = "com.evralix.tracked.launcher.stop";
	public final static String EXTRA_ACTION_TRACKED_START = "com.evralix.tracked.start";
	public final static String EXTRA_ACTION_TRACKED_TARGET_STOP = "com.evralix.tracked.target.stop";
	public final static String EXTRA_ACTION_HISTORY_CHANGE = "com.evralix.history_changed";
	public final static String EXTRA_ACTION_MESSAGE_CHANGE = "com.evralix.message_changed";
	public final static String EXTRA_ACTION_LOGONOFF = "com.evralix.logonoff";
	public final static String EXTRA_ACTION_POSITION_CHANGED = "com.evralix.position_changed";
	public final static String EXTRA_ACTION_ADD_GROUP = "com.evralix.cn.GroupManagerActivity_AddGroup";
	public final static String EXTRA_ACTION_CHANGE_GROUP_NAME = "com.evralix.cn.GroupManagerActivity_ChangeGroupName";
	/*
	 * EntityBase
	 */
	public final static String DEFAULT_INIT_ID = "00000000-0000-0000-0000-000000000000";
	/*
	 * UserInfo
	 */
	public final static String KOLA_AVATAR = "00000000-0000-0000-0000-000000000001";
	/*
	 * User Type
	 */
	public final static int UserType_Common = 0;
	public final static int UserType_GoldVIP = 1;
	public final static int UserType_PlatinumVIP = 2;
	public final static int UserType_Default = 3;
	/*
	 * Real Name Status
	 */
	public final static int RealName_Status_NotApply = 0;
	public final static int RealName_Status_Processing = 1;
	public final static int RealName_Status_Approved = 2;
	public final static int RealName_Status_Refused = 3;
	public final static int RealName_Status_Limited = 4;
	/*
	 * Pay_Tip
	 */
	public final static int Pay_Tip_NoRealname = 0;
	public final static int Pay_Tip_NoPay = 1;
	public final static int Pay_Tip_TimeOut = 2;
	public final static int Pay_Tip_Limited = 3;
	public final static int Pay_Tip_Upgrade = 4;
	/*
	 * Default Group Id
	 */
	public final static String DEFAULTFRIEND_USERTYPE = "00000000-0000-0000-0001";
	public final static String DEFAULTFRIEND_ID_PARENT = "00000000-0000-0000-0001-000000000001";
	public final static String DEFAULTFRIEND_ID_CHILD = "00000000-0000-0000-0001-000000000002";
	public final static String DEFAULTFRIEND_ID_LOVER = "00000000-0000-0000-0001-000000000003";
	public final static String DEFAULTFRIEND_ID_PET = "00000000-0000-0000-0001-000000000004";
	/*
	 * Default Device Id
	 */
	public final static String VenderID_AndroidDevice_PGD= "FA34AFD4-E986-42C0-9E52-9F49DD24D982";
	/**
	 * The twelve default avatars are sequential, and each one's last digits are 10 plus its
	 * number, so _1 ends in 011 and _12 in 022.
	 */
	public final static String DEFAULT_AVATAR_1 = "00000000-0000-0000-0000-000000000011";
	public final static String DEFAULT_AVATAR_2 = "00000000-0000-0000-0000-000000000012";
	public final static String DEFAULT_AVATAR_3 = "00000000-0000-0000-0000-000000000013";
	public final static String DEFAULT_AVATAR_4 = "00000000-0000-0000-0000-000000000014";
	public final static String DEFAULT_AVATAR_5 = "00000000-0000-0000-0000-000000000015";
	public final static String DEFAULT_AVATAR_6 = "00000000-0000-0000-0000-000000000016";
	public final static String DEFAULT_AVATAR_7 = "00000000-0000-0000-0000-000000000017";
	public final static String DEFAULT_AVATAR_8 = "00000000-0000-0000-0000-000000000018";
	public final static String DEFAULT_AVATAR_9 = "00000000-0000-0000-0000-000000000019";
	public final static String DEFAULT_AVATAR_10 = "00000000-0000-0000-0000-000000000020";
	public final static String DEFAULT_AVATAR_11 = "00000000-0000-0000-0000-000000000021";
	public final static String DEFAULT_AVATAR_12 = "00000000-0000-0000-0000-000000000022";
	/*
	 * Client Platform Type
	 */
	public final static int PlatformType_Unknown = 0;
	public final static int PlatformType_Android= 1;
	public final static int  PlatformType_IOS= 2;
	public final static int  PlatformType_WindowsPhone= 3;
	public final static int  PlatformType_PC= 4;
	public final static int  PlatformType_Functional= 5;
	public final static int  PlatformType_AndroidDevice= 8;
	/*
	 * Map Type
	 */
	public final static int MapType_WGS84= 0;
	public final static int MapType_GCJ02= 1;
	public final static int MapType_BD09= 2;
	/*
	 * Map Provider
	 */
	public final static String MAP_PROVIDER_BAIDU= "Baidu.My";
	/*
	 * Friend Group Type
	 */
	public final static int GroupType_Family = 0;
	public final static int  GroupType_SOS = 1;
	public final static int  GroupType_MyFriends = 2;
	public final static int  GroupType_UserCreated = 3;
	/*
	 *发送消息的类型 和库定义的类型对应
	 */
	public final static int  MessageType_ChatUser = 0;
	public final static int  MessageType_RequestUser = 1;
	public final static int  MessageType_AlertUser = 2;
	public final static int  MessageType_ChatGroup= 3;
	public final static int  MessageType_RequestGroup= 4;
	public final static int  MessageType_AlertGroup= 5;
	public final static int  MessageType_ResponseUser= 6;
	public final static int  MessageType_FriendRequest= 7;
	public final static int  MessageType_FriendResponse= 8;
	public final static int  MessageType_CheckInMessage= 9;
	public final static int  MessageType_SystemMessage= 10;
	public final static int  MessageType_Command= 11;
	public final static int  MessageType_CommandResponse= 12;
	public final static int  MessageType_FenceAlert= 13;
	public final static int  MessageType_RefreshNotice= 14;
	public final static int  MessageType_Alert_Nearby= 15;
	/*
	 *发送消息的签到类型
	 */
	public final static int  CheckInType_Manual= 0;
	public final static int  CheckInType_AutoCheckIn= 1;
	public final static int  CheckInType_Collect= 2;
	public final static int CheckInType_AutoCheckInFirst= 3;
	public final static int  CheckInType_Tracker= 4;
	/*
	 * 电子围栏模块
	 */
	public final static int FenceMode_Add= 0;
	public final static int FenceMode_Edit= 1;
	public final static int FenceMode_Browse= 2;
	/*
	 * ServerResponse
	 */
	public final static String Message_APIArgumentError = "API argument is incorrect.";
	public final static String Message_UnknowServerError = "Unknown error occurs on server.";
	/**
	 * Only 0 means success; codes 1 to 8 each name a different failure.
	 */
	public final static int HttpApiRequestResult_Succeed=0;
	public final static int HttpApiRequestResult_WrongHeader=1;
	public final static int HttpApiRequestResult_WrongMagic=2;
	public final static int HttpApiRequestResult_WrongVersion=3;
	public final static int HttpApiRequestResult_WrongFlag=4;
	public final static int HttpApiRequestResult_ApiNotFound=5;
	public final static int HttpApiRequestResult_WrongParams=6;
	public final static int HttpApiRequestResult_ProcessError=7;
	public final static int HttpApiRequestResult_WriteError=8;
	/*
	 * 注册类型：0：Email 1：手机 2：直接注册成功
	 */
	public final static int RegisterType_Email = 0;
	public final static int RegisterType_Mobile = 1;
	public final static int RegisterType_Auto = 2;
	/*
	 *来源类型
	 */
	public final static int  CheckInSource_GoogleSDK = 1;
	public final static int  CheckInSource_BaiduSDK = 2;
	public final static int  CheckInSource_AppleSDK = 3;
	public final static int  CheckInSource_NokiaSDK = 4;
	public final static int  CheckInSource_AppGPS = 21;
	/**
	 * The four values are separate bits, so they combine with OR and are tested with AND; for
	 * example P_CHECKIN | P_TRACK is 5, and 5 & P_COLLECT is 0.
	 */
	public final static int P_CHECKIN = 1;
	public final static int P_COLLECT = 2;
	public final static int P_TRACK = 4;
	public final static int P_TRACKED = 8;
	/*
	 * 字符隐藏
	 */
	public final static String StringE_MAIN_COUNT = "MainStringeCount";
	public final static String StringE_PROFILE_COUNT = "ProfileStringeCount";
	/**
	 * Light color codes run from 1 to 6; none of them is 0.
	 */
	public final static int LIGHT_GRAY = 1;
	public final static int LIGHT_WHITE = 2;
	public final static int LIGHT_ORANGE = 3;
	public final static int LIGHT_YELLOW = 4;
	public final static int LIGHT_TAWNY = 5;
	public final static int LIGHT_PURPLE = 6;
	/*
	 * 追踪命令
	 */
	public final static String TRACE_END = "traceend";
	public final static String TRACE_START = "tracestart";
	public final static String TRACE_COMMAND = "start;{\"trace\":1}";
	/**
	 * Differs from TRACE_COMMAND only in quoting the trace value: TRACE_COMMAND sends the number
	 * 1, this one the string "1".
	 */
	public final static String TRACE_COMMAND_COMMA = "start;{\"trace\":\"1\"}";
	/*
	 * MapDefaultGroup
	 */
	public static String DefaultUserId = new String ("00000000-0000-0000-0000-000000000001");	
	/**
	 * The same text as DefaultParentUserId and DEFAULTFRIEND_ID_PARENT, so a bare ID string alone
	 * does not tell a group from a user.
	 */
	public static String DefaultUserFamilyGroupId = new String ("00000000-0000-0000-0001-000000000001");
	public static String DefaultUserSOSGroupId = new String ("00000000-0000-0000-0001-000000000002");
	public static String DefaultParentUserId = new String ("00000000-0000-0000-0001-000000000001");
	/**
	 * The SOS group IDs differ from the matching user IDs only in the fourth group, which is 0002
	 * instead of 0001.
	 */
	public static String DefaultParentUserSOSGroupId = new String ("00000000-0000-0000-0002-000000000001");
	public static String DefaultChildUserId = new String ("00000000-0000-0000-0001-000000000002");
	public static String DefaultChildUserSOSGroupId = new String ("00000000-0000-0000-0002-000000000002");
	public static String DefaultLoverUserId = new String ("00000000-0000-0000-0001-000000000003");
	public static String DefaultLoverUserSOSGroupId = new String ("00000000-0000-0000-0002-000000000003");
	public static String DefaultPetUserId =  new String ("00000000-0000-0000-0001-000000000004");
	public static String DefaultPetUserSOSGroupId =  new String ("00000000-0000-0000-0002-000000000004");


}
