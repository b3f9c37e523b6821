/*
 * Shows the binding questions and answers under a plain title bar whose cancel button closes the
 * screen.
 */
package com.evralix.familysafe.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evralix.familysafe.R;

/**
 * Questions and answers about binding a device, opened from BindDeviceActivity's "have a problem?".
 */
public class BindDeviceQAActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView; Android rejects window features once content has
        // been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bind_device_qa);
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.bind_device_qa_title);
        // Cancel only finishes this screen and returns nothing to the caller.
        findViewById(R.id.titlebar_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
