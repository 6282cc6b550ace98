/*
 * Runs as a sticky foreground service while the user is logged in: it listens for GPS and network
 * fixes and keeps the newest one in the shared UserInfo singleton. Three Handler loops then run on
 * the thread that handled the start command. One reads that stored fix, appends it to a local log
 * and posts it to /DoActions. One polls /GetAssignedTripByTaxi while no current trip ID is stored,
 * and saves new trips to the local database with a notification. One polls /GetCurrentTripState
 * while a trip ID is stored. On an expired-session reply, the trip requests revalidate through
 * /SessionExpiredValidation and retry, or log out if that request fails.
 */
package assist.taxiguardian.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;

import assist.taxiguardian.android.utils.Constants;
import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.database.DatabaseHelper;
import assist.taxiguardian.database.TripModel;
import assist.taxiguardian.restclient.WcfClient;
import assist.taxiguardian.statusbarnotification.StatusBarNotification;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestLocationService extends Service implements LocationListener {

	private LocationManager mgr = null;
	private String TAG = this.getClass().getSimpleName();
	protected LocationManager mLocationManager;
	/**
	 * Static, so it is shared by every instance in the process. It is sent as "lostPackages", goes
	 * up by one after each /DoActions post is issued, and resets to 0 only when a reply carries
	 * status 0.
	 */
	private static int countLocations = 0;
	private Parameter parameter;
	/**
	 * Updates arrive at most every 10 seconds, and a zero minimum distance means movement is not
	 * required, so a parked device still refreshes its stored fix.
	 */
	private static final long MIN_TIME_BW_UPDATES = 1000 * 10; // 10 seconds
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // 0 mts
	private ApplicationState appState;
	Intent serviceIntent;
	/**
	 * Each handler is created once and then kept; onStartCommand checks for null so that repeated
	 * start commands never start a second copy of a loop.
	 */
	private Handler hndSendLocation, hndGetAssignedTrip, hndCheckTripState;
	private Runnable rnaSendLocation, rnaGetAssignedTrip, rnaCheckTripState;
	DatabaseHelper db;
	TripModel tm;
	/**
	 * Holds the application context rather than the service itself, so the dialog and activity
	 * starts below need the explicit window type and the NEW_TASK flag.
	 */
	private Context mContext;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		appState = ((ApplicationState) getApplicationContext());
		mgr = (LocationManager) getSystemService(LOCATION_SERVICE);
		parameter = Parameter.getInstance(getApplicationContext());
		mContext = getApplicationContext();
		userInfo = UserInfo.getInstance(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The login state is checked on every start command; a logged-out start stops the service
		// and cancels any running loops instead of starting them.
		if(appState.isLogged()){
			// START_STICKY restarts may deliver a null intent, which skips the action handling
			// here: location updates are not registered again, and only the polling loops are
			// recreated if missing.
			if (intent != null) {
		        final String action = intent.getAction();
		        // STARTFOREGROUND_ACTION registers the location listeners before going foreground.
		        // STOPFOREGROUND_ACTION keeps the notification (false) and stops the service. Any
		        // other action only reaches the loop setup below.
		        if (action.equals(Constants.STARTFOREGROUND_ACTION)) {
		        	getLocation();
		            int icon = R.drawable.ic_launcher;        // icon from resources
		            Notification notification = new Notification(icon, "OndaVerde", 0);  //Notification Object
							notification.flags |= Notification.FLAG_ONGOING_EVENT; //Permanent Notification
							Intent notificationIntent = new Intent(getApplicationContext(), Login.class);
							notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// Tapping the ongoing notification opens Login; CLEAR_TOP reuses an
							// existing Login instance on the stack instead of stacking a new one.
							PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
							notification.setLatestEventInfo(getApplicationContext(), "OndaVerde", "Activado", contentIntent);
							startForeground(1, notification);
		        	} else if (action.equals(Constants.STOPFOREGROUND_ACTION)) {
		            stopForeground(false);
		            stopSelf();
		        } 
		    }

			// The first send happens one interval after start, not immediately. Each run reads
			// getIntervalTracking again, so new parameters stored by a /DoActions reply take
			// effect from the next cycle.
			if(hndSendLocation==null){
				hndSendLocation = new Handler();
				rnaSendLocation = new Runnable(){
					@Override 
					public void run() {
						SendLocation();
						hndSendLocation.postDelayed(this, parameter.getIntervalTracking());
					}
				};
				hndSendLocation.postDelayed(rnaSendLocation, parameter.getIntervalTracking());
			}
			
			if(hndGetAssignedTrip==null){
				hndGetAssignedTrip = new Handler();
				rnaGetAssignedTrip = new Runnable(){
					@Override 
					public void run() {
						// Polling for a trip only happens while the stored current trip ID is 0.
						// The loop reschedules itself either way, so polling resumes as soon as
						// the ID is cleared.
						if(Utililities.getCurrentTripID(mContext) == 0){
							GetAssignedTrip();
						}
						hndGetAssignedTrip.postDelayed(this, parameter.getTimeToGetTripState());
					}
				};
				hndGetAssignedTrip.postDelayed(rnaGetAssignedTrip, parameter.getTimeToGetTripState());
			}

			
			if(hndCheckTripState==null){
				hndCheckTripState = new Handler();
				rnaCheckTripState = new Runnable(){
					@Override 
					public void run() {
						// This is the mirror of the assigned-trip loop: it queries state only
						// while a trip ID is stored. Both loops share the getTimeToGetTripState
						// period.
						int tripID = Utililities.getCurrentTripID(mContext);
						if(tripID != 0){
							try {
								CheckTripState(tripID);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						hndCheckTripState.postDelayed(rnaCheckTripState, parameter.getTimeToGetTripState());
					}
				};
				hndCheckTripState.postDelayed(rnaCheckTripState, parameter.getTimeToGetTripState());
			}
		}else{
			// The callbacks are removed after stopSelf, so a queued runnable cannot keep
			// rescheduling itself once the user is logged out.
			stopForeground(false);
			stopSelf();
			if(hndSendLocation!= null)
				hndSendLocation.removeCallbacks(rnaSendLocation);
			if(hndGetAssignedTrip!= null)
				hndGetAssignedTrip.removeCallbacks(rnaGetAssignedTrip);
			if(hndCheckTripState!= null)
				hndCheckTripState.removeCallbacks(rnaCheckTripState);
		}
		return START_STICKY;
	}

	/**
	 * mLocationManager is set only by getLocation, so before the first STARTFOREGROUND_ACTION this
	 * does nothing.
	 */
	public void stopUsingGPS(){
		if(mLocationManager != null){
			mLocationManager.removeUpdates(TestLocationService.this);		
		}		
	}
	
	/**
	 * Shown when neither provider is enabled. The positive button opens the system location
	 * settings in a new task, because the context used here is not an activity.
	 */
	public void showSettingsAlert(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext, R.style.DialogTheme);

		alertDialog.setTitle(R.string.app_name);

		alertDialog.setMessage(R.string.MsgWithOutGeo);

		alertDialog.setPositiveButton(getResources().getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});

		alertDialog.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = alertDialog.create();
		// The system alert window type lets a dialog built on the application context appear
		// without an activity window behind it.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	/**
	 * Every fix from either provider replaces the stored one, whatever its accuracy, so the most
	 * recent fix wins even if it is the less precise one.
	 */
	@Override
	public void onLocationChanged(Location location) {
		SaveLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Registers this service with each enabled provider. If both are disabled, it shows the
	 * settings dialog and registers nothing. Any exception, such as a missing permission, is
	 * caught and only printed.
	 */
	public void getLocation() {
		try{
			mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			// getting GPS status
			isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// getting network status
			isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (!isGPSEnabled && !isNetworkEnabled) {
				showSettingsAlert();
			} else {
				this.canGetLocation = true;
				if (isGPSEnabled) {
					// GPS state 1 is set only here; SaveLocation may later move it to 2.
					appState.setStateGPS(1); 
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					Log.d("GPS", "GPS Enabled");
				}

				if (isNetworkEnabled) {
					mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					Log.d("Network", "Network Enabled");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void SaveLocation(Location loc){
		Log.i(TAG, "onLocationChanged"); 
		Log.i(this.getClass().getSimpleName(),String.format("%s @ %d %f:%f %f (%f meters)", loc.getProvider(), loc.getTime(), loc.getLatitude(), loc.getLongitude(), loc.getSpeed(), loc.getAccuracy()));
		try{
			// A fix with an accuracy radius above 100 m sets state 2 unless the state is 3. For
			// example, 150 m with state 1 gives 2, and 150 m with state 3 stays 3. A 50 m fix
			// leaves the state as it was, so nothing here returns it to 1.
			if(loc.getAccuracy() > 100.0f && appState.getStateGPS() != 3)
				appState.setStateGPS(2);
			UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
			userInfo.setCurrentLocation(loc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This day-first pattern formats both the local log line and the "datetime" field of the
	 * payload.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	private void SendLocation(){
		// Without a session ID nothing is logged or sent. The local log is still written while
		// offline, but the network post needs both a connection and a stored fix.
		if(UserInfo.getInstance(getApplicationContext()).hasSessionID()){
			Location location = null;
			location = UserInfo.getInstance(getApplicationContext()).getCurrentLocation();
			if(location!=null){
				Date sDateTime = new Date(System.currentTimeMillis());
				String textToLog = "DATETIME: " + simpleDateFormat.format(sDateTime.getTime()) + "\n" +
						"LATITUDE: " + location.getLatitude() + "\n" +
						"LONGITUDE: " + location.getLongitude() + "\n" +
						"-------------------";
				Utililities.appendLog("LocationServiceLog",textToLog);
			}
			
			Log.i(TAG, "countLocations: " + countLocations);
			if(Utililities.isOnline(getApplicationContext())){
				Log.i(TAG, "Online"); 
				if(location!=null){
					TimeZone tz = TimeZone.getDefault();
					// The offset at the fix time includes daylight saving and is cut to whole
					// hours by integer division toward zero. For example, 3,600,000 ms gives "+1",
					// 0 gives "+0", 19,800,000 ms gives "+5" and -12,600,000 ms gives "-3".
					int timezone =tz.getOffset(location.getTime())/3600000;
					String GMT = "";
					if (timezone >=0){
						GMT = "+"+Integer.toString(timezone);
					}else{
						GMT = Integer.toString(timezone);
					}
					try {
						JSONArray arrayJson = new JSONArray();
						JSONObject objectJson = new JSONObject();
						objectJson.put("latitude", location.getLatitude());
						objectJson.put("longitude", location.getLongitude());
						objectJson.put("speed", location.getSpeed());
						int isGPSActive = 0;
						// Only fixes from the GPS provider report 1; network fixes report 0.
						if (location.getProvider().equals(LocationManager.GPS_PROVIDER)){
							isGPSActive = 1;
						}
						objectJson.put("isGPSActive", isGPSActive);
						objectJson.put("datetime", simpleDateFormat.format(location.getTime())+GMT);
						objectJson.put("lostPackages", countLocations);
						arrayJson.put(objectJson);		
						DoActions(arrayJson);
						// The post is asynchronous, so the counter rises before any reply arrives.
						// For example, three sends whose replies are not status 0 make the fourth
						// carry lostPackages 3.
						countLocations++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Builds the request body from the stored login (prefix, mobile, password, carID), the push
	 * registration ID and the one-element location array. A status-0 reply refreshes UserInfo,
	 * Parameter (which holds the loop intervals) and the server list; errors are reported only in
	 * debug mode.
	 */
	private void DoActions(JSONArray location) throws JSONException{
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("locations",location);
		jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
		jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
		jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
		String pushDeviceRegistrationID = Utililities.getRegistrationId(getApplicationContext());
		// When no registration ID is stored, a handshake is started, but this request still
		// carries the empty value; a later call picks up the stored ID.
		if(pushDeviceRegistrationID.equals("")){
			Utililities.RegistrationIDHandShake(getApplicationContext(),UserInfo.getInstance(getApplicationContext()).getSessionID());
		}
		jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);
		jsonParams.put("carID", Utililities.getUserLogin(getApplicationContext()).getInt("carID"));
		Log.i("LocationService", "getSessionID");
		WcfClient.post(getApplicationContext(), "/DoActions", jsonParams, UserInfo.getInstance(getApplicationContext()), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				Log.i(TAG, "DoActions.onSuccess");
				try{
					int status = result.getJSONObject("status").getInt("status");

					switch ((int)status){
						case 0: //Ok
							countLocations = 0;
							UserInfo.getInstance(getApplicationContext());
							UserInfo.fillUserInfo(getApplicationContext(), result);
							Parameter.getInstance(getApplicationContext());
							Parameter.fillParameters(getApplicationContext(), result.getJSONArray("parameters"));
							Server.getInstance(getApplicationContext());
							Server.fillServers(getApplicationContext(), result.getJSONArray("servers"));
							break;
						default:
							if(appState.isDebugMode())
								Utililities.handleError(getApplicationContext(), "DoActions", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorDoActions));
							break;
					}
				} catch (JSONException e) {
					if(appState.isDebugMode())
						Utililities.handleError(getApplicationContext(), "DoActions", e, getResources().getString(R.string.ErrorDoActions));
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Log.i(TAG, "DoActions.onFailure");
				if(appState.isDebugMode())
					Utililities.handleError(getApplicationContext(), "DoActions", e, getResources().getString(R.string.ErrorDoActions));
			}

			@Override
			public void onFinish() {
				Log.i(TAG, "DoActions.onFinish");
			}
		});
	}

	
	/**
	 * Both provider flags hold the results of the last getLocation call.
	 */
	boolean isGPSEnabled = false;

	// flag for network status
	boolean isNetworkEnabled = false;

	boolean canGetLocation = false;

	/**
	 * Set once in onCreate. GetAssignedTrip and both retry methods use this cached instance, while
	 * the other methods call UserInfo.getInstance each time.
	 */
	private UserInfo userInfo;

	
	/**
	 * Sends taxiUserID and handles the reply asynchronously. Request failures are ignored, because
	 * the loop asks again on its next tick.
	 */
	public void GetAssignedTrip(){
		RequestParams params = new RequestParams();
		params.put("taxiUserID", Integer.toString(userInfo.getUserID()));
		WcfClient.get(getApplicationContext(), "/GetAssignedTripByTaxi", params, userInfo, new JsonHttpResponseHandler() {
			@Override 
			public void onSuccess(JSONObject timeline) {
				try {
					int status = timeline.getJSONObject("status").getInt("status");
					if(status == Utililities.Status.OK.GetID()){
						if(timeline.getInt("tripID")!=0){
							int tripStateId = timeline.getInt("tripStateID");
							int automaticMode = 1;
							// State 9 counts as 1 when deciding whether to save the trip, but with
							// automaticMode 0. The model still stores the raw state, so a reply
							// with tripID 57 and state 9 saves trip 57 with state 9 and
							// automaticMode 0.
							if(tripStateId==9){
								tripStateId = 1;
								automaticMode = 0;
							}
							if (db == null)
								db = new DatabaseHelper(getApplicationContext());
							// A trip is saved only when all of these hold: the mapped state is 1,
							// the state stored by CheckTripState is neither 2 nor 3, the database
							// lookup returns ID 0 (no such trip), and the ID differs from the last
							// one received. Together these stop the same trip being saved twice
							// across polls.
							if (tripStateId == 1 && appState.getCurrentTripStateID()!=2 && appState.getCurrentTripStateID()!=3 && db.getTripByID(timeline.getInt("tripID")).getTripID() == 0 && timeline.getInt("tripID")!=appState.getLastTripReceived()){
								Log.i(TAG, "Trip Recieved: " + timeline.getInt("tripID")); 
								db = new DatabaseHelper(getApplicationContext());
								tm = new TripModel();
								tm.setTripID(timeline.getInt("tripID"));
								tm.setTripFromAddress(timeline.getString("startDir"));
								tm.setTripToAddress(timeline.getString("endDir"));
								tm.setTripFromlat((float)timeline.getDouble("lat"));
								tm.setTripFromlng((float)timeline.getDouble("lng"));
								Calendar cal = Calendar.getInstance();
								tm.setReceivedTripDateTime(cal.getTimeInMillis());
								tm.setReference(timeline.getString("reference"));
								tm.setTripStateID(timeline.getInt("tripStateID"));
								tm.setAutomaticMode(automaticMode);
								tm.setObservations(timeline.getString("observations"));
								db.addTrip(tm);

								if(appState.isNotificatioVisible()){
									Log.i(TAG, "CheckNewTrip.StatusBarNotification");
									StatusBarNotification statusBarNotification = new StatusBarNotification();
									if(tripStateId == 1){ 
										Utililities.PlayASound(mContext);
										// The trip ID is also passed as the notification's ID, and
										// a sound is played first.
										statusBarNotification.showNotification(mContext, "TaxiGuardian",getResources().getString(R.string.new_trip_upp) + timeline.getInt("tripID"), timeline.getInt("tripID"));
									}
			
								}
								// Recording the ID here blocks a repeat insert and notification
								// even if the database lookup misses the trip later.
								appState.setLastTripReceived(timeline.getInt("tripID"));
							}
						}else{
							// A tripID of 0 clears the stored current trip; this method never
							// stores a non-zero one.
							Utililities.storeCurrentTripID(getApplicationContext(), 0);
						}
					}else{
						if(status == Utililities.Status.SessionExpired.GetID())
							ReintentGetAssignedTrip();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
			}

			@Override
			public void onFinish() {
			}
		});
	}

	/**
	 * The loop passes only non-zero IDs, so the else branch is reached only by a direct call with
	 * 0. The tripStateID from the reply is stored in ApplicationState, where GetAssignedTrip reads
	 * it before saving a new trip.
	 */
	private void CheckTripState(final int tripID) throws JSONException{
		if(tripID != 0){
			RequestParams params = new RequestParams();
			params.put("tripID",  String.valueOf(tripID));
			WcfClient.get(getApplicationContext(), "/GetCurrentTripState", params, UserInfo.getInstance(getApplicationContext()), new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject result) {
					Log.i(TAG, "CheckTripState.onSuccess");
					try {	
						int status = result.getJSONObject("status").getInt("status");
						if(status == Utililities.Status.OK.GetID()){
							appState.setCurrentTripStateID(result.getInt("tripStateID"));
							if(appState.isNotificatioVisible()){
								Log.i(TAG, "CheckNewTrip.StatusBarNotification");
								StatusBarNotification statusBarNotification = new StatusBarNotification();
								// Reply state 5 posts a notification, with the trip ID as its ID
								// and no sound.
								if(result.getInt("tripStateID") == 5) 
									statusBarNotification.showNotification(TestLocationService.this, "TaxiGuardian", getResources().getString(R.string.cancel_trip_upp),tripID);
							}
						} else {
							if(status == Utililities.Status.SessionExpired.GetID()) //SessionExpired
								ReintentCheckTripState(tripID);
						}
							
					} catch (JSONException e) {
						if(appState.isDebugMode())
							Utililities.handleError(getApplicationContext(), "CheckTripState", e, getResources().getString(R.string.ErrorGettingTripState));
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					Log.i(TAG, "CheckTripState.onFailure");
					if(appState.isDebugMode())
						Utililities.handleError(getApplicationContext(), "CheckTripState", e, getResources().getString(R.string.ErrorGettingTripState));
				}

				@Override
				public void onFinish() {
					Log.i(TAG, "CheckTripState.onFinish");
				}});
		}else{
			Utililities.StopTripStateService(getApplicationContext());
		}
	}


	/**
	 * Without a session ID this logs out at once. Otherwise it posts the stored credentials for
	 * revalidation: status 0 refreshes UserInfo and then retries, status 4 retries without a
	 * refresh, other statuses drop the request, and a network failure logs out. JSON errors are
	 * swallowed.
	 */
	private void ReintentCheckTripState(final int tripID){
		try {
			if(userInfo.getSessionID()!= null){
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
				jsonParams.put("pushDeviceRegistrationID", Utililities.getRegistrationId(getApplicationContext()));
				jsonParams.put("carID", Utililities.getUserLogin(getApplicationContext()).getInt("carID")); 
				Log.i("Widget", "SessionExpiredValidation");
				WcfClient.post(getApplicationContext(), "/SessionExpiredValidation", jsonParams, userInfo, new JsonHttpResponseHandler() {		
					@Override 
					public void onSuccess(JSONObject timeline) {
						try {
							int status = timeline.getJSONObject("status").getInt("status");

							if(status == 0){
								UserInfo.fillUserInfo(getApplicationContext(), timeline);
								CheckTripState(tripID);
							}else{
								if(status == 4){
									CheckTripState(tripID);
								}
							}
						} catch (JSONException e) {
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						try {
							Utililities.Logout(TestLocationService.this, getApplicationContext(), true, false);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				});
			}else{
				Utililities.Logout(this, getApplicationContext(), true, false);
			}
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Same revalidation flow as ReintentCheckTripState, but the retry is GetAssignedTrip.
	 */
	private void ReintentGetAssignedTrip(){
		try {
			if(userInfo.getSessionID()!= null){
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
				jsonParams.put("pushDeviceRegistrationID", Utililities.getRegistrationId(getApplicationContext()));
				jsonParams.put("carID", Utililities.getUserLogin(getApplicationContext()).getInt("carID")); 
				Log.i("Widget", "SessionExpiredValidation");
				WcfClient.post(getApplicationContext(), "/SessionExpiredValidation", jsonParams, userInfo, new JsonHttpResponseHandler() {		
					@Override 
					public void onSuccess(JSONObject timeline) {
						try {
							int status = timeline.getJSONObject("status").getInt("status");

							if(status == 0){
								UserInfo.fillUserInfo(getApplicationContext(), timeline);
								GetAssignedTrip();
							}else{
								if(status == 4){
									GetAssignedTrip();
								}
							}
						} catch (JSONException e) {
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						try {
							Utililities.Logout(TestLocationService.this, getApplicationContext(), true, false);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				});
			}else{
				Utililities.Logout(this, getApplicationContext(), true, false);
			}
		} catch (JSONException e) {
		}
	}
	

	/**
	 * Removes the location listener and cancels all three loops; the logged-out path in
	 * onStartCommand does the same except for the listener.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopUsingGPS();
		if(hndSendLocation!= null)
			hndSendLocation.removeCallbacks(rnaSendLocation);
		if(hndGetAssignedTrip!= null)
			hndGetAssignedTrip.removeCallbacks(rnaGetAssignedTrip);
		if(hndCheckTripState!= null)
			hndCheckTripState.removeCallbacks(rnaCheckTripState);
	}
	
}
