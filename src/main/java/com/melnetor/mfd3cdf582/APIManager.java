package com.melnetor.mfd3cdf582;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station's web API. Callers run it on their own worker thread.
 */
public class APIManager {

	/**
	 * GETs the API base URL from the settings plus the given name. Returns null when the server
	 * can't be reached or the body is no JSON object.
	 */
	public static JSONObject getDataFromServer(String name) {
		try {
			URL url = new URL(ConfigSingleton.getInstance().apiUrl + name);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				InputStream input = connection.getInputStream();
				Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
				return new JSONObject(scanner.hasNext() ? scanner.next() : "");
			} finally {
				connection.disconnect();
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
