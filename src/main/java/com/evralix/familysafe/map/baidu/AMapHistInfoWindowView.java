/*
 * Builds the map info-window view for one historical location point of a friend. The constructor
 * stores the context, friend and location, then inflates the balloon layout and fills it in a
 * single pass, and getView hands back the filled view. Name and portrait are set for every friend.
 * For ordinary friends the address, accuracy and time come from the location, plus humidity and
 * temperature for device type 9. For friends that CommonUtils.isDefaultFriend accepts, accuracy
 * and date are hidden and a fixed description string replaces the address.
 */
package com.evralix.familysafe.map.baidu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.bislogic.ImageManager;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.ValidateUtil;

/**
 * 创建历史位置的InfoWindow元素
 */
public class AMapHistInfoWindowView {

	private Context context =null;
	private View infoWindow = null;
	
	private ImageView imgPortrait;
	
	private TextView tvCheckinDate, tvAccuracy, tvNickName, tvAddress;
	
	private TextView tvHumi, tvTemp;
	
	/** 普通显示用户友好名称 */
	private String nickName;
	/** GroupFriend对象 */
	private FSGroupFriend mGroupFriend = new FSGroupFriend();
	
	/**
	 * Both initial objects are replaced by the constructor arguments; initView dereferences the
	 * friend and, for ordinary friends, the location without a null check, so a null argument
	 * there throws NullPointerException.
	 */
	private FSLocation mLocation = new FSLocation();
	
	/**
	 * 构造自定义InfoWindow
	 * 
	 * @param c
	 *            上下文
	 * @param friend
	 *            要显示的好友
	 * @param location
	 *            要显示的历史位置
	 */
	public AMapHistInfoWindowView(Context c, FSGroupFriend friend, FSLocation location) {
		
		// initView reads context, mGroupFriend and mLocation, so these three assignments must come
		// before the call.
		this.context = c;
		this.mGroupFriend = friend;
		this.mLocation = location;
		//初始化视图
		initView();
	}
	
	/**
	 * Returns the view built in the constructor; it is never null once construction has finished
	 * without an exception.
	 */
	public View getView() {
		return infoWindow;
	}

	/**
	 * 初始化InfoWindow上的布局
	 */
	private void initView() {
		// 自定义InfoWindow
		infoWindow = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.balloon_overlay_userinfo, null);
		
		tvNickName = (TextView)infoWindow.findViewById(R.id.balloon_item_title);
		tvAddress = (TextView)infoWindow.findViewById(R.id.balloon_item_snippet);
		
		tvCheckinDate 	= (TextView)infoWindow.findViewById(R.id.balloon_item_date);
		tvAccuracy 		= (TextView)infoWindow.findViewById(R.id.tv_balloon_item_accuracy);
		
		this.tvTemp = (TextView) infoWindow.findViewById(R.id.tempTV);
		this.tvHumi = (TextView) infoWindow.findViewById(R.id.humiTV);
		imgPortrait = (ImageView)infoWindow.findViewById(R.id.balloon_item_image);
		
		nickName = CommonUtils.getFriendDisplayName(mGroupFriend);
		tvNickName.setText(nickName);
		//设置默认显示
		imgPortrait.setImageResource(R.drawable.member_photo);
		// The member_photo placeholder stays when the portrait id is null or empty; otherwise
		// ImageManager.loadBitmap is given the ImageView to fill.
		if (!TextUtils.isEmpty(mGroupFriend.getPortraitId())) {
			ImageManager.loadBitmap(mGroupFriend.getPortraitId(), imgPortrait);
		}
		
		if (!CommonUtils.isDefaultFriend(mGroupFriend.getFriendUserId())) {
			tvAddress.setText(ValidateUtil.stringSplit(mLocation.getAddress()));
			
			//设置精度
			if (mLocation.getAccuracy()!= 0 && mLocation.getAccuracy()!= 1234 ){
				// An accuracy of 0 or 1234 shows the accuracy label followed by the unknown text;
				// any other value, e.g. 35, shows the label followed by "35m".
				tvAccuracy.setText(context.getString(R.string.text_historyshow_accuracy)
	                    + String.valueOf(mLocation.getAccuracy()) + "m");
			}else{
				tvAccuracy.setText(context.getString(R.string.text_historyshow_accuracy) 
					+ context.getString(R.string.text_time_unknown));

			}
			
			//设置时间
			String localDate = DateUtil.dateTimeToString(mLocation.getUpdateTime() != null?
					mLocation.getUpdateTime()
					:mLocation.getCheckInTime());
	        // updateTime is preferred, and checkInTime is used only when updateTime is null.
	        tvCheckinDate.setText(localDate);
			// Only device type 9 gets the humidity and temperature rows, and these calls are what
			// make them VISIBLE.
			if(this.mGroupFriend.getDeviceTypeId() == 9){
				double humiD = this.mLocation.getHumi();
				double tempD = this.mLocation.getTemp();
				String humi = context.getString(R.string.text_time_unknown);
				String temp = context.getString(R.string.text_time_unknown);
				// Humidity below 0 or temperature below -299 keeps the unknown text; e.g. humi -1
				// shows unknown, while temp 23.5 shows the temperature label plus "23.5°C".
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
			
			
			
		}else{
			// Default friend: the address shows one of four description strings chosen by exact
			// comparison of the friend user id against four fixed ids, and any other id leaves the
			// address as the layout has it.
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
	
}
