/*
 * Builds and posts one unread-messages notification from per-type counts in MessageTable.
 * refreshNotification groups the stored counts into five categories, writes a summary line and
 * passes it to showNotification. showNotification fills a custom RemoteViews layout, points the
 * tap at MessageMainActivity and posts under one fixed id, so each call replaces the previous
 * notification. The NotificationManager sits in a static field set by the constructor, which the
 * static cancel method also relies on.
 */
package com.evralix.familysafe.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.evralix.familysafe.R;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.MessageTable;
import com.evralix.familysafe.utils.DateUtil;

import java.util.Date;

public class NotificationController {
	private static int NOTIFICATION_CHATMESSAGEID = 1;
	private static int NOTIFICATION_MESSAGEID = 2;

	/**
	 * Static and assigned only in the constructor, so cancleNotificationById needs an instance to
	 * have been created first.
	 */
	private static NotificationManager mManager;
	private Context mContext;
	/**
	 * 通知
	 */
	private Notification notification;
	/**
	 * 通知ICON
	 */
	private int ICON = R.drawable.icon_small;
	private int NOTIFICATION_DEFAULTS = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
	long[] vibrate = new long[] { 0, 100, 200, 300 };
	private int AUDIOSTREAMTYPE = -1;
	private int mNotificationId = 0;
	private int mNotificationCount = 0;
	
	private static NotificationController instance;
	/**
	 * The constructor also becomes the shared instance, so a later direct construction replaces
	 * what getInstance returns.
	 */
	public NotificationController(Context context) {
		mContext = context;
		mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		initNotification();
		instance = this;
	}
	
	public static NotificationController getInstance(Context context){
		if(instance == null){
			instance = new NotificationController(context);
		}
		return instance;
	}

	private void initNotification() {
		notification.icon = ICON;
		notification.defaults = NOTIFICATION_DEFAULTS;
		notification.vibrate = vibrate;
		notification.audioStreamType = AUDIOSTREAMTYPE;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
	}
	
	/**
	 * containAlertMsg only picks the sound. The counts are always reread from the table, so the
	 * text covers all stored messages of these types and not just the latest batch. Nothing is
	 * posted when every count is zero.
	 */
	public void refreshNotification(boolean containAlertMsg) {
		int msgNumAlert = MessageTable.getMessageNumByType(FSConst.MessageType_AlertUser) + MessageTable.getMessageNumByType(FSConst.MessageType_Alert_Nearby);
		int msgNumSystem = MessageTable.getMessageNumByType(FSConst.MessageType_SystemMessage) + 
				MessageTable.getMessageNumByType(FSConst.MessageType_CommandResponse) + 
				MessageTable.getMessageNumByType(FSConst.MessageType_Command) + 
				MessageTable.getMessageNumByType(FSConst.MessageType_FenceAlert);
		int msgNumFriendInvite = MessageTable.getMessageNumByType(FSConst.MessageType_FriendRequest) + 
				MessageTable.getMessageNumByType(FSConst.MessageType_FriendResponse);
		int msgNumFriendsLocation = MessageTable.getMessageNumByType(FSConst.MessageType_RequestUser) + 
				MessageTable.getMessageNumByType(FSConst.MessageType_ResponseUser);
		int msgNumCheckIn = MessageTable.getMessageNumByType(FSConst.MessageType_CheckInMessage);
		int sum = msgNumFriendInvite +
				msgNumFriendsLocation +
				msgNumAlert +
				msgNumSystem +
				msgNumCheckIn;
		if (sum > 0) {
			// Example: 2 alerts and 1 system message give the help label with 2, two spaces, then
			// the system label with 1. The friend-invite entry ends in a newline, so the location
			// and check-in counts start a second line.
			StringBuffer ticketTextSB = new StringBuffer("");
			if (msgNumAlert > 0) {
				ticketTextSB.append(mContext.getString(R.string.message_help) + ": " + msgNumAlert + "  ");
			}
			if (msgNumSystem > 0) {
				ticketTextSB.append(mContext.getString(R.string.message_system) + ": " + msgNumSystem + "  ");
			}
			if (msgNumFriendInvite > 0) {
				ticketTextSB.append(mContext.getString(R.string.message_friend_invite) + ": " + msgNumFriendInvite + "\n");
			}
			if (msgNumFriendsLocation > 0) {
				ticketTextSB.append(mContext.getString(R.string.message_friend_location) + ": " + msgNumFriendsLocation + "  ");
			}
			if (msgNumCheckIn > 0) {
				ticketTextSB.append(mContext.getString(R.string.message_location_request) + ": " + msgNumCheckIn );
			}
			showNotification(ticketTextSB.toString(), containAlertMsg);
		}
	}
	
	/**
	 * 
	 * @param ticketText
	 *            消息记录
	 * @param containAlertMsg
	 *            是否包含求助消息
	 */
	public void showNotification(String ticketText, boolean containAlertMsg) {
		// Builds a fresh Notification on each call, replacing the one set up by initNotification,
		// so only the fields set here apply.
		RemoteViews mContentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_message);
		Intent notificationIntent = null;
		String title = "";
		long when = System.currentTimeMillis();
		int icon = R.drawable.icon_small;
		title = mContext.getString(R.string.notification_message_unread);
		// The timestamp is set ten seconds ahead of now.
		when = when + 10000;
		notification = new Notification(icon, title, when);
		
		mContentView.setImageViewResource(R.id.message_notification_icon, icon);
		mContentView.setTextViewText(R.id.message_notification_time, DateUtil.getHHMMString(new Date()));
		mContentView.setTextViewText(R.id.message_notification_content, ticketText);
		notification.contentView = mContentView;
		
		notificationIntent = new Intent(mContext, MessageMainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// A unique action on each call makes this intent differ from earlier ones, so
		// PendingIntent.getActivity does not match an older entry; FLAG_UPDATE_CURRENT applies if
		// it does. mNotificationId stays 0, so the request code is always 0.
		notificationIntent.setAction(String.valueOf(System.currentTimeMillis()));
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, mNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		notification.iconLevel = 1;
		notification.ledARGB = 0xffec6c0f;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		// The LED blinks amber, 300 ms on and 1000 ms off; auto-cancel removes the notification
		// when it is tapped.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
		// Help alerts swap in the bundled help_msg sound and a short vibration pattern.
		if (containAlertMsg) {
			Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.help_msg);
			notification.sound = uri;
			notification.vibrate = new long[] { 0, 100, 200, 300 };
		}
		// The fixed id 2 means a new post replaces the one on screen rather than stacking.
		mManager.notify(NOTIFICATION_MESSAGEID, notification);
	}

	/**
	 * cancel all notification
	 */
	public void cancleAllNotification() {
		// Removes every notification this app has posted, not only the one from this class.
		mManager.cancelAll();
	}

	/**
	 * cancel notification by id
	 * 
	 * @param nofifyId
	 */
	public static void cancleNotificationById(int nofifyId) {
		mManager.cancel(nofifyId);
	}
}
