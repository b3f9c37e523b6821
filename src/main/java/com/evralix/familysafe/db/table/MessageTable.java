/*
 * Stores and queries app messages in one SQLite table whose columns are all TEXT and whose key is
 * MessageId. Writes build parameterized INSERT, UPDATE and DELETE statements against the shared
 * DatabaseHelper.DataBase handle. Their values come from an FSMessage through ObjectUtil and are
 * bound in the order that getIndexColumns fixes. Reads run rawQuery or DatabaseHelper.queryCount,
 * mostly scoped to rows whose ToUserOrGroupId is App.getCurrentUserId, and turn rows back into
 * FSMessage objects through getObjectsFromCursor. Flags such as IsRead and IsReceived are matched
 * as the strings "true" and "false", and several writes follow up with
 * CommonUtils.sendRefreshMessageBroadcast.
 */
package com.evralix.familysafe.db.table;

import android.database.Cursor;
import android.database.SQLException;

import com.evralix.familysafe.app.App;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.DatabaseHelper;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSMessage;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the class acts as a namespace over the one shared database handle and
 * keeps no per-instance state.
 */
public class MessageTable {

    /**
     * Used by the schema and statement builders, but many raw query strings below spell out
     * "Message" literally, so renaming the table means editing both places.
     */
    public static final String TABLE_NAME = "Message";


    /**
     * Each column name equals its field name. The raw SELECT, COUNT and DELETE strings further
     * down repeat these names as literals, so a rename here must be mirrored in those strings.
     */
    public static class Columns {
        public static String MessageId = "MessageId";
        public static String MessageContent = "MessageContent";
        public static String MessageType = "MessageType";
        public static String FromUserId = "FromUserId";
        public static String FromFriendlyName = "FromFriendlyName";
        public static String FromPortraitId = "FromPortraitId";
        public static String ToUserOrGroupId = "ToUserOrGroupId";
        public static String SendTime = "SendTime";
        public static String IsReceived = "IsReceived";
        public static String LatWgs84 = "LatWgs84";
        public static String LngWgs84 = "LngWgs84";
        public static String LatGcj02 = "LatGcj02";
        public static String LngGcj02 = "LngGcj02";
        public static String LatBd09 = "LatBd09";
        public static String LngBd09 = "LngBd09";
        public static String Address = "Address";
        public static String Longitude = "Longitude";
        public static String Latitude = "Latitude";
        public static String MapTypeId = "MapTypeId";
        public static String IsSent = "IsSent";
        public static String IsRead = "IsRead";
        public static String AudioId = "AudioId";
    }

    /**
     * Cache for the column order, filled on the first getIndexColumns call and reused after that.
     */
    private static String[] indexColumns = null;

    /**
     * The order of this array is a contract: addMessage binds values in exactly this order, and
     * modifyMessage shifts it by one. Both depend on it matching their column lists entry for
     * entry, 22 columns with MessageId first.
     */
    public static String[] getIndexColumns() {
        if (indexColumns == null) {
            indexColumns = new String[]{
                    Columns.MessageId,
                    Columns.MessageContent,
                    Columns.MessageType,
                    Columns.FromUserId,
                    Columns.FromFriendlyName,
                    Columns.FromPortraitId,
                    Columns.ToUserOrGroupId,
                    Columns.SendTime,
                    Columns.IsReceived,
                    Columns.LatWgs84,
                    Columns.LngWgs84,
                    Columns.LatGcj02,
                    Columns.LngGcj02,
                    Columns.LatBd09,
                    Columns.LngBd09,
                    Columns.Address,
                    Columns.Longitude,
                    Columns.Latitude,
                    Columns.MapTypeId,
                    Columns.IsSent,
                    Columns.IsRead,
                    Columns.AudioId
            };


        }
        return indexColumns;
    }


    /**
     * Every column is declared TEXT, so numbers, dates and booleans are stored and compared as
     * text. IF NOT EXISTS lets this run on every open without failing once the table exists.
     */
    public static String getCreateSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( ");

        // MessageId is the primary key, so a second insert with an id already present fails with a
        // constraint error, which addMessage logs. The row already stored is kept.
        sb.append(Columns.MessageId + " TEXT PRIMARY KEY,");
        sb.append(Columns.MessageContent + " TEXT,");
        sb.append(Columns.MessageType + " TEXT,");
        sb.append(Columns.FromUserId + " TEXT,");
        sb.append(Columns.FromFriendlyName + " TEXT,");
        sb.append(Columns.FromPortraitId + " TEXT,");
        sb.append(Columns.ToUserOrGroupId + " TEXT,");
        sb.append(Columns.SendTime + " TEXT,");
        sb.append(Columns.IsReceived + " TEXT,");
        sb.append(Columns.LatWgs84 + " TEXT,");
        sb.append(Columns.LngWgs84 + " TEXT,");
        sb.append(Columns.LatGcj02 + " TEXT,");
        sb.append(Columns.LngGcj02 + " TEXT,");
        sb.append(Columns.LatBd09 + " TEXT,");
        sb.append(Columns.LngBd09 + " TEXT,");
        sb.append(Columns.Address + " TEXT,");
        sb.append(Columns.Longitude + " TEXT,");
        sb.append(Columns.Latitude + " TEXT,");
        sb.append(Columns.MapTypeId + " TEXT,");
        sb.append(Columns.IsSent + " TEXT,");
        sb.append(Columns.IsRead + " TEXT,");
        // The last column carries no trailing comma, unlike the ones above, so the closing
        // parenthesis yields valid SQL.
        sb.append(Columns.AudioId + " TEXT");
        sb.append(");");

        return sb.toString();
    }

