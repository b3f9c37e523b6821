/*
 * Encodes the text as UTF-8, digests it and formats each byte; a null text throws inside the try
 * and comes out as IllegalStateException.
 */
package com.evralix.familysafe.utils;

import java.security.MessageDigest;

/**
 * MD5 of a text as 32 lowercase hex digits (how passwords go to the server).
 */
public class MD5Encryption {

    public static String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns negative bytes positive so each prints as exactly two
                // digits, e.g. -1 becomes ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
