/*
 * Routes incoming messages addressed to the current user into local storage and side effects, then
 * acknowledges them and refreshes the unread notification. dispatchMessages switches on message
 * type. Most types go through processMessage, which stores a message only if its id is not yet in
 * MessageTable. Alert types use processAlertMessage, and command messages may also record a
 * battery level or start and stop tracking. Tracking is bounded by stopTrackHandler, which turns
 * the track check-in scheduler off ten minutes after the last start. The static parse helpers
 * decode semicolon-separated fence content on their own, apart from dispatching.
 */
package com.evralix.familysafe.message;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.DevicePowerTable;
import com.evralix.familysafe.db.table.MessageTable;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSDevicePower;
import com.evralix.familysafe.model.FSFence;
import com.evralix.familysafe.model.FSMessage;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.JsonParser;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageManager {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static MessageManager manager;

	/**
	 * Handles the delayed what=0 message posted by startBeTracked, switching tracking check-ins
	 * off when the ten-minute window ends; stopBeTracked removes it to end tracking early. Built
	 * with the no-argument Handler constructor, so it binds to the looper of the thread that first
	 * creates the manager.
	 */
	Handler stopTrackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger.d("stopTrackHandler");
			CommonUtils.setCheckInSchedulerForTrack(false);
			super.handleMessage(msg);
		}
	};

	public static MessageManager getInstance() {
		if (manager == null) {
			manager = new MessageManager();
		}
		return manager;
	}

	private MessageManager() {
		initCacheMessage();
	}

	private void initCacheMessage() {
	}

	/**
	 * Each message for the current user is marked unread and received before it is handled;
	 * messages for other recipients are skipped but still go into the acknowledgement that
	 * sendReceived sends for the whole list. Null or empty input returns before any broadcast. The
	 * refresh broadcast follows every non-empty list, while the notification is refreshed only if
	 * some message set needShowNotification.
	 */
	public void dispatchMessages(Context cxt, List<FSMessage> msgList, boolean fromPush) {
		Logger.d("dispatch messages " + msgList);
		if (msgList == null || msgList.size() == 0) {
			return;
		}
		boolean needShowNotification = false;
		boolean containAlertMsg = false;
		for (FSMessage message : msgList) {
			// The recipient match ignores case.
			if (message.getToUserOrGroupId().equalsIgnoreCase(App.getCurrentUserId())) {
				message.setIsRead(false);
				message.setIsReceived(true);
			} else {
				continue;
			}
			int messageTypeId = message.getMessageType();
			// Cases fall through: FriendResponse broadcasts and then continues into the name
			// fix-up, and the name fix-up group continues into the FenceAlert case, so all of
			// these end in a store-if-new check.
			switch (messageTypeId) {
			case FSConst.MessageType_FriendResponse:
				// refresh the user list, then handle like the messages below
				Intent intent = new Intent("extra_action_refreshusers");
				cxt.sendBroadcast(intent);
			case FSConst.MessageType_RequestUser:
			case FSConst.MessageType_ResponseUser:
			case FSConst.MessageType_FriendRequest:
			case FSConst.MessageType_CheckInMessage:
			case FSConst.MessageType_SystemMessage:
				String fromFriendlyName = message.getFromFriendlyName();
				// A fixed sender-name substring is swapped for the localized
				// R.string.evralix_duoduo text before the message is stored.
				if (fromFriendlyName.contains("听风多多")) {
					String evralixNickname = cxt.getString(R.string.evralix_duoduo);
					String result = fromFriendlyName.replace("听风多多", evralixNickname);
					message.setFromFriendlyName(result);
				}
			case FSConst.MessageType_FenceAlert:
				if (processMessage(message)) {
					needShowNotification = true;
				}
				break;
			case FSConst.MessageType_CommandResponse:
				if (processMessage(message)) {
					needShowNotification = true;
				}
				break;
			case FSConst.MessageType_Command:
				Logger.v("dispatchMessages: " + message);
				String msgContent = message.getMessageContent();
				// Battery alerts are parsed only for polled messages; pushed alert commands skip
				// this block and are handled like other commands.
				if(msgContent.contains("alert") && !fromPush) {
					String percent = "";
					// Example: content x;{\"bat\":\"20\"} keeps the part after the first
					// semicolon, drops the backslashes to give {"bat":"20"}, and is wrapped as
					// [{"bat":"20"}] so JsonParser reads it as a list entry; percent becomes 20.
					msgContent = msgContent.substring(msgContent.indexOf(";") + 1);
					msgContent = msgContent.replace("\\", "");
					msgContent = "[" + msgContent + "]";
					Logger.v("DEVICE_ALERT msgContent: " + msgContent);
					Map<String, String> reValMap = JsonParser.parseJsonToMap(msgContent);
					Set<String> keys = reValMap.keySet();
					Iterator<String> it = keys.iterator();
					while (it.hasNext()) {
						String key = it.next();

						String value = reValMap.get(key);
						// The key match ignores case; if several keys match, the one iterated last
						// wins.
						if (key.equalsIgnoreCase("bat")) {
							percent = value;
						}
					}
					Logger.v("DEVICE_ALERT percent: " + percent);
					FSDevicePower mDevicePower = new FSDevicePower();
					mDevicePower.setFromUserId(message.getFromUserId());
					mDevicePower.setPercent(percent);
					// The reading is stored even when no notification follows.
					DevicePowerTable.insert(mDevicePower);
					int percentNum = 0;
					// A missing or non-numeric value leaves percentNum at 0, which is then skipped
					// like any level other than 10 or 20.
					try {
						percentNum = Integer.valueOf(percent);
					} catch (Exception e) {
					}
					// only battery levels of 10 and 20 are notified
					if ( !(10 == percentNum || 20 == percentNum) ) {
						// continue skips storing this message and leaves needShowNotification
						// unchanged for it.
						continue;
					}
				}
				// This is set before the duplicate check, so a command already in MessageTable
				// still triggers the notification refresh.
				needShowNotification = true;
				if (processMessage(message)) {
					// Tracking commands act only on first receipt, since processMessage returns
					// false for an id that is already stored.
					if ("tracestart".equalsIgnoreCase(message.getMessageContent())) {
						startBeTracked();
					} else if ("traceend".equalsIgnoreCase(message.getMessageContent())) {
						stopBeTracked();
					}
				}
				break;
			case FSConst.MessageType_AlertUser:
			case FSConst.MessageType_Alert_Nearby:
				// processAlertMessage returns true only for a new non-audio alert, so audio
				// updates neither notify nor raise the alert sound.
				if (processAlertMessage(message)) {
					needShowNotification = true;
					containAlertMsg = true;
				}
				break;
			}

		}
		sendReceived(cxt, msgList);
		CommonUtils.sendRefreshMessageBroadcast();
		if (needShowNotification) {
			NotificationController.getInstance(App.getInstance()).refreshNotification(containAlertMsg);
		}
	}

	/**
	 * Without the P_TRACKED permission nothing changes.
	 */
	private void startBeTracked() {
		if (CommonUtils.hasPermission(FSConst.P_TRACKED)) {
			// 10 minutes = 600000 ms, added to uptimeMillis because sendEmptyMessageAtTime
			// measures against that clock. A later tracestart removes the pending message first,
			// which restarts the window.
			long STOP_TRACK_AT_TIME = 60 * 10 * 1000;
			CommonUtils.setCheckInSchedulerForTrack(true);
			STOP_TRACK_AT_TIME += SystemClock.uptimeMillis();
			if (stopTrackHandler != null) {
				stopTrackHandler.removeMessages(0);
				stopTrackHandler.sendEmptyMessageAtTime(0, STOP_TRACK_AT_TIME);
			}
		}
	}

	/**
	 * Turns tracking off at once and cancels the pending timeout, so the handler does not call
	 * setCheckInSchedulerForTrack again.
	 */
	private void stopBeTracked() {
		CommonUtils.setCheckInSchedulerForTrack(false);
		if (stopTrackHandler != null) {
			stopTrackHandler.removeMessages(0);
		}
	}

	private static boolean isSameMessage(String messageId) {
		return MessageTable.isMessageExisted(messageId);
	}

	/**
	 * 检查这个消息是否已经存在，不存在就加入。
	 *
	 * @param message
	 */
	private boolean processMessage(FSMessage message) {
		// Returns true only when the id was absent and the message was added; null input returns
		// false.
		boolean isNewMessage = false;
		if (null == message) {
			return isNewMessage;
		}
		String messageId = message.getMessageId();
		if (!isSameMessage(messageId)) {
			MessageTable.addMessage(message);
			isNewMessage = true;
		}
		return isNewMessage;
	}

	private boolean processAlertMessage(FSMessage message) {
		boolean isNewMessage = false;
		if (null == message) {
			return isNewMessage;
		}
		String messageId = message.getMessageId();

		// An audio alert with an unseen id updates the stored alert through
		// modifyAlertMessageAudio instead of adding a row, and reports false; an audio alert whose
		// id already exists is ignored.
		if (message.isAudioAlertMsg()) {
			if (!isSameMessage(messageId)) {
				MessageTable.modifyAlertMessageAudio(message);
				isNewMessage = false;
			}
		} else if (!isSameMessage(messageId)) {
			MessageTable.addMessage(message);
			isNewMessage = true;
		}
		return isNewMessage;
	}

	/**
	 * Acknowledges the whole list to the server through FSService, including messages addressed to
	 * other users.
	 */
	private void sendReceived(Context cxt, List<FSMessage> msgList) {
		if (msgList == null || msgList.isEmpty()) {
			return;
		}
		FSService.sendMessageResponse(cxt, msgList, null);
	}

	/**
	 * Expects content shaped like flag;lat;lng;radius;address. Index 0 is not read, and lat, lng
	 * and radius are parsed as integers; for example 1;31000000;121000000;500;Home gives radius
	 * 500 and address Home. Empty content returns an FSFence with no fields set, while fewer than
	 * five parts or non-integer numbers throw.
	 */
	public static FSFence parseFenceMessage(Context context, FSMessage message) {
		Logger.d("parseMessageContent() content=" + message.getMessageContent());
		FSFence fence = new FSFence();
		if (!TextUtils.isEmpty(message.getMessageContent())) {
			String[] values = message.getMessageContent().split(";");
			fence.setUserId(App.getCurrentUserId());
			fence.setFriendId(message.getFromUserId());
			fence.setLat(Integer.valueOf(values[1]));
			fence.setLng(Integer.valueOf(values[2]));
			fence.setRadius(Integer.valueOf(values[3]));
			fence.setAddress(values[4]);
		}
		return fence;
	}

	/**
	 * Uses the same semicolon layout: a first field of "0" selects the exit text and any other
	 * value the enter text, with the address at index 4 on a second line. Empty content returns an
	 * empty string.
	 */
	public static String parseFenceAlertContent(Context context, String content) {
		Logger.d("parseMessageContent() content=" + content);
		String reVal = "";
		if (!TextUtils.isEmpty(content)) {
			String[] values = content.split(";");
			if (values[0].equalsIgnoreCase("0")) {
				reVal = context.getResources().getString(R.string.text_fence_fence_exit) + "\n" + values[4];
			} else {
				reVal = context.getResources().getString(R.string.text_fence_fence_enter) + "\n" + values[4];
			}

		}
		return reVal;
	}
}
