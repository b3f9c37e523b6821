/*
 * Binds a list of FSMessage records to alert-message rows and handles the actions taken from those
 * rows. getView builds each row from shared fields (portrait, name, time, read flag, address) and
 * then changes it by message type. Location requests and friend requests get agree and refuse
 * buttons whose tags carry the message. One click listener sends portrait, agree and refuse clicks
 * to methods that call FSService. On a success code those methods mark the message read through
 * setMessageRead, which saves it and redraws the list. Location results reach the UI thread
 * through runOnUiThread, so the context must be an Activity.
 */
package com.evralix.familysafe.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.activity.DeviceControlActivity;
import com.evralix.familysafe.activity.UserInfoActivity;
import com.evralix.familysafe.bislogic.DeviceHelper;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.bislogic.ImageManager;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.GroupFriendTable;
import com.evralix.familysafe.db.table.MessageTable;
import com.evralix.familysafe.location.MyLocationListener;
import com.evralix.familysafe.location.MyLocationManager;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSMessage;
import com.evralix.familysafe.model.MyLocation;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

	/**
	 * Holds the very list passed to the constructor, since it is assigned and not copied. getData
	 * therefore hands callers the same list the adapter draws from.
	 */
	private List<FSMessage> messages = new ArrayList<FSMessage>();
	private LayoutInflater mInflater;
	private Context mContext;

	public MessageAdapter(Context context, List<FSMessage> msgs) {
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		this.messages = msgs;
	}

	public List<FSMessage> getData() {
		return this.messages;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows instead of failing.
		return messages != null ? messages.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// A null list yields null, but an out-of-range position still throws from List.get.
		return messages != null ? messages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row slot, not the message.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Every call inflates a new row and ignores convertView, so nothing set for an earlier
		// message can carry over into this row. It also means every view lookup below repeats on
		// each bind.
		convertView = mInflater.inflate(R.layout.list_item_alert_message, null);

		ImageView readFlagIV = (ImageView) convertView
				.findViewById(R.id.img_alertmessage_item_flag);
		TextView msgTypeTV = (TextView) convertView
				.findViewById(R.id.tv_message_item_type);
		ImageView headImage = (ImageView) convertView
				.findViewById(R.id.img_alertmessage_item_headimage);
		TextView nameText = (TextView) convertView
				.findViewById(R.id.tv_alertmessage_item_name);

		TextView addressText = (TextView) convertView
				.findViewById(R.id.tv_alertmessage_item_address);
		TextView dateText = (TextView) convertView
				.findViewById(R.id.tv_alertmessage_item_datetext);
		TextView contentText = (TextView) convertView
				.findViewById(R.id.tv_alertmessage_item_content);
		ImageView arrowImage = (ImageView) convertView
				.findViewById(R.id.img_alertmessage_item_arrow);
		LinearLayout msgAgreeLL = (LinearLayout) convertView.findViewById(R.id.msg_agree_layout);
		Button agreeButton = (Button) convertView
				.findViewById(R.id.message_item_agree_button);
		Button refuseButton = (Button) convertView
				.findViewById(R.id.message_item_refuse_button);
		TextView navigatingTV = (TextView) convertView
				.findViewById(R.id.tv_locating);
		View bottomFL = convertView.findViewById(R.id.msg_bottom_layout);

		FSMessage message = messages.get(position);

		if (message != null) {

			// A portrait load starts only for a non-empty id; otherwise the layout's default image
			// stays.
			if (!TextUtils.isEmpty(message.getFromPortraitId()))
				ImageManager.loadBitmap(message.getFromPortraitId(), headImage);

			// The portrait carries its message as the plain tag, so the click handler can find the
			// sender.
			headImage.setTag(message);
			headImage.setOnClickListener(mOnClickListener);

			nameText.setText(message.getFromFriendlyName());
			dateText.setText(DateUtil.dateTimeNoSecToString(message
					.getSendTime()));

			// INVISIBLE, unlike GONE, keeps the flag's space, so rows line up whether or not they
			// are read.
			if (!message.getIsRead()) {
				readFlagIV.setVisibility(View.VISIBLE);
			} else {
				readFlagIV.setVisibility(View.INVISIBLE);
			}

			String address = message.getAddress();

			// A missing address may arrive as null, as empty, or as the text "null" in any letter
			// case. All three show the placeholder string.
			if (address == null || TextUtils.isEmpty(address)|| address.equalsIgnoreCase("null")) {
				addressText.setText(R.string.text_address_null);
			} else {
				addressText.setText(address);
			}

			int msgType = message.getMessageType();

			String msgContent = message.getMessageContent();

			// Each case sets its own label and content. A type with no case keeps the layout's
			// defaults apart from the fields set above.
			switch (msgType) {
			case FSConst.MessageType_RequestUser:// 位置请求
				contentText
						.setText(mContext
								.getString(R.string.text_notificationcontroller_title_tips_requestuser));
				msgTypeTV.setText(R.string.message_location_request);
				addressText.setVisibility(View.GONE);
				arrowImage.setVisibility(View.GONE);
				msgAgreeLL.setVisibility(View.VISIBLE);
				
				// An unread request starts a location lookup that later stores the fix on the
				// agree button and shows it. The message goes under tag_message because the same
				// button also holds the fix under tag_location.
				if (!message.getIsRead()) {
					getLocation(agreeButton, navigatingTV);
					refuseButton.setVisibility(View.VISIBLE);
					
					agreeButton.setTag(R.id.tag_message, message);
					agreeButton.setOnClickListener(mOnClickListener);
					refuseButton.setTag(message);
					refuseButton.setOnClickListener(mOnClickListener);
				}
				else {
					// A handled request turns agree into a grey, background-less "processed"
					// label, and the refuse option is hidden.
					navigatingTV.setVisibility(View.INVISIBLE);
					refuseButton.setVisibility(View.INVISIBLE);
					agreeButton.setVisibility(View.VISIBLE);
					agreeButton.setBackgroundResource(0);
					agreeButton.setText(R.string.processed);
					agreeButton.setTextColor(Color.GRAY);
				}
				break;
			case FSConst.MessageType_AlertUser://求助
				msgTypeTV.setText(R.string.message_help);
				if (TextUtils.isEmpty(msgContent)) {
					msgContent = mContext.getString(R.string.text_showalertmessage_tip);
				}
				
				// An audio message gets the localized audio word in brackets before its text. For
				// example, if that string reads "Audio", the content "Help" becomes "[Audio]Help".
				if (CommonUtils.isNotDefaultAudio(message.getAudioId())) {
					msgContent = "[" + mContext.getString(R.string.audio) + "]" + msgContent;
				}
				
				contentText.setText(msgContent);
				break;
			case FSConst.MessageType_ResponseUser://Requester得到位置
				msgTypeTV.setText(R.string.message_friend_location);
				contentText
						.setText(mContext
								.getString(R.string.text_notificationcontroller_title_tips_responseuser));
				break;
			case FSConst.MessageType_FriendRequest://好友请求
				msgTypeTV.setText(R.string.message_friend_invite);
				addressText.setVisibility(View.GONE);
				arrowImage.setVisibility(View.GONE);
				msgAgreeLL.setVisibility(View.VISIBLE);
				navigatingTV.setVisibility(View.INVISIBLE);
				agreeButton.setVisibility(View.VISIBLE);
				
				// Applies the same read and unread button rules as the location-request case, but
				// without a location lookup.
				initButtonByMsg(message, agreeButton, refuseButton);
				
				String displayText = mContext
						.getString(R.string.add_friend_request);
				
				String functionalPhoneUserText = mContext.getString(R.string.text_friendinvite_requestinfo_phone);
				
				// The content is read as semicolon-separated records, and its first record as
				// pipe-separated fields. Only exactly three fields switch to the phone-user text,
				// which uses the third field as the name. For example, "a|b|Mum;x" gives the
				// fields a, b and Mum, so Mum fills the format. "a|b" keeps the generic request
				// text.
				String[] contentId = msgContent.split(";");
				if (contentId.length > 0) {
					String[] contentIds = contentId[0].split("\\|");

					if (contentIds.length == 3) {
						String functionalPhoneUserName = contentIds[2];
						displayText = String.format(functionalPhoneUserText, functionalPhoneUserName);
					}
				}

				contentText.setText(displayText);
				
				break;
			case FSConst.MessageType_FriendResponse://Allow to be a friend
				contentText
						.setText(mContext
								.getString(R.string.text_showfriendmessage_item_reply_agreed));
				msgTypeTV.setText(R.string.message_friend_response);
				addressText.setVisibility(View.GONE);
				arrowImage.setVisibility(View.GONE);
				break;
			case FSConst.MessageType_CheckInMessage:// QiandaoDemand
				msgTypeTV.setText(R.string.message_friend_location);
				contentText
						.setText(mContext
								.getString(R.string.text_notificationcontroller_title_checkin));
				break;
			case FSConst.MessageType_SystemMessage:
			case FSConst.MessageType_Command:
			case FSConst.MessageType_CommandResponse:
				// System and command messages hide the bottom area and the arrow. DeviceHelper
				// turns their raw content into display text.
				bottomFL.setVisibility(View.GONE);
				arrowImage.setVisibility(View.GONE);
				msgTypeTV.setText(R.string.message_system);
				contentText.setText(DeviceHelper.parseMessageContent(mContext, msgContent));
				addressText.setVisibility(View.GONE);
				break;
			case FSConst.MessageType_FenceAlert:
				msgTypeTV.setText(R.string.message_system);
				contentText.setText(DeviceHelper.parseFenceAlertContent(mContext, msgContent));
				addressText.setVisibility(View.GONE);
				break;
			case FSConst.MessageType_Alert_Nearby:
				msgTypeTV.setText(R.string.message_help_nearby);
				
				if (TextUtils.isEmpty(msgContent)) {
					msgContent = mContext.getString(R.string.text_showalertmessage_tip);
				}
				
				if (CommonUtils.isNotDefaultAudio(message.getAudioId())) {
					msgContent = "[" + mContext.getString(R.string.audio) + "]" + msgContent;
				}
				
				contentText.setText(msgContent);
				break;
			}
		}

		return convertView;
	}

	/**
	 * Unread rows get live agree and refuse buttons, each tagged with the message. Read rows hide
	 * refuse and turn agree into a grey "processed" label. The unread branch leaves agree's look
	 * to the layout, and the caller has already made it visible.
	 */
	private void initButtonByMsg(FSMessage message, Button agreeButton, Button refuseButton) {
		if (!message.getIsRead()) {
			refuseButton.setVisibility(View.VISIBLE);
			
			agreeButton.setTag(R.id.tag_message, message);
			agreeButton.setOnClickListener(mOnClickListener);
			refuseButton.setTag(message);
			refuseButton.setOnClickListener(mOnClickListener);
		}
		else {
			refuseButton.setVisibility(View.INVISIBLE);
			agreeButton.setBackgroundResource(0);
			agreeButton.setText(R.string.processed);
			agreeButton.setTextColor(Color.GRAY);
		}
	}

	/**
	 * One listener serves every row and holds no per-row state; each click reads what it needs
	 * from view tags. For a location request, agree also reads the fix under tag_location, which
	 * getTag returns as null until getLocation's lookup has succeeded for that row.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_alertmessage_item_headimage:
				clickOnPortrait((FSMessage) v.getTag());
				break;
			case R.id.message_item_agree_button:
				FSMessage message = (FSMessage) v
						.getTag(R.id.tag_message);
				if (message != null) {
					int msgType = message.getMessageType();
					if (FSConst.MessageType_RequestUser == msgType) {
						MyLocation location = (MyLocation) v
								.getTag(R.id.tag_location);

						sendLocationTask(message, location);
					} else if (FSConst.MessageType_FriendRequest == msgType) {
						agreeApply(message);
					}
				}
				break;
			case R.id.message_item_refuse_button:
				refuseApply((FSMessage) v.getTag());
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Accepts the sender's friend request, passing the stored sos group id (empty if none is
	 * configured) and a null argument. Return values 1 through 4 all count as success: they show a
	 * toast, mark the message read and broadcast the "extra_action_refreshusers" action. Any other
	 * value shows the error text followed by the number; for example, 7 shows the error string
	 * followed by 7.
	 */
	private void agreeApply(final FSMessage message) {
		String fid = message.getFromUserId();
		String mid = message.getMessageId();
		String sosGroupId = Configuration.getString(
				"group_id_sos", "");

		FSService.agreeFriendRequest(mContext, fid, mid, sosGroupId, null,
				new HttpResultCallback(mContext) {

					@Override
					public void notifyResult(int msgCode,
							String[] resultStringArray) {
						// The base handler runs first for every result, and only msgCode 0 is
						// inspected further here.
						super.notifyResult(msgCode, resultStringArray);

						if (msgCode == 0) {
							int result = FSService
									.getReturnValue(resultStringArray);
							switch (result) {
							case 1:
							case 2:
							case 3:
							case 4:
								CommonUtils
										.showToast(
												mContext,
												mContext.getString(R.string.text_friendinvite_invitesuccess));
								setMessageRead(message);

								Intent intent = new Intent(
										"extra_action_refreshusers");
								mContext.sendBroadcast(intent);
								break;
							default:
								CommonUtils.showToast(mContext,
										mContext.getString(R.string.unkown_error)
												+ result);
								break;
							}
						}

					}

				});
	}

	/**
	 * Sends the fix in answer to a location request. Only return value 1 marks the message read,
	 * so after any other value the row keeps its agree and refuse buttons.
	 */
	private void sendLocationTask(final FSMessage message,
			final MyLocation location) {
		FSService.SendResponseToUser(mContext, message, location,
				new HttpResultCallback(mContext) {

					@Override
					public void notifyResult(int msgCode,
							String[] resultStringArray) {
						super.notifyResult(msgCode, resultStringArray);

						if (msgCode == 0) {
							int result = FSService
									.getReturnValue(resultStringArray);
							switch (result) {
							case 1:
								setMessageRead(message);
								break;
							default:
								CommonUtils.showToast(mContext,
										mContext.getString(R.string.unkown_error)
												+ result);
								break;
							}
						}

					}

				});
	}

	/**
	 * Gets a fresh location and, on code 1, sends it through sendLocationTask on the UI thread.
	 * Code 2 shows a no-location toast, and other codes do nothing. Casting the context to
	 * Activity throws if the adapter was built with any other kind of Context.
	 */
	private void SendLocationResponseToUser(final FSMessage message) {
		MyLocationManager.getInstance().initialize(mContext);
		MyLocationManager
				.getInstance()
				.requireLocation(new MyLocationListener(){

					@Override
					public void notify(int msgCode, final MyLocation mLocation) {
						switch (msgCode) {
						case 1:
							((Activity) mContext).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									sendLocationTask(message, mLocation);
								}

							});
							break;
						case 2:
							((Activity) mContext).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									CommonUtils.showToast(mContext,
											R.string.text_nolocation);
								}

							});
							break;
						default:
							break;
						}	
						
					}
					
				});
	}
	
	/**
	 * Starts an asynchronous location lookup tied to one row's agree button and progress text. On
	 * code 1 the fix is stored on the button under tag_location, the button is shown and the
	 * progress text is hidden. On code 2 a toast reports that there is no location, and this
	 * method leaves the button's visibility unchanged.
	 */
	private MyLocation getLocation(final Button button, final TextView tv) {
		MyLocationManager.getInstance().initialize(mContext);
		final MyLocation[] locations = { null };
		MyLocationManager
				.getInstance()
				.requireLocation(new MyLocationListener() {

					@Override
					public void notify(int msgCode, final MyLocation mLocation) {
						switch (msgCode) {
						case 1:
							((Activity) mContext).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									button.setTag(R.id.tag_location, mLocation);
									button.setVisibility(View.VISIBLE);
									tv.setVisibility(View.INVISIBLE);
								}

							});
							break;
						case 2:
							((Activity) mContext).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									CommonUtils.showToast(mContext,
											R.string.text_nolocation);
								}

							});
							break;
						default:
							break;
						}

					}

				});

		return locations[0];
	}

	/**
	 * Refusing a location request only marks it read locally, with no network call. Refusing a
	 * friend request calls the service and marks the message read only when it returns 1. A null
	 * tag is ignored.
	 */
	private void refuseApply(final FSMessage message) {
		if (message != null) {
			int msgType = message.getMessageType();
			String fid = message.getFromUserId();
			String mid = message.getMessageId();
			if (FSConst.MessageType_RequestUser == msgType) {
				setMessageRead(message);
			} else if (FSConst.MessageType_FriendRequest == msgType) {
				FSService.refuseFriendRequest(mContext, fid, mid,
						new HttpResultCallback(mContext) {

							@Override
							public void notifyResult(int msgCode,
									String[] resultStringArray) {
								super.notifyResult(msgCode, resultStringArray);

								if (msgCode == 0) {
									int result = FSService
											.getReturnValue(resultStringArray);
									switch (result) {
									case 1:
										CommonUtils
												.showToast(
														mContext,
														mContext.getString(R.string.text_friendinvite_refuserequest));
										setMessageRead(message);
										break;
									default:
										CommonUtils.showToast(
												mContext,
												mContext.getString(R.string.unkown_error)
														+ result);
										break;
									}
								}

							}

						});
			}
		}
	}

	/**
	 * Changes the message in place, saves it to MessageTable, then redraws. Because getView
	 * rebuilds each row from the read flag, the row switches to its processed look.
	 */
	private void setMessageRead(FSMessage message) {
		if (message != null) {
			message.setIsRead(true);
			MessageTable.modifyMessage(message);
			notifyDataSetChanged();
		}
	}

	/**
	 * Opens a page only when the sender is a known group friend; for an unknown sender, nothing
	 * happens. Functional and Android-device platforms open DeviceControlActivity. Any other
	 * platform opens UserInfoActivity with isFuncFriend set to false. Both receive the friend as
	 * the "GroupFriend" extra.
	 */
	private void clickOnPortrait(FSMessage message) {
		if (message != null) {
			int type = message.getMessageType();
			String fromId = message.getFromUserId();
			String messageId = message.getMessageId();

			FSGroupFriend mGroupFriend = GroupFriendTable
					.getGroupFriendByID(fromId);
			if (mGroupFriend != null) {
				Intent intent = null;

				if (mGroupFriend.getPlatformTypeId() != FSConst.PlatformType_Functional
						&& mGroupFriend.getPlatformTypeId() != FSConst.PlatformType_AndroidDevice) {
					intent = new Intent(mContext,
							UserInfoActivity.class);
					intent.putExtra("isFuncFriend", false);
				} else {
					intent = new Intent(mContext,
							DeviceControlActivity.class);
				}

				intent.putExtra("GroupFriend", mGroupFriend);
				mContext.startActivity(intent);
			}
		}
	}

	static class ViewHolder {
		private ImageView readFlagIV;
		public ImageView headImage;
		public TextView nameText;
		public TextView addressText;
		public TextView dateText;
		public TextView contentText;
		public TextView navigatingTV;
		public ImageView arrowImage;
		public TextView msgTypeTV;
		public Button agreeButton;
		public Button refuseButton;
		private LinearLayout msgAgreeLL;
	}
}
