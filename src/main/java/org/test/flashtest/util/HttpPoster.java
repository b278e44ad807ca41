/*
 * Sends a form-encoded POST and returns the response body as one string. post opens the
 * connection, applies the caller's headers and 30-second timeouts, and writes the body built by
 * encodeParams as UTF-8. It reads the reply only on status 200. Errors are logged, not thrown.
 */
package org.test.flashtest.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpPoster {

	public String post(String targetUrl, Map<String, String> params, Map<String, String> headers) {
		HttpURLConnection connection = null;
		// Callers get "" both for any failure and for a non-200 status, so an empty reply cannot
		// be told apart from an error.
		String response = "";
		try {
			URL url = new URL(targetUrl);
			connection = (HttpURLConnection) url.openConnection();
			response = "";
			connection.setReadTimeout(30000);
			connection.setConnectTimeout(30000);

			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					connection.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);

			OutputStream os = connection.getOutputStream();
			BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			osw.write(encodeParams(params));
			osw.flush();
			osw.close();
			os.close();

			// read
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = connection.getInputStream();
				BufferedReader isr = new BufferedReader(new InputStreamReader(is));
				response = "";
				String line = null;
				// readLine strips line breaks, so a multi-line body comes back with its lines
				// joined directly.
				while ((line = isr.readLine()) != null) {
					response += line;
				}
				is.close();
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return response;
	}

	/**
	 * Joins pairs as key=value with "&", URL-encoding both in UTF-8; for example {q: "a b"} gives
	 * "q=a+b". A null map or value throws here, and post then returns "".
	 */
	private String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder ret = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (first)
				first = false;
			else
				ret.append("&");

			ret.append(URLEncoder.encode(e.getKey(), "UTF-8"));
			ret.append("=");
			ret.append(URLEncoder.encode(e.getValue(), "UTF-8"));

		}
		return ret.toString();
	}
}
