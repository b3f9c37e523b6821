/*
 * Feeds an expandable side-drawer list of eight groups, whose titles come from the static TITLES
 * array and whose child rows come from the children table, both indexed by the POS_ constants.
 * getGroupView builds each header row with its icon, and for the friends and check-in rate groups
 * it adds an extra widget. getChildView builds either the check-in frequency controls or a
 * checkbox row whose state is read from Configuration. Taps on child rows, the rate buttons and
 * the seek bar write Configuration, some through server calls in updateBeVolunteer and
 * updateAlertNearby, and then call notifyDataSetChanged so the list rebinds from the stored
 * values. The constructor must run before any list query, because it is what fills TITLES.
 */
package com.evralix.familysafe.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.activity.AddFriendManuallyActivity;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.bislogic.ImageManager;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.CommonUtils;

public class LeftDrawerAdapter extends BaseExpandableListAdapter {

    /**
     * Group positions, used as indexes into both TITLES and children; the order of entries in
     * those arrays has to match these values.
     */
    public static final int POS_SELF_INFO = 0;
    public static final int POS_FRIENDS = 1;
    public static final int POS_BIND_DEVICE = 2;
    public static final int POS_CHECKIN_RATE = 3;
    public static final int POS_VOLUNTEER = 4;
    public static final int POS_ALERT_TYPE = 5;
    public static final int POS_MAP_TYPE = 6;
    public static final int POS_SETTING = 7;
    public static final int POS_BLUETOOTH = 8;


    /**
     * Static, so it is shared by every instance and replaced each time an adapter is constructed.
     * Its length (8) sets both the group count and the number of group view types.
     */
    public static String[] TITLES;


    /**
     * One row of child labels per group, by position. Empty rows give groups with no children. The
     * single empty string under the check-in rate group only makes that group expandable, since
     * getChildView draws the frequency controls there and ignores the label. The strings are read
     * from the application resources when the adapter is created.
     */
    private String[][] children = {
            {},
            {},
            {},
            {""},
            {App.getInstance().getString(R.string.be_volunteer),
                    App.getInstance().getString(R.string.alert_volunteer)},
            {App.getInstance().getString(R.string.email),
                    App.getInstance().getString(R.string.app)},
            {App.getInstance().getString(R.string.text_mapsetting_baidumap),
                    App.getInstance().getString(R.string.text_mapsetting_googlemap)},
            {}
    };

    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Captures the current user's nickname once, so a later change of nickname is not shown until
     * a new adapter is created. With no signed-in user the first title is an empty string.
     */
    public LeftDrawerAdapter(Context context) {

        FSUser mCurrentUser = App.getCurrentUser();
        String nickName = "";
        if (mCurrentUser != null) {
            nickName = mCurrentUser.getNickName();
        }

        TITLES = new String[]{
                nickName,
                App.getInstance().getString(R.string.friend_managment),
                App.getInstance().getString(R.string.text_addfriend_device),
                App.getInstance().getString(R.string.update_rate),
                App.getInstance().getString(R.string.volunteer),
                App.getInstance().getString(R.string.alert_setting),
                App.getInstance().getString(R.string.text_setting_map_choose),
                App.getInstance().getString(R.string.more)
        };

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mContext = context;
    }

    /**
     * View holder stored as the row tag, so a recycled group row can be rebound without repeating
     * the findViewById lookups.
     */
    class ListItemView {
        public ImageView leftIcon;
        public TextView txtName;
        public ViewGroup widgetFrame;
    }

    @Override
    public int getGroupCount() {
        return TITLES.length;
    }

