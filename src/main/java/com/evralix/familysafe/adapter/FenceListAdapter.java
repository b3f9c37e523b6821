/*
 * Shows a list of fences with one row per FSFence, giving its name (or an untitled text when the
 * name is empty), its radius in metres and its address. bindingData replaces the list that
 * getCount, getItem and getView read. loadInitData stores friend, group and name values alongside
 * that list.
 */
package com.evralix.familysafe.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.model.FSFence;

import java.util.ArrayList;
import java.util.List;

public class FenceListAdapter implements ListAdapter {

	private Context mContext;
	private String mFriendUserId;
	private String mGroupId;
	private String mFriendlyName;
	
	/**
	 * Starts empty so that getCount returns 0 before bindingData is called.
	 */
	private List<FSFence> fenceList = new ArrayList<FSFence>(); 
	private LayoutInflater mInflater;
	
	public FenceListAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
	}
	
	/**
	 * Only stores the three values; the shown methods never read them.
	 */
	public void loadInitData(String friendUserId, String groupId, String friendlyName){
		this.mFriendUserId = friendUserId;
		this.mGroupId = groupId;
		this.mFriendlyName = friendlyName;
	}
	
	/**
	 * Keeps the caller's list reference, so later changes to that list appear on the next getView;
	 * a null list makes getCount throw.
	 */
	public void bindingData(List<FSFence> data){
		fenceList = data;
		
	}
	
	@Override
	public int getCount() {
		
		return fenceList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return fenceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FSFence fence = fenceList.get(position);
		// Inflates a fresh row on every call and ignores convertView.
		convertView = mInflater.inflate(R.layout.activity_fencelist_item, null);
		TextView fenceNameTextView = (TextView) convertView.findViewById(R.id.tv_fencelist_item_name);
		TextView fenceAddressTextView = (TextView) convertView.findViewById(R.id.tv_fencelist_item_address);
		TextView fenceRadiusTextView = (TextView) convertView.findViewById(R.id.tv_fencelist_item_radius);
		
		String fenceName =  fence.getName();
		if(TextUtils.isEmpty(fenceName)){
			fenceName = mContext.getString(R.string.untitled);
		}
		fenceNameTextView.setText(fenceName);
		// A radius of 200 is shown as the radius label followed by ": 200m".
		fenceRadiusTextView.setText(mContext.getString(R.string.text_fence_radius) + ": " + fence.getRadius() + "m");
		fenceAddressTextView.setText(fence.getAddress());
		
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		
		return true;
	}

	@Override
	public boolean isEmpty() {
		
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		
		
	}

	@Override
	public boolean areAllItemsEnabled() {
		
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		
		return true;
	}

}
