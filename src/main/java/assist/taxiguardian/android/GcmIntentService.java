/*
 * Handles one push from Google Cloud Messaging on the IntentService worker thread, then confirms
 * it to the server. A "message" payload either starts LogoutServices or records the unread count,
 * flags a new message and may show a status bar notification. A "trip" payload may store a new
 * trip in the local database, update the current trip state and notify the user. The payload's
 * pushEventID is then posted to /SetPushEventsAsReceived, while onHandleIntent waits on a
 * CountDownLatch for up to ten seconds. The wake lock taken by GcmBroadcastReceiver is released in
 * that post's onFinish, or directly for pushes with no extras, send errors, deleted notices and
 * JSON errors.
 */
package assist.taxiguardian.android;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.database.DatabaseHelper;
import assist.taxiguardian.database.TripModel;
import assist.taxiguardian.restclient.WcfClient;
import assist.taxiguardian.statusbarnotification.StatusBarNotification;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	
	DatabaseHelper db;
	TripModel tm;
	
	private ApplicationState appState;

	public static final String TAG = "GCM Demo";

	public GcmIntentService() {
		super("GcmIntentService");
		Log.i(TAG, "GcmIntentService()");
	}
	
	/**
	 * Intent of the push being handled; IntentService runs one intent at a time, and the next push
	 * replaces this field.
	 */
	Intent serviceIntent;

	@Override
	protected void onHandleIntent(Intent intent) {
		serviceIntent = intent;
		
		Log.i(TAG, "onHandleIntent()");
		
		try {
			appState = (ApplicationState)getApplicationContext();
			
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you received in
			// your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);
	
			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				// Send-error and deleted notices carry nothing to process, so only the wake lock
				// is released.
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					GcmBroadcastReceiver.completeWakefulIntent(serviceIntent);
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					GcmBroadcastReceiver.completeWakefulIntent(serviceIntent);
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {  
					Log.i(TAG, "Received: " + extras.toString());
					
					// Stays 0 when the push has neither a message nor a trip key, and 0 is then
					// what the server is told. When both keys are present, the trip's ID, read
					// later, is the one sent.
					long pushEventID = 0;
					
		            //Capture the Message Event
					if (extras.containsKey("message")) {
						JSONObject message = new JSONObject(extras.getString("message"));
						// A logout push stores a notification flag and hands the logout to
						// LogoutServices; the unread count and pushEventID are not read in that
						// case.
						if (message.getBoolean("logout")) {
							Utililities.storeNewNotification(getApplicationContext(), true);
							
							Intent logoutIntent = new Intent(getApplicationContext(), LogoutServices.class);
							getApplicationContext().startService(logoutIntent);
						}
						else {
							SharedPreferences.Editor editor = getSharedPreferences("prefMessages", MODE_PRIVATE).edit();
							// unreadCount arrives as a string and is parsed to an int before being
							// stored under unreadMessages in prefMessages.
							editor.putInt("unreadMessages", Integer.parseInt(message.getString("unreadCount")));
							editor.commit();
							
							pushEventID = Long.parseLong(message.getString("pushEventID"));
							UserInfo.saveInstance(getApplicationContext());
							appState.setNewMessage(true);
							
							//Check Notification in Status Bar 
							if (appState.isNotificatioVisible()) {
								Log.i(TAG, "CheckNewMessage.StatusBarNotification"); 
								StatusBarNotification statusBarNotification = new StatusBarNotification();
								statusBarNotification.showNotification(this, "TaxiGuardian", 
										getResources().getString(R.string.new_message), message.getInt("messageID"));
							}
						}
					}
					
		            //Capture the Trip Event
					if (extras.containsKey("trip")) {
						JSONObject trip = new JSONObject(extras.getString("trip"));
						pushEventID = Long.parseLong(trip.getString("pushEventID"));
						
						// A tripID of 0 or less is not handled as a trip; only its pushEventID is
						// used then.
						if (trip.getInt("tripID") > 0 ) {
														
							//Trip state 9 is handled as state 1
							int tripStateId = trip.getInt("tripStateID");
							if (tripStateId == 9)
								tripStateId = 1;
							
							Log.i(TAG, "Trip Recieved: " + trip.getInt("tripID"));
							// The trip is inserted only when it is in state 1, the current trip
							// state is neither 2 nor 3, and the lookup by tripID returns a trip
							// whose ID is 0. A repeated push for a stored trip is therefore not
							// added twice.
							db = new DatabaseHelper(this.getApplicationContext());
							tm = new TripModel();
							tm.setTripID(trip.getInt("tripID"));
							tm.setTripFromAddress(trip.getString("tripFromAddress"));
							tm.setTripToAddress(trip.getString("tripToAddress"));
							tm.setTripFromlat((float)trip.getDouble("tripFromlat"));
							tm.setTripFromlng((float)trip.getDouble("tripFromlng"));
							tm.setUserID(trip.getInt("userID"));
							Calendar cal = Calendar.getInstance();
							tm.setReceivedTripDateTime(cal.getTimeInMillis());
							tm.setReference(trip.getString("reference"));
							tm.setTripStateID(tripStateId);
							tm.setAutomaticMode(trip.getInt("automaticMode"));
							tm.setObservations(trip.getString("observations"));
							
							//Add trip to database
							if (tripStateId == 1 && 
								(appState.getCurrentTripStateID() != 2 && 
								appState.getCurrentTripStateID() != 3) && 
								db.getTripByID(trip.getInt("tripID")).getTripID() == 0)
									db.addTrip(tm);
			                
			                	// Any state other than 1, including 5, which gets the
			                	// canceled_trip notification below, becomes the app's current trip
			                	// state.
			                	if (tripStateId != 1)
			                		appState.setCurrentTripStateID(tripStateId);
							
			    				//Check Notification in Status Bar 
			    				if (appState.isNotificatioVisible()) {
			    					Log.i(TAG, "CheckNewTrip.StatusBarNotification"); 
			    					StatusBarNotification statusBarNotification = new StatusBarNotification();
			    					// State 1 plays a sound and puts the trip ID in the text, and
			    					// state 5 uses the canceled_trip text. Other states show no
			    					// notification.
			    					if (tripStateId == 1) {
										Utililities.PlayASound(this);
			    						statusBarNotification.showNotification(this, "TaxiGuardian", 
			    							getResources().getString(R.string.new_trip_upp)+ trip.getInt("tripID"), trip.getInt("tripID"));
			    					}

			    					if (tripStateId == 5) {
			    						statusBarNotification.showNotification(this, "TaxiGuardian",
			    							getResources().getString(R.string.canceled_trip), trip.getInt("tripID"));
			    					}
			    				}
			                
			                	// Recorded for every trip with a positive ID, whatever its state
			                	// and whether or not it was stored.
			                	appState.setLastTripReceived(trip.getInt("tripID"));
						}
					}
					
					//Mark the push event as received on server
					CountDownLatch signal = new CountDownLatch(1);
					SetPushEventsAsReceived(pushEventID, signal);
					
					// Blocks the worker thread for up to 10000 ms so the service does not finish
					// before the post's callbacks run. The result of await is ignored, so a slow
					// server just lets handling end after ten seconds.
					signal.await(10000, TimeUnit.MILLISECONDS); 
				}
			}
			else {
				// A push with no extras is dropped and only the wake lock is released.
				GcmBroadcastReceiver.completeWakefulIntent(serviceIntent);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			// A malformed payload ends handling here; no confirmation is posted and the wake lock
			// is released.
			GcmBroadcastReceiver.completeWakefulIntent(serviceIntent);
		}
		catch (InterruptedException e) {
			// The wait for the confirmation was interrupted; the wake lock is released here.
			e.printStackTrace();
			GcmBroadcastReceiver.completeWakefulIntent(serviceIntent);
		}
	}
	
	private void SetPushEventsAsReceived(long pushEventID, final CountDownLatch signal) throws JSONException {
		JSONObject jsonParams = new JSONObject();
        jsonParams.put("pushEventID", pushEventID);
        
        // Read before the post, so a session-expired answer logs out the session the request was
        // sent with, even if UserInfo changes meanwhile.
        final String sessionID = UserInfo.getInstance(getApplicationContext()).getSessionID();
        // The push's own intent, as a later push replaces the field before this answer comes.
        final Intent pushIntent = serviceIntent;
        
        WcfClient.post(getApplicationContext(), "/SetPushEventsAsReceived", jsonParams,
        	UserInfo.getInstance(getApplicationContext()), new JsonHttpResponseHandler() {
        		@Override
        		public void onSuccess(JSONObject result) {
        			Log.i(TAG, "SetPushEventsAsReceived.onSuccess"); 
        			try {
        				int status = result.getJSONObject("status").getInt("status");
				
        				// Status 0 means accepted and 3 an expired session, which logs the user
        				// out. Any other code is reported only in debug mode.
        				switch (status) {
        					case 0: // OK
        					break;
				
        					case 3: // Session expired
        						Log.i(TAG, "SetPushEventsAsReceived.Logout");
        						Utililities.Logout(GcmIntentService.this, getApplicationContext(), sessionID, false, false);
        					break;

        					default:
        						if (appState.isDebugMode()) {
        							Utililities.handleError(getApplicationContext(), "SetPushEventsAsReceived", 
        								result.getJSONObject("status").getString("errorMessage"), 
        								getResources().getString(R.string.ErrorSetAlertAsRead));
        						}
        					break;
        				}
        			}
        			catch (JSONException e) {
        				if (appState.isDebugMode()) {
        					Utililities.handleError(getApplicationContext(), "SetPushEventsAsReceived", e,
        						getResources().getString(R.string.ErrorSetAlertAsRead));
        				}
        			}
        		}
			
        		@Override
        		public void onFailure(Throwable e, String response) {
        			if (appState.isDebugMode()) {
        				Utililities.handleError(getApplicationContext(), "GcmIntentService.SetPushEventsAsReceived", e,
        					getResources().getString(R.string.ErrorSetAlertAsRead));
        			} 
        		}

        		@Override
        		public void onFinish() {
        			Log.i(TAG, "SetPushEventsAsReceived.onFinish"); 
        			// onFinish runs after both success and failure, so in either case the push's
        			// wake lock is released and the waiting worker thread is freed.
        			GcmBroadcastReceiver.completeWakefulIntent(pushIntent);
        			signal.countDown();
        		}
		}); 
	}
}
