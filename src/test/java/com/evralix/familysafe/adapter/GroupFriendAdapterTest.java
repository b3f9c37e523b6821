/*
 * Checks how GroupFriendAdapter orders the main screen's friend gallery and how it fills recycled
 * cells. The first test feeds in a mixed list and reads the order back from getGroupFriends. The
 * second builds cells with getView, passing a cell from one position back as the convertView for
 * another.
 */
package com.evralix.familysafe.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evralix.familysafe.AppTestBase;
import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen gallery's order.
 */
public class GroupFriendAdapterTest extends AppTestBase {

    /**
     * Builds a friend with only its id, nickname and platform type set.
     */
    private static FSGroupFriend friend(String id, String name, int platform) {
        FSGroupFriend friend = new FSGroupFriend();
        friend.setFriendUserId(id);
        friend.setNickName(name);
        friend.setPlatformTypeId(platform);
        return friend;
    }

    @Test
    public void ownEntryFirstThenDevicesThenByNameDefaultFriendsLast() {
        // The current user's id decides which entry counts as the user's own entry.
        FSUser me = new FSUser();
        me.setUserId("me");
        App.setCurrentUser(me);
        GroupFriendAdapter adapter = new GroupFriendAdapter(RuntimeEnvironment.getApplication());
        // The input mixes the default parent, an ordinary friend, the KOLA_AVATAR entry, a null, a
        // platform-5 device, the own entry and a platform-2 friend.
        adapter.setGroupFriends(Arrays.asList(friend(FSConst.DefaultParentUserId, "Dad", 1), friend("z", "zed", 1),
                friend(FSConst.KOLA_AVATAR, "ads", 1), null, friend("w", "watch", 5), friend("me", "me", 1),
                friend("a", "amy", 2)));
        List<String> order = new ArrayList<String>();
        for (FSGroupFriend friend : adapter.getGroupFriends()) {
            order.add(friend.getFriendUserId());
        }
        // The null and KOLA_AVATAR entries are dropped. The own entry comes first and the
        // platform-5 entry next, then amy before zed by name, with the default parent last.
        assertEquals(Arrays.asList("me", "w", "a", "z", FSConst.DefaultParentUserId), order);
        // The count is one more than the five entries kept, because position 0 of getView is the
        // refresh cell, as the second test shows.
        assertEquals(6, adapter.getCount());

        // two sample friends keep one order (by name), whichever comes first
        for (boolean parentFirst : new boolean[] {true, false}) {
            FSGroupFriend dad = friend(FSConst.DefaultParentUserId, "Dad", 1), kid = friend(FSConst.DefaultChildUserId, "Kid", 1);
            adapter.setGroupFriends(parentFirst ? Arrays.asList(dad, kid) : Arrays.asList(kid, dad));
            assertEquals(Arrays.asList(dad, kid), adapter.getGroupFriends());
        }
    }

    @Test
    public void cellsReusedBetweenRefreshAndFriendShowTheirOwnParts() {
        GroupFriendAdapter adapter = new GroupFriendAdapter(RuntimeEnvironment.getApplication());
        adapter.setGroupFriends(Arrays.asList(friend("w", "watch", 5)));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Position 0 builds the refresh cell, which is then passed back as convertView for
        // position 1, the watch; the reused cell must show the nickname again.
        View cell = adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.userNickName).getVisibility());
        assertEquals("watch", ((TextView) cell.findViewById(R.id.userNickName)).getText().toString());
        // and the refresh cell reusing the device's cell shows no device icon
        assertEquals(View.GONE, adapter.getView(0, cell, parent).findViewById(R.id.user_cell_device).getVisibility());
    }
}
