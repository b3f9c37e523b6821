/*
 * Places a Google Maps marker for each group member that has a valid current location and keeps
 * them in a list, where the member's user id, stored as the marker's snippet, is the lookup key.
 * It also builds the info window shown for a tapped marker. showMarkers clears and rebuilds the
 * whole set and can move the camera to fit it; showMarker adds or updates one member and centres
 * on it. getInfoWindow looks up the member behind a marker, fills a freshly inflated balloon
 * layout and attaches touch listeners. Those listeners read the shared field fm when clicked, and
 * each new window overwrites fm. One pre-measured small balloon view is reused to render portraits
 * into marker icons.
 */
package com.evralix.familysafe.map.google;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.activity.DeviceControlActivity;
import com.evralix.familysafe.activity.FenceListActivity;
import com.evralix.familysafe.activity.TrackActivity;
import com.evralix.familysafe.activity.UserInfoActivity;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.bislogic.ImageManager;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.DevicePowerTable;
import com.evralix.familysafe.db.table.FSUserTable;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSDevicePower;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.utils.LocationUtils;
import com.evralix.familysafe.utils.ValidateUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GMaps2UserMarkerManager {

	private ViewGroup infoWindow2;
	private ImageView imgPortrait;
	private TextView infoTitle;
	private TextView tvNickName;
	private TextView tvAddress;
	private TextView infoSnippet;
	private TextView tvCheckinDate;
	private TextView mAddressText;
	private TextView tvAccuracy;
	private TextView tvTemp;
	private TextView tvHumi;
	private ImageView powerPercentIv;
	private ImageView requestIv;
	private ImageView trackIv;
	private ImageView fenceIv;
	private ImageView remoteIv;
	private ImageView settingIv;
	/**
	 * Title given to every marker built by createMarkerOptions; the member id goes in the snippet
	 * instead.
	 */
	public static final String MARKER_TITLE = "user";
	private OnInfoWindowElemTouchListener portraitButtonListener;
	private OnInfoWindowElemTouchListener remoteButtonListener;
	private OnInfoWindowElemTouchListener trackButtonListener;
	private OnInfoWindowElemTouchListener requestButtonListener;
	private OnInfoWindowElemTouchListener fenceButtonListener;
	private OnInfoWindowElemTouchListener settingButtonListener;
	private MapWrapperLayout mapWrapperLayout;
	private Context context = null;
	private GoogleMap gmaps2 = null;
	private View infoWindow = null;
	private View friendView = null;
	/**
	 * Live markers on the map, one per member id; getFriendMarker scans this list and clearMarkers
	 * empties it.
	 */
	private List<FriendMarker> markers = new ArrayList<FriendMarker>();
	/**
	 * Member of the window most recently built by getInfoWindow; every button listener reads it at
	 * click time rather than capturing it.
	 */
	private FriendMarker fm = null;
	/**
	 * Phone number dialled by the remote voice button. initUser sets it, possibly later from an
	 * async callback, and getInfoWindow empties it for members not on the functional platform.
	 */
	private String mobile;

	public GMaps2UserMarkerManager(Context context, GoogleMap gmaps2, MapWrapperLayout mapWrapperLayout) {
		this.context = context;
		this.gmaps2 = gmaps2;
		this.mapWrapperLayout = mapWrapperLayout;

		// Inflated once without a parent, then measured unconstrained and laid out at its natural
		// size so CommonUtils.viewToBitmap has real dimensions to draw for each marker icon.
		friendView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.balloon_overlay_smallimage, null);
		friendView.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		friendView.layout(0, 0, friendView.getMeasuredWidth(), friendView.getMeasuredHeight());
	}

	/**
	 * Removes each marker from the map before emptying the list, so getFriendMarker cannot return
	 * a marker that is no longer shown.
	 */
	public void clearMarkers() {
		for(FriendMarker m : markers) {
			m.marker.remove();
		}
		markers.clear();
	}
	
	/**
	 * Resolves the member's phone number into mobile, first from the local user table and
	 * otherwise through a network request; when it returns, mobile may still hold its previous
	 * value.
	 */
	public void initUser(String friendId){
		FSUser user = new FSUser();
		user = FSUserTable.getUserByUserId(friendId);
		if (user == null) {
			FSService.getUser(context, friendId, new HttpResultCallback(context) {
				@Override
				public void notifyResult(int msgCode, String[] resultStringArray) {
					// Only a message code of 0 is parsed; any other code leaves mobile untouched.
					if (msgCode == 0) {
						FSUser user = new FSUser();
						int convertResult = JsonParser.convertObject(user, resultStringArray);

						// Only a convert result of 1 caches the user locally and sets mobile, so a
						// later call finds the user without a network request.
						switch (convertResult) {
						case 1:
							// cache the fetched user
							FSUserTable.addOrModifyUser(user);

							mobile = user.getMobile();
							break;
						default:
							break;
						}

					}
				}
			});
		}else {
			mobile = user.getMobile();
		}
	}
	
	/**
	 * Inflates a new layout on every call, so the view fields below always point into the window
	 * being returned and not into an older one.
	 */
	public View getInfoWindow(final Marker marker) {
		Logger.d("getInfoWindow: " + marker);
		View retVal = null;

		infoWindow = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.balloon_overlay_userinfo_gmap, null);
		
		if (infoWindow != null) {
			
			// The snippet holds the friend user id set in createMarkerOptions, which makes it the
			// lookup key.
			fm = getFriendMarker(marker.getSnippet());
			
			if (fm != null) {
				
				
				// Only functional-platform members get a phone lookup; others have mobile cleared
				// so the call button cannot dial the previous member's number.
				if (fm.friend.getPlatformTypeId() == FSConst.PlatformType_Functional) {
					initUser(fm.friend.getFriendUserId());
				}else {
					this.mobile = "";
				}
				
				imgPortrait = ((ImageView) infoWindow.findViewById(R.id.balloon_item_image));
				if (!TextUtils.isEmpty(fm.friend.getPortraitId())) {
					ImageManager.loadBitmap(fm.friend.getPortraitId(), imgPortrait);
				}

				tvHumi = ((TextView) infoWindow.findViewById(R.id.humiTV));
				tvTemp = ((TextView) infoWindow.findViewById(R.id.tempTV));
				powerPercentIv = ((ImageView) infoWindow.findViewById(R.id.device_power_percent));

				requestIv = (ImageView) infoWindow.findViewById(R.id.btn_request);
				fenceIv = (ImageView) infoWindow.findViewById(R.id.btn_fence);
				remoteIv = (ImageView) infoWindow.findViewById(R.id.btn_remote_voice);
				trackIv = (ImageView) infoWindow.findViewById(R.id.btn_track);
				settingIv = (ImageView) infoWindow.findViewById(R.id.btn_setting);

				final TextView title = (TextView) infoWindow.findViewById(R.id.balloon_item_title);
				// The current user's own marker shows the plain nickname; every other member shows
				// the display name from CommonUtils.
				title.setText(fm.friend.getFriendUserId().equals(
						App.getCurrentUserId()) ? fm.friend.getNickName() : CommonUtils.getFriendDisplayName(fm.friend));

				mAddressText = ((TextView) infoWindow.findViewById(R.id.balloon_item_snippet));


				// Sensor readings and the power indicator are shown only for other members on the
				// functional platform.
				if (!fm.friend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
					if (fm.friend.getPlatformTypeId() == FSConst.PlatformType_Functional) {
						if (fm.friend.getDeviceTypeId() == 9 && fm.friend.getCurLocation() != null) {
							String humiStr;
							String tempStr;

							double humiDouble = fm.friend.getCurLocation()
									.getHumi();
							double tempDouble = fm.friend.getCurLocation()
									.getTemp();
							String unknowText = context
									.getString(R.string.text_time_unknown);
							// Humidity below 0 and temperature below -299 are shown as the unknown
							// text. For example, a temperature of -300 gives the unknown text,
							// while -20.5 gives "-20.5" followed by the degree sign.
							humiStr = humiDouble < 0 ? unknowText : String
									.valueOf(humiDouble);
							tempStr = tempDouble < -299 ? unknowText : String
									.valueOf(tempDouble);

							if (!TextUtils.isEmpty(humiStr)) {
								tvHumi.setVisibility(View.VISIBLE);
								tvHumi.setText(context
										.getString(R.string.humidity)
										+ humiStr + "%");
							}
							if (!TextUtils.isEmpty(tempStr)) {
								tvTemp.setVisibility(View.VISIBLE);
								tvTemp.setText(context
										.getString(R.string.temperature)
										+ tempStr + "\u00B0C");
							}
						}
	
						// The power icon appears for device types 9 and 7. Its image is set only
						// when DevicePowerTable has a row for this member.
						if(fm.friend.getDeviceTypeId() == 9
								|| fm.friend.getDeviceTypeId() == 7) {
							powerPercentIv.setVisibility(View.VISIBLE);
							FSDevicePower mDevicePower = DevicePowerTable
									.select(fm.friend.getFriendUserId());
							if(mDevicePower != null){
								String percent = mDevicePower.getPercent();
								CommonUtils.setPowerPercentImage(powerPercentIv, percent);
							}
						}
					}
				}
				
				// A reused marker can hold a member without a current location: no address, time
				// or accuracy then, as for a default friend.
				if(!CommonUtils.isDefaultFriend(fm.friend.getFriendUserId()) && fm.friend.getCurLocation() != null) {
					mAddressText.setText(fm.friend.getCurLocation().getAddress());

					// Prefers the update time and falls back to the check-in time when no update
					// time is recorded.
					String checkinTime = DateUtil.dateTimeToString(fm.friend
							.getCurLocation().getUpdateTime() != null ? fm.friend
							.getCurLocation().getUpdateTime() : fm.friend
							.getCurLocation().getCheckInTime());

					String friendlyTime = DateUtil.ToFriendlyTime(checkinTime);
					// The text reads as the friendly time followed by the absolute time in
					// brackets. If the friendly time has 6 characters, only characters 0 to 5 get
					// the orange span and the bracketed part keeps the default colour.
					SpannableStringBuilder showText = new SpannableStringBuilder(
							friendlyTime + " [" + checkinTime + "]");
					showText.setSpan(new ForegroundColorSpan(Color
							.parseColor("#ec6c0f")), 0, friendlyTime.length(),
							Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					((TextView) infoWindow.findViewById(R.id.balloon_item_date))
							.setText(showText);

					// Accuracy values of 0 and 1234 both show as unknown; any other value is shown
					// in metres. For example, 35 gives the accuracy label followed by "35m".
					if (fm.friend.getCurLocation().getAccuracy() != 0 && fm.friend.getCurLocation().getAccuracy()
							!= 1234) {
						((TextView) infoWindow.findViewById(R.id.tv_balloon_item_accuracy))
								.setText(context.getString(R.string.text_historyshow_accuracy)
										+ String.valueOf(fm.friend
										.getCurLocation().getAccuracy()) + "m");
					} else {
						((TextView) infoWindow.findViewById(R.id.tv_balloon_item_accuracy))
								.setText(context.getString(R.string.text_historyshow_accuracy) +
										context.getString(R.string.text_time_unknown));
					}
				}else {
					((TextView) infoWindow.findViewById(R.id.balloon_item_date)).setVisibility(View.GONE);
					((TextView) infoWindow.findViewById(R.id.tv_balloon_item_accuracy)).setVisibility(View.GONE);
					// Each of the four fixed ids gets its own info string. Any other member
					// reaching this branch keeps the layout's default address text.
					if(fm.friend.getFriendUserId().equals("00000000-0000-0000-0001-000000000001")){
						mAddressText.setText(ValidateUtil.stringSplit(context.getString(R.string.text_defaultfriend_parent_info)));
					}else if (fm.friend.getFriendUserId().equals("00000000-0000-0000-0001-000000000002")) {
						mAddressText.setText(ValidateUtil.stringSplit(context.getString(R.string.text_defaultfriend_child_info)));
					}else if (fm.friend.getFriendUserId().equals("00000000-0000-0000-0001-000000000003")) {
						mAddressText.setText(ValidateUtil.stringSplit(context.getString(R.string.text_defaultfriend_lover_info)));
					}else if (fm.friend.getFriendUserId().equals("00000000-0000-0000-0001-000000000004")) {
						mAddressText.setText(ValidateUtil.stringSplit(context.getString(R.string.text_defaultfriend_pet_info)));
					}
					
				}

				retVal = infoWindow;
			} else {
					Logger.w("getInfoContent)s: invalid marker " + marker);
					// No member, so no views to bind listeners to; the wrapper still hears of it.
					mapWrapperLayout.setMarkerWithInfoWindow(marker, retVal);
					return retVal;
			}

		}
		// Reached only once a member was found; both the normal and pressed drawables are
		// member_photo. The click picks a screen in this order: own user, then functional device,
		// then any non-default member.
		portraitButtonListener = new OnInfoWindowElemTouchListener(imgPortrait,
				context.getResources().getDrawable(R.drawable.member_photo),
				context.getResources().getDrawable(R.drawable.member_photo)) {
			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				Intent intent = null;
				if (fm != null) {
					FSGroupFriend mGroupFriend = fm.friend;

					if (mGroupFriend != null) {
						String id = mGroupFriend.getFriendUserId();

						if (id.equalsIgnoreCase(App.getCurrentUserId())) {
							intent = new Intent(context, UserInfoActivity.class);
							intent.putExtra("isCurrentUser", true);
						}else if(mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional){
							intent = new Intent(context, DeviceControlActivity.class);
						} else if(!CommonUtils.isDefaultFriend(mGroupFriend.getFriendUserId())){
							intent = new Intent(context, UserInfoActivity.class);
						}
						
						// default friends have no detail screen
						if (intent != null) {
							intent.putExtra("GroupFriend", mGroupFriend);
							context.startActivity(intent);
						}
					}

				}
			}
		};
		// setMarker stores the marker that onClickConfirmed later receives.
		imgPortrait.setOnTouchListener(portraitButtonListener);
		portraitButtonListener.setMarker(marker);

		// All five buttons share one listener factory; the clicked view's id selects the action.
		trackButtonListener = buttonListener(trackIv);
		requestButtonListener = buttonListener(requestIv);
		fenceButtonListener = buttonListener(fenceIv);
		remoteButtonListener = buttonListener(remoteIv);
		settingButtonListener = buttonListener(settingIv);

		trackIv.setOnTouchListener(trackButtonListener);
		trackButtonListener.setMarker(marker);

		// Request, fence and remote voice respond only on other members' windows. On the user's
		// own window they get no touch listener, though setMarker is still called.
		if (fm != null && fm.friend != null && !fm.friend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
			requestIv.setOnTouchListener(requestButtonListener);
		}
		requestButtonListener.setMarker(marker);

		if (fm != null && fm.friend != null && !fm.friend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
			fenceIv.setOnTouchListener(fenceButtonListener);
		}
		fenceButtonListener.setMarker(marker);

		if (fm != null && fm.friend != null && !fm.friend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
			remoteIv.setOnTouchListener(remoteButtonListener);
		}
		remoteButtonListener.setMarker(marker);

		settingIv.setOnTouchListener(settingButtonListener);
		settingButtonListener.setMarker(marker);

		// Passes the wrapper the marker together with the built window, as the early-return branch
		// does with null.
		mapWrapperLayout.setMarkerWithInfoWindow(marker, retVal);
		return retVal;
	}

	/**
	 * A touch listener for one of the info window's buttons. Like the portrait's, it reads the
	 * field fm when clicked, and each button acts as the same button of the map balloon
	 * (AMapUserInfoWindowView) does.
	 */
	private OnInfoWindowElemTouchListener buttonListener(View button) {
		// Uses the button's current background as both the normal and the pressed drawable.
		return new OnInfoWindowElemTouchListener(button, button.getBackground(), button.getBackground()) {
			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				// Reached only after getInfoWindow has set fm; the guard covers a click with no
				// member behind it.
				if (fm == null || fm.friend == null) {
					return;
				}
				FSGroupFriend friend = fm.friend;
				Intent intent = null;
				switch (v.getId()) {
				case R.id.btn_track:
					// default friends have no track; the window is closed instead
					if (CommonUtils.isDefaultFriend(friend.getFriendUserId())) {
						marker.hideInfoWindow();
					} else {
						intent = new Intent(context, TrackActivity.class);
						intent.putExtra("friend", friend);
					}
					break;
				case R.id.btn_request:
					// The boolean tells the request whether the member is a functional-platform
					// device.
					CommonUtils.requestUpdateLocation(context, friend.getFriendUserId(), friend.getPlatformTypeId() == FSConst.PlatformType_Functional);
					break;
				case R.id.btn_fence:
					intent = new Intent(context, FenceListActivity.class);
					intent.putExtra("FriendUserId", friend.getFriendUserId());
					intent.putExtra("GroupId", friend.getGroupId());
					intent.putExtra("FriendlyName", CommonUtils.getFriendDisplayName(friend));
					break;
				case R.id.btn_remote_voice:
					// mobile may still be empty if initUser's fetch has not finished or did not
					// succeed; in that case nothing happens.
					if (friend.getPlatformTypeId() == FSConst.PlatformType_Functional && !TextUtils.isEmpty(mobile)) {
						CommonUtils.launchCall(context, mobile);
					}
					break;
				case R.id.btn_setting:
					// Follows the same screen choice as the portrait and also passes the current
					// location. A default friend gets no screen.
					if (friend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())) {
						intent = new Intent(context, UserInfoActivity.class);
					} else if (friend.getPlatformTypeId() == FSConst.PlatformType_Functional) {
						intent = new Intent(context, DeviceControlActivity.class);
					} else if (!CommonUtils.isDefaultFriend(friend.getFriendUserId())) {
						intent = new Intent(context, UserInfoActivity.class);
					}
					if (intent != null) {
						intent.putExtra("GroupFriend", friend);
						intent.putExtra("Location", friend.getCurLocation());
					}
					break;
				default:
					break;
				}
				if (intent != null) {
					context.startActivity(intent);
				}
			}
		};
	}

	/**
	 * Rebuilds every marker from scratch. Members without a location, or with one that fails
	 * LocationUtils.isValidLocation, get no marker and are left out of the bounds.
	 */
	public void showMarkers(String groupId, List<FSGroupFriend> list, boolean zoom) {
		clearMarkers();

		if (groupId != null && list != null) {
			if (list.size() > 0) {
				LatLngBounds.Builder builder = LatLngBounds.builder();

				for (FSGroupFriend record : list) {
					FSLocation loc = record.getCurLocation();

					if (null != loc) {
						LatLng latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
						if (LocationUtils.isValidLocation(latlng.latitude, latlng.longitude)) {
							builder.include(latlng);
	
							createMarker(record);
						}
					} else {
						Logger.i("showMarkers: there's no location for " + record.getNickName());
					}

				}

				// With more than one member, the camera fits the bounds with 100 pixels of
				// padding. With exactly one member, it centres on that member's marker.
				if (zoom) {
					try {
						if (list.size() > 1) {
							// build throws when no point was included, for example when no member
							// had a valid location; the catch below logs that and leaves the
							// camera as it is.
							final LatLngBounds bounds = builder.build();
							double ne_la = bounds.northeast.latitude;
							double ne_lo = bounds.northeast.longitude;
							double sw_la = bounds.southwest.latitude;
							double sw_lo = bounds.southwest.longitude;

							// Northeast equal to southwest means every included point is the same
							// spot, so the camera is not moved.
							if (ne_la == sw_la && ne_lo == sw_lo) {
								// one point
							} else {
								gmaps2.animateCamera(CameraUpdateFactory
										.newLatLngBounds(bounds, 100));
							}
						} else {
							FSGroupFriend record = list.get(0); // just one member
							// No marker exists here when the single member had no valid location,
							// and then nothing happens.
							FriendMarker fm = getFriendMarker(record
									.getFriendUserId());
							if (null != fm) {
								Marker m = fm.marker;
								LatLng mLatLng = m.getPosition();
								// A position of exactly (0, 0) is treated as no location and shown
								// as a toast.
								if (null != mLatLng
										&& (0 != mLatLng.latitude || 0 != mLatLng.longitude)) {
									gmaps2.animateCamera(CameraUpdateFactory.newLatLng(mLatLng));
								} else {
									CommonUtils.showToast(context, R.string.text_nolocation);
								}
							}
						}
					} catch (Exception e) {
						Logger.i("showMarkers: no location found");
					}
				}
			}
		} else {
			Logger.e("showMarkers: invalid parameters: " + groupId + ", " + list);
		}
	}

	/**
	 * Adds or updates the member's marker, then opens its info window and animates to zoom level
	 * 15. A member with no usable location gets the no-location toast.
	 */
	public void showMarker(FSGroupFriend record) {
		FriendMarker fm = createMarker(record);
		if (null != fm) {
			Marker m = fm.marker;
			LatLng mLatLng = m.getPosition();
			if (null != mLatLng && (0 != mLatLng.latitude || 0 != mLatLng.longitude)) {
				m.showInfoWindow();
				gmaps2.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 15.0f));
			} else {
				CommonUtils.showToast(context, R.string.text_nolocation);
			}
		}
	}


	/**
	 * Reuses the marker with the same member id when one exists and otherwise adds a new one. Any
	 * exception while adding is logged and null is returned, so callers must check for null.
	 */
	protected FriendMarker createMarker(FSGroupFriend record) {
		FriendMarker retVal = null;

		if (record != null) {
			retVal = getFriendMarker(record.getFriendUserId());
			if (retVal != null) { // reuse the existing marker, update its data and position
				// Replacing the stored member keeps the next info window current even when the
				// position is not updated.
				retVal.friend = record;

				FSLocation location = record.getCurLocation();
				if (null != location) {
					LatLng mLatLng = new LatLng(location.getLatitude(),
							location.getLongitude());
					// An invalid location leaves the marker where it was, but it is still made
					// visible.
					if (LocationUtils.isValidLocation(mLatLng.latitude, mLatLng.longitude)) {
						retVal.marker.setPosition(mLatLng);
					}
				}

				if (!retVal.marker.isVisible()) {
					retVal.marker.setVisible(true);
				}
			} else {
				MarkerOptions option = createMarkerOptions(record);
				try {
					retVal = new FriendMarker(gmaps2.addMarker(option), record);
					markers.add(retVal);
				} catch (Exception e) {
					Logger.e("createMarker Exception " + e.toString());
				}

			}
		} else {
			Logger.e("createMarker: invalid parameters: " + record);
		}

		return retVal;
	}
	
	/**
	 * Returns null when the record, its location or the location's validity check fails. A member
	 * without a portrait id gets the default marker icon.
	 */
	private MarkerOptions createMarkerOptions(FSGroupFriend record) {
		MarkerOptions retVal = null;
		
		if (record != null) {
			FSLocation fsLocation = record.getCurLocation();

			if (null != fsLocation) {
				LatLng mLatLng = new LatLng(record.getCurLocation().getLatitude(), record.getCurLocation().getLongitude());

				if (LocationUtils.isValidLocation(mLatLng.latitude, mLatLng.longitude)) {
					retVal = new MarkerOptions().title(MARKER_TITLE).position(mLatLng).snippet(record.getFriendUserId());
	
					if (!TextUtils.isEmpty(record.getPortraitId())) {
						Bitmap icon = createFriendMarkerIcon(record.getPortraitId());
						retVal.icon(BitmapDescriptorFactory.fromBitmap(icon));
					}
					
				}
			}
			
		}
		return retVal;
		
	}

	/**
	 * Linear search that returns the first marker whose snippet equals the id, or null when none
	 * matches.
	 */
	private FriendMarker getFriendMarker(String id) {
		FriendMarker retVal = null;

		// markers carry the friend id in their snippet
		for (FriendMarker record : markers) {
			if(record.marker.getSnippet().equals(id)) {
				retVal = record;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Replaces the map marker with one rebuilt from the record, such as one with a new icon. The
	 * FriendMarker entry stays in the list and only its marker field changes.
	 */
	private void refreshMarker(FSGroupFriend record, Bitmap bitmap) {
		FriendMarker fm = getFriendMarker(record.getFriendUserId());

		if (fm != null) {
			fm.marker.remove();
			MarkerOptions option = createMarkerOptions(record);
			fm.marker = gmaps2.addMarker(option);
		} else {
			Logger.w("refreshMarker: invalid location " + record);
		}
	}

	/**
	 * Loads the portrait into the one shared small view and snapshots that view into a bitmap.
	 * Every icon is drawn through the same view, so each call overwrites the image of the one
	 * before.
	 */
	private Bitmap createFriendMarkerIcon(String imageId) {
		Bitmap retVal = null;

		if (friendView != null) {
			ImageManager.loadBitmap(imageId,
					(ImageView) friendView.findViewById(R.id.balloon_small_image));
			retVal = CommonUtils.viewToBitmap(friendView);
		}

		return retVal;
	}

	

	/**
	 * Pairs a map marker with the member it shows. Both fields are mutable so createMarker and
	 * refreshMarker can update an entry in place without changing the list.
	 */
	class FriendMarker {
		public Marker marker = null;
		public FSGroupFriend friend = null;

		FriendMarker(Marker _marker, FSGroupFriend _friend) {
			this.marker = _marker;
			this.friend = _friend;
		}
	}
}
