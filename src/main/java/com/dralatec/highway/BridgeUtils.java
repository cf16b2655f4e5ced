package com.dralatec.highway;

import android.os.AsyncTask;

import com.dralatec.highway.network.ConnectivityChecker;
import com.dralatec.highway.network.HttpRequestSender;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is exclusively meant to be used by Dralatec's native code bridges, in order to
 * connect them with Grow's infrastructure.
 *
 */
public class BridgeUtils {

	/**
	 * @return true iff Grow has already initialized and is ready to be used.
	 */
	public static boolean ghis() {
		return HighwayCore.getCoreInstance().isInitialized();
	}

	/**
	 * Sends an event to Grow's infrastructure.
	 *
	 * @param name the event's name.
	 * @param extra the event's extra information.
	 */
	public static void ghs(String name, JSONObject extra) {
		HighwayCore.getCoreInstance().sendEvent(name, extra);
	}

	/**
	 * @return the social UID.
	 */
	public static String ghsu() {
		return HighwayCore.getCoreInstance().getSocialUid();
	}

	/**
	 * @return Grow's current UID type.
	 */
	public static HighwayUidType ghut() {
		return HighwayCore.getCoreInstance().getUidType();
	}

	/**
	 * Executes a task on an ASync level.
	 *
	 * @param task the task to execute.
	 * @param params the task's params.
	 */
	public static void hua(AsyncTask<Object, Object, Object> task, Object... params) {
		HighwayUtils.executeTask(task, params);
	}

	/**
	 * Builds a default JSON.
	 *
	 * @return a default JSON.
	 * @throws org.json.JSONException
	 */
	public static JSONObject hug() throws JSONException {
		return HighwayUtils.buildDefaultRequest();
	}

	/**
	 * Builds a JSON with some data.
	 *
	 * @throws JSONException
	 * @see com.dralatec.highway.HighwayUtils.buildRequestForUid
	 */
	public static JSONObject hug(String uid) throws JSONException {
		return HighwayUtils.buildRequestForUid(uid);
	}

	/**
	 * Posts an ASync request to the Highway server, leveraging Grow's infrastructure.
	 *
	 * @param apiName rest API to access.
	 * @param handler handler of the ASync response.
	 */
	public static void hup(String apiName, ICustomRequestHandler handler) {
		HighwayUtils.postCustomRequest(apiName, handler);
	}

	/**
	 * Posts an ASync request to the Highway server, leveraging Grow's infrastructure.
	 *
	 * @param apiName rest API to access.
	 * @param uid the UID for calling.
	 * @param handler handler of the ASync response.
	 */
	public static void hup(String apiName, String uid, ICustomRequestHandler handler) {
		HighwayUtils.postCustomRequestForUid(apiName, uid, handler);
	}

	/**
	 * @return the connectivity state.
	 */
	public static boolean nsi() {
		return ConnectivityChecker.isNetworkAvailable();
	}

	/**
	 * Reads a response from an HTTP request.
	 *
	 * @param response HTTP response.
	 * @return response content.
	 */
	public static String nug(HttpResponse response){
		return HttpRequestSender.readResponseBody(response);
	}

	/**
	 * Sends an HTTP Request, posting some JSON data to the server. This method is synchronous.
	 *
	 * @param contentData JSON data to post.
	 * @param url server URL
	 * @return HTTP response.
	 * @throws Exception
	 */
	public static HttpResponse nup(JSONObject contentData, String url) throws Exception {
		return HttpRequestSender.postJson(contentData, url);
	}
	
}
