/*
 * Stores the signed-in user as a single row of text columns and converts between that row and an
 * FSUser. addCurrentUser empties the table and then inserts. modifyCurrentUser updates the row
 * whose UserId matches the object's. getCurrentUser reads the first row back. Both writers bind
 * parameters by walking getIndexColumns and looking up each name in the map that ObjectUtil builds
 * from the object, so that array's order must match the column lists in the INSERT and UPDATE
 * statements. DatabaseHelper.Init must have run first, because every statement goes through
 * DatabaseHelper.DataBase.
 */
package com.evralix.familysafe.db.table;

import android.database.Cursor;

import com.evralix.familysafe.db.DatabaseHelper;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.ObjectUtil;

import java.util.Map;

public class CurUserTable {
	public static final String TABLE_NAME = "CurUser";

	/**
	 * These names are also the keys of the maps exchanged with ObjectUtil and
	 * DatabaseHelper.getMapFromCursor, so renaming one changes which value is bound or read for
	 * it.
	 */
	public static class Columns {

		public static String UserId = "UserId";
		public static String UserName = "UserName";
		public static String IsSentValidation = "IsSentValidation";
		public static String UserValidated = "UserValidated";
		public static String Email = "Email";
		public static String Mobile = "Mobile";
		public static String RegisterTypeId = "RegisterTypeId";
		public static String EmailCode = "EmailCode";
		public static String EmailValidated = "EmailValidated";
		public static String MobileCode = "MobileCode";
		public static String MobileValidated = "MobileValidated";
		public static String NickName = "NickName";
		public static String FirstName = "FirstName";
		public static String LastName = "LastName";
		public static String Birthday = "Birthday";
		public static String Gender = "Gender";
		public static String CreatedTime = "CreatedTime";
		public static String ModifiedTime = "ModifiedTime";
		public static String IsActive = "IsActive";
		public static String PortraitId = "PortraitId";
		public static String PortraitIdQueue = "PortraitIdQueue";
		public static String QQ = "QQ";
		public static String MSN = "MSN";
		public static String DeviceNo = "DeviceNo";
		public static String VendorId = "VendorId";
		public static String PlatformTypeId = "PlatformTypeId";
		public static String ClientIp = "ClientIp";
		public static String Language = "Language";
		public static String OnlineTime = "OnlineTime";
		public static String RealNameId = "RealNameId";
		public static String UserTypeId = "UserTypeId";
		public static String ValidityTime = "ValidityTime";
		public static String RightMask = "RightMask";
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
		public static String Accuracy = "Accuracy";
		public static String ServerConfig = "ServerConfig";
		public static String SessionId = "SessionId";
	}

	/**
	 * Cached array of all 46 column names, with UserId first; it is filled on the first call to
	 * getIndexColumns.
	 */
	private static String[] indexColumns = null;
	
	public static String[] getIndexColumns()
	{
		// The array is built once and the same instance is returned to every caller, so callers
		// must not change it. The writers depend on its order: UserId at index 0, then the other
		// columns in the same order as the INSERT list and the UPDATE SET list.
		if(indexColumns == null)
		{
			indexColumns = new String[]{
					Columns.UserId ,
					Columns.UserName,
					Columns.IsSentValidation,
					Columns.UserValidated,
					Columns.Email,
					Columns.Mobile,
					Columns.RegisterTypeId,
					Columns.EmailCode,
					Columns.EmailValidated,
					Columns.MobileCode,
					Columns.MobileValidated,
					Columns.NickName,
					Columns.FirstName,
					Columns.LastName,
					Columns.Birthday,
					Columns.Gender,
					Columns.CreatedTime,
					Columns.ModifiedTime,
					Columns.IsActive,
					Columns.PortraitId,
					Columns.PortraitIdQueue,
					Columns.QQ,
					Columns.MSN,
					Columns.DeviceNo,
					Columns.VendorId,
					Columns.PlatformTypeId,
					Columns.ClientIp,
					Columns.Language,
					Columns.OnlineTime,
					Columns.RealNameId,
					Columns.UserTypeId,
					Columns.ValidityTime,
					Columns.RightMask,
					Columns.LatWgs84,
					Columns.LngWgs84,
					Columns.LatGcj02,
					Columns.LngGcj02,
					Columns.LatBd09,
					Columns.LngBd09,
					Columns.Address,
					Columns.Latitude,
					Columns.Longitude,
					Columns.MapTypeId,
					Columns.Accuracy,
					Columns.ServerConfig,
					Columns.SessionId,
			};
		}
		return indexColumns;
	}
	
