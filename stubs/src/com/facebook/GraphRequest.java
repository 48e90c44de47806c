// Stand-in for the Facebook SDK (sign-in service): GraphRequest /me. It answers on the main looper
// with the requested fields of the token's profile, or null once the token is no longer current.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(me(), new GraphResponse());
			}
		});
	}

	private JSONObject me() {
		if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
			return null;
		}
		JSONObject me = new JSONObject();
		try {
			for (String field : parameters.getString("fields", "id,name").split(",")) {
				field = field.trim();
				if (accessToken.profile.has(field)) {
					me.put(field, accessToken.profile.get(field));
				}
			}
		} catch (JSONException e) {
			return null;
		}
		return me;
	}
}
