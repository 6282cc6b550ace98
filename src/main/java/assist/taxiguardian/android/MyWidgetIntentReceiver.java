/*
 * Turns taps on the panic widget button into a delayed panic report sent to the server. The first
 * tap starts the location service, shows a "sending" image and schedules a 5-second task, and a
 * second tap within that window cancels it. The pending state lives in ApplicationState so the
 * next broadcast can see it. When the task fires, the current location is posted to /AddPanic.
 * Server errors and network failures lead to at most three spaced retries, an expired session
 * triggers a re-validation of stored credentials before posting again, and each ending path resets
 * the button image.
 */
package assist.taxiguardian.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWidgetIntentReceiver extends BroadcastReceiver {

	/**
	 * Passed as panicAlertCondition to AddPanic and carried unchanged through every retry.
	 */
	private final int PanicSOS = 1;
	/**
	 * Number of retries scheduled so far; ReintentPanic compares it against 3, and ReintentFail
	 * sets it back to zero.
	 */
	private int ReintentPanicCount = 0;
	private ApplicationState appState;
	private Runnable rnaDoActions;
	private Handler hndDoActions;	
	UserInfo userInfo;
	/**
	 * Both handlers use the no-argument constructor, so they post to the looper of the thread that
	 * creates this receiver.
	 */
	private Handler handlerPanic = new Handler();
	private Handler handlerPanicSent = new Handler();
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// Only the custom panic action built by buildButtonPendingIntent is handled, and any other
		// action is ignored. getAction() is dereferenced directly, so the intent must carry an
		// action.
		if (intent.getAction().equals(
				"assist.taxiguardian.intent.action.SEND_PANIC")) {

			userInfo = UserInfo.getInstance(context
					.getApplicationContext());		
			
			appState = ((ApplicationState) context.getApplicationContext()); 
			// Started on every tap, including a cancelling one, so a location fix can be gathered
			// while the 5-second delay runs.
			Intent i = new Intent(context.getApplicationContext(),
					CurrentLocationService.class);
			context.startService(i);
			
			// The flag works as a toggle: true means a panic is counting down, so this tap removes
			// the scheduled runnable, clears the flag and restores the idle image.
			if(appState.isProcessWidGetPanic())
			{
				appState.getHndDoActions().removeCallbacks(appState.getRnaDoActions());
				
				appState.setProcessWidGetPanic(false);
				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.widget_panic);
				views.setImageViewResource(R.id.widget_panic_button,
						R.drawable.bot_enviar);
				MyWidgetProvider.pushWidgetUpdate(
						context.getApplicationContext(), views);
			}
			else
			{
				appState.setProcessWidGetPanic(true);
				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.widget_panic);
				views.setImageViewResource(R.id.widget_panic_button,
						R.drawable.bot_enviando);
				MyWidgetProvider.pushWidgetUpdate(
						context.getApplicationContext(), views);
				
				// The handler and runnable are stored on the application object rather than in
				// this receiver. This lets the next tap's broadcast, whichever receiver instance
				// handles it, remove the same callback.
				appState.setHndDoActions(new Handler());
				appState.setRnaDoActions(new Runnable(){
					public void run() {
						// Checked again when the delay expires because a cancelling tap clears the
						// flag. Clearing it afterwards makes the next tap start a new countdown
						// instead of cancelling.
						if(appState.isProcessWidGetPanic())
						{
							updateWidgetSendPanicAndButtonListener(context);
							appState.setProcessWidGetPanic(false);							
						}						
					}
				});
				
				appState.getHndDoActions().postDelayed(appState.getRnaDoActions(), 5000);
			}
		}
	}
	
	/**
	 * Sets a fresh click PendingIntent on the button, then loads the user data and either posts
	 * the panic or stops. A missing location or a false result from fillUserInfo ends through
	 * EndSendPanic, which opens the Login screen.
	 */
	private void updateWidgetSendPanicAndButtonListener(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_panic);
		views.setOnClickPendingIntent(R.id.widget_panic_button,
				buildButtonPendingIntent(context));
		// Instruct the widget manager to update the widget

		MyWidgetProvider.pushWidgetUpdate(context.getApplicationContext(), views);
		try {
			if (userInfo.fillUserInfo(context.getApplicationContext())) {
				Location loc = userInfo.getCurrentLocation();
				// A null fix means there are no coordinates to send, so the panic ends with the
				// no-send message.
				if (userInfo.getCurrentLocation() == null) {
					EndSendPanic(
							context,
							context.getResources().getString(
									R.string.MsgPanicNoSend));
				} else {
					AddPanic(loc.getLatitude(), loc.getLongitude(),
							PanicSOS, loc.getAccuracy(), context);
				}

			} else {
				EndSendPanic(
						context,
						context.getResources().getString(
								R.string.ErrorAddPanic));
			}
		} catch (JSONException e) {
			Utililities
					.handleError(
							context.getApplicationContext(),
							"MyWidgetIntentReceiver",
							e,
							context.getResources().getString(
									R.string.ErrorAddPanic));
			EndSendPanic(context, context.getResources().getString(R.string.ErrorAddPanic));
		}

	}

	/**
	 * Posts latitude, longitude and accuracy to /AddPanic, and the response's status.status
	 * chooses the path. OK shows the sent image, SessionExpired re-validates the login, and any
	 * other status or an unreadable body schedules a retry. panicAlertCondition is not written to
	 * the JSON; it is only passed on to ReintentPanic.
	 */
	private void AddPanic(final double lat, final double lng,
			final int panicAlertCondition, final float accuracy,
			final Context context) throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("lat", lat);
		jsonParams.put("lng", lng);
		jsonParams.put("accuracy", accuracy);

		WcfClient.post(context.getApplicationContext(), "/AddPanic", jsonParams,
				userInfo, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject timeline) {
						int status;
						try {
							status = timeline.getJSONObject("status").getInt(
									"status");

							if (status == Utililities.Status.OK.GetID()) {
								PanicDone(context);
							}
							else if(status == Utililities.Status.SessionExpired.GetID())
							{
								// After a successful revalidation, CheckLogin posts the panic
								// again with the location read at that time.
								ReintentLogin(context);
							}else {
								Utililities
										.handleError(
												context.getApplicationContext(),
												"AddPanic",
												timeline.getJSONObject("status")
														.getString(
																"errorMessage"),
												context.getResources()
														.getString(
																R.string.ErrorAddPanic));
								// intentamos nuevamente enviar el panico
								ReintentPanic(lat, lng,panicAlertCondition, accuracy,context);
							}
						} catch (JSONException e) {
							Utililities
									.handleError(
											context.getApplicationContext(),
											"AddPanic",
											e,
											context.getResources().getString(
													R.string.ErrorAddPanic));
							
							// intentamos nuevamente enviar el panico
							try {
								Log.i("PANIC", "ReintentPanic");
								Toast.makeText(context.getApplicationContext(), 
						        		context.getResources().getString(
																R.string.retrying),
										Toast.LENGTH_LONG).show();
								ReintentPanic(lat, lng,panicAlertCondition, accuracy,context);
							} catch (JSONException e1) {
								Utililities
										.handleError(
												context.getApplicationContext(),
												"AddPanic",
												e1,
												context.getResources()
														.getString(
																R.string.ErrorAddPanic));
							}
						}
					}

					// On a network or HTTP failure, logs the error and schedules a retry with the
					// same coordinates, so the location is not re-read between attempts.
					@Override
					public void onFailure(Throwable e, String response) {

						Utililities
								.handleError(
										context.getApplicationContext(),
										"AddPanic",
										e,
										context.getResources().getString(
												R.string.ErrorAddPanic));
						try {
							Log.i("PANIC", "ReintentPanic");
							ReintentPanic(lat, lng,panicAlertCondition, accuracy,
									context);
						} catch (JSONException e1) {
							Utililities.handleError(
									context.getApplicationContext(),
									"AddPanic",
									e1,
									context.getResources().getString(
											R.string.ErrorAddPanic));
						}

					}

					// Runs once the request finishes, whatever the outcome, and rebinds the
					// button's click intent so later taps still reach this receiver.
					@Override
					public void onFinish() {
						RemoteViews views = new RemoteViews(
								context.getPackageName(), R.layout.widget_panic);

						views.setOnClickPendingIntent(R.id.widget_panic_button,
								buildButtonPendingIntent(context));
						// Instruct the widget manager to update the widget

						MyWidgetProvider.pushWidgetUpdate(
								context.getApplicationContext(), views);
					}
				});
	}

	/**
	 * Reached after a session check succeeds. If user data loads, marks the app as logged in and
	 * posts the panic with the current location; otherwise stops with EndSendPanic. A
	 * JSONException from AddPanic is caught here and only printed.
	 */
	private void CheckLogin(Context context) throws JSONException {
		if (userInfo.fillUserInfo(context.getApplicationContext())) {
			appState.setLogged(true);
			Location loc = userInfo.getCurrentLocation();		
			try {
				AddPanic(loc.getLatitude(), loc.getLongitude(), PanicSOS,
						loc.getAccuracy(), context);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			

		} else {
			EndSendPanic(
					context,
					context.getResources().getString(R.string.ErrorAddPanic));
		}
	}

	/**
	 * Re-validates an expired session by sending the stored prefix, mobile, password and push
	 * registration ID to /SessionExpiredValidation. Without a session ID the attempt ends at once
	 * with EndSendPanic.
	 */
	private void ReintentLogin(final Context context) {
		try {
			if (userInfo.getSessionID() != null) {
				JSONObject jsonParams = new JSONObject();
				jsonParams
						.put("prefix", Utililities.getUserLogin(context)
								.getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(context)
						.getString("mobile"));
				jsonParams.put("userPassword", Utililities
						.getUserLogin(context).getString("password"));
				String pushDeviceRegistrationID = Utililities
						.getRegistrationId(context);
				jsonParams.put("pushDeviceRegistrationID",
						pushDeviceRegistrationID);

				Log.i("Widget", "SessionExpiredValidation");
				WcfClient.post(context.getApplicationContext(),
						"/SessionExpiredValidation", jsonParams, userInfo,
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject timeline) {
								int status;
								try {

									status = timeline.getJSONObject("status")
											.getInt("status");

									// OK means a new session, so user info, parameters and the
									// server list are refreshed from the response before
									// CheckLogin reads them. SessionAlive skips the refresh and
									// goes straight to CheckLogin.
									if (status == Utililities.Status.OK.GetID()) {
										UserInfo.fillUserInfo(context.getApplicationContext(),
												timeline);
										Parameter.fillParameters(
												context.getApplicationContext(),
												timeline.getJSONArray("parameters"));
										Server.fillServers(context.getApplicationContext(), timeline
												.getJSONArray("servers"));

										Log.i("Widget", "onResume.CheckLogin");
										try {
											CheckLogin(context);			
																							
										} catch (JSONException e) {
											Utililities
													.handleError(
															context.getApplicationContext(),
															"CheckLogin",
															e,
															context.getResources()
																	.getString(
																			R.string.ErrorLogin));
										}

									} else if (status == Utililities.Status.SessionAlive
											.GetID()) {
										try {
											CheckLogin(context);
										} catch (JSONException e) {
											Utililities
													.handleError(
															context.getApplicationContext(),
															"CheckLogin",
															e,
															context.getResources()
																	.getString(
																			R.string.ErrorLogin));
										}
									} else {
										// Any other status ends the panic and opens the Login
										// screen, as do a parse error and a failed request below.
										Utililities
												.handleError(
														context.getApplicationContext(),
														"SessionExpiredValidation",
														timeline.getJSONObject(
																"status")
																.getString(
																		"errorMessage")
																.toString(),
														context.getResources()
																.getString(
																		R.string.ErrorCloseSesion));
										EndSendPanic(
												context,
												context.getResources()
														.getString(
																R.string.ErrorAddPanic));
									}
								} catch (JSONException e) {
									Utililities
											.handleError(
													context.getApplicationContext(),
													"SessionExpiredValidation",
													e.getMessage(),
													context.getResources()
															.getString(
																	R.string.ErrorCloseSesion));
									EndSendPanic(context, context.getResources().getString(R.string.ErrorAddPanic));
								}
							}

							@Override
							public void onFailure(Throwable e, String response) {
								EndSendPanic(
										context,
										context.getResources().getString(
												R.string.ErrorAddPanic));
							}
						});
			} else {
				EndSendPanic(
						context,
						context.getResources().getString(
								R.string.ErrorAddPanic));
			}
		} catch (JSONException e) {
			Utililities.handleError(context.getApplicationContext(),
					"SessionExpiredValidation", e, context.getResources()
							.getString(R.string.ErrorCloseSesion));
		}
	}	
	
	/**
	 * Shows the sent image, then after 2000 ms returns the button to its idle image. For example,
	 * a success at t=0 shows bot_enviado until about t=2 s.
	 */
	private void PanicDone(final Context context)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_panic);
		views.setImageViewResource(R.id.widget_panic_button,
				R.drawable.bot_enviado);
		MyWidgetProvider.pushWidgetUpdate(
				context.getApplicationContext(), views);
		
		handlerPanicSent.postDelayed(new Runnable() {
			public void run() {			
				
				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.widget_panic);
				views.setImageViewResource(R.id.widget_panic_button,
						R.drawable.bot_enviar);
				MyWidgetProvider.pushWidgetUpdate(
						context.getApplicationContext(), views);
			}

		}, 2000);
	}

	/**
	 * Shared stop path: shows a toast, restores the idle image, then opens Login.
	 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
	 * context.
	 */
	private void EndSendPanic(Context context, String msj) {
		Toast.makeText(context.getApplicationContext(), msj, Toast.LENGTH_LONG)
				.show();
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_panic);
		views.setImageViewResource(R.id.widget_panic_button,
				R.drawable.bot_enviar);
		MyWidgetProvider.pushWidgetUpdate(
				context.getApplicationContext(), views);
		Intent intent = new Intent(context, Login.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Reached once the retry limit is passed. Resetting the counter gives a later panic its own
	 * three retries.
	 */
	private void ReintentFail(Context context) {
		
		Toast.makeText(
				context.getApplicationContext(),
				context.getResources().getString(
						R.string.ErrorAddPanic),
				Toast.LENGTH_LONG).show();
		ReintentPanicCount = 0;
			
		RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_panic);
		views.setImageViewResource(R.id.widget_panic_button,R.drawable.bot_enviar);
		MyWidgetProvider.pushWidgetUpdate(context.getApplicationContext(), views);
	}
		
	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT makes every call return the same broadcast
	 * PendingIntent for this action, updated in place, rather than a new one.
	 */
	public static PendingIntent buildButtonPendingIntent(Context context) {
 
        Intent intent = new Intent();
        intent.setAction("assist.taxiguardian.intent.action.SEND_PANIC");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
		
	/**
	 * Se se vuelve a enviar el panico si este no se ha completado.
	 * @param lat
	 * @param lng
	 * @param panicAlertCondition
	 * @param accuracy
	 * @param context
	 * @throws JSONException 
	 */
	private void ReintentPanic(final double lat, final double lng,final int panicAlertCondition,final float accuracy,
			                   final Context context) throws JSONException { 	
		
	   // Calls 1 to 3 each schedule a new post 3000 ms later. Call 4 raises the count to 4, which
	   // exceeds 3 and goes to ReintentFail, so there is one original post plus at most three
	   // retries.
	   ReintentPanicCount ++;
	   
	   if(ReintentPanicCount>3)
	   {
		    ReintentFail(context);
	   }
	   else
	   {
		// Ejecutar el handler 3 segundos despues 
		   handlerPanic.postDelayed(new Runnable() {
				// Runs on handlerPanic after the delay. The toast tells the user a retry is under
				// way before AddPanic posts again with the same values.
				public void run() {
					
						Toast.makeText(context.getApplicationContext(), 
								 	   context.getResources().getString(R.string.retrying), 
								 	   Toast.LENGTH_SHORT).show();
						
						try {
							AddPanic(lat, lng,panicAlertCondition, accuracy,context);
				    	} catch (JSONException e) {					
				    		Utililities
							.handleError(
									context.getApplicationContext(),
									"AddPanic",
									e,
									context.getResources().getString(
											R.string.ErrorAddPanic));	
						}
	
				}

		    }, 3000);
	   }
		
	}

}
