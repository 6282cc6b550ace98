/*
 * Checks the cached singletons the session jobs depend on (UserInfo, Parameter, Alert and Server)
 * and the stored login. Each singleton is filled from backend JSON and kept in shared preferences,
 * and getInstance rebuilds it from there when no in-memory copy exists. Clearing a singleton also
 * removes its preference, as isUserInfoCached turning false shows. So the tests read the raw
 * cached string, clear, write the string back (or null the static field) and call getInstance to
 * prove the rebuild from the cache.
 */
package assist.taxiguardian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import assist.taxiguardian.android.utils.Utililities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The cached singletons and the stored login that the session jobs rest on. */
public class SessionRulesTest extends AppTestBase {

	/**
	 * Builds a login answer with a nested trip block. taxiState decides whether the trip fields
	 * reach UserInfo.
	 */
	private static JSONObject userJson(int taxiState) throws Exception {
		JSONObject json = new JSONObject().put("sessionID", "s1").put("firstName", "Ana").put("lastName", "Ruiz")
				.put("email", "ana@correo.example").put("prefixMobilePhone", "11").put("mobilePhone", "44443333")
				.put("address", "Calle 1").put("taxiState", taxiState).put("profilePicture", "http://127.0.0.1/p")
				.put("userID", 9).put("unreadCount", 2).put("lat", -34.5).put("lng", -58.4).put("latCity", -34.6).put("lngCity", -58.5);
		return json.put("trip", new JSONObject().put("tripID", 77).put("startAddress", "Florida 100").put("startLat", -34.1).put("startLng", -58.1));
	}

