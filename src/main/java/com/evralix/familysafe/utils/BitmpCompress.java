/*
 * Encodes a bitmap as JPEG bytes at quality 80 for upload.
 */
package com.evralix.familysafe.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap to JPEG bytes for uploads.
 */
public class BitmpCompress {

    public static byte[] BitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 80 on the 0 to 100 scale gives up some detail for a smaller upload. The bitmap
        // itself is left unchanged.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
