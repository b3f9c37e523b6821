/*
 * Shows the user agreement text in a scrollable view under the registration title; the close
 * button and the title-bar cancel icon both finish the activity.
 */
package com.evralix.familysafe.activity;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.umeng.analytics.MobclickAgent;

public class UserProtocolActivity extends BaseActivity {

	private Button btn_close;
	private TextView tv_protocol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_userprotocol);
		// The title, scrolling and both close handlers are set up after setContentView, because
		// findViewById needs the inflated layout.
		initUI();
	}

	private void initUI() {
		((TextView)findViewById(R.id.tv_titlebar_title)).setText(R.string.text_register_title);
		btn_close = (Button) findViewById(R.id.btn_reg_userprotocol_close);
		tv_protocol = (TextView) findViewById(R.id.tv_reg_userprotocol);
		// Makes the agreement text scroll inside its own TextView.
		tv_protocol.setMovementMethod(ScrollingMovementMethod.getInstance());
		// The close button ends the activity and returns to the screen that opened it.
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// close the page from the title bar
		((ImageView) findViewById(R.id.titlebar_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// Reports pause and resume to the Umeng analytics agent.
    	MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
}
