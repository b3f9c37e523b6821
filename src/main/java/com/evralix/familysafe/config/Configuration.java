/*
 * Stores and reads the app's settings in the default SharedPreferences of the App instance, and
 * holds its shared timing, address and key constants. Every typed getter and setter goes through
 * getConfig, and each setter commits its write at once. The saved user list is kept as one string
 * of comma-joined JSON objects. getUsers parses that string, setUsers rebuilds it, and addUser
 * reads the list, edits it and writes it back. Most methods are static, but several (setLong,
 * getAutoLogin, setLastSite and others) are instance methods and need a Configuration object.
 */
package com.evralix.familysafe.config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evralix.familysafe.app.App;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Configuration {
	/**
	 * Preference key names, not values; the string is what lands on disk.
	 */
	public final static String ISFIRST = "isFirst";
	public final static String CRASH_LOG_RECEIVER = "feedback@vendor.example";//崩溃日志接收者邮箱
	public final static String CRASH_LOG_TITLE = "You receive a new bug report";// 日志的标题
	public final static boolean SAVE_CRASH_LOG_TO_SD = true;// 是否保存崩溃日志到本地
	public final static int CONTACT_BLOCK_SIZE = 100;  //通讯录一页大小
	public final static int AUTO_CHECKIN_SCOPE = 100;// 自动签到间隔米数
	/**
	 * 1000 * 60 * 10 = 600,000 ms, which is ten minutes; all periods below are in milliseconds
	 * unless they say seconds.
	 */
	public final static int ALARM_PERIOD = 1000 * 60 * 10;// 存入消息到服务器间隔
	public final static String DEFAULT_ALARM_RING_1 = "DEFAULT_ALARM_RING_1";// 警铃1
	public final static String DEFAULT_ALARM_RING_2 = "DEFAULT_ALARM_RING_2";// 警铃2
	public final static String FEEDBACK_RECEIVER = "support@vendor.example";
	public final static String LOCALE_CRASH_LOG__PATH = "/evralix/crash";// 本地崩溃日志文件目录
	public final static String LOCALE_FILE_ROOT_PATH = "/evralix";// 本地文件目录
	public final static String URL_APK_DOWNLOAD = "https://vendor.example/APK/App.apk";// 安装包下载地址
	/**
	 * 1000 * 15 = 15,000 ms.
	 */
	public final static int AUTO_UDPPOLLING_PERIOD = 1000 * 15;// UDP请求间隔
	public final static int AUTO_HTTPPOLLING_PERIOD = 1000 * 60 * 10;// HTTP请求间隔
	public final static int TRACK_PERIOD = 1000 * 7;// 定位间隔
	/**
	 * 600,000 ms; this equals the platinum period below, while the gold period is 180,000 ms (3
	 * minutes).
	 */
	public final static int TRACK_DEFAULT_STOP_PERIOD = 1000 * 60 * 10;// 信任好友撤销定位后10分钟停止定位
	public final static int TRACK_PLATINUMVIP_STOP_PERIOD = 1000 * 60 * 10;// 1星级好友撤销定位后10分钟停止定位
	public final static int TRACK_GOLDVIP_STOP_PERIOD = 1000 * 60 * 3;// 2星级好友撤销定位后3分钟停止定位
	public final static int MAX_POLLING_PERIOD = 1000 * 60 * 5;// 请求时间间隔
	public final static int FRIEND_LOCATION_EXPIRED_PERIOD = 1000 * 60;// 好友定位60秒之内不重复定位
	/**
	 * 1000 * 60 * 5 = 300,000 ms, the 300 seconds in the note.
	 */
	public final static int CHECKIN_EXPIRED_PERIOD = 1000 * 60 * 5;// 300秒之内只签到一次
	public final static int CHECK_NETWORKSTATE_PERIOD = 1000;// check网络间隔
	public final static int MAX_GPS_PERIOD = 1000 * 5;// 最大GPS间隔
	public final static int MAX_NETWORK_PERIOD = 1000 * 30;// 最大网络间隔
	/**
	 * GEO_TIMEOUT (90,000 ms) is shorter than GEO_INVALID_TIME (120,000 ms), and the check runs
	 * every 60,000 ms.
	 */
	public final static int GEO_TIMEOUT = 1000 * 90;// geo超时时间
	public final static int GEO_INVALID_TIME = 1000 * 120;// geo失效时间
	public final static int GEO_CHECK_INTERVAL = 1000 * 60;// geo检查间隔
	/**
	 * 1,800,000 ms, which is thirty minutes.
	 */
	public final static int MAX_CHECKIN_PERIOD = 1000 * 60 * 30;// 半小时之内只能点一次签到
	/**
	 * A preference key name, unlike the two constants below, which are full endpoint strings.
	 */
	public final static String NEWEST_SERVER_ADDRESS = "newest_server_address";
	public final static String DEFAULT_SERVER_ADDRESS = "http://app.vendor.example/FamilySafe/sapi/v1/sapi.ashx";
	public final static String ALPHA_SERVER_ADDRESS = "http://gate.vendor.example/FamilySafe/appserver/serverapi.ashx";
	/**
	 * The private constants below are key names for stored values. Renaming a constant is
	 * harmless, but changing its string orphans values already saved under the old key.
	 */
	private final static String Password = "Password";
	private static final String Users = "Users";
	private final static String UserName = "UserName";
	private final static String IsAutoLogon = "IsAutoLogon";
	/**
	 * The constant name drops a letter, but the stored key is spelled "IsRememberPassword".
	 */
	private final static String IsRemberPassword = "IsRememberPassword";
	private final static String IsRunBackgroud = "IsRunBackgroud";
	private final static String IsStartupRunning = "IsStartupRunning";
	private final static String CheckInFrequence = "CheckInFrequence";
	private final static String MapProvider = "MapProvider";
	private final static String MapShowStyle = "MapShowStyle";
	private final static String IsBoot = "IsBoot";
	private final static String LastSite = "LastSite";
	private final static String ChinaBorder = "ChinaBorder";
	private final static String HongKongBorder = "HongKongBorder";
	private final static String MacauBorder = "MacauBorder";
	private final static String IsShowGpsTip = "IsShowGpsTip";
	private final static String GeTuiClientID = "GeTuiClientID";
	private final static String HasLogon = "HasLogon";
	public static final String FIRST_TIME_LOGIN = "first_time_login";
	public static final String EVRALIX = "evralix";
	public static final String FAMILYSAFE = "familysafe";
	public static final String GROUP_ID_SOS = "group_id_sos";
	//http请求时间
	public static final int DEFAULT_HTTP_TIMEOUT = 1000 * 20;
	public static final int DEFAULT_SOCKET_TIMEOUT = 1000 * 30;
	//百度精度
	public final static int FINE_ACCURACY = 50;
	//地图类型
	public final static String CommonMap = "CommonMap";
	public final static String SatelliteMap = "Satellite";
	//地图提供者
	public final static String DefaultMapProvider = "Baidu";
	public final static String Google = "Google";
	public final static String Baidu = "Baidu";
	//警报周围类型
	public static final String AlertNearby = "AlertNearby";
	//警报Email
	public static final String AlertEmail = "AlertEmail";
	//警报APP
	public final static String AlertApp = "AlertApp";
	//警报短信
	public final static String AlertSMS = "AlertSMS";
	//百度查询请求
	public final static int BAIDU_REQUEST_TIMEOUT = 5000;
	//Nearby范围(米)
	public final static int BAIDU_NEARBY_SCOPE = 1000;
	/**
	 * These two bounds are counted in seconds, not milliseconds.
	 */
	public static final int BAIDU_MIN_NOITIFY_INTERNAL_SECONDS = 10;
	public static final int BAIDU_MAX_NOITIFY_INTERNAL_SECONDS = 60;
	public static final String BeVolunteer = "BeVolunteer";
	//周边场所
	public static final String Fire = "消防队";
	public static final String Hospital = "医院";
	public static final String Police = "派出所";
	//功能
	public static final String ShowPolice = "ShowPolice";
	public static final String ShowHospital = "ShowHospital";
	public static final String ShowFire = "ShowFire";
	//设置
	private static final int DefaultCheckInFrequence = 15;
	/**
	 * 获取配置
	 *
	 * @return {@link SharedPreferences SharedPreferences}
	 */
	public static SharedPreferences getConfig() {
		// Every accessor in the class reads and writes through this one preferences file, so the
		// App instance must exist before any of them is called.
		return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
	}
	/**
	 * 设置布尔值信息
	 *
	 * @param key   键
	 * @param value 值
	 */
	public static void setBoolean(String key, boolean value) {
		SharedPreferences config = getConfig();
		SharedPreferences.Editor editor = config.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously on the calling thread, and its boolean result is ignored
		// here.
		editor.commit();
	}
	/**
	 * 获取布尔值信息
	 *
	 * @param key
	 *            键
	 * @return 值
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		SharedPreferences config = getConfig();
		// The default is used only when the key is absent; a value saved under the same key with
		// another type makes SharedPreferences throw ClassCastException.
		boolean value = config.getBoolean(key, defaultValue);
		return value;
	}
	/**
	 * 设置字符串
	 *
	 * @param key   键
	 * @param value 值
	 */
	public static void setString(String key, String value) {
		SharedPreferences config = getConfig();
		SharedPreferences.Editor editor = config.edit();
		editor.putString(key, value);
		editor.commit();
	}
	/**
	 * 获取字符串
	 *
	 * @param key
	 *            键
	 * @return 值
	 */
	public static String getString(String key, String defaultValue) {
		SharedPreferences config = getConfig();
		String value = config.getString(key, defaultValue);
		return value;
	}
	/**
	 * 设置INT
	 *
	 * @param key
	 *            键
	 * @param value
	 *            值
	 */
	public static void setInt(String key, int value) {
		SharedPreferences config = getConfig();
		SharedPreferences.Editor editor = config.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	/**
	 * 获取INT
	 *
	 * @param key
	 *            键
	 * @return 值
	 */
	public static int getInt(String key, int defaultValue) {
		SharedPreferences config = getConfig();
		int value = config.getInt(key, defaultValue);
		return value;
	}
	/**
	 * Unlike the other typed helpers, this pair is non-static.
	 */
	public void setLong(String key, long value) {
		SharedPreferences config = getConfig();
		SharedPreferences.Editor editor = config.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	public long getLong(String key, long defaultValue) {
		SharedPreferences config = getConfig();
		long value = config.getLong(key, defaultValue);
		return value;
	}
	//获取配置好友
	public static List<FSUser> getUsers() {
		// The method never returns null; a missing or empty setting gives an empty list.
		List<FSUser> userList = new ArrayList<FSUser>();
		try {
			// The stored text has no enclosing brackets, for example
			// {"UserName":"a"},{"UserName":"b"}.
			String usersJson = getString(Users, null);
			if (!TextUtils.isEmpty(usersJson)) {
				// Wrapping it gives [{...},{...}], which parses as a two-element map list.
				usersJson = "[" + usersJson + "]";
				List<Map<String, String>> users = JsonParser.parseJsonToMapList(usersJson);
				for (Map<String, String> userMap : users) {
					FSUser user = new FSUser();
					// ObjectUtil copies the map entries onto the new FSUser.
					ObjectUtil.getObjectFromMap(user, userMap);
					userList.add(user);
				}
				return userList;
			}
		} catch (Exception e) {
			// On a parse or mapping failure the error is logged, and the users added before it are
			// still returned.
			Logger.ex(e);
		}
		return userList;
	}
	//增加一个用户
	public static void addUser(FSUser user) {
		// A null user leaves the stored list untouched.
		if (null!=user) {
			Logger.d("addUser : " + user.getUserName());
			String addUserName = user.getUserName();
			List<FSUser> currentusers = getUsers();
			// Removals go to this copy so that the loop over currentusers is not changed while it
			// iterates.
			List<FSUser> tempusers=new ArrayList<>();
			tempusers.addAll(currentusers);
			if (currentusers != null && currentusers.size() > 0) {
				for (FSUser us : currentusers) {
					// Names are matched ignoring case, and every entry with the same name is
					// dropped, not just the first.
					if (addUserName.equalsIgnoreCase(us.getUserName()))
						tempusers.remove(us);
				}
			}
			// The added user goes to index 0, so the list runs from most recently added to oldest.
			tempusers.add(0, user);
			// The whole list is serialized and saved again on each add.
			setUsers(tempusers);
		}
	}
	//设置配置好友
	public static void setUsers(List<FSUser> users) {
		StringBuilder builder = new StringBuilder();
		// A null or empty list stores an empty string, which getUsers reads back as an empty list.
		if (users != null) {
			int size = users.size();
			for (int i = 0; i < size; i++) {
				FSUser user = users.get(i);
				builder.append(convertUserToJson(user));
				// A comma goes only between entries, so three users give a,b,c with no trailing
				// comma.
				if (i < size - 1) {
					builder.append(",");
				}
			}
		}
		setString(Users, builder.toString());
	}
	/**
	 * Turns the user into a map with ObjectUtil, then into one JSON object string.
	 */
	private static String convertUserToJson(FSUser user) {
		Map<String, String> userMap = ObjectUtil.getMapFromObject(user);
		String userJson = JsonParser.convertMapToJson(userMap);
		return userJson;
	}
	/**
	 * 获取是否自动登录的配置。
	 *
	 * @return
	 */
	public boolean getAutoLogin() {
		// Defaults to true when the setting has never been saved.
		return getBoolean(IsAutoLogon, true);
	}
	/**
	 * 设置是否自动登录配置
	 *
	 * @param isAutoLogin
	 */
	public void setAutoLogin(boolean isAutoLogin) {
		setBoolean(IsAutoLogon, isAutoLogin);
	}
	/**
	 * 获取当前用户是否记住密码配置
	 *
	 * @return
	 */
	public static boolean getRememberPassword() {
		// Defaults to true.
		return getBoolean(IsRemberPassword, true);
	}
	/**
	 * 设置当前用户是否记住密码配置
	 *
	 * @param isRemberPassword
	 */
	public static void setRememberPassword(boolean isRemberPassword) {
		setBoolean(IsRemberPassword, isRemberPassword);
	}
	/**
	 * 获取是否签到频率  默认15分钟
	 *
	 * @return
	 */
	public static int getCheckInFrequence() {
		// Gives 15 when no frequency has been saved.
		return getInt(CheckInFrequence, DefaultCheckInFrequence);
	}
	/**
	 * 设置当前用户的签到频率配置
	 *
	 * @param checkInFrequence
	 */
	public static void setCheckInFrequence(int checkInFrequence) {
		setInt(CheckInFrequence, checkInFrequence);
	}
	public static boolean isGoogleMapProvider() {
		String map = getMapProvider();
		// Is true only for a saved value equal to "Google" ignoring case; an unset (null) provider
		// gives false.
		return !TextUtils.isEmpty(map) && Google.equalsIgnoreCase(map);
	}
	public static String getMapProvider() {
		return getString(MapProvider, null);
	}
	public static void setMapProvider(String mapProvider) {
		setString(MapProvider, mapProvider);
	}
	public static String getMapShowStyle() {
		// Falls back to CommonMap when no style is saved.
		return getString(MapShowStyle, CommonMap);
	}
	public static void setMapShowStyle(String mapShowStyle) {
		setString(MapShowStyle, mapShowStyle);
	}
	/**
	 * 设置告警短信.
	 *
	 */
	public void setAlertSMS(boolean isShow) {
		// Writes under the public AlertSMS key; this class has no matching getter.
		setBoolean(AlertSMS, isShow);
	}
	/**
	 * 设置是否后台运行的配置.
	 *
	 * @param isRunBackgroud
	 */
	public void setBackgroundRun(boolean isRunBackgroud) {
		setBoolean(IsRunBackgroud, isRunBackgroud);
	}
	/**
	 * 获取是否后台运行的配置
	 *
	 * @return
	 */
	public boolean getBackgroundRun() {
		// Defaults to true.
		return getBoolean(IsRunBackgroud, true);
	}
	/**
	 * 设置当前用户记住启动配置
	 *
	 * @param isStartupRunning
	 */
	public static void setStartupRunning(boolean isStartupRunning) {
		setBoolean(IsStartupRunning, isStartupRunning);
	}
	/**
	 * 获取当前用户是否是启动
	 *
	 * @return
	 */
	public static boolean getStartupRunning() {
		// Defaults to true.
		return getBoolean(IsStartupRunning, true);
	}
	/**
	 * 判断是否是Boot
	 * @param isBoot
	 */
	public void setIsBoot(boolean isBoot) {
		setBoolean(IsBoot, isBoot);
	}
	public static boolean getIsBoot() {
		// Defaults to false.
		return getBoolean(IsBoot, false);
	}
	/**
	 * 获取上次定位点位置
	 *
	 * @return
	 */
	public String getLastSite() {
		return getString(LastSite, null);
	}
	/**
	 * 设置上次定位点位置
	 *
	 * @param lastSite
	 */
	public void setLastSite(String lastSite) {
		setString(LastSite, lastSite);
	}
	/**
	 * 获取中国标记位置
	 *
	 * @return
	 */
	public static String getChinaBorder() {
		// This and the other border getters return null until a value has been saved.
		return getString(ChinaBorder, null);
	}
	/**
	 *  设置中国标记位置
	 * @param chinaBorder
	 */
	public static void setChinaBorder(String chinaBorder) {
		setString(ChinaBorder, chinaBorder);
	}
	/**
	 * 获取香港标记位置
	 * @return
	 */
	public static String getHongKongBorder() {
		return getString(HongKongBorder, null);
	}
	/**
	 * 设置香港标记位置
	 * @param hongkongBorder
	 */
	public static void setHongKongBorder(String hongkongBorder) {
		setString(HongKongBorder, hongkongBorder);
	}
	/**
	 * 获取澳门标记位置
	 * @return
	 */
	public static String getMacauBorder() {
		return getString(MacauBorder, null);
	}
	/**
	 * 设置澳门标记位置
	 * @param macauBorder
	 */
	public static void setMacauBorder(String macauBorder) {
		setString(MacauBorder, macauBorder);
	}
	/**
	 * 是否显示GPS提示
	 * @param isShowGpsTip
	 */
	public void setIsHideGpsTip(boolean isShowGpsTip) {
		// Although named for hiding, this stores its argument under the IsShowGpsTip key.
		setBoolean(IsShowGpsTip, isShowGpsTip);
	}
	public boolean getIsHideGpsTip() {
		// Reads the same IsShowGpsTip key, defaulting to false.
		return getBoolean(IsShowGpsTip, false);
	}
	/**
	 * 获取getui ClientId
	 * @return
	 */
	public static String getGeTuiClientId() {
		// Null until a client ID has been saved.
		return getString(GeTuiClientID, null);
	}
	/**
	 * 设置Getui ClientId.
	 * @param getuiClientId
	 */
	public static void setGeTuiClientId(String getuiClientId) {
		setString(GeTuiClientID, getuiClientId);
	}
	//标记是否登录
	public static void setHasLogon(boolean isLogon) {
		setBoolean(HasLogon, isLogon);
	}
	public static boolean getHasLogon() {
		// Defaults to false, so a fresh install counts as not logged on.
		return getBoolean(HasLogon, false);
	}
}
