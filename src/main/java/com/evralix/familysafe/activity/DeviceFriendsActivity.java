/*
 * Shows the friends of one user, whose id comes from the FriendUserId intent extra, and lets a
 * qualifying user delete entries by long-pressing them. The list is fetched from FSService in
 * onCreate and again each time the refresh broadcast arrives. Each successful load replaces the
 * list field and rebinds the adapter. During a load, the current app user is flagged when their
 * own entry has right mask 3. Only a flagged user's long press on an entry whose mask is not 3
 * starts a delete through CommonUtils.
 */
package com.evralix.familysafe.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.DeviceFriendsAdapter;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DeviceFriendsActivity extends BaseActivity
{
    private Context cxt;
    private ListView mFriendsListView;
    /**
     * Replaced wholesale on each successful load rather than appended to.
     */
    private List<FSGroupFriend> deviceFriends = new ArrayList<FSGroupFriend>();
    private DeviceFriendsAdapter mFriendsAdapter;
    private String mFriendUserId;
    /**
     * Set true when a loaded list holds the app user's own entry with right mask 3. No reload sets
     * it back to false, so once true it stays true for the activity's life.
     */
    private boolean currentUserIsMaster;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_friends);
        cxt = this;
        initData();
        initView();
        initDeviceFriends();
        // A delete sends this broadcast once the server has dropped the friend; the list reloads.
        registerReceiver(updateReceiver, new IntentFilter("extra_action_refreshusers"));
    }

    @Override
    protected void onDestroy()
    {
        // Paired with registerReceiver in onCreate. Unregistering here stops reloads after the
        // activity is gone and keeps the receiver from leaking.
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            initDeviceFriends();
        }
    };

    private void initData()
    {
        Intent intent = getIntent();
        // Null if the extra is missing; the value is passed unchanged to every friends request.
        mFriendUserId = intent.getStringExtra("FriendUserId");
    }

    private void initView()
    {
        findViewById(R.id.titlebar_cancel).setOnClickListener(listener);
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.device_friends);
        mFriendsListView = (ListView) findViewById(R.id.listview_device_friends);
        // The empty view shows until a load brings entries, for example while the first request is
        // still pending.
        mFriendsListView.setEmptyView(CommonUtils.getEmptyView(this));
        mFriendsAdapter = new DeviceFriendsAdapter(this);
        mFriendsListView.setAdapter(mFriendsAdapter);
        mFriendsListView.setOnItemLongClickListener(mItemLongClickListener);
    }

    private void initDeviceFriends()
    {
        // Only msgCode 0 with return value 1 changes anything. Any other reply keeps the list
        // already shown.
        FSService.getGroupFriends(this, mFriendUserId, "", new HttpResultCallback(this)
        {
            @Override
            public void notifyResult(int msgCode, String[] resultStringArray)
            {
                super.notifyResult(msgCode, resultStringArray);
                if (msgCode == 0)
                {
                    int status = FSService.getReturnValue(resultStringArray);
                    switch (status)
                    {
                        case 1:
                            // Element 1 of the reply holds the serialized friend list.
                            deviceFriends = CommonUtils.getFriendListFromResult(resultStringArray[1]);

                            String currentAppUserId = App.getCurrentUserId();

                            for (FSGroupFriend friend : deviceFriends)
                            {
                                if (friend != null)
                                {
                                    String friendId = friend.getFriendUserId();
                                    // Both ids must be non-empty, so two missing ids never count
                                    // as a match.
                                    if (!TextUtils.isEmpty(currentAppUserId) && !TextUtils.isEmpty(friendId)
                                            && friendId.equals(currentAppUserId) && 3 == friend.getRightMask())
                                    {
                                        currentUserIsMaster = true;
                                    }
                                }
                            }

                            resetAdapter();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    private void resetAdapter()
    {
        // initView creates the adapter before onCreate sends the first request, so by the time a
        // reply arrives it is set.
        if (mFriendsAdapter != null)
        {
            mFriendsAdapter.bindingData(deviceFriends);
            mFriendsAdapter.notifyDataSetChanged();
        }
    }

    private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
            case R.id.titlebar_cancel:
                finish();
                break;
            default:
                break;
            }

        }
    };

    /**
     * Deletion is offered only to a flagged user, and never for entries with right mask 3, so
     * those entries cannot be removed from here. Returning false leaves the press unconsumed.
     */
    AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3)
        {
            FSGroupFriend groupFriend = (FSGroupFriend) ((DeviceFriendsAdapter) arg0.getAdapter()).getItem(position);
            if (currentUserIsMaster && groupFriend != null && groupFriend.getRightMask() != 3)
            {
                CommonUtils.deleteSelectedFriend(DeviceFriendsActivity.this, groupFriend, false);
            }
            return false;
        }
    };

    @Override
    protected void onPause()
    {
        super.onPause();
        // Analytics session tracking: each resume report in onResume is matched by this pause
        // report.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
