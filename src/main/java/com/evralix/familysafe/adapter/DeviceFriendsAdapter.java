/*
 * Shows a device's group friends in sorted order and highlights the entry whose right mask is 3 as
 * the device master. bindingData copies the incoming list, sorts the copy with
 * FriendListComparator, swaps it into the adapter's own list and notifies the view, so the
 * caller's list stays unsorted. getView builds each row from that sorted list, marks the master
 * with a badge, a suffix and a red bold name, and loads a portrait only when one is set.
 */
package com.evralix.familysafe.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.ImageManager;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceFriendsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private Context mContext;

    private List<FSGroupFriend> groupFriends = new ArrayList<FSGroupFriend>();

    public DeviceFriendsAdapter(Context context) {

        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.mContext = context;
    }

    /**
     * Until this is first called the list is empty and getCount returns 0. Because the copy is
     * sorted before the clear, an exception from the comparator leaves the previously shown data
     * in place.
     */
    public void bindingData(List<FSGroupFriend> data) {
        List<FSGroupFriend> newData = new ArrayList<FSGroupFriend>();
        newData.addAll(data);
        Collections.sort(newData, new FriendListComparator());

        groupFriends.clear();
        groupFriends.addAll(newData);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.groupFriends.size();
    }

    @Override
    public Object getItem(int position) {
        return this.groupFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FSGroupFriend gFriend = (FSGroupFriend) getItem(position);
        // A new row is inflated for every position, so the badge and the red bold text set for a
        // master never carry over to a non-master row.
        convertView = mInflater.inflate(R.layout.list_item_device_friend, null);
        ImageView portrait = (ImageView) convertView.findViewById(R.id.image_devicefriend_portrait);
        ImageView badgeImage = (ImageView) convertView.findViewById(R.id.image_devicefriend_portrait_badge);
        TextView displayname = (TextView) convertView.findViewById(R.id.tv_device_friend_name);
        String name = CommonUtils.getFriendDisplayName(gFriend);
        String portraitId = gFriend.getPortraitId();

        if (3 == gFriend.getRightMask()) {
            badgeImage.setVisibility(View.VISIBLE);
            name = name + mContext.getString(R.string.device_master);
            displayname.getPaint().setFakeBoldText(true);
            displayname.setTextColor(Color.RED);
        }
        displayname.setText(name);
        // Portrait loading is skipped for a null or empty id, and the image view stays as
        // inflated.
        if (!TextUtils.isEmpty(portraitId)) {
            ImageManager.loadBitmap(portraitId, portrait);
        }

        return convertView;
    }

    /**
     * Orders the device master and the current user first, then non-type-5 platforms,
     * then friends with a non-empty id, then by display name.
     */
    public class FriendListComparator implements Comparator<FSGroupFriend> {

        @Override
        public int compare(FSGroupFriend lhs, FSGroupFriend rhs) {
            // Both the portrait and the id variables read getFriendUserId, so the fixed-value
            // checks below test the friend's user id.
            int lPlatformTypeId = lhs.getPlatformTypeId();
            int rPlatformTypeId = rhs.getPlatformTypeId();
            String lPortraitId = lhs.getFriendUserId();
            String rPortraitId = rhs.getFriendUserId();
            String lId = lhs.getFriendUserId();
            String rId = rhs.getFriendUserId();
            String lName = CommonUtils.getFriendDisplayName(lhs);
            String rName = CommonUtils.getFriendDisplayName(rhs);

            // The device master and the current user (ids compared ignoring case) go before the
            // others; between two of them the later rules decide.
            boolean lFirst = 3 == lhs.getRightMask() || (null != lId && lId.equalsIgnoreCase(App.getCurrentUserId()));
            boolean rFirst = 3 == rhs.getRightMask() || (null != rId && rId.equalsIgnoreCase(App.getCurrentUserId()));
            if (lFirst && !rFirst) {
                return -1;
            } else if (rFirst && !lFirst) {
                return 1;
            } else if (FSConst.PlatformType_Functional == lPlatformTypeId && FSConst.PlatformType_Functional != rPlatformTypeId) {
                return -1;
            } else if (FSConst.PlatformType_Functional == rPlatformTypeId && FSConst.PlatformType_Functional != lPlatformTypeId) {
                return 1;
            } else if ("00000000-0000-0000-0000-000000000000".equalsIgnoreCase(rPortraitId)
                    && !"00000000-0000-0000-0000-000000000000".equalsIgnoreCase(lPortraitId)) {
                return -1;
            } else if ("00000000-0000-0000-0000-000000000000".equalsIgnoreCase(lPortraitId)
                    && !"00000000-0000-0000-0000-000000000000".equalsIgnoreCase(rPortraitId)) {
                return 1;
            } else
                return lName.compareTo(rName);
        }
    }

}