	public static String getCreateSql()
	{
		// Every column is TEXT, so numeric and coordinate values are stored and read back as
		// strings. UserId is the primary key, so two rows with the same id cannot coexist.
		return "CREATE TABLE IF NOT EXISTS CurUser ( " 
				+ Columns.UserId	+ " TEXT PRIMARY KEY,"
				+ Columns.UserName	+ " TEXT,"
				+ Columns.IsSentValidation	+ " TEXT,"
				+ Columns.UserValidated	+ " TEXT,"
				+ Columns.Email	+ " TEXT,"
				+ Columns.Mobile	+ " TEXT,"
				+ Columns.RegisterTypeId	+ " TEXT,"
				+ Columns.EmailCode	+ " TEXT,"
				+ Columns.EmailValidated	+ " TEXT,"
				+ Columns.MobileCode	+ " TEXT,"
				+ Columns.MobileValidated	+ " TEXT,"
				+ Columns.NickName	+ " TEXT,"
				+ Columns.FirstName	+ " TEXT,"
				+ Columns.LastName	+ " TEXT,"
				+ Columns.Birthday	+ " TEXT,"
				+ Columns.Gender	+ " TEXT,"
				+ Columns.CreatedTime	+ " TEXT,"
				+ Columns.ModifiedTime	+ " TEXT,"
				+ Columns.IsActive	+ " TEXT,"
				+ Columns.PortraitId	+ " TEXT,"
				+ Columns.PortraitIdQueue + " TEXT,"
				+ Columns.QQ	+ " TEXT,"
				+ Columns.MSN	+ " TEXT,"
				+ Columns.DeviceNo	+ " TEXT,"
				+ Columns.VendorId	+ " TEXT,"
				+ Columns.PlatformTypeId	+ " TEXT,"
				+ Columns.ClientIp	+ " TEXT,"
				+ Columns.Language	+ " TEXT,"
				+ Columns.OnlineTime	+ " TEXT,"
				+ Columns.RealNameId	+ " TEXT,"
				+ Columns.UserTypeId	+ " TEXT,"
				+ Columns.ValidityTime	+ " TEXT,"
				+ Columns.RightMask	+ " TEXT,"
				+ Columns.LatWgs84	+ " TEXT,"
				+ Columns.LngWgs84	+ " TEXT,"
				+ Columns.LatGcj02	+ " TEXT,"
				+ Columns.LngGcj02	+ " TEXT,"
				+ Columns.LatBd09	+ " TEXT,"
				+ Columns.LngBd09	+ " TEXT,"
				+ Columns.Address	+ " TEXT,"
				+ Columns.Latitude	+ " TEXT,"
				+ Columns.Longitude	+ " TEXT,"
				+ Columns.MapTypeId	+ " TEXT,"
				+ Columns.Accuracy + " TEXT,"
				+ Columns.ServerConfig + " TEXT,"
				+ Columns.SessionId + " TEXT"
				+ ");";
	}
	
