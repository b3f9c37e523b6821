/*
 * Shows a fixed pair of device pictures, one per row, taking the count from the portraits array
 * and using the row position as both item and id.
 */
package com.evralix.familysafe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evralix.familysafe.R;

public class ChooseDeviceAdapter extends BaseAdapter {
	public Context context = null;
	public int[] portraits = {R.drawable.choose_device_smartufo,R.drawable.choose_device_smartwatch};

	public ChooseDeviceAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return portraits.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, so a selection of 1 refers to portraits[1], the second
		// drawable.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// A fresh row is inflated on every call, and convertView is not reused.
		convertView = layoutInflater.inflate(R.layout.list_item_choose_avatar,
				null);
		ImageView ivPortrait = (ImageView) convertView
				.findViewById(R.id.listitem_avatar);
		ivPortrait.setBackgroundResource(portraits[position]);
		return convertView;
	}

	static class ListItemView {
		public ImageView ivPortrait;
	}
}
