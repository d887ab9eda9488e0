/*
 * Builds request paths for the experiment REST service from the app name stored in Arise and sends
 * them through one shared asynchronous HTTP client, handing each reply to the caller's handler.
 * The JSON content type and auth key headers are added once, when the class loads, so
 * Arise.initialize must have stored the key before any method here is first called. Registration
 * uses PUT, experiment data uses GET, and events use POST with a JSON body.
 */
package io.arise;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

class RestClient {
	private static final String TAG = "RESTCLIENT";
	/**
	 * The base URL can be replaced through the arise.baseUrl system property, and relative paths
	 * are appended to it directly, so it must end with a slash.
	 */
	private static final String BASE_URL = System.getProperty("arise.baseUrl", "https://api.beta.experiments.example/v2/apps/");
	private static AsyncHttpClient client = new AsyncHttpClient();

	enum EventType { VIEW, CONVERSION }
	
	static {
		client.addHeader("Content-Type", "application/json");
        client.addHeader("User-Auth-Key", Arise.getAuthKey());
	}
	
	/**
	 * Registers a device using the Arise REST API
	 * @param deviceId The device uuid
	 * @param responseHandler The handler called with the response
	 */
	static void registerDevice (String deviceId, AsyncHttpResponseHandler responseHandler) {
		String url = Arise.getAppName() + "/devices/" + deviceId;
		
	    // The PUT carries no body, and the device id travels only in the path: app "demo" and id
	    // "abc" give BASE_URL + "demo/devices/abc".
	    client.put(Arise.getContext(), getAbsoluteUrl(url), null, null, null, responseHandler);
	}
	

	/**
	 * Fetches the experiment data assigned to a device
	 * @param deviceId The device uuid
	 * @param responseHandler The handler called with the response
	 */
	static void getProjectData(String deviceId, AsyncHttpResponseHandler responseHandler) {
		String url = Arise.getAppName() + "/tags/device/" + deviceId;
	    client.get(Arise.getContext(), getAbsoluteUrl(url), null, null, responseHandler);
	}

	static void postEvent(String deviceId, Long timeStamp, EventType event, String tagName, AsyncHttpResponseHandler responseHandler) { 
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(Arise.getAppName() + "/tags/");
		urlBuilder.append(tagName);
		
		if(event == EventType.VIEW) {
			urlBuilder.append("/view");
		} else if (event == EventType.CONVERSION) {
			urlBuilder.append("/conversion");
		} 

		String url = urlBuilder.toString();
		
	    JSONObject jsonObj = new JSONObject();
        // If building the body fails, the error is logged and no request is sent, so the caller's
        // handler is never called.
        try {
            jsonObj.put("device_id", deviceId);
            jsonObj.put("timestamp", timeStamp);
        
	    StringEntity httpEntity = new StringEntity(jsonObj.toString(), "UTF-8");
        Header h = null;
        httpEntity.setContentType(h);
        
	    client.post(Arise.getContext(), getAbsoluteUrl(url), httpEntity, null, responseHandler);
        } catch (JSONException e) {
        	Log.e(TAG, "Error while creating the post view json object:" 
			+ e.getMessage()); 
        } catch (UnsupportedEncodingException e) { 
        	Log.e(TAG, "Could not encode the url to UTF-8" 
        			+ e.getMessage());
		}
	}

	
	private static String getAbsoluteUrl(String relativeUrl) {
	    return BASE_URL + relativeUrl;
	}
}
