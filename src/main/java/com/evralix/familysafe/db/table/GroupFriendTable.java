/*
 * Stores FSGroupFriend objects as rows of a SQLite table keyed by a text GroupFriendId, using
 * static helpers that build SQL and run it on the shared DatabaseHelper.DataBase. For writes,
 * ObjectUtil turns an object into a map from column name to string. For reads, each cursor row
 * becomes a map and then an object. The name order from getIndexColumns sets the bind order for
 * both INSERT and UPDATE, so it must match the column lists in those statements. Methods that run
 * SQL log caught exceptions instead of rethrowing them, and the refresh methods delete rows before
 * inserting.
 */
package com.evralix.familysafe.db.table;

import android.database.Cursor;
import android.database.SQLException;

import com.evralix.familysafe.app.App;
import com.evralix.familysafe.db.DatabaseHelper;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GroupFriendTable {
    public static final String TABLE_NAME = "GroupFriend";

    /**
     * These names are used in the SQL text and as keys into the maps ObjectUtil builds, so each
     * must match the key produced for the FSGroupFriend field it holds.
     */
    public static class Columns {
        public static String GROUPFRIENDID = "GroupFriendId";
        public static String USERID = "UserId";
        public static String GROUPID = "GroupId";
        public static String FRIENDUSERID = "FriendUserId";
        public static String FRIENDLYNAME = "FriendlyName";
        public static String RIGHTMASK = "RightMask";
        public static String MODIFIEDTIME = "ModifiedTime";
        public static String NICKNAME = "NickName";
        public static String MOBILE = "Mobile";
        public static String PORTRAITID = "PortraitId";
        public static String SHARED = "Shared";
        public static String PLATFORMTYPEID = "PlatformTypeId";
        public static String DEVICETYPEID = "DeviceTypeId";
    }

    /**
     * Built on first use and then reused; position 0 must stay the primary key because
     * modifyGroupFriend moves that entry to the WHERE slot.
     */
    private static String[] indexColumns = null;

    public static String[] getIndexColumns() {
        if (indexColumns == null) {
            // Thirteen names in the same order as the INSERT column list and the CREATE statement.
            indexColumns = new String[] { Columns.GROUPFRIENDID, Columns.USERID, Columns.GROUPID, Columns.FRIENDUSERID,
                    Columns.FRIENDLYNAME, Columns.RIGHTMASK, Columns.MODIFIEDTIME, Columns.NICKNAME, Columns.MOBILE, Columns.PORTRAITID,
                    Columns.SHARED, Columns.PLATFORMTYPEID, Columns.DEVICETYPEID };
        }

        return indexColumns;
    }

    public static String getCreateSql() {
        // Every column is TEXT, so booleans, dates and numbers are stored as strings. Because
        // GroupFriendId is the primary key, inserting an existing id fails.
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " + Columns.GROUPFRIENDID + " TEXT PRIMARY KEY," + Columns.USERID + " TEXT," +
                Columns.GROUPID + " TEXT," + Columns.FRIENDUSERID + " TEXT," + Columns.FRIENDLYNAME + " TEXT," + Columns.RIGHTMASK + " TEXT," +
                Columns.MODIFIEDTIME + " TEXT," + Columns.NICKNAME + " TEXT," + Columns.MOBILE + " TEXT," + Columns.PORTRAITID + " TEXT," +
                Columns.SHARED + " TEXT," + Columns.PLATFORMTYPEID + " TEXT," + Columns.DEVICETYPEID + " TEXT);";
    }

    public static String getDropSql() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static String getClearSql() {
        return "DELETE FROM " + TABLE_NAME;
    }

    /**
     * Reads only the first row and returns null for a null or empty cursor; it does not close the
     * cursor, which stays the caller's job.
     */
    public static FSGroupFriend getObjectFromCursor(Cursor cursor) {
        FSGroupFriend retVal = null;

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            Map<String, String> map = DatabaseHelper.getMapFromCursor(cursor);

            retVal = new FSGroupFriend();
            ObjectUtil.getObjectFromMap(retVal, map);
        }

        return retVal;
    }

    public static List<FSGroupFriend> getObjectsFromCursor(Cursor cursor) {
        List<FSGroupFriend> groupFriends = new ArrayList<FSGroupFriend>();

        // A null or empty cursor gives an empty list, never null.
        if (cursor == null || cursor.getCount() == 0) {
            return groupFriends;
        }

        cursor.moveToFirst();
        
        // The loop runs once per row counted at the start, moving forward after each row is
        // copied.
        for (int i = 0; i < cursor.getCount(); i++) {
            Map<String, String> map = DatabaseHelper.getMapFromCursor(cursor);
            FSGroupFriend groupFriend = new FSGroupFriend();
            ObjectUtil.getObjectFromMap(groupFriend, map);
            groupFriends.add(groupFriend);
            
            cursor.moveToNext();
        }
        
        return groupFriends;
    }

    // Delete Records 
    public static void deleteRecord(String id) {
        // A null id does nothing and logs nothing.
        if (id != null) {
            try {
                String sql = "DELETE FROM " + TABLE_NAME + " WHERE " + Columns.GROUPFRIENDID + "=?;";
                Object[] bindArgs = { id };
                DatabaseHelper.DataBase.execSQL(sql, bindArgs);
            } catch (Exception e) {
                Logger.ex(e);
            }
        }
    }

    public static void deleteRecords(String groupId) {
        if (groupId != null) {
            try {
                // Removes every friend row of one group, whatever its UserId.
                String sql = "DELETE FROM " + TABLE_NAME + " WHERE " + Columns.GROUPID + "=?;";
                Object[] bindArgs = { groupId };
                DatabaseHelper.DataBase.execSQL(sql, bindArgs);
            } catch (Exception e) {
                Logger.ex(e);
            }
        }
    }

    public static void deleteAllRecords() {
        try {
            String sql = "DELETE FROM " + TABLE_NAME;
            DatabaseHelper.DataBase.execSQL(sql);
        } catch (Exception e) {
            Logger.ex(e);
        }
    }

    // Add Records
    public static void addRecord(FSGroupFriend groupFriend) {
        if (groupFriend != null) {
            try {
                String sql = "INSERT INTO " + TABLE_NAME + " (" + Columns.GROUPFRIENDID + "," + Columns.USERID + "," + Columns.GROUPID + "," + 
                        Columns.FRIENDUSERID + "," + Columns.FRIENDLYNAME + "," + Columns.RIGHTMASK + "," + Columns.MODIFIEDTIME +"," + 
                        Columns.NICKNAME + "," + Columns.MOBILE + "," + Columns.PORTRAITID + "," + Columns.SHARED + "," +
                        Columns.PLATFORMTYPEID + "," + Columns.DEVICETYPEID + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";

                // Missing keys give null entries in bindArgs, so that column gets no value for
                // this row.
                Map<String, String> map = ObjectUtil.getMapFromObject(groupFriend);
                String[] indexColumns = GroupFriendTable.getIndexColumns();

                Object[] bindArgs = new Object[indexColumns.length];
                // Fills bindArgs in getIndexColumns order, which lines up with the thirteen
                // placeholders of the INSERT.
                for (int i = 0; i < indexColumns.length; i++) {
                    bindArgs[i] = map.get(indexColumns[i]);
                }

                DatabaseHelper.DataBase.execSQL(sql, bindArgs);
            } catch (Exception e) {
                Logger.ex(e);
            }
        } else {
            Logger.e("addRecord: invalid parameter: " + groupFriend);
        }
    }

    // Load Records
    public static List<FSGroupFriend> getRecords(String groupId) {
        // The result is null when groupId is null or the query fails, but an empty list when the
        // group has no rows, so callers can tell the two apart.
        List<FSGroupFriend> retVal = null;
        if (groupId != null) {
            String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + Columns.GROUPID + " = ?" + " ORDER BY " + Columns.FRIENDLYNAME;
            try {
                String[] selectionArgs = { groupId };
                Cursor cursor = DatabaseHelper.DataBase.rawQuery(sql, selectionArgs);
                if (cursor != null) {
                    retVal = getObjectsFromCursor(cursor);
                    cursor.close();
                }
            } catch (Exception e) {
                Logger.ex(e);
            }
        } else {
            Logger.e("getRecords: invalid parameter: " + groupId);
        }
        Logger.d("Loaded records from db " + groupId + ", " + (retVal != null ? retVal.size() : "null"));

        return retVal;
    }

    public static List<FSGroupFriend> getAllRecords() {
        List<FSGroupFriend> retVal = null;
        // Filters by the current user from App, not by group, and sorts by FriendlyName in text
        // order.
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + Columns.USERID + " = ?" + " ORDER BY " + Columns.FRIENDLYNAME;
        try {
            String[] selectionArgs = { App.getCurrentUserId() };
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(sql, selectionArgs);
            if (cursor != null) {
                retVal = getObjectsFromCursor(cursor);
                cursor.close();
            }
        } catch (Exception e) {
            Logger.ex(e);
        }
        Logger.d("Loaded records from db " + (retVal != null ? retVal.size() : "null"));

        return retVal;
    }


    public static void refresh(String groupId, List<FSGroupFriend> groupFriends) {
        Logger.d("refresh: " + groupId + ", " + (groupFriends != null ? groupFriends.size() : "null"));

        // The group's rows are deleted even when the new list is null or empty, so passing an
        // empty list clears the group.
        deleteRecords(groupId);

        if (groupFriends == null || groupFriends.size() <= 0) {
            return;
        }

        // Each item is inserted as given. An id still held by a row of another group breaks the
        // primary key constraint; addRecord logs that failure and skips the row.
        for (FSGroupFriend groupFriend : groupFriends) {
            addRecord(groupFriend);
        }
    }

    public static void refresh(FSGroupFriend groupFriend) {
        Logger.d("refresh: " + groupFriend);

        // Delete-then-insert replaces the row by primary key. groupFriend must not be null,
        // because its id is read before any check.
        deleteRecord(groupFriend.getGroupFriendId());
        addRecord(groupFriend);
    }

    public static void modifyGroupFriend(FSGroupFriend groupFriend) {
        if (groupFriend != null) {
            // The SET list covers the twelve non-key columns in getIndexColumns order, and the key
            // goes last in the WHERE clause.
            String sql = "UPDATE " + TABLE_NAME + " SET " + Columns.USERID + "=?," + Columns.GROUPID + "=?," +
                    Columns.FRIENDUSERID + "=?," + Columns.FRIENDLYNAME + "=?," + Columns.RIGHTMASK + "=?," +
                    Columns.MODIFIEDTIME + "=?," + Columns.NICKNAME + "=?," + Columns.MOBILE + "=?," + Columns.PORTRAITID + "=?, " + 
                    Columns.SHARED + "=?," +
                    Columns.PLATFORMTYPEID + "=?," + Columns.DEVICETYPEID + "=? " + 
                    "WHERE " + Columns.GROUPFRIENDID + "=?;";

            Map<String, String> map = ObjectUtil.getMapFromObject(groupFriend);
            String[] indexColumns = GroupFriendTable.getIndexColumns();
            Object[] bindArgs = new Object[indexColumns.length];

            // With 13 names, i runs from 1 to 12 and fills bindArgs[0] to bindArgs[11];
            // bindArgs[12] then gets GroupFriendId, filling the thirteenth placeholder.
            for (int i = 1; i < indexColumns.length; i++) {
                bindArgs[i - 1] = map.get(indexColumns[i]);
            }
            // Add the primary key attribute with last position
            bindArgs[indexColumns.length - 1] = map.get(indexColumns[0]);

            try {
                DatabaseHelper.DataBase.execSQL(sql, bindArgs);
            } catch (SQLException e) {
                Logger.ex(e);
            }
        }
    }
