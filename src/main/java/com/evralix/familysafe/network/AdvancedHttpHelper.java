/*
 * Runs each API call on a cached thread pool. The body is built from RequestParams and posted with
 * HttpURLConnection, and the reply is turned into a two-string result. Every step is reported
 * through deliver, which posts to the main looper, so the callback sees the reports in the order
 * they were posted. A reply that reports an ended session also sends the log-on/off broadcast.
 */
package com.evralix.familysafe.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the server API requests off the UI thread and reports to the callback on the UI thread:
 * 2 started, 0 with {status, payload} or 1 on failure, then 3 finished. A reply of a service
 * named GetData* is raw bytes, handed on as ISO-8859-1 text in result[0].
 */
public class AdvancedHttpHelper {
    private static AdvancedHttpHelper instance = null;

    /**
     * With a cached pool each request gets an idle or a new thread, so a slow request never holds
     * up others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized AdvancedHttpHelper getInstance() {
        if (instance == null) {
            instance = new AdvancedHttpHelper();
        }
        return instance;
    }

    public static String getServerAddress() {
        return Configuration.getString(Configuration.NEWEST_SERVER_ADDRESS, Configuration.DEFAULT_SERVER_ADDRESS);
    }

    public void request(Context context, String serviceName, RequestParams params, HttpResultCallback callback) {
        request(context, "", serviceName, params, callback);
    }

    /**
     * With a query string the raw body goes as it is to the server address plus the query
     * (uploads); otherwise the JSON body goes to the server address.
     */
    public void request(final Context context, final String queryString, final String serviceName,
                        final RequestParams params, final HttpResultCallback callback) {
        // Code 2 is posted before the work is queued, so it always reaches the callback before 0
        // or 1 and before 3.
        deliver(callback, 2, null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A non-empty query string selects the raw body in the params' chosen
                    // encoding. Without one, the JSON body is always sent as UTF-8.
                    byte[] body = queryString.length() > 0
                            ? params.getRawBody().getBytes(params.getContentEncoding())
                            : params.toJsonBody(serviceName).getBytes("UTF-8");
                    // The query string is appended to the address exactly as given, with nothing
                    // added between them.
                    byte[] reply = post(getServerAddress() + queryString, body);
                    String[] result;
                    if (serviceName.startsWith("GetData")) {
                        // ISO-8859-1 maps each byte to one char, so the caller gets the exact
                        // bytes back with getBytes("ISO-8859-1"). The second element is empty.
                        result = new String[]{new String(reply, "ISO-8859-1"), ""};
                    } else {
                        result = parseReply(new String(reply, "UTF-8"));
                        // A null result means the server ended the session. The app is told
                        // through the broadcast, and the caller still gets {"0", ""} with code 0.
                        if (result == null) {
                            App.getInstance().sendBroadcast(new Intent(FSConst.EXTRA_ACTION_LOGONOFF));
                            result = new String[]{"0", ""};
                        }
                    }
                    deliver(callback, 0, result);
                } catch (Exception e) {
                    // Any failure, including a JSON parse error, a non-200 status or a reply
                    // object with no key, gives code 1 with a null result.
                    Logger.w("request " + serviceName + " failed: " + e);
                    deliver(callback, 1, null);
                }
                // Code 3 follows both 0 and 1, so a caller can end its progress display there.
                deliver(callback, 3, null);
            }
        });
    }

    private void deliver(final HttpResultCallback callback, final int msgCode, final String[] result) {
        // With a null callback nothing is reported, but the request still runs.
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.notifyResult(msgCode, result);
            }
        });
    }

    /**
     * Reads {"<service>":[{"res":1,"info":status}, item...]} into {status, "[item...]"} ("" when
     * there is no item); res 0 gives {"0", ""}, or null for an ended session.
     */
    static String[] parseReply(String reply) throws Exception {
        JSONObject replyObject = new JSONObject(reply);
        // Only the first key of the reply object is read, whatever the service name. For example,
        // {"GetFences":[{"res":1,"info":1},{...}]} gives status "1".
        JSONArray array = replyObject.getJSONArray(replyObject.keys().next());
        JSONObject head = array.getJSONObject(0);
        // A res other than 1 together with an err of "session", in any letter case, means an ended
        // session. Any other error gives status 0.
        if (head.getInt("res") != 1) {
            return "session".equalsIgnoreCase(head.optString("err")) ? null : new String[]{"0", ""};
        }
        JSONArray items = new JSONArray();
        // Items start at index 1 because index 0 is the header. One header plus two items gives
        // "[item1,item2]".
        for (int i = 1; i < array.length(); i++) {
            items.put(array.get(i));
        }
        // info must be an integer. A missing info makes getInt throw, and the request then reports
        // code 1.
        return new String[]{String.valueOf(head.getInt("info")), items.length() > 0 ? items.toString() : ""};
    }

    /**
     * POSTs the body and returns the reply; throws when there is none.
     */
    public static byte[] post(String url, byte[] body) throws IOException {
        // A new connection is opened for every call, and the finally block always disconnects it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(Configuration.DEFAULT_HTTP_TIMEOUT);
            connection.setReadTimeout(Configuration.DEFAULT_SOCKET_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200 counts as an error, even another 2xx status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
