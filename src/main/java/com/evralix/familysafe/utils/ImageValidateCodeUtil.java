/*
 * Renders a code string onto a white ARGB bitmap, reusing one lazily created instance and its
 * Random across calls. Width grows with the code (padding on both sides plus a fixed cell per
 * character) while height stays fixed, and characters are drawn before the noise lines so the
 * lines lie on top of them.
 */
package com.evralix.familysafe.utils;

import java.util.Random;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws a captcha picture of a code: each character in its own colour and height, crossed by a
 * few random lines.
 */
public class ImageValidateCodeUtil {

    private static final int CHAR_WIDTH = 24;
    private static final int HEIGHT = 48;
    private static final int PADDING = 12;
    private static final int TEXT_SIZE = 30;
    private static final int LINE_COUNT = 5;

    private static ImageValidateCodeUtil sInstance;
    private final Random mRandom = new Random();

    public static ImageValidateCodeUtil getInstance() {
        if (sInstance == null) {
            sInstance = new ImageValidateCodeUtil();
        }
        return sInstance;
    }

    public Bitmap createBitmap(String code) {
        // For a four-character code the width is 12 * 2 + 24 * 4 = 120 pixels.
        int width = PADDING * 2 + CHAR_WIDTH * code.length();
        Bitmap bitmap = Bitmap.createBitmap(width, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TEXT_SIZE);
        paint.setFakeBoldText(true);
        for (int i = 0; i < code.length(); i++) {
            paint.setColor(randomColor());
            // Each baseline lies a few pixels below 2/3 of the height.
            int baseline = HEIGHT * 2 / 3 + mRandom.nextInt(HEIGHT / 3 - 8);
            // nextInt(48 / 3 - 8) is nextInt(8), so baselines fall between 32 and 39 of 48 pixels;
            // each character starts at the left edge of its 24-pixel cell.
            canvas.drawText(code.substring(i, i + 1), PADDING + CHAR_WIDTH * i, baseline, paint);
        }
        paint.setStrokeWidth(2);
        for (int i = 0; i < LINE_COUNT; i++) {
            paint.setColor(randomColor());
            // Both endpoints are picked anywhere inside the bitmap, so lines may cross any
            // character.
            canvas.drawLine(mRandom.nextInt(width), mRandom.nextInt(HEIGHT), mRandom.nextInt(width),
                    mRandom.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    /** A dark colour, readable on white. */
    private int randomColor() {
        // Each channel stays within 0 to 149.
        return Color.rgb(mRandom.nextInt(150), mRandom.nextInt(150), mRandom.nextInt(150));
    }
}
