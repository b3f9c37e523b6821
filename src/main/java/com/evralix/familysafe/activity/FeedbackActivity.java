/*
 * Collects a free-text report and sends it by email through FSService. The text is trimmed and
 * checked first: an empty text or one over 1000 characters only shows a toast, and anything else
 * is sent. The screen closes only when the service reports success.
 */
package com.evralix.familysafe.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;

public class FeedbackActivity extends BaseActivity
{
    private EditText mContentEdit;
    private Context cxt;
    private Button mSendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feedback);
        cxt = this;
        initView();
    }

    private void initView()
    {
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.text_feedback_title);
        mContentEdit = (EditText) findViewById(R.id.edit_feedback_content);
        mSendButton = (Button) findViewById(R.id.btn_feedback_send);
        findViewById(R.id.titlebar_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        mSendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendFeedback();
            }
        });
    }

    /**
     * Length is checked after trimming, so surrounding spaces don't count. For example, 1000
     * characters are sent and 1001 are refused with a toast.
     */
    private void sendFeedback()
    {
        String content = mContentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content))
        {
            CommonUtils.showToast(cxt, R.string.text_feedback_edit_empty);
        }
        else if (content.length() > 1000)
        {
            CommonUtils.showToast(cxt, R.string.text_feedback_tooength);
        }
        else if (!TextUtils.isEmpty(content))
        {
            // The recipient and subject are fixed and the trimmed text is the body. Each tap that
            // passes the checks starts its own request.
            FSService.sendEmail(cxt, "support@mail.example", "You receive a new bug report", content, 0,
                    new HttpResultCallback(cxt)
                    {
                        @Override
                        public void notifyResult(int msgCode, String[] resultStringArray)
                        {
                            super.notifyResult(msgCode, resultStringArray);
                            // Only msgCode 0 is examined; any other code gets no toast from this
                            // callback beyond what the base handling does.
                            if (msgCode == 0)
                            {
                                int returnResult = FSService.getReturnValue(resultStringArray);
                                switch (returnResult)
                                {
                                // Return value 1 shows success and closes the screen. Any other
                                // value shows a failure toast and keeps the screen and typed text,
                                // so the user can tap send again.
                                case 1:
                                    CommonUtils.showToast(cxt, R.string.text_feedback_success);
                                    finish();
                                    break;
                                default:
                                    CommonUtils.showToast(cxt, R.string.text_feedback_failed);
                                    break;
                                }
                            }
                        }
                    });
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
