/*
 * Stand-in for the Odnoklassniki (OK) Android SDK and OK's servers, which are not here.
 * Authorization opens a session at once and reports its token; the session is kept in the app's
 * preferences, so it outlives a restart; refreshToken reports a new token. Requests answer from a
 * small social graph, stubs/resources/ok_social_graph.json, or from the file that the system
 * property ok.graph names; without a session they answer OK's session-expired error (102).
 * Invites and notification.sendMass are recorded in the log under the tag "Odnoklassniki".
 */
package ru.ok.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

public class Odnoklassniki {

	private static final String LOG_TAG = "Odnoklassniki";
	private static final String PREF_TOKEN = "access_token";

	private final SharedPreferences session;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OkTokenRequestListener listener;

	public static Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
		return new Odnoklassniki(context);
	}

	private Odnoklassniki(Context context) {
		session = context.getSharedPreferences("ok_sdk_session", Context.MODE_PRIVATE);
	}

	public void setTokenRequestListener(OkTokenRequestListener listener) {
		this.listener = listener;
	}

	public void removeTokenRequestListener() {
		listener = null;
	}

	public void requestAuthorization(Context context, boolean useWebAuthorization, String... permissions) {
		openSession();
	}

	public void refreshToken(Context context) {
		openSession();
	}

	public boolean hasAccessToken() {
		return session.contains(PREF_TOKEN);
	}

	public String request(String method, String httpMethod) throws IOException {
		return request(method, null, httpMethod);
	}

	public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
		try {
			if (!hasAccessToken()) {
				return error(102, "PARAM_SESSION_EXPIRED : Session expired");
			}
			JSONArray friends = readGraph().getJSONArray("friends");
			if (method.equals("friends.get")) {
				return uids(friends, false).toString();
			}
			if (method.equals("friends.getAppUsers")) {
				return new JSONObject().put("uids", uids(friends, true)).toString();
			}
			if (method.equals("users.getInfo")) {
				List<String> uids = Arrays.asList(params.get("uids").split(","));
				String[] fields = params.get("fields").split(",");
				JSONArray users = new JSONArray();
				for (int i = 0; i < friends.length(); i++) {
					JSONObject friend = friends.getJSONObject(i);
					if (uids.contains(friend.getString("uid"))) {
						JSONObject user = new JSONObject();
						for (String field : fields) {
							user.putOpt(field.trim(), friend.opt(field.trim()));
						}
						users.put(user);
					}
				}
				return users.toString();
			}
			if (method.equals("notification.sendMass")) {
				Log.i(LOG_TAG, "notification.sendMass " + params);
				return new JSONObject().put("success", true).toString();
			}
			return error(3, "METHOD : Method not found: " + method);
		} catch (JSONException e) {
			throw new IOException("bad social graph", e);
		}
	}

	public void inviteFriends(Collection<String> uids, String text, String devices) throws IOException {
		if (!hasAccessToken()) {
			throw new IOException("no session");
		}
		Log.i(LOG_TAG, "inviteFriends " + uids + " devices: " + devices + " text: " + text);
	}

	private void openSession() {
		final String token = UUID.randomUUID().toString();
		session.edit().putString(PREF_TOKEN, token).commit();
		// The token comes back on the UI thread, as a server's answer would.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onSuccess(token);
				}
			}
		});
	}

	/** The friends' uids, or only those of friends who have the app. */
	private static JSONArray uids(JSONArray friends, boolean withAppOnly) throws JSONException {
		JSONArray uids = new JSONArray();
		for (int i = 0; i < friends.length(); i++) {
			JSONObject friend = friends.getJSONObject(i);
			if (!withAppOnly || friend.optBoolean("has_app")) {
				uids.put(friend.getString("uid"));
			}
		}
		return uids;
	}

	private static String error(int code, String message) throws JSONException {
		return new JSONObject().put("error_code", code).put("error_msg", message).toString();
	}

	private static JSONObject readGraph() throws IOException, JSONException {
		String path = System.getProperty("ok.graph");
		InputStream in = path != null ? new FileInputStream(path)
				: Odnoklassniki.class.getResourceAsStream("/ok_social_graph.json");
		try {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			in.close();
		}
	}
}
