/*
 * Keeps queued NetTask records (uri, data, type) in the NetTask table and reads them back one at a
 * time. insert lets SQLite assign the autoincrement id, and delete removes a row by id, which only
 * select sets here. So a record must come from select before delete can remove it. Each call logs
 * its SQL through Logger.v.
 */
package com.evralix.familysafe.db.table;

import android.database.Cursor;

import com.evralix.familysafe.db.DatabaseHelper;
import com.evralix.familysafe.location.NetTask;
import com.evralix.familysafe.log.Logger;

public class NetTaskTable {
	public static final String TABLE_NAME = "NetTask";
	
	public static final String ID = "id";
	public static final String URI = "uri";
	public static final String DATA = "data";
	public static final String TYPE = "type";
	
	public static String getCreateSql() {
		return String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT,%s TEXT,%s TEXT,%s TEXT)", TABLE_NAME, ID, URI, DATA, TYPE);
	}
	
	public static String getClearSql() {
		return "DELETE FROM " + TABLE_NAME;
	}
	
	public static String getDropSql() {
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
	
	public static void insert(NetTask record) {
		String sql = String.format("INSERT INTO %s (%s,%s,%s) VALUES (?,?,?)", TABLE_NAME, URI, DATA, TYPE);
		Object[] values = new Object[]{record.getUri(), record.getData(), record.getType()};
		Logger.v("insert: " + sql + ", " + record);
		DatabaseHelper.DataBase.execSQL(sql, values);
	}
	
	public static void delete(NetTask record) {
		String sql = String.format("DELETE FROM %s WHERE %s=?", TABLE_NAME, ID);
		Object[] values = new Object[]{record.getId()};
		Logger.v("delete: " + sql + ", " + record);
		DatabaseHelper.DataBase.execSQL(sql, values);
	}
	
	public static NetTask select(NetTask.NetTaskType type) {
		NetTask retVal = null;
		try {
			// The type is stored as the enum's string form and read back with valueOf; ORDER BY id
			// with LIMIT 1 returns the earliest-inserted task of that type, or null if there is
			// none.
			String sql = String.format("SELECT * FROM %s WHERE %s='%s' ORDER BY %s LIMIT 1", TABLE_NAME, TYPE, type, ID);
			Cursor cursor = DatabaseHelper.DataBase.rawQuery(sql, null);
			if (cursor != null && cursor.getCount() > 0) {
				retVal = new NetTask();
				cursor.moveToFirst();
				retVal.setId(cursor.getLong(cursor.getColumnIndex(ID)));
				retVal.setUri(cursor.getString(cursor.getColumnIndex(URI)));
				retVal.setData(cursor.getString(cursor.getColumnIndex(DATA)));
				retVal.setType(NetTask.NetTaskType.valueOf(cursor.getString(cursor.getColumnIndex(TYPE))));
				Logger.v("select: " + sql + ", " + retVal);
			}
			cursor.close();
		} catch (Exception e) {
			Logger.ex(e);
		}
		
		return retVal;
	}
}
