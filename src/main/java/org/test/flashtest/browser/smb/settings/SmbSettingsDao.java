/*
 * Stores SMB accounts in one SQLite table through an opened SmbSettingsDbHelper, taking its
 * database handle once at construction. Every method first checks that the helper is open and
 * otherwise returns false or an empty list. The helper must therefore be opened before the DAO is
 * built and stay open while the DAO is used. save and update each choose between insert and update
 * by looking up the account id with exists.
 */
package org.test.flashtest.browser.smb.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import org.test.flashtest.browser.smb.account.SmbAccount;
import org.test.flashtest.util.ErrorLogger;

public class SmbSettingsDao {
	/**
	 * This is also the schema the open helper runs on first creation; _id is autoincrement, so
	 * stored ids start at 1.
	 */
	public static final String createTableSql = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT, %s TEXT ) ;",
			SmbSettingsDbHelper.TB_SMB_SETTING_INFO, SmbSettingsDbHelper.COL_ID, SmbSettingsDbHelper.COL_ADDRESS, SmbSettingsDbHelper.COL_USERNAME, SmbSettingsDbHelper.COL_PASSWORD);

	SmbSettingsDbHelper helper;
	SQLiteDatabase db;

	public SmbSettingsDao(SmbSettingsDbHelper dbHelper) {
		helper = dbHelper;
		db = helper.getDatabase();
	}

	public boolean save(SmbAccount smbAccount) {
		boolean returnValue = false;
		if (!helper.isOpen()) {
			return false;
		}

		// A fresh account has id -1, which matches no row, so it is inserted and given the new row
		// id. A failed insert returns -1 and leaves the id unchanged.
		if (exists(SmbSettingsDbHelper.TB_SMB_SETTING_INFO, smbAccount.getId())) {
			returnValue = update(smbAccount);
		} else {
			ContentValues cv = new ContentValues();
			cv.put(SmbSettingsDbHelper.COL_ADDRESS, smbAccount.getAddress());
			cv.put(SmbSettingsDbHelper.COL_USERNAME, smbAccount.getUserName());
			cv.put(SmbSettingsDbHelper.COL_PASSWORD, smbAccount.getPassword());
			long rowId = db.insert(SmbSettingsDbHelper.TB_SMB_SETTING_INFO, null, cv);
			if (rowId >= 0) {
				smbAccount.setId((int) rowId);
				returnValue = true;
			}
		}
		return returnValue;
	}

	public boolean update(SmbAccount smbAccount) {
		boolean returnValue = false;
		if (!helper.isOpen()) {
			return false;
		}
		// A missing row is handed to save, which inserts it; otherwise update reports true only if
		// a row actually changed.
		if (!exists(SmbSettingsDbHelper.TB_SMB_SETTING_INFO, smbAccount.getId())) {
			returnValue = save(smbAccount);
		} else {
			ContentValues cv = new ContentValues();
			cv.put(SmbSettingsDbHelper.COL_ADDRESS, smbAccount.getAddress());
			cv.put(SmbSettingsDbHelper.COL_USERNAME, smbAccount.getUserName());
			cv.put(SmbSettingsDbHelper.COL_PASSWORD, smbAccount.getPassword());
			long rowId = db.update(SmbSettingsDbHelper.TB_SMB_SETTING_INFO, cv, SmbSettingsDbHelper.COL_ID + " = ?", new String[] { String.valueOf(smbAccount.getId()) });
			if (rowId > 0) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	public boolean delete(SmbAccount smbAccount) {
		boolean returnValue = false;
		if (!helper.isOpen()) {
			return false;
		}
		// Returns true whenever the database is open, whether or not a row had that id.
		db.delete(SmbSettingsDbHelper.TB_SMB_SETTING_INFO, SmbSettingsDbHelper.COL_ID + "=" + smbAccount.getId(), null);
		returnValue = true;
		return returnValue;
	}

	public boolean exists(String tbname, int accid) {
		boolean result = false;
		Cursor cursor = null;
		int count = 0;
		if (!helper.isOpen()) {
			return false;
		}

		// A failed query leaves count at 0, so an error reads as not found.
		try {
			cursor = db.query(true, tbname, new String[] { SmbSettingsDbHelper.COL_ID }, SmbSettingsDbHelper.COL_ID + " = ?", new String[] { String.valueOf(accid) }, null, null, null, null);
			count = cursor.getCount();
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		result = (count > 0) ? true : false;
		return result;
	}

	/**
	 * Returns an empty vector, never null, when the database is closed or has no rows.
	 */
	public Vector<SmbAccount> getAll() {
		Vector<SmbAccount> smbAccountList = new Vector<SmbAccount>();
		if (!helper.isOpen()) {
			return smbAccountList;
		}

		String sql = String.format("SELECT * FROM %s ORDER BY %s asc ", SmbSettingsDbHelper.TB_SMB_SETTING_INFO, SmbSettingsDbHelper.COL_ID);
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			try {
				// Rows come in ascending id order, so accounts are listed in the order they were
				// first saved.
				while (cursor.moveToNext()) {
					int accId = cursor.getInt(cursor.getColumnIndex(SmbSettingsDbHelper.COL_ID));
					String address = cursor.getString(cursor.getColumnIndex(SmbSettingsDbHelper.COL_ADDRESS));
					String username = cursor.getString(cursor.getColumnIndex(SmbSettingsDbHelper.COL_USERNAME));
					String password = cursor.getString(cursor.getColumnIndex(SmbSettingsDbHelper.COL_PASSWORD));

					try {
						SmbAccount acc = new SmbAccount(accId, address, username, password);
						smbAccountList.add(acc);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			} finally {
				cursor.close();
			}
		}
		return smbAccountList;
	}

}
