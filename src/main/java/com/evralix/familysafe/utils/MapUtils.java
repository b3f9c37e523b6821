/*
 * Links group friends to their latest reported positions and wraps an FSLocation's raw coordinates
 * in a Google Maps LatLng.
 */
package com.evralix.familysafe.utils;

import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSLocation;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class MapUtils {



    /** 为List<FSGroupFriend>添加 location
     *
     * @param retVal        组成员列表
     * @param locations     新location列表
     */
    public static void setFriendWithLocation(List<FSGroupFriend> retVal, List<FSLocation> locations) {
        Logger.d("start--->");
        // Nothing happens if either list is null, and null locations are skipped.
        if (null != retVal && null != locations) {
            for (int i = 0; i < locations.size(); i++) {
                FSLocation location = locations.get(i);
                boolean isValidLocation = null != location;
                if (isValidLocation) {

                    for (int j = 0; j < retVal.size(); j++) {
                        FSGroupFriend friend = retVal.get(j);
                        // User IDs are matched ignoring case, and only the first matching friend
                        // is updated. A later location for the same user replaces an earlier one,
                        // and a location with no matching friend is dropped.
                        if (friend.getFriendUserId().equalsIgnoreCase(location.getUserId())) {//一样就添加位置信息
                            friend.setCurLocation(location);
                            break;
                        }
                    }

                }
            }
        }
        Logger.d("stop--->");
    }

    public static LatLng createBaiduLatLng(FSLocation fsLocation) {
        // A null input gives LatLng(0, 0), which LocationUtils.isValidLocation rejects. The raw
        // latitude and longitude are used, not the GCJ-02 pair.
        double lat=0, lng=0;
        if (null != fsLocation) {
            lat = fsLocation.getLatitude();
            lng = fsLocation.getLongitude();
        }
        return new LatLng(lat, lng);
    }
}
