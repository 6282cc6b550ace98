/*
 * Holds one process-wide set of app settings (URLs, counts, intervals, distances and token
 * pricing). The settings arrive from the server as a key/value JSON array and are cached in
 * private shared preferences as a flat JSON object. getInstance creates the singleton once and
 * fills it from the cache, while the public JSONArray fillParameters overwrites it from server
 * data and then saveInstance writes it back. Both fill paths act only on an existing instance, so
 * getInstance must run before them. clearParameters removes the cache and drops the instance, so
 * the next getInstance starts over.
 */
package assist.taxiguardian.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parameter {
	private String publicURLTmpImages;
	private int countToSendLocations;
	private int maxMinutesToSendLocations;
	private int intervalTracking;
	private int intervalShowAlerts;
	private int distanceNearToTaxi;
	private int timeToShowTrip;
	private int timeToSearchTaxi;
	private int intervalCheckVersion;
	private String publicURLUserProfilePicture;
	private int timeToGetTripState;
	private double tokenPrice;
	private int tokenCountByKM;

	/**
	 * Shared singleton that every static fill and save method reads or writes; each of those
	 * methods does nothing while it is null.
	 */
	private static Parameter instance = null;
	/**
	 * Shared-preferences key under which saveInstance stores the flat JSON object and from which
	 * the cached-load path reads it back.
	 */
	private static String KEY_CONFIG = "assist.taxiguardian.android.KEY_CONFIG";

	public Parameter() {
		super();
	}

	/**
	 * Synchronized so concurrent first calls build a single instance. When nothing is cached, the
	 * fields stay at Java defaults (0, 0.0, null). A JSONException from malformed cached data is
	 * only printed, so the instance may hold part of the cached values. Later calls return the
	 * same object without reloading.
	 */
	public synchronized static Parameter getInstance(Context appContext) {
		if (Parameter.instance == null) {
			Parameter.instance = new Parameter();
			try {
				fillParameters(appContext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return Parameter.instance;
	}

	/**
	 * fill parameters instance, return true if loaded properly, and false if fail loading parameters.
	 * */
	public static boolean fillParameters(Context appContext) throws JSONException {

		// Returns false only when no cached string exists; a cached object missing any required
		// key throws JSONException to the caller after some setters have already run.
		boolean isLoaded = false;
		// get cached parameters from shared preference
		SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		String strJson = prefs.getString(KEY_CONFIG, null);

		if (strJson != null) {

			Log.i("Parameters", "fillParameters json found: " + strJson);
			JSONObject jsonUserData = new JSONObject(strJson);
			// Passes false because the values came from the cache itself, so writing them back
			// would only repeat the stored string.
			Parameter.fillParameters(appContext, jsonUserData, false);
			isLoaded = true;
		} else {
			Log.i("Parameters", "fillParameters json not found");
		}

		return isLoaded;
	}

	/**
	 * Server entry point: each array element carries "Key" and "Value" strings, and the result is
	 * persisted once the fields are set.
	 */
	@SuppressWarnings("unchecked")
	public static void fillParameters(Context appContext, JSONArray jsonUserData) throws JSONException {
		Parameter.fillParameters(appContext, jsonUserData, true);
	}

	@SuppressWarnings("unchecked")
	private static void fillParameters(Context appContext, JSONArray jsonUserData, boolean saveInstance) throws JSONException {

		if (Parameter.instance != null) {

			// Flattening into a map lets each setting be looked up by name regardless of array
			// order; if a key appears twice, the later element wins.
			HashMap<String, String> hmParams = new HashMap<String, String>();
			for (int i = 0; i < jsonUserData.length(); i++) {
				hmParams.put(jsonUserData.getJSONObject(i).getString("Key"), jsonUserData.getJSONObject(i).getString("Value"));
			}
			
			// String.valueOf on a missing key gives the text "null". Integer.parseInt and
			// Double.parseDouble on a missing or non-numeric value throw NumberFormatException,
			// which is not a JSONException and propagates to the caller.
			Parameter.instance.setPublicURLTmpImages(String.valueOf(hmParams.get("PUBLIC_URL_TMP_IMAGES")));
			// Server keys are upper snake case, e.g. an element with Key "COUNT_TO_SEND_LOCATIONS"
			// and Value "20" sets countToSendLocations to 20.
			Parameter.instance.setCountToSendLocations(Integer.parseInt(hmParams.get("COUNT_TO_SEND_LOCATIONS")));
			Parameter.instance.setMaxMinutesToSendLocations(Integer.parseInt(hmParams.get("MAX_MINUTES_TO_SEND_LOCATIONS")));
			Parameter.instance.setIntervalTracking(Integer.parseInt(hmParams.get("INTERVAL_TRACKING")));
			Parameter.instance.setIntervalShowAlerts(Integer.parseInt(hmParams.get("INTERVAL_SHOW_ALERTS")));
			Parameter.instance.setIntervalCheckVersion(Integer.parseInt(hmParams.get("INTERVAL_CHECK_VERSION")));
			Parameter.instance.setTimeToShowTrip(Integer.parseInt(hmParams.get("TIME_TO_SHOW_TRIP")));
			Parameter.instance.setDistanceNearToTaxi(Integer.parseInt(hmParams.get("DISTANCE_NEAR_TO_TAXI")));
			Parameter.instance.setTimeToSearchTaxi(Integer.parseInt(hmParams.get("TIME_TO_SEARCH_TAXI")));
			Parameter.instance.setPublicURLUserProfilePicture(String.valueOf(hmParams.get("PUBLIC_URL_USER_PROFILE_PICTURES")));
			Parameter.instance.setTimeToGetTripState(Integer.parseInt(hmParams.get("TIME_TO_GET_TRIP_STATE")));
			Parameter.instance.setTokenPrice(Double.parseDouble(hmParams.get("TOKEN_PRICE")));
			Parameter.instance.setTokenCountByKM(Integer.parseInt(hmParams.get("TOKEN_COUNT_BY_KM")));

			// Saving happens only after every setter succeeds. A parse failure therefore leaves
			// the cache untouched, while the in-memory instance keeps whatever was set before the
			// failure.
			if(saveInstance){	
				// save updated instance to shared preference
				
				Parameter.saveInstance(appContext);
			}
		}
	}

	/**
	 * Reads the camelCase keys that saveInstance writes, so both methods must keep the same key
	 * names; any missing required key throws JSONException.
	 */
	private static void fillParameters(Context appContext, JSONObject jsonUserData, boolean saveInstance) throws JSONException {

		if (Parameter.instance != null) {

			Parameter.instance.setPublicURLTmpImages(jsonUserData.getString("publicURLTmpImages"));
			Parameter.instance.setCountToSendLocations(jsonUserData.getInt("countToSendLocations"));
			Parameter.instance.setMaxMinutesToSendLocations(jsonUserData.getInt("maxMinutesToSendLocations"));
			Parameter.instance.setIntervalTracking(jsonUserData.getInt("intervalTracking"));
			Parameter.instance.setIntervalShowAlerts(jsonUserData.getInt("intervalShowAlerts"));
			Parameter.instance.setIntervalCheckVersion(jsonUserData.getInt("intervalCheckVersion"));
			Parameter.instance.setTimeToShowTrip(jsonUserData.getInt("timeToShowTrip"));
			Parameter.instance.setDistanceNearToTaxi(jsonUserData.getInt("distanceNearToTaxi"));
			// timeToSearchTaxi is also the fallback for timeToGetTripState below. Its getInt runs
			// before optInt, so the key is required either way. Cached data with timeToSearchTaxi
			// 30 and no timeToGetTripState sets both fields to 30.
			Parameter.instance.setTimeToSearchTaxi(jsonUserData.getInt("timeToSearchTaxi"));
			Parameter.instance.setPublicURLUserProfilePicture(jsonUserData.getString("publicURLUserProfilePicture"));
			// older cached data has no own key for this value
			Parameter.instance.setTimeToGetTripState(jsonUserData.optInt("timeToGetTripState", jsonUserData.getInt("timeToSearchTaxi")));
			Parameter.instance.setTokenPrice(jsonUserData.getDouble("tokenPrice"));
			Parameter.instance.setTokenCountByKM(jsonUserData.getInt("tokenCountByKM"));
			
			if(saveInstance){
				// save updated instance to shared preference
				Parameter.saveInstance(appContext);
			}
		}
	}

	/**
	 * Removes the cache and the singleton together, so the next getInstance builds a fresh object
	 * with default values.
	 */
	public static void clearParameters(Context appContext) {

		SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Putting null through the editor removes the key, so isParametersCached returns false
		// afterwards.
		prefsEditor.putString(KEY_CONFIG, null);
		prefsEditor.commit();

		Parameter.instance = null;
		Log.i("Parameter", "clearParameters");
	}

	/**
	 * Checks only that the key exists, not that the stored JSON parses or holds every field.
	 */
	public static boolean isParametersCached(Context appContext) {
		
		SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		String strJson = prefs.getString(KEY_CONFIG, null);

		return strJson != null;
	}

	/**
	 * Serializes every field under the camelCase names read by the private JSONObject fill; commit
	 * writes synchronously. Does nothing when there is no instance.
	 */
	public static void saveInstance(Context appContext) throws JSONException {
		if (Parameter.instance != null) {	
			
			JSONObject jsonUserData = new JSONObject();
			jsonUserData.put("publicURLTmpImages", Parameter.instance.publicURLTmpImages);
			jsonUserData.put("countToSendLocations", Parameter.instance.countToSendLocations);
			jsonUserData.put("maxMinutesToSendLocations", Parameter.instance.maxMinutesToSendLocations);
			jsonUserData.put("intervalTracking", Parameter.instance.intervalTracking);
			jsonUserData.put("intervalShowAlerts", Parameter.instance.intervalShowAlerts);
			jsonUserData.put("intervalCheckVersion", Parameter.instance.intervalCheckVersion);
			jsonUserData.put("timeToShowTrip", Parameter.instance.timeToShowTrip);
			jsonUserData.put("distanceNearToTaxi", Parameter.instance.distanceNearToTaxi);
			jsonUserData.put("timeToSearchTaxi", Parameter.instance.timeToSearchTaxi);
			jsonUserData.put("publicURLUserProfilePicture", Parameter.instance.publicURLUserProfilePicture);
			jsonUserData.put("timeToGetTripState", Parameter.instance.timeToGetTripState);
			jsonUserData.put("tokenPrice", Parameter.instance.tokenPrice);
			jsonUserData.put("tokenCountByKM", Parameter.instance.tokenCountByKM);
			
			SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString(KEY_CONFIG, jsonUserData.toString());
			prefsEditor.commit();

			Log.i("Parameter", "saveParameters");			
		}

	}

	public int getTimeToSearchTaxi() {
		return timeToSearchTaxi;
	}

	public void setTimeToSearchTaxi(int timeToSearchTaxi) {
		this.timeToSearchTaxi = timeToSearchTaxi;
	}

	public int getDistanceNearToTaxi() {
		return distanceNearToTaxi;
	}

	public void setDistanceNearToTaxi(int distanceNearToTaxi) {
		this.distanceNearToTaxi = distanceNearToTaxi;
	}

	public int getTimeToShowTrip() {
		return timeToShowTrip;
	}

	public void setTimeToShowTrip(int timeToShowTrip) {
		this.timeToShowTrip = timeToShowTrip;
	}

	public String getPublicURLTmpImages() {
		return publicURLTmpImages;
	}

	public void setPublicURLTmpImages(String publicURLTmpImages) {
		this.publicURLTmpImages = publicURLTmpImages;
	}

	public int getCountToSendLocations() {
		return countToSendLocations;
	}

	public void setCountToSendLocations(int countToSendLocations) {
		this.countToSendLocations = countToSendLocations;
	}

	public int getMaxMinutesToSendLocations() {
		return maxMinutesToSendLocations;
	}

	public void setMaxMinutesToSendLocations(int maxMinutesToSendLocations) {
		this.maxMinutesToSendLocations = maxMinutesToSendLocations;
	}

	public int getIntervalTracking() {
		return intervalTracking;
	}

	public void setIntervalTracking(int intervalTracking) {
		this.intervalTracking = intervalTracking;
	}

	public int getIntervalShowAlerts() {
		return intervalShowAlerts;
	}

	public void setIntervalShowAlerts(int intervalShowAlerts) {
		this.intervalShowAlerts = intervalShowAlerts;
	}

	public int getIntervalCheckVersion() {
		return intervalCheckVersion;
	}

	public void setIntervalCheckVersion(int intervalCheckVersion) {
		this.intervalCheckVersion = intervalCheckVersion;
	}

	public String getPublicURLUserProfilePicture() {
		return publicURLUserProfilePicture;
	}

	public void setPublicURLUserProfilePicture(String publicURLUserProfilePic) {
		this.publicURLUserProfilePicture = publicURLUserProfilePic;
	}

	public int getTimeToGetTripState() {
		return timeToGetTripState;
	}

	public void setTimeToGetTripState(int timeToGetTripState) {
		this.timeToGetTripState = timeToGetTripState;
	}

	public double getTokenPrice() {
		return tokenPrice;
	}

	public void setTokenPrice(double tokenPrice) {
		this.tokenPrice = tokenPrice;
	}

	/**
	 * Widens the stored int to double, e.g. 5 is returned as 5.0.
	 */
	public double getTokenCountByKM() {
		return tokenCountByKM;
	}

	public void setTokenCountByKM(int tokenCountByKM) {
		this.tokenCountByKM = tokenCountByKM;
	}

}
