/*
 * Opens and closes one SQLite database file through a private SQLiteOpenHelper and hands the open
 * handle to DAOs such as CraftDao. OpenDB returns this on success and null on failure, and it
 * clears the fields so that IsOpen reports false. Calling it again while open keeps the existing
 * handle. The helper creates the search-result table on first use, and on any version change it
 * drops and recreates the table, discarding stored rows.
 */
package org.test.flashtest.minecraft.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbManager
{
	private final String		DB_FILE_NAME = "CraftDbCtrl.db";
	private final int			DB_VERSION = 1;
	private Context m_ParentContext = null;
	private SqliteHelper		m_DBHelper	= null;
	private SQLiteDatabase	m_DB		= null;

	public DbManager(Context context)
	{
		m_ParentContext = context;
	}

	public boolean IsOpen()
	{
		// All three conditions must hold; OpenDB and CloseDB set and clear the helper and the
		// handle together.
		return (m_DBHelper != null) && (m_DB != null) && m_DB.isOpen();
	}

	public DbManager OpenDB()
	{
		if (m_ParentContext == null) return null;
		try
		{
			if (!IsOpen())
			{
				m_DBHelper = new SqliteHelper(m_ParentContext);
				// getWritableDatabase creates the file and runs onCreate the first time it is
				// called.
				m_DB = m_DBHelper.getWritableDatabase();
				if (m_DB == null)
				{
					m_DBHelper = null;
					return null;
				}
				if (!m_DB.isOpen())
				{
					m_DBHelper = null;
					m_DB = null;
					return null;
				}
			}
		}
		catch (SQLException e)
		{
			// An SQLException while opening leaves the manager closed, so DAO methods that check
			// IsOpen return false or nothing.
			m_DBHelper = null;
			m_DB = null;
			return null;
		}
		return this;
	}

	public void CloseDB()
	{
		if (IsOpen())
		{
			m_DBHelper.close();
			m_DBHelper = null;
			m_DB.close();
			m_DB = null;
		}
	}

	/**
	 * Returns null until OpenDB succeeds, and again after CloseDB.
	 */
	public SQLiteDatabase GetDB() { return m_DB;	}

	private class SqliteHelper extends SQLiteOpenHelper
	{

		public SqliteHelper(Context context)
		{
			super(context, DB_FILE_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CraftDao.DB_CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Any change of DB_VERSION therefore deletes every saved search result.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", CraftDao.DB_TABLE_NAME));
			onCreate(db);
		}

	}
}
