/*
 * Converts between JSON text and flat string maps, string lists and JSONArrays through org.json,
 * plus two hand-built text formats. The parse methods catch JSONException, log it through
 * Logger.ex and return what was built before the failure (an empty map or list, or null) instead
 * of throwing. parseJsonToMapList is the shared list reader: getReturnList and getReturnItem wrap
 * it, and convertObject uses them to fill an object from a status-plus-payload string pair. Maps
 * hold only top-level keys, with every value read back as text.
 */
package com.evralix.familysafe.utils;

import android.text.TextUtils;

import com.evralix.familysafe.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * The input must be a JSON array; only element 0 is read into a map, and an empty array,
     * unparsable text or a non-object first element all give an empty map.
     */
    public static Map<String, String> parseJsonToMap(String json) {
        Map<String, String> map = new HashMap<String, String>();
        JSONObject jsonObject = null;
        try {
            JSONArray jsonArray = new JSONArray(json);
            if (jsonArray.length() > 0) {
                jsonObject = jsonArray.getJSONObject(0);
                map = parseToMapFromJsonObject(jsonObject);
            }
        } catch (JSONException e) {
            Logger.ex(e);
        }
        return map;
    }

    public static List<Map<String, String>> parseJsonToMapList(String json) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

        JSONObject jsonObject = null;
        try {
            if (TextUtils.isEmpty(json)) { // 如果json为空
                return list;
            }
            // A missing bracket is added at either end, so a single object {"a":"1"} becomes
            // [{"a":"1"}] and yields one map, and {..},{..} becomes a two-element array.
            String prefix = json.substring(0, 1);
            if (!prefix.equals("[")) {
                json = "[" + json;
            }
            int length = json.length();
            prefix = json.substring(length - 1, length);
            if (!prefix.equals("]")) {
                json = json + "]";
            }
            JSONArray jsonArray = new JSONArray(json);
            // If element i is not an object, the exception stops the loop, and maps already added
            // for earlier elements stay in the returned list.
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                Map<String, String> map = parseToMapFromJsonObject(jsonObject);
                list.add(map);
            }
        } catch (JSONException e) {
            Logger.ex(e);
        }

        return list;
    }

    /**
     * Each top-level name is read back with getString, so values are stored as their string form;
     * a failure part-way keeps the entries already put.
     */
    private static Map<String, String> parseToMapFromJsonObject(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<String, String>();
        JSONArray nameArray = jsonObject.names();
        // an empty object has no names
        if (nameArray == null) {
            return map;
        }
        try {
            for (int j = 0; j < nameArray.length(); j++) {
                String key = nameArray.getString(j);
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            Logger.ex(e);
        }
        return map;
    }

    /**
     * Returns null for an empty or unparsable array, otherwise element 0 as a string.
     */
    public static String parseJsonToString(String json) {
        String value = null;
        try {
            JSONArray jsonArray = new JSONArray(json);
            if (jsonArray.length() > 0) {
                value = jsonArray.getString(0);
            }
        } catch (JSONException e) {
            Logger.ex(e);
        }
        return value;
    }

    public static List<String> parseJsonToStrings(String json) {
        List<String> strings = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            String tempStr = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                tempStr = jsonArray.getString(i);
                // Empty strings are dropped, so the list can be shorter than the array:
                // ["a","","b"] gives [a, b].
                if (TextUtils.isEmpty(tempStr)) {
                    continue;
                }
                strings.add(tempStr);
            }
        } catch (JSONException e) {
            Logger.ex(e);
        }
        return strings;
    }

    /**
     * A null or empty map gives null, not "{}"; entry order follows the map's key iteration.
     */
    public static String convertMapToJson(Map<String, String> map) {
        if (map == null || map.size() == 0) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            for (Object objKey : map.keySet()) {
                String key = (String) objKey;
                jsonObject.put(key, map.get(key));
            }
        } catch (JSONException e) {
            Logger.ex(e);
        }
        return jsonObject.toString().trim();

    }

    /**
     * Keys are wrapped in quotes as they are, but values go in raw, so each value must already be
     * JSON text: {volume=5, name="x"} becomes {"volume":5,"name":"x"} in key-iteration order.
     */
    public static String convertSettingMapToString(Map<String, String> map) {
        if (map == null || map.size() == 0) {
            return null;
        }
        StringBuffer resultSB = new StringBuffer("{");
        try {
            for (Object objKey : map.keySet()) {
                String key = (String) objKey;
                resultSB.append("\"" + key + "\"");
                resultSB.append(":");
                resultSB.append(map.get(key));
                resultSB.append(",");
            }
        } catch (Exception e) {
            Logger.ex(e);
        }
        // drop the comma after the last entry
        resultSB.setLength(resultSB.length() - 1);
        resultSB.append("}");
        return resultSB.toString().trim();
    }

    /**
     * Never returns null; a null or empty list gives an empty JSONArray.
     */
    public static JSONArray parseListToJsonArray(List<String> list) {
        JSONArray jsonArray = new JSONArray();
        if (list == null || list.size() == 0) {
            return jsonArray;
        }

        for (String temp : list) {
            jsonArray.put(temp);
        }
        return jsonArray;
    }

    /**
     * Only the values are joined, with keys dropped; the counter puts "*#" after every value but
     * the last, so values a, b, c give "a*#b*#c".
     */
    public static String convertMapToString(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        if (map == null || map.size() <= 0) {
            return null;
        }
        int i = 0;
        for (Object objKey : map.keySet()) {
            String key = (String) objKey;
            builder.append(map.get(key));
            if (i != map.size() - 1) {
                builder.append("*#");
            }
            i++;
        }
        return builder.toString();
    }

    /**
     * Escapes quote, backslash, slash and the b, f, n, r, t control characters as two-character
     * JSON escapes and copies everything else, so a"b becomes a\"b; the extra 20 of capacity
     * leaves room for a few escapes without growing.
     */
    private static String string2Json(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 20);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '/':
                    sb.append("\\/");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A null result gives an empty list instead of being passed to the parser.
     */
    public static List<Map<String, String>> getReturnList(String result) {
        List<Map<String, String>> returnValue = new ArrayList<Map<String, String>>();
        if (result != null) {
            returnValue = parseJsonToMapList(result);
        }
        return returnValue;
    }

    /**
     * Returns the first parsed map, or null when the result is null or yields no maps.
     */
    public static Map<String, String> getReturnItem(String result) {
        Map<String, String> item = null;
        List<Map<String, String>> list = getReturnList(result);
        if (!list.isEmpty()) {
            item = list.get(0);
        }
        return item;
    }

    /**
     * Element 0 holds a status code; text that does not parse leaves status at -1. Only status 1
     * with non-empty element 1 fills obj, from the first map of that payload, so the array needs
     * two elements whenever element 0 is "1".
     */
    public static int convertObject(Object obj, String[] resultStringArray) {
        int status = -1;
        try {
            status = Integer.valueOf(resultStringArray[0]);
        } catch (Exception e) {
        }
        if (1 == status && !TextUtils.isEmpty(resultStringArray[1])) {
            ObjectUtil.getObjectFromMap(obj, JsonParser.getReturnItem(resultStringArray[1]));
        }
        return status;
    }

    /**
     * Returns formatted_address from the first entry of "results" only when "status" is exactly
     * "OK" and the array is non-empty; otherwise it returns null.
     */
    public static String parseJsonResult(JSONObject resultJsonObject) {
        String address = null;
        try {

            String status = resultJsonObject.getString("status");
            if (!status.equals("OK")) {
                return address;
            }
            // A missing key or a non-array "results" throws, and the broad catch below logs it and
            // returns null.
            JSONArray jsonResultArray = (JSONArray) resultJsonObject.get("results");
            if (jsonResultArray == null || jsonResultArray.length() <= 0) {
                return address;
            }
            JSONObject jsonAddress = jsonResultArray.getJSONObject(0);
            address = jsonAddress.getString("formatted_address");
        } catch (Exception e) {
            Logger.ex(e);
        }
        return address;
    }
}
