/*
 * Runs a version check against the server for a logged-in user, then stops itself. Each start
 * command first releases the wake lock held by the previous starting intent. It then builds a JSON
 * request from the device name, OS release, stored login, push registration ID, package version
 * code and car ID, and posts it to /CheckVersion. The response status sets the shared application
 * state's old-version flag. The request's finish callback stops the service, and onDestroy
 * releases the wake lock of the last starting intent.
 */
package assist.taxiguardian.android;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionService extends Service {

    /**
     * Log tag taken from the runtime class's simple name.
     */
    private String TAG = this.getClass().getSimpleName();
    Intent serviceIntent;
    private ApplicationState appState;

    public VersionService() {}

    @Override
    public IBinder onBind(Intent arg0) {
        // The service is only started, never bound, so returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // The application context is cast to ApplicationState, so the app's Application class must
        // be that type or this throws ClassCastException.
        appState = ((ApplicationState) getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept so onDestroy can release the wake lock of the intent that started this run. A later
        // start command replaces it and releases the earlier one's wake lock.
        if (serviceIntent != null) {
            BroadcastReceiverVersionAlarma.completeWakefulIntent(serviceIntent);
        }
        serviceIntent=intent;
        try {
            // No request is sent for a logged-out user, and the service stops.
            if (appState.isLogged()) {
                CheckVersion();
            } else {
                stopSelf();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the restart
        // may deliver a null intent.
        return Service.START_STICKY;
    }

    /**
     * The stored login is read three times for prefix, mobile and password. A missing key throws
     * JSONException, which onStartCommand catches before any request is posted.
     */
    private void CheckVersion() throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("device", getDeviceName());
        jsonParams.put("vAndroid", Build.VERSION.RELEASE);
        jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
        jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
        jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
        String pushDeviceRegistrationID =  Utililities.getRegistrationId(getApplicationContext());

        //Asign pushDeviceRegistrationID
        if(pushDeviceRegistrationID.equals(""))
            Utililities.RegistrationIDHandShake(getApplicationContext(), UserInfo.getInstance(getApplicationContext()).getSessionID());

        // The handshake above is only triggered; the value sent here is still the empty string
        // read before it.
        jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);
        try {
            // If the package cannot be found, vOndaVerde is left out of the request rather than
            // aborting it.
            jsonParams.put("vOndaVerde", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        jsonParams.put("carID", Utililities.getUserLogin(getApplicationContext()).getInt("carID"));

        WcfClient.post(getApplicationContext(), "/CheckVersion", jsonParams, UserInfo.getInstance(getApplicationContext()), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.i(TAG, "CheckVersion.onSuccess");
                // Status 0 clears the old-version flag and 1 sets it. Any other code leaves the
                // flag unchanged and is reported only in debug mode.
                try {
                    //Version
                    switch (response.getJSONObject("status").getInt("status")) {
                        case 0: //OK
                            Log.i(TAG, "VERSION OK");
                            appState.setOldVersion(false);
                            break;
                        case 1: //OLD VERSION
                            Log.i(TAG, "OLD VERSION");
                            appState.setOldVersion(true);
                            break;
                        default:
                            if(appState.isDebugMode())
                                Utililities.handleError(getApplicationContext(), "CheckVersion", response.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorCheckVersion));
                            break;
                    }
                } catch (JSONException e) {
                    if(appState.isDebugMode())
                        Utililities.handleError(getApplicationContext(), "CheckVersion", e, getResources().getString(R.string.ErrorCheckVersion));
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                Log.i(TAG, "CheckVersion.onFailure");
                if(appState.isDebugMode())
                    Utililities.handleError(getApplicationContext(), "CheckVersion", e, getResources().getString(R.string.ErrorCheckVersion));
            }

            @Override
            public void onFinish() {
                Log.i(TAG,"CheckVersion.onFinish");
                // This callback runs after either the success or the failure callback, so each
                // posted request ends by stopping the service.
                stopSelf();
            }
        });
    }

    /**
     * If the model already begins with the manufacturer, only the model is used. For example,
     * manufacturer "maker" with model "maker X1" gives "Maker X1", and with model "Z5" gives
     * "Maker Z5".
     */
    public String getDeviceName() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is upper-cased. Null or empty input gives "", and input that
     * already starts upper-case is returned unchanged, e.g. "maker" gives "Maker".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @Override
    public void onDestroy() {
        BroadcastReceiverVersionAlarma.completeWakefulIntent(serviceIntent);
        super.onDestroy();
    }
}
