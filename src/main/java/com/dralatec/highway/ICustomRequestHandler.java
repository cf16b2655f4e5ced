package com.dralatec.highway;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the basic callback interface for Grow's RESTful requests handling.
 */
public interface ICustomRequestHandler {
	/**
	 * Designated method for building the RESTful request JSON before it's sent.
	 * This is where the JSON can be manipulated if necessary.
	 * @param json request JSON.
	 * @throws JSONException
	 */
	void addCustomJSONData(JSONObject json) throws JSONException;

	/**
	 * Designated method for handling a failed request.
	 * @param failMsg failure message.
	 * @param httpResponse HTTP response.
	 */
	void onFail(String failMsg, HttpResponse httpResponse);

	/**
	 * Designated method for handling a successful request.
	 * @param httpResponseJson HTTP response data.
	 */
	void onSuccess(JSONObject httpResponseJson);
}
