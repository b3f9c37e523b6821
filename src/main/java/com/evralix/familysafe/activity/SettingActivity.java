/*
 * Lists the system settings through SystemSettingAdapter and acts on a tapped row by its position
 * alone. Reordering or adding rows in the adapter therefore also means changing the switch. Cancel
 * finishes the screen.
 */
package com.evralix.familysafe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.SystemSettingAdapter;
import com.evralix.familysafe.app.AppManager;
import com.evralix.familysafe.utils.CommonUtils;

/**
 * System settings: start on boot, check for updates, feedback, about and log out, in
 * SystemSettingAdapter's row order.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.text_setting_title);
        findViewById(R.id.titlebar_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.setting_listview);
        listView.setAdapter(new SystemSettingAdapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past 4 fall through and do nothing.
                switch (position) {
                case 0:
                    // The row's check box stores the new value itself.
                    ((CheckBox) view.findViewById(R.id.checkBox_runningsetting_startup)).toggle();
                    break;
                case 1:
                    // Runs the version check with this screen as its context.
                    CommonUtils.checkVersion(SettingActivity.this, true);
                    break;
                case 2:
                    startActivity(new Intent(SettingActivity.this, FeedbackActivity.class));
                    break;
                case 3:
                    startActivity(new Intent(SettingActivity.this, AboutActivity.class));
                    break;
                case 4:
                    // Log out also finishes this screen, together with every other one on
                    // AppManager's stack.
                    AppManager.getAppManager().logout(SettingActivity.this);
                    break;
                }
            }
        });
    }
}
