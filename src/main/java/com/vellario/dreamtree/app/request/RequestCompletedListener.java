/*
 * Callback pair that receives a JSON object on success or on failure.
 */
package com.vellario.dreamtree.app.request;

import org.json.JSONObject;

public interface RequestCompletedListener {
	public void onSucceed(JSONObject val);
	public void onFail(JSONObject val);
}
