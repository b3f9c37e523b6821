/*
 * Draws a battery icon: a white rounded body with a stroked frame, a small head on the right, and
 * a fill whose width follows the power level. setPower stores the level and invalidates the view,
 * so onDraw repaints with the new value. At a level of 20 or below, the frame, head and fill all
 * turn red. All geometry comes from the fixed pixel fields below, not from the view's measured
 * size.
 */
package com.evralix.familysafe.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {
	private Paint framePaint,blankPaint,powerPaint,headPaint;
	private int mPower =100;

	int strokeWidth = 3;
	int battery_width = 60;
	/**
	 * With the default width of 60, this gives a height of 36.
	 */
	int battery_height = (battery_width * 6/10);
	int battery_head_width =6;
	/**
	 * With a head width of 6, this gives a head height of 18.
	 */
	int battery_head_height = battery_head_width * 3;
	int battery_inside_margin = strokeWidth+1;//电池体内边距
	int battery_left = strokeWidth-1;//距离View左部边距
	int battery_top = strokeWidth-1; //距离View顶部边距

	public BatteryView(Context context) {
		super(context);
		initPaint();
	}

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	private void initPaint(){
		framePaint =new Paint();
		framePaint.setColor(Color.BLACK);
		framePaint.setAntiAlias(true);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(strokeWidth);

		blankPaint =new Paint();
		blankPaint.setColor(Color.WHITE);
		blankPaint.setAntiAlias(true);
		blankPaint.setStyle(Paint.Style.FILL);

		headPaint =new Paint();
		headPaint.setColor(Color.BLACK);
		headPaint.setAntiAlias(true);
		headPaint.setStyle(Paint.Style.FILL);

		powerPaint =new Paint();
		powerPaint.setColor(Color.rgb(164,209,48));
		powerPaint.setAntiAlias(true);
		powerPaint.setStyle(Paint.Style.FILL);

	}

	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The paints are reused across draws, so both branches must set every color; otherwise red
		// would stay after the level rises again.
		if(mPower <= 20){
			framePaint.setColor(Color.RED);
			headPaint.setColor(Color.RED);
			powerPaint.setColor(Color.RED);
		} else {
			framePaint.setColor(Color.BLACK);
			headPaint.setColor(Color.BLACK);
			powerPaint.setColor(Color.rgb(164,209,48));
		}

		//电池体
		RectF blankRect = new RectF(battery_left, battery_top, battery_left +battery_width, battery_top +battery_height);
		canvas.drawRoundRect(blankRect, 5, 5, this.blankPaint);

		RectF rect = new RectF(battery_left, battery_top, battery_left +battery_width, battery_top +battery_height);
		canvas.drawRoundRect(rect, 5, 5, this.framePaint);

		// 电池头部
		int h_left = battery_left + battery_width;
		// Centers the head on the body: 2 + 36/2 - 18/2 = 11, so the head spans 11 to 29.
		int h_top = battery_top + (battery_height / 2)- (battery_head_height/2);
		int h_right = h_left + battery_head_width;
		int h_bottom = h_top + battery_head_height;

		RectF rect3 = new RectF(h_left, h_top, h_right, h_bottom);
		canvas.drawRoundRect(rect3, 5, 5, this.headPaint);
		//画电量
		float power_percent = mPower/100f;
		// Any level from 1 to 20 is drawn as 20% so a low but nonzero battery still shows a
		// visible fill. Zero stays empty.
		if(mPower <= 20 && mPower >0){
			power_percent =0.2f;
		}
		if(power_percent <0){
			power_percent =0;
		}
		// Levels above 100 are not clamped in setPower, so they are capped here.
		if(power_percent >1){
			power_percent =1;
		}
		if(power_percent !=0){
			int p_left = battery_left + battery_inside_margin;
			int p_top = battery_top + battery_inside_margin;
			// For example, at 50: left 6, right 6 - 4 + (int)(56 * 0.5) = 30. At 100 the right
			// edge is 58, leaving a 4 px gap inside the body's right edge of 62.
			int p_right = p_left-battery_inside_margin + (int) ((battery_width - battery_inside_margin)* power_percent) ;
			// 36 + 6 - 8 = 34, which keeps the same 4 px margin above the body's bottom edge of
			// 38.
			int p_bottom = ((battery_height ) + p_top) - (battery_inside_margin * 2);
			RectF rect2 = new RectF(p_left, p_top, p_right, p_bottom);
			canvas.drawRoundRect(rect2, 5, 5, this.powerPaint);
		}
	}

	public void setPower(int power){
		this.mPower = power;
		// Only negative values are clamped here; values over 100 are left for onDraw to cap.
		if(mPower <0){
			mPower =0;
		}
		invalidate();
	}

}
