/*
 * Stores FSUser objects in one SQLite table, keyed by UserId, where every column is TEXT. It also
 * builds the SQL for creating, dropping and clearing the table. Objects are turned into
 * column-name-to-string maps by ObjectUtil, and rows are turned back into objects the same way.
 * getIndexColumns fixes the order in which map values are bound to placeholders, so the column
 * lists written into addUser and modifyUser must follow that same order. All reads and writes go
 * through the static DatabaseHelper.DataBase, and addOrModifyUser picks an insert or an update by
 * first checking whether the UserId is already stored.
 */
package com.evralix.familysafe.db.table;

import android.database.Cursor;

import com.evralix.familysafe.db.DatabaseHelper;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.ObjectUtil;

import java.util.Map;

public class FSUserTable 
{
	/**
	 * Table name that is shared by every SQL string built in this class.
	 */
	public static final String TABLE_NAME = "FSUser";

    /**
     * Column names. They double as the keys ObjectUtil uses when mapping FSUser fields to and from
     * rows.
     */
    public static class Columns
    {
    	public static String UserId = "UserId";
        public static String UserName = "UserName";
        public static String Email = "Email";
        public static String Mobile = "Mobile";
        public static String RegisterTypeId = "RegisterTypeId";
        public static String NickName = "NickName";
        public static String FirstName = "FirstName";
        public static String LastName = "LastName";
        public static String Birthday = "Birthday";
        public static String Gender = "Gender";
        public static String CreatedTime = "CreatedTime";
        public static String ModifiedTime = "ModifiedTime";
        public static String PortraitId = "PortraitId";
        public static String PortraitIdQueue = "PortraitIdQueue";
        public static String QQ = "QQ";
        public static String MSN = "MSN";
        public static String DeviceNo = "DeviceNo";
        public static String VendorId = "VendorId";
        public static String PlatformTypeId = "PlatformTypeId";
        public static String ClientIp = "ClientIp";
        public static String Language = "Language";
        public static String LatWgs84 = "LatWgs84";
        public static String LngWgs84 = "LngWgs84";
        public static String LatGcj02 = "LatGcj02";
        public static String LngGcj02 = "LngGcj02";
        public static String LatBd09 = "LatBd09";
        public static String LngBd09 = "LngBd09";
        public static String Address = "Address";
        public static String Latitude = "Latitude";
        public static String Longitude = "Longitude";
        public static String MapTypeId = "MapTypeId";
        public static String OnlineTime = "OnlineTime";
        public static String RealNameId = "RealNameId";
        public static String UserTypeId = "UserTypeId";
        public static String ValidityTime = "ValidityTime";
        public static String RightMask = "RightMask";
        public static String DeviceTypeId = "DeviceTypeId";
        public static String Settings = "Settings";
        public static String IsVolunteer = "IsVolunteer";
    }  
    
    /**
     * Filled on the first call to getIndexColumns and reused after that. Its order is the bind
     * order for inserts and updates.
     */
    private static String [] indexColumns = null;

	/**
	 * Returns the 39 column names with UserId first. modifyUser relies on UserId being at index 0
	 * so it can move that value to the WHERE placeholder.
	 */
	public static String [] getIndexColumns()
	{
        if(indexColumns == null)
            indexColumns = new String[] { 
            	Columns.UserId, Columns.UserName, Columns.Email, Columns.Mobile, 
            	Columns.RegisterTypeId, Columns.NickName, Columns.FirstName, Columns.LastName, 
            	Columns.Birthday, Columns.Gender, Columns.CreatedTime, Columns.ModifiedTime, 
            	Columns.PortraitId, Columns.PortraitIdQueue, Columns.QQ, Columns.MSN, 
            	Columns.DeviceNo, Columns.VendorId, Columns.PlatformTypeId, Columns.ClientIp, 
            	Columns.Language, Columns.LatWgs84, Columns.LngWgs84, Columns.LatGcj02, 
            	Columns.LngGcj02, Columns.LatBd09, Columns.LngBd09, Columns.Address, 
            	Columns.Latitude, Columns.Longitude, Columns.MapTypeId, Columns.OnlineTime, 
            	Columns.RealNameId, Columns.UserTypeId, Columns.ValidityTime, Columns.RightMask,
            	Columns.DeviceTypeId, Columns.Settings, Columns.IsVolunteer
            };
        return indexColumns;
	}

