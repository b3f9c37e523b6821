package com.evralix.familysafe.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.LeftDrawerAdapter;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.app.AppManager;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.db.table.MessageTable;
import com.evralix.familysafe.fragment.AMapFragment;
import com.evralix.familysafe.fragment.GMapFragment;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.message.MessageMainActivity;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.LocationUtils;
import com.evralix.familysafe.utils.PopupHelper;
import com.evralix.familysafe.view.BadgeView;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends SherlockFragmentActivity {
	
	private static long back_pressed;
	private DrawerLayout mDrawerLayout;
	private SherlockActionBarDrawerToggle mDrawerToggle;
    private ExpandableListView listView;
    private LeftDrawerAdapter adapter;
    private boolean isLeftDrawerOpened = false;

	static  BadgeView msgBadge;
	static   ImageButton msgButton;
	static Context cxt;
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.evralix.update.message")) {
				refreshMsgButtonBadge();
			}else if(action.equals("extra_action_refreshusers")){
				if (!useGoogleMap) {
					AMapFragment fragment = (AMapFragment) AMapFragment.newInstance();
					fragment.getGroupFriends("", true);
				} else {
					GMapFragment fragment = (GMapFragment) gMapFragment;
					fragment.getGroupFriends("", true);
				}
			}
		}
	};
	DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener(){

		@Override
		public void onDrawerStateChanged(int arg0) {
			
		}

		@Override
		public void onDrawerSlide(View arg0, float arg1) {

		}

		@Override
		public void onDrawerOpened(View arg0) {


		}

		@Override
		public void onDrawerClosed(View arg0) {
			switch (arg0.getId()) {
				case R.id.left_drawer:
					isLeftDrawerOpened = false;
					if(isMapTypeChanged()){
						setMapFragment();
					}
					break;
			}
		}
		
	};
	private RadioGroup.OnCheckedChangeListener radioGrouplistener = new RadioGroup.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch(group.getId()) {
				      case R.id.radiogroup_mapsetting_maptype:
				    	      String	   currentMap = "Baidu";
				    	      if(checkedId == R.id.radio_mapsetting_google){
				    	    	  if(LocationUtils.isGooglePlayServicesAvailable(MainActivity.this)) currentMap = "Google";
				    	      }
					          Configuration.setMapProvider(currentMap);
						break;
				     case R.id.radiogroup_mapsetting_mapstyle:
				    	 String currentMapStyle;
				    	 if(checkedId == R.id.radio_mapsetting_commonmap) {
				    			  currentMapStyle = "CommonMap";
				    	 }else{
				    			  currentMapStyle = "Satellite";
				    	 }
				    	 Configuration.setMapShowStyle(currentMapStyle);
				    	 break;
				    	 default:
				    		 break;
			 }
		}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d("MainActivity--->onCreate");
		super.onCreate(savedInstanceState);
		cxt = this;
		cxt.registerReceiver(updateReceiver, new IntentFilter(
				"com.evralix.update.message"));
		cxt.registerReceiver(updateReceiver, new IntentFilter(
				"extra_action_refreshusers"));
		AppManager.getAppManager().addActivity(this);
		setContentView(R.layout.activity_main_layout);
		initView();
		setMapFragment();
		App.getInstance().startAppService();
		// get sos groupid
		CommonUtils.getSOSGroupID(MainActivity.this);
	}
	
	@Override
	protected void onPause() {
		Logger.d("MainActivity--->onPause");
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Logger.d("MainActivity--->onResume");
		refreshMsgButtonBadge();
		super.onResume();
	}
	private ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener(){

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			Logger.d("groupPosition :"+groupPosition);
			
			switch (groupPosition) {
			case 0:
				Intent i = new Intent(MainActivity.this,UserInfoActivity.class);
				i.putExtra("isCurrentUser", true);
				MainActivity.this.startActivity(i);
				break;
			case 1:
				enterFriendsActivity();
				break;
			case 2:
			    enterBindDevice();
				break;
			case 7:
				enterSettingActivity();
				break;
			case 8:
				enterBlueToothActivity();
				break;
			default:
				break;
			}
      		return false;
		}
		
	};
	ExpandableListView.OnGroupExpandListener mGroupExpandListener = new ExpandableListView.OnGroupExpandListener(){

		  int previousItem = -1;  
	        @Override  
	        public void onGroupExpand(int groupPosition) {  
	              
	            if(groupPosition != previousItem ){  
	                listView.collapseGroup(previousItem);  
	            }  
	              
	            previousItem = groupPosition;  
	        }  
	};
	private void initView() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		listView = (ExpandableListView) findViewById(R.id.left_drawer);
		adapter = new LeftDrawerAdapter(this);
		listView.setAdapter(adapter);
		listView.setGroupIndicator(null);
		listView.setOnGroupClickListener(mOnGroupClickListener);
		listView.setOnGroupExpandListener(mGroupExpandListener);
		mDrawerLayout.setDrawerListener(mDrawerListener);
		if(Configuration.getBoolean("first_time_login", true)){
			mDrawerLayout.openDrawer(listView);
			Configuration.setBoolean("first_time_login", false);
		}
		initActionBar();
		mDrawerToggle = new SherlockActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
				R.string.drawer_open, R.string.drawer_close);
		mDrawerToggle.syncState();
    }
	
		public void reload() {
			AppManager.getAppManager().finishAllActivity();
				finish();
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(0, 0);
				startActivity(intent);
		  }
		
		private boolean isMapTypeChanged(){
			return useGoogleMap != Configuration.isGoogleMapProvider();
		}
    
    private void initActionBar(){
    	ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setIcon(R.color.transparent);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cxt != null) {
			try {
				cxt.unregisterReceiver(updateReceiver);
			} catch (Exception ex) {
			}
		}
		AppManager.getAppManager().finishActivity(this);
	}
	private static boolean useGoogleMap = false;
	private static Fragment bMapFragment;
	private static Fragment gMapFragment;
	private void setMapFragment() {
		Logger.d("setMapFragment Start");
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		useGoogleMap = Configuration.isGoogleMapProvider();
		if(useGoogleMap){
			if(bMapFragment != null){
				fragmentTransaction.remove(bMapFragment);
				bMapFragment.onDestroyView();
			}
			    if(gMapFragment == null){
			        gMapFragment = GMapFragment.newInstance();
			    }
				fragmentTransaction.replace(R.id.content, gMapFragment).commit();
		}else{
			if(gMapFragment != null){
				fragmentTransaction.remove(gMapFragment);
				gMapFragment.onDestroyView();
			}
			if(bMapFragment == null){
			   bMapFragment = AMapFragment.newInstance();
			}
			fragmentTransaction.replace(R.id.content, bMapFragment).commit();
		}
		Logger.d("setMapFragment Stop");
	}
	
	public static Fragment getCurrentFragment(){
		return useGoogleMap ? gMapFragment : bMapFragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.d("Selected Item: " + item.getTitle());
        item.getItemId();
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
          return true;
        }
        return super.onOptionsItemSelected(item);
	}
	@Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
	

	private void enterBindDevice() {
		Intent intent = new Intent(this,BindDeviceActivity.class);
		startActivity(intent);
	}
	public interface OnBackPressClickedListener {
		public void onclicked();
	}
	
	private OnBackPressClickedListener onBackPressClickedListener;
	public void setOnBackPressClickedListener(OnBackPressClickedListener buttonClickedListener) {
		this.onBackPressClickedListener = buttonClickedListener;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean processed = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (back_pressed + 2000 > System.currentTimeMillis()) {
					Intent MyIntent = new Intent(Intent.ACTION_MAIN);
					MyIntent.addCategory(Intent.CATEGORY_HOME);
					startActivity(MyIntent);
				} else {
					onBackPressClickedListener.onclicked();
					Toast.makeText(getBaseContext(),R.string.press_again_exit, Toast.LENGTH_SHORT).show();
				}
				back_pressed = System.currentTimeMillis();
				processed = true;

				break;
			default:
				break;

			}
		}

		return processed ? true : super.dispatchKeyEvent(event);

	}
	private static void refreshMsgButtonBadge() {
		if (msgButton == null)
			return;
		if (msgBadge == null) {
			msgBadge = new BadgeView(cxt, msgButton);
		} else {
			msgBadge.hide();
		}
		int alertUnreadMsgNum = MessageTable.innerGetMessagesUnread(2, 15);
		int sysUnreadMsgNum = MessageTable.innerGetMessagesUnread(10, 12, 11,
				13);
		int friendUnreadMsgNum = MessageTable.innerGetMessagesUnread(7, 8);
		int locationUnreadMsgNum = MessageTable.innerGetMessagesUnread(1, 6, 9);
		int unreadNum = alertUnreadMsgNum + sysUnreadMsgNum
				+ friendUnreadMsgNum + locationUnreadMsgNum;
		if (unreadNum > 0) {
			msgBadge.setText(String.valueOf(unreadNum));
			msgBadge.toggle();
			msgBadge.show(true);
		} else {
			msgBadge.hide();
		}
	}

	static void enterAlertActivity() {
		Intent intent = new Intent(cxt, SendAlertMessageActivity.class);
		cxt.startActivity(intent);
		((Activity) cxt).overridePendingTransition(R.anim.open_from_right,
				R.anim.open_to_left);
		MobclickAgent.onEvent(cxt, "enterAlertActivity");
		Logger.d("enterAlertActivity");
	}

	static void enterCheckInActivity() {
		Intent intent = new Intent(cxt, CheckInActivity.class);
		cxt.startActivity(intent);
		((Activity) cxt).overridePendingTransition(R.anim.open_from_right,
				R.anim.open_to_left);

		MobclickAgent.onEvent(cxt, "enterCheckInActivity");
		Logger.d("enterCheckInActivity");

	}
	
	private static void enterSettingActivity() {
		Intent intent = new Intent(cxt, SettingActivity.class);
		cxt.startActivity(intent);
		((Activity) cxt).overridePendingTransition(R.anim.open_from_right,
				R.anim.open_to_left);
		MobclickAgent.onEvent(cxt, "enterSettingActivity");
		Logger.d("enterSettingActivity");
	}
	
	private static void enterBlueToothActivity() {
		Intent intent = new Intent(cxt, BlueToothDeviceListActivity.class);
		cxt.startActivity(intent);
		((Activity) cxt).overridePendingTransition(R.anim.open_from_right,
				R.anim.open_to_left); 
		MobclickAgent.onEvent(cxt, "BlueToothDeviceListActivity");
		Logger.d("BlueToothDeviceListActivity");
	}
	private static void enterSportCenterActivity() {
		Intent intent = new Intent(cxt, SportCenterActivity.class);
		cxt.startActivity(intent);
		((Activity) cxt).overridePendingTransition(R.anim.open_from_right,
				R.anim.open_to_left);
		MobclickAgent.onEvent(cxt, "enterSportCenterActivity");
		Logger.d("enterSportCenterActivity");
	}

	private static void enterFriendsActivity() {
		Intent intent = new Intent(cxt, FriendsActivity.class);
		cxt.startActivity(intent);
		((Activity) cxt).overridePendingTransition(R.anim.open_from_right,
				R.anim.open_to_left);
		MobclickAgent.onEvent(cxt, "enterFriendsActivity");
		Logger.d("enterFriendsActivity");
	}

	static void enterMessageActivity() {
		Intent intent = new Intent(cxt, MessageMainActivity.class);
		cxt.startActivity(intent);
		((Activity) cxt).overridePendingTransition(R.anim.open_from_right,
				R.anim.open_to_left);
		MobclickAgent.onEvent(cxt, "enterMessageActivity");
		Logger.d("enterMessageActivity");
	}

	public static class AlertActionProvider extends ActionProvider {
		private final Context mContext;

		public AlertActionProvider(Context context) {
			super(context);
			mContext = context;
		}

		@Override
		public View onCreateActionView() {
			LayoutInflater layoutInflater = LayoutInflater.from(mContext);
			View view = layoutInflater.inflate(
					R.layout.notify_action_provider, null);
			ImageButton button = (ImageButton) view
					.findViewById(R.id.imageButton);
			button.setBackgroundResource(R.drawable.ic_checkin);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					enterCheckInActivity();

				}
			});
			return view;
		}
	}

	public static class SettingActionProvider extends ActionProvider {
		private final Context mContext;
		PopupWindow window;

		public SettingActionProvider(Context context) {
			super(context);
			mContext = context;
			window = PopupHelper.newBasicPopupWindow(mContext);
		}
		private static final Intent sSettingsIntent =
				new Intent(Settings.ACTION_SETTINGS);
		View.OnClickListener mOnClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(window!=null){
					window.dismiss();
				}
				switch(v.getId()){
				case R.id.check_update:
					CommonUtils.checkVersion(cxt,true);
					break;
				case R.id.logout:
					AppManager.getAppManager().logout(cxt);
					break;
				}
					
			}	
		};

		@Override
		public View onCreateActionView() {
			LayoutInflater layoutInflater = LayoutInflater.from(mContext);
			View view = layoutInflater.inflate(
					R.layout.notify_action_provider, null);
			ImageButton button = (ImageButton) view
					.findViewById(R.id.imageButton);
			button.setBackgroundResource(R.drawable.ic_alert);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					enterAlertActivity();
				}
			});
			return view;
		}
	}

	public static class NotifyActionProvider extends ActionProvider {
		private final Context mContext;

		public NotifyActionProvider(Context context) {
			super(context);
			mContext = context;
		}

		@Override
		public View onCreateActionView() {
			LayoutInflater layoutInflater = LayoutInflater.from(mContext);
			View view = layoutInflater.inflate(
					R.layout.notify_action_provider, null);
			msgButton = (ImageButton) view.findViewById(R.id.imageButton);
			msgBadge = null;
			refreshMsgButtonBadge();
			msgButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					enterMessageActivity();
				}
			});
			return view;
		}
	}
}
