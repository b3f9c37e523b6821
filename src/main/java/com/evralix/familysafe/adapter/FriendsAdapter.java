/*
 * Feeds a list view with one row per friend, showing name, device icon and portrait, plus a cached
 * location or one fetched from the server. bindingData filters and sorts the incoming friends into
 * groupFriends, and getCount, getItem and getView read that list. bindingData does not call
 * notifyDataSetChanged. When a shared friend has no cached location, getView starts a request; its
 * callback writes the row's text views and stores the result back into groupFriends through
 * bindLocation, so later redraws of that friend take the cached path. setAddressAndDistance turns
 * a location into distance text, reading the current user's location once and keeping it in
 * myLocation.
 */
package com.evralix.familysafe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.bislogic.ImageManager;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.MyLocation;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class FriendsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * bindingData replaces this list as a whole and never changes it in place. It starts empty, so
     * getCount returns 0 before any data is bound.
     */
    private List<FSGroupFriend> groupFriends = new ArrayList<FSGroupFriend>();
    private Context mContext;
    /**
     * The current user's position. setAddressAndDistance fetches it lazily the first time it is
     * needed and reuses it afterwards. While App has none it stays null, and the next call tries
     * again.
     */
    private MyLocation myLocation = null;

    public FriendsAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;

    }

    /**
     * Keeps only non-null friends whose id is non-empty, differs from the current user's id
     * ignoring case, and is not an advertisement user, then sorts them with FriendListComparator.
     * A null argument leaves the previous data in place. With no current user id, every friend is
     * dropped and the list becomes empty. Example: ids [me, A, ad-user] with current user "me"
     * gives just [A].
     */
    public void bindingData(List<FSGroupFriend> friends) {

        if (friends == null)
            return;

        List<FSGroupFriend> tempList = new ArrayList<FSGroupFriend>();

        String currentUserId = App.getCurrentUserId();
        for (FSGroupFriend friend : friends) {
            if (friend == null)
                continue;
            String fid = friend.getFriendUserId();
            if (!TextUtils.isEmpty(currentUserId) && !TextUtils.isEmpty(fid)
                    && !fid.equalsIgnoreCase(currentUserId)
                    && !CommonUtils.isAdvertisementUser(fid))
                tempList.add(friend);
        }

        // Sorting a private copy and swapping the reference at the end means getView never sees a
        // half-built list.
        Collections.sort(tempList, new FriendListComparator());
        this.groupFriends = tempList;

    }

    /**
     * Matches the id ignoring case against the five FSConst default ids. userId must be non-null,
     * and the comparator checks this before calling.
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

    /**
     * Returns the live list, so a reference a caller holds goes stale once bindingData swaps in a
     * new one.
     */
    public List<FSGroupFriend> getAdapterData() {
        return groupFriends;
    }

    public int getCount() {
        return groupFriends.size();
    }

    public Object getItem(int position) {
        return groupFriends.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a fresh row on every call instead of reusing convertView, so no text from another
     * friend's row can carry over. Unshared friends get fixed "not shared" texts. A location whose
     * user id is blank or the literal "null" counts as a failed lookup. A valid cached location is
     * shown directly, and a missing one triggers getFriendsLocation.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        FSGroupFriend groupFriend = groupFriends.get(position);

        convertView = mInflater.inflate(R.layout.list_item_friends, null);

        ImageView headImage = (ImageView) convertView.findViewById(R.id.friends_listitem_userface);
        ImageView ivDeviceIcon = (ImageView) convertView.findViewById(R.id.user_cell_device);
        TextView friendName = (TextView) convertView
                .findViewById(R.id.tv_friends_listitem_username);
        TextView addressText = (TextView) convertView
                .findViewById(R.id.tv_friends_listitem_address);
        TextView timeText = (TextView) convertView.findViewById(R.id.tv_friends_listitem_time);
        TextView dateText = (TextView) convertView.findViewById(R.id.tv_friends_listitem_date);
        TextView distance = (TextView) convertView.findViewById(R.id.tv_friends_listitem_distance);

        if (groupFriend != null) {

            String displayNameText = CommonUtils.getFriendDisplayName(groupFriend);
            String portraitId = groupFriend.getPortraitId();
            String friendId = groupFriend.getFriendUserId();
            int platformType = groupFriend.getPlatformTypeId();
            friendName.setText(displayNameText);
            // INVISIBLE rather than GONE keeps the icon's space in the row layout whether or not
            // it shows.
            if (FSConst.PlatformType_Functional == platformType) {
                ivDeviceIcon.setVisibility(View.VISIBLE);
            } else {
                ivDeviceIcon.setVisibility(View.INVISIBLE);
            }
            // Without a portrait id, the layout's default image stays.
            if (!TextUtils.isEmpty(portraitId)) {
                ImageManager.loadBitmap(portraitId, headImage);
            }
            if (groupFriend.getShared()) {

                FSLocation location = groupFriend.getCurLocation();

                if (location != null) {

                    // A blank user id, or the string "null", is treated as a failed lookup, and no
                    // request is made for it.
                    if (TextUtils.isEmpty(location.getUserId())
                            || location.getUserId().equalsIgnoreCase("null")) {

                        addressText.setText(mContext
                                .getString(R.string.text_profile_getlocation_failed));
                        distance.setText(mContext
                                .getString(R.string.text_profile_distance_failed));

                    } else {
                        String address = TextUtils.isEmpty(location.getAddress()) ? mContext
                                .getString(R.string.text_address_null) : location.getAddress();
                        addressText.setText(address);

                        // The check-in time is formatted to one string first, then split into
                        // separate date and time texts for the two views.
                        String datetime = DateUtil.dateTimeToString(location.getCheckInTime());
                        String date = DateUtil.getDateString(datetime);
                        String time = DateUtil.getTimeString(datetime);

                        timeText.setText(time);
                        dateText.setText(date);

                        setAddressAndDistance(location, distance);

                    }

                } else {

                    // This is the only branch that makes a network request. The callback later
                    // updates these same view objects.
                    getFriendsLocation(friendId, addressText, distance, timeText, dateText);

                }

            } else {
                addressText.setText(mContext.getString(R.string.text_unshare));
                distance.setText(mContext.getString(R.string.text_profile_distance_failed));

            }
        }

        return convertView;
    }

    /**
     * Tags the address view with the friend id, then asks FSService for that user's location. On
     * status 1 the reply map is copied into a new FSLocation and cached in groupFriends. The views
     * are written only if the location's user id matches the tag. Status 3 shows the "not shared"
     * text, and any other status shows the failure text.
     */
    private void getFriendsLocation(String fid, final TextView addrTV, final TextView distanceTV,
            final TextView timeTV, final TextView dateTV) {
        addrTV.setTag(fid);

        FSService.getUserLocation(mContext, fid, new HttpResultCallback(mContext) {

            @Override
            public void notifyResult(int msgCode, String[] resultStringArray) {
                // 2: request started
                if (msgCode == 2) {
                    addrTV.setText(mContext.getString(R.string.text_profile_finding));
                    distanceTV.setText(mContext.getString(R.string.text_profile_finding));
                }

                // 1: request failed
                if (msgCode == 1) {
                    addrTV.setText(mContext.getString(R.string.text_profile_getlocation_failed));
                    distanceTV.setText(mContext.getString(R.string.text_profile_getlocation_failed));
                }

                // 0: request succeeded
                if (msgCode == 0) {
                    int status = FSService.getReturnValue(resultStringArray);
                    switch (status) {
                        case 1:

                            FSLocation location = new FSLocation();

                            Map<String, String> locationMap = FSService
                                    .getReturnItem(resultStringArray);

                            ObjectUtil.getObjectFromMap(location, locationMap);

                            // Caching happens before the id check, so the location is kept even
                            // when this row's tag does not match it.
                            bindLocation(location);// bind again

                            String locationId = location.getUserId();
                            // Compares the tag set above with the location's user id, ignoring
                            // case. A reply for a different or blank user id leaves the row
                            // unchanged.
                            String frdId = (String) addrTV.getTag();
                            if (!TextUtils.isEmpty(locationId) && !TextUtils.isEmpty(frdId)
                                    && frdId.equalsIgnoreCase(locationId)) {

                                String address = TextUtils.isEmpty(location.getAddress()) ? mContext
                                        .getString(R.string.text_address_null) : location
                                        .getAddress();
                                addrTV.setText(address);

                                String datetime = DateUtil
                                        .dateTimeToString(location.getCheckInTime());
                                String date = DateUtil.getDateString(datetime);
                                String time = DateUtil.getTimeString(datetime);

                                timeTV.setText(time);
                                dateTV.setText(date);

                                setAddressAndDistance(location, distanceTV);

                            }

                            break;
                        case 3:
                            addrTV.setText(mContext.getString(R.string.text_profile_unshare));
                            distanceTV.setText(mContext.getString(R.string.text_profile_unshare));

                            break;
                        default:
                            addrTV.setText(mContext
                                    .getString(R.string.text_profile_getlocation_failed));
                            distanceTV.setText(mContext
                                    .getString(R.string.text_profile_getlocation_failed));

                            break;
                    }

                }
            }
        });

    }

    /**
     * Sets the location on every friend whose id equals the location's user id, ignoring case.
     * With a blank user id nothing matches. Duplicate friends with the same id all receive the
     * same object.
     */
    private void bindLocation(FSLocation location) {

        if (groupFriends == null)
            return;

        String locationId = location.getUserId();
        for (FSGroupFriend friend : groupFriends) {
            if (friend == null)
                continue;
            String fid = friend.getFriendUserId();
            if (!TextUtils.isEmpty(locationId) && !TextUtils.isEmpty(fid)
                    && fid.equalsIgnoreCase(locationId)) {
                friend.setCurLocation(location);
            }
        }
    }

    /**
     * Writes the "distance failed" text if the location is null, no current-user location is
     * available, the location id is empty, or the check-in time is null. Otherwise the distance is
     * myLocation.distanceTo(friend) divided by 1000, formatted to three decimals with a "km"
     * suffix. For example, 2500 becomes "2.500km".
     */
    private void setAddressAndDistance(FSLocation fsLocation, TextView distanceTextView) {

        if (fsLocation == null) {
            distanceTextView.setText(mContext.getString(R.string.text_profile_distance_failed));
        } else {

            if (myLocation == null) {
                myLocation = App.getCurrentUserLocation();
            }

            if (myLocation == null || TextUtils.isEmpty(fsLocation.getLocationId())
                    || fsLocation.getCheckInTime() == null) {
                distanceTextView.setText(mContext.getString(R.string.text_profile_distance_failed));
            } else {
                float distance = 0;

                // For the current user's own location the distance stays 0 and shows "0.000km".
                if (!App.getCurrentUserId().equalsIgnoreCase(fsLocation.getUserId())) {
                    MyLocation friendLocation = new MyLocation(fsLocation);
                    distance = myLocation.distanceTo(friendLocation) / 1000;

                }

                distanceTextView.setText(mContext.getString(R.string.text_profile_distance)
                        + String.format("%.3f", distance) + "km");
            }
        }
    }

    /**
     * Orders two friends by the first rule that separates them. The current user comes first.
     * Functional-platform friends come before others. Ids not equal to the literal tested below
     * come before ones that are. Non-default users come before default ones. Last comes display
     * name, using case-sensitive String.compareTo, so "Bob" sorts before "alice" because 'B' (66)
     * is below 'a' (97).
     */
    public class FriendListComparator implements Comparator<FSGroupFriend> {

        @Override
        public int compare(FSGroupFriend lFriend, FSGroupFriend rFriend) {
            int lPlatformTypeId = lFriend.getPlatformTypeId();
            int rPlatformTypeId = rFriend.getPlatformTypeId();
            // Both of these hold the friend user id, so the literal checks below test the user id.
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

            // Reached only when every rule above ties. A default left-hand friend sorts after the
            // right-hand one, whatever the right one is.
            if (lId != null && isDefaultUser(lId)) {
                return 1;
            }

            if (rId != null && isDefaultUser(rId)) {
                return -1;
            }

            return lDisplayName.compareTo(rDisplayName);
        }
    }
}