    /**
     * Every column is declared TEXT, so numbers, coordinates and times are all stored and read
     * back as strings. IF NOT EXISTS makes repeated calls harmless.
     */
    public static String getCreateSql() 
    {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
                + Columns.UserId + " TEXT PRIMARY KEY," 
                + Columns.UserName + " TEXT," 
                + Columns.Email + " TEXT," 
                + Columns.Mobile + " TEXT," 
                + Columns.RegisterTypeId + " TEXT," 
                + Columns.NickName + " TEXT," 
                + Columns.FirstName + " TEXT," 
                + Columns.LastName + " TEXT," 
                + Columns.Birthday + " TEXT," 
                + Columns.Gender + " TEXT," 
                + Columns.CreatedTime + " TEXT," 
                + Columns.ModifiedTime + " TEXT," 
                + Columns.PortraitId + " TEXT," 
                + Columns.PortraitIdQueue + " TEXT," 
                + Columns.QQ + " TEXT," 
                + Columns.MSN + " TEXT," 
                + Columns.DeviceNo + " TEXT," 
                + Columns.VendorId + " TEXT," 
                + Columns.PlatformTypeId + " TEXT," 
                + Columns.ClientIp + " TEXT," 
                + Columns.Language + " TEXT," 
                + Columns.LatWgs84 + " TEXT," 
                + Columns.LngWgs84 + " TEXT," 
                + Columns.LatGcj02 + " TEXT," 
                + Columns.LngGcj02 + " TEXT," 
                + Columns.LatBd09 + " TEXT," 
                + Columns.LngBd09 + " TEXT," 
                + Columns.Address + " TEXT," 
                + Columns.Latitude + " TEXT," 
                + Columns.Longitude + " TEXT," 
                + Columns.MapTypeId + " TEXT," 
                + Columns.OnlineTime + " TEXT," 
                + Columns.RealNameId + " TEXT," 
                + Columns.UserTypeId + " TEXT," 
                + Columns.ValidityTime + " TEXT," 
                + Columns.DeviceTypeId + " TEXT," 
                + Columns.RightMask + " TEXT," 
                + Columns.Settings + " TEXT," 
                + Columns.IsVolunteer + " TEXT" 
                + ");";
    }
    
