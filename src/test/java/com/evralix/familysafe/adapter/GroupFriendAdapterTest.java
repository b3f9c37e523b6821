package com.evralix.familysafe.adapter;

import static org.junit.Assert.assertEquals;

import com.evralix.familysafe.AppTestBase;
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

    private static FSGroupFriend friend(String id, String name, int platform) {
        FSGroupFriend friend = new FSGroupFriend();
        friend.setFriendUserId(id);
        friend.setNickName(name);
        friend.setPlatformTypeId(platform);
        return friend;
    }

    @Test
    public void ownEntryFirstThenDevicesThenByNameDefaultFriendsLast() {
        FSUser me = new FSUser();
        me.setUserId("me");
        App.setCurrentUser(me);
        GroupFriendAdapter adapter = new GroupFriendAdapter(RuntimeEnvironment.getApplication());
        adapter.setGroupFriends(Arrays.asList(friend(FSConst.DefaultParentUserId, "Dad", 1), friend("z", "zed", 1),
                friend(FSConst.KOLA_AVATAR, "ads", 1), null, friend("w", "watch", 5), friend("me", "me", 1),
                friend("a", "amy", 2)));
        List<String> order = new ArrayList<String>();
        for (FSGroupFriend friend : adapter.getGroupFriends()) {
            order.add(friend.getFriendUserId());
        }
        assertEquals(Arrays.asList("me", "w", "a", "z", FSConst.DefaultParentUserId), order);
        assertEquals(6, adapter.getCount());
    }
}
