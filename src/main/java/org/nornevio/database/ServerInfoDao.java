/*
 * Stores FTP server settings in one SQLite table, reading and writing each field of FtpServerInfo
 * as a column. Every public method first checks that the helper exists and is open; when it is
 * not, the method does nothing and returns false or an empty list. save and update each use exists
 * to pick a path, and each hands off to the other when the row is not in the state it expects.
 * findAll rebuilds model objects from rows in ascending id order.
 */
package org.nornevio.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import org.nornevio.DatabaseHelper;
import org.nornevio.model.FtpServerInfo;
import org.test.flashtest.util.ErrorLogger;

public class ServerInfoDao {

	/**
	 * Port, both mode values and the anonymous flag are INTEGER columns, and anonymous holds 1 or
	 * 0. The _id key autoincrements, so stored ids start at 1.
	 */
	public static final String CREATE_TABLE_SQL = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER ) ;", 
			"TB_FTP_SERVER_INFO", 
			"_id", "COL_ADDR", "COL_PORT", "COL_NAME", "COL_PASSWORD", "COL_PATH", "COL_ENCODING", "COL_CONNECTMODE", "COL_SENDMODE", "COL_ANONYMOUS");
	

	/**
	 * db is taken from the helper once, in the constructor. It stays null when the helper is null,
	 * and the helper checks in each method keep that null db from being used.
	 */
	DatabaseHelper helper;
	SQLiteDatabase db;

	public ServerInfoDao(DatabaseHelper helper) {
		this.helper = helper;
		if ( this.helper != null ) {
			db = this.helper.getDatabase();
		}
	}

	
	/** 이미 존재하는 경우는 update하고, 아니면 새로 insert한 뒤 생성된 id를 item에 설정한다. */
	public boolean save(FtpServerInfo item) {
		boolean ret = false;
		if ( helper != null && helper.isOpen() ) {
			
			// A new item whose id is 0 never matches an autoincrement key, so it takes the insert
			// branch.
			if ( exists("TB_FTP_SERVER_INFO", item.getId()) ) {
				ret = update(item);
			} else {
				ContentValues insertValues = new ContentValues();
				insertValues.put("COL_ADDR", item.getAddress());
				insertValues.put("COL_PORT", item.getPort());
				insertValues.put("COL_NAME", item.getUserName());
				insertValues.put("COL_PASSWORD", item.getPassword());
				insertValues.put("COL_PATH", item.getPath());
				insertValues.put("COL_ENCODING", item.getEncoding());
				insertValues.put("COL_CONNECTMODE", item.getConnectMode());
				insertValues.put("COL_SENDMODE", item.getSendMode());
				insertValues.put("COL_ANONYMOUS", item.isAnonymous() ? 1:0);
				
				long out = db.insert("TB_FTP_SERVER_INFO", null, insertValues);
				
				// SQLiteDatabase.insert returns the new row id, or -1 on failure. Only a success
				// writes the id back into the item, narrowed to int.
				if ( out >= 0 ) {
					item.setId( (int)out );
					ret = true;
				}				
			}
		}
		return ret;
	}
	


	/** 
	 * @param item
	 * @return true if update OK
	 */
	public boolean update(FtpServerInfo item) {
		boolean ret = false;
		if ( helper != null && helper.isOpen() ) {
			// If the row is missing, save runs the exists check again and, finding nothing,
			// inserts, so an update on an unsaved item becomes an insert.
			if ( ! exists("TB_FTP_SERVER_INFO", item.getId()) ) {
				ret = save(item);
			} else {
				ContentValues values = new ContentValues();

				values.put("COL_ADDR", item.getAddress());
				values.put("COL_PORT", item.getPort());
				values.put("COL_NAME", item.getUserName());
				values.put("COL_PASSWORD", item.getPassword());
				values.put("COL_PATH", item.getPath());
				values.put("COL_ENCODING", item.getEncoding());
				values.put("COL_CONNECTMODE", item.getConnectMode());
				values.put("COL_SENDMODE", item.getSendMode());
				values.put("COL_ANONYMOUS", item.isAnonymous() ? 1:0);

				// Which row to update, based on the ID
				String selection = "_id = ?";
				// The id is bound as a string argument to the single placeholder in the selection.
				String[] selectionArgs = { String.valueOf(item.getId()) };

				int count = db.update(
				    "TB_FTP_SERVER_INFO",
				    values,
				    selection,
				    selectionArgs);
				
				// count is the number of rows changed. It is 0 if the row disappeared after the
				// exists check, and then false is returned.
				if ( count > 0 ) {
					ret = true;
				}
			}
		}
		return ret;
	}
	
	
	public boolean delete(FtpServerInfo item) {
		boolean ret = false;
		if ( helper != null && helper.isOpen() ) {  
			// The id is written straight into the where clause. The result is true whenever the
			// helper is open, whether or not a row was removed.
			String where = "_id=" + item.getId(); 
			db.delete("TB_FTP_SERVER_INFO", where, null);
			ret = true;
		}
		return ret;
	}	
	
	
	
	/** 
	 * @param tableName
	 * @param id
	 * @return true if exist
	 */
	public boolean exists(String tableName, int id) {
		boolean ret = false;
		if ( helper != null && helper.isOpen() ) { 
			Cursor cursor = null;
			int count = 0;
			try {
				// This is a distinct query that returns only _id for the given table and id. Any
				// exception is logged and leaves count at 0, so the method then returns false.
				cursor = db.query(true, tableName, new String[] { "_id" }, "_id = ?", new String[] {String.valueOf(id) }, null, null, null, null);
				count = cursor.getCount();				
			} catch (Exception e) {
				ErrorLogger.log(e);
			} finally {
				if ( cursor != null ) {
					cursor.close();
				}
			}
			if ( count > 0 ) {
				ret = true;
			}
		}
		return ret;
	}	

	

	
	/**
	 * @return all stored servers, ordered by id
	 */
	public Vector<FtpServerInfo> findAll() {
		Vector<FtpServerInfo> ret = new Vector<FtpServerInfo>();
		if ( helper != null && helper.isOpen() ) {  
			// Ascending _id order returns servers in insertion order.
			String sql = String.format("SELECT * FROM %s ORDER BY %s asc ", "TB_FTP_SERVER_INFO", "_id");
			Cursor cursor = db.rawQuery( sql, null );
			if ( cursor != null ) {
				try {
					while ( cursor.moveToNext() ) {
						int id = cursor.getInt( cursor.getColumnIndex("_id") );
						String addr = cursor.getString(cursor.getColumnIndex("COL_ADDR")); 
						int port = cursor.getInt(cursor.getColumnIndex("COL_PORT")); 
						String name = cursor.getString(cursor.getColumnIndex("COL_NAME")); 
						String pw = cursor.getString(cursor.getColumnIndex("COL_PASSWORD")); 
						String path = cursor.getString(cursor.getColumnIndex("COL_PATH")); 
						String enc = cursor.getString(cursor.getColumnIndex("COL_ENCODING")); 
						int connMode = cursor.getInt(cursor.getColumnIndex("COL_CONNECTMODE")); 
						int sendMode = cursor.getInt(cursor.getColumnIndex("COL_SENDMODE")); 
						// Any nonzero stored value reads as anonymous.
						boolean anony = cursor.getInt(cursor.getColumnIndex("COL_ANONYMOUS")) == 0 ? false:true; 
						// A constructor failure is logged and only that row is skipped. The loop
						// carries on with the next row.
						try {
							ret.add( new FtpServerInfo(id, addr, port, name, pw, path, enc, connMode, sendMode, anony) );
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
				} catch (Exception e) {
					// A cursor error ends the loop and keeps the rows collected so far. The
					// finally block closes the cursor on both paths.
					ErrorLogger.log(e);
				} finally {
					cursor.close();
				}
			}
		}
		return ret;
	}
		
	
}
