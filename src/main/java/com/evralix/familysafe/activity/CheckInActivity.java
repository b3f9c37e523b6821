/*
 * Lets the user post a manual check-in of their current position with an optional message.
 * onCreate builds the views and starts a location request. When a fix arrives it is stored in the
 * location field on the UI thread and the send button is shown; if the fix has no address, a
 * reverse geocode through FSService writes one onto that same object. Tapping send hands the
 * stored fix and the trimmed message to a background task that uploads them, then closes the
 * screen whatever the result. The radio group only fills the message box with one of three preset
 * strings.
 */
package com.evralix.familysafe.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.location.MyLocationListener;
import com.evralix.familysafe.location.MyLocationManager;
import com.evralix.familysafe.location.NetTaskManager;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.MyLocation;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.LocationUtils;
import com.evralix.familysafe.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.Map;

public class CheckInActivity extends BaseActivity
{
    private Context cxt;
    private TextView mLocating;
    private Button yesBtn;
    private EditText mContentEdit;
    /**
     * Latest fix from the location manager, null until the first one arrives. The reverse-geocode
     * callbacks set the address on this object in place, so an address found before send is tapped
     * goes into the upload.
     */
    private MyLocation location = null;
    /**
     * Text of the last preset picked; it is copied into the message box at once and read nowhere
     * else in this class.
     */
    private String defaultContent;
    private RadioGroup mDefaultContentRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_checkin);
        cxt = this;
        // The location callback's UI runnable uses yesBtn and mLocating, so the views come first.
        initView();
        getCurrentLocation();
    }

    private void initView()
    {
        mContentEdit = (EditText) findViewById(R.id.edittext_checkin_content);
        mDefaultContentRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_checking_customcontent);
        mDefaultContentRadioGroup.setOnCheckedChangeListener(radioGrouplistener);
        findViewById(R.id.bt_checkin_close).setOnClickListener(listener);
        yesBtn = (Button) findViewById(R.id.bt_checkin_yes);
        yesBtn.setOnClickListener(listener);
        mLocating = (TextView) findViewById(R.id.tv_locating);
    }

    /**
     * Picking a preset replaces whatever is in the message box, including text the user already
     * typed. An unknown id leaves the box alone.
     */
    private RadioGroup.OnCheckedChangeListener radioGrouplistener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            switch (checkedId)
            {
            case R.id.radio_checking_customcontent1:
                defaultContent = getString(R.string.text_checkin_checking_customcontent1);
                mContentEdit.setText(defaultContent);
                break;
            case R.id.radio_checking_customcontent2:
                defaultContent = getString(R.string.text_checkin_checking_customcontent2);
                mContentEdit.setText(defaultContent);
                break;
            case R.id.radio_checking_customcontent3:
                defaultContent = getString(R.string.text_checkin_checking_customcontent3);
                mContentEdit.setText(defaultContent);
                break;
            default:
                break;
            }
        }
    };

    private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.bt_checkin_close:
                finish();
                break;
            case R.id.bt_checkin_yes:
                sendCheckIn();
                break;
            default:
                break;
            }
        }
    };

    /**
     * The message is read and trimmed on the UI thread before the task starts, so the upload
     * carries the text as it stood at the tap.
     */
    private void sendCheckIn()
    {
        final String checkinMsg = mContentEdit.getText().toString().trim();
        // The fix goes in as the task parameter, so the task keeps the reference held at the tap;
        // a later fix assigned to the field does not change this upload.
        new AsyncTask<MyLocation, Void, Boolean>()
        {
            // Shadows the activity's location field and holds only the fix passed to execute.
            private MyLocation location = null;

            @Override
            protected void onPreExecute()
            {
                // cxt is set in onCreate, so the loading dialog normally shows; the same check
                // guards stopping it in onPostExecute.
                if (cxt != null)
                {
                    LoadingDialog.startProgress(cxt);
                }
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(MyLocation... params)
            {
                // With no fix nothing is uploaded and false is returned, which leads to the
                // network-error toast and still closes the screen.
                Boolean retVal = false;
                if (params != null && params.length > 0)
                {
                    location = params[0];
                }

                if (location != null)
                {
                    // The address is read once and copied into the FSLocation. The FSLocation also
                    // gets the user id, the current time, the geotype as map type, the manual
                    // check-in type and the accuracy cut to an int, so 23.8 becomes 23.
                    String address = location.getAddress();
                    FSLocation fsLocation = new FSLocation(location);

                    fsLocation.setUserId(App.getCurrentUserId());
                    fsLocation.setAddress(address);
                    fsLocation.setCheckInTime(new Date());

                    fsLocation.setLocationId("0");
                    fsLocation.setMapTypeId(location.getGeotype());
                    fsLocation.setCheckInTypeId(FSConst.CheckInType_Manual);
                    fsLocation.setAccuracy((int) location.getAccuracy());

                    // Blocks this worker thread until the upload returns; that boolean becomes the
                    // task result handed to onPostExecute.
                    retVal = NetTaskManager.getInstance().uploadCheckinData(location.getProvider(), fsLocation, checkinMsg);

                    location.setAddress(address);
                }

                return retVal;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (cxt != null)
                {
                    LoadingDialog.stopProgress(cxt);
                }
                // doInBackground only returns false or the upload's answer, so this Boolean is
                // never null.
                if (result)
                {
                    CommonUtils.showToast(CheckInActivity.this, R.string.text_checkin_success);
                }
                else
                {
                    CommonUtils.showToast(CheckInActivity.this, R.string.text_network_error);
                }
                
                // The screen closes on success and on failure alike, so after a failed check-in
                // the user has to open the screen again to retry.
                CheckInActivity.this.finish();
            }

        }.execute(location);
    }

    /**
     * Starts one location request. Both handled codes move onto the UI thread with runOnUiThread
     * before touching views or the location field.
     */
    private void getCurrentLocation()
    {
        MyLocationManager.getInstance().initialize(this);
        MyLocationManager.getInstance().requireLocation(new MyLocationListener()
        {
            @Override
            public void notify(int msgCode, final MyLocation mLocation)
            {
                switch (msgCode)
                {
                // Code 1 carries a fix. A non-null fix reveals the send button and hides the
                // locating text; a fix without an address also starts the reverse geocode. A null
                // fix still overwrites the field.
                case 1:
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            location = mLocation;
                            
                            if (location != null)
                            {
                                yesBtn.setVisibility(View.VISIBLE);
                                mLocating.setVisibility(View.GONE);
                            }

                            if (location != null && TextUtils.isEmpty(location.getAddress()))
                            {
                                initLocationAddrFromEvralix();
                            }

                        }
                    });
                    break;
                // Code 2 only shows the no-location toast. The stored fix and the button
                // visibility stay as they were.
                case 2:
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            CommonUtils.showToast(cxt, R.string.text_nolocation);
                        }
                    });

                    break;
                default:
                    break;
                }
            }

        });
    }

    /**
     * Looks up an address for the stored fix's coordinates through FSService. A success result
     * with a non-empty Address entry sets that address on the fix. An empty entry, or any other
     * return value, falls back to initLocationAddrFromMapProvider. A non-zero msgCode does nothing
     * here.
     */
    private void initLocationAddrFromEvralix()
    {
        if (location != null)
        {
            FSService.geocodeReverse(this, location.getLatitude(), location.getLongitude(),
                    new HttpResultCallback(this)
                    {

                        @Override
                        public void notifyResult(int msgCode, String[] resultStringArray)
                        {
                            if (msgCode == 0)
                            {
                                int returnResult = FSService.getReturnValue(resultStringArray);
                                switch (returnResult)
                                {
                                case 1:
                                    Map<String, String> item = FSService.getReturnItem(resultStringArray);
                                    // A missing item map is treated the same as an empty address.
                                    String addrString = item == null ? null : item.get("Address");
                                    if (!TextUtils.isEmpty(addrString))
                                    {
                                        location.setAddress(addrString);
                                    }
                                    else
                                    {
                                        initLocationAddrFromMapProvider();
                                    }
                                    break;
                                default:
                                    initLocationAddrFromMapProvider();
                                    break;
                                }
                            }
                        }

                    });
        }
    }

    /**
     * The Google lookup runs when there is no fix or Google is the configured provider. With any
     * other provider the fix keeps no address, and the upload takes whatever getAddress returns.
     */
    private void initLocationAddrFromMapProvider()
    {
        if (location == null || Configuration.isGoogleMapProvider())
        {
            LocationUtils.getAddressFromGoogleByLocation(location);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Analytics session tracking: each resume report in onResume is matched by this pause
        // report.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