    public static String getDropSql() {
        // Removes the table and its schema, so getCreateSql has to run again before any other
        // statement here can succeed.
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static String getClearSql() {
        // Empties the table but keeps its schema, the same statement that clearMessages runs
        // directly.
        return "DELETE FROM " + TABLE_NAME;
    }


    /**
     * Maps only the first row of the cursor into a new FSMessage. It returns null, not an empty
     * object, when the cursor is null or has no rows. The cursor is moved but not closed, so the
     * caller still owns it.
     */
    public static FSMessage getObjectFromCursor(Cursor cursor) {
        FSMessage messages = null;
        if (cursor != null && cursor.getCount() != 0) {
            // Positioning is needed because a fresh cursor sits before the first row, and
            // getMapFromCursor reads the current row.
            cursor.moveToFirst();
            Map<String, String> map = DatabaseHelper.getMapFromCursor(cursor);
            messages = new FSMessage();
            ObjectUtil.getObjectFromMap(messages, map);
        }
        return messages;
    }


    /**
     * Converts every row into its own FSMessage, in cursor order. A null or empty cursor yields an
     * empty list, never null, which callers rely on when they take size() or return the list
     * unchanged.
     */
    public static List<FSMessage> getObjectsFromCursor(Cursor cursor) {
        List<FSMessage> messages = new ArrayList<>();
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            // The loop runs getCount() times and advances once per pass, so for a 3-row cursor it
            // reads rows 0, 1 and 2 and then leaves the cursor past the end.
            for (int i = 0; i < cursor.getCount(); i++) {

                Map<String, String> map = DatabaseHelper.getMapFromCursor(cursor);
                FSMessage message = new FSMessage();
                ObjectUtil.getObjectFromMap(message, map);
                messages.add(message);
                cursor.moveToNext();
            }
        }
        return messages;
    }

    /**
     * Inserts one row with a value for each of the 22 columns. A duplicate MessageId or any other
     * SQL failure is logged and not thrown, so callers cannot tell whether the insert happened. It
     * does not send the refresh broadcast.
     */
    public static void addMessage(FSMessage message) {

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO " + TABLE_NAME + " (");
        sb.append(Columns.MessageId);
        sb.append("," + Columns.MessageContent);
        sb.append("," + Columns.MessageType);
        sb.append("," + Columns.FromUserId);
        sb.append("," + Columns.FromFriendlyName);
        sb.append("," + Columns.FromPortraitId);
        sb.append("," + Columns.ToUserOrGroupId);
        sb.append("," + Columns.SendTime);
        sb.append("," + Columns.IsReceived);

        sb.append("," + Columns.LatWgs84);
        sb.append("," + Columns.LngWgs84);
        sb.append("," + Columns.LatGcj02);
        sb.append("," + Columns.LngGcj02);
        sb.append("," + Columns.LatBd09);
        sb.append("," + Columns.LngBd09);


        sb.append("," + Columns.Address);
        sb.append("," + Columns.Longitude);
        sb.append("," + Columns.Latitude);
        sb.append("," + Columns.MapTypeId);
        sb.append("," + Columns.IsSent);
        sb.append("," + Columns.IsRead);
        sb.append("," + Columns.AudioId);

        // The placeholder list must hold exactly as many "?" as there are columns above, 22, and
        // execSQL binds them by position from selectedValues.
        sb.append(") VALUES (");

        sb.append("?,");            // Id
        sb.append("?,");            // MessageContent
        sb.append("?,");            // MessageType
        sb.append("?,");            // FromUserId
        sb.append("?,");            // FromFriendlyName
        sb.append("?,");            // FromPortraitId
        sb.append("?,");            // ToUserOrGroupId
        sb.append("?,");            // SendTime
        sb.append("?,");            // IsReceived

        sb.append("?,");            // LatWgs84
        sb.append("?,");            // LngWgs84
        sb.append("?,");            // LatGcj02
        sb.append("?,");            // LngGcj02
        sb.append("?,");            // LatBd09
        sb.append("?,");            // LngBd09

        sb.append("?,");            // Address
        sb.append("?,");            // Longitude
        sb.append("?,");            // Latitude
        sb.append("?,");            // MapTypeId
        sb.append("?,");            // IsSent
        sb.append("?,");            // IsRead
        sb.append("?");             // AudioId
        sb.append(");");

        String insertCommand = sb.toString();
        // The message is turned into a column-name-to-string map. Any column missing from the map
        // yields null here, which binds as SQL NULL.
        Map<String, String> map = ObjectUtil.getMapFromObjectDateLong(message);
        String[] columns = MessageTable.getIndexColumns();
        // Sized from getIndexColumns so each slot i lines up with the i-th column in the INSERT
        // list and the i-th placeholder.
        Object[] selectedValues = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {

            selectedValues[i] = map.get(columns[i]);
        }

        try {
            DatabaseHelper.DataBase.execSQL(insertCommand, selectedValues);
        } catch (SQLException e) {
            // Catch 'duplicate entry' exception
            Logger.ex(e);
        }
    }

    /**
     * Overwrites all 21 non-key columns of the row whose MessageId matches the message. If no row
     * matches, nothing changes and no error is raised. The refresh broadcast is sent after the try
     * block, so it fires even when the update failed and was logged.
     */
    public static void modifyMessage(FSMessage message) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE " + TABLE_NAME + " SET ");
        sb.append(Columns.MessageContent + "=?,");
        sb.append(Columns.MessageType + "=?,");
        sb.append(Columns.FromUserId + "=?,");
        sb.append(Columns.FromFriendlyName + "=?,");
        sb.append(Columns.FromPortraitId + "=?,");
        sb.append(Columns.ToUserOrGroupId + "=?,");
        sb.append(Columns.SendTime + "=?,");
        sb.append(Columns.IsReceived + "=?,");

        sb.append(Columns.LatWgs84 + "=?,");
        sb.append(Columns.LngWgs84 + "=?,");
        sb.append(Columns.LatGcj02 + "=?,");
        sb.append(Columns.LngGcj02 + "=?,");
        sb.append(Columns.LatBd09 + "=?,");
        sb.append(Columns.LngBd09 + "=?,");

        sb.append(Columns.Address + "=?,");
        sb.append(Columns.Longitude + "=?,");
        sb.append(Columns.Latitude + "=?,");
        sb.append(Columns.MapTypeId + "=?,");
        sb.append(Columns.IsSent + "=?,");
        sb.append(Columns.IsRead + "=?,");
        sb.append(Columns.AudioId + "=?");

        // The key sits in the WHERE clause rather than in SET, so the bound array needs the 21 SET
        // values followed by the id.
        sb.append(" WHERE " + Columns.MessageId + "=?;");

        String updateCommand = sb.toString();
        Map<String, String> map = ObjectUtil.getMapFromObjectDateLong(message);

        String[] columns = MessageTable.getIndexColumns();
        Object[] selectedValues = new Object[columns.length];

        // MessageId goes last, for the WHERE clause
        for (int i = 1; i < columns.length; i++) {
            // With 22 columns, columns 1..21 go to slots 0..20, so MessageContent lands in slot 0
            // and AudioId in slot 20.
            selectedValues[i - 1] = map.get(columns[i]);
        }
        // Slot 21, the last one, receives columns[0], which is MessageId, to satisfy the WHERE
        // placeholder.
        selectedValues[columns.length - 1] = map.get(columns[0]);
        try {
            DatabaseHelper.DataBase.execSQL(updateCommand, selectedValues);

        } catch (SQLException e) {
            Logger.ex(e);
        }
        //刷新消息列表
        CommonUtils.sendRefreshMessageBroadcast();

    }

