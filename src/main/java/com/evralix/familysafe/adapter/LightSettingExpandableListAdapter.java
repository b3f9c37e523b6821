/*
 * Drives an expandable settings list in which each group is a titled row with exactly one child, a
 * strip of six colour swatches. Groups 0 and 1 show an icon of their chosen colour, while later
 * groups show an on/off switch instead. Picking a swatch runs checkColorUsed, which stores the
 * colour for that group (asking first in a dialog if another group holds it) and then sends
 * handler a Message whose what is the group position. Tapping a group's icon sends the same kind
 * of Message to callhandler. The colour and switch arrays belong to the caller and are changed in
 * place.
 */
package com.evralix.familysafe.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.view.SwitchButton;

public class LightSettingExpandableListAdapter extends BaseExpandableListAdapter {

	private Context cxt; // 上下文
	/**
	 * String resource ids, one per group; their count sets the group count, and getGroupView
	 * resolves each with getString for the title.
	 */
	private int[] commonds; // 命名列表-类型

	/**
	 * Chosen colour per group as an FSConst light value, with 0 meaning none; the constructor
	 * replaces this default with the caller's array.
	 */
	private int[] selectedColors = new int[2];
	/**
	 * Switch state for groups from position 2 onward, 1 for on and 0 for off; group 2 reads index
	 * 0 and group 3 reads index 1.
	 */
	private int[] switcherStatus = new int[]{1,1};// 开关开启状态

	/**
	 * Holds the six swatch views of a child row so that a recycled row skips the findViewById
	 * lookups.
	 */
	class ChildViewHolder {

		private ImageView color1;

		private ImageView color2;

		private ImageView color3;

		private ImageView color4;

		private ImageView color5;

		private ImageView color6;
	}

	class GroupViewHolder {

		private TextView tittle;

		private ImageView colorIcon;

		private SwitchButton switcher;
	}

	/**
	 * Receives a Message after a colour has been stored for a group; msg.what is that group's
	 * position.
	 */
	private Handler handler = null;

	/**
	 * Receives a Message when a group's colour icon is tapped; msg.what is the group position.
	 */
	private Handler callhandler = null;
	
	private LightSettingExpandableListAdapter adapter = null;
	
	/**
	 * One flag per group, true when its swatches should slide in on the next child render; cleared
	 * after that render and set again on collapse, so each expansion animates once.
	 */
	private boolean [] groupNeedAnimation = new boolean[]{true, true};


	public LightSettingExpandableListAdapter(Context cxt, int[] commonds,
			int[] selectedColors, int[] switcherStatus, Handler handler, Handler callhandler) {

		this.cxt = cxt;
		this.commonds = commonds;
		this.selectedColors = selectedColors;
		this.switcherStatus = switcherStatus;
		this.handler = handler;
		this.callhandler = callhandler;
		this.adapter = this;
	}

	/**
	 * Returns the same array the constructor received and the swatch handlers write into.
	 */
	public int[] getSelectedColors() {
		return selectedColors;
	}
	
	public int[] getSwitcherStatus() {
		return switcherStatus;
	}


