/*
 * Lists account names in rows with a delete icon, reading straight from the list given to the
 * constructor. Pressing a row's icon sends the handler an empty message whose what field is that
 * row's position, and the adapter itself never changes the list.
 */
package com.evralix.familysafe.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.familysafe.R;

import java.util.ArrayList;
import java.util.List;

public class AccountsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private Context mContext;

	private List<String> list = new ArrayList<String>();
	
	private Handler deleteAccountHandler;

	public AccountsAdapter(Context context, List<String> list, Handler handler) {

		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.mContext = context;
		// Keeps the caller's list object itself, replacing the empty default, so edits the caller
		// makes appear after notifyDataSetChanged.
		this.list = list;
		this.deleteAccountHandler=handler;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.list_item_multipleaccountspinner, null);

		}
		
		TextView accountText=(TextView) convertView.findViewById(R.id.tv_multipleaccount_name);
		ImageView deleteButton=(ImageView) convertView.findViewById(R.id.btn_multipleaccount_deleteaccount);
		
		accountText.setText(list.get(position));
		// The listener is set anew on every bind, so a recycled row reports its current position
		// rather than the one it was inflated for.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (deleteAccountHandler!=null) {
					deleteAccountHandler.sendEmptyMessage(position);
				}
			}
		});
		
		return convertView;
	}

}
