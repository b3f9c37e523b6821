/*
 * Holds the app's one open SQLite database as static state and provides small cursor helpers for
 * the table classes. Init must run before any table class uses DataBase or queryCount, because
 * both static fields start as null. close releases the helper. getMapFromCursor turns the current
 * cursor row into a column-name map, which the table classes use to fill their objects.
 */
package com.evralix.familysafe.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evralix.familysafe.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class DatabaseHelper
{
    private static DbOpenHelper dbOpenHelper = null;

    public static SQLiteDatabase DataBase = null;

    public static void Init(Context context)
    {
        dbOpenHelper = new DbOpenHelper(context);
        // Opening the database writable lets table classes call execSQL on DataBase directly; this
        // open is also when SQLiteOpenHelper runs onCreate or onUpgrade if the schema needs it.
        DataBase = dbOpenHelper.getWritableDatabase();
    }

    public static void close()
    {
        if (dbOpenHelper != null)
        {
            dbOpenHelper.close();
        }
    }

    /**
     * Reads the current row into a map of column names to values.
     *
     * @param cursor     The cursor object to read the row from.
     * @return The map read from the cursor.
     */
    public static Map<String, String> getMapFromCursor(Cursor cursor)
    {
        // Every column is read with getString, so numbers come back as text. A null cursor gives
        // an empty map, and a repeated column name keeps the last value read.
        HashMap<String, String> map = new HashMap<String, String>();

        // map column names to column values
        if (cursor != null)
        {
            for(int i = 0; i < cursor.getColumnCount(); i++)
            {
                String key = cursor.getColumnName(i);
                String value = cursor.getString(i);
                map.put(key,value);
            }
            return map;
        }
        else
        {
            return map;
        }
    }

    public static void closeCursor(Cursor cursor)
    {
        if (cursor != null)
        {
            cursor.close();
        }
    }

    public static int queryCount(String sql, String args[])
    {
        int retVal = 0;

        // Only the first column of the first row is read, so sql should return a single value,
        // such as SELECT COUNT(*). Any exception is logged and 0 is returned, including an empty
        // result or a call before Init.
        try
        {
            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
            if(db != null)
            {
                Cursor cursor = DataBase.rawQuery(sql, args);
                if(cursor != null)
                {
                    cursor.moveToFirst();
                    retVal = cursor.getInt(0);
                    cursor.close();
                }
            }
        }catch (Exception ex)
        {
            Logger.ex(ex);
        }
        return retVal;
    }
}
