/*
 * Holds one search-result row whose public fields match the table's columns, so DbEntity's
 * reflection can move them to and from the database. isEqualFile tells whether a stored row still
 * describes a file on disk by comparing absolute path, length and modification time. The map info
 * list is kept in levelInfo as a JSON object with one array under the key levelinfo. setMapInfo
 * writes that object and toArrayOfMapInfo reads it back, dropping empty entries.
 */
package org.test.flashtest.minecraft.db;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.test.flashtest.util.StringUtils;

public class CraftModel extends DbEntity
{
	public long	     insertDate;
	public String   filePath;
	public long      fileDate;
	public long      fileSize;
	public String    levelInfo;
	public int       isMapFile;
	
	public CraftModel()
	{
	}

	public CraftModel(long insertDate, String filePath, long fileDate, long fileSize, boolean isMapFile)
	{
		this.insertDate = insertDate;
		this.filePath = filePath;
		this.fileDate = fileDate;
		this.fileSize = fileSize;
		// Kept as the int 1 or 0 to match the INTEGER column.
		this.isMapFile = isMapFile ? 1 : 0;
	}
	
	public boolean isEqualFile(File file)
	{
		return file.getAbsolutePath().equals(filePath) && file.length() == fileSize && file.lastModified() == fileDate;
	}
	
	public void setMapInfo(ArrayList<String> mapInfos) throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		for (String mapInfo : mapInfos)
		{
			jsonArray.put(mapInfo);
		}
		jsonObject.put("levelinfo", jsonArray);
		levelInfo = jsonObject.toString();
	}
	
	public ArrayList<String> toArrayOfMapInfo() throws JSONException
	{
		ArrayList<String> mapInfos = new ArrayList<String>();
		// Throws JSONException if levelInfo does not hold a JSON object.
		JSONObject jsonObject = new JSONObject(levelInfo);
		// optJSONArray returns null when the key is missing, which leaves the returned list empty.
		JSONArray jsonArray = jsonObject.optJSONArray("levelinfo");
		if (jsonArray != null && jsonArray.length() > 0)
		{
			for (int i=0; i<jsonArray.length(); i++)
			{
				String mapInfo = jsonArray.optString(i);
				if (StringUtils.isNotEmpty(mapInfo))
				{
					mapInfos.add(mapInfo);
				}
			}
		}
		return mapInfos;
	}
	
}
