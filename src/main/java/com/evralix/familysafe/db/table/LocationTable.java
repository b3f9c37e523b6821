/*
 * Maps FSLocation objects to and from the SQLite Location table through the shared
 * DatabaseHelper.DataBase handle. Writes turn an object into a map keyed by column name. They then
 * bind its values in the order given by getIndexColumns, so that array, the INSERT column list and
 * the UPDATE SET list must stay aligned. Reads run a query and pass the cursor to
 * getObjectFromCursor or getObjectsFromCursor, which build objects from per-row maps, then close
 * the cursor. Most queries filter by UserId and sort newest CheckInTime first, and most reads and
 * updates log failures through Logger instead of throwing.
 */
package com.evralix.familysafe.db.table;

import android.database.Cursor;
import android.database.SQLException;

import com.evralix.familysafe.db.DatabaseHelper;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LocationTable {
	public static final String TABLE_NAME = "Location";

	/**
	 * Each string is both the SQL column name and the map key used to copy values between a row
	 * and an FSLocation.
	 */
	public static class Columns {
		public static String LocationId = "LocationId";
		public static String UserId = "UserId";
		public static String LatWgs84 = "LatWgs84";
		public static String LngWgs84 = "LngWgs84";
		public static String LatGcj02 = "LatGcj02";
		public static String LngGcj02 = "LngGcj02";
		public static String LatBd09 = "LatBd09";
		public static String LngBd09 = "LngBd09";
		public static String Address = "Address";
		public static String CheckInTime = "CheckInTime";
		public static String UpdateTime = "UpdateTime";
		public static String CheckInSrcId = "CheckInSrcId";
		public static String Latitude = "Latitude";
		public static String Longitude = "Longitude";
		public static String MapTypeId = "MapTypeId";
		public static String Humi = "Humi";
		public static String Temp = "Temp";
		public static String updatedTime = "updatedTime";
		public static String shared = "shared";
		public static String Accuracy = "Accuracy";
		public static String StopFlag = "StopFlag";
	}

	/**
	 * Filled on the first call to getIndexColumns; its 21 names set the binding order for
	 * addLocation and, shifted by one, for modifyLocation.
	 */
	private static String[] indexColumns = null;

	public static String[] getIndexColumns() {
		if (indexColumns == null) {
			indexColumns = new String[] { Columns.LocationId, Columns.UserId,
					Columns.LatWgs84, Columns.LngWgs84, Columns.LatGcj02,
					Columns.LngGcj02, Columns.LatBd09, Columns.LngBd09,
					Columns.Address, Columns.CheckInTime, Columns.UpdateTime,
					Columns.CheckInSrcId, Columns.Latitude, Columns.Longitude,
					Columns.MapTypeId, Columns.Humi, Columns.Temp,
					Columns.updatedTime, Columns.shared, Columns.Accuracy,
					Columns.StopFlag };
		}
		return indexColumns;
	}

	public static String getCreateSql() {
		StringBuffer sb = new StringBuffer();

		// All 21 columns are TEXT and none is a key, so the table itself accepts duplicate
		// LocationId rows; addOrModifyLocation looks for an existing LocationId before inserting.
		sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
				.append(" ( ").append(Columns.LocationId).append(" TEXT,")
				.append(Columns.UserId).append(" TEXT,")
				.append(Columns.LatWgs84).append(" TEXT,")
				.append(Columns.LngWgs84).append(" TEXT,")
				.append(Columns.LatGcj02).append(" TEXT,")
				.append(Columns.LngGcj02).append(" TEXT,")
				.append(Columns.LatBd09).append(" TEXT,")
				.append(Columns.LngBd09).append(" TEXT,")
				.append(Columns.Address).append(" TEXT,")
				.append(Columns.CheckInTime).append(" TEXT,")
				.append(Columns.UpdateTime).append(" TEXT,")
				.append(Columns.CheckInSrcId).append(" TEXT,")
				.append(Columns.Latitude).append(" TEXT,")
				.append(Columns.Longitude).append(" TEXT,")
				.append(Columns.MapTypeId).append(" TEXT,")
				.append(Columns.Humi).append(" TEXT,")
				.append(Columns.Temp).append(" TEXT,")
				.append(Columns.updatedTime).append(" TEXT,")
				.append(Columns.shared).append(" TEXT,")
				.append(Columns.Accuracy).append(" TEXT,")
				.append(Columns.StopFlag).append(" TEXT);");

		return sb.toString();
	}

	public static String getDropSql() {
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	public static String getClearSql() {
		return "DELETE FROM " + TABLE_NAME;
	}

	public static FSLocation getObjectFromCursor(Cursor cursor) {
		FSLocation location = null;
		// Reads only the first row and returns null for a null or empty cursor; the cursor is
		// moved to the first row here, so callers need not position it.
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			Map<String, String> map = DatabaseHelper.getMapFromCursor(cursor);
			location = new FSLocation();
			ObjectUtil.getObjectFromMap(location, map);
		}

		return location;
	}

	public static List<FSLocation> getObjectsFromCursor(Cursor cursor) {
		List<FSLocation> locations = new ArrayList<FSLocation>();

		// Returns an empty list, never null, for a null or empty cursor; rows are read in cursor
		// order, so a query's ORDER BY carries into the list.
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				Map<String, String> map = DatabaseHelper
						.getMapFromCursor(cursor);
				FSLocation location = new FSLocation();
				ObjectUtil.getObjectFromMap(location, map);
				locations.add(location);

				cursor.moveToNext();
			}
		}

		return locations;
	}

	public static void addLocation(FSLocation location) {
		String strSql = "INSERT INTO " + TABLE_NAME + " ("
				+ Columns.LocationId + "," + Columns.UserId + ","
				+ Columns.LatWgs84 + "," + Columns.LngWgs84 + ","
				+ Columns.LatGcj02 + "," + Columns.LngGcj02 + ","
				+ Columns.LatBd09 + "," + Columns.LngBd09 + ","
				+ Columns.Address + "," + Columns.CheckInTime + ","
				+ Columns.UpdateTime + "," + Columns.CheckInSrcId + ","
				+ Columns.Latitude + "," + Columns.Longitude + ","
				+ Columns.MapTypeId + "," + Columns.Humi + "," + Columns.Temp
				+ "," + Columns.updatedTime + "," + Columns.shared + ","
				+ Columns.Accuracy + "," + Columns.StopFlag + ")";
		// Twenty-one placeholders, one per name in getIndexColumns, bound in that order.
		strSql += " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

		Map<String, String> map = ObjectUtil.getMapFromObjectDateLong(location);

		String[] columns = getIndexColumns();
		Object[] params = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			// A column with no entry in the map binds null.
			params[i] = map.get(columns[i]);
		}

		// There is no catch here, so an SQLException reaches the caller.
		DatabaseHelper.DataBase.execSQL(strSql, params);
	}

	public static void modifyLocation(FSLocation location) {
		if (location != null) {
			String strSql = "UPDATE " + TABLE_NAME + " SET "
					+ Columns.UserId + "=?," + Columns.LatWgs84 + "=?,"
					+ Columns.LngWgs84 + "=?," + Columns.LatGcj02 + "=?,"
					+ Columns.LngGcj02 + "=?," + Columns.LatBd09 + "=?,"
					+ Columns.LngBd09 + "=?," + Columns.Address + "=?,"
					+ Columns.CheckInTime + "=?," + Columns.UpdateTime + "=?,"
					+ Columns.CheckInSrcId + "=?," + Columns.Latitude + "=?,"
					+ Columns.Longitude + "=?," + Columns.MapTypeId + "=?,"
					+ Columns.Humi + "=?," + Columns.Temp + "=?,"
					+ Columns.updatedTime + "=?," + Columns.shared + "=?,"
					+ Columns.Accuracy + "=?," + Columns.StopFlag + "=?"
					+ " WHERE " + Columns.LocationId + "=?;";

			Map<String, String> map = ObjectUtil
					.getMapFromObjectDateLong(location);

			String[] columns = getIndexColumns();
			Object[] params = new Object[columns.length];
			// The SET list holds every column except LocationId, so columns 1 to 20 fill params 0
			// to 19 and the last slot is left for the WHERE key. For example, UserId (columns[1])
			// goes to params[0], StopFlag (columns[20]) to params[19], and LocationId (columns[0])
			// to params[20].
			for (int i = 1; i < columns.length; i++) {
				params[i - 1] = map.get(columns[i]);
			}
			params[columns.length - 1] = map.get(columns[0]);

			try {
				DatabaseHelper.DataBase.execSQL(strSql, params);
			} catch (SQLException e) {
				Logger.ex(e);
			}
		}
	}

	public static FSLocation getExistingLocation(String uid, String locationId) {
		FSLocation loc = null;

		// Both keys must match; if several rows share them, the DESC order makes
		// getObjectFromCursor return the one whose CheckInTime sorts highest.
		String strSql = "SELECT * FROM " + TABLE_NAME + " WHERE "
				+ Columns.UserId + "=?" + " AND " + Columns.LocationId
				+ "=?" + " ORDER BY " + Columns.CheckInTime
				+ " DESC";
		String[] params = new String[] { uid, locationId };
		try {
			Cursor cursor = DatabaseHelper.DataBase.rawQuery(strSql, params);
			if (cursor != null) {
				loc = LocationTable.getObjectFromCursor(cursor);
				cursor.close();
			}
		} catch (Exception e) {
			Logger.ex(e);
		}

		return loc;
	}

	public static List<FSLocation> getAllLocations() {
		String strSql = "SELECT * FROM " + TABLE_NAME + " ORDER BY "
				+ Columns.CheckInTime + " DESC";

		// Stays null if the query throws or yields no cursor, unlike the empty list that
		// getObjectsFromCursor gives for zero rows.
		List<FSLocation> locations = null;
		try {
			Cursor cursor = DatabaseHelper.DataBase.rawQuery(strSql, null);
			if (cursor != null) {
				locations = LocationTable.getObjectsFromCursor(cursor);
				cursor.close();
			}
		} catch (Exception e) {
			Logger.ex(e);
		}

		return locations;
	}

	public static List<FSLocation> getLocations(String uid, int index) {
		// The bound index is a row offset into the newest-first list, not a page number: index 0
		// gives rows 1 to 10, and index 10 gives rows 11 to 20.
		String strSql = "SELECT * FROM " + TABLE_NAME + " WHERE "+Columns.UserId+" = ? ORDER BY "
				+ Columns.CheckInTime
				+ " DESC LIMIT ?,10 ";

		List<FSLocation> locations = null;
		try {
			Cursor cursor = DatabaseHelper.DataBase.rawQuery(strSql, new String[]{uid, String.valueOf(index)});
			if (cursor != null) {
				locations = LocationTable.getObjectsFromCursor(cursor);
				cursor.close();
			}
		} catch (Exception e) {
			Logger.ex(e);
		}

		return locations;
	}

	public static List<FSLocation> getLocations(String uid, Date date) {
		String strSql = "SELECT * FROM " + TABLE_NAME + " WHERE "+Columns.UserId+" = ? AND " + Columns.CheckInTime + " >= ? AND "
				+ Columns.CheckInTime + " < ?"
				+ " ORDER BY " + Columns.CheckInTime
				+ " DESC";

		// The window ends one calendar day after date, usually 86,400,000 ms later, and the upper
		// bound is exclusive, so a row stamped exactly at endDate belongs to the next day.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, 1);
		Date endDate = cal.getTime();

		List<FSLocation> locations = null;
		try {
			// Bounds are sent as millisecond strings and CheckInTime is TEXT, so SQLite compares
			// them as text; the range only sorts correctly when stored values are millisecond
			// strings with the same number of digits.
			Cursor cursor = DatabaseHelper.DataBase.rawQuery(strSql, new String[]{uid, String.valueOf(date.getTime()), String.valueOf(endDate.getTime())});
			if (cursor != null) {
				locations = LocationTable.getObjectsFromCursor(cursor);
				cursor.close();
			}
		} catch (Exception e) {
			Logger.ex(e);
		}

		return locations;
	}

	public static List<FSLocation> getLocationsByPeroid(String uid, Date time1, Date time2, int index) {
		// Uses the same half-open window as getLocations(uid, date) but with bounds chosen by the
		// caller, plus a 10-row page starting at offset index.
		String strSql = "SELECT * FROM " + TABLE_NAME + " WHERE "+Columns.UserId+" = ? AND " + Columns.CheckInTime + " >= ? AND "
				+ Columns.CheckInTime + " < ?"
				+ " ORDER BY " + Columns.CheckInTime
				+ " DESC "+" LIMIT ?,10 ";

		List<FSLocation> locations = null;
		try {
			Cursor cursor = DatabaseHelper.DataBase.rawQuery(strSql, new String[]{uid, String.valueOf(time1.getTime()), String.valueOf(time2.getTime()),String.valueOf(index)});
			if (cursor != null) {
				locations = LocationTable.getObjectsFromCursor(cursor);
				cursor.close();
			}
		} catch (Exception e) {
			Logger.ex(e);
		}

		return locations;
	}

	public static FSLocation getRecentLocation(String uid) {
		// DESC with LIMIT 1 yields the single newest row, or null when the user has none.
		String strSql = "SELECT * FROM " + TABLE_NAME + " WHERE "+Columns.UserId+" = ? ORDER BY "
				+ Columns.CheckInTime
				+ " DESC LIMIT 1";

		FSLocation location = null;
		try {
			Cursor cursor = DatabaseHelper.DataBase.rawQuery(strSql, new String[]{uid});
			if (cursor != null) {
				location = LocationTable.getObjectFromCursor(cursor);
				cursor.close();
			}
		} catch (Exception e) {
			Logger.ex(e);
		}
		Logger.v("getRecentLocation: " + location);

		return location;
	}
	
	public static FSLocation getLocationByIndex(String uid, int index) {
		// Index 0 is the newest row and index 1 the one before it; an offset past the end gives an
		// empty cursor and therefore null.
		String strSql = "SELECT * FROM " + TABLE_NAME + " WHERE "+Columns.UserId+" = ? ORDER BY "
				+ Columns.CheckInTime
				+ " DESC LIMIT ?,1";

		FSLocation location = null;
		try {
			Cursor cursor = DatabaseHelper.DataBase.rawQuery(strSql, new String[]{uid, String.valueOf(index)});
			if (cursor != null) {
				location = LocationTable.getObjectFromCursor(cursor);
				cursor.close();
			}
		} catch (Exception e) {
			Logger.ex(e);
		}
		Logger.v("getLocationByIndex: " + location);

		return location;
	}

	public static int getLocationNumByUserId(String UserId) {
		// The literal table name here matches TABLE_NAME.
		int locationNum = DatabaseHelper.queryCount("SELECT COUNT(*) FROM Location "
				+ "WHERE "
				+ Columns.UserId + " = ?", new String[] { UserId });
		return locationNum;
	}

	public static void deleteLocations() {
		try {
			// Deletes every row for every user, the same statement getClearSql returns.
			String strSql = "DELETE FROM " + TABLE_NAME;
			DatabaseHelper.DataBase.execSQL(strSql);
		} catch (SQLException e) {
			Logger.ex(e);
		}
	}

	public static boolean isLocationExisted(FSLocation location) {
		if(location == null)
			return false;
		boolean isExisted = false;

		// Matches on LocationId alone, not UserId, and only asks whether any row exists;
		// moveToFirst returns false when there are zero rows.
		String strSql = "SELECT 1 FROM " + TABLE_NAME + " WHERE "
				+ Columns.LocationId + "=?" + ";";
		String[] params = new String[] { location.getLocationId() };
		try {
			Cursor cursor = DatabaseHelper.DataBase.rawQuery(strSql, params);
			isExisted = cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) {
			Logger.ex(e);
		}

		return isExisted;
	}
	
	public static void addOrModifyLocation(FSLocation location) {
		// Works as an upsert keyed on LocationId: a row with that id is updated in place,
		// otherwise a new row is inserted. A null location fails the existence check and goes to
		// addLocation.
		if(isLocationExisted(location))
		{
			modifyLocation(location);
		}
		else
		{
			addLocation(location);
		}
	}
}