//change the group friend be shared, by friend user Id, find the groupfriend object, update the shared field.
    public static void updateGroupFriendShared(String friendUserId, boolean shared, Date modifiedTime) {
    	// Matches by FriendUserId, so every row for that friend changes, across all groups.
    	String sql = "UPDATE " + TABLE_NAME +" SET "+ Columns.SHARED +"=? ,"+
    			Columns.MODIFIEDTIME + "=? WHERE " + Columns.FRIENDUSERID + "=?";
    	String modifiedTimeString = DateUtil.dateTimeToUtcString(modifiedTime);
    	// String.valueOf stores the flag as the text "true" or "false", and the time is stored as
    	// a UTC string from DateUtil.
    	String[] selectionArgs = {String.valueOf(shared), modifiedTimeString,friendUserId };
    	try{
    		DatabaseHelper.DataBase.execSQL(sql, selectionArgs);
    	}catch(SQLException e){
    		Logger.ex(e);
    	}
    }
    
    public static void updateGroupFriendPortaitId(String friendUserId, String portaitId, Date modifiedTime){
    	// Like updateGroupFriendShared, this changes every row with the friend's id and stamps
    	// each one with the same modified time.
    	String sql = "UPDATE " + TABLE_NAME +" SET "+ Columns.PORTRAITID +"=? ,"+
    			Columns.MODIFIEDTIME + "=? WHERE " + Columns.FRIENDUSERID + "=?";
    	String modifiedTimeString = DateUtil.dateTimeToUtcString(modifiedTime);
    	String[] selectionArgs = {String.valueOf(portaitId), modifiedTimeString,friendUserId };
    	try{
    		DatabaseHelper.DataBase.execSQL(sql, selectionArgs);
    	}catch(SQLException e){
    		Logger.ex(e);
    	}
    }
    
    public static FSGroupFriend getGroupFriendByID(String friendUserId) {
		FSGroupFriend groupFriend = null;
		// LIMIT 1 without ORDER BY returns one matching row, and the query does not choose which
		// one when the friend belongs to several groups.
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + Columns.FRIENDUSERID + " = ? LIMIT 1 ";
		String[] selectionArgs = { friendUserId };
		try {
			Cursor cursor = DatabaseHelper.DataBase.rawQuery(sql, selectionArgs);
			if (cursor != null) {
				groupFriend = getObjectFromCursor(cursor);
				cursor.close();
			}
		} catch (Exception e) {
			Logger.ex(e);
		}
		return groupFriend;
	}
    
    // Check whether the friend is shared.
    public static boolean isGroupFriendShared(String friendUserId) {
    	FSGroupFriend groupFriend = null;
		// Stays false when no row matches, when the query throws, or when the row's Shared value
		// is false.
		boolean reVal = false;
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + Columns.FRIENDUSERID + " = ? LIMIT 1 ";
		String[] selectionArgs = { friendUserId };
		try {
			Cursor cursor = DatabaseHelper.DataBase.rawQuery(sql, selectionArgs);
			if (cursor != null) {
				groupFriend = getObjectFromCursor(cursor);
				cursor.close();
			}
		} catch (Exception e) {
			Logger.ex(e);
		}
		if (groupFriend != null && groupFriend.getShared()) {
			reVal = true;
		}
		return reVal;
	}

    public static boolean isGroupFriendExisted(FSGroupFriend groupFriend) {
        boolean reVal = false;
        if (groupFriend == null) {
            return reVal;
        }
        // Only existence matters, so it selects a constant by primary key rather than reading the
        // columns.
        String sql = "SELECT 1 FROM " + TABLE_NAME + " WHERE " + Columns.GROUPFRIENDID + "=?;";
        String[] selectionArgs = { groupFriend.getGroupFriendId() };
        try {
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(sql, selectionArgs);
            // moveToFirst is true exactly when at least one row came back.
            reVal = cursor.moveToFirst();
            cursor.close();
        } catch (Exception e) {
            Logger.ex(e);
        }
        return reVal;
    }
    
    public static void addOrModifyGroupFriend(FSGroupFriend groupFriend) {

        // Choosing UPDATE for a known key avoids the primary key failure addRecord would log. A
        // null groupFriend gives false here, and then addRecord logs it as invalid.
        if (isGroupFriendExisted(groupFriend)) {
            modifyGroupFriend(groupFriend);
        } else {
            addRecord(groupFriend);
        }
    }
    
    public static void addOrModifyGroupFriends(List<FSGroupFriend> groupFriends) {
        if (groupFriends == null || groupFriends.size() <= 0) {
            return;
        }

        for (FSGroupFriend groupFriend : groupFriends) {
            addOrModifyGroupFriend(groupFriend);
        }
    }
    
    public static void updateGroupFriendsData(List<FSGroupFriend> groupFriends) {
        // Empties the whole table, including rows of other users and groups, before inserting the
        // new list; a null or empty list leaves the table empty.
        deleteAllRecords();

        if (groupFriends == null || groupFriends.size() <= 0) {
            return;
        }

        for (FSGroupFriend groupFriend : groupFriends) {
            addRecord(groupFriend);
        }
    }
}
