/*
 * Builds the map info-window for a friend's current location and handles taps on it. The
 * constructor inflates the balloon layout in initView, then setBalloonData fills it from
 * mGroupFriend.getCurLocation(); that order is required because setBalloonData writes into the
 * views initView looks up. For a non-default functional-platform friend with a location, initUser
 * resolves the mobile number from the local user table or, failing that, from an FSService request
 * whose callback caches the user and sets mobile later. onClick dispatches on the tapped view's id
 * to open user info, device control, track or fence screens, request a location update, or call
 * the stored mobile.
 */
package com.evralix.familysafe.map.baidu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.activity.DeviceControlActivity;
import com.evralix.familysafe.activity.FenceListActivity;
import com.evralix.familysafe.activity.TrackActivity;
import com.evralix.familysafe.activity.UserInfoActivity;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.bislogic.ImageManager;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.FSUserTable;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.utils.ValidateUtil;
import com.evralix.familysafe.view.BatteryView;

/**
 * 创建用户InfoWindow元素,并处理其上的点击事件
 */
public class AMapUserInfoWindowView implements View.OnClickListener {
	private Context context = null;
	private View infoWindow = null;
	
	private ImageView imgPortrait;
	/**
	 * Set by initUser, either at once from the local table or later in the network callback, and
	 * set to "" for other platforms; the btn_remote_voice case places no call while it is null or
	 * empty.
	 */
	private String mobile;
	
	/**
	 * Gates the battery indicator, which is further limited to functional-platform friends of
	 * device type 9 or 7.
	 */
	private boolean showBattery;
	private TextView tvCheckinDate, tvAccuracy;
	
	private TextView tvNickName, tvAddress;
	private BatteryView powerPercentIv;
	private TextView tvHumi, tvTemp;
	
	/** 普通显示用户友好名称 */
	private String nickName;
	/** GroupFriend对象 */
	private FSGroupFriend mGroupFriend = new FSGroupFriend();
	
	/**
	 * 构造自定义InfoWindow
	 * 
	 * @param mContext
	 *            上下文
	 * @param friend
	 *            要显示的好友
	 * @param showBattery
	 *            是否显示设备电量
	 */
	public AMapUserInfoWindowView(Context mContext, FSGroupFriend friend, boolean showBattery) {
		this.context = mContext;
		this.mGroupFriend = friend;
		// Fields must be assigned before initView and setBalloonData run, since both read them.
		this.showBattery = showBattery;
		//初始化视图
		initView();
		//设置Balloon对应的值
		setBalloonData();
	}
	
	public View getView() {
		return infoWindow;
	}

