package com.pritalix.jsonparser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Downloads the JSON array at the URL and returns its elements as a list of JSONObject.
 */
public class JSONParser {

	public static List parse(final String url) throws IOException, JSONException {
		InputStream jsonStream = new URL(url).openConnection().getInputStream();
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(IOUtils.toString(jsonStream, "UTF-8"));
		} finally {
			jsonStream.close();
		}
		List parsedObjects = new ArrayList();
		for (int i = 0; i < jsonArray.length(); i++) {
			parsedObjects.add(jsonArray.getJSONObject(i));
		}
		return parsedObjects;
	}
}