	public static String getDropSql()
	{
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
	
	/**
	 * Returns the same statement that deleteCurUser executes.
	 */
	public static String getClearSql()
	{
		return "DELETE FROM " + TABLE_NAME;
	}
	
	/**
	 * Fetch the first row and automatically fill in the POJO object
	 *
	 * @param cursor     The cursor object to read the row from.
	 * @return The POJO object read from the cursor.
	 */
	public static FSUser getObjectFromCursor(Cursor cursor)
	{
		// Moves to the first row wherever the cursor was positioned and ignores any further rows.
		// Returns null for a null or empty cursor. The cursor is left open for the caller to
		// close.
		FSUser mFSUser = null;

		// map column names to object fields
		if (cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			Map<String, String> map = DatabaseHelper.getMapFromCursor(cursor);
			mFSUser = new FSUser();
			ObjectUtil.getObjectFromMap(mFSUser, map);
		}

		return mFSUser;
	}

	/**
	 * Clearing the table first leaves at most one stored user. getCurrentUser relies on this,
	 * since it reads whichever row comes first.
	 */
	public static void addCurrentUser(FSUser mCurInfo)
	{
		// Add new item
		deleteCurUser();
		
		// Placeholders are matched by position, so there must be exactly one per listed column,
		// and the listed order must equal getIndexColumns. Adding a column means editing Columns,
		// getIndexColumns, getCreateSql, this list and the UPDATE in modifyCurrentUser together.
		String sql = "INSERT INTO " + TABLE_NAME + " ("
				+ Columns.UserId + ","
				+ Columns.UserName + ","
				+ Columns.IsSentValidation + ","
				+ Columns.UserValidated + ","
				+ Columns.Email + ","
				+ Columns.Mobile + ","
				+ Columns.RegisterTypeId + ","
				+ Columns.EmailCode + ","
				+ Columns.EmailValidated + ","
				+ Columns.MobileCode + ","
				+ Columns.MobileValidated + ","
				+ Columns.NickName + ","
				+ Columns.FirstName + ","
				+ Columns.LastName + ","
				+ Columns.Birthday + ","
				+ Columns.Gender + ","
				+ Columns.CreatedTime + ","
				+ Columns.ModifiedTime + ","
				+ Columns.IsActive + ","
				+ Columns.PortraitId + ","
				+ Columns.PortraitIdQueue + ","
				+ Columns.QQ + ","
				+ Columns.MSN + ","
				+ Columns.DeviceNo + ","
				+ Columns.VendorId + ","
				+ Columns.PlatformTypeId + ","
				+ Columns.ClientIp + ","
				+ Columns.Language + ","
				+ Columns.OnlineTime + ","
				+ Columns.RealNameId + ","
				+ Columns.UserTypeId + ","
				+ Columns.ValidityTime + ","
				+ Columns.RightMask + ","
				+ Columns.LatWgs84 + ","
				+ Columns.LngWgs84 + ","
				+ Columns.LatGcj02 + ","
				+ Columns.LngGcj02 + ","
				+ Columns.LatBd09 + ","
				+ Columns.LngBd09 + ","
				+ Columns.Address + ","
				+ Columns.Latitude + ","
				+ Columns.Longitude + ","
				+ Columns.MapTypeId + ","
				+ Columns.Accuracy + ","
				+ Columns.ServerConfig + ","
				+ Columns.SessionId
				+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

		Map<String, String> map = ObjectUtil.getMapFromObject(mCurInfo);
		String[] columns = CurUserTable.getIndexColumns();

		Object[] params = new Object[columns.length];
		// Each column name is looked up in the object's map; a name missing from the map gives
		// null, which is bound as SQL NULL.
		for (int i = 0; i < columns.length; i++) {
			params[i] = map.get(columns[i]);
		}

		DatabaseHelper.DataBase.execSQL(sql, params);
	}
	
	/**
	 * Changes only the row whose UserId equals the object's. If no stored row has that id, nothing
	 * changes and no row is added, unlike addCurrentUser.
	 */
	public static void modifyCurrentUser(FSUser mFSUser)
	{
		String sql = "UPDATE " + TABLE_NAME + " SET "
				+ Columns.UserName + "=?,"
				+ Columns.IsSentValidation + "=?,"
				+ Columns.UserValidated + "=?,"
				+ Columns.Email + "=?,"
				+ Columns.Mobile + "=?,"
				+ Columns.RegisterTypeId + "=?," 
				+ Columns.EmailCode + "=?,"
				+ Columns.EmailValidated + "=?,"
				+ Columns.MobileCode + "=?,"
				+ Columns.MobileValidated + "=?,"
				+ Columns.NickName + "=?,"
				+ Columns.FirstName + "=?,"
				+ Columns.LastName + "=?,"
				+ Columns.Birthday + "=?,"
				+ Columns.Gender + "=?,"
				+ Columns.CreatedTime + "=?,"
				+ Columns.ModifiedTime + "=?,"
				+ Columns.IsActive + "=?,"
				+ Columns.PortraitId + "=?,"
				+ Columns.PortraitIdQueue + "=?,"
				+ Columns.QQ + "=?,"
				+ Columns.MSN + "=?,"
				+ Columns.DeviceNo + "=?," 
				+ Columns.VendorId + "=?,"
				+ Columns.PlatformTypeId + "=?,"
				+ Columns.ClientIp + "=?," 
				+ Columns.Language + "=?,"
				+ Columns.OnlineTime + "=?,"
				+ Columns.RealNameId + "=?,"
				+ Columns.UserTypeId + "=?,"
				+ Columns.ValidityTime + "=?,"
				+ Columns.RightMask + "=?,"
				+ Columns.LatWgs84+ "=?,"
				+ Columns.LngWgs84+ "=?,"
				+ Columns.LatGcj02+ "=?,"	
				+ Columns.LngGcj02+ "=?,"
				+ Columns.LatBd09+ "=?,"
				+ Columns.LngBd09+ "=?,"
				+ Columns.Address+ "=?,"
				+ Columns.Latitude+ "=?,"	
				+ Columns.Longitude+ "=?,"
				+ Columns.MapTypeId+ "=?,"
				+ Columns.Accuracy+ "=?,"
				+ Columns.ServerConfig+ "=?,"
				+ Columns.SessionId + "=?"
				+ " WHERE "
				+ Columns.UserId + "=?;";
		
		Map<String, String> map = ObjectUtil.getMapFromObject(mFSUser);
		String[] columns = CurUserTable.getIndexColumns();
		
		Object[] params = new Object[columns.length];
		// Starting at index 1 skips UserId and shifts each value down one slot to line up with the
		// SET list. With 46 columns, UserName (index 1) goes to params[0] and SessionId (index 45)
		// goes to params[44].
		for (int i = 1; i < columns.length; i++)
		{
			params[i - 1] = map.get(columns[i]);
		}
		// last placeholder is the WHERE UserId
		params[columns.length - 1] = map.get(columns[0]);
		
		DatabaseHelper.DataBase.execSQL(sql, params);
	}
	
	/**
	 * Delete the stored current user.
	 */
	public static void deleteCurUser()
	{
		// Removes every row, since there is no WHERE clause; addCurrentUser runs it before each
		// insert.
		String sql = "DELETE FROM " + TABLE_NAME;
		DatabaseHelper.DataBase.execSQL(sql);
	}

	/**
	 * Returns null when the table is empty, when the query throws, or when DatabaseHelper.Init has
	 * not run; in the last two cases the exception is logged. Because the query has no WHERE
	 * clause, the result is whichever row comes first, which relies on addCurrentUser having left
	 * only one.
	 */
	public static FSUser getCurrentUser()
	{
		FSUser mFSUser = null;
		try
		{
			String sql = "SELECT * FROM " + TABLE_NAME;

			Cursor cursor = DatabaseHelper.DataBase.rawQuery(sql, null);

			mFSUser = CurUserTable.getObjectFromCursor(cursor);

			cursor.close();
		}catch (Exception ex)
		{
			Logger.ex(ex);
		}

		return mFSUser;
	}

}