    // Each group builds its own row (portrait, widgets), so a recycled row only comes back to its
    // own group.
    @Override
    public int getGroupTypeCount() {
        return TITLES.length;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group 3 yields 1 child, groups 4 to 6 yield 2 each, and the rest yield 0.
        return children[groupPosition].length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return TITLES[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children[groupPosition][childPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups; BaseExpandableListAdapter combines them with the group
        // id to tell rows apart.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition,
                             boolean isExpanded, View convertView, ViewGroup parent) {

        ListItemView listItemView;
        // The portrait, the widget frame contents and the view holder are set up only when the row
        // is first inflated. A recycled row keeps what was built for it then (always for the same
        // group, see getGroupType).
        if (convertView == null) {
            listItemView = new ListItemView();
            // The portrait is loaded only at inflation, so a recycled self row keeps the image it
            // first got; a changed portrait appears only on a newly inflated row.
            if (groupPosition == POS_SELF_INFO) {
                convertView = mInflater.inflate(R.layout.list_item_portrait_left_drawer, null);
                listItemView.leftIcon = (ImageView) convertView.findViewById(R.id.icon);

                FSUser user = App.getCurrentUser();
                String portraitId = null;
                if (user != null) {
                    portraitId = user.getPortraitId();
                }
                // A null portraitId is passed on when no user is signed in.
                ImageManager.loadBitmap(portraitId, listItemView.leftIcon);
            } else {
                convertView = mInflater.inflate(R.layout.list_item_left_drawer, null);
            }

            listItemView.leftIcon = (ImageView) convertView.findViewById(R.id.icon);
            listItemView.txtName = (TextView) convertView.findViewById(R.id.title);
            listItemView.widgetFrame = (ViewGroup) convertView.findViewById(R.id.widget_frame);
            // Only these two groups get an extra widget, inflated straight into widget_frame as
            // its child; for every other group the frame stays as the layout defines it.
            switch (groupPosition) {
                case POS_CHECKIN_RATE:
                    mInflater.inflate(R.layout.preference_widget_checkin_rate, listItemView.widgetFrame);
                    break;
                case POS_FRIENDS:
                    mInflater.inflate(R.layout.preference_widget_imageview, listItemView.widgetFrame);
                    break;
            }
            convertView.setTag(listItemView);
        } else {
            listItemView = (ListItemView) convertView.getTag();
        }

        // Default icon for any position not matched by the switch below.
        int resID = R.drawable.ic_drawer_setting;
        switch (groupPosition) {
            case POS_FRIENDS:
                resID = R.drawable.ic_drawer_friends_normal;
                listItemView.widgetFrame.setVisibility(View.VISIBLE);
                ImageView mLeftDrawerImageView = (ImageView) (listItemView.widgetFrame.findViewById(R.id.leftdrawerimageview));
                // The listener is set again on every bind and replaces the previous one. Type 0 is
                // passed to the add-friend screen as the way the friend is added.
                mLeftDrawerImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, AddFriendManuallyActivity.class);
                        intent.putExtra(AddFriendManuallyActivity.INTENT_ADD_FRIEND_TYPE, 0);
                        mContext.startActivity(intent);
                    }
                });
                break;
            case POS_BIND_DEVICE:
                resID = R.drawable.ic_drawer_binding;
                break;
            case POS_CHECKIN_RATE:
                resID = R.drawable.ic_drawer_update_frequency;
                listItemView.widgetFrame.setVisibility(View.VISIBLE);
                TextView checkInTxt = (TextView) (listItemView.widgetFrame.findViewById(R.id.leftdrawertextview));
                if (checkInTxt != null) {
                    // Shows the stored rate through the checkin_rate_minute format; for example, a
                    // stored 5 fills the format's placeholder with 5. This is how a change made in
                    // the child controls reaches the header once the list is refreshed.
                    int rate = Configuration.getCheckInFrequence();
                    checkInTxt.setText(String.format(mContext.getString(R.string.checkin_rate_minute), rate));
                }
                break;
            case POS_VOLUNTEER:
                resID = R.drawable.ic_drawer_volunteer;
                break;
            case POS_ALERT_TYPE:
                resID = R.drawable.ic_drawer_alert_type;
                break;
            case POS_MAP_TYPE:
                resID = R.drawable.ic_drawer_map_type;
                break;
            case POS_BLUETOOTH:
                resID = R.drawable.ic_drawer_bluetooth;
                break;
            case POS_SETTING:
                resID = R.drawable.ic_drawer_setting;
                break;
        }

        // The self row keeps the portrait loaded into its icon at inflation, so no background
        // drawable is put over it.
        if (groupPosition != POS_SELF_INFO) {
            listItemView.leftIcon.setBackgroundResource(resID);
        }
        listItemView.txtName.setText(TITLES[groupPosition]);
        listItemView.txtName.setSelected(true);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Child rows are inflated fresh on every call and convertView is ignored, so each bind
        // picks up the current Configuration values and installs new listeners.
        View childView;
        // The check-in group ignores childPosition; its single child is always the frequency
        // panel.
        if (POS_CHECKIN_RATE == groupPosition) {
            childView = mInflater.inflate(R.layout.view_frequence_setting, null);
            TextView update_desc = (TextView) childView.findViewById(R.id.update_seekbart_desc);
            TextView update_incs = (TextView) childView.findViewById(R.id.update_seekbart_incs);
            // Both step buttons share mOnClickListener, which tells them apart by view id.
            update_desc.setOnClickListener(mOnClickListener);
            update_incs.setOnClickListener(mOnClickListener);

            SeekBar seekBar = (SeekBar) childView.findViewById(R.id.device_frequence_setting_seekBar);
            // The listener is attached after setProgress, so restoring the stored value does not
            // run onProgressChanged (which would refresh the list and bind a new bar again).
            int progress = Configuration.getCheckInFrequence();
            seekBar.setProgress(progress);
            seekBar.setOnSeekBarChangeListener(seekListener);
        } else {
            childView = mInflater.inflate(R.layout.childview_main_left_drawer, null);

            TextView text = (TextView) childView.findViewById(R.id.title);
            text.setText(children[groupPosition][childPosition]);

            final CheckBox mBox = (CheckBox) childView.findViewById(R.id.listview_child_checkbox);

            childView.setClickable(true);
            // The tapped row is identified by its displayed title
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox check = (CheckBox) v.findViewById(R.id.listview_child_checkbox);
                    TextView text = (TextView) (v.findViewById(R.id.title));
                    String textStr = text.getText().toString();
                    if (textStr.equalsIgnoreCase(mContext.getString(R.string.be_volunteer))) {
                        // The checkbox is not flipped here. updateBeVolunteer checks it only after
                        // the server reports success, so a failed request leaves the old state on
                        // screen. The title match ignores case and compares against the localized
                        // resource strings.
                        boolean isVolunteer = !check.isChecked();
                        updateBeVolunteer(isVolunteer, check);
                    } else if (textStr.equalsIgnoreCase(mContext.getString(R.string.alert_volunteer))) {
                        boolean isAlertNearby = !check.isChecked();
                        updateAlertNearby(isAlertNearby, check);
                    } else if (textStr.equalsIgnoreCase(mContext.getString(R.string.sms))) {
                        Logger.d("AlertSMS");
                        boolean isAlertSMS = Configuration.getBoolean("AlertSMS", false);
                        check.setChecked(!isAlertSMS);
                        Configuration.setBoolean("AlertSMS", !isAlertSMS);
                    } else if (textStr.equalsIgnoreCase(mContext.getString(R.string.email))) {
                        Logger.d("AlertEmail");
                        boolean isAlertEmail = Configuration.getBoolean("AlertEmail", false);
                        check.setChecked(!isAlertEmail);
                        Configuration.setBoolean("AlertEmail", !isAlertEmail);
                    } else if (textStr.equalsIgnoreCase(mContext.getString(R.string.text_mapsetting_baidumap))) {
                        Logger.d("text_mapsetting_baidumap");
                        boolean isGoogle = Configuration.isGoogleMapProvider();
                        // Only switching away from the current provider does anything; tapping the
                        // map that is already selected leaves everything unchanged.
                        if (isGoogle) {
                            CommonUtils.setMapType(mContext, false);
                            notifyDataSetChanged();
                        }
                    } else if (textStr.equalsIgnoreCase(mContext.getString(R.string.text_mapsetting_googlemap))) {
                        Logger.d("text_mapsetting_googlemap");
                        boolean isGoogle = Configuration.isGoogleMapProvider();
                        if (!isGoogle) {
                            CommonUtils.setMapType(mContext, true);
                            notifyDataSetChanged();
                        }
                    }
                }
            });


            // Checkbox state is read from Configuration rather than kept in the view, so it
            // survives the fresh inflation above.
            switch (groupPosition) {
                case POS_VOLUNTEER:
                    if (childPosition == 0) {
                        boolean isVolunteer = Configuration.getBoolean("BeVolunteer", false);
                        mBox.setChecked(isVolunteer);
                        break;
                    } else {
                        boolean isAlertNearby = Configuration.getBoolean("AlertNearby", false);
                        mBox.setChecked(isAlertNearby);
                        break;
                    }
                case POS_MAP_TYPE:
                    // The two map rows are exclusive: exactly one is checked, derived from the
                    // single provider flag.
                    if (childPosition == 0) {
                        boolean isBaiduMap = !Configuration.isGoogleMapProvider();
                        mBox.setChecked(isBaiduMap);
                    } else {
                        boolean isGoogleMap = Configuration.isGoogleMapProvider();
                        mBox.setChecked(isGoogleMap);
                    }
                    break;

                case POS_ALERT_TYPE:
                    if (childPosition == 0) {
                        boolean isEmail = Configuration.getBoolean("AlertEmail", false);
                        mBox.setChecked(isEmail);
                        break;
                    } else if (childPosition == 0) {
                        boolean isApp = Configuration.getBoolean("AlertEmail", false);
                        mBox.setChecked(isApp);
                        break;
                    } else {
                        mBox.setChecked(true);
                    }
                    break;
            }
        }
        return childView;
    }

    /**
     * Steps the stored check-in rate by one and keeps it within 0 to 100. At 0 a decrement is
     * ignored and at 100 an increment is ignored; otherwise 37 becomes 36 or 38. The list is
     * refreshed and the rate applied even when the value did not change.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int rate = Configuration.getCheckInFrequence();
            switch (v.getId()) {
                case R.id.update_seekbart_desc:
                    if (rate > 0)
                        Configuration.setCheckInFrequence(--rate);
                    break;
                case R.id.update_seekbart_incs:
                    if (rate < 100)
                        Configuration.setCheckInFrequence(++rate);
                    break;
            }
            // Rebinding updates both the header's rate text and a newly inflated seek bar
            // positioned at the new value.
            notifyDataSetChanged();
            CommonUtils.changeCheckInFrequence(mContext);
        }
    };
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Passing fromUser as false is what lets the end of a drag get past the early return
            // in onProgressChanged, so the final position is stored.
            onProgressChanged(seekBar, seekBar.getProgress(), false);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // A drag is stored and applied once, when it ends: refreshing the list on each step would
        // replace the dragged bar. Changes made by code are stored and applied at once.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (fromUser)
                return;
            Configuration.setCheckInFrequence(progress);
            notifyDataSetChanged();
            CommonUtils.changeCheckInFrequence(mContext);
        }

    };

    /**
     * Asks the server to set the volunteer flag for the current user. The flag in Configuration,
     * the checkbox and the cached user change only when the request succeeds (returnCode 0) and
     * the returned value is 1. Any other returned value, say 3, shows the unkown_error text
     * followed by 3. With no signed-in user an empty user id is sent.
     */
    private void updateBeVolunteer(final Boolean isVolunteer, final CheckBox mBox) {
        FSUser currentUser = App.getCurrentUser();
        String userID = "";
        if (currentUser != null) {
            userID = currentUser.getUserId();
        }
        final FSUser user = currentUser;
        FSService.modifyUserIsVolunteer(mContext, userID, isVolunteer, new HttpResultCallback(mContext) {
            @Override
            public void notifyResult(int returnCode, String[] results) {
                // The base callback runs first for every result; a non-zero returnCode is left
                // entirely to it.
                super.notifyResult(returnCode, results);
                if (returnCode == 0) {
                    int ret = FSService.getReturnValue(results);
                    switch (ret) {
                        case 1:
                            Configuration.setBoolean("BeVolunteer", isVolunteer);
                            mBox.setChecked(isVolunteer);
                            user.setIsVolunteer(isVolunteer);
                            // Stores the updated user back, so later App.getCurrentUser calls see
                            // the new flag.
                            App.setCurrentUser(user);
                            break;
                        default:
                            String err_info = mContext.getString(R.string.unkown_error) + ret;
                            CommonUtils.showToast(mContext, err_info);
                            break;
                    }
                }
            }

        });
    }

    /**
     * Same flow as updateBeVolunteer, applied to the AlertNearby setting through
     * ModifyUserSosHelp. On success the user's settings value is stored as 1 when the alert is
     * enabled and 0 when it is disabled.
     */
    private void updateAlertNearby(final Boolean alertNearby, final CheckBox mBox) {
        FSUser currentUser = App.getCurrentUser();
        String userId = "";
        if (currentUser != null) {
            userId = currentUser.getUserId();
        }
        final FSUser user = currentUser;
        FSService.ModifyUserSosHelp(mContext, userId, alertNearby, new HttpResultCallback(mContext) {
            @Override
            public void notifyResult(int returnCode, String[] results) {
                super.notifyResult(returnCode, results);
                if (returnCode == 0) {
                    int ret = FSService.getReturnValue(results);
                    switch (ret) {
                        case 1:
                            Configuration.setBoolean("AlertNearby", alertNearby);
                            mBox.setChecked(alertNearby);
                            user.setSettings(alertNearby ? 1 : 0);
                            App.setCurrentUser(user);
                            break;
                        default:
                            String err_info = mContext.getString(R.string.unkown_error) + ret;
                            CommonUtils.showToast(mContext, err_info);
                            break;

                    }
                }
            }
        });
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child accepts clicks; the rows handle them through their own listeners.
        return true;
    }

    /**
     * Only forwards to the base class, which tells the attached list to rebind all group and child
     * views.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
