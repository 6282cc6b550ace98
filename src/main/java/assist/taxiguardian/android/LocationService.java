/*
 * Takes one location fix per start and stores it in the local database, and after enough stored
 * fixes uploads the newest recent one to the server through /DoActions. onStartCommand asks for
 * GPS first with a timeout that falls back to the network provider, or goes to the network
 * provider directly. Whichever listener fires first cancels its timer, removes both listeners and
 * hands the fix to GetLocation. Each path then stops the service, directly or once the upload
 * finishes. The static counter, the timers and the isGPSActive flag are the state these steps
 * share.
 */
package assist.taxiguardian.android;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.database.DatabaseHelper;
import assist.taxiguardian.database.LocationModel;
import assist.taxiguardian.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service {
    /**
     * Static, so it is shared by every instance in the process and keeps counting stored fixes
     * across the service stopping and restarting; it returns to 0 only when the server answers
     * status 0.
     */
    private static int countLocations = 0;
    private LocationManager mgr = null;
    private String TAG = getClass().getSimpleName();
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Saved with each fix: 1 while GPS is the source, set to 0 once the network provider is used
     * instead.
     */
    private int isGPSActive = 1;
    private Timer timerToStopService;
    private Timer timerToStopGPS;
    private ApplicationState appState;
    private Parameter parameter;
    private DatabaseHelper db;
    private LocationModel locationItem;
    Intent serviceIntent;

    @Override
    public IBinder onBind(Intent arg0) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        appState = (ApplicationState) getApplicationContext();
        mgr = (LocationManager) getSystemService(LOCATION_SERVICE);
        parameter = Parameter.getInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept so onDestroy can pass it to completeWakefulIntent.
        serviceIntent = intent;
        if (mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.i(TAG, "locationListenerGps");
            appState.setStateGPS(1);
            // With 0 ms and 0 m the provider reports as often as it can, but the listener removes
            // itself on its first fix, so at most one GPS fix is handled per start.
            mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            // Created on the thread running onStartCommand, the main thread. The TimerTask runs on
            // the Timer's own thread and posts back through this Handler, so removing and
            // registering listeners happens where a Looper exists.
            final Handler handler = new Handler();
            // Cancelling an earlier timeout keeps a repeated start from leaving an older fallback
            // armed.
            if (timerToStopGPS != null) {
                timerToStopGPS.cancel();
            }
            timerToStopGPS = new Timer();
            // No GPS fix in time: stop GPS updates and fall back to the network provider
            TimerTask StopGPS = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mgr.removeUpdates(locationListenerGps);
                            appState.setStateGPS(3);
                            if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                isGPSActive = 0;
                                Log.i(TAG, "GPS:" + Integer.toString(isGPSActive));
                                LocationListenerNetwork();
                            } else {
                                stopSelf();
                            }
                        }
                    });
                }
            };
            // The GPS wait is four times the tracking interval in milliseconds: an interval of
            // 15000 gives GPS 60000 ms to produce a fix before the fallback runs.
            timerToStopGPS.schedule(StopGPS, parameter.getIntervalTracking() * 4);
        } else if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            isGPSActive = 0;
            Log.i(TAG, Integer.toString(isGPSActive));
            LocationListenerNetwork();
        } else {
            stopSelf();
        }
        // START_STICKY lets the system restart the service after it is killed, in which case
        // onStartCommand may receive a null intent.
        return Service.START_STICKY;
    }

    private void LocationListenerNetwork() {
        Log.i(TAG, "locationListenerNetwork");
        // Registers the network listener before its timer exists; locationListenerNetwork cancels
        // timerToStopService, so a fix delivered before the next line runs finds it unset.
        mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        timerToStopService = new Timer();
        // The network provider gets 10 seconds; StopService then removes the listener and stops
        // the service without storing anything.
        timerToStopService.schedule(new StopService(), 10000);
    }

    LocationListener locationListenerGps = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            // Cancels the GPS timeout first so the fallback cannot start the network provider
            // after a fix has arrived.
            timerToStopGPS.cancel();
            mgr.removeUpdates(this);
            mgr.removeUpdates(locationListenerNetwork);
            GetLocation(loc);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            // This listener is registered only in LocationListenerNetwork, and the timer is
            // assigned right after it there.
            timerToStopService.cancel();
            mgr.removeUpdates(this);
            mgr.removeUpdates(locationListenerGps);
            GetLocation(loc);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Stores the fix and may trigger a send. Without a session ID the fix is discarded and the
     * service stops.
     */
    private void GetLocation(final Location loc) {
        Log.i(TAG, "onLocationChanged");
        if (UserInfo.getInstance(getApplicationContext()).hasSessionID()) {
            Log.i(TAG, "hasSessionID");
            Log.i(TAG, "hasSpeed " + Boolean.toString(loc.hasSpeed()));
            Log.i(this.getClass().getSimpleName(), String.format("%s @ %d %f:%f %f (%f meters)", loc.getProvider(), loc.getTime(), loc.getLatitude(), loc.getLongitude(), loc.getSpeed(), loc.getAccuracy()));
            try {
                // Fixes less accurate than 100 m set GPS state 2, unless the GPS timeout has
                // already set state 3, which is left in place.
                if (loc.getAccuracy() > 100 && appState.getStateGPS() != 3) {
                    appState.setStateGPS(2);
                }
                UserInfo user = UserInfo.getInstance(getApplicationContext());
                user.setCurrentLocation(loc);
                Date sDateTime = new Date(System.currentTimeMillis());
                String textToLog = "DATETIME: " + simpleDateFormat.format(sDateTime.getTime()) + "\n" +
                        "LATITUDE: " + loc.getLatitude() + "\n" +
                        "LONGITUDE: " + loc.getLongitude() + "\n" +
                        "-------------------";
                // Writes to the log named "LocationServiceLog", which LogoutServices deletes on
                // logout.
                Utililities.appendLog(LocationService.class.getSimpleName() + "Log", textToLog);
                // Kept in a field because the DoActions success callback later uses the same
                // helper to remove the sent locations.
                db = new DatabaseHelper(getApplicationContext());
                locationItem = new LocationModel();
                locationItem.setLocationDateTime(sDateTime.getTime());
                locationItem.setLocationLatitude(loc.getLatitude());
                locationItem.setLocationLongitude(loc.getLongitude());
                locationItem.setGPSActive(isGPSActive);
                if (loc.hasSpeed()) {
                    // m/s to km/h
                    locationItem.setLocationSpeed(loc.getSpeed() * 3.6);
                    Log.i(TAG, "SPEED: " + (loc.getSpeed() * 3.6));
                } else {
                    locationItem.setLocationSpeed(0);
                }
                locationItem.setUserID(UserInfo.getInstance(getApplicationContext()).getUserID());
                db.addLocation(locationItem);
                countLocations++;
                Log.i(TAG, "countLocations: " + countLocations);
                // Strictly greater: if getCountToSendLocations returns 5, the sixth stored fix is
                // the first to trigger an upload. Below the threshold the fix stays stored and the
                // service stops.
                if (countLocations > parameter.getCountToSendLocations()) {
                    if (Utililities.isOnline(getApplicationContext())) {
                        Log.i(TAG, "Online");
                        db = new DatabaseHelper(getApplicationContext());
                        // Start of the upload window: with 10 minutes the cut-off is 600000 ms
                        // before now. Only fixes newer than this are considered.
                        long period = System.currentTimeMillis() - (parameter.getMaxMinutesToSendLocations() * 60000);
                        // A single location, or null if none is found for this user in the window;
                        // only that one entry is placed in the array sent.
                        LocationModel location = db.getLastLocations(period, UserInfo.getInstance(getApplicationContext()).getUserID());
                        if (location != null) {
                            TimeZone tz = TimeZone.getDefault();
                            // Whole hours of the offset in force at the fix, daylight saving
                            // included. Integer division truncates, so +5:30 becomes 5 and −3:30
                            // becomes −3.
                            int timezone = tz.getOffset(location.getLocationDateTime()) / (60 * 60 * 1000);
                            // A plus sign is added only when the offset is zero or positive, so 2
                            // gives "+2", 0 gives "+0" and −3 stays "-3".
                            String gmt = timezone < 0 ? Integer.toString(timezone) : "+" + Integer.toString(timezone);
                            JSONArray arrayJson = new JSONArray();
                            JSONObject objectJson = new JSONObject();
                            objectJson.put("latitude", location.getLocationLatitude());
                            objectJson.put("longitude", location.getLocationLongitude());
                            objectJson.put("speed", location.getLocationSpeed());
                            objectJson.put("isGPSActive", location.isGPSActive());
                            // The fix time in "dd/MM/yyyy HH:mm:ss" form with the hour offset
                            // appended, such as "+2".
                            objectJson.put("datetime", simpleDateFormat.format(location.getLocationDateTime()) + gmt);
                            arrayJson.put(objectJson);
                            DoActions(arrayJson);
                            // Runs right after the request is queued, without waiting for the
                            // server reply.
                            db.removeOldLocations(period, UserInfo.getInstance(getApplicationContext()).getUserID());
                        } else {
                            stopSelf();
                        }
                    } else {
                        stopSelf();
                    }
                } else {
                    stopSelf();
                }
            } catch (Exception e) {
                // Any failure while storing or building the request stops the service, so it does
                // not keep running without a pending request.
                e.printStackTrace();
                stopSelf();
            }

        } else {
            stopSelf();
        }
    }

    /**
     * Sends the locations with the stored login fields and car ID and a session-bearing user
     * object. The response decides whether stored fixes are cleared, and onFinish stops the
     * service either way.
     */
    private void DoActions(JSONArray location) throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("locations", location);
        jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
        jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
        jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
        final String pushDeviceRegistrationID = Utililities.getRegistrationId(getApplicationContext());
        // With no stored registration ID a handshake is started, but the value read above is what
        // goes into the request.
        if (pushDeviceRegistrationID.equals("")) {
            Utililities.RegistrationIDHandShake(getApplicationContext(), UserInfo.getInstance(getApplicationContext()).getSessionID());
        }
        jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);
        jsonParams.put("carID", Utililities.getUserLogin(getApplicationContext()).getInt("carID"));
        Log.i("LocationService", "getSessionID");
        WcfClient.post(getApplicationContext(), "/DoActions", jsonParams, UserInfo.getInstance(getApplicationContext()), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                Log.i(TAG, "DoActions.onSuccess");
                try {
                    int status = result.getJSONObject("status").getInt("status");
                    // Status 0 means the server accepted the data; any other status only surfaces
                    // the server's message, and only in debug mode.
                    switch (status) {
                        case 0:
                            // Removes this user's stored locations and resets the counter, so the
                            // next upload again needs more than getCountToSendLocations new fixes.
                            db.removeLocation(UserInfo.getInstance(getApplicationContext()).getUserID());
                            countLocations = 0;
                            UserInfo.getInstance(getApplicationContext());
                            UserInfo.fillUserInfo(getApplicationContext(), result);
                            Parameter.getInstance(getApplicationContext());
                            // The response also replaces the stored user info, parameters and
                            // server list, so values such as the send threshold and tracking
                            // interval can change here.
                            Parameter.fillParameters(getApplicationContext(), result.getJSONArray("parameters"));
                            Server.getInstance(getApplicationContext());
                            Server.fillServers(getApplicationContext(), result.getJSONArray("servers"));
                            break;
                        default:
                            if (appState.isDebugMode()) {
                                Utililities.handleError(getApplicationContext(), "DoActions", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorDoActions));
                            }
                            break;
                    }
                } catch (JSONException e) {
                    if (appState.isDebugMode()) {
                        Utililities.handleError(getApplicationContext(), "DoActions", e, getResources().getString(R.string.ErrorDoActions));
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                Log.i(TAG, "DoActions.onFailure");
                if (appState.isDebugMode()) {
                    Utililities.handleError(getApplicationContext(), "DoActions", e, getResources().getString(R.string.ErrorDoActions));
                }
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "DoActions.onFinish");
                // Runs after success or failure, so the service stops once the request ends either
                // way.
                stopSelf();
            }
        });
    }

    /**
     * Runs on the Timer's thread when the network provider gave no fix within its window.
     */
    class StopService extends TimerTask {
        @Override
        public void run() {
            mgr.removeUpdates(locationListenerNetwork);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // serviceIntent is null if no start has run or if a START_STICKY restart delivered a null
        // intent.
        if (serviceIntent != null) {
            BroadcastReceiverAlarma.completeWakefulIntent(serviceIntent);
        }
        super.onDestroy();
    }
}
