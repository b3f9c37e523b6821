/*
 * Shows one friend's fences and opens the map editor to add or edit them, and deletes them through
 * FSService. The list comes from the "fenceList" extra when that is non-empty, otherwise from the
 * server. onResume reloads it from the server every time the screen becomes visible, so changes
 * saved in the editor appear on return. Adding is capped at six fences, and the editor class is
 * Google-map based only when Configuration.getMapProvider() returns "Google". A long press stores
 * the row position and opens a dialog that edits or deletes the fence at that position.
 */
package com.evralix.familysafe.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.FenceListAdapter;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.model.FSFence;
import com.evralix.familysafe.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FenceListActivity extends BaseActivity {

    /**
     * Replaced wholesale by each server load; null when the intent has no "fenceList" extra, which
     * the add check allows for.
     */
    private List<FSFence> mFenceList = new ArrayList<FSFence>();
    private FenceListAdapter mFenceListAdapter;
    private ImageView mAddButton;

    private String mFriendUserId;
    private String mFriendlyName;
    private String mGroupId;
    private ListView mSlideListView;

    /**
     * Row chosen by the last long press, or -1 when none; reset after every dialog choice.
     */
    private int currentSelectedPositionInList = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fencelist);
        initView();
        initData();
    }

    private void initView() {
        mAddButton = (ImageView) findViewById(R.id.img_fencelist_add);
        mSlideListView = (ListView) findViewById(R.id.listview_fencelist);
        findViewById(R.id.img_fencelist_cancel).setOnClickListener(listener);
        mAddButton.setOnClickListener(listener);
        mFenceListAdapter = new FenceListAdapter(this);
        mSlideListView.setAdapter(mFenceListAdapter);
        mSlideListView.setOnItemClickListener(mItemClickListener);
        mSlideListView.setOnItemLongClickListener(mItemLongClickListener);
    }

    private void initData() {
        Intent intent = getIntent();
        mFriendUserId = intent.getStringExtra("FriendUserId");
        mGroupId = intent.getStringExtra("GroupId");
        mFriendlyName = intent.getStringExtra("FriendlyName");
        // Unchecked cast of the serialized extra; when it is null or empty, the server load below
        // is used instead.
        mFenceList = (List<FSFence>) intent.getSerializableExtra("fenceList");
        mFenceListAdapter.loadInitData(mFriendUserId, mGroupId, mFriendlyName);
        if (mFenceList != null && mFenceList.size() > 0) {
            mFenceListAdapter.bindingData(mFenceList);
            // Setting the adapter again makes the ListView rebuild its rows from the new data.
            mSlideListView.setAdapter(mFenceListAdapter);
        } else {
            getGeoFences(mFriendUserId);
        }
    }

    /**
     * On status 1, the second result string is parsed into a new list that replaces mFenceList and
     * the adapter data. Other statuses and result codes leave the list as it was.
     */
    private void getGeoFences(String friendId) {
        FSService.getFences(FenceListActivity.this, friendId, new HttpResultCallback(this) {
            public void notifyResult(int msgCode, String[] resultStringArray) {
                if (msgCode == 0) {
                    int status = FSService.getReturnValue(resultStringArray);
                    switch (status) {
                        case 1:
                            mFenceList = CommonUtils.getGeoFencesFromResult(resultStringArray[1]);
                            mFenceListAdapter.bindingData(mFenceList);
                            mSlideListView.setAdapter(mFenceListAdapter);
                            break;
                        default:
                           break;
                    }
                }
            }
        });
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_fencelist_cancel:
                    finish();
                    break;
                case R.id.img_fencelist_add:
                        // At six or more fences the add is refused with a toast; a list of 5 still
                        // allows one more.
                        if (mFenceList != null && mFenceList.size() >= 6) {
                            CommonUtils.showToast(FenceListActivity.this, R.string.text_fence_numlimit);
                        } else {
                            String map_provider = Configuration.getMapProvider();
                            Intent intent;
                            if ("Google".equals(map_provider)) {
                                intent = new Intent(FenceListActivity.this, FenceGMapActivity.class);
                            } else {
                                intent = new Intent(FenceListActivity.this, FenceAMapActivity.class);
                            }
                            intent.putExtra("FenceMode",FSConst.FenceMode_Add);
                            intent.putExtra("FriendUserId",mFriendUserId);
                            intent.putExtra("GroupId", mGroupId);
                            // LastFenceNo is -1 for an empty list, otherwise the fence number of
                            // the last entry in list order.
                            if (mFenceList == null || mFenceList.size() == 0) {
                                intent.putExtra("LastFenceNo", -1);
                            } else {
                                intent.putExtra("LastFenceNo", mFenceList.get(mFenceList.size() - 1).getFenceNo());
                            }
                            startActivity(intent);
                        }
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The fence is taken from the adapter rather than from mFenceList, so a tap opens
            // whatever row the adapter shows at i.
            FSFence fence = (FSFence) adapterView.getAdapter().getItem(i);
            editFence(fence);
        }
    };


    AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            currentSelectedPositionInList = i;
            // Returning true consumes the long press so no item click follows.
            AlertDialog mAlertDialog = new AlertDialog.Builder(FenceListActivity.this).setItems(R.array.fence_operation, mDialogOnClickListener).create();
            mAlertDialog.show();
            return true;
        }
    };

    DialogInterface.OnClickListener mDialogOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The position is rechecked because a reload or delete can shrink or replace the list
            // between the long press and the choice.
            if (currentSelectedPositionInList > -1 && mFenceList != null && mFenceList.size() > currentSelectedPositionInList) {
                FSFence fence = mFenceList.get(currentSelectedPositionInList);
                if (fence != null) {
                    switch (i) {
                        // Dialog item 0 edits and item 1 deletes; any other index does nothing.
                        case 0:
                            editFence(fence);
                            break;
                        case 1:
                            deleteFence(fence);
                            break;
                    }
                }
            }
            currentSelectedPositionInList = -1;
        }
    };

    /**
     * Opens the provider's map editor in edit mode, passing the fence itself as a serializable
     * extra.
     */
    private void editFence(FSFence fence) {
        Intent intent;
        String map_provider = Configuration.getMapProvider();
        if ("Google".equals(map_provider)) {
            intent = new Intent(FenceListActivity.this, FenceGMapActivity.class);
        } else {
            intent = new Intent(FenceListActivity.this, FenceAMapActivity.class);
        }
        intent.putExtra("FenceMode", FSConst.FenceMode_Edit);
        intent.putExtra("Fence", fence);
        intent.putExtra("FriendUserId", mFriendUserId);
        intent.putExtra("GroupId", mGroupId);
        startActivity(intent);
    }


    /**
     * Deletes on the server by fence id. On status 1 it removes the same object from the local
     * list and redraws the rows without reloading from the server.
     */
    private void deleteFence(final FSFence fence) {
        if (fence != null) {
            FSService.deleteFence(FenceListActivity.this, fence.getFenceId(), new HttpResultCallback(this) {
                public void notifyResult(int msgCode, String[] resultStringArray) {
                    if (msgCode == 0) {
                        int status = FSService.getReturnValue(resultStringArray);
                        switch (status) {
                            case 1:
                                mFenceList.remove(fence);
                                mFenceListAdapter.bindingData(mFenceList);
                                mSlideListView.setAdapter(mFenceListAdapter);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // Reloads on every resume, including the first one after onCreate, so the list reflects
        // fences added, edited or deleted in the editor.
        getGeoFences(mFriendUserId);
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
