/*
 * Holds one map implementation per provider in static fields and returns the one that matches
 * Configuration.isGoogleMapProvider(). The setters are expected to run before getDelegate; while
 * the selected slot is empty, callers get a fallback that only logs each method name and returns
 * null from locate.
 */
package com.evralix.familysafe.map.baidu;

import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.MyLocation;

import java.util.List;

public class MapDelegateFactory {

    private static IMapDelegate gmaps2Delegate = null;
    private static IMapDelegate bmapDelegate = null;

    /**
     * Fallback used by getDelegate while no delegate is set; callers of locate() through it
     * receive null.
     */
    private static IMapDelegate fakeDelegate = new IMapDelegate() {
        @Override
        public void showUserLocation(FSGroupFriend groupFriend, int clickFrom) {
            Logger.e("showUserLocation");
        }

        @Override
        public void showLocationHistory(FSGroupFriend groupFriend, List<FSLocation> locations, int selected) {
            Logger.e("showLocationHistory");
        }

        @Override
        public MyLocation locate() {
            Logger.e("locate");
            return null;
        }

        @Override
        public void refreshAroundPOI() {
            Logger.e("refreshAroundPOI");
        }

        @Override
        public void showMyLocation(MyLocation location) {
            Logger.e("showMyLocation");
        }


        @Override
        public void playHistoryTrace(List<FSLocation> locs){
            Logger.e("playHistoryOverlay");
        }
    };

    /**
     * Operations the map screens call on a provider: show one member, show history with a selected
     * index, locate, refresh nearby POIs, show one's own position, and play a trace.
     */
    public static interface IMapDelegate {
        public void showUserLocation(FSGroupFriend groupFriend, int clickFrom);

        public void showLocationHistory(FSGroupFriend mGroupFriend, List<FSLocation> result,
                                        int loaction_num);

        public MyLocation locate();

        public void refreshAroundPOI();

        public void showMyLocation(MyLocation location);

        public void playHistoryTrace(List<FSLocation> locs);
    }

    public static IMapDelegate getDelegate() {
        IMapDelegate retVal;
        // The provider is read again on every call, so a configuration change selects the other
        // slot without any reset.
        if (Configuration.isGoogleMapProvider()) {
            retVal = gmaps2Delegate;
        } else {
            retVal = bmapDelegate;
        }
        if (retVal == null) {
            try {
                // Thrown and caught at once so that Logger.ex has an exception to log before the
                // fallback is returned.
                throw new Exception("getDelegate: no delegate set");
            } catch (Exception e) {
                Logger.ex(e);
                retVal = fakeDelegate;
            }
        }
        return retVal;
    }

    public static void setGMaps2Delegate(IMapDelegate delegate) {
        Logger.e("setGMaps2Delegate");
        // Passing null empties the slot, so getDelegate falls back again.
        gmaps2Delegate = delegate;
    }

    public static void setBMapDelegate(IMapDelegate delegate) {
        Logger.e("setBMapDelegate");
        bmapDelegate = delegate;
    }
}
