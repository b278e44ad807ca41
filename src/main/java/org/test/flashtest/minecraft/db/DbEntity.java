/*
 * Base class for table rows. It fills and reads a subclass's public instance fields by reflection,
 * matching each field by name to a JSON key, a cursor column or a ContentValues key. setJson and
 * setCursor choose a getter by the field's declared type, then assign the value with the matching
 * setter. toValues goes the other way and leaves out _id. Errors are logged per field and the loop
 * moves on, except in setCursor, where a failing read ends it with false.
 */
package org.test.flashtest.minecraft.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.test.flashtest.util.ErrorLogger;

public class DbEntity
{

	/**
	 * setCursor reads _id back, but toValues never writes it, so an insert lets the table's
	 * autoincrement key choose it.
	 */
	public int		_id;

	public void setJson(JSONObject json)
	{
		Iterator<?> iterator = json.keys();
		while (iterator.hasNext())
		{
			String name = (String) iterator.next();
			Field field = null;
			Class<?> typeClass = null;
			try
			{
				// getField finds only public fields, inherited ones included. A JSON key with no
				// such field is logged and then skipped at the null-value check below.
				field = getClass().getField(name);
			}
			catch (NoSuchFieldException e)
			{
				ErrorLogger.logError(e);
			}
			Object value = null;
			if (field != null)
			{
				typeClass = field.getType();
				try
				{
					if (typeClass.equals(String.class))
					{
						value = json.getString(name);
					}
					else if (typeClass.equals(int.class))
					{
						value = json.getInt(name);
					}
					else if (typeClass.equals(long.class))
					{
						value = json.getLong(name);
					}
					else
					{
						value = json.get(name);
					}
				}
				catch (JSONException e)
				{
					ErrorLogger.logError(e);
				}
			}
			// Skips keys that have no field or whose read failed. typeClass is null only in that
			// case, so the code below never sees it null.
			if (value == null) continue;
			try
			{
				if (typeClass.equals(String.class))
				{
					field.set(this, (String) value);
				}
				else if (typeClass.equals(int.class))
				{
					// json.getInt yields an Integer that unboxes here; a failing assignment is
					// logged and that key is skipped.
					field.setInt(this, (Integer) value);
				}
				else if (typeClass.equals(long.class))
				{
					field.setLong(this, (Long) value);
				}
				else
				{
					field.set(this, value);
				}
			}
			catch (Exception e)
			{
				ErrorLogger.logError(e);
			}
		}
	}

	@SuppressLint("DefaultLocale")
	public boolean setCursor(Cursor cursor) 
	{
		for (Field field : getClass().getFields())
		{
			String fieldName = field.getName();
			Class<?> typeClass = field.getType();
			int modify = field.getModifiers();

			// public이 아니거나 static인 필드는 제외된다
			if (!Modifier.isPublic(modify) || Modifier.isStatic(modify)) continue;
			// 커서에는 해당 필드가 없을 경우 제외된다.
			int index = cursor.getColumnIndex(fieldName);
			// Columns are matched by field name, so a query that projects only some columns fills
			// only those fields and leaves the rest as they were.
			if (index == -1) continue;

			Object value = null;
			try
			{
				if (typeClass.equals(String.class))
				{
					value = cursor.getString(index);
				}
				else if (typeClass.equals(long.class))
				{
					value = cursor.getLong(index);
				}
				else if (typeClass.equals(int.class))
				{
					value = cursor.getInt(index);
				}
				else if(typeClass.equals(boolean.class))
				{
					// Only the stored value 1 becomes true; any other integer, such as 2, becomes
					// false.
					value = cursor.getInt(index) == 1 ? true : false;
				}
				else if(typeClass.equals(byte[].class))
				{
					value = cursor.getBlob(index);
				}
				else
				{
					value = cursor.getString(index);
				}
			}
			catch (Exception e)
			{
				ErrorLogger.logError(e);
				return false;
			}
			// A null string or blob read from the cursor leaves the field as it was.
			if (value == null) continue;
			try
			{
				if (typeClass.equals(String.class))
				{
					field.set(this, (String) value);
				}
				else if (typeClass.equals(long.class))
				{
					field.setLong(this, (Long) value);
				}
				else if (typeClass.equals(int.class))
				{
					field.setInt(this, (Integer) value);
				}
				else if (typeClass.equals(boolean.class))
				{
					field.setBoolean(this, (Boolean) value);
				}
				else
				{
					field.set(this, value);
				}
			}
			catch (Exception e)
			{
				ErrorLogger.logError(e);
			}
		}
		return true;
	}

	public ContentValues toValues()
	{
		ContentValues values = new ContentValues();
		for (Field field : getClass().getFields())
		{
			String fieldName = field.getName();
			// _id is left out, so an insert lets SQLite assign the key and an update does not
			// rewrite it.
			if ("_id".equals(fieldName)) continue;

			Class<?> typeClass = field.getType();
			Object value = null;
			int modify = field.getModifiers();
			// public이 아니거나 static인 필드는 제외된다
			if (!Modifier.isPublic(modify) || Modifier.isStatic(modify)) continue;
			try
			{
				value = field.get(this);
				fieldName = field.getName();
			}
			catch (Exception e)
			{
				continue;
			}

			try
			{
				if (typeClass.equals(int.class))
				{
					values.put(fieldName, (Integer) value);
				}
				else if (typeClass.equals(long.class))
				{
					values.put(fieldName, (Long) value);
				}
				else if (typeClass.equals(boolean.class))
				{
					values.put(fieldName, (Boolean) value);
				}
				else
				{
					// Every other field type goes through the String overload; a failed cast is
					// logged and that field is left out of the values.
					values.put(fieldName, (String) value);
				}
			}
			catch (Exception e)
			{
				ErrorLogger.logError(e);
				continue;
			}

		}
		return values;
	}
}
