/*
 * Queues location check-ins as JSON tasks in a local table and uploads them one at a time on a
 * background thread. uploadCheckinData builds the request body with an empty ssid placeholder,
 * stores it through NetTaskTable and then calls sendData. sendData starts a worker only while the
 * idle flag is set and a network is present. The worker keeps selecting the next checkin task,
 * drops malformed records and records of another user, inserts the current session id, posts the
 * body and acts on the server's result code. All callers share the singleton and its idle and
 * firstCheckin flags.
 */
package com.evralix.familysafe.location;

import android.content.Intent;
import android.text.TextUtils;

import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.NetTaskTable;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.SystemHelper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetTaskManager {

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static NetTaskManager instance = null;
	/**
	 * Cleared before the worker thread starts and set again when it exits, so a sendData call made
	 * while a worker runs starts nothing.
	 */
	private  boolean idle = true;
	/**
	 * True until the first uploadCheckinData call on this instance.
	 */
	private boolean firstCheckin = true;
	private boolean isIdle() {
		return idle;
	}

	private void setIdle(boolean idle) {
		this.idle = idle;
	}
	
	private NetTaskManager(){
	}
	
	public static NetTaskManager getInstance(){
		if(instance == null){
			instance = new NetTaskManager();
		}
		return instance;
	}

	/**
	 * Returns true once the task is stored and sending has been triggered, whatever the later
	 * upload result. Returns false if building or inserting the task throws.
	 */
	public boolean uploadCheckinData(String provider, FSLocation fsLocation,String checkinMsg){
		try {
			boolean retVal = true;
			int cid = fsLocation.getCheckInTypeId();
			// the first check-in of this run is reported with type 3 instead of 1
			if(firstCheckin)
			{
				firstCheckin = false;
				if(FSConst.CheckInType_AutoCheckIn == cid)
					cid = FSConst.CheckInType_AutoCheckInFirst;
			}
			
			NetTask record = new NetTask();
			record.setUri(FSService.ServiceName.CheckInLocation.toString() + ".ashx");
			JSONObject params = new JSONObject();
			params.put("api", FSService.ServiceName.CheckInLocation.toString());
			params.put("uid", fsLocation.getUserId());
			// Left empty on purpose: sendData replaces the exact text "ssid":"" with the session
			// id at send time, so a stored record picks up whatever session is current when it is
			// sent.
			params.put("ssid", "");
			// The provider string decides which check-in source is sent as csid.
			if(provider.equalsIgnoreCase("BaiduV3.3") || provider.equalsIgnoreCase("Baidu.My"))
				params.put("csid", String.valueOf(FSConst.CheckInSource_BaiduSDK)); //百度
			else
				params.put("csid", String.valueOf(FSConst.CheckInSource_GoogleSDK)); //GOOGLE
			params.put("lat", String.valueOf(fsLocation.getOriginalLatitude()));
			params.put("lng", String.valueOf(fsLocation.getOriginalLongitude()));
			params.put("mid", String.valueOf(fsLocation.getMapTypeId()));
			params.put("cid", String.valueOf(cid));
			params.put("c",checkinMsg);
			params.put("add", fsLocation.getAddress());
			params.put("t",DateUtil.dateTimeToFullUtcString(fsLocation.getCheckInTime()));
			params.put("a", String.valueOf(fsLocation.getAccuracy()));
			
			JSONArray mArray = new JSONArray();
			mArray.put(params);
			// The body is an object keyed by the service name that wraps a one-element array of
			// the parameters, so the server reply is parsed the same way.
			String dataString = "{"+ "\""  + FSService.ServiceName.CheckInLocation.toString() + "\"" + ":" + mArray.toString() + "}";
			record.setData(dataString);
			record.setType(NetTask.NetTaskType.checkin);
			NetTaskTable.insert(record);
			sendData();
			return retVal;
		} catch (Exception e) {
			Logger.ex(e);
		}
		return false;
	}
	
	public void sendData(){
		if (isIdle()) {
			if (SystemHelper.hasNetwork(App.AppInstance)) {
				setIdle(false);
				new Thread() {
					public void run() {
						boolean next = true;
						while (next) {
							try {
								// A null result means nothing is pending, and the final break ends
								// the loop.
								NetTask record = NetTaskTable.select(NetTask.NetTaskType.checkin);
						
								if(record != null){
									// check
									if(TextUtils.isEmpty(record.getUri())
											|| TextUtils.isEmpty(record.getData())
											|| !isCurrentUser(record.getData())){
										Logger.w("send: drop invalid record " + record.getUri());
										NetTaskTable.delete(record);
										// Continue skips the break, so the next record is tried
										// right away.
										continue;
									}
										
									if(App.getCurrentUser() != null){
										// update sessionid
										String ssid = App.getSessionId();
										String ssidString = "\"ssid\":\"" + ssid + "\"";
										String recordssidString = "\"ssid\":\"\"";
										String recorddata = record.getData();
										// For example, with session id abc the stored text
										// "ssid":"" becomes "ssid":"abc". A record whose ssid was
										// already filled is left unchanged.
										recorddata = recorddata.replace(recordssidString, ssidString);
										record.setData(recorddata); 
										
										
										// 要发送的数据内容
										byte[] data = (recorddata).getBytes("UTF-8");

										byte[] response = HttpUtil.post(data);
										String resultString = new String(response,"UTF-8");
										Logger.v("@send: " + record.getUri() + " = " + (response!=null ? response.length + " bytes" : "null"));
										// Only the array under the last key of the reply is kept.
										// Element 0 carries res plus info or err, and any further
										// elements are gathered into resultStrings[1].
										JSONObject jObject = new JSONObject(resultString);
										String resultStrings[] = {"0","" };
										JSONArray resultjosonArray = new JSONArray();
										@SuppressWarnings("rawtypes")
										Iterator it = jObject.keys();
										while (it.hasNext()) {
											String keyString = (String) it.next();
											resultjosonArray = (JSONArray) jObject.get(keyString);
										}
										int arrayLength = resultjosonArray.length();
										if ( arrayLength > 0) {
												JSONObject resInfoObj =(JSONObject) resultjosonArray.get(0);
												int res = resInfoObj.getInt("res");
												if (1 == res) {
													resultStrings[0] = String.valueOf(resInfoObj.getInt("info"));
													if ( arrayLength > 1 ) {
														JSONArray result1Array = new JSONArray();
														for (int i = 1;i <arrayLength;i++) {
															result1Array.put(resultjosonArray.get(i));
														}
														resultStrings[1] = result1Array.toString();
													}
												}
												else {
													String err = resInfoObj.getString("err");
													if ("session".equalsIgnoreCase(err)) {
														resultStrings[0] = "s";
													}
												}
										}
										// The value is "0" by default, the info number when res is
										// 1, or "s" when err is session.
										String resInfo = resultStrings[0];
										// normal
										if("1".equalsIgnoreCase(resInfo)){
											Logger.v("1 excute...  ");
											// Success: the record is removed and the loop moves on
											// to the next one.
											NetTaskTable.delete(record);
										}
										
										// session下线
										else if ("s".equalsIgnoreCase(resInfo)) {
											Logger.v("s excute...  ");
											// The broadcast is followed by a throw, so the catch
											// logs it, the loop breaks and the record stays
											// queued.
											App.getInstance().sendBroadcast(new Intent("com.evralix.logonoff"));
											throw new Exception();
										}
										else if ("7".equalsIgnoreCase(resInfo)) {
											Logger.v("7 excute...  ");
											// Result "7" removes the record and ends the loop.
											next = false;
											NetTaskTable.delete(record);
										}
										// unknow
										else {
											// Any other code keeps the record for a later sendData
											// call and ends the loop.
											next = false;
										}
										// With next still true this fetches the next record;
										// otherwise the while condition exits.
										continue;
									}
									else{
										// With no current user the code falls through to the
										// break, and the record is kept.
										Logger.w("send: current user is null ");
									}
								}
							} catch (Exception e) {
								Logger.ex(e);
							}
							break;
						}
						// Reached on every way out of the loop, so a later sendData can start a
						// new worker.
						setIdle(true);
					}
				}.start();
			}
		}
	}
	
	/**
	 * Takes the 36 characters that follow the 7-character text "uid":", that is substring(pos+7,
	 * pos+43), and compares them case-insensitively with the current user id.
	 */
	private boolean isCurrentUser(String data){
		boolean isSame = false;
		String uidString = "\"uid\":\"";
		int pos = data.indexOf(uidString);
		String uid = data.substring(pos+7, pos+43);
		if(!TextUtils.isEmpty(uid))
			isSame = uid.equalsIgnoreCase(App.getCurrentUserId());
		return isSame;
	}
}
