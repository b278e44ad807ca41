/*
 * Reads and writes rows of the craft search-result table through the SQLiteDatabase taken from a
 * DbManager when the DAO is built. Rows are converted to and from CraftModel by its reflective
 * toValues and setCursor. Insert works as an upsert: Exist looks the row up by _id or file path
 * and writes the found _id back into the model, so Update can target it. Most methods return
 * false, nothing or an empty list when the manager is absent or closed. GetTotalCount and Get skip
 * that check and use the stored database directly.
 */
package org.test.flashtest.minecraft.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.util.ErrorLogger;

public class CraftDao
{
	public static final String	DB_TABLE_NAME		= "TB_CRAFT_SEARCH_RESULT";

	public static final String	DB_FIELD_ID			= "_id";
	public static final String	DB_FIELD_INSERTDATE	= "insertDate";
	public static final String	DB_FIELD_FILEPATH	= "filePath";
	public static final String	DB_FIELD_FILEDATE	= "fileDate";
	public static final String	DB_FIELD_FILESIZE	= "fileSize";
	public static final String	DB_FIELD_LEVELINFO	= "levelInfo";
	public static final String	DB_FIELD_ISMAPFILE	= "isMapFile";
	
	/**
	 * Column names must equal CraftModel's public field names, because toValues and setCursor map
	 * fields to columns by name.
	 */
	public static final String	DB_CREATE_TABLE		= String.format("CREATE TABLE %s (" +
																		"%s integer not null primary key autoincrement,  " +
																			"%s INTEGER, %s TEXT, %s INTEGER, %s INTEGER, " +  
																			" %s TEXT, %s INTEGER " +
																			") ;", 
																			DB_TABLE_NAME, 
																			DB_FIELD_ID, DB_FIELD_INSERTDATE, 
																			DB_FIELD_FILEPATH, DB_FIELD_FILEDATE, DB_FIELD_FILESIZE, 
																			DB_FIELD_LEVELINFO, DB_FIELD_ISMAPFILE 
																			);

	SQLiteDatabase	database = null;
	DbManager dbManager = null;

	public CraftDao(DbManager dbManager)
	{
		this.dbManager = dbManager;
		if (dbManager != null)
		{
			// The handle is captured once here, so the manager must already be opened with OpenDB.
			// The IsOpen checks in later methods test the manager's current handle, not this
			// stored one.
			database = dbManager.GetDB();
		}
	}
	
	public boolean Insert(CraftModel model)
	{
		if (dbManager == null || !dbManager.IsOpen()) return false;
		// Exist fills model._id from a path match, so Update then writes over that row instead of
		// adding a second row with the same path.
		if (Exist(model))
		{
			return Update(model);
		}
		// SQLiteDatabase.insert returns -1 on failure, which the check below turns into false.
		long insertId = database.insert(DB_TABLE_NAME, null, model.toValues());
		if (insertId < 0)
		{
			return false;
		}
		return true;
	}

	public boolean Update(CraftModel model)
	{
		if (dbManager == null || !dbManager.IsOpen()) return false;
		String[] whereParams = new String[] { String.valueOf(model._id) };
		long updateCount = -1;
		try
		{
			updateCount = database.update(DB_TABLE_NAME, model.toValues(), DB_FIELD_ID + " = ?", whereParams);
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
		}
		// Returns false when no row has this _id, and also when the update threw and was logged.
		return updateCount > 0 ? true : false;
	}

	public boolean Delete(CraftModel model)
	{
		if (dbManager == null || !dbManager.IsOpen()) return false;
		// Returns true once the manager is open, whether or not any row matched the id.
		database.delete(DB_TABLE_NAME, DB_FIELD_ID + "=" + model._id, null);
		return true;
	}

	public void DeleteAll()
	{
		if (dbManager == null || !dbManager.IsOpen()) return ;
		database.delete(DB_TABLE_NAME, null, null);
	}

	// 초과된 레코드는 삭제한다.
	public void DeleteForOverSize(int maxCount)
	{
		if (dbManager == null || !dbManager.IsOpen()) return;
		int rowCount = GetTotalCount();
		if (rowCount > maxCount)
		{
			StringBuffer sql = new StringBuffer();
			// With 105 rows and maxCount 100, limitCount is 5, so the subquery selects the 5 rows
			// with the smallest insertDate and those are deleted.
			int limitCount = rowCount - maxCount;
			sql.append(String.format("DELETE FROM %s WHERE %s IN ( SELECT %s FROM %s ORDER BY %s ASC ", DB_TABLE_NAME, DB_FIELD_ID, DB_FIELD_ID, DB_TABLE_NAME, DB_FIELD_INSERTDATE));
			sql.append(" LIMIT " + limitCount + ");");
			database.execSQL(sql.toString());
		}		
	}
	
	public boolean Exist(CraftModel model)
	{
		if (dbManager == null || !dbManager.IsOpen()) return false;
		Cursor cursor = null;
		int rowCount = 0;
		try
		{
			// A positive _id means the model already came from the table; otherwise the file path
			// is the lookup key.
			if (model._id > 0)
			{
				cursor = database.query(true, DB_TABLE_NAME, new String[] { DB_FIELD_ID }, DB_FIELD_ID + " = ?", new String[] { String.valueOf(model._id) }, null, null, null, null);
			}
			else
			{
				cursor = database.query(true, DB_TABLE_NAME, new String[] { DB_FIELD_ID }, DB_FIELD_FILEPATH +" = ?", new String[] { model.filePath }, null, null, null, null);
			}
			rowCount = cursor.getCount();
			if (rowCount > 0)
			{
				if (cursor.moveToFirst())
				{
					// When several rows share a path, the first row the cursor returns supplies
					// the _id.
					model._id = cursor.getInt(cursor.getColumnIndexOrThrow(DB_FIELD_ID));
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return rowCount > 0 ? true : false;
	}

	public int GetTotalCount()
	{
		Cursor cursor = null;
		int count = 0;
		try
		{
			// Counts by querying every row into a cursor; if the query fails, the count stays 0.
			cursor = database.query(DB_TABLE_NAME, null, null, null, null, null, null, null);
			count = cursor.getCount();
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return count;
	}


	public List<CraftModel> GetList()
	{
		List<CraftModel> list = new ArrayList<CraftModel>();
		if (dbManager == null || !dbManager.IsOpen()) return list;
		Cursor cursor = null;
		try
		{
			cursor = database.query(DB_TABLE_NAME, null, null, null, null, null, null, null);
			while (cursor.moveToNext())
			{
				CraftModel model = new CraftModel();
				// setCursor fills each model from the current row's columns, matching them by
				// field name.
				model.setCursor(cursor);
				list.add(model);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return list;
	}
	
	public CraftModel Get(CraftModel model)
	{
		CraftModel retModel = null;
		Cursor cursor = null;
		// A row matches only if path, modification time and size are all unchanged, so a modified
		// file gets null. A failed query also returns null.
		String whereClause = DB_FIELD_FILEPATH + " = ? AND " + DB_FIELD_FILEDATE + " = ? AND " + DB_FIELD_FILESIZE + " = ?";
		String[] whereArgs = new String[3];
		whereArgs[0] = model.filePath;
		whereArgs[1] = String.valueOf(model.fileDate);
		whereArgs[2] = String.valueOf(model.fileSize);
		try
		{
			cursor = database.query(DB_TABLE_NAME, null, whereClause, whereArgs, null, null, null, null);
			if (cursor.moveToFirst())
			{
				retModel = new CraftModel();
				retModel.setCursor(cursor);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return retModel;
	}

}
