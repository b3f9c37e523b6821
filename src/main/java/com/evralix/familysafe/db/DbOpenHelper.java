/*
 * Sets the on-device database name and version and builds the schema from the SQL of eight table
 * classes. On first open, onCreate runs every CREATE statement. When DATABASE_VERSION differs from
 * the stored version, onUpgrade drops all of those tables and calls onCreate again, so stored rows
 * are discarded rather than migrated.
 */
package com.evralix.familysafe.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evralix.familysafe.db.table.CurUserTable;
import com.evralix.familysafe.db.table.DevicePowerTable;
import com.evralix.familysafe.db.table.FSUserTable;
import com.evralix.familysafe.db.table.GroupFriendTable;
import com.evralix.familysafe.db.table.LocationTable;
import com.evralix.familysafe.db.table.MessageTable;
import com.evralix.familysafe.db.table.NetTaskTable;
import com.evralix.familysafe.db.table.PedometerDailyTable;
import com.evralix.familysafe.log.Logger;

public class DbOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Evralix";
    /**
     * Raising this number makes the next open of an existing database run onUpgrade, which empties
     * every table listed below.
     */
    private static final int DATABASE_VERSION = 32;

    public DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Logger.i("Creating database: " + DATABASE_NAME + ", " + DATABASE_VERSION);
        db.execSQL(FSUserTable.getCreateSql());
        db.execSQL(CurUserTable.getCreateSql());
        db.execSQL(MessageTable.getCreateSql());
        db.execSQL(PedometerDailyTable.getCreateSql());
        db.execSQL(LocationTable.getCreateSql());
        db.execSQL(GroupFriendTable.getCreateSql());
        db.execSQL(NetTaskTable.getCreateSql());
        db.execSQL(DevicePowerTable.getCreateSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Logger.i(String.format("onUpgrade: %d -> %d", oldVersion, newVersion));
        // Each table created in onCreate needs a matching drop here so that onCreate can rebuild
        // it from scratch with its current columns.
        db.execSQL(FSUserTable.getDropSql());
        db.execSQL(CurUserTable.getDropSql());
        db.execSQL(MessageTable.getDropSql());
        db.execSQL(PedometerDailyTable.getDropSql());
        db.execSQL(LocationTable.getDropSql());
        db.execSQL(GroupFriendTable.getDropSql());
        db.execSQL(NetTaskTable.getDropSql());
        db.execSQL(DevicePowerTable.getDropSql());
        onCreate(db);
    }
}
