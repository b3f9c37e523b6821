/*
 * Posts a prepared byte body to the currently configured server address and returns the raw reply
 * bytes. The connection work is handed to AdvancedHttpHelper.post.
 */
package com.evralix.familysafe.location;

import com.evralix.familysafe.network.AdvancedHttpHelper;

import java.io.IOException;

/**
 * Synchronous POST of a ready request body to the server (the check-in queue's sender thread).
 */
public class HttpUtil {

    /**
     * Throws when no reply comes.
     */
    public static byte[] post(byte[] body) throws IOException {
        // The address is read on every call, so a changed server address applies to the next post.
        return AdvancedHttpHelper.post(AdvancedHttpHelper.getServerAddress(), body);
    }
}