    /**
     * Sets AudioId from the message and resets IsRead to "false" on rows from the same sender
     * whose AudioId equals the literal bound in the fourth slot. It then sends the refresh
     * broadcast whether or not the update succeeded.
     */
    public static void modifyAlertMessageAudio(FSMessage message) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE " + TABLE_NAME + " SET ");
        sb.append(Columns.AudioId + "=?,");
        sb.append(Columns.IsRead + "=?");

        sb.append(" WHERE " + Columns.FromUserId + "=? AND ").append(Columns.AudioId + "=?;");

        String updateCommand = sb.toString();
        // The four slots follow the placeholder order: the two SET values first, then FromUserId,
        // then the AudioId that rows must currently hold.
        String[] selectedValues = new String[4];
        selectedValues[0] = message.getAudioId();
        selectedValues[1] = "false";
        selectedValues[2] = message.getFromUserId();
        selectedValues[3] = "00000000-0000-0000-0000-000000000000";
        try {
            DatabaseHelper.DataBase.execSQL(updateCommand, selectedValues);

        } catch (SQLException e) {
            Logger.ex(e);
        }
        //刷新消息列表
        CommonUtils.sendRefreshMessageBroadcast();

    }

    /**
     * Flips every "false" IsRead to "true" across the whole table, for any recipient, not only the
     * current user. Rows whose IsRead is null or any other text are left alone. It then sends the
     * refresh broadcast.
     */
    public static void clearAllUnreadMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE " + TABLE_NAME + " SET ");
        // The first bound value feeds this SET and the second feeds the WHERE, so swapping
        // selectedValues[0] and [1] would turn read rows into unread ones instead.
        sb.append(Columns.IsRead + "= ?");

        sb.append(" WHERE " + Columns.IsRead + "=?;");

        String updateCommand = sb.toString();
        String[] selectedValues = new String[2];
        selectedValues[0] = "true";
        selectedValues[1] = "false";

        try {
            DatabaseHelper.DataBase.execSQL(updateCommand, selectedValues);

        } catch (SQLException e) {
            Logger.ex(e);
        }
        //刷新消息列表
        CommonUtils.sendRefreshMessageBroadcast();
    }

    // Marks the messages of the given type from the given user as read
    public static void updateMessageFromFriendsByType(FSMessage message) {

        // Matching ignores ToUserOrGroupId, so rows of this type from this sender addressed to
        // anyone are marked read. Unlike the other IsRead updates, it sends no refresh broadcast.
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE " + TABLE_NAME + " SET ");
        sb.append(Columns.IsRead + "=?");

        sb.append(" WHERE " + Columns.MessageType + "=? AND ");
        sb.append(Columns.FromUserId + "=?;");

        String updateCommand = sb.toString();
        String[] selectedValues = new String[3];
        selectedValues[0] = "true";

        // The message type is an int on FSMessage but is stored as TEXT, so it is bound as its
        // decimal string to compare equal with the stored value.
        selectedValues[1] = String.valueOf(message.getMessageType());
        selectedValues[2] = message.getFromUserId();
        try {
            DatabaseHelper.DataBase.execSQL(updateCommand, selectedValues);

        } catch (SQLException e) {
            Logger.ex(e);
        }
    }


    /**
     * Deletes every row without a try block, so an SQLException from execSQL reaches the caller,
     * and no refresh broadcast is sent.
     */
    public static void clearMessages() {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM " + TABLE_NAME);

        String deleteCommand = sb.toString();

        DatabaseHelper.DataBase.execSQL(deleteCommand);
    }


    /**
     * Delegates to the four-type overload, which returns every matching row addressed to the
     * current user, newest SendTime first.
     */
    public static List<FSMessage> getSystemMessages(int num) {

        return innerGetMessages(FSConst.MessageType_SystemMessage, FSConst.MessageType_CommandResponse, FSConst.MessageType_Command, FSConst.MessageType_FenceAlert);

    }


    /**
     * Pages backward from maxDataMessage. Its send time must be non-null, since getTime is called
     * on it directly, and its epoch milliseconds are passed as a string bound against SendTime.
     */
    public static List<FSMessage> getOldSystemMessages(FSMessage maxDataMessage) {
        String maxDataTime = String.valueOf(maxDataMessage.getSendTime().getTime());

        return innerGetOldMessages(FSConst.MessageType_SystemMessage, FSConst.MessageType_CommandResponse, FSConst.MessageType_Command, FSConst.MessageType_FenceAlert, maxDataTime);
    }


    /**
     * Delegates to the single-type overload for alert messages addressed to the current user,
     * newest first.
     */
    public static List<FSMessage> getAlertMessages(int num) {

        return innerGetMessages(FSConst.MessageType_AlertUser);

    }

    /**
     * Uses the single-type paging query, which returns at most 10 rows older than maxDataMessage's
     * send time.
     */
    public static List<FSMessage> getOldAlertMessages(FSMessage maxDataMessage) {
        String maxDataTime = String.valueOf(maxDataMessage.getSendTime().getTime());

        return innerGetOldMessages(FSConst.MessageType_AlertUser, maxDataTime);
    }


    /**
     * Delegates to the single-type overload for check-in messages addressed to the current user.
     */
    public static List<FSMessage> getCheckinMessages(int num) {

        return innerGetMessages(FSConst.MessageType_CheckInMessage);

    }

    /**
     * Same paging pattern as the alert version: up to 10 check-in rows older than the reference
     * message.
     */
    public static List<FSMessage> getOldCheckinMessages(FSMessage maxDataMessage) {
        String maxDataTime = String.valueOf(maxDataMessage.getSendTime().getTime());

        return innerGetOldMessages(FSConst.MessageType_CheckInMessage, maxDataTime);
    }


    /**
     * Delegates to the two-type overload, so request and response messages come back in one list
     * ordered by SendTime.
     */
    public static List<FSMessage> getRequestMessages(int num) {

        return innerGetMessages(FSConst.MessageType_RequestUser, FSConst.MessageType_ResponseUser);

    }

    /**
     * The two-type paging query carries no LIMIT, so every older row of either type is returned,
     * not a page of 10.
     */
    public static List<FSMessage> getOldRequestMessages(FSMessage maxDataMessage) {
        String maxDataTime = String.valueOf(maxDataMessage.getSendTime().getTime());

        return innerGetOldMessages(FSConst.MessageType_RequestUser, FSConst.MessageType_ResponseUser, maxDataTime);
    }


    /**
     * Delegates to the two-type overload for friend request and friend response messages.
     */
    public static List<FSMessage> getFriendMessages(int num) {

        return innerGetMessages(FSConst.MessageType_FriendRequest, FSConst.MessageType_FriendResponse);

    }

    /**
     * Like getOldRequestMessages, this returns all older rows of the two friend types, with no row
     * cap.
     */
    public static List<FSMessage> getOldFriendMessages(FSMessage maxDataMessage) {
        String maxDataTime = String.valueOf(maxDataMessage.getSendTime().getTime());

        return innerGetOldMessages(FSConst.MessageType_FriendRequest, FSConst.MessageType_FriendResponse, maxDataTime);
    }


    /**
     * The String argument selects the innerGetMessages(String) overload, which filters by sender
     * instead of by type.
     */
    public static List<FSMessage> getMessagesByFromUser(String fromUserId) {
        return innerGetMessages(fromUserId);
    }

    /**
     * Returns up to 10 non-chat messages from this sender that are older than maxDataMessage.
     */
    public static List<FSMessage> getOldMessagesByFromUser(String fromUserId, FSMessage maxDataMessage) {
        String maxDataTime = String.valueOf(maxDataMessage.getSendTime().getTime());
        return innerGetOldMessages(fromUserId, maxDataTime);
    }


    /**
     * Returns every message from fromId to the current user except those of the ChatUser type,
     * newest first. Any query failure is logged and an empty list is returned.
     */
    public static List<FSMessage> innerGetMessages(String fromId) {

        String toId = App.getCurrentUserId();
        String queryString = "SELECT * FROM Message WHERE MessageType <> ? AND  FromUserId = ? AND ToUserOrGroupId = ?  ORDER BY SendTime DESC";
        String[] selectedValues = new String[3];
        selectedValues[0] = String.valueOf(FSConst.MessageType_ChatUser);
        selectedValues[1] = fromId;
        selectedValues[2] = toId;

        List<FSMessage> messages = new ArrayList<>();
        try {
            // The cursor is closed only on the normal path. If getObjectsFromCursor throws, the
            // catch below logs the error and the cursor is left open.
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(queryString, selectedValues);
            if (cursor != null) {
                messages = getObjectsFromCursor(cursor);
                cursor.close();
            }


        } catch (Exception e) {
            Logger.ex(e);
        }
        return messages;
    }

    /**
     * Paging variant of innerGetMessages(String): adds SendTime < maxDataTime and LIMIT 10, so
     * repeated calls with the oldest message of each page walk back 10 rows at a time.
     */
    private static List<FSMessage> innerGetOldMessages(String fromId, String maxDataTime) {
        String currentUserId = App.getCurrentUserId();
        // Parameter order here is type, sender, recipient, time, matching the four slots filled
        // below.
        String queryString = "SELECT * FROM Message WHERE MessageType <> ? AND FromUserId = ? AND ToUserOrGroupId=? AND SendTime<? ORDER BY SendTime DESC LIMIT 10";
        String[] selectedValues = new String[4];
        selectedValues[0] = String.valueOf(FSConst.MessageType_ChatUser);
        selectedValues[1] = fromId;
        selectedValues[2] = currentUserId;
        selectedValues[3] = maxDataTime;

        List<FSMessage> messages = new ArrayList<>();
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(queryString, selectedValues);
            if (cursor != null) {
                messages = getObjectsFromCursor(cursor);
                cursor.close();
            }


        } catch (Exception e) {
            Logger.ex(e);
        }
        return messages;
    }

    /**
     * Single-type list for the current user, with no row limit. Bind order is type then recipient.
     */
    public static List<FSMessage> innerGetMessages(int messageType) {

        String toId = App.getCurrentUserId();
        String queryString = "SELECT * FROM Message WHERE MessageType = ? AND ToUserOrGroupId=? ORDER BY SendTime DESC";
        String[] selectedValues = new String[2];
        selectedValues[0] = String.valueOf(messageType);
        selectedValues[1] = toId;

        List<FSMessage> messages = new ArrayList<>();
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(queryString, selectedValues);
            if (cursor != null) {
                messages = getObjectsFromCursor(cursor);
                cursor.close();
            }


        } catch (Exception e) {
            Logger.ex(e);
        }
        return messages;
    }

    /**
     * Single-type paging: up to 10 rows of messageType for the current user with SendTime before
     * maxDataTime, newest first.
     */
    private static List<FSMessage> innerGetOldMessages(int messageType, String maxDataTime) {
        String currentUserId = App.getCurrentUserId();
        String queryString = "SELECT * FROM Message WHERE (MessageType = ? AND ToUserOrGroupId=?) AND SendTime<? ORDER BY SendTime DESC LIMIT 10";
        String[] selectedValues = new String[3];
        selectedValues[0] = String.valueOf(messageType);
        selectedValues[1] = currentUserId;
        selectedValues[2] = maxDataTime;

        List<FSMessage> messages = new ArrayList<>();
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(queryString, selectedValues);
            if (cursor != null) {
                messages = getObjectsFromCursor(cursor);
                cursor.close();
            }


        } catch (Exception e) {
            Logger.ex(e);
        }
        return messages;
    }

    /**
     * OR-matches two types for the current user. The parentheses keep the recipient filter applied
     * to both types rather than only to the second.
     */
    public static List<FSMessage> innerGetMessages(int messageType1, int messageType2) {

        String toId = App.getCurrentUserId();
        String queryString = "SELECT * FROM Message WHERE (MessageType = ? OR MessageType = ?) AND ToUserOrGroupId=? ORDER BY SendTime DESC ";
        String[] selectedValues = new String[3];
        selectedValues[0] = String.valueOf(messageType1);
        selectedValues[1] = String.valueOf(messageType2);
        selectedValues[2] = toId;

        List<FSMessage> messages = new ArrayList<>();
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(queryString, selectedValues);
            if (cursor != null) {
                messages = getObjectsFromCursor(cursor);
                cursor.close();
            }


        } catch (Exception e) {
            Logger.ex(e);
        }
        return messages;
    }

    /**
     * Counts unread rows of either type for the current user by loading them all and taking the
     * list size, so it returns 0 when the query fails or finds nothing.
     */
    public static int innerGetMessagesUnread(int messageType1, int messageType2) {

        String toId = App.getCurrentUserId();
        String queryString = "SELECT * FROM Message WHERE (MessageType = ? OR MessageType = ?) AND ToUserOrGroupId=? AND IsRead = ? ORDER BY SendTime DESC";
        String[] selectedValues = new String[4];
        selectedValues[0] = String.valueOf(messageType1);
        selectedValues[1] = String.valueOf(messageType2);
        selectedValues[2] = toId;
        selectedValues[3] = "false";

        List<FSMessage> messages = new ArrayList<>();
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(queryString, selectedValues);
            if (cursor != null) {
                messages = getObjectsFromCursor(cursor);
                cursor.close();
            }


        } catch (Exception e) {
            Logger.ex(e);
        }
        return messages.size();
    }


    /**
     * Two-type paging query without LIMIT, so it returns every matching row older than
     * maxDataTime.
     */
    private static List<FSMessage> innerGetOldMessages(int messageType1, int messageType2, String maxDataTime) {
        String currentUserId = App.getCurrentUserId();
        String queryString = "SELECT * FROM Message WHERE (MessageType = ? OR MessageType = ?) AND ToUserOrGroupId=?  AND SendTime<? ORDER BY SendTime DESC ";
        String[] selectedValues = new String[4];
        selectedValues[0] = String.valueOf(messageType1);
        selectedValues[1] = String.valueOf(messageType2);
        selectedValues[2] = currentUserId;
        selectedValues[3] = maxDataTime;

        List<FSMessage> messages = new ArrayList<>();
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(queryString, selectedValues);
            if (cursor != null) {
                messages = getObjectsFromCursor(cursor);
                cursor.close();
            }


        } catch (Exception e) {
            Logger.ex(e);
        }
        return messages;
    }

    /**
     * Three-type list for the current user. The three types fill slots 0 to 2 and the recipient
     * fills slot 3.
     */
    public static List<FSMessage> innerGetMessages(int messageType1, int messageType2, int messageType3) {

        String toId = App.getCurrentUserId();
        String queryString = "SELECT * FROM Message WHERE (MessageType = ? OR MessageType = ? OR MessageType=? ) AND ToUserOrGroupId=? ORDER BY SendTime DESC ";
        String[] selectedValues = new String[4];
        selectedValues[0] = String.valueOf(messageType1);
        selectedValues[1] = String.valueOf(messageType2);
        selectedValues[2] = String.valueOf(messageType3);
        selectedValues[3] = toId;

        List<FSMessage> messages = new ArrayList<>();
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(queryString, selectedValues);
            if (cursor != null) {
                messages = getObjectsFromCursor(cursor);
                cursor.close();
            }


        } catch (Exception e) {
            Logger.ex(e);
        }
        return messages;
    }

    /**
     * Unread count over three types, computed from the size of the loaded list. It returns 0 on
     * failure.
     */
    public static int innerGetMessagesUnread(int messageType1, int messageType2, int messageType3) {

        String toId = App.getCurrentUserId();
        String queryString = "SELECT * FROM Message WHERE (MessageType = ? OR MessageType = ? OR MessageType=? ) AND ToUserOrGroupId=? AND IsRead = ? ORDER BY SendTime DESC";
        String[] selectedValues = new String[5];
        selectedValues[0] = String.valueOf(messageType1);
        selectedValues[1] = String.valueOf(messageType2);
        selectedValues[2] = String.valueOf(messageType3);
        selectedValues[3] = toId;
        selectedValues[4] = "false";

        List<FSMessage> messages = new ArrayList<>();
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(queryString, selectedValues);
            if (cursor != null) {
                messages = getObjectsFromCursor(cursor);
                cursor.close();
            }


        } catch (Exception e) {
            Logger.ex(e);
        }
        return messages.size();
    }

    /**
     * Four-type list for the current user, used by getSystemMessages. Types fill slots 0 to 3 and
     * the recipient fills slot 4.
     */
    public static List<FSMessage> innerGetMessages(int messageType1, int messageType2, int messageType3, int messageType4) {

        String toId = App.getCurrentUserId();
        String queryString = "SELECT * FROM Message WHERE (MessageType = ? OR MessageType = ? OR MessageType=? OR MessageType=?) AND ToUserOrGroupId=? ORDER BY SendTime DESC";
        String[] selectedValues = new String[5];
        selectedValues[0] = String.valueOf(messageType1);
        selectedValues[1] = String.valueOf(messageType2);
        selectedValues[2] = String.valueOf(messageType3);
        selectedValues[3] = String.valueOf(messageType4);
        selectedValues[4] = toId;

        List<FSMessage> messages = new ArrayList<>();
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(queryString, selectedValues);
            if (cursor != null) {
                messages = getObjectsFromCursor(cursor);
                cursor.close();
            }


        } catch (Exception e) {
            Logger.ex(e);
        }
        return messages;
    }

    /**
     * Unread count over four types for the current user, from the size of the loaded list.
     */
    public static int innerGetMessagesUnread(int messageType1, int messageType2, int messageType3, int messageType4) {

        String toId = App.getCurrentUserId();
        String queryString = "SELECT * FROM Message WHERE (MessageType = ? OR MessageType = ? OR MessageType=? OR MessageType=?) AND ToUserOrGroupId=? AND IsRead = ? ORDER BY SendTime DESC";
        String[] selectedValues = new String[6];
        selectedValues[0] = String.valueOf(messageType1);
        selectedValues[1] = String.valueOf(messageType2);
        selectedValues[2] = String.valueOf(messageType3);
        selectedValues[3] = String.valueOf(messageType4);
        selectedValues[4] = toId;
        selectedValues[5] = "false";

        List<FSMessage> messages = new ArrayList<>();
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(queryString, selectedValues);
            if (cursor != null) {
                messages = getObjectsFromCursor(cursor);
                cursor.close();
            }


        } catch (Exception e) {
            Logger.ex(e);
        }
        return messages.size();
    }

    /**
     * Four-type paging query, capped at 10 rows older than maxDataTime.
     */
    private static List<FSMessage> innerGetOldMessages(int messageType1, int messageType2, int messageType3, int messageType4, String maxDataTime) {
        String currentUserId = App.getCurrentUserId();
        String queryString = "SELECT * FROM Message WHERE (MessageType = ? OR MessageType = ? OR MessageType=? OR MessageType=?) AND ToUserOrGroupId=? AND SendTime<? ORDER BY SendTime DESC LIMIT 10";
        String[] selectedValues = new String[6];
        selectedValues[0] = String.valueOf(messageType1);
        selectedValues[1] = String.valueOf(messageType2);
        selectedValues[2] = String.valueOf(messageType3);
        selectedValues[3] = String.valueOf(messageType4);
        selectedValues[4] = currentUserId;
        selectedValues[5] = maxDataTime;

        List<FSMessage> messages = new ArrayList<>();
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(queryString, selectedValues);
            if (cursor != null) {
                messages = getObjectsFromCursor(cursor);
                cursor.close();
            }


        } catch (Exception e) {
            Logger.ex(e);
        }
        return messages;
    }


    /**
     * Returns the conversation in both directions for one message type. It includes rows the other
     * user sent that are flagged IsReceived "true", plus every row the current user sent to them.
     */
    private static List<FSMessage> innerGetMessagesByType(int messageType, String fromId) {

        String toId = App.getCurrentUserId();
        // SQL evaluates AND before OR, so the parenthesized part reads as (received from fromId
        // AND IsReceived) OR (sent to fromId), and the MessageType filter then applies to both
        // branches.
        String queryString = "SELECT * FROM Message WHERE (FromUserId = ? AND ToUserOrGroupId = ? AND IsReceived=? OR FromUserId = ? AND ToUserOrGroupId = ?) AND MessageType = ?  ORDER BY SendTime DESC ";
        // Messages received from the other user
        String[] selectedValues = new String[6];
        selectedValues[0] = fromId;
        selectedValues[1] = toId;
        selectedValues[2] = "true";

        // Messages sent by the current user to the other user
        selectedValues[3] = toId;
        selectedValues[4] = fromId;
        selectedValues[5] = String.valueOf(messageType);
        List<FSMessage> messages = new ArrayList<>();
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(queryString, selectedValues);
            if (cursor != null) {
                messages = getObjectsFromCursor(cursor);
                cursor.close();
            }


        } catch (Exception e) {
            Logger.ex(e);
        }
        return messages;
    }


    /**
     * Only incoming rows count here: they must come from fromId, be addressed to the current user,
     * be of the given type, be unread, and be flagged IsReceived "true".
     */
    private static List<FSMessage> innerGetMessagesByTypeUnread(int messageType, String fromId) {

        String toId = App.getCurrentUserId();
        String queryString = "SELECT * FROM Message WHERE FromUserId = ? AND ToUserOrGroupId = ?  AND MessageType = ? AND IsRead =? AND IsReceived=?  ORDER BY SendTime DESC";
        String[] selectedValues = new String[5];
        selectedValues[0] = fromId;
        selectedValues[1] = toId;
        selectedValues[2] = String.valueOf(messageType);
        selectedValues[3] = "false";
        selectedValues[4] = "true";


        List<FSMessage> messages = new ArrayList<>();
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(queryString, selectedValues);
            if (cursor != null) {
                messages = getObjectsFromCursor(cursor);
                cursor.close();
            }


        } catch (Exception e) {
            Logger.ex(e);
        }
        return messages;
    }


    /**
     * Unread count of one type addressed to the current user, done in SQL with COUNT(*) rather
     * than by loading rows.
     */
    public static int getMessageNumByType(int messageType) {
        int messageNum;
        String toId = App.getCurrentUserId();
        String queryString = "SELECT COUNT(*) FROM Message WHERE MessageType = ? AND IsRead =? AND ToUserOrGroupId=?";
        String[] selectedValues = new String[3];
        selectedValues[0] = String.valueOf(messageType);
        selectedValues[1] = "false";
        selectedValues[2] = toId;

        messageNum = DatabaseHelper.queryCount(queryString, selectedValues);

        return messageNum;
    }

    /**
     * Same as the one-argument version but also restricted to a single sender.
     */
    public static int getMessageNumByType(int messageType, String fromUserId) {
        int messageNum;
        String toId = App.getCurrentUserId();
        String queryString = "SELECT COUNT(*) FROM Message WHERE MessageType = ? AND IsRead =? AND FromUserId = ? AND ToUserOrGroupId=?";
        String[] selectedValues = new String[4];
        selectedValues[0] = String.valueOf(messageType);
        selectedValues[1] = "false";
        selectedValues[2] = fromUserId;
        selectedValues[3] = toId;

        messageNum = DatabaseHelper.queryCount(queryString, selectedValues);

        return messageNum;
    }


    /**
     * Unread count over every message type addressed to the current user.
     */
    public static int getMessageNum() {
        int messageNum;
        String toId = App.getCurrentUserId();
        String queryString = "SELECT COUNT(*) FROM Message WHERE IsRead =? AND ToUserOrGroupId=?";
        String[] selectedValues = new String[2];
        selectedValues[0] = "false";
        selectedValues[1] = toId;

        messageNum = DatabaseHelper.queryCount(queryString, selectedValues);

        return messageNum;
    }

    /**
     * Unread count from one sender that leaves out the ChatUser type, mirroring the filter in
     * innerGetMessages(String).
     */
    public static int getMessageNum(String fromId) {
        int messageNum;
        String toId = App.getCurrentUserId();
        String queryString = "SELECT COUNT(*) FROM Message WHERE MessageType <> ? AND IsRead =? AND FromUserId = ? AND ToUserOrGroupId=?";
        String[] selectedValues = new String[4];
        selectedValues[0] = String.valueOf(FSConst.MessageType_ChatUser);
        selectedValues[1] = "false";
        selectedValues[2] = fromId;
        selectedValues[3] = toId;

        messageNum = DatabaseHelper.queryCount(queryString, selectedValues);

        return messageNum;
    }


    /**
     * Returns true even when no row had that id, because execSQL reports no affected-row count.
     * False means an SQLException was caught.
     */
    public static boolean deleteMessageById(String messageId) {
        boolean success = true;

        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM " + TABLE_NAME);
        sb.append(" WHERE " + Columns.MessageId + "=?;");
        String deleteCommand = sb.toString();

        String[] selectedValues = new String[1];
        selectedValues[0] = messageId;
        try {
            // The refresh broadcast sits inside the try after the delete, so it is sent only when
            // execSQL did not throw.
            DatabaseHelper.DataBase.execSQL(deleteCommand, selectedValues);

            //刷新消息列表
            CommonUtils.sendRefreshMessageBroadcast();
        } catch (SQLException e) {
            success = false;
            Logger.ex(e);
        }

        return success;
    }

    /**
     * Deletes all rows of one type addressed to the current user, then broadcasts a refresh. It
     * returns false only when an SQLException was caught.
     */
    public static boolean deleteMessgaeByType(int messageType) {
        boolean success = true;
        String toId = App.getCurrentUserId();
        String queryString = "DELETE FROM Message   WHERE  MessageType=? AND ToUserOrGroupId=?";
        String[] selectedValues = new String[2];
        selectedValues[0] = String.valueOf(messageType);
        selectedValues[1] = toId;

        try {
            DatabaseHelper.DataBase.execSQL(queryString, selectedValues);
            //刷新消息列表
            CommonUtils.sendRefreshMessageBroadcast();
        } catch (SQLException e) {
            success = false;
            Logger.ex(e);
        }

        return success;
    }

    /**
     * Two-type delete. The parentheses keep the recipient filter applied to both types.
     */
    public static boolean deleteMessgaeByType(int messageType1, int messageType2) {
        boolean success = true;
        String toId = App.getCurrentUserId();
        String queryString = "DELETE FROM Message   WHERE  (MessageType=? OR  MessageType=?) AND ToUserOrGroupId=?";
        String[] selectedValues = new String[3];
        selectedValues[0] = String.valueOf(messageType1);
        selectedValues[1] = String.valueOf(messageType2);
        selectedValues[2] = toId;

        try {
            DatabaseHelper.DataBase.execSQL(queryString, selectedValues);
            //刷新消息列表
            CommonUtils.sendRefreshMessageBroadcast();
        } catch (SQLException e) {
            success = false;
            Logger.ex(e);
        }

        return success;
    }

    /**
     * Three-type delete for the current user, with the same success and broadcast rules as the
     * single-type version.
     */
    public static boolean deleteMessgaeByType(int messageType1, int messageType2, int messageType3) {
        boolean success = true;
        String toId = App.getCurrentUserId();
        String queryString = "DELETE FROM Message   WHERE  (MessageType=? OR  MessageType=? OR  MessageType=?) AND ToUserOrGroupId=?";
        String[] selectedValues = new String[4];
        selectedValues[0] = String.valueOf(messageType1);
        selectedValues[1] = String.valueOf(messageType2);
        selectedValues[2] = String.valueOf(messageType3);
        selectedValues[3] = toId;

        try {
            DatabaseHelper.DataBase.execSQL(queryString, selectedValues);
            //刷新消息列表
            CommonUtils.sendRefreshMessageBroadcast();
        } catch (SQLException e) {
            success = false;
            Logger.ex(e);
        }

        return success;
    }

    /**
     * Four-type delete for the current user. Types fill slots 0 to 3 and the recipient fills slot
     * 4.
     */
    public static boolean deleteMessgaeByType(int messageType1, int messageType2, int messageType3, int messageType4) {
        boolean success = true;
        String toId = App.getCurrentUserId();
        String queryString = "DELETE FROM Message   WHERE  (MessageType=? OR  MessageType=? OR  MessageType=? OR  MessageType=?) AND ToUserOrGroupId=?";
        String[] selectedValues = new String[5];
        selectedValues[0] = String.valueOf(messageType1);
        selectedValues[1] = String.valueOf(messageType2);
        selectedValues[2] = String.valueOf(messageType3);
        selectedValues[3] = String.valueOf(messageType4);
        selectedValues[4] = toId;

        try {
            DatabaseHelper.DataBase.execSQL(queryString, selectedValues);
            //刷新消息列表
            CommonUtils.sendRefreshMessageBroadcast();
        } catch (SQLException e) {
            success = false;
            Logger.ex(e);
        }

        return success;
    }

    /**
     * Removes all non-chat messages from fromId to the current user. It sends no refresh
     * broadcast, so callers must refresh the list themselves if needed.
     */
    public static boolean deleteAllMessgaeExceptChat(String fromId) {
        boolean success = true;
        String toId = App.getCurrentUserId();
        String queryString = "DELETE FROM Message   WHERE  MessageType <> ? AND  FromUserId = ? AND ToUserOrGroupId=?";
        String[] selectedValues = new String[3];
        selectedValues[0] = String.valueOf(FSConst.MessageType_ChatUser);
        selectedValues[1] = fromId;
        selectedValues[2] = toId;

        try {
            DatabaseHelper.DataBase.execSQL(queryString, selectedValues);
        } catch (SQLException e) {
            success = false;
            Logger.ex(e);
        }

        return success;
    }

    /**
     * Deletes one type from one sender to the current user. Like deleteAllMessgaeExceptChat, it
     * sends no broadcast.
     */
    public static boolean deleteMessgaeByType(int messageType, String fromId) {
        boolean success = true;
        String toId = App.getCurrentUserId();
        String queryString = "DELETE FROM Message   WHERE  MessageType=? AND  FromUserId = ?  AND ToUserOrGroupId=?";
        String[] selectedValues = new String[3];
        selectedValues[0] = String.valueOf(messageType);
        selectedValues[1] = fromId;
        selectedValues[2] = toId;


        try {
            DatabaseHelper.DataBase.execSQL(queryString, selectedValues);
        } catch (SQLException e) {
            success = false;
            Logger.ex(e);
        }

        return success;
    }


    /**
     * Checks for a row with this MessageId, ignoring sender and recipient. SELECT 1 keeps the
     * result to a single constant column per row.
     */
    public static boolean isMessageExisted(String id) {
        boolean existed = false;


        StringBuilder sb = new StringBuilder();
        sb.append("SELECT 1 FROM ").append(TABLE_NAME);
        sb.append(" WHERE " + Columns.MessageId + "=?;");
        String sqlQuery = sb.toString();

        String[] selectedValues = new String[1];
        selectedValues[0] = id;
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(sqlQuery, selectedValues);
            // moveToFirst returns true exactly when the result has at least one row, which serves
            // as the existence answer.
            existed = cursor.moveToFirst();
            cursor.close();
        } catch (Exception e) {
            // On any failure, including a null cursor, existed stays false, so an error reads the
            // same as "not stored".
            Logger.ex(e);
        }

        return existed;
    }


}
