/*
 * Backs an expandable history list in which each group is a merged location and its children are
 * the individual fixes merged into it. BindingData copies two caller lists into adapter-owned
 * lists. mergedLocations drives every group and child count and view. totalLocations is a flat
 * list that supplies the running child numbers, the earliest and latest check-in queries, and the
 * stop flag. Tapping a group's expand area calls back into the pull-to-refresh list to expand or
 * collapse that group.
 */
package com.evralix.familysafe.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.MergedLocation;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.LocationUtils;
import com.evralix.familysafe.view.pulltorefresh.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Group views are inflated anew on every call, while child views are recycled through
 * ChildHolderView.
 */
public class HistoryExpandAdapter extends BaseExpandableListAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Used only by the group click listener, which reaches the inner expandable list through
	 * getRefreshableView to expand or collapse a group.
	 */
	private PullToRefreshExpandableListView listViewHistoryTrack;

	/**
	 * showTempHumi is fixed for the adapter's lifetime and decides whether the temperature and
	 * humidity rows are visible in both group and child rows.
	 */
	public HistoryExpandAdapter(Context context, PullToRefreshExpandableListView listViewHistoryTrack, boolean showTempHumi) {
		super();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		this.listViewHistoryTrack = listViewHistoryTrack;
		this.showTempHumi = showTempHumi;
	}

	/**
	 * Group source: each element supplies one group row and, through getMergedHistoryList, that
	 * group's children.
	 */
	private List<MergedLocation> mergedLocations = new ArrayList<MergedLocation>();
	/**
	 * Flat list of all fixes; index 0 is read as the newest and the last index as the oldest.
	 */
	private List<FSLocation> totalLocations = new ArrayList<FSLocation>();
	/**
	 * Scratch fields overwritten on each getGroupView or getChildView call, so they hold
	 * meaningful data only during that call.
	 */
	private MergedLocation groupLocation = null;
	private FSLocation childLocation = null;
	private boolean showTempHumi;

	/**
	 * Clears and refills the adapter's own lists, so later changes to the caller's lists do not
	 * reach the adapter. ArrayList.addAll throws NullPointerException on a null argument. It does
	 * not notify the list view, so the caller must refresh it.
	 */
	public void BindingData(List<MergedLocation> mergedLocations, List<FSLocation> totalLocations) {

		this.mergedLocations.clear();
		this.totalLocations.clear();

		this.mergedLocations.addAll(mergedLocations);
		this.totalLocations.addAll(totalLocations);
	}

	/**
	 * Returns the live internal list, so changes made through it change what the adapter numbers
	 * and reports.
	 */
	public List<FSLocation> getTotalLocations() {

		return totalLocations;
	}

	/**
	 * 最久远的历史记录的时间
	 */
	public Date getEarlestCheckInTime() {

		// With no data, the current time is returned instead of null.
		if (totalLocations != null && totalLocations.size() > 0) {
			FSLocation fsLocationEarlest = totalLocations.get(totalLocations.size() - 1);
			return fsLocationEarlest.getCheckInTime();
		}

		return new Date();
	}

	/**
	 * 历史轨迹 显示最新的历史记录
	 * 
	 */
	public Date getLatestCheckInTime() {

		if (totalLocations != null && totalLocations.size() > 0) {
			FSLocation fsLocationLastest = totalLocations.get(0);
			return fsLocationLastest.getCheckInTime();
		}

		return new Date();
	}

	/**
	 * Counts the flat fixes, not the groups; for example, two groups holding three and zero fixes
	 * report whatever totalLocations holds, independent of getGroupCount.
	 */
	public int getTotalCount() {
		return totalLocations != null ? totalLocations.size() : 0;
	}

	public Object getChild(int groupPosition, int childPosition) {
		// Children are looked up inside the group's merged list, not in totalLocations.
		return mergedLocations.get(groupPosition).getMergedHistoryList().get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are just positions within the group.
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		ChildHolderView childView;
		// Read before the holder branch so both the new and the recycled paths bind the same fix.
		childLocation = mergedLocations.get(groupPosition).getMergedHistoryList().get(childPosition);
		// Holder pattern: findViewById runs only when a row is first inflated, and the holder is
		// stored as the view's tag for reuse.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_history_list_child, null);
			childView = new ChildHolderView();
			childView.childTimeText = (TextView)convertView.findViewById(R.id.tv_history_list_time);
			childView.childDateText = (TextView)convertView.findViewById(R.id.tv_history_list_date);
			childView.childLocationText = (TextView)convertView.findViewById(R.id.tv_history_show_location_text);
			childView.childSrcTypeIV = (ImageView)convertView.findViewById(R.id.tv_history_list_srctype);
			childView.childAccuracy = (TextView)convertView.findViewById(R.id.tv_history_list_accuracy);
			childView.childStayTime = (TextView)convertView.findViewById(R.id.tv_history_list_staytime);
			childView.childNum = (TextView)convertView.findViewById(R.id.tv_history_list_num);
			childView.tempHumiChildLL = (LinearLayout)convertView.findViewById(R.id.temp_humi_child_ll);
			childView.tempChildTv = (TextView)convertView.findViewById(R.id.child_tv_history_list_temp);
			childView.humiChildTv = (TextView)convertView.findViewById(R.id.child_tv_history_list_humi);
			convertView.setTag(childView);
		} else {
			childView = (ChildHolderView)convertView.getTag();
		}
		// The child number comes from the fix's position in the flat list, so numbering runs
		// across all groups rather than restarting per group; if the fix is not found, indexOf
		// returns -1 and the row shows "0.".
		int childPositionReal = totalLocations.indexOf(childLocation);

		childView.childNum.setText((childPositionReal + 1) + ".");
		Date checkInTime = childLocation.getCheckInTime();
		// The check-in time is formatted once to a string, and date and time are cut from that
		// string.
		String sTime = DateUtil.dateTimeToString(checkInTime);
		String date = DateUtil.getDateString(sTime);
		String time = DateUtil.getTimeString(sTime);

		childView.childTimeText.setText(time);
		childView.childDateText.setText(date);

		// 设置地址
		String address = mContext.getString(R.string.text_address_null);
		// The coordinates text uses "\n" as its separator and is appended after either the real
		// address or the placeholder.
		String latLon = LocationUtils.getLatitudeLongitudeText(childLocation.getLongitudeGcj02(), childLocation.getLatitudeGcj02(), mContext, "\n");
		// An address that is empty or the literal text "null" (any case) is treated as missing.
		if (!TextUtils.isEmpty(childLocation.getAddress()) && !childLocation.getAddress().equalsIgnoreCase("null")) {
			address = childLocation.getAddress() + latLon;
		} else {
			address += latLon;
		}
		childView.childLocationText.setText(address);
		// end:设置地址
		
		
		int srcId = R.drawable.locate_mode_cell;
		int typeId = childLocation.getCheckInSrcId();
		// Source-id ranges: below 20 and 31–50 use the cell icon, 21–30 GPS, 51–70 Wi-Fi; ids of
		// exactly 20 or above 70 keep the initial cell icon, so 25 shows GPS, 20 shows cell and 80
		// shows cell.
		if (typeId < 20) {
			srcId = R.drawable.locate_mode_cell;
		} else if (typeId >= 21 && typeId <= 30) {
			srcId = R.drawable.locate_mode_gps;
		} else if (typeId >= 31 && typeId <= 50) {
			srcId = R.drawable.locate_mode_cell;
		} else if (typeId >= 51 && typeId <= 70) {
			srcId = R.drawable.locate_mode_wif;
		}
		childView.childSrcTypeIV.setBackgroundResource(srcId);
		// Accuracy values of 0 or 1234 are shown as unknown rather than as a distance in metres.
		if (childLocation.getAccuracy() != 0 && childLocation.getAccuracy() != 1234) {
			childView.childAccuracy.setText(mContext.getString(R.string.text_historyshow_accuracy) + String.valueOf(childLocation.getAccuracy()) + "m");
		} else {
			childView.childAccuracy.setText(mContext.getString(R.string.text_historyshow_accuracy) + mContext.getString(R.string.text_time_unknown));
		}

		// 设置定位类型图标
		setLocateMode(childView.childLocationText, 1);
		// end:设置定位类型图标

		if (childLocation.getUpdateTime() == null) {
			// Without an update time, a fixed stay-time label is shown instead of a computed
			// duration.
			childView.childStayTime.setText(mContext.getString(R.string.text_historyshow_staytimefrequence));
		} else {
			// The stay duration is computed from the update time and the check-in time of the same
			// fix.
			childView.childStayTime.setText(mContext.getString(R.string.text_historyshow_staytime)
					+ DateUtil.computeStayTime(mContext, childLocation.getUpdateTime(), childLocation.getCheckInTime()));
		}

		/** 显示温湿度 */
		if (showTempHumi) {
			childView.tempHumiChildLL.setVisibility(View.VISIBLE);

			double humi = childLocation.getHumi();
			double temp = childLocation.getTemp();

			String unknowText = mContext.getString(R.string.text_time_unknown);
			// Negative humidity and temperatures below -299 print the unknown text; for example,
			// -300 prints unknown while -5.0 prints "-5.0°C".
			String humiText = humi < 0 ? unknowText : String.valueOf(humi);
			String tempText = temp < -299 ? unknowText : String.valueOf(temp);

			childView.tempChildTv.setText(mContext.getString(R.string.temperature) + tempText + "°C");
			childView.humiChildTv.setText(mContext.getString(R.string.humidity) + humiText + "%");

		} else {
			childView.tempHumiChildLL.setVisibility(View.GONE);
		}
		/** end: 显示温湿度 */

		return convertView;
	}

	/**
	 * The mode argument is not read: the GPS drawable is always placed on the right of the text,
	 * and its bounds are set to its minimum size because setCompoundDrawables draws only with
	 * explicit bounds.
	 */
	private void setLocateMode(TextView textView, int mode) {

		Drawable img = mContext.getResources().getDrawable(R.drawable.locate_mode_gps);

		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());

		textView.setCompoundDrawables(null, null, img, null);

	}

	public int getChildrenCount(int groupPosition) {

		return mergedLocations.get(groupPosition).getMergedHistoryList().size();
	}

	public Object getGroup(int groupPosition) {

		return mergedLocations.get(groupPosition);
	}

	public int getGroupCount() {

		return mergedLocations.size();
	}

	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	/**
	 * Overwritten by every getGroupView call, so they refer to the most recently built group row
	 * only.
	 */
	private TextView groupArrow;
	private TextView groupFoldImage;

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {

		groupLocation = mergedLocations.get(groupPosition);
		View groupView = null;
		// convertView is ignored, so a new group row is inflated every time.
		groupView = mInflater.inflate(R.layout.activity_history_list_group, null);

		TextView groupNum = (TextView)groupView.findViewById(R.id.tv_history_list_group_num);
		TextView groupTimeText = (TextView)groupView.findViewById(R.id.tv_history_list_time);
		TextView groupDateText = (TextView)groupView.findViewById(R.id.tv_history_list_date);
		TextView groupLocationText = (TextView)groupView.findViewById(R.id.tv_history_show_location_text);
		ImageView groupSrcTypeIV = (ImageView)groupView.findViewById(R.id.tv_history_group_list_srctype);
		TextView groupAccuracy = (TextView)groupView.findViewById(R.id.tv_history_list_accuracy);
		TextView groupStayTime = (TextView)groupView.findViewById(R.id.tv_history_list_staytime);

		groupArrow = (TextView)groupView.findViewById(R.id.btn_arrow);
		groupFoldImage = (TextView)groupView.findViewById(R.id.img_foldimg);
		RelativeLayout groupRelativeExpand = (RelativeLayout)groupView.findViewById(R.id.relative_expand);
		TextView groupTVCount = (TextView)groupView.findViewById(R.id.tv_child_count);
		
		LinearLayout tempHumiGroupLL = (LinearLayout)groupView.findViewById(R.id.temp_humi_group_ll);
		TextView tempGroupTv = (TextView)groupView.findViewById(R.id.group_tv_history_list_temp);
		TextView humiGroupTv = (TextView)groupView.findViewById(R.id.group_tv_history_list_humi);
		if (showTempHumi) {
			tempHumiGroupLL.setVisibility(View.VISIBLE);
		} else {
			tempHumiGroupLL.setVisibility(View.GONE);
		}

		// The group's displayed time comes from its date scope rather than a single fix's check-in
		// time.
		Date checkInTime = groupLocation.getDateScope();

		String sTime = DateUtil.dateTimeToString(checkInTime);
		String date = DateUtil.getDateString(sTime);
		String time = DateUtil.getTimeString(sTime);

		groupTimeText.setText(time);
		groupDateText.setText(date);

		// 设置地址
		String address = mContext.getString(R.string.text_address_null);
		String latLon = LocationUtils.getLatitudeLongitudeText(groupLocation.getLocation().getLongitudeGcj02(), groupLocation.getLocation().getLatitudeGcj02(), mContext, "\n");
		if (!TextUtils.isEmpty(groupLocation.getLocation().getAddress()) && !groupLocation.getLocation().getAddress().equalsIgnoreCase("null")) {
			address = groupLocation.getLocation().getAddress() + latLon;
		} else {
			address += latLon;
		}
		groupLocationText.setText(address);
		// end:设置地址
		
		int srcId = R.drawable.locate_mode_cell;
		int typeId = groupLocation.getLocation().getCheckInSrcId();
		Log.e("historyp", time);
		Log.e("history", String.valueOf(typeId));
		// Same ranges as the child rows except that ids below 20 use the SDK icon here instead of
		// the cell icon.
		if (typeId < 20) {
			srcId = R.drawable.locate_mode_sdk;
		} else if (typeId >= 21 && typeId <= 30) {
			srcId = R.drawable.locate_mode_gps;
		} else if (typeId >= 31 && typeId <= 50) {
			srcId = R.drawable.locate_mode_cell;
		} else if (typeId >= 51 && typeId <= 70) {
			srcId = R.drawable.locate_mode_wif;
		}
		groupSrcTypeIV.setBackgroundResource(srcId);

		// The stay time text comes ready-made from the merged location, unlike child rows, which
		// compute it.
		groupStayTime.setText(mContext.getString(R.string.text_historyshow_staytime) + groupLocation.getStayTime());

		// 设置收起展开是否可用
		if (mergedLocations.get(groupPosition).getMergedHistoryList().size() > 0) {

			// Groups with merged children hide the sequence number and show the expand area with
			// the child count; single fixes do the reverse.
			setAccuracyText(true, groupLocation, groupAccuracy, tempGroupTv, humiGroupTv);
			groupNum.setVisibility(View.GONE);
			groupRelativeExpand.setVisibility(View.VISIBLE);
			groupTVCount.setVisibility(View.VISIBLE);
			groupTVCount.setText(String.valueOf(mergedLocations.get(groupPosition).getMergedHistoryList().size()));
		} else {

			setAccuracyText(false, groupLocation, groupAccuracy, tempGroupTv, humiGroupTv);
			groupNum.setVisibility(View.VISIBLE);
			// Single-fix groups are numbered by group position, independent of the flat-list
			// numbering used by child rows.
			groupNum.setText((groupPosition + 1) + ".");
			groupRelativeExpand.setVisibility(View.GONE);
			groupTVCount.setVisibility(View.GONE);
		}
		// end:设置收起展开是否可用

		// 设置收起展开图片
		if (isExpanded) {
			// Arrow and fold icons mirror the expanded state passed in by the list.
			groupArrow.setBackgroundResource(R.drawable.ic_history_arrowup);
			groupFoldImage.setBackgroundResource(R.drawable.ic_history_unfold);
		} else {
			groupArrow.setBackgroundResource(R.drawable.ic_history_arrowdown);
			groupFoldImage.setBackgroundResource(R.drawable.ic_history_fold);
		}
		// end:设置收起展开图片

		// 设置定位类型图标
		setLocateMode(groupLocationText, 1);
		// end:设置定位类型图标

		groupRelativeExpand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Uses the isExpanded value captured when this row was built to choose between
				// collapsing and expanding.
				if (isExpanded) {
					listViewHistoryTrack.getRefreshableView().collapseGroup(groupPosition);
				} else {
					listViewHistoryTrack.getRefreshableView().expandGroup(groupPosition);
				}
			}
		});

		return groupView;
	}
	
	/**
	 * Writes the accuracy and average climate texts: merged groups report accuracy in km with
	 * average labels, single fixes in m with plain labels. When accuracy is 0 or 1234, only the
	 * unknown-accuracy text is written and the temperature and humidity views keep their previous
	 * text.
	 */
	private void setAccuracyText(boolean isMerged, MergedLocation groupLocation, TextView groupAccuracy, TextView tempGroupTv, TextView humiGroupTv) {
		
		if (groupLocation.getMergeAccuracy() != 0 && groupLocation.getMergeAccuracy() != 1234) {
			
			//温湿度数据
			double humi = groupLocation.getAverageHumi();
			double temp = groupLocation.getAverageTemp();

			String unknowText = mContext.getString(R.string.text_time_unknown);
			String humiText = humi < 0 ? unknowText : String.valueOf(humi);
			String tempText = temp < -299 ? unknowText : String.valueOf(temp);
			
			if (!isMerged) {
				groupAccuracy.setText(mContext.getString(R.string.text_historyshow_accuracy) + String.valueOf(groupLocation.getMergeAccuracy()) + "m");
				tempGroupTv.setText(mContext.getString(R.string.temperature)+ tempText);
				humiGroupTv.setText(mContext.getString(R.string.humidity) + humiText + "%");
			} else {
				groupAccuracy.setText(mContext.getString(R.string.text_historyshow_merge_accuracy) + String.valueOf(groupLocation.getMergeAccuracy()) + "km");
				tempGroupTv.setText(mContext.getString(R.string.average_temperature)+ tempText);
				humiGroupTv.setText(mContext.getString(R.string.average_humidity) + humiText + "%");
			}
		} else {
			groupAccuracy.setText(mContext.getString(R.string.text_historyshow_accuracy) + mContext.getString(R.string.text_time_unknown));
		}
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Caches a recycled child row's subviews so rebinding skips findViewById.
	 */
	static class ChildHolderView {
		public TextView childTimeText;
		public TextView childDateText;
		public TextView childLocationText;
		private ImageView childSrcTypeIV;
		private TextView childAccuracy;
		private TextView childStayTime;
		private TextView childNum;
		
		private LinearLayout tempHumiChildLL;
		private TextView tempChildTv;
		private TextView humiChildTv;
	}

	/**
	 * Newest fix, or null when there is no data.
	 */
	public FSLocation getFirstHistoryTrack() {

		return totalLocations.size() > 0 ? totalLocations.get(0) : null;
	}

	/**
	 * Oldest fix, or null when there is no data.
	 */
	public FSLocation getLastHistoryTrack() {

		return totalLocations.size() > 0 ? totalLocations.get(totalLocations.size() - 1) : null;
	}

	/**
	 * Reports true when the list is empty; otherwise it reports the stop flag of the oldest (last)
	 * fix.
	 */
	public boolean hasStopFlag() {

		boolean hasStopFlag = true;
		if (totalLocations.size() > 0) {
			hasStopFlag = totalLocations.get(totalLocations.size() - 1).getStopFlag();
		}
		return hasStopFlag;
	}
}
