/*
 * Collects what AdvancedHttpHelper sends: either key/value pairs or a single raw body string, plus
 * the charset used when a raw body becomes bytes. toJsonBody wraps either form in an object keyed
 * by the service name; the raw form wins when both are set.
 */
package com.evralix.familysafe.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request's parameters: key/value pairs that make the one request object, or a whole raw body
 * (a JSON array/object text, or upload bytes as ISO-8859-1 text).
 */
public class RequestParams {
    private final JSONObject params = new JSONObject();
    private String rawBody = null;
    /**
     * Only used when the raw body is turned into bytes for a request that has a query string.
     */
    private String contentEncoding = "UTF-8";

    /**
     * A null value leaves the key out.
     */
    public void put(String key, String value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void put(String rawBody) {
        this.rawBody = rawBody;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    String getContentEncoding() {
        return contentEncoding;
    }

    String getRawBody() {
        return rawBody;
    }

    /**
     * The JSON body: {"<service>":[...]}; a raw object text is put in an array, the key/value
     * pairs become one object that also names the service as "api".
     */
    String toJsonBody(String serviceName) throws JSONException {
        String array;
        if (rawBody != null) {
            // A raw object such as {"a":1} becomes [{"a":1}]. Raw text whose trimmed form starts
            // with [ is used untouched.
            array = rawBody.trim().startsWith("[") ? rawBody : "[" + rawBody + "]";
        } else {
            // The api key is written into the shared params object, so every call puts it again
            // and the latest service name replaces the old one.
            params.put("api", serviceName);
            array = "[" + params.toString() + "]";
        }
        // quote escapes the name. GetFences gives {"GetFences":[{...,"api":"GetFences"}]}.
        return "{" + JSONObject.quote(serviceName) + ":" + array + "}";
    }
}
