/*
 * Shows the registration flow under a title bar. On a first start it puts the input form into
 * register_content; the form and the success fragment then swap in the later steps themselves.
 * Cancel finishes the screen at any step.
 */
package com.evralix.familysafe.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.fragment.RegisterInputFramgment;

/**
 * Hosts the registration steps in register_content: the form, then the success and activation
 * fragments that the form brings in.
 */
public class RegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, or Android refuses the feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.text_register_title);
        findViewById(R.id.titlebar_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // After a configuration change the fragment manager restores the current step itself.
        if (savedInstanceState == null) {
            // The form is added rather than replaced because register_content is still empty on a
            // first start.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.register_content, new RegisterInputFramgment()).commit();
        }
    }
}
