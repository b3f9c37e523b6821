/*
 * Persists FSPedometerDaily rows (uid, fid, StartDate, Step, Calorie, Distance, Move) in the
 * PedometerDaily table, keyed by StartDate. addRecord works as an upsert: isDailyExisted checks
 * the date, then the record is either inserted or passed to modifyFSPedometerDaily. Values travel
 * as a map keyed by column name from ObjectUtil and are bound in getIndexColumns order, while
 * reads build objects from per-row cursor maps. getRecords loads a date range for one fid, sorted
 * by date.
 */
package com.evralix.familysafe.db.table;

import android.database.Cursor;
import android.database.SQLException;

import com.evralix.familysafe.db.DatabaseHelper;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSPedometerDaily;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PedometerDailyTable {
	public static final String TABLE_NAME = "PedometerDaily";
	/**
	 * Field names differ from the column strings, for example DATE is "StartDate" and USERID is
	 * "uid"; map lookups use the string values.
	 */
	public static class Columns {
		public static String USERID = "uid";
		public static String FRIENDUSERID = "fid";
		public static String DATE = "StartDate";
		public static String STEPS = "Step";
		public static String CALORIES = "Calorie";
		public static String DISTANCE = "Distance";
		public static String MOVEDURATION = "Move";
	}
	
	/**
	 * The order must match the INSERT column list and the UPDATE SET list, because both bind by
	 * position.
	 */
	private static String[] indexColumns = null;
	public static String[] getIndexColumns() {
		if(indexColumns == null)
		{
			indexColumns = new String[] {
				Columns.USERID,
				Columns.FRIENDUSERID,
				Columns.DATE,
				Columns.STEPS,
				Columns.CALORIES,
				Columns.DISTANCE,
				Columns.MOVEDURATION
			};
		}
		return indexColumns;
	}
	
	public static String getCreateSql() {
		StringBuffer sb = new StringBuffer();
		// StartDate is the primary key, so only one row per date can exist whatever its uid or
		// fid, and a second insert for the same date would break the key.
		sb.append("CREATE TABLE IF NOT EXISTS ")
			.append(TABLE_NAME).append(" ( ")
			.append(Columns.DATE).append(" TEXT PRIMARY KEY,")
			.append(Columns.USERID).append(" TEXT,")
			.append(Columns.FRIENDUSERID).append(" TEXT,")
			.append(Columns.STEPS).append(" TEXT,")
			.append(Columns.CALORIES).append(" TEXT,")
			.append(Columns.DISTANCE).append(" TEXT,")
			.append(Columns.MOVEDURATION).append(" TEXT);");
		
		return sb.toString();
	}
	
	public static String getDropSql() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
	
	public static String getClearSql() {
        return "DELETE FROM " + TABLE_NAME;
    }
	
	public static FSPedometerDaily getObjectFromCursor(Cursor cursor) {
		FSPedometerDaily retVal = null;
		// Reads only the first row and returns null for a null or empty cursor.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			Map<String, String> map = DatabaseHelper
					.getMapFromCursor(cursor);
			retVal = new FSPedometerDaily();
			ObjectUtil.getObjectFromMap(retVal, map);
		}
		
		return retVal;
	}
	
	public static List<FSPedometerDaily> getObjectsFromCursor(Cursor cursor) {
		List<FSPedometerDaily> pedometerDailies = new ArrayList<FSPedometerDaily>();
		
		// Returns an empty list, never null, when the cursor is null or empty.
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				Map<String, String> map = DatabaseHelper.getMapFromCursor(cursor);
				FSPedometerDaily pedometerDailie = new  FSPedometerDaily();
				ObjectUtil.getObjectFromMap(pedometerDailie, map);
				pedometerDailies.add(pedometerDailie);

				cursor.moveToNext();
			}
		}

		return pedometerDailies;
	}
	public static void deleteRecord(String sdate) {
		// Removes the row for that date; a null sdate is ignored without logging.
		if(sdate != null) {
			try {
				String sql = "DELETE FROM " + TABLE_NAME + " WHERE "
							+ Columns.DATE + "=?;";
				Object[] params = new Object[] { sdate };
				DatabaseHelper.DataBase.execSQL(sql, params);
			} catch (Exception e) {
				Logger.ex(e);
			}
		}
	}
	
	public static void addRecord(FSPedometerDaily daily) {
		if(daily != null) {
			// Checks first because StartDate is the primary key, so an existing date is updated
			// instead of inserted.
			if(!isDailyExisted(daily))
			{
				try {
					String sql = "INSERT INTO " + TABLE_NAME + " ("
							+ Columns.USERID + "," + Columns.FRIENDUSERID + ","+Columns.DATE
							+ "," + Columns.STEPS + "," + Columns.CALORIES
							+ "," + Columns.DISTANCE + "," + Columns.MOVEDURATION
							+ ") VALUES (?,?,?,?,?,?,?);";
					Map<String, String> map = ObjectUtil.getMapFromObject(daily);
					String[] columns = getIndexColumns();
					Object[] params = new Object[columns.length];
					for (int i = 0; i < columns.length; i++) {
						// Entries bind in getIndexColumns order, which matches the INSERT column
						// list; a missing map key binds null.
						params[i] = map.get(columns[i]);
					}
					DatabaseHelper.DataBase.execSQL(sql, params);
				} catch (Exception e) {
					Logger.ex(e);
				}
			}
			else
			{
				modifyFSPedometerDaily(daily);
			}
			
		}
		else
		{
			Logger.e("addRecord: invalid parameter: " + daily);
		}
	}
	
	/**
	 * The friendUserId argument is matched against the fid column. BETWEEN includes both ends, so days = 6
	 * covers fdate through fdate + 6 days. Dates are compared as text, so the DateUtil format must
	 * sort chronologically.
	 */
	public static List<FSPedometerDaily> getRecords(String friendUserId, String fdate, int days) {
		// Stays null when fdate is null or the query fails; otherwise it holds a list that may be
		// empty.
		List<FSPedometerDaily> result = null;
		if (fdate != null) {
			Calendar cal = Calendar.getInstance();
			// fdate must parse with DateUtil.parseFullDateTime, and the end bound is written back
			// with dateToStringFull, so both bounds share one text format.
			cal.setTime(DateUtil.parseFullDateTime(fdate));
			cal.add(Calendar.DATE, days);
			Date endDate = cal.getTime();
			
			String strSql = "SELECT * FROM " + TABLE_NAME + " WHERE "
							+ Columns.FRIENDUSERID + " = ? AND "
							+ Columns.DATE + " between ?And ?  ORDER BY " + Columns.DATE;
			try {
				Cursor cursor = DatabaseHelper.DataBase.rawQuery(
						strSql,
						new String[] {friendUserId, fdate, DateUtil.dateToStringFull(endDate)});
				
				if (cursor != null) {
					result = getObjectsFromCursor(cursor);
					cursor.close();
				}
				
			} catch (Exception e) {
				Logger.ex(e);
			}
		}
		else
		{
			Logger.e("getRecords: invalid parameter: " + fdate);
		}
		// Logs "null" rather than a size when no list was produced.
		Logger.d("Loaded records from db " + fdate + ", " + (result != null ? result.size() : "null"));
		return result;
	}
	
	public static boolean isDailyExisted(FSPedometerDaily daily)
	{
		boolean isExisted = false;

		// Matches on date alone, as the primary key does, so a row for the same date with another
		// uid or fid counts as existing.
		String strSql = "SELECT 1 FROM " + TABLE_NAME + " WHERE "
				+ Columns.DATE + "=?" + ";";
		String[] params = new String[] { daily.getStartDate()};
		try {
			Cursor cursor = DatabaseHelper.DataBase.rawQuery(strSql, params);
			isExisted = cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) {
			Logger.ex(e);
		}

		return isExisted;
	}
	
	public static void modifyFSPedometerDaily(FSPedometerDaily daily) {
		if(daily != null)
		{
			// StartDate is both set and matched, so the key value stays unchanged and only the
			// other six columns really change.
			String strSql = "UPDATE " + TABLE_NAME + " SET "
					+ Columns.USERID + "=?," + Columns.FRIENDUSERID + "=?,"
					+ Columns.DATE + "=?," + Columns.STEPS + "=?,"
					+ Columns.CALORIES + "=?," + Columns.DISTANCE + "=?,"
					+ Columns.MOVEDURATION + "=?" + " WHERE " + Columns.DATE + "=?;";
			
			Map<String, String> map = ObjectUtil.getMapFromObject(daily);
			
			// every column is set, then the date selects the row
			String[] columns = getIndexColumns();
			// Eight slots: params[0] to params[6] take uid through Move, and params[7] repeats
			// StartDate for the WHERE.
			Object[] params = new Object[columns.length + 1];
			for (int i = 0; i < columns.length; i++) {
				params[i] = map.get(columns[i]);
			}
			params[columns.length] = map.get(Columns.DATE);
					
			try {
				DatabaseHelper.DataBase.execSQL(strSql, params);
			} catch (SQLException e) {
				Logger.ex(e);
			}
		}
	}
}
