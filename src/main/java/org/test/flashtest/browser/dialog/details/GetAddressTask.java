/*
 * An async task that asks a public geocoding service for the address at a latitude,longitude pair.
 * It runs the request in the background and passes a non-empty address to the callback on
 * completion. The request is skipped or its result dropped once the task is cancelled.
 */
package org.test.flashtest.browser.dialog.details;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

public class GetAddressTask extends CommonTask
{

	/**
	 * Filled with the coordinates and the device language, for example
	 * "latlng=37.5,127.0&language=en".
	 */
	private final String urlTemplate = "http://maps.googleapis.com/maps/api/geocode/json?latlng=%s&language=%s";
	private boolean cancelRequested = false;
	private String latLng;
	private TaskWithExtras<String> callback;

	@Override
	protected Object doInBackground(Object[] params)
	{
		// The generic parameters are cast so the typed background method can run.
		return runBackground((Void[])params);
	}

  @Override
  protected void onPostExecute(Object result)
	{
		deliverResult((String)result);
	}
	    
	public GetAddressTask(String latLn, TaskWithExtras<String> callback)
	{
		super();
		this.latLng = latLn;
		this.callback = callback;
	}

	protected String runBackground(Void... params)
	{
		return requestAddress(params);
	}

	public String requestAddress(Void... params)
	{
		if(isStopped())
			return null;
		
		String address = null;
		// Spaces are stripped so that, for example, "37.5, 127.0" becomes "37.5,127.0" in the
		// query.
		latLng  = latLng.replace(" ", "");
		String srcUrl = String.format(urlTemplate, latLng, Locale.getDefault().getLanguage());
		try
		{
			URL url = new URL(srcUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			BufferedReader bin = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while((line = bin.readLine()) != null)
			{
				sb.append(line + "\n");
			}
			bin.close();
			// Checked after the read so a cancelled task does not parse the response.
			if(isStopped())
				return null;
			
			JSONObject root = new JSONObject(sb.toString());
			// Only the first result's formatted_address is used. A missing or empty array gives
			// null.
			JSONArray resultArray = root.optJSONArray("results");
			if(resultArray != null && resultArray.length() > 0)
			{
				JSONObject jobj = resultArray.optJSONObject(0);
				if(jobj != null)
				{
					address = jobj.optString("formatted_address");
					if(StringUtils.isNotEmpty(address))
					{
						return address;
					}
				}
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
		// Null covers cancellation, network or parse errors, and a missing address.
		return null;
	}

	/**
	 * The callback runs only for a non-empty address. It is nulled in finally, so the result is
	 * delivered at most once and the reference is dropped.
	 */
	protected void deliverResult(String result)
	{
		super.onPostExecute(result);
		try
		{
			if(StringUtils.isNotEmpty(result))
			{
				if(callback != null)
				{
					callback.run(result);
				}
			}
		}
		finally
		{
			callback = null;
		}
	}

	private boolean isStopped()
	{
		return (cancelRequested == true || isCancelled() == true);
	}
	    
}
