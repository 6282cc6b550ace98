/*
 * Keeps the server-side state of the current trip in step with the app each time this started
 * service is launched. On every start command it reads the current trip ID and, if one is set,
 * sends an asynchronous GetCurrentTripState request. On an OK reply it stores the returned state
 * ID in the shared ApplicationState. If a status-bar notification is visible and that state ID is
 * 5, it also shows a notification built from the cancel-trip string. The service stops itself once
 * the request finishes, or at once when no trip is set, so each start makes one request.
 */
package assist.taxiguardian.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.restclient.WcfClient;
import assist.taxiguardian.statusbarnotification.StatusBarNotification;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class TripStateService extends Service
{
    private String TAG = this.getClass().getSimpleName();
    Intent serviceIntent;
    UserInfo userInfo;
    private ApplicationState appState;

    /**
     * Returns null because the service is only ever started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i(TAG, "onCreate");

        // The cast needs the application class to be ApplicationState; otherwise creation fails
        // with a ClassCastException.
        appState = (ApplicationState) getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        serviceIntent = intent;
        try
        {
            // A JSONException raised while the request is being built is only printed, and the
            // start still returns START_STICKY.
            GetTripState();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // START_STICKY lets the system recreate the service after it is killed, and the intent
        // passed then can be null.
        return Service.START_STICKY;
    }

    private void GetTripState() throws JSONException
    {
        // A trip ID of 0 means there is no current trip, which sends control to the else branch
        // below.
        final int tripID = Utililities.getCurrentTripID(getApplicationContext());
        if (tripID != 0)
        {
            RequestParams params = new RequestParams();
            params.put("tripID", String.valueOf(tripID));

            // The call returns at once, and the handler below runs later when the response
            // arrives, so GetTripState ends before any state is stored.
            WcfClient.get(getApplicationContext(), "/GetCurrentTripState", params, UserInfo.getInstance(getApplicationContext()), new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccess(JSONObject result)
                {
                    Log.i(TAG, "GetTripState.onSuccess");
                    try
                    {
                        // The status code sits inside a nested "status" object, and any code other
                        // than OK leaves the stored trip state unchanged without logging.
                        int status = result.getJSONObject("status").getInt("status");
                        if (status == Utililities.Status.OK.GetID())
                        {
                            appState.setCurrentTripStateID(result.getInt("tripStateID"));
                            if (appState.isNotificatioVisible())
                            {
                                Log.i(TAG, "CheckNewTrip.StatusBarNotification");
                                StatusBarNotification statusBarNotification = new StatusBarNotification();
                                // Only a state ID of exactly 5 produces a notification; every
                                // other value is stored but shows nothing.
                                if (result.getInt("tripStateID") == 5)
                                {
                                    statusBarNotification.showNotification(TripStateService.this, "TaxiGuardian", getResources().getString(R.string.cancel_trip_upp), tripID);
                                }
                            }

                        }
                    }
                    catch (JSONException e)
                    {
                        // Errors while parsing the reply reach handleError only in debug mode;
                        // otherwise they are dropped.
                        if (appState.isDebugMode())
                            Utililities.handleError(getApplicationContext(), "TripStateService", e, getResources().getString(R.string.ErrorGettingTripState));
                    }
                }
                
				@Override
				public void onFailure(Throwable e, String response)
		        {
                	Log.i(TAG, "GetTripState.onFailure");
            		if (appState.isDebugMode())
            			Utililities.handleError(getApplicationContext(), "TripStateService", e, getResources().getString(R.string.ErrorGettingTripState));
		        }

                // onFinish runs after either onSuccess or onFailure, so the service stops after
                // every response.
                @Override
                public void onFinish()
                {
                	Log.i(TAG, "GetTripState.onFinish");
                    stopSelf();
                }


            });
        }
        else
        {
        	// With no trip set, the service stops itself and also calls StopTripStateService.
        	stopSelf();
            Utililities.StopTripStateService(getApplicationContext());
        }

    }
}
