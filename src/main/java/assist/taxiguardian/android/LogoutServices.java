/*
 * Logs the user out from a started service. With endSession set it posts /Logout with the session
 * ID and, only on status 0, clears stored user, server, alert and parameter data, stops location
 * tracking, GCM reception and the location alarm, deletes the location logs, and then either opens
 * Login or cancels pending requests. Without endSession it clears part of that locally and skips
 * the server. Each response path ends in stopSelf.
 */
package assist.taxiguardian.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import assist.taxiguardian.android.utils.Constants;
import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutServices extends Service {

    private UserInfo userInfo;
    private ApplicationState appState;
    private Context appContext;
    private Context actContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appState = ((ApplicationState) getApplicationContext());
        userInfo = UserInfo.getInstance(getApplicationContext());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Passes the service itself as the activity context, which is why the Login intents
            // below add FLAG_ACTIVITY_NEW_TASK.
            LogoutFromService(this, this.getApplicationContext(), UserInfo.getInstance(this.appContext).getSessionID(), true, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Not restarted if the system kills it, so a logout is not retried on its own.
        return START_NOT_STICKY;
    }

    /**
     * launchLogin chooses between opening Login and cancelling outstanding requests after a
     * successful server logout; endSession chooses between the server call and a local-only
     * logout.
     */
    public void LogoutFromService(final Context actContext, final Context appContext, String sessionID, final boolean launchLogin, boolean endSession) throws JSONException {
        Log.i("Utilities", "Logout");
        if (endSession) {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("userID", UserInfo.getInstance(appContext).getUserID());
            WcfClient.postWithSessionID(appContext, "/Logout", jsonParams, sessionID, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject timeline) {
                    try {
                        int status = timeline.getJSONObject("status").getInt("status");
                        // Local data is cleared only when the server confirms; any other status, a
                        // malformed reply or a network failure leaves the user logged in and
                        // reports the error.
                        if (status == 0) {
                            ApplicationState appState = ((ApplicationState) appContext);
                            UserInfo.clearUserInfo(appContext);
                            Server.clearServer(appContext);
                            Alert.clearAlerts(appContext);
                            Parameter.clearParameters(appContext);
                            // Defaults to false when the key is absent, so the stored login is
                            // removed unless the user chose to be remembered.
                            Boolean rememberInfo = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE).getBoolean("assist.taxiguardian.android.LOGIN_CHKREMEMBER", false);
                            if (!rememberInfo) {
                                UserInfo.CleanStoreUserLogin(appContext);
                            }
                            appState.setLogged(false);
                            appState.setCurrentTripStateID(0);
                            appState.setIsPopUpOn(false);
                            // Tracking is stopped on several fronts: the location service, the GCM
                            // receiver, TestLocationService and the repeating alarm, so no new fix
                            // is stored after logout.
                            Utililities.StopLocationService(actContext);
                            Utililities.EnableGcmBroadcastReceiver(appContext, false);
                            Intent i = new Intent(appContext, TestLocationService.class);
                            i.setAction(Constants.STOPFOREGROUND_ACTION);
                            appContext.startService(i);
                            BroadcastReceiverLocationAlarm alarm = new BroadcastReceiverLocationAlarm();
                            alarm.CancelAlarm(appContext);
                            // Matches the log name LocationService writes to.
                            Utililities.deleteLog(LocationService.class.getSimpleName() + "Log");
                            Utililities.deleteLog("CurrentLocationServiceLog");
                            if (launchLogin) {
                                Intent loginIntent = new Intent(actContext, Login.class);
                                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // Required when the context is not an activity, as when this
                                // service is the caller.
                                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                actContext.startActivity(loginIntent);
                            } else {
                                // Without opening Login, pending requests are cancelled so no
                                // reply arrives for the logged-out user.
                                WcfClient.cancelRequests(appContext);
                            }
                            stopSelf();
                        } else {
                            Utililities.handleError(appContext, "Logout", timeline.getJSONObject("status").getString("errorMessage"), actContext.getResources().getString(R.string.ErrorCloseSesion));
                            stopSelf();
                        }
                    } catch (JSONException e) {
                        Utililities.handleError(appContext, "Logout", e.getMessage(), actContext.getResources().getString(R.string.ErrorCloseSesion));
                        stopSelf();
                    }
                }

                @Override
                public void onFailure(Throwable e, String errorResponse) {
                    Utililities.handleError(appContext, "Logout", e, actContext.getResources().getString(R.string.ErrorCloseSesion));
                    stopSelf();
                }
            });
        } else {
            // Local-only path: clears user and server data, but keeps alerts, parameters, the
            // remembered login and the location alarm, and opens Login regardless of launchLogin.
            UserInfo.clearUserInfo(appContext);
            Server.clearServer(appContext);
            appState.setLogged(false);
            Utililities.StopLocationService(actContext);
            Utililities.EnableGcmBroadcastReceiver(appContext, false);
            Intent intent = new Intent(actContext, Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            actContext.startActivity(intent);
            stopSelf();
        }
    }
}
