/*
 * Shows a centered, dimmed loading dialog with optional text. A single static instance is tracked,
 * so startProgress replaces any dialog already shown, and stopProgress dismisses it and clears the
 * slot. The constructor inflates the layout to set the text and window attributes. onCreate then
 * sets the layout again and copies that text into it.
 */
package com.evralix.familysafe.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.log.Logger;

public class LoadingDialog extends Dialog {
	private LayoutInflater inflater;
	private TextView loadingText;
	private Context mContext = null;
	private WindowManager.LayoutParams lp;

	/**
	 * The shared slot through which the static start and stop methods find the dialog they own.
	 */
	public static LoadingDialog instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loadingdialog);
		// This layout replaces the constructor's, so it takes over the text shown there.
		((TextView) findViewById(R.id.loading_text)).setText(loadingText.getText());
	}

	public LoadingDialog(Context context) {
		this(context, null);
	}

	public LoadingDialog(Context context, String loadingtext) {
		super(context, R.style.Dialog);
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.loadingdialog, null);
		loadingText = (TextView) layout.findViewById(R.id.loading_text);
		// With no text, the layout's default loading text stays.
		if (loadingtext != null) {
			loadingText.setText(loadingtext);
		}
		setContentView(layout);
		lp = this.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		// Dims the content behind the dialog to 30% while it is shown.
		lp.dimAmount = 0.3f;
		lp.alpha = 1.0f;
		getWindow().setAttributes(lp);
	}

	/**
	 * Scales about the view's center (pivot 0.5, 0.5 relative to itself) and keeps the final scale
	 * after the animation ends.
	 */
	public static Animation getScaleAnimation(float fromX, float toX,
											  float fromY, float toY, int durationMillis) {
		ScaleAnimation anim = new ScaleAnimation(fromX, toX, fromY, toY,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		anim.setDuration(durationMillis);
		anim.setFillAfter(true);
		return anim;
	}

	public static void startProgress(Context context) {
		if (LoadingDialog.instance != null) {
			// Dismisses the earlier dialog first so it is not left on screen once the slot points
			// to the new one.
			stopProgress(context);
		}

		LoadingDialog.instance = new LoadingDialog(context);
		LoadingDialog.instance.show();
	}
	public static void startProgress(Context context, String loadingText) {
		if (LoadingDialog.instance != null) {
			stopProgress(context);
		}

		LoadingDialog.instance = new LoadingDialog(context,loadingText);
		LoadingDialog.instance.show();
	}

	public static void stopProgress(Context context) {
		if (LoadingDialog.instance != null) {
			try {
				// A failing dismiss is only logged. The slot is cleared either way so the next
				// startProgress starts fresh.
				LoadingDialog.instance.dismiss();
			} catch (Exception e) {
				Logger.ex(e);
			}
			LoadingDialog.instance = null;
		}
	}
}
