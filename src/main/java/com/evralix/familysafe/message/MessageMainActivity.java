/*
 * Lists the current user's messages from MessageTable and opens the matching screen when one is
 * tapped. loadMessages refills, in place, the single list the adapter was built on and then
 * notifies the adapter. The update receiver lives from onCreate to onDestroy, so broadcasts
 * refresh the list even while the screen is paused.
 */
package com.evralix.familysafe.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.activity.AlertMessageDetailActivity;
import com.evralix.familysafe.activity.BaseActivity;
import com.evralix.familysafe.activity.FenceAMapActivity;
import com.evralix.familysafe.activity.FenceGMapActivity;
import com.evralix.familysafe.adapter.MessageAdapter;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.MessageTable;
import com.evralix.familysafe.model.FSMessage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's messages, grouped by kind (help, location, friend, system), newest first
 * within each kind. Reloads when resumed and on every message-update broadcast.
 */
public class MessageMainActivity extends BaseActivity {

    /**
     * Shared with the adapter. It is only cleared and refilled, never replaced; a new list object
     * would leave the adapter showing the old one.
     */
    private List<FSMessage> messages = new ArrayList<FSMessage>();
    private MessageAdapter adapter;

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_message_main);
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.text_messagemain_title);
        findViewById(R.id.titlebar_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.listview_message);
        listView.setEmptyView(findViewById(R.id.tv_message_empty));
        // The adapter needs the Activity itself: it posts location results with runOnUiThread.
        adapter = new MessageAdapter(this, messages);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // This must stay paired with the unregisterReceiver in onDestroy; registering anywhere
        // else would unbalance the two.
        registerReceiver(updateReceiver, new IntentFilter(FSConst.EXTRA_ACTION_UPDATE_MESSAGE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the MobclickAgent.onPause call for Umeng's session statistics.
        MobclickAgent.onResume(this);
        // Opening the list clears all message notifications.
        NotificationController.getInstance(this).cancleAllNotification();
        loadMessages();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    private void loadMessages() {
        // The four queries are appended in this order, so alerts come first and system and fence
        // messages last. A type left out of every call never shows here.
        messages.clear();
        messages.addAll(MessageTable.innerGetMessages(FSConst.MessageType_AlertUser, FSConst.MessageType_Alert_Nearby));
        messages.addAll(MessageTable.innerGetMessages(FSConst.MessageType_RequestUser, FSConst.MessageType_ResponseUser, FSConst.MessageType_CheckInMessage));
        messages.addAll(MessageTable.innerGetMessages(FSConst.MessageType_FriendRequest, FSConst.MessageType_FriendResponse));
        messages.addAll(MessageTable.innerGetMessages(FSConst.MessageType_SystemMessage, FSConst.MessageType_CommandResponse, FSConst.MessageType_Command, FSConst.MessageType_FenceAlert));
        adapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes messages directly; no header view is added to this list.
            FSMessage message = messages.get(position);
            int type = message.getMessageType();
            // These types open the detail screen and return at once, so the read flag below is not
            // touched for them here.
            if (type == FSConst.MessageType_AlertUser || type == FSConst.MessageType_ResponseUser || type == FSConst.MessageType_CheckInMessage || type == FSConst.MessageType_Alert_Nearby) {
                // The detail screen marks the message read when it is closed.
                Intent intent = new Intent(MessageMainActivity.this, AlertMessageDetailActivity.class);
                intent.putExtra("message", message);
                startActivity(intent);
                return;
            }
            // Fence alerts open the map and then fall through, so they are also marked read below.
            if (type == FSConst.MessageType_FenceAlert) {
                // The fence screen is chosen to match the configured map provider.
                Intent intent = new Intent(MessageMainActivity.this, Configuration.isGoogleMapProvider()
                        ? FenceGMapActivity.class : FenceAMapActivity.class);
                intent.putExtra("FenceMode", FSConst.FenceMode_Browse);
                // The fence parsed from the message is shown in browse mode, and the sender's id
                // is passed as FriendUserId.
                intent.putExtra("Fence", MessageManager.parseFenceMessage(MessageMainActivity.this, message));
                intent.putExtra("FriendUserId", message.getFromUserId());
                startActivity(intent);
            }
            // Location and friend requests are answered with the row's buttons; other messages
            // count as read once tapped.
            if (type != 1 && type != 7 && !message.getIsRead()) {
                message.setIsRead(true);
                // Written back only when the flag changes, so tapping a message that is already
                // read costs no table write.
                MessageTable.modifyMessage(message);
            }
        }
    };
}
