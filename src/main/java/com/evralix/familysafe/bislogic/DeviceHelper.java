/*
 * Builds the command strings sent to devices, each a verb, a semicolon and JSON. It also texts a
 * device by SMS and turns a device's raw replies into readable text. Pedometer history is read
 * from PedometerDailyTable, and fence alerts are parsed by MessageManager.
 */
package com.evralix.familysafe.bislogic;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.evralix.familysafe.R;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.PedometerDailyTable;
import com.evralix.familysafe.message.MessageManager;
import com.evralix.familysafe.model.FSDeviceParameter;
import com.evralix.familysafe.model.FSPedometerDaily;
import com.evralix.familysafe.utils.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device commands (the "c" of SendCommand: set;{..}, start;{..}, get;[..]), the SMS that makes a
 * device fetch them, and the device data kept here.
 */
public class DeviceHelper {

    /**
     * Only the settings that differ from the original.
     */
    public static String setDeviceCommand(FSDeviceParameter original, FSDeviceParameter edited) {
        // The JSON body comes from edited.toCMDString(original), wrapped in braces after "set;".
        return "set;{" + edited.toCMDString(original) + "}";
    }

    public static String deviceSetCommand(JSONObject settings) {
        // For example, {"a":1} gives set;{"a":1}.
        return "set;" + settings.toString();
    }

    public static String deviceStartCommand(JSONObject command) {
        return "start;" + command.toString();
    }

    public static String deviceGetCommand(List<String> keys) {
        // For example, the keys bat and gps give get;["bat","gps"].
        return "get;" + new JSONArray(keys).toString();
    }

    /**
     * Texts the device; the sent and delivered reports come as SENT_SMS_ACTION and
     * DELIVERED_SMS_ACTION broadcasts.
     */
    public static void sendMessageToDevice(Context context, String content, String mobile) {
        SmsManager smsManager = SmsManager.getDefault();
        // Long texts are split into parts that fit one SMS each, and the device receives them as
        // one message.
        ArrayList<String> parts = smsManager.divideMessage(content);
        ArrayList<PendingIntent> sent = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> delivered = new ArrayList<PendingIntent>();
        for (int i = 0; i < parts.size(); i++) {
            // Every part gets an equal intent with request code 0, so the sent and delivered
            // reports do not say which part they belong to.
            sent.add(PendingIntent.getBroadcast(context, 0, new Intent(FSConst.SENT_SMS_ACTION), 0));
            delivered.add(PendingIntent.getBroadcast(context, 0, new Intent(FSConst.DELIVERED_SMS_ACTION), 0));
        }
        smsManager.sendMultipartTextMessage(mobile, null, parts, sent, delivered);
    }

    public static boolean isJsonEmpty(String json) {
        // Only these exact forms count as empty; for example, "{ }" with a space is not empty.
        return TextUtils.isEmpty(json) || "{}".equals(json) || "[]".equals(json) || "[{}]".equals(json);
    }

    /**
     * The stored days of the device from the start day on.
     */
    public static List<FSPedometerDaily> getPedometerDataFromDB(String friendUserId, Date start, int days) {
        // The start date goes to the table as a full date string, together with days - 1; for days
        // 7 that is 6.
        return PedometerDailyTable.getRecords(friendUserId, DateUtil.dateToStringFull(start), days - 1);
    }

    /**
     * Readable text of a device's reply: tracking started or ended, a battery alert, else as sent.
     */
    public static String parseMessageContent(Context context, String content) {
        if (content == null) {
            return "";
        }
        // Tracking start is checked before tracking end, so a reply containing both reads as a
        // start.
        if (content.contains(FSConst.TRACE_START)) {
            return context.getString(R.string.text_device_trace_start);
        }
        if (content.contains(FSConst.TRACE_END)) {
            return context.getString(R.string.text_device_trace_end);
        }
        if (content.contains("alert") && content.contains("bat")) {
            try {
                // The JSON is taken from after the first ';', and backslashes are removed to
                // unescape it. For example, alert;{\"bat\":\"15\"} gives {"bat":"15"} and puts 15
                // into the text. With no ';', indexOf gives -1, so the whole content is parsed.
                String json = content.substring(content.indexOf(";") + 1).replace("\\", "");
                return context.getString(R.string.text_device_battery_low, new JSONObject(json).getString("bat"));
            } catch (Exception e) {
                // Any parse failure, or a missing "bat" key, shows the reply as it came.
                return content;
            }
        }
        return content;
    }

    public static String parseFenceAlertContent(Context context, String content) {
        return MessageManager.parseFenceAlertContent(context, content);
    }
}
