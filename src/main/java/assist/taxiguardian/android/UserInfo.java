/*
 * Holds one process-wide record of the signed-in user: profile fields, locations, taxi state,
 * current trip and picture. The record is saved as a single JSON string in private shared
 * preferences. getInstance creates the record lazily and restores it from that string. The public
 * fillUserInfo(context, json) applies fresh data and writes it back through saveInstance, while
 * restoring from preferences skips the write. Login fields are kept under their own preference
 * keys by storeUserLogin and CleanStoreUserLogin. clearUserInfo removes the saved string and drops
 * the record, so the next getInstance starts from defaults.
 */
package assist.taxiguardian.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import assist.taxiguardian.android.utils.Utililities;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo
{
	/**
	 * Stays null until the first getInstance call, and clearUserInfo sets it back to null.
	 */
	private static UserInfo instance = null;

	private String sessionID;
	private String firstName;
	private String lastName;
	private String email;
	private String prefixMobilePhone;
	private String mobilePhone;
	private String profilePicture;
	/**
	 * Not part of the saved JSON; only setPictureTimeStamp sets it, and it forms part of the
	 * picture's local file name.
	 */
	private String pictureTimeStamp;
	private String address;
	private boolean firstLogin;
	private boolean trackingEnabled;
	private int unreadMessagesCount;

	private Location currentLocation;
	private Location startLocation;
	private Location cityLocation;
	private int userTypeID;
	private int taxiStateID;
	private int tripID;
	private double startLat;
	private double startLng;
	private String startAddress;
	private String endAddress;
	private String reference;
	private Bitmap bmpPicture;
	/**
	 * The one preference key under which the whole record is saved as JSON.
	 */
	private static String KEY_GEO_USER_INFO = "assist.taxiguardian.android.KEY_GEO_USER_INFO";
	private int userID;

	public boolean isFirstLogin()
	{
		return firstLogin;
	}

	public void setFirstLogin(boolean firstLogin)
	{
		this.firstLogin = firstLogin;
	}

	public String getEndAddress()
	{
		return endAddress;
	}

	public void setEndAddress(String endAddress)
	{
		this.endAddress = endAddress;
	}

	public String getReference()
	{
		return reference;
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	public int getTaxiStateID()
	{
		return taxiStateID;
	}

	public void setTaxiStateID(int taxiStateID)
	{
		this.taxiStateID = taxiStateID;
	}

	public int getTripID()
	{
		return tripID;
	}

	public void setTripID(int tripID)
	{
		this.tripID = tripID;
	}

	public double getStartLat()
	{
		return startLat;
	}

	public void setStartLat(double startLat)
	{
		this.startLat = startLat;
	}

	public double getStartLng()
	{
		return startLng;
	}

	public void setStartLng(double startLng)
	{
		this.startLng = startLng;
	}

	public String getStartAddress()
	{
		return startAddress;
	}

	public void setStartAddress(String startAddress)
	{
		this.startAddress = startAddress;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public String getSessionID()
	{
		return sessionID;
	}

	public void setSessionID(String sessionID)
	{
		this.sessionID = sessionID;
	}

	/**
	 * True for any non-null session ID, including an empty string.
	 */
	public boolean hasSessionID()
	{
		return sessionID != null;
	}

	public int getUserTypeID()
	{
		return userTypeID;
	}

	public void setUserTypeID(int userTypeID)
	{
		this.userTypeID = userTypeID;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getPrefixMobilePhone()
	{
		return prefixMobilePhone;
	}

	public void setPrefixMobilePhone(String prefixMobilePhone)
	{
		this.prefixMobilePhone = prefixMobilePhone;
	}

	public String getMobilePhone()
	{
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone)
	{
		this.mobilePhone = mobilePhone;
	}

	public String getProfilePicture()
	{
		return profilePicture;
	}

	public void setProfilePicture(String profilePicture)
	{
		this.profilePicture = profilePicture;
	}

	public int getUnreadMessagesCount()
	{
		return unreadMessagesCount;
	}

	public void setUnreadMessagesCount(int unreadMessagesCount)
	{
		this.unreadMessagesCount = unreadMessagesCount;
	}

	/**
	 * Returns the cached bitmap if there is one; otherwise it loads one through getLocalImage
	 * using the local path and profilePicture. If that load yields null, the next call tries
	 * again.
	 */
	public Bitmap getBmpPicture(Context context)
	{
		if (bmpPicture != null)
			return bmpPicture;
		else
			bmpPicture = Utililities.getLocalImage(context, getPictureLocalPath(), profilePicture);

		return bmpPicture;
	}

	/**
	 * The bitmap is saved under the current path before removeOldLocalImage runs with that same
	 * path and userID. Set userID and pictureTimeStamp first, since the path is built from them.
	 */
	public void setBmpPicture(Context context, Bitmap bmpPicture)
	{
		this.bmpPicture = bmpPicture;
		Utililities.saveLocalImage(context, bmpPicture, getPictureLocalPath());
		Utililities.removeOldLocalImage(context, getPictureLocalPath(), userID);
	}

	public Location getCurrentLocation()
	{
		return currentLocation;
	}

	public void setCurrentLocation(Location currentLocation)
	{
		this.currentLocation = currentLocation;
	}

	public Location getStartLocation()
	{
		return startLocation;
	}

	public void setStartLocation(Location startLocation)
	{
		this.startLocation = startLocation;
	}

	public Location getCityLocation()
	{
		return cityLocation;
	}

	public void setCityLocation(Location cityLocation)
	{
		this.cityLocation = cityLocation;
	}

	/**
	 * Synchronized so concurrent first calls create a single instance. The instance is assigned
	 * before fillUserInfo runs because the fill only writes into a non-null instance. A JSON error
	 * leaves the instance partly filled, and it is still returned.
	 */
	public synchronized static UserInfo getInstance(Context appContext)
	{
		if (instance == null)
		{
			instance = new UserInfo();
			try
			{
				fillUserInfo(appContext);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return instance;
	}

	public boolean isTrackingEnabled()
	{
		return trackingEnabled;
	}

	public void setTrackingEnabled(boolean trackingEnabled)
	{
		this.trackingEnabled = trackingEnabled;
	}

	/**
	 * Returns true when saved JSON was found and applied, and false when nothing was saved. It
	 * passes saveInstance=false so restoring does not write the same data back.
	 */
	public static boolean fillUserInfo(Context appContext) throws JSONException
	{
		boolean result = false;
		SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		String strJson = prefs.getString(KEY_GEO_USER_INFO, null);
		if (strJson != null)
		{
			Log.i("UserInfo", "fillUserInfo json found: " + strJson);
			JSONObject jsonUserData = new JSONObject(strJson);
			fillUserInfo(appContext, jsonUserData, false);
			result = true;
		}
		else
		{
			Log.i("UserInfo", "fillUserInfo json not found");
		}

		return result;
	}

	/**
	 * Used for new data from outside the preferences: it fills the record and then saves it.
	 */
	public static void fillUserInfo(Context appContext, JSONObject jsonUserData) throws JSONException
	{
		fillUserInfo(appContext, jsonUserData, true);
	}

	/**
	 * Does nothing when the instance is null. Missing required keys such as sessionID, taxiState,
	 * userID or unreadCount throw JSONException, and any fields set before that point keep their
	 * new values.
	 */
	private static void fillUserInfo(Context appContext, JSONObject jsonUserData, boolean saveInstance) throws JSONException
	{
		if (instance != null)
		{
			instance.setSessionID(jsonUserData.getString("sessionID"));
			instance.setFirstName(jsonUserData.getString("firstName"));
			instance.setLastName(jsonUserData.getString("lastName"));
			instance.setEmail(jsonUserData.getString("email"));
			instance.setPrefixMobilePhone(jsonUserData.getString("prefixMobilePhone"));
			instance.setMobilePhone(jsonUserData.getString("mobilePhone"));
			instance.setAddress(jsonUserData.getString("address"));
			instance.setTaxiStateID(jsonUserData.getInt("taxiState"));
			instance.setProfilePicture(jsonUserData.getString("profilePicture"));

			// firstLogin is optional; when it is absent the current value is kept.
			if(jsonUserData.has("firstLogin"))
				instance.setFirstLogin(jsonUserData.getBoolean("firstLogin"));

			// Trip fields are read only for taxi states 2 and 3, the same states for which
			// saveInstance writes a "trip" object. For other states the previous trip fields stay
			// as they are.
			if (instance.getTaxiStateID() == 2 || instance.getTaxiStateID() == 3)
			{
				if (jsonUserData.has("trip"))
				{
					JSONObject jTrip = jsonUserData.getJSONObject("trip");
					instance.setTripID(jTrip.getInt("tripID"));
					instance.setStartAddress(jTrip.getString("startAddress"));
					instance.setStartLat(jTrip.getDouble("startLat"));
					instance.setStartLng(jTrip.getDouble("startLng"));
				}
			}

			// A location already held in memory takes priority, so only a record without one takes
			// the coordinates from the JSON. Both lat and lng must be present and non-null.
			if(instance.currentLocation==null)
			{
				Log.i("UserInfo", "currentLocation is null -> we use coordinates in json");
				if(!jsonUserData.isNull("lat") && !jsonUserData.isNull("lng"))
				{
					Location location = new Location("");
					location.setLatitude(jsonUserData.getDouble("lat"));
					location.setLongitude(jsonUserData.getDouble("lng"));
					instance.setCurrentLocation(location);
				}
			}

			instance.setUserID(jsonUserData.getInt("userID"));
			instance.setUnreadMessagesCount(jsonUserData.getInt("unreadCount"));

			// Like currentLocation, the city location is taken from the JSON only when none is
			// held yet, and only if both coordinates are present.
			if(instance.cityLocation==null)
			{
				if(!jsonUserData.isNull("latCity") && !jsonUserData.isNull("lngCity"))
				{
					Location cityLoc = new Location("");
					cityLoc.setLatitude(jsonUserData.getDouble("latCity"));
					cityLoc.setLongitude(jsonUserData.getDouble("lngCity"));
					instance.setCityLocation(cityLoc);
				}
			}
			if (saveInstance)
				saveInstance(appContext);
		}

	}

	/**
	 * Saves the login fields under their own keys, separate from the JSON record; commit writes
	 * synchronously.
	 */
	public static void storeUserLogin(Context context, String prefix, String mobile, String password, String carID, Boolean chkRemember)
	{
		SharedPreferences prefs = context.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("assist.taxiguardian.android.LOGIN_PREFIX", prefix);
		prefsEditor.putString("assist.taxiguardian.android.LOGIN_MOBILE", mobile);
		prefsEditor.putString("assist.taxiguardian.android.LOGIN_PASSWORD", password);
		prefsEditor.putString("assist.taxiguardian.android.LOGIN_CARID", carID);
		prefsEditor.putBoolean("assist.taxiguardian.android.LOGIN_CHKREMEMBER", chkRemember);
		prefsEditor.commit();
	}

	public static void clearUserInfo(Context appContext)
	{
		SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Putting null for a string in SharedPreferences works like removing the key, so the
		// read-back below logs "NULL".
		prefsEditor.putString(KEY_GEO_USER_INFO, null);
		prefsEditor.commit();

		String strJson = prefs.getString(KEY_GEO_USER_INFO, null);
		if (strJson != null)
		{
			Log.i("UserInfo", "fillUserInfo json found: " + strJson);

		}
		else
			Log.i("UserInfo", "NULL");
		// Drops the in-memory record. The next getInstance finds no saved JSON and returns an
		// instance with default values.
		instance = null;
		Log.i("UserInfo", "clearUserInfo");
	}

	/**
	 * Checks only that the key exists, not whether the saved JSON can be parsed.
	 */
	public static boolean isUserInfoCached(Context appContext)
	{
		SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		return prefs.getString(KEY_GEO_USER_INFO, null) != null;
	}

	/**
	 * Overwrites the login keys with empty strings and false instead of removing them.
	 */
	public static void CleanStoreUserLogin(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("assist.taxiguardian.android.LOGIN_PREFIX", "");
		prefsEditor.putString("assist.taxiguardian.android.LOGIN_MOBILE", "");
		prefsEditor.putString("assist.taxiguardian.android.LOGIN_PASSWORD", "");
		prefsEditor.putString("assist.taxiguardian.android.LOGIN_CARID", "");
		prefsEditor.putBoolean("assist.taxiguardian.android.LOGIN_CHKREMEMBER", false);
		prefsEditor.commit();
	}

	public static void saveInstance(Context appContext) throws JSONException
	{
		// Without a session ID nothing is written, and any JSON saved earlier stays as it was.
		if (instance != null && instance.sessionID != null)
		{
			JSONObject jsonUserData = new JSONObject();

			jsonUserData.put("sessionID", instance.sessionID);
			jsonUserData.put("firstName", instance.firstName);
			jsonUserData.put("lastName", instance.lastName);
			jsonUserData.put("email", instance.email);
			jsonUserData.put("prefixMobilePhone", instance.prefixMobilePhone);
			jsonUserData.put("mobilePhone", instance.mobilePhone);
			jsonUserData.put("profilePicture", instance.profilePicture);
			jsonUserData.put("address", instance.address);
			// firstLogin is always written, so the optional check in fillUserInfo finds it after a
			// restore.
			jsonUserData.put("firstLogin", instance.firstLogin);
			if (instance.currentLocation != null)
			{
				jsonUserData.put("lat", instance.currentLocation.getLatitude());
				jsonUserData.put("lng", instance.currentLocation.getLongitude());
			}
			jsonUserData.put("userID", instance.userID);
			jsonUserData.put("unreadCount", instance.unreadMessagesCount);

			if(instance.cityLocation!=null)
			{
				jsonUserData.put("latCity", instance.cityLocation.getLatitude());
				jsonUserData.put("lngCity", instance.cityLocation.getLongitude());
			}

			// taxiState is always written, and the nested trip object only for states 2 and 3,
			// matching what fillUserInfo reads.
			jsonUserData.put("taxiState", instance.taxiStateID);
			if (instance.taxiStateID == 2 || instance.taxiStateID == 3)
			{
				JSONObject jTrip = new JSONObject();
				jTrip.put("tripID", instance.tripID);
				jTrip.put("startLat", instance.startLat);
				jTrip.put("startLng", instance.startLng);
				jTrip.put("startAddress", instance.startAddress);
				jsonUserData.put("trip", jTrip);
			}

			SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString(KEY_GEO_USER_INFO, jsonUserData.toString());
			prefsEditor.commit();

			Log.i("UserInfo", "saveInstance");
		}
	}

	public int getUserID()
	{
		return userID;
	}

	public void setUserID(int userID)
	{
		this.userID = userID;
	}

	public String getPictureTimeStamp()
	{
		return pictureTimeStamp;
	}

	public void setPictureTimeStamp(String pictureTimeStamp)
	{
		this.pictureTimeStamp = pictureTimeStamp;
	}

	/**
	 * For example, userID 42 with timestamp "abc" gives "42_abc.jpg"; a null timestamp gives
	 * "42_null.jpg".
	 */
	private String getPictureLocalPath()
	{
		return userID + "_" + pictureTimeStamp + ".jpg";
	}
}
