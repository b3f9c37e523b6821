/*
 * Builds the map balloon for one group member: it inflates a layout and fills in name, portrait,
 * address, accuracy and check-in time, plus humidity, temperature and battery for
 * functional-platform devices. It then routes taps to other screens. The constructor runs initView
 * before setBalloonData, so every view field is bound before data is written into it. The mobile
 * field is filled by initUser, either from the local user table or later from a server callback,
 * and onClick reads it for the voice-call button.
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

public class LocationInfoWindowView implements View.OnClickListener {
    private FSGroupFriend mGroupFriend = new FSGroupFriend();

    private View infoWindow;
    private Context context;

    private ImageView imgPortrait;
    private TextView tvNickName;
    private TextView tvAddress;
    private TextView tvCheckinDate;
    private TextView tvAccuracy;
    private TextView tvHumi;
    private TextView tvTemp;

    private String nickName;
    private BatteryView powerPercentIv;
    /**
     * Fixed by the constructor; the battery view is made visible only when this is true and the
     * device type is 7 or 9.
     */
    private boolean showBattery;
    /**
     * Phone number used by the voice-call button; set through initUser on the functional-platform
     * path and cleared to empty for other platforms that have a location.
     */
    private String mobile;

    public LocationInfoWindowView(Context context, FSGroupFriend groupFriend,
                                  boolean showBattery) {
        this.context = context;
        this.mGroupFriend = groupFriend;
        this.showBattery = showBattery;

        // Order matters: setBalloonData writes into the views that initView looks up.
        initView();
        setBalloonData();
    }

    public View getView() {
        return infoWindow;
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; getView hands the result to the caller to attach.
        infoWindow = inflater.inflate(R.layout.balloon_overlay_userinfo, null);

        if (infoWindow != null) {
            tvHumi = (TextView) infoWindow.findViewById(R.id.humiTV);
            tvTemp = (TextView) infoWindow.findViewById(R.id.tempTV);
            tvNickName = (TextView) infoWindow.findViewById(R.id.balloon_item_title);
            tvAddress = (TextView) infoWindow.findViewById(R.id.balloon_item_snippet);
            tvCheckinDate = (TextView) infoWindow.findViewById(R.id.balloon_item_date);
            tvAccuracy = (TextView) infoWindow.findViewById(R.id.tv_balloon_item_accuracy);
            imgPortrait = (ImageView) infoWindow.findViewById(R.id.balloon_item_image);
            powerPercentIv = (BatteryView) infoWindow.findViewById(R.id.device_power_percent);
            // The portrait is the only view wired to onClick in this class.
            imgPortrait.setOnClickListener(this);
        }
    }

    @SuppressWarnings("deprecation")
    public void setBalloonData() {

        FSLocation mLocation = mGroupFriend.getCurLocation();
        // Humidity and temperature are shown only for platform type 5 with device type 9 and a
        // current location. Battery is shown for platform type 5 with device type 7 or 9; without a
        // location it shows no level.
        if (mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional) {
            if (mGroupFriend.getDeviceTypeId() == 9 && mLocation != null) {
                // Read again through getCurLocation, which is the same location that mLocation was
                // just checked non-null for.
                double humiDouble = (mGroupFriend.getCurLocation().getHumi());
                double tempDouble = (mGroupFriend.getCurLocation().getTemp());

                // Both start as the unknown text, so a missing reading still shows a label rather
                // than nothing.
                String humi = context.getString(R.string.text_time_unknown);
                String temp = context.getString(R.string.text_time_unknown);

                // negative humidity means no reading
                if (humiDouble < 0) {
                    // nothing
                } else {
                    // Example: a humidity of 45 becomes "45.0" through String.valueOf, shown as
                    // the humidity label plus "45.0%".
                    humi = String.valueOf(humiDouble);
                }

                // temperatures below -299 mean no reading
                if (tempDouble < -299) {
                    // nothing
                } else {
                    // Example: -5.5 is shown as the temperature label plus "-5.5°C", while -300
                    // keeps the unknown text.
                    temp = String.valueOf(tempDouble);
                }

                if (!TextUtils.isEmpty(humi)) {
                    tvHumi.setVisibility(View.VISIBLE);
                    tvHumi.setText(context.getString(R.string.humidity) + humi + "%");
                }
                if (!TextUtils.isEmpty(temp)) {
                    tvTemp.setVisibility(View.VISIBLE);
                    tvTemp.setText(context.getString(R.string.temperature) + temp + "°C");
                }
            }
            if (showBattery && (mGroupFriend.getDeviceTypeId() == 9 || mGroupFriend.getDeviceTypeId() == 7)) {
                powerPercentIv.setVisibility(View.VISIBLE);
                // With no location the value is -1, which fails the 0 to 100 range check, so
                // setPower is not called. An out-of-range reading such as 130 is skipped the same
                // way.
                int powerPercent = mLocation != null ? mLocation.getPower() : -1;
                if (powerPercent >= 0 && powerPercent <= 100) {
                    powerPercentIv.setPower(powerPercent);
                }
            }
        }

        nickName = CommonUtils.getFriendDisplayName(mGroupFriend);
        tvNickName.setText(nickName);

        // The default photo is set first so it stays whenever there is no portrait id.
        imgPortrait.setImageResource(R.drawable.member_photo);
        // set the portrait
        if (!TextUtils.isEmpty(mGroupFriend.getPortraitId())) {
            ImageManager.loadBitmap(mGroupFriend.getPortraitId(), imgPortrait);
        }

        // Real location details are shown only for non-default friends that have a location; every
        // other case goes to the else branch, which hides accuracy and date.
        if (!CommonUtils.isDefaultFriend(mGroupFriend.getFriendUserId()) && (mLocation != null)) {
            // address
            tvAddress.setText(mLocation.getAddress());

            // accuracy
            if ((mLocation.getAccuracy() == 0) || (mLocation.getAccuracy() == 1234)) {
                // Accuracy of 0 or 1234 is shown as unknown; any other value is shown in metres,
                // for example 35 becomes the accuracy label plus "35m".
                tvAccuracy.setText(context
                        .getString(R.string.text_historyshow_accuracy)
                        + context.getString(R.string.text_time_unknown));
            } else {
                tvAccuracy.setText(context
                        .getString(R.string.text_historyshow_accuracy)
                        + String.valueOf(mLocation.getAccuracy()) + "m");
            }

            // checkin date
            String description = DateUtil.dateTimeToString(mLocation.getUpdateTime() != null ?
                    mLocation.getUpdateTime() :
                    mLocation.getCheckInTime());
            // The update time is preferred and the check-in time is the fallback; description is
            // the absolute text and relativeTime is DateUtil's friendly form of it.
            String relativeTime = DateUtil.ToFriendlyTime(description);
            // Only the relative part is coloured: the span runs from 0 to relativeTime.length(),
            // so the bracketed absolute time keeps the default colour. For example, a 13-character
            // relative text colours characters 0 to 12.
            CharSequence displayText = new SpannableStringBuilder(relativeTime
                    + " [" + description + "]");
            ((SpannableStringBuilder) displayText).setSpan(
                    new ForegroundColorSpan(Color.parseColor("#ec6c0f")), 0, relativeTime.length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            tvCheckinDate.setText(displayText);

            // Functional-platform devices look up the owner's mobile; for other platforms the
            // field is emptied, so the call button does nothing.
            if (mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional) {
                initUser(mGroupFriend.getFriendUserId());
            } else {
                mobile = "";
            }
        } else {

            // Reached for default friends or members without a location. Each of the four fixed
            // ids selects its own intro string, passed through ValidateUtil.stringSplit; any other
            // id keeps whatever address text the layout already holds.
            tvAccuracy.setVisibility(View.GONE);
            tvCheckinDate.setVisibility(View.GONE);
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
     * Checks the local user table first. On a miss it asks FSService, and only when resultCode is
     * 0 and JsonParser returns 1 is the user stored locally and mobile set. Until that callback
     * runs, mobile keeps its previous value, so an early tap on the voice-call button can find it
     * empty.
     */
    public void initUser(String friendId) {
        FSUser user = new FSUser();
        user = FSUserTable.getUserByUserId(friendId);
        if (user == null) {
            FSService.getUser(context, friendId, new HttpResultCallback(context) {
                @Override
                public void notifyResult(int resultCode, String[] result) {
                    if (resultCode == 0) {
                        FSUser user = new FSUser();
                        int convertResult = JsonParser.convertObject(user, result);
                        switch (convertResult) {
                            case 1:
                                FSUserTable.addOrModifyUser(user);
                                // Qualified because inside the anonymous callback a plain this
                                // refers to the callback.
                                LocationInfoWindowView.this.mobile = user.getMobile();
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        } else {
            mobile = user.getMobile();
        }
    }

    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {
            case R.id.balloon_item_image:
                // Ids are compared case-insensitively; the current user's own entry opens the
                // profile with the isCurrentUser flag.
                if (mGroupFriend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
                    i = new Intent(context, UserInfoActivity.class);
                    i.putExtra("isCurrentUser", true);
                } else if (mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional ||
                        mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_AndroidDevice) {
                    // Functional and Android-device platforms open device control, and other
                    // non-default friends open the profile. Default friends leave i null, so no
                    // activity starts.
                    i = new Intent(context, DeviceControlActivity.class);
                } else if (!CommonUtils.isDefaultFriend(mGroupFriend.getFriendUserId())) {
                    i = new Intent(context, UserInfoActivity.class);
                }
                if (i != null) {
                    i.putExtra("GroupFriend", mGroupFriend);
                    context.startActivity(i);
                }
                break;

            case R.id.btn_track:
                // Default friends have no track; tapping hides the whole balloon instead.
                if (CommonUtils.isDefaultFriend(mGroupFriend.getFriendUserId())) {
                    infoWindow.setVisibility(View.GONE);
                } else {
                    Intent intent = new Intent(context, TrackActivity.class);
                    intent.putExtra("friend", mGroupFriend);
                    context.startActivity(intent);
                }
                break;

            case R.id.btn_request:
                // No location request is sent for oneself; the last argument tells whether the
                // target is a functional device.
                if (!mGroupFriend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
                    CommonUtils.requestUpdateLocation(context,
                            mGroupFriend.getFriendUserId(), mGroupFriend
                                    .getPlatformTypeId() == FSConst.PlatformType_Functional);
                }
                break;

            case R.id.btn_fence:
                // Fences are opened only for other members, keyed by friend id and group id.
                if (!mGroupFriend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
                    i = new Intent(context, FenceListActivity.class);
                    i.putExtra("FriendUserId",
                            mGroupFriend.getFriendUserId());
                    i.putExtra("GroupId", mGroupFriend.getGroupId());
                    i.putExtra("FriendlyName",
                            CommonUtils.getFriendDisplayName(mGroupFriend));
                    context.startActivity(i);
                }
                break;

            case R.id.btn_remote_voice:

                if (!mGroupFriend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
                    // Calls only a functional device whose mobile number initUser has already
                    // found.
                    if (mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional && !TextUtils.isEmpty(mobile)) {
                        CommonUtils.launchCall(context,mobile);
                    }
                }
                break;

            case R.id.btn_setting:
                // Unlike the portrait case, Android-device platforms fall through to
                // UserInfoActivity here, and the current location is passed along as well.
                if (mGroupFriend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
                    i = new Intent(context, UserInfoActivity.class);
                } else if (mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional) {
                    i = new Intent(context, DeviceControlActivity.class);
                } else if (!CommonUtils.isDefaultFriend(mGroupFriend.getFriendUserId())) {
                    i = new Intent(context, UserInfoActivity.class);
                }
                if (i != null) {
                    i.putExtra("GroupFriend", mGroupFriend);
                    i.putExtra("Location", mGroupFriend.getCurLocation());
                    context.startActivity(i);
                }
                break;

            default:
                break;
        }

    }

}