	@Test
	public void userInfoSurvivesSaveAndFillWithTheTripOnlyForStates2And3() throws Exception {
		// State 3 must keep the trip (id 77, start "Florida 100") and state 1 must drop it,
		// leaving 0 and null.
		for (int state : new int[]{3, 1}) {
			UserInfo.clearUserInfo(app);
			assertFalse(UserInfo.isUserInfoCached(app));
			// The instance is created before fillUserInfo, the same order the other cache tests in
			// this file use.
			UserInfo.getInstance(app);
			UserInfo.fillUserInfo(app, userJson(state));
			// drop the in-memory copy: the next getInstance reads the cache
			String cached = app.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE)
					.getString("assist.taxiguardian.android.KEY_GEO_USER_INFO", null);
			// clearUserInfo wipes the preference as well, so the saved JSON is written back by
			// hand before reading.
			UserInfo.clearUserInfo(app);
			app.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE).edit()
					.putString("assist.taxiguardian.android.KEY_GEO_USER_INFO", cached).commit();
			UserInfo user = UserInfo.getInstance(app);
			assertEquals("Ana", user.getFirstName());
			assertEquals(9, user.getUserID());
			assertEquals(2, user.getUnreadMessagesCount());
			// The user's own position and the city's position are separate locations, taken from
			// lat/lng and latCity/lngCity.
			assertEquals(-34.5, user.getCurrentLocation().getLatitude(), 1e-9);
			assertEquals(-34.6, user.getCityLocation().getLatitude(), 1e-9);
			assertEquals(state == 3 ? 77 : 0, user.getTripID());
			assertEquals(state == 3 ? "Florida 100" : null, user.getStartAddress());
		}
	}

	@Test
	public void parametersSurviveTheCacheAndOlderCachesFallBackForTheTripStateInterval() throws Exception {
		// Parameters come as a list of Key/Value pairs with string values. The getters return them
		// as numbers, for example "15000" as 15000 and "1.5" as 1.5.
		JSONArray array = new JSONArray();
		String[][] values = {{"PUBLIC_URL_TMP_IMAGES", "u1"}, {"COUNT_TO_SEND_LOCATIONS", "5"}, {"MAX_MINUTES_TO_SEND_LOCATIONS", "30"},
				{"INTERVAL_TRACKING", "15000"}, {"INTERVAL_SHOW_ALERTS", "5000"}, {"INTERVAL_CHECK_VERSION", "10"}, {"TIME_TO_SHOW_TRIP", "2"},
				{"DISTANCE_NEAR_TO_TAXI", "100"}, {"TIME_TO_SEARCH_TAXI", "30000"}, {"PUBLIC_URL_USER_PROFILE_PICTURES", "u2"},
				{"TIME_TO_GET_TRIP_STATE", "10000"}, {"TOKEN_PRICE", "1.5"}, {"TOKEN_COUNT_BY_KM", "2"}};
		for (String[] v : values) {
			array.put(new JSONObject().put("Key", v[0]).put("Value", v[1]));
		}
		Parameter.getInstance(app);
		Parameter.fillParameters(app, array);
		String cached = app.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE)
				.getString("assist.taxiguardian.android.KEY_CONFIG", null);
		Parameter.clearParameters(app);
		JSONObject older = new JSONObject(cached);
		// Removing the key makes the cache look like an older one. The trip state interval then
		// reads 30000 even though 10000 was filled.
		older.remove("timeToGetTripState");
		app.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE).edit()
				.putString("assist.taxiguardian.android.KEY_CONFIG", older.toString()).commit();
		Parameter parameter = Parameter.getInstance(app);
		assertEquals(15000, parameter.getIntervalTracking());
		assertEquals(1.5, parameter.getTokenPrice(), 1e-9);
		assertEquals("u2", parameter.getPublicURLUserProfilePicture());
		assertEquals(30000, parameter.getTimeToGetTripState());
	}

	@Test
	public void alertsAndServerAreStoredAndCleared() throws Exception {
		Alert.getInstance(app);
		Alert.fillAlerts(app, new JSONArray().put(new JSONObject().put("alertID", 3).put("alertName", "Robo").put("image", "ic_alert")));
		Alert.clearAlerts(app);
		// After clearAlerts, getInstance gives an empty list.
		assertEquals(0, Alert.getInstance(app).size());
		Alert.fillAlerts(app, new JSONArray().put(new JSONObject().put("alertID", 3).put("alertName", "Robo").put("image", "ic_alert")));
		// a fresh list reads back what was saved
		java.lang.reflect.Field list = Alert.class.getDeclaredField("instance");
		list.setAccessible(true);
		list.set(null, null);
		assertEquals("Robo", Alert.getInstance(app).get(0).getAlertName());
		assertEquals(3, Alert.getInstance(app).get(0).getAlertID());

		String base = backend.baseUrl();
		Server.clearServer(app);
		// With the server cleared, the current server is an empty string, not null.
		assertEquals("", Server.getInstance(app).getCurrentServer());
		Server.fillServers(app, new JSONArray().put(new JSONObject().put("url", base)));
		java.lang.reflect.Field server = Server.class.getDeclaredField("instance");
		server.setAccessible(true);
		server.set(null, null);
		// Filled with one URL, the rebuilt Server uses that URL as its current server.
		assertEquals(base, Server.getInstance(app).getCurrentServer());
	}

	@Test
	public void storedLoginIsEmptyUntilSomethingIsRemembered() throws Exception {
		// With nothing stored, getUserLogin returns an empty JSONObject instead of null.
		assertEquals(0, Utililities.getUserLogin(app).length());
		UserInfo.storeUserLogin(app, "11", "55551234", "clave123", "12", true);
		JSONObject login = Utililities.getUserLogin(app);
		assertEquals("55551234", login.getString("mobile"));
		// The car id stored as "12" reads back as the int 12, since JSONObject.getInt converts
		// numeric strings.
		assertEquals(12, login.getInt("carID"));
		assertTrue(login.getBoolean("rememberInfo"));
		// CleanStoreUserLogin empties the stored login again.
		UserInfo.CleanStoreUserLogin(app);
		assertEquals(0, Utililities.getUserLogin(app).length());
	}
}
