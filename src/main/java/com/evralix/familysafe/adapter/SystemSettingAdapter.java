/*
 * Feeds a fixed five-row system settings menu, whose titles and icons sit in parallel arrays
 * indexed by row position. Rows are recycled through a ListItemView holder kept in the view's tag.
 * Only row 0 shows the start-on-boot checkbox, which reads and writes its state through
 * Configuration; the other rows show a right-hand icon instead.
 */
package com.evralix.familysafe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.config.Configuration;

public class SystemSettingAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;

	/**
	 * Titles are read from App once, when the adapter is built. They must stay in the same order
	 * as icons, and getCount follows this array's length.
	 */
	private String[] titles = {
			App.getInstance().getString(R.string.boot_start),
			App.getInstance().getString(R.string.check_update), 
			App.getInstance().getString(R.string.feedback),
			App.getInstance().getString(R.string.about_us),
			App.getInstance().getString(R.string.logout) };

	private int[] icons = { R.drawable.system_setting_run, R.drawable.system_setting_app_update,
			R.drawable.system_setting_feedback, R.drawable.system_setting_about_evralix,
			R.drawable.system_setting_close };

	public SystemSettingAdapter(Context context) {
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		// No item objects exist here, so callers work from the position alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ListItemView listItemView;
		// A row is inflated only when none is offered for reuse. The holder stored in the tag then
		// saves the lookups on later binds.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_system_setting, null);
			listItemView = new ListItemView();

			listItemView.leftIcon = (ImageView) convertView.findViewById(R.id.system_setting_left_icon);
			listItemView.txtName = (TextView) convertView.findViewById(R.id.system_setting_title);
			listItemView.rightIcon = (ImageView) convertView.findViewById(R.id.system_setting_right_icon);
			listItemView.rightTxt = (TextView) convertView.findViewById(R.id.system_setting_right_txt);
			listItemView.checkbox=(CheckBox)convertView.findViewById(R.id.checkBox_runningsetting_startup);

			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		listItemView.txtName.setText(titles[position]);
		listItemView.leftIcon.setBackgroundResource(icons[position]);

		if (position == 0) {
			listItemView.checkbox.setVisibility(View.VISIBLE);
			// The box shows the stored setting again on each bind, because a recycled row may have
			// shown another state.
			listItemView.checkbox.setChecked(Configuration.getStartupRunning());
			listItemView.rightTxt.setText(R.string.boot_start);
			listItemView.rightTxt.setVisibility(View.VISIBLE);
			listItemView.rightIcon.setVisibility(View.GONE);

			// The listener is replaced on every bind of row 0 and saves each toggle straight to
			// Configuration.
			listItemView.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					switch (buttonView.getId()) {
					case R.id.checkBox_runningsetting_startup:
						Configuration.setStartupRunning(isChecked);
						break;
					}
				}
			});
		} else {
			// A recycled row 0 drops its start-on-boot box and text.
			listItemView.checkbox.setVisibility(View.GONE);
			listItemView.rightTxt.setVisibility(View.GONE);
			listItemView.rightIcon.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	class ListItemView {
		public ImageView leftIcon;//左侧图标
		public TextView txtName;//中间文本
		public ImageView rightIcon;//右边图标
		public TextView rightTxt;//右边文本
		public CheckBox checkbox;
	}
}
