/*
 * Lists the current user's friends and opens a detail screen when one is tapped. The list is first
 * filled from GroupFriendTable. If that table is empty, it is fetched from the server with loading
 * feedback; otherwise the cached rows are shown and then refreshed silently. A successful fetch
 * replaces curGroupFriends, writes the rows back to the table and rebinds FriendsAdapter. Two
 * broadcast actions trigger the same silent refresh while the activity exists. The search box
 * filters curGroupFriends in memory into searchResultGroupFriends, and item clicks index into
 * whatever list the adapter currently holds.
 */
package com.evralix.familysafe.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.FriendsAdapter;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.GroupFriendTable;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友管理界面，点击可以进入好友消息
 */
public class FriendsActivity extends BaseActivity {

    private ListView mFriendsListView = null;
    private ImageView mAddFriendButton = null;
    private FriendsAdapter mFriendsAdapter = null;
    private EditText searchFriendEditText;
    private TextView searchTipTextView;
    private Context cxt;

    /* 当前用户的所有好友列表 */
    private List<FSGroupFriend> curGroupFriends = new ArrayList<FSGroupFriend>();
    /**
     * Reused for every search: cleared and refilled, and bound to the adapter as the same list
     * object.
     */
    private List<FSGroupFriend> searchResultGroupFriends = new ArrayList<FSGroupFriend>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_friends);
        // Both initView and initGroupFriends must run after setContentView. initView comes first
        // so the adapter exists before any data is bound to it.
        cxt = this;

        initView();
        initGroupFriends();

        // Both actions register the same receiver, and the single unregisterReceiver call in
        // onDestroy removes every filter registered for it.
        registerAction("extra_action_refreshgroups");
        registerAction("extra_action_refreshusers");
    }

    private void registerAction(String action) {
        IntentFilter filter = new IntentFilter(action);
        registerReceiver(updateReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // 注销广播
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * 更新数据
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes false, so broadcast-driven refreshes give no loading feedback.
            getGroupFriends(false);
        }
    };

    private void initView() {
        //init title
        mAddFriendButton = (ImageView) findViewById(R.id.titlebar_right_iv);
        mAddFriendButton.setVisibility(View.VISIBLE);
        mAddFriendButton
                .setBackgroundResource(R.drawable.bg_btn_add_friend);
        mAddFriendButton.setOnClickListener(listener);
        findViewById(R.id.titlebar_cancel).setOnClickListener(listener);

        //add edittext
        searchFriendEditText = (EditText) findViewById(R.id.et_search_keyword);
        searchFriendEditText.addTextChangedListener(mTextWatcher);
        searchTipTextView = (TextView) findViewById(R.id.tv_search_tips);

        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.friend_managment);
        mFriendsListView = (ListView) this
                .findViewById(R.id.listview_friends);

        // The empty view from CommonUtils shows whenever the adapter holds no rows, including when
        // a search finds nothing.
        mFriendsListView.setEmptyView(CommonUtils
                .getEmptyView(this));

        mFriendsAdapter = new FriendsAdapter(this);
        mFriendsListView.setAdapter(mFriendsAdapter);
        mFriendsListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Reads the adapter's current data rather than curGroupFriends, so during a search
                // the position maps to the filtered row that is actually shown.
                List<FSGroupFriend> list_friends = mFriendsAdapter
                        .getAdapterData();
                // Guards against a position beyond the bound list.
                if (list_friends != null && position < list_friends.size()) {
                    FSGroupFriend groupFriend = list_friends.get(position);
                    // Friends of the functional platform type open device control. Other friends
                    // open user info, and only if they are not default friends; tapping a default
                    // friend does nothing.
                    if (groupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional) {
                    	Intent intent = new Intent(FriendsActivity.this,
                    			DeviceControlActivity.class);
                    	intent.putExtra("GroupFriend", groupFriend);
                    	startActivity(intent);
                    } else if (!CommonUtils.isDefaultFriend(groupFriend
                            .getFriendUserId())) {
                        Intent intent = new Intent(FriendsActivity.this,
                                UserInfoActivity.class);
                        intent.putExtra("isFuncFriend", false);
                        intent.putExtra("GroupFriend",
                                groupFriend);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    private void initGroupFriends() {

        // Cached rows come first so the screen can fill without waiting for the network.
        curGroupFriends = GroupFriendTable.getAllRecords();
        if (curGroupFriends == null || curGroupFriends.size() == 0) {
            // 数据库数据如果为空，就从服务器取数据
            getGroupFriends(true);
        } else {
            // 先显示数据库中的数据，再从服务器更新
            resetAdapter(curGroupFriends);
            // The silent refresh then replaces the cached rows if the server answers with status
            // 1.
            getGroupFriends(false);
        }

    }

    /**
     * 获取所有的好友列表
     */
    private void getGroupFriends(boolean showLoading) {

        FSService.getGroupFriends(this,
                "", "", new HttpResultCallback(this) {

                    public void notifyResult(int msg_code,
                                             String[] resultStringArray) {
                        // showLoading is captured by the callback, and the base class handling
                        // runs only for fetches that asked for loading feedback.
                        if (showLoading) {
                            super.notifyResult(msg_code, resultStringArray);
                        }
                        // Failures and non-1 statuses leave both the table and the displayed list
                        // unchanged.
                        if (0 != msg_code) {
                            return;
                        }

                        final int status = FSService
                                .getReturnValue(resultStringArray);
                        switch (status) {
                            case 1:

                                // The parsed server list replaces curGroupFriends, is written back
                                // to the table, and becomes the adapter's full, unfiltered data.
                                curGroupFriends = CommonUtils
                                        .getFriendListFromResult(resultStringArray[1]);
                                // 从服务器取得的数据放到数据库中
                                GroupFriendTable
                                        .updateGroupFriendsData(curGroupFriends);
                                // 将服务器中取得的好友列表数据放到adapter中
                                resetAdapter(curGroupFriends);
                                break;

                            default:
                                break;
                        }

                    }
                });

    }

    /**
     * 这是增加好友列表到Adapter当中
     *
     * @param curGroupFriends
     */
    private void resetAdapter(List<FSGroupFriend> curGroupFriends) {

        if (mFriendsAdapter != null) {
            // Binding alone does not redraw; notifyDataSetChanged makes the ListView pick up the
            // new rows.
            mFriendsAdapter.bindingData(curGroupFriends);
            mFriendsAdapter.notifyDataSetChanged();
        }
    }

    private OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent addByManuallyIntent;
            switch (v.getId()) {
                case R.id.titlebar_cancel:
                    finish();
                    break;
                case R.id.titlebar_right_iv:
                    // 手动添加好友
                    addByManuallyIntent = new Intent(FriendsActivity.this,
                            AddFriendManuallyActivity.class);
                    // Starts manual adding with type 0.
                    addByManuallyIntent.putExtra(
                            AddFriendManuallyActivity.INTENT_ADD_FRIEND_TYPE,
                            0);
                    startActivity(addByManuallyIntent);
                    break;

            }
        }

    };

    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String searchContent = s.toString();
            // The tip shows only while the box is empty.
            if (TextUtils.isEmpty(searchContent)) {
                searchTipTextView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE hides the tip but keeps its layout space, so the views below do not
                // shift.
                searchTipTextView.setVisibility(View.INVISIBLE);
            }
            searchLocalFriend();
        }
    };

    /**
     * Matching is a case-sensitive substring test on the friendly name or the nickname. For
     * example "Li" matches "Lily" but not "lily", and a friend whose two names are both empty
     * never matches.
     */
    private void searchLocalFriend() {
        String searchContent = searchFriendEditText.getText().toString();
        if (!TextUtils.isEmpty(searchContent)) {
            // If no friends are loaded, typing text leaves the adapter showing what it already
            // had.
            if (curGroupFriends != null && curGroupFriends.size() > 0) {
                // Clearing first stops results from earlier keystrokes from piling up in the
                // reused list.
                searchResultGroupFriends.clear();
                for (FSGroupFriend friend : curGroupFriends) {
                    String friendName = friend.getFriendlyName();
                    String nickName = friend.getNickName();
                    if ((!TextUtils.isEmpty(friendName) && friendName
                            .contains(searchContent))
                            || (!TextUtils.isEmpty(nickName) && nickName
                            .contains(searchContent))) {
                        searchResultGroupFriends.add(friend);
                    }

                }
                resetAdapter(searchResultGroupFriends);
            }
        } else {
            // An empty box restores the full list.
            resetAdapter(curGroupFriends);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause to the Umeng analytics agent; it is paired with the onResume call
        // below.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
