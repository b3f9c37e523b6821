/*
 * Feeds a grid in which cell 0 is a refresh button and each later cell shows one friend's name,
 * portrait and device icon, with the current user labelled "me". setGroupFriends filters and sorts
 * its input into the same groupFriends list, then notifies the view. getCount adds one for the
 * refresh cell, and getView reads friend position - 1. Cells are recycled through a ListItemView
 * holder kept in the view's tag, so each branch of getView sets every visibility it relies on.
 */
package com.evralix.familysafe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.ImageManager;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupFriendAdapter extends BaseAdapter {

    /**
     * The list object lasts for the adapter's whole life and is only cleared and refilled. A
     * reference taken from getGroupFriends or this public field therefore sees later updates.
     */
    public List<FSGroupFriend> groupFriends = new ArrayList<FSGroupFriend>();
    public Context context = null;
    Animation shake;
    DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    public GroupFriendAdapter(Context context) {
        this.context = context;

        shake = AnimationUtils.loadAnimation(context, R.anim.anim_wobble);
    }

    /**
     * Keeps non-null friends with a non-empty id that is not an advertisement user. Unlike the
     * list adapter, this one keeps the current user, and the comparator places them first. The
     * argument must not be null.
     */
    public void setGroupFriends(List<FSGroupFriend> groupFriends) {

        List<FSGroupFriend> tempList = new ArrayList<FSGroupFriend>();

        App.getCurrentUserId();
        for (FSGroupFriend friend : groupFriends) {
            if (friend == null)
                continue;
            String fid = friend.getFriendUserId();
            if (!TextUtils.isEmpty(fid) && !CommonUtils.isAdvertisementUser(fid))
                tempList.add(friend);
        }

        // Sorting a temporary list before clearing and refilling the stored one keeps the stored
        // list complete until the swap. notifyDataSetChanged then redraws the grid.
        Collections.sort(tempList, new FriendListComparator());

        this.groupFriends.clear();
        this.groupFriends.addAll(tempList);
        notifyDataSetChanged();
    }

    /**
     * Matches the id ignoring case against the five FSConst default ids. userId must be non-null.
     */
    private boolean isDefaultUser(String userId) {
        boolean result = false;
        if (userId.equalsIgnoreCase(FSConst.DefaultLoverUserId)
                || userId.equalsIgnoreCase(FSConst.DefaultChildUserId)
                || userId.equalsIgnoreCase(FSConst.DefaultParentUserId)
                || userId.equalsIgnoreCase(FSConst.DefaultPetUserId)
                || userId.equalsIgnoreCase(FSConst.DefaultUserId)) {
            result = true;
        }
        return result;
    }

    public List<FSGroupFriend> getGroupFriends() {
        return groupFriends;
    }

    // one extra cell at position 0 for the refresh button
    public int getCount() {
        int count = groupFriends.size();
        return count + 1;
    }

    // Takes the index in the friend list: callers pass the cell position - 1 (cell 0 is refresh).
    public FSGroupFriend getItem(int position) {
        return groupFriends.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the child views found once at inflate time, so recycled cells skip findViewById.
     * getView never sets deleteimg.
     */
    static class ListItemView { // 그리드뷰의 아이템을 저장할 형식
        public TextView displayName;
        public ImageView ivPortrait;
        public ImageView ivDeviceIcon;
        public ImageView deleteimg;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ListItemView listItemView = null;
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.user_gallery_img, null);

            listItemView = new ListItemView();

            listItemView.displayName = (TextView) convertView.findViewById(R.id.userNickName);
            listItemView.ivPortrait = (ImageView) convertView.findViewById(R.id.user_cell_head);
            listItemView.ivDeviceIcon = (ImageView) convertView.findViewById(R.id.user_cell_device);
            listItemView.deleteimg = (ImageView) convertView.findViewById(R.id.user_delete_friend);

            convertView.setTag(listItemView);

        } else {
            listItemView = (ListItemView) convertView.getTag();
        }
        // Cell 0 hides the name and device icon. Because cells are recycled, the other branch must
        // restore the name's visibility and set the icon every time.
        if (position == 0) {
            listItemView.ivPortrait.setImageResource(R.drawable.ic_refresh);
            listItemView.displayName.setVisibility(View.GONE);
            listItemView.ivDeviceIcon.setVisibility(View.GONE);
        } else {
            listItemView.displayName.setVisibility(View.VISIBLE);

            FSGroupFriend groupFriend = null;
            // Bounds check on position - 1. A position past the list leaves groupFriend null here
            // instead of throwing.
            if (groupFriends != null && groupFriends.size() > position - 1) {
                groupFriend = groupFriends.get(position - 1);
            }

            int platformType = -1;
            String friendUserId = null;
            if (groupFriend != null) {
                friendUserId = groupFriend.getFriendUserId();
                platformType = groupFriend.getPlatformTypeId();
            }

            String currentUserId = null;
            FSUser currentUser = App.getCurrentUser();
            if (currentUser != null) {
                currentUserId = currentUser.getUserId();
            }

            String displayNameText;

            String portraitId;

            // When the friend id equals the current user's id (case-sensitive here), the cell
            // shows the "me" string and the current user's own portrait. Otherwise it shows the
            // friend's display name and portrait.
            if (!TextUtils.isEmpty(friendUserId) && !TextUtils.isEmpty(currentUserId)
                    && friendUserId.equals(currentUserId)) {
                displayNameText = context.getString(R.string.me);
                portraitId = App.getCurrentUser().getPortraitId();
            } else {
                displayNameText = CommonUtils.getFriendDisplayName(groupFriend);
                portraitId = groupFriend.getPortraitId();
            }

            if (FSConst.PlatformType_Functional == platformType) {
                listItemView.ivDeviceIcon.setVisibility(View.VISIBLE);
            } else {
                listItemView.ivDeviceIcon.setVisibility(View.GONE);
            }

            listItemView.displayName.setText(displayNameText);

            // Always called, which also replaces the refresh icon that a recycled cell 0 may have
            // left in ivPortrait.
            ImageManager.loadBitmap(portraitId, listItemView.ivPortrait);

        }

        return convertView;
    }

    /**
     * Uses the same ordering as the list adapter's comparator, except that the default-user rules
     * apply only when exactly one side is a default user. Two default users fall through to the
     * name comparison, so names "A" and "B" give A first.
     */
    public class FriendListComparator implements Comparator<FSGroupFriend> {

        @Override
        public int compare(FSGroupFriend lFriend, FSGroupFriend rFriend) {
            int lPlatformTypeId = lFriend.getPlatformTypeId();
            int rPlatformTypeId = rFriend.getPlatformTypeId();
            String lPortraitId = lFriend.getFriendUserId();
            String rPortraitId = rFriend.getFriendUserId();
            String lId = lFriend.getFriendUserId();
            String rId = rFriend.getFriendUserId();
            String lDisplayName = CommonUtils.getFriendDisplayName(lFriend);
            String rDisplayName = CommonUtils.getFriendDisplayName(rFriend);

            if (lId != null && lId.equalsIgnoreCase(App.getCurrentUserId()))
                return -1;

            if (rId != null && rId.equalsIgnoreCase(App.getCurrentUserId()))
                return 1;

            if (lPlatformTypeId == FSConst.PlatformType_Functional && rPlatformTypeId != FSConst.PlatformType_Functional) {
                return -1;
            }

            if (rPlatformTypeId == FSConst.PlatformType_Functional && lPlatformTypeId != FSConst.PlatformType_Functional) {
                return 1;
            }

            if (rPortraitId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")
                    && !lPortraitId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
                return -1;
            }

            if (lPortraitId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")
                    && !rPortraitId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
                return 1;
            }

            if (lId != null && isDefaultUser(lId) && !isDefaultUser(rId)) {
                return 1;
            }

            if (rId != null && isDefaultUser(rId) && !isDefaultUser(lId)) {
                return -1;
            }

            return lDisplayName.compareTo(rDisplayName);
        }
    }

}
