/*
 * Shows the installed app version and, once a server request answers, the latest published
 * version. onCreate sets the layout, reads the version name from the package manager, then starts
 * an asynchronous version query whose callback fills in and reveals the latest-version line. Pause
 * and resume are also reported to the analytics agent.
 */
package com.evralix.familysafe.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSUpdate;
import com.evralix.familysafe.utils.JsonParser;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends BaseActivity{

	/**
	 * Kept so the service call and its callback get this activity as their context.
	 */
	private Context cxt;
    private String currentVersion;
    private TextView mCurrentVersion;
    private TextView mLatestVersion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		cxt = this;
		initView();
	}
	
	private void initView() {
		mCurrentVersion = (TextView) findViewById(R.id.tv_welcome_currentversion);
		mLatestVersion = (TextView) findViewById(R.id.tv_welcome_latestversion);

		// currentVersion starts null, so a new instance always queries the package manager.
		if (TextUtils.isEmpty(currentVersion)) {
			PackageInfo info = null;

			try {
				info = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				this.currentVersion = info.versionName;
				
			} catch (PackageManager.NameNotFoundException e) {  
				Logger.ex(e);
			}
		}
		mCurrentVersion.setText(getString(R.string.text_setting_about_currentverion) + this.currentVersion);
		
		//hide first
		mLatestVersion.setVisibility(View.GONE);
		
		//check latest version
		checkLatestVersion();
	}

	/**
	 * The latest-version line is hidden before this runs and is shown only from the callback, so a
	 * failed or unparsable reply leaves it hidden.
	 */
	private void checkLatestVersion() {
		FSService.GetVersion(cxt, new HttpResultCallback(cxt) {
            
            @Override
            public void notifyResult(int msgCode, String[] resultStringArray) {
                
                // Only msgCode 0 leads to parsing; other codes are ignored.
                if (msgCode == 0) {
                    FSUpdate serverVersionInfo = new FSUpdate();
                    int convertResult = JsonParser.convertObject(serverVersionInfo, resultStringArray);
                    // Only a conversion result of 1 fills in and shows the latest version.
                    switch (convertResult) {
                        case 1:
                            String versionName = serverVersionInfo.getVersionName();
                            mLatestVersion.setVisibility(View.VISIBLE);
                            mLatestVersion.setText(AboutActivity.this.getString(R.string.text_setting_about_latestverion) + versionName);
                            break;
                    }
                }
            }
        });
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume so the analytics agent can time the visit.
        MobclickAgent.onPause(this); 
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);       
    }
	
}
