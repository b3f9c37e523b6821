/*
 * Turns a request's progress codes into UI feedback. Code 2 shows progress, code 3 hides it, and
 * code 1 shows a network error toast. Code 0, the success with data, gets no default handling.
 * Progress can be shown either as the shared loading dialog or as a given progress bar.
 */
package com.evralix.familysafe.bislogic;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.evralix.familysafe.R;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.view.LoadingDialog;

/**
 * Receives a request's progress on the UI thread: 2 started, then 0 with {status, payload} or 1
 * when the request failed, then 3 finished. The default handling shows the loading dialog while
 * the request runs and a toast when it failed.
 */
public class HttpResultCallback {
    private final Context context;

    public HttpResultCallback(Context context) {
        this.context = context;
    }

    /**
     * The result array is not read here; only the code is handled.
     */
    public void notifyResult(int msgCode, String[] resultStringArray) {
        handleMsgCode(msgCode);
    }

    public void handleMsgCode(int msgCode) {
        if (msgCode == 2) {
            // The dialog is shown only for an Activity that is not finishing, since a plain
            // context has no window to show it in.
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                LoadingDialog.startProgress(context);
            }
        } else if (msgCode == 3) {
            // Stopped without the checks that start applies.
            LoadingDialog.stopProgress(context);
        } else if (msgCode == 1) {
            CommonUtils.showToast(context, R.string.text_network_error);
        }
    }

    /**
     * Shows the given progress bar instead of the loading dialog.
     */
    public void handleMsgCode(int msgCode, View progressBar) {
        // Code 0 and unknown codes change nothing here.
        if (msgCode == 2) {
            progressBar.setVisibility(View.VISIBLE);
        } else if (msgCode == 3) {
            progressBar.setVisibility(View.GONE);
        } else if (msgCode == 1) {
            CommonUtils.showToast(context, R.string.text_network_error);
        }
    }
}