    /**
     * IF EXISTS lets the drop run even before the table has been created.
     */
    public static String getDropSql()
    {
    	return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

	/**
	 * Removes all rows but keeps the table and its schema.
	 */
	public static String getClearSql()
	{
		return "DELETE FROM " + TABLE_NAME;
	}
	
	/**
	 * Reads only the first row of the cursor and returns null when the cursor is null or empty. It
	 * does not close the cursor, so that is left to the caller.
	 */
	public static FSUser getObjectFromCursor(Cursor cur) 
    {
    	FSUser user = null;
    	// moveToFirst is needed because a fresh cursor sits before the first row. Without it the
    	// map would be read from no row.
    	if(cur != null && cur.getCount() != 0) {
            cur.moveToFirst();
            Map<String, String> map = DatabaseHelper.getMapFromCursor(cur);
            user = new FSUser();
            ObjectUtil.getObjectFromMap(user, map);
        }
    	return user;
    }

	/**
	 * Inserts a new row. Because UserId is the primary key, inserting an id that is already stored
	 * makes execSQL fail, so addOrModifyUser checks for the id first.
	 */
	public static void addUser(FSUser user)
    {
        // Column order must match getIndexColumns(), which supplies the bind values
        String sql = "INSERT INTO " + TABLE_NAME + " (" 
                + Columns.UserId + "," + Columns.UserName + "," + Columns.Email + "," 
                + Columns.Mobile + "," + Columns.RegisterTypeId + "," + Columns.NickName + "," 
                + Columns.FirstName + "," + Columns.LastName + "," + Columns.Birthday + "," 
                + Columns.Gender + "," + Columns.CreatedTime + "," + Columns.ModifiedTime + "," 
                + Columns.PortraitId + "," + Columns.PortraitIdQueue + "," + Columns.QQ + "," 
                + Columns.MSN + "," + Columns.DeviceNo + "," + Columns.VendorId + "," 
                + Columns.PlatformTypeId + "," + Columns.ClientIp + "," + Columns.Language + "," 
                + Columns.LatWgs84 + "," + Columns.LngWgs84 + "," + Columns.LatGcj02 + "," 
                + Columns.LngGcj02 + "," + Columns.LatBd09 + "," + Columns.LngBd09 + "," 
                + Columns.Address + "," + Columns.Latitude + "," + Columns.Longitude + "," 
                + Columns.MapTypeId + "," + Columns.OnlineTime + "," + Columns.RealNameId + "," 
                + Columns.UserTypeId + "," + Columns.ValidityTime + "," + Columns.RightMask + "," 
                + Columns.DeviceTypeId + "," + Columns.Settings + "," + Columns.IsVolunteer 
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

        Map<String, String> map = ObjectUtil.getMapFromObject(user);
        String[] indexColumns = FSUserTable.getIndexColumns();
        // A column with no entry in the map gets a null element here, and that column is then
        // written as SQL NULL.
        Object[] bindArgs = new Object[indexColumns.length];
        for(int i = 0; i < indexColumns.length; i++)
            bindArgs[i] = map.get(indexColumns[i]);

        // Statement errors are not caught here, so they reach the caller.
        DatabaseHelper.DataBase.execSQL(sql, bindArgs);
    }
    
	/**
	 * Overwrites every non-key column of the row whose UserId matches. If no row matches, nothing
	 * changes and no error is raised.
	 */
	public static void modifyUser(FSUser user)
    {
        // Column order must match getIndexColumns() without UserId, which is bound last for the WHERE clause
        String sql = "UPDATE " + TABLE_NAME + " SET " 
                + Columns.UserName + "=?," + Columns.Email + "=?," + Columns.Mobile + "=?," 
                + Columns.RegisterTypeId + "=?," + Columns.NickName + "=?," + Columns.FirstName + "=?," 
                + Columns.LastName + "=?," + Columns.Birthday + "=?," + Columns.Gender + "=?," 
                + Columns.CreatedTime + "=?," + Columns.ModifiedTime + "=?," + Columns.PortraitId + "=?," 
                + Columns.PortraitIdQueue + "=?," + Columns.QQ + "=?," + Columns.MSN + "=?," 
                + Columns.DeviceNo + "=?," + Columns.VendorId + "=?," + Columns.PlatformTypeId + "=?," 
                + Columns.ClientIp + "=?," + Columns.Language + "=?," + Columns.LatWgs84 + "=?," 
                + Columns.LngWgs84 + "=?," + Columns.LatGcj02 + "=?," + Columns.LngGcj02 + "=?," 
                + Columns.LatBd09 + "=?," + Columns.LngBd09 + "=?," + Columns.Address + "=?," 
                + Columns.Latitude + "=?," + Columns.Longitude + "=?," + Columns.MapTypeId + "=?," 
                + Columns.OnlineTime + "=?," + Columns.RealNameId + "=?," + Columns.UserTypeId + "=?," 
                + Columns.ValidityTime + "=?," + Columns.RightMask + "=?," + Columns.DeviceTypeId + "=?," 
                + Columns.Settings + "=?," + Columns.IsVolunteer + "=?" 
                + " WHERE " + Columns.UserId + "=?;";

        Map<String, String> map = ObjectUtil.getMapFromObject(user);
        String[] indexColumns = FSUserTable.getIndexColumns();
        Object[] bindArgs = new Object[indexColumns.length];
        // The loop starts at 1 to skip UserId and shifts each later column down one slot. For
        // example, indexColumns[1] (UserName) goes to bindArgs[0] and indexColumns[38]
        // (IsVolunteer) goes to bindArgs[37].
        for(int i = 1; i < indexColumns.length; i++)
            bindArgs[i - 1] = map.get(indexColumns[i]);
        // The free last slot, bindArgs[38], receives UserId for the WHERE clause, so the 39 values
        // fill the 38 SET placeholders and then the key.
        bindArgs[indexColumns.length - 1] = map.get(indexColumns[0]);
        
        DatabaseHelper.DataBase.execSQL(sql, bindArgs);
    }

	/**
	 * Removes the row with this UserId. An unknown id deletes nothing.
	 */
	public static void deleteUser(String userId)
    {
        String sql = "DELETE FROM " + TABLE_NAME + " WHERE " + Columns.UserId + "=?;";
        Object[] bindArgs = new Object[] { userId };

        DatabaseHelper.DataBase.execSQL(sql, bindArgs);
    }
    
    /**
     * Returns null when no row matches or when the query throws.
     */
    public static FSUser getUserByUserId(String userId)
    {
    	FSUser user = null;
    	String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + Columns.UserId + "=?;";
    	String[] selectionArgs = new String[] { userId };
    	
    	Cursor cur;
    	try
    	{
    		cur = DatabaseHelper.DataBase.rawQuery(sql, selectionArgs);
    		// Only the first matching row is used. Since UserId is the primary key, at most one
    		// row can match.
    		user = getObjectFromCursor(cur);
    		cur.close();
    	}
		catch (Exception e) 
		{
			// The exception is logged rather than rethrown, so a failed query looks the same to
			// the caller as an absent user.
			Logger.ex(e);
		}
    	
    	return user;
    }

    /**
     * Selects a constant 1 rather than whole rows, because only the presence of a row matters
     * here.
     */
    public static boolean isUserExisted(String userId)
    {
        boolean existed = false;
        String sql = "SELECT 1 FROM " + TABLE_NAME + " WHERE " + Columns.UserId + "=?;";
        String[] selectionArgs = new String[] { userId };
        
        Cursor cur;
        try
        {
        	cur = DatabaseHelper.DataBase.rawQuery(sql, selectionArgs);
        	// moveToFirst returns false on an empty result, which gives false for an unknown id.
        	existed = cur.moveToFirst();
        	cur.close();
        }
        catch (Exception e) 
        {
			Logger.ex(e);
		}

        return existed;
    }
    
    /**
     * The existence check and the write are separate statements. If the check fails with an
     * exception it reports false, and an insert is attempted.
     */
    public static void addOrModifyUser(FSUser user)
    {
    	if(isUserExisted(user.getUserId())) 
    		modifyUser(user);
    	else
    		addUser(user);
    }
}
