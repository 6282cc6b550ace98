/*
 * Keeps one process-wide Server holding the current backend URL and mirrors it to shared
 * preferences. getInstance creates the instance lazily and loads the cached JSON into it. The
 * public fillServers taking an array overwrites the URL from a login response and saves it.
 * clearServer drops both the cache entry and the instance, so the next getInstance starts over.
 * The fill methods write only into an existing instance, so getInstance must run before them.
 */
package assist.taxiguardian.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend the app talks to: the base URL that WcfClient puts before
 * "swcfondaverde/services/mobile.svc". Cached in shared preferences as JSON under KEY_CONFIG.
 */
public class Server {
	private String currentServer = "";

	private static Server instance = null;
	private static String KEY_CONFIG = "assist.taxiguardian.android.KEY_SERVER";

	/**
	 * Only creation is guarded by the lock. If the cached JSON cannot be parsed, the exception is
	 * printed and the instance is still returned, with currentServer left as the empty string.
	 */
	public synchronized static Server getInstance(Context appContext) {
		if (Server.instance == null) {
			Server.instance = new Server();
			try {
				fillServers(appContext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return Server.instance;
	}

	/**
	 * Fills the instance from the cached JSON; false when nothing is cached.
	 */
	public static boolean fillServers(Context appContext) throws JSONException {
		SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		String strJson = prefs.getString(KEY_CONFIG, null);
		if (strJson != null) {
			Log.i("Server", "fillServers json found: " + strJson);
			// saveInstance is false here because the data was just read from the cache, so there
			// is nothing new to write back.
			fillServers(appContext, new JSONObject(strJson).getJSONArray("servers"), false);
			return true;
		}
		Log.i("Server", "fillServers json not found");
		return false;
	}

	/**
	 * Applies the server's array of {"url": ...} entries, the first being the current one, and
	 * then persists the result.
	 */
	public static void fillServers(Context appContext, JSONArray jsonServers) throws JSONException {
		fillServers(appContext, jsonServers, true);
	}

	private static void fillServers(Context appContext, JSONArray jsonServers, boolean saveInstance) throws JSONException {
		// An empty array leaves the URL unchanged and saves nothing. Only the first entry is used,
		// so [{"url":"a"},{"url":"b"}] sets "a".
		if (Server.instance != null && jsonServers.length() > 0) {
			Server.instance.currentServer = jsonServers.getJSONObject(0).getString("url");
			if (saveInstance) {
				Server.saveInstance(appContext);
			}
		}
	}

	public static void clearServer(Context appContext) {
		SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Putting a null string removes the key, so a later fillServers(Context) finds nothing and
		// returns false.
		prefsEditor.putString(KEY_CONFIG, null);
		prefsEditor.commit();

		// With the instance gone, the next getInstance builds a new one whose URL stays empty
		// until a login response fills it.
		Server.instance = null;
		Log.i("Server", "clearServer");
	}

	public static void saveInstance(Context appContext) throws JSONException {
		if (Server.instance != null) {
			// Writes the same {"servers":[{"url":...}]} shape that fillServers(Context) reads
			// back, holding only the current server.
			JSONObject server = new JSONObject();
			server.put("url", Server.instance.currentServer);
			JSONObject jsonServers = new JSONObject();
			jsonServers.put("servers", new JSONArray().put(server));

			SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString(KEY_CONFIG, jsonServers.toString());
			prefsEditor.commit();

			Log.i("Server", "saveServers");
		}
	}

	public String getCurrentServer() {
		return currentServer;
	}
}
