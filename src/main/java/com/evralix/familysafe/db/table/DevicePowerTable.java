/*
 * Keeps one Percent value per FromUserId and maps rows to FSDevicePower objects. insert works as
 * an upsert: it looks the id up through select, then runs an INSERT when nothing is found and
 * delegates to update otherwise. delete removes the row by id. All statements go through
 * DatabaseHelper.DataBase, so DatabaseHelper.Init must have run first.
 */
package com.evralix.familysafe.db.table;

import android.database.Cursor;

import com.evralix.familysafe.db.DatabaseHelper;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSDevicePower;
import com.evralix.familysafe.utils.ObjectUtil;

import java.util.Map;

public class DevicePowerTable {
    public static final String TABLE_NAME = "DevicePower";

    /**
     * These column names are plain fields of the table class; they are also the map keys that
     * getObjectFromCursor receives from DatabaseHelper.getMapFromCursor.
     */
    public static String FromUserId = "FromUserId";
    public static String Percent = "Percent";

    public static String getCreateSql()
    {
        // Both columns are TEXT, so Percent is stored and read back as a string; FromUserId as the
        // primary key allows one row per user.
        return "CREATE TABLE IF NOT EXISTS DevicePower ( "
                + FromUserId + " TEXT PRIMARY KEY,"
                + Percent + " TEXT"
                + ");";
    }

    public static String getClearSql()
    {
        return "DELETE FROM " + TABLE_NAME;
    }

    public static String getDropSql()
    {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * A null argument is ignored. select returns null both for a missing row and for a failed
     * query, so a lookup error also leads to the INSERT path.
     */
    public static void insert(FSDevicePower mDevicePower) {
        if(mDevicePower != null) {

            FSDevicePower existDP = select(mDevicePower.getFromUserId());
            if(existDP == null) {
                String sql = "INSERT INTO " + TABLE_NAME
                        + " (" + FromUserId + ","
                        + Percent
                        + ") VALUES (?,?);";

                Object[] params = {
                        mDevicePower.getFromUserId(),
                        mDevicePower.getPercent()
                };
                Logger.v("insert: " + sql + ", " + mDevicePower.toString());
                DatabaseHelper.DataBase.execSQL(sql, params);
            }
            else
            {
                update(mDevicePower);
            }
        }
    }

    /**
     * There is no null check here, so mDevicePower must be non-null; an id with no stored row
     * deletes nothing.
     */
    public static void delete(FSDevicePower mDevicePower)
    {

        String sql = String.format("DELETE FROM %s WHERE %s=?", TABLE_NAME, FromUserId);

        Object[] params =new Object[]{
                mDevicePower.getFromUserId()
        };

        Logger.v("delete: " + sql + ", " + mDevicePower.toString());
        DatabaseHelper.DataBase.execSQL(sql, params);
    }

    /**
     * Fetch the first row and automatically fill in the POJO object
     *
     * @param cursor     The cursor object to read the row from.
     * @return The POJO object read from the cursor.
     */
    public static FSDevicePower getObjectFromCursor(Cursor cursor)
    {
        // Reads the first row wherever the cursor was positioned and returns null for a null or
        // empty cursor; the cursor stays open for the caller to close.
        FSDevicePower mDevicePower = null;

        // map column names to object fields
        if (cursor != null && cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            Map<String, String> map = DatabaseHelper.getMapFromCursor(cursor);
            mDevicePower = new FSDevicePower();
            ObjectUtil.getObjectFromMap(mDevicePower, map);
        }

        return mDevicePower;
    }

    public static FSDevicePower select(String fromUserId)
    {
        FSDevicePower mDevicePower = null;
        try {
            String sql = "SELECT * FROM "
                    + TABLE_NAME + " WHERE "
                    + FromUserId + "=?;";

            String[] args = {fromUserId};
            Cursor cursor = DatabaseHelper.DataBase.rawQuery(sql, args);
            mDevicePower = getObjectFromCursor(cursor);

            cursor.close();
        }catch (Exception ex)
        {
            Logger.ex(ex);
        }

        return  mDevicePower;
    }

    public static void update(FSDevicePower mDevicePower)
    {
        // If no row has this FromUserId, the UPDATE matches nothing and no row is created. Errors
        // are logged rather than thrown.
        if(mDevicePower != null) {
            try {
                String sql = "UPDATE " + TABLE_NAME + " SET "
                        + Percent + "=?"
                        + " WHERE "
                        + FromUserId + "=?;";

                Object[] params = {
                        mDevicePower.getPercent(),
                        mDevicePower.getFromUserId()
                };

                DatabaseHelper.DataBase.execSQL(sql, params);
            } catch (Exception ex) {
                Logger.ex(ex);
            }
        }
    }
}