	/**
	 * Observers are dropped here, so notifyDataSetChanged on this adapter reaches no list view.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		
	}
	
	@Override
	public int getGroupCount() {
		// A null resource array yields zero groups rather than an exception.
		return null != commonds ? commonds.length : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null != commonds ? commonds[groupPosition] : null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(final int currentGroupPos, boolean isExpanded,
			View convertView, ViewGroup parent) {

		final GroupViewHolder groupViewHolder;

		if (convertView == null) {

			convertView = LayoutInflater.from(cxt).inflate(
					R.layout.list_item_light_setting_group_item, null);

			groupViewHolder = new GroupViewHolder();

			groupViewHolder.tittle = (TextView) convertView
					.findViewById(R.id.light_setting_group);
			groupViewHolder.colorIcon = (ImageView) convertView
					.findViewById(R.id.light_setting_group_color_icon);
			groupViewHolder.switcher = (SwitchButton) convertView
					.findViewById(R.id.light_setting_group_switcher);

			convertView.setTag(groupViewHolder);

		} else {

			groupViewHolder = (GroupViewHolder) convertView.getTag();

		}
		groupViewHolder.tittle.setText(cxt.getString(commonds[currentGroupPos]));

		// Positions 0 and 1 pick a colour; any later position is a switch whose state lives in
		// switcherStatus at position minus 2.
		if (currentGroupPos > 1) { // 作为开关

			groupViewHolder.colorIcon.setVisibility(View.INVISIBLE);
			groupViewHolder.switcher.setVisibility(View.VISIBLE);

			// The listener is replaced before setChecked, so the old listener of a recycled row,
			// bound to another group, cannot receive this group's state.
			groupViewHolder.switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					if (isChecked) {
						switcherStatus[currentGroupPos - 2] = 1;
					} else {
						switcherStatus[currentGroupPos - 2] = 0;
					}
				}
			});

			groupViewHolder.switcher.setChecked(1 == switcherStatus[currentGroupPos - 2]);

		} else {

			groupViewHolder.colorIcon.setVisibility(View.VISIBLE);
			// The captured position tells callhandler which group's icon was tapped.
			groupViewHolder.colorIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Message msg = new Message();
					msg.what = currentGroupPos;

					callhandler.sendMessage(msg);
					
				}
			});
			groupViewHolder.switcher.setVisibility(View.GONE);
		}
		// Guards the lookup for switch groups, whose positions can exceed the colour array.
		if (null != selectedColors && selectedColors.length > currentGroupPos) {
			if (selectedColors[currentGroupPos] != 0) {

				switch (selectedColors[currentGroupPos]) {
				case FSConst.LIGHT_GRAY:
					groupViewHolder.colorIcon
							.setBackgroundResource(R.drawable.selector_device_setting_light_color_gray);
					break;
				case FSConst.LIGHT_WHITE:
					groupViewHolder.colorIcon
							.setBackgroundResource(R.drawable.selector_device_setting_light_color_white);
					break;
				case FSConst.LIGHT_ORANGE:
					groupViewHolder.colorIcon
							.setBackgroundResource(R.drawable.selector_device_setting_light_color_orange);
					break;
				case FSConst.LIGHT_YELLOW:
					groupViewHolder.colorIcon
							.setBackgroundResource(R.drawable.selector_device_setting_light_color_yellow);
					break;
				case FSConst.LIGHT_TAWNY:
					groupViewHolder.colorIcon
							.setBackgroundResource(R.drawable.selector_device_setting_light_color_tawny);
					break;
				case FSConst.LIGHT_PURPLE:
					groupViewHolder.colorIcon
							.setBackgroundResource(R.drawable.selector_device_setting_light_color_purple);
					break;
				// An unmatched nonzero value leaves whatever background the view already had,
				// which on a recycled row may belong to another group.
				default:
					break;
				}

			} else {
				// Zero means no colour chosen, so any background left from a recycled row is
				// cleared.
				groupViewHolder.colorIcon.setBackgroundResource(0);
			}
		}
		return convertView;
	}

	@Override
	public View getChildView(final int currentGroupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {

		ChildViewHolder childViewHolder;

		if (convertView == null) {

			convertView = LayoutInflater.from(cxt).inflate(
					R.layout.list_item_light_setting_child_item, null);

			childViewHolder = new ChildViewHolder();

			childViewHolder.color1 = (ImageView) convertView
					.findViewById(R.id.light_setting_color1);
			childViewHolder.color2 = (ImageView) convertView
					.findViewById(R.id.light_setting_color2);
			childViewHolder.color3 = (ImageView) convertView
					.findViewById(R.id.light_setting_color3);
			childViewHolder.color4 = (ImageView) convertView
					.findViewById(R.id.light_setting_color4);
			childViewHolder.color5 = (ImageView) convertView
					.findViewById(R.id.light_setting_color5);
			childViewHolder.color6 = (ImageView) convertView
					.findViewById(R.id.light_setting_color6);

			convertView.setTag(childViewHolder);

		} else {
			childViewHolder = (ChildViewHolder) convertView
					.getTag();
		}
		// Each of the six swatches slides in only on the first render after an expansion; later
		// redraws skip the animation.
		if (groupNeedAnimation[currentGroupPosition]) {
			showStepAnimator(convertView.findViewById(R.id.light_setting_color1));
			showStepAnimator(convertView.findViewById(R.id.light_setting_color2));
			showStepAnimator(convertView.findViewById(R.id.light_setting_color3));
			showStepAnimator(convertView.findViewById(R.id.light_setting_color4));
			showStepAnimator(convertView.findViewById(R.id.light_setting_color5));
			showStepAnimator(convertView.findViewById(R.id.light_setting_color6));
			groupNeedAnimation[currentGroupPosition] = false;
		}
		
		// Listeners are rebound on every render because a recycled row may have been bound to a
		// different group position.
		childViewHolder.color1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkColorUsed(currentGroupPosition, FSConst.LIGHT_GRAY);
			}
		});

		childViewHolder.color2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkColorUsed(currentGroupPosition, FSConst.LIGHT_WHITE);
			}
		});

		childViewHolder.color3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkColorUsed(currentGroupPosition, FSConst.LIGHT_ORANGE);
			}
		});

		childViewHolder.color4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkColorUsed(currentGroupPosition, FSConst.LIGHT_YELLOW);
			}
		});

		childViewHolder.color5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkColorUsed(currentGroupPosition, FSConst.LIGHT_TAWNY);
			}
		});

		childViewHolder.color6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkColorUsed(currentGroupPosition, FSConst.LIGHT_PURPLE);
			}
		});

		return convertView;
	}

	/**
	 * Stores color for the group, first checking whether another group already holds it. For
	 * example, if group 0 holds gray and gray is picked for group 1, a dialog appears; on yes,
	 * group 1 becomes gray, group 0 becomes 0 and handler receives what 1. Re-picking a group's
	 * own colour skips the dialog.
	 */
	private void checkColorUsed(final int currentGroupPosition, final int color) {
		for (int i = 0; i < selectedColors.length; i++) {
			// The group's own slot is skipped, so only a clash with another group triggers the
			// dialog.
			if (color == selectedColors[i] && i != currentGroupPosition) {
				final int cancleId = i;

				AlertDialog.Builder adb = new AlertDialog.Builder(cxt);
				adb.setTitle(R.string.gym_ligth_setting_same_color_alert_title);
				adb.setMessage(R.string.gym_ligth_setting_same_color_alert_msg);
				adb.setPositiveButton(R.string.text_yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The new colour is written before the other group's slot is
								// cleared; the handler is told only the current group, not the
								// group that lost its colour.
								selectedColors[currentGroupPosition] = color;
								selectedColors[cancleId] = 0;

								Message msg = new Message();
								msg.what = currentGroupPosition;

								handler.sendMessage(msg);

							}
						}).setNegativeButton(R.string.text_no, null);
				adb.create().show();
				// Returning here stops at the first clash and also skips the direct assignment
				// below until the dialog is answered.
				return;
			}
		}

		selectedColors[currentGroupPosition] = color;

		Message msg = new Message();
		msg.what = currentGroupPosition;

		handler.sendMessage(msg);

	}
	
	/**
	 * Slides the view in from one screen width to the right while fading it from 0.1 to full
	 * opacity over 500 ms; on a 1080-pixel display it starts 1080 pixels right of its place. A
	 * null view is ignored.
	 */
	public void showStepAnimator(View m_tv) {
		if (m_tv != null) {
			WindowManager wm = (WindowManager) cxt
					.getSystemService(Context.WINDOW_SERVICE);

			Display display = wm.getDefaultDisplay();
			float width = display.getWidth();
			
			TranslateAnimation translateAnimation = new TranslateAnimation(
					width, 0, 0, 0);
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1f);
			// Passing true shares one interpolator, and the duration set on the set applies to
			// both animations.
			AnimationSet animationSet = new AnimationSet(true);

			animationSet.addAnimation(translateAnimation);
			animationSet.addAnimation(alphaAnimation);

			animationSet.setDuration(500);
			m_tv.startAnimation(animationSet);
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// The child row itself takes no selection; its swatches handle their own clicks.
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		// Reports non-empty even when there are no groups.
		return false;
	}

	@Override
	public void onGroupExpanded(int groupPosition) { 
		
	}

	@Override
	public void onGroupCollapsed(int groupPosition) { 
		// Re-arms the slide-in so the swatches animate again when this group is next expanded.
		groupNeedAnimation[groupPosition] = true;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		// Since each group has a single child at position 0, every child gets combined id 0.
		return childId;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return groupId;
	}

}