	/**
	 * 初始化InfoWindow上的布局
	 */
	private void initView() {
	    //自定义InfoWindow
        infoWindow = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.balloon_overlay_userinfo, null);
        // Every view lookup and the click registration happen only when inflation returned a view.
        if(infoWindow!=null){
        	this.tvHumi = (TextView)infoWindow.findViewById(R.id.humiTV);
        	this.tvTemp = (TextView)infoWindow.findViewById(R.id.tempTV);
        	
        	tvNickName = (TextView)infoWindow.findViewById(R.id.balloon_item_title);
        	tvAddress = (TextView)infoWindow.findViewById(R.id.balloon_item_snippet);
    		tvCheckinDate 	= (TextView)infoWindow.findViewById(R.id.balloon_item_date);
    		tvAccuracy 		= (TextView)infoWindow.findViewById(R.id.tv_balloon_item_accuracy);

			imgPortrait = (ImageView)infoWindow.findViewById(R.id.balloon_item_image);
			
        	this.powerPercentIv = (BatteryView) infoWindow.findViewById(R.id.device_power_percent);
    		
        	// initView registers this listener only on the portrait image.
        	imgPortrait.setOnClickListener(this);
        	
        }
        
	}
	/**
	 * Fills the views from the friend's current location. Platform 5 adds sensor and battery data.
	 * When the location is null, the sensor rows, battery level, address, accuracy and time are
	 * skipped and the else branch hides accuracy and date.
	 */
	public void setBalloonData(){
		// Local snapshot of the current location; it may be null, and the null checks below use it
		// while the humidity and temperature values are re-read through getCurLocation.
		FSLocation mLocation = mGroupFriend.getCurLocation();
			if(mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional){
			
				// Same thresholds as the history window: humidity below 0 or temperature below
				// -299 leaves the unknown text in place.
				if(mGroupFriend.getDeviceTypeId() == 9 && mLocation != null){
					double humiD =mGroupFriend.getCurLocation().getHumi();
					double tempD = mGroupFriend.getCurLocation().getTemp();
					String humi = context.getString(R.string.text_time_unknown);
					String temp = context.getString(R.string.text_time_unknown);
					humi = humiD < 0 ? humi : String.valueOf(humiD);
					temp = tempD < -299 ? temp :String.valueOf(tempD);
					if (!TextUtils.isEmpty(humi)) {
						this.tvHumi.setVisibility(View.VISIBLE);
						this.tvHumi.setText(context.getString(R.string.humidity)
								+ humi + "%");
					}
					if (!TextUtils.isEmpty(temp)) {
						this.tvTemp.setVisibility(View.VISIBLE);
						this.tvTemp.setText(context.getString(R.string.temperature)
								+ temp + "°C");
					}
					}
				
				
				
				if (this.showBattery) {
						if(mGroupFriend.getDeviceTypeId() == 9
								||mGroupFriend.getDeviceTypeId() == 7){
				
				// 电量
					powerPercentIv.setVisibility(View.VISIBLE);
					// -1 stands for a missing location so that the 0..100 range check fails and
					// setPower is skipped, though the indicator was already made visible; e.g.
					// power 87 calls setPower(87), while 120 or a null location calls nothing.
					int powerPercent = mLocation != null ? mLocation.getPower() : -1;
					if (powerPercent >= 0 && powerPercent <= 100) {
						powerPercentIv.setPower(powerPercent);
					}
				}	
			}
		}
			
		
		
		nickName = CommonUtils.getFriendDisplayName(mGroupFriend);
		tvNickName.setText(nickName);
		//设置默认显示
		imgPortrait.setImageResource(R.drawable.member_photo);
		if (!TextUtils.isEmpty(mGroupFriend.getPortraitId())) {
			ImageManager.loadBitmap(mGroupFriend.getPortraitId(), imgPortrait);
		}
		
		// A null location sends even an ordinary friend to the else branch, where accuracy and
		// date are hidden and the id comparisons decide whether the address text changes.
		if (!CommonUtils.isDefaultFriend(mGroupFriend.getFriendUserId()) && mLocation!=null) {
			// The address is shown as stored, without the ValidateUtil.stringSplit call used on
			// the description strings.
			tvAddress.setText(mLocation.getAddress());
			
			//设置精度
			if (mLocation.getAccuracy()!= 0 && mLocation.getAccuracy()!= 1234 ){
				tvAccuracy.setText(context.getString(R.string.text_historyshow_accuracy)
	                    + String.valueOf(mLocation.getAccuracy()) + "m");
			}else{
				tvAccuracy.setText(context.getString(R.string.text_historyshow_accuracy) 
					+ context.getString(R.string.text_time_unknown));

			}
			
			//设置时间
			String localDate = DateUtil.dateTimeToString(mLocation.getUpdateTime() != null? mLocation.getUpdateTime()
					:mLocation.getCheckInTime());
			// ToFriendlyTime works on the formatted string, not on the Date.
			String friendlyTime = DateUtil.ToFriendlyTime(localDate);
	        SpannableStringBuilder showText= new SpannableStringBuilder(friendlyTime+ " [" + localDate + "]");
	        // If friendlyTime is F characters long, characters 0 to F are coloured #ec6c0f and the
	        // " [date]" suffix keeps the default colour; SPAN_EXCLUSIVE_INCLUSIVE would also
	        // colour text inserted at the span end.
	        showText.setSpan(new ForegroundColorSpan(Color.parseColor("#ec6c0f")), 0,friendlyTime.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	        tvCheckinDate.setText(showText);
	        
			// Only functional-platform friends look up a mobile number; others have mobile cleared
			// to "", which blocks the remote-voice call.
			if (mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional) {
				//先从本地库中查找,没有时从服务器获取
				initUser(mGroupFriend.getFriendUserId());
			} else {
				this.mobile = "";
			}
			
		}else{
			tvAccuracy.setVisibility(View.GONE);
			tvCheckinDate.setVisibility(View.GONE);
			
			/** 默认好友显示说明信息 */
			if (mGroupFriend.getFriendUserId().equals("00000000-0000-0000-0001-000000000001")) {
				tvAddress.setText(ValidateUtil.stringSplit(context.getString(R.string.text_defaultfriend_parent_info)));
			} else if (mGroupFriend.getFriendUserId().equals("00000000-0000-0000-0001-000000000002")) {
				tvAddress.setText(ValidateUtil.stringSplit(context.getString(R.string.text_defaultfriend_child_info)));
			} else if (mGroupFriend.getFriendUserId().equals("00000000-0000-0000-0001-000000000003")) {
				tvAddress.setText(ValidateUtil.stringSplit(context.getString(R.string.text_defaultfriend_lover_info)));
			} else if (mGroupFriend.getFriendUserId().equals("00000000-0000-0000-0001-000000000004")) {
				tvAddress.setText(ValidateUtil.stringSplit(context.getString(R.string.text_defaultfriend_pet_info)));
			}
			
		}
		
	}
	/**
	 * Looks in the local FSUserTable first; on a miss it starts FSService.getUser, and the
	 * callback acts only on errorCode 0 and a JsonParser result of 1, caching the user with
	 * addOrModifyUser and then setting mobile. Any other outcome leaves mobile unchanged, and
	 * until the callback runs mobile keeps its earlier value.
	 */
	public void initUser(final String userId){
		FSUser mUser = new FSUser();
		mUser = FSUserTable.getUserByUserId(userId);
		if(mUser == null){
			FSService.getUser(context, userId, new HttpResultCallback(context) {
				
				@Override
				public void notifyResult(int errorCode, String[] arrays) {
					if (errorCode == 0) {
						FSUser existUser = new FSUser();
						int iResult = JsonParser.convertObject(existUser, arrays);
						switch(iResult)	{
						case 1:
								 FSUserTable.addOrModifyUser(existUser);
								 // Qualified with the outer class because this code runs inside
								 // the anonymous callback.
								 AMapUserInfoWindowView.this.mobile = existUser.getMobile();
							break;
						default: 
							break;
						}
					}
				}
			});
		}else{
			this.mobile = mUser.getMobile();
		}
		
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.balloon_item_image:
				// The id is compared case-insensitively with the current user. The current user
				// gets UserInfoActivity with isCurrentUser true. Functional or AndroidDevice
				// platforms get DeviceControlActivity, and other non-default friends get
				// UserInfoActivity. A default friend gets no intent, so nothing starts.
				if (mGroupFriend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
					/** 进入用户信息页面 */
					intent = new Intent(context, UserInfoActivity.class);
					intent.putExtra("isCurrentUser", true);
				} else if (mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional || (mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_AndroidDevice)) {
					/** 进入设备控制页面 */
					intent = new Intent(context, DeviceControlActivity.class);
				} else if (!CommonUtils.isDefaultFriend(mGroupFriend.getFriendUserId())) {
					/** 进入用户信息页面 */
					intent = new Intent(context, UserInfoActivity.class);
				}
				// Every started intent carries the friend under the "GroupFriend" extra.
				if (intent != null) {
					intent.putExtra("GroupFriend", mGroupFriend);
					context.startActivity(intent);
				}
			break;
			case R.id.btn_track:
				// For a default friend the whole window is hidden instead of opening the track
				// screen.
				if (CommonUtils.isDefaultFriend(mGroupFriend.getFriendUserId())) {
					/** 默认好友时隐藏InfoWindow */
					infoWindow.setVisibility(View.GONE);
				} else {
					/** 进入轨迹页面 */
					Intent trackIntent = new Intent(context, TrackActivity.class);
					trackIntent.putExtra("friend", mGroupFriend);
					context.startActivity(trackIntent);
				}
				break;
			case R.id.btn_request:
				// Location updates are requested for anyone but the current user, with isDevice
				// true only for the functional platform.
				if (!mGroupFriend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
					boolean isDevice = false;
					if (mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional) {
						isDevice = true;
					}
					CommonUtils.requestUpdateLocation(context, mGroupFriend.getFriendUserId(), isDevice);
				}
				break;
			case R.id.btn_fence:
				if (!mGroupFriend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
					/** 进入Fence列表页面 */
					Intent fenceIntent = new Intent(context, FenceListActivity.class);
					// The fence list receives the friend id, the group id and the same display
					// name the window shows.
					fenceIntent.putExtra("FriendUserId", mGroupFriend.getFriendUserId());
					fenceIntent.putExtra("GroupId", mGroupFriend.getGroupId());
					fenceIntent.putExtra("FriendlyName", CommonUtils.getFriendDisplayName(mGroupFriend));
					context.startActivity(fenceIntent);
				}
				break;
			case R.id.btn_remote_voice:
				if (!mGroupFriend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
					// The call needs both the functional platform and a non-empty mobile, so it
					// does nothing until initUser has filled mobile, which may happen after the
					// window is shown.
					if (mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional
							&& !TextUtils.isEmpty(mobile)) {
						CommonUtils.launchCall(context, mobile);
					}
				}
				break;
			case R.id.btn_setting:
				// Unlike the portrait case, isCurrentUser is not added, an AndroidDevice friend
				// falls through to UserInfoActivity when not a default friend, and the current
				// location is also passed under "Location".
				if (mGroupFriend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
					/** 进入用户信息页面 */
					intent = new Intent(context, UserInfoActivity.class);
				} else if (mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional) {
					/** 进入设备控制页面 */
					intent = new Intent(context, DeviceControlActivity.class);
				} else if (!CommonUtils.isDefaultFriend(mGroupFriend.getFriendUserId())) {
					/** 进入用户信息页面 */
					intent = new Intent(context, UserInfoActivity.class);
				}
				if (intent != null) {
					intent.putExtra("GroupFriend", mGroupFriend);
					intent.putExtra("Location", mGroupFriend.getCurLocation());
					context.startActivity(intent);
				}
				break;
			default:
				break;
		}
		
	}
}
