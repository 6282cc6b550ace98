/*
 * Shows a driver's accepted trip on a map while the taxi heads to the passenger's pickup point,
 * and moves the trip on until it is started, cancelled or taken away. onCreate reads the pickup
 * coordinates, addresses, trip id and observations from the launching intent, draws the map and
 * asks the server for the payment method and the client's details. Two Handler loops, posted in
 * onResume and removed in onPause, poll shared ApplicationState. One redraws the driver's marker,
 * reacts to cancelled or operator-taken trip states and reports arrival once in range; the other
 * offers unread central messages. A call answered with an expired session logs in again through
 * /SessionExpiredValidation and then retries itself, and a successful StartTrip hands control to
 * FinishTrip.
 */
package assist.taxiguardian.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.android.utils.Utililities.Status;
import assist.taxiguardian.restclient.WcfClient;
import assist.taxiguardian.statusbarnotification.StatusBarNotification;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the item click listener for the assistance list built in showDialog, so a
 * tap there lands in onItemClick below.
 */
public class CurrentTrip extends ActionBarActivity implements AdapterView.OnItemClickListener {

	/**
	 * Singleton that supplies the polling intervals, the arrival distance and the base URL for
	 * profile pictures.
	 */
	Parameter parameter;
	/**
	 * Application object shared with the rest of the app: the logged flag, the current trip state
	 * id, the new-message flag and notification visibility all live here and are read by the
	 * polling loops.
	 */
	ApplicationState appState;

	/**
	 * The trip-state runnable reposts itself on this handler, so removeCallbacks in StopTimers is
	 * what ends the loop while paused.
	 */
	private Handler hndTripState;
	private Runnable rnaTripState;

	/**
	 * Same pairing for the unread-message loop, which runs on its own interval.
	 */
	private Handler hndMessage;
	private Runnable rnaMessage;

	private GoogleMap map;
	/**
	 * The driver's own position marker. It is replaced on every SetOwnMarker call and stays null
	 * until the first poll or until UpdatePosition succeeds.
	 */
	private Marker marker;
	/**
	 * Read with getInt, so a missing extra gives 0, which StartTrip and ReturnTrip answer with a
	 * toast instead of a request.
	 */
	private int tripID;
	/**
	 * startDir and reference become the title and snippet of the pickup marker shown in the custom
	 * info window.
	 */
	private String startDir;
	private String reference;
	/**
	 * Only displayed here and forwarded to FinishTrip when the trip starts.
	 */
	private String endDir;
	/**
	 * The pickup marker. It is kept so a repeated map-load callback removes the old one before
	 * adding another.
	 */
	private Marker markerAddress;
	/**
	 * Pickup point built from the intent's lat and lng. The camera centres on it, arrival distance
	 * is measured to it, and UpdatePosition reports it as the driver's position.
	 */
	private Location startPoint;
	/**
	 * Name of the first company returned by GetPaymentMethod; stays null when the trip is paid in
	 * cash or the call fails.
	 */
	public String company;
	private UserInfo userInfo;
	/**
	 * True once arrival has been reported or a report is in flight, so the polling loop stops
	 * calling isClose. In the shown code only a failed InPlaceOnTrip request sets it back to
	 * false.
	 */
	private boolean InPlace = false;
	/**
	 * Request code for the CancelTrip activity; onActivityResult acts only on results carrying
	 * this code.
	 */
	private static final int ACTION_CANCEL_TAXI = 1;
	/**
	 * Set when the server accepts the arrival report with a tripStateID of 0. While true, the
	 * start button starts the trip at once instead of asking for confirmation first.
	 */
	boolean pushSend = false;
	/**
	 * Keeps the polling loop from stacking dialogs: each state dialog is shown only while this is
	 * false and sets it true. The shown code never sets it back to false.
	 */
	boolean IsPopUpOpen = false;
	public String cashTrip="";
	RelativeLayout btnGeoLoc;
	ImageView btnGeoLocTrip, imgBtnAssistTrip;
	RelativeLayout btnObservations;
	/**
	 * Assistance options from Alert.getInstance; their order must match the position cases in
	 * onItemClick.
	 */
	ArrayList<Alert> alertas;
	/**
	 * Semicolon-separated notes from the intent. Clicking the observations button rewrites this
	 * field into newline form.
	 */
	private String observations;
	/**
	 * mView, mDialog, mListView and mAdapter are all rebuilt on each showDialog call; onItemClick
	 * closes whatever mDialog currently holds.
	 */
	View mView;
	Dialog mDialog;
	ListView mListView;
	ListAssistAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole setup runs inside one try, so any failure, such as a missing extra or view,
		// skips the remaining steps and is reported once through handleError at the end.
		try {
			userInfo = UserInfo.getInstance(getApplicationContext());
			appState = (ApplicationState) this.getApplicationContext();
			parameter = Parameter.getInstance(getApplicationContext());
			alertas = Alert.getInstance(getApplicationContext());
			setContentView(R.layout.activity_trip);
			// The polling loops reschedule themselves only while this flag is true.
			appState.setLogged(true);

			// The coordinates are read through toString and parsed, so the extras work whether the
			// caller stored them as numbers or as strings, e.g. "-33.45" or -33.45.
			double lat = Double.parseDouble(this.getIntent().getExtras()
					.get("lat").toString());
			double lng = Double.parseDouble(this.getIntent().getExtras()
					.get("lng").toString());
			// The Location carries only coordinates; its empty provider name is not used for
			// anything here.
			startPoint = new Location("");
			startPoint.setLatitude(lat);
			startPoint.setLongitude(lng);
			startDir = this.getIntent().getExtras().getString("startDir");
			reference = this.getIntent().getExtras().getString("reference");
			endDir = this.getIntent().getExtras().getString("endDir");
			tripID = this.getIntent().getExtras().getInt("tripID");
			observations = this.getIntent().getExtras().getString("observations");
			cashTrip = this.getResources().getString(R.string.cash);

			// The title TextView lives inside the custom action bar view, so it can only be found
			// after setCustomView.
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.getSupportActionBar().setHomeButtonEnabled(true);
			this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			this.getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
			this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));

			TextView title = (TextView) findViewById(R.id.txtTitleOption);
			if (title != null) {
				title.setText(this.getResources().getString(R.string.search_passenger_upp));
			}
			
			// Must run after setContentView, which supplies the map fragment, and after startPoint
			// is filled, because it moves the camera to the pickup point.
			InitializeMap();
	        ImageView btn = (ImageView)findViewById(R.id.back_to_main);
	        btn.setVisibility(View.INVISIBLE);
			// Both calls run asynchronously and rely on tripID, which has to be read from the
			// intent before this point.
			GetPaymentMethod();
			GetClientUser();

	        TextView txtStarDir = (TextView) findViewById(R.id.txtStartDir);
	        TextView txtEndDir = (TextView) findViewById(R.id.txtEndDir);	        
	        txtStarDir.setText(startDir);
	        txtEndDir.setText(endDir);
	        
			btnGeoLocTrip = (ImageView) findViewById(R.id.imgBtnGeolocTrip);
			if (btnGeoLocTrip != null) {
				btnGeoLocTrip.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Toggles following: when geolocation is off it is switched on,
							// otherwise off; Utililities.Follower is given the button so it can
							// reflect the new state.
							if (!appState.getIsGeoloc())
								Utililities.Follower(true, btnGeoLocTrip, getApplicationContext(), CurrentTrip.this);
							else
								Utililities.Follower(false, btnGeoLocTrip, getApplicationContext(), CurrentTrip.this);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			//LISTENER DE ALERTAS
			
			imgBtnAssistTrip = (ImageView) findViewById(R.id.imgBtnAssistTrip);
			if(imgBtnAssistTrip != null){
				imgBtnAssistTrip.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						showDialog();
					}
				});
			}
			

			final RelativeLayout btnStartTrip = (RelativeLayout) findViewById(R.id.btnStartTrip);
			if (btnStartTrip != null) {
				btnStartTrip.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// After a confirmed arrival the trip starts without a question; before
						// that the driver must confirm starting away from the detected pickup
						// point.
						if (pushSend)
							try {
								StartTrip(tripID);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						else {
							AlertDialog.Builder builder = new AlertDialog.Builder(CurrentTrip.this);
							builder.setTitle(R.string.app_name)
									.setMessage(getResources().getString(R.string.MsgStartTripAnyway))
									.setCancelable(false)
									.setPositiveButton(getResources().getString(R.string.yes_upp),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													// On confirmation the general location service is
													// stopped and the pickup point is posted as the
													// driver's last position. StartTrip is called
													// straight after UpdatePosition returns, not from
													// its success handler.
													Utililities.StopLocationService(getApplicationContext());
													try {
														UpdatePosition();
														StartTrip(tripID);
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											}).setNegativeButton(getResources().getString(R.string.no_upp), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {

												}
											});
							// The dialog cannot be dismissed by touching outside, and the empty
							// "No" handler and cancel listener simply leave the driver on this
							// screen.
							AlertDialog alert = builder.create();
							alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {

								}
							});
							alert.show();							
						}
					}
				});
			}

			btnObservations = (RelativeLayout) findViewById(R.id.btnObservations);
			if (btnObservations != null) {
				btnObservations.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each semicolon-separated entry goes on its own line, e.g. "Bags;Pet"
						// becomes "Bags\nPet\n". The result is stored back in the field, so
						// FinishTrip later receives the newline form.
						String[] obs = observations.split(";");
						observations = "";
						for (int i = 0; i < obs.length; i++) {
							observations = observations.concat(obs[i] + "\n");
						}

						new AlertDialog.Builder(CurrentTrip.this)
								.setTitle(R.string.app_name)
								.setMessage(observations)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										arg0.cancel();
									}
								}).create().show();
					}
				});

				// The button is made visible only when the trip actually has observations.
				if (!observations.isEmpty()) {
					btnObservations.setVisibility(View.VISIBLE);
				}
			}

			RelativeLayout btnCancelTrip = (RelativeLayout) findViewById(R.id.btnCancelTrip2);
			if (btnCancelTrip != null) {
				btnCancelTrip.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    // Cancelling happens in the CancelTrip activity; this screen resets its
					    // own state only when that activity returns RESULT_OK.
					    Intent i = new Intent(CurrentTrip.this, CancelTrip.class);
	                    i.putExtra("tripID", tripID);
					    startActivityForResult(i, ACTION_CANCEL_TAXI);
						
					}
				});
			}
			
			// Created with no arguments on the UI thread, so every run of the loops below executes
			// on the main thread and may touch views directly.
			hndTripState = new Handler();
			// Trip-state polling loop. It reschedules itself only while the app state is logged
			// in. Once that is false the loop ends until StartTimers posts it again. States 5 and
			// 6 mean the trip was cancelled, and state 1 shows the operator message. Each shows its
			// dialog only while IsPopUpOpen is false. Any other state checks distance until arrival
			// has been reported.
			rnaTripState = new Runnable() {
				public void run() {
					if (appState.isLogged()) {

						// Redraws the driver's marker on every tick and reframes the camera around
						// the driver and the pickup point.
						SetOwnMarker(userInfo.getCurrentLocation());

						if ((appState.getCurrentTripStateID() == 5
								|| appState.getCurrentTripStateID() == 6) && !IsPopUpOpen) {
							// Clears the stored trip id and changes the trip location and
							// trip-state services before the dialog appears, so background
							// tracking ends even if the driver leaves the dialog open.
							Utililities.storeCurrentTripID(getApplicationContext(), 0);
							Utililities.StartStopTripLocationService(getApplicationContext());
							Utililities.StopTripStateService(getApplicationContext());
							IsPopUpOpen = true;
							AlertDialog.Builder builder = new AlertDialog.Builder(CurrentTrip.this);
							builder.setTitle(R.string.app_name)
									.setMessage(getResources().getString(R.string.MsgCanceledTrip))
									.setCancelable(false)
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Puts the taxi back to state 1 in memory and in
											// storage, clears the trip state, pickup point,
											// address, reference and trip id, then closes the
											// screen. onActivityResult and both StartTrip dialogs
											// repeat this same reset.
											userInfo.setTaxiStateID(1);
											Utililities.storeTaxiState(getApplicationContext(), 1);
											appState.setCurrentTripStateID(0);
											userInfo.setStartLat(0);
											userInfo.setStartLng(0);
											userInfo.setStartAddress("");
											userInfo.setReference("");
											userInfo.setTripID(0);
											finish();
										}
									});
							AlertDialog alert = builder.create();
							alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {

								}
							});
							alert.show();
						} else if (appState.getCurrentTripStateID() == 1 && !IsPopUpOpen) {
							// Unlike the cancelled branch, this one stops the trip-state service
							// only when OK is pressed, and its reset leaves the reference
							// unchanged.
							Utililities.storeCurrentTripID(getApplicationContext(), 0);	
							Utililities.StartStopTripLocationService(getApplicationContext());							
							IsPopUpOpen = true;
							AlertDialog.Builder builder = new AlertDialog.Builder(CurrentTrip.this);
							builder.setTitle(R.string.app_name)
									.setMessage(getResources().getString(R.string.MsgTakenByOperator))
									.setCancelable(false)
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											userInfo.setTaxiStateID(1);
											Utililities.storeTaxiState(getApplicationContext(), 1);
											appState.setCurrentTripStateID(0);
											userInfo.setStartLat(0);
											userInfo.setStartLng(0);
											userInfo.setStartAddress("");
											userInfo.setTripID(0);
											Utililities.StopTripStateService(getApplicationContext());
											finish();
										}
									});
							AlertDialog alert = builder.create();
							alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {

								}
							});
							alert.show();
							
						} else if (!InPlace)
								isClose();

						// Reposted only inside the logged-in check, so a logout ends the loop; it
						// also reposts after a dialog opens, which IsPopUpOpen then keeps from
						// repeating.
						hndTripState.postDelayed(this,
								parameter.getIntervalTracking());

					}
				}
			};

			hndMessage = new Handler();
			rnaMessage = new Runnable() {
				public void run() {
					if (appState.isLogged()) {
						// Needs both an unread count above zero in the "prefMessages" preferences
						// and the new-message flag. The flag is cleared first, so each new message
						// prompts once even though the unread count stays above zero.
						if (getSharedPreferences("prefMessages",
								Context.MODE_PRIVATE).getInt("unreadMessages",
								0) > 0 && appState.isNewMessage()) {
							appState.setNewMessage(false);
							Utililities.Vibrate(CurrentTrip.this, 150);
							Utililities.PlayASoundMessage(CurrentTrip.this);
							// Vibration and sound come before the prompt; "yes" opens
							// ListMessages.
							showMessageDialog();
						}

						hndMessage.postDelayed(this,
								parameter.getIntervalShowAlerts());
					}
				}
			};
	        ImageView btnb = (ImageView)findViewById(R.id.back_to_main);
	        btnb.setVisibility(View.INVISIBLE);

		} catch (Exception e) {
			// The catch-all for setup: failures are reported with the generic error text, and the
			// activity stays open with whatever was set up before the failure.
			Utililities.handleError(this.getApplicationContext(),
					"CurrentTrip.onCreate", e, this.getResources().getString(R.string.GenericError));
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from CancelTrip resets the trip and closes this screen; any other
        // result keeps the trip running here.
        if( requestCode == ACTION_CANCEL_TAXI ) {
            if( resultCode == RESULT_OK ) {
                    userInfo.setTaxiStateID(1);
                    Utililities.storeTaxiState(getApplicationContext(), 1);
                    appState.setCurrentTripStateID(0);
                    userInfo.setStartLat(0);
                    userInfo.setStartLng(0);
                    userInfo.setStartAddress("");
                    userInfo.setReference("");
                    userInfo.setTripID(0);
                    finish();               
            }
        }
    }
    
	@Override
    protected void onResume()
    {
        try{
            Log.i("Account", "onResume");
            
            super.onResume();

            // While this screen is in front, status bar notifications are hidden and cleared;
            // onPause turns them back on.
            appState.setNotificatioVisible(false);
            StatusBarNotification statusBarNotification = new StatusBarNotification();
            statusBarNotification.clearAllNotification(getApplicationContext());

            // finish only schedules the close, so StartTimers still runs below; onPause then
            // removes the posted loops.
            if (appState.isClosing())
            {
                Log.i("Account", "onResume.finish");
                finish();
            }

            // Both loops get their first run after one full interval, not at once.
            StartTimers();

        }catch(Exception e){
            Utililities.handleError(getApplicationContext(), "CurrentTrip.onResume", e, getResources().getString(R.string.GenericError));
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("Account", "onPause");
		// While paused, the loops stop and the general location service takes over position
		// updates.
		StopTimers();
        Utililities.StartLocationService(getApplicationContext());
        appState.setNotificatioVisible(true);

	}

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Saves UserInfo whenever the screen leaves view, so the trip fields set here survive
            // the process being killed.
            UserInfo.saveInstance(getApplicationContext());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * The back key is swallowed; the screen closes only through the finish calls on start, cancel
	 * or reset paths.
	 */
	@Override
	public void onBackPressed() {
		// Do nothing
	}

	private void InitializeMap() {
		// Getting reference to the SupportMapFragment of activity_trip.xml
		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

		// Getting GoogleMap object from the fragment
		map = fm.getMap();
		// The on-screen zoom buttons are hidden; the gesture settings below control panning and
		// pinching.
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setZoomGesturesEnabled(false);
		map.getUiSettings().setScrollGesturesEnabled(true);
		map.getUiSettings().setAllGesturesEnabled(true);

		// The pickup marker and info window are set up only once the map has finished loading.
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				SetTripStartAddress();
			}
		});

		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {

			}
		});

		 // The initial camera is at the pickup point at zoom 17. SetTripStartAddress moves it to
		 // zoom 15, and each poll reframes it to fit the driver as well.
		 map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(startPoint.getLatitude(), startPoint.getLongitude()), 17));
	}

	/**
	 * The dialog title and text are literal strings rather than resources. "Yes" opens the message
	 * list and "no" just closes the dialog.
	 */
	private void showMessageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setPositiveButton(R.string.yes_upp,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button
						Intent i = new Intent(CurrentTrip.this,
								ListMessages.class);
						startActivity(i);
					}
				});
		builder.setNegativeButton(R.string.no_upp,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
						dialog.cancel();
					}
				});

		// Set other dialog properties
		builder.setTitle("Nuevo Mensaje");
		builder.setMessage("Recibió un mensaje de la central. ¿Desea verlo?");

		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void ReturnTrip(final int tripID) throws JSONException {

		// A trip id of 0 gets only a toast and no request.
		if (tripID != 0) {
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("tripID", tripID);

			WcfClient.post(getApplicationContext(), "/ReturnTrip", jsonParams,
					userInfo, new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject timeline) {
							try {
								int status = timeline.getJSONObject("status")
										.getInt("status");
								// On success the stored trip id is cleared, the trip location and
								// trip-state services are changed, the trip fields are reset and
								// the taxi is moved to state 4 through changeTaxiState before the
								// screen closes.
								if (status == Status.OK.GetID()) {
									Utililities.storeCurrentTripID(
											getApplicationContext(), 0);
									Utililities
											.StartStopTripLocationService(getApplicationContext());
									Utililities.SendToast(
											CurrentTrip.this,
											getResources().getString(
													R.string.returned_trip),
											Toast.LENGTH_SHORT);

									Utililities
											.StopTripStateService(getApplicationContext());

									appState.setCurrentTripStateID(0);
									userInfo.setStartLat(0);
									userInfo.setStartLng(0);
									userInfo.setStartAddress("");
									userInfo.setTripID(0);
									changeTaxiState();
									finish();
								} else {
									// For a non-OK status the server's errorMessage is passed to
									// handleError along with the localized ErrorReturnTrip text.
									Utililities
											.handleError(
													getApplicationContext(),
													"ReturnTrip",
													timeline.getJSONObject(
															"status").getString(
															"errorMessage"),
													getResources()
															.getString(
																	R.string.ErrorReturnTrip));
								}
							} catch (JSONException e) {
								Utililities.handleError(getApplicationContext(),
										"ReturnTrip", e,
										getResources().getString(
												R.string.ErrorReturnTrip));
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							Utililities.handleError(getApplicationContext(),
									"ReturnTrip", e,
									getResources().getString(
											R.string.ErrorReturnTrip));
						}
					});
		} else {
			Utililities.SendToast(CurrentTrip.this, getResources().getString(
					R.string.MsgCantReturnTrip), Toast.LENGTH_SHORT);
		}
	}

	private void changeTaxiState() {
        // The new state 4 is written locally before the request, so the UI sees it at once; only a
        // network failure puts it back to 1, and other error statuses leave it at 4.
        userInfo.setTaxiStateID(4);
        Utililities.storeTaxiState(getApplicationContext(), 4);

		JSONObject jsonParams = new JSONObject();

		try {

            jsonParams.put("taxiStateID", 4);
		} catch (JSONException e1) {
			// A failure to build the body is only printed, and the request is still sent.
			e1.printStackTrace();
		}

		WcfClient.post(getApplicationContext(), "/ChangeTaxiState",
				jsonParams, userInfo, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject timeline) {
						try {
							int status = timeline.getJSONObject("status")
									.getInt("status");
							// This compares against a literal 0, while other handlers use
							// Status.OK; an expired session goes through ReintentChangeTaxiState,
							// which calls this method again.
							if (status == 0) {
                                userInfo.setTaxiStateID(4);
                                Utililities
                                        .storeTaxiState(getApplicationContext(), 4);
							} else if (status == Status.SessionExpired.GetID()) {
								ReintentChangeTaxiState();
							} else {
								Utililities
										.handleError(
												getApplicationContext(),
												"ChangeTaxiState",
												timeline.getJSONObject("status").getString(
														"errorMessage"),
												getResources()
														.getString(
																R.string.ErrorChangeTaxiState));
							}
						} catch (JSONException e) {
							Utililities.handleError(getApplicationContext(),
									"ChangeTaxiState", e,
									getResources().getString(
											R.string.ErrorChangeTaxiState));
						}
					}

					@Override
					public void onFailure(
							Throwable e, String response) {
						userInfo.setTaxiStateID(1);
						Utililities
								.storeTaxiState(getApplicationContext(), 1);
						Utililities.handleError(getApplicationContext(),
								"ChangeTaxiState", e, getResources()
										.getString(
												R.string.ErrorChangeTaxiState));
					}

					@Override
					public void onFinish() {

					}

				});
	}

	/**
	 * Logs in again with the stored credentials and, on success, repeats changeTaxiState. Without
	 * a session id the user is logged out at once.
	 */
	private void ReintentChangeTaxiState() {
		try {
			if (userInfo.getSessionID() != null) {
				JSONObject jsonParams = new JSONObject();
				// Each field comes from a fresh getUserLogin call; a missing key throws
				// JSONException, which the outer empty catch swallows, so nothing is sent and
				// nothing is reported.
				jsonParams.put("prefix", Utililities.getUserLogin(
						getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(
						getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(
						getApplicationContext()).getString("password"));
				jsonParams.put("pushDeviceRegistrationID",
						Utililities.getRegistrationId(getApplicationContext()));
				jsonParams.put("carID", Utililities.getUserLogin(
						getApplicationContext()).getInt("carID"));

				Log.i("Widget", "SessionExpiredValidation");
				WcfClient.post(getApplicationContext(),
						"/SessionExpiredValidation", jsonParams, userInfo,
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject timeline) {
								try {
									int status = timeline.getJSONObject(
											"status").getInt("status");
									// Status 0 refills UserInfo from the response before retrying,
									// status 4 retries with the existing UserInfo, and any other
									// status ends the attempt silently.
									if (status == 0) {

										UserInfo.fillUserInfo(
												getApplicationContext(),
												timeline);
										changeTaxiState();
									} else if (status == 4)
										changeTaxiState();

								} catch (JSONException e) {
								}

							}

							@Override
							public void onFailure(
									Throwable e, String response) {
								try {

									// A network failure during revalidation logs the user out.
									Utililities.Logout(CurrentTrip.this,
											getApplicationContext(), true,
											false);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						});
			} else {
				Utililities.Logout(this, getApplicationContext(), true, false);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Fills the payment label. Only an OK or expired-session status does anything; other statuses,
	 * network failures and parse errors leave the label as the layout has it.
	 */
	private void GetPaymentMethod() {
		RequestParams params = new RequestParams();
		params.put("tripID", String.valueOf(tripID));
		WcfClient.get(getApplicationContext(), "/GetPaymentMethod", params,
				userInfo, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject result) {
						try {
							int status = result.getJSONObject("status").getInt(
									"status");
							if (status == Status.OK.GetID()) {
								TextView txtPaymentMethod = (TextView) findViewById(R.id.txtPaymentMethod);
								int length = result.getJSONArray("companies").length();
								// Only the first company in the array is used; an empty array
								// means cash, shown with a literal label and the cash toast.
								if(length > 0){
									JSONObject item = result.getJSONArray("companies").getJSONObject(0);
									company = item.getString("name");
									txtPaymentMethod.setText(company);
									Utililities.SendToast(CurrentTrip.this, getResources().getString(R.string.payment_from) + company, Toast.LENGTH_SHORT);
								}else{
									txtPaymentMethod.setText("Efectivo");
									Utililities.SendToast(CurrentTrip.this, getResources().getString(R.string.payment_cash), Toast.LENGTH_SHORT);
								}
								
							} else if (status == Status.SessionExpired.GetID()) {
								ReintentGetPaymentMethod();
							}

						} catch (Exception e) {

						}

					}

					@Override
					public void onFailure(
							Throwable e, String response) {
					}
					
					@Override
					public void onFinish(){
						
					}
				});

	}

	/**
	 * Same login-and-retry sequence as ReintentChangeTaxiState, ending in a new GetPaymentMethod
	 * call after status 0 or 4.
	 */
	private void ReintentGetPaymentMethod() {
		try {
			if (userInfo.getSessionID() != null) {
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("prefix", Utililities.getUserLogin(
						getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(
						getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(
						getApplicationContext()).getString("password"));
				jsonParams.put("pushDeviceRegistrationID",
						Utililities.getRegistrationId(getApplicationContext()));
				jsonParams.put("carID", Utililities.getUserLogin(
						getApplicationContext()).getInt("carID"));

				Log.i("Widget", "SessionExpiredValidation");
				WcfClient.post(getApplicationContext(),
						"/SessionExpiredValidation", jsonParams, userInfo,
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject timeline) {
								try {
									int status = timeline.getJSONObject(
											"status").getInt("status");
									if (status == 0) {

										UserInfo.fillUserInfo(
												getApplicationContext(),
												timeline);
										GetPaymentMethod();
									} else if (status == 4)
										GetPaymentMethod();

								} catch (JSONException e) {
								}

							}

							@Override
							public void onFailure(
									Throwable e, String response) {
								try {

									Utililities.Logout(CurrentTrip.this,
											getApplicationContext(), true,
											false);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						});
			} else {
				Utililities.Logout(this, getApplicationContext(), true, false);
			}
		} catch (JSONException e) {
		}

	}

	/**
	 * Fills the client's name and photo. Unlike GetPaymentMethod, error statuses, parse errors and
	 * network failures are all shown through handleError.
	 */
	private void GetClientUser() {
		RequestParams params = new RequestParams();
		params.put("tripID", Integer.toString(tripID));
		WcfClient.get(getApplicationContext(), "/GetClientUser", params,
				userInfo, new JsonHttpResponseHandler() {

					@Override
					public void onFinish() {

					}

					@Override
					public void onSuccess(JSONObject result) {
						try {
							int status = result.getJSONObject("status").getInt(
									"status");
							if (status == Status.OK.GetID()) {
								TextView txtClientName = (TextView) findViewById(R.id.txtClientName);
								txtClientName.setText(result.getString("fullName"));
								// The picture URL is the configured base with the numeric user id
								// and "&thumb=1" appended, e.g. base + 42 + "&thumb=1", so the
								// base must end where a user id belongs.
								GetClientPicture(parameter.getPublicURLUserProfilePicture() + result.getInt("userID") + "&thumb=1");
							} else if (status == Status.SessionExpired.GetID())
								ReintentGetClientUser();
							else
								Utililities
										.handleError(
												CurrentTrip.this,
												"TaxiWay.GetClientUser",
												result.getJSONObject("status").getString(
														"errorMessage"),
												getResources()
														.getString(
																R.string.ErrorGetClientUser));

						} catch (Exception e) {
							Utililities
									.handleError(
											CurrentTrip.this,
											"TaxiWay.GetClientUser",
											e,
											getResources()
													.getString(
															R.string.ErrorGetClientUser));
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Utililities.handleError(CurrentTrip.this,
								"TaxiWay.GetClientUser", e,
								getResources()
										.getString(
												R.string.ErrorGetClientUser));
					}

				});

	}

	/**
	 * Same login-and-retry sequence as ReintentChangeTaxiState, ending in a new GetClientUser call
	 * after status 0 or 4.
	 */
	private void ReintentGetClientUser() {
		try {
			if (userInfo.getSessionID() != null) {
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("prefix", Utililities.getUserLogin(
						getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(
						getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(
						getApplicationContext()).getString("password"));
				jsonParams.put("pushDeviceRegistrationID",
						Utililities.getRegistrationId(getApplicationContext()));
				jsonParams.put("carID", Utililities.getUserLogin(
						getApplicationContext()).getInt("carID"));

				Log.i("Widget", "SessionExpiredValidation");
				WcfClient.post(getApplicationContext(),
						"/SessionExpiredValidation", jsonParams, userInfo,
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject timeline) {
								try {
									int status = timeline.getJSONObject(
											"status").getInt("status");
									if (status == 0) {

										UserInfo.fillUserInfo(
												getApplicationContext(),
												timeline);
										GetClientUser();
									} else if (status == 4)
										GetClientUser();

								} catch (JSONException e) {
								}

							}

							@Override
							public void onFailure(
									Throwable e, String response) {
								try {

									Utililities.Logout(CurrentTrip.this,
											getApplicationContext(), true,
											false);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						});
			} else {
				Utililities.Logout(this, getApplicationContext(), true, false);
			}
		} catch (JSONException e) {
		}

	}

	private void SetTripStartAddress() {
		try {
			// Removing the previous pickup marker first keeps a repeated map-load callback from
			// leaving two pins.
			Marker oldMarker = getMarkerAddress();
			if (oldMarker != null)
				oldMarker.remove();

			map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(startPoint.getLatitude(), startPoint.getLongitude()),
					15));
			Marker newMarker = map.addMarker(new MarkerOptions().position(
					new LatLng(startPoint.getLatitude(), startPoint.getLongitude()))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_pin_usuario))
					.draggable(false).title(startDir)
					.snippet(reference));
			setMarkerAddress(newMarker);

			// The listener unregisters itself on the first camera change, so its body runs at most
			// once per registration.
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {

					// This line will remove the listener which would normally
					// keep firing
					map.setOnCameraChangeListener(null);
				}
			});

			// Setting a custom info window adapter for the google map
			map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

				@Override
				public View getInfoWindow(Marker marker) {
					// Getting views from the inflated layout
					if (marker != null) {
						// One inflated view, created when the adapter object is built, is filled
						// and returned for every marker. Because getInfoWindow returns it, the map
						// uses this whole window and does not need getInfoContents.
						TextView txtInfoName = (TextView) window
								.findViewById(R.id.txtUserTaxi);
						txtInfoName.setText(marker.getTitle().toString());

						TextView txtInfoAddress = (TextView) window
								.findViewById(R.id.txtUserAddress);
						;
						// The driver's own marker has an empty snippet, so its info window shows
						// the name with a blank address line.
						txtInfoAddress.setText(marker.getSnippet().toString());
						;

					}
					return window;
				}

				@Override
				public View getInfoContents(Marker marker) {
		    
					return null;
				}

				private final View window = getLayoutInflater().inflate(
						R.layout.custom_infowindow_layout, null);
			});

		} catch (Exception e) {
			Utililities.handleError(CurrentTrip.this,
					"CurrentTrip.SetOwnMarker", e, getResources().getString(
							R.string.GenericError));
		}
	}

	/**
	 * Replaces the driver's marker and zooms to fit it together with the pickup point. A null
	 * location throws inside the try and is passed to handleError on that tick.
	 */
	private void SetOwnMarker(Location currentLocation) {
		try {
			Marker oldMarker = getMarker();
			if (oldMarker != null)
				oldMarker.remove();

			// The marker's title is the driver's first and last name separated by a space.
			Marker newMarker = map.addMarker(new MarkerOptions()
					.position(
							new LatLng(currentLocation.getLatitude(),
									currentLocation.getLongitude()))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_pin_user_position))
					.draggable(false)
			        .title(userInfo.getFirstName() + " " + userInfo.getLastName())
	                .snippet(""));
			setMarker(newMarker);
			
			//Compute map area
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
	          
	        builder.include(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
	        builder.include(new LatLng(startPoint.getLatitude(), startPoint.getLongitude()));
	        
	        LatLngBounds bounds = builder.build();
	        // The 30-pixel padding keeps both pins away from the map's edges when the camera fits
	        // the bounds.
	        int padding = 30;
	        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
	        map.animateCamera(cu);
			
		} catch (Exception e) {
			Utililities.handleError(CurrentTrip.this,
					"CurrentTrip.SetOwnMarker", e, getResources().getString(
							R.string.GenericError));
		}
	}

	private Marker getMarkerAddress() {
		return markerAddress;
	}

	private void setMarkerAddress(Marker marker) {
		markerAddress = marker;
	}

	private Marker getMarker() {
		return marker;
	}

	private void setMarker(Marker marker) {
		this.marker = marker;
	}

	/**
	 * Each loop is posted once; after that it keeps itself going by reposting at the end of each
	 * run.
	 */
	private void StartTimers() {
		hndTripState.postDelayed(rnaTripState, parameter.getIntervalTracking());
		hndMessage.postDelayed(rnaMessage, parameter.getIntervalShowAlerts());
	}

	/**
	 * Both loops run on the main thread, so no run can be in progress here, and removing the
	 * pending posts stops them fully.
	 */
	private void StopTimers() {
		hndTripState.removeCallbacks(rnaTripState);
		hndMessage.removeCallbacks(rnaMessage);
	}

	public void isClose() {
		// Calculate Distance
		marker.setPosition(new LatLng(
				userInfo.getCurrentLocation().getLatitude(), userInfo
						.getCurrentLocation().getLongitude()));
		// distanceTo returns metres, e.g. with a threshold of 100 a driver 80 m from the pickup
		// point counts as arrived and 120 m does not.
		if (userInfo.getCurrentLocation().distanceTo(startPoint) < parameter
				.getDistanceNearToTaxi()) {
			// Set before the request is sent so the following ticks do not report arrival again
			// while it is in flight.
			InPlace = true;

			// Call WS
            try {
                InPlaceOnTrip(tripID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

		}
	}

	private void InPlaceOnTrip(final int tripID) throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("tripID", tripID);

		WcfClient.post(getApplicationContext(), "/InPlaceOnTrip", jsonParams,
				userInfo, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject timeline) {
						try {
							int status = timeline.getJSONObject("status")
									.getInt("status");
							if (status == Status.OK.GetID()) {
								int tripStateID = timeline.getInt("tripStateID");
								// A non-zero tripStateID is stored as the taxi state. Zero means
								// the arrival was accepted, so the driver gets a toast and the
								// start button stops asking for confirmation.
								if (tripStateID != 0) {
									userInfo.setTaxiStateID(tripStateID);
									Utililities
											.storeTaxiState(
													getApplicationContext(),
													tripStateID);
								} else {// tripState = On Place
									Utililities
											.SendToast(
													CurrentTrip.this,
													getResources()
															.getString(
																	R.string.in_place),
													Toast.LENGTH_SHORT);
									pushSend = true;

								}
							} else if (status == Status.SessionExpired
									.GetID()) {
								// Any other status shows the server's errorMessage, and InPlace
								// stays true, so arrival is not reported again.
								ReintentInPlaceOnTrip(tripID);
							} else {
								Utililities
										.handleError(
												getApplicationContext(),
												"InPlaceOnTrip",
												timeline.getJSONObject("status").getString(
														"errorMessage"),
												getResources()
														.getString(
																R.string.ErrorAcceptTrip));
							}
						} catch (JSONException e) {
							Utililities.handleError(getApplicationContext(),
									"InPlaceOnTrip", e,
									getResources().getString(
											R.string.ErrorAcceptTrip));
						}
					}

					@Override
					public void onFailure(
							Throwable e, String response) {
						// Clearing the flag lets the next polling tick retry the arrival report.
						InPlace = false;
						Utililities.handleError(getApplicationContext(),
								"InPlaceOnTrip", e, getResources().getString(
										R.string.ErrorAcceptTrip));
					}

				});
	}

	/**
	 * Same login-and-retry sequence as ReintentChangeTaxiState, ending in a new InPlaceOnTrip call
	 * for the same trip after status 0 or 4.
	 */
	private void ReintentInPlaceOnTrip(final int tripID) {
		try {
			if (userInfo.getSessionID() != null) {
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("prefix", Utililities.getUserLogin(
						getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(
						getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(
						getApplicationContext()).getString("password"));
				jsonParams.put("pushDeviceRegistrationID",
						Utililities.getRegistrationId(getApplicationContext()));
				jsonParams.put("carID", Utililities.getUserLogin(
						getApplicationContext()).getInt("carID"));

				Log.i("Widget", "SessionExpiredValidation");
				WcfClient.post(getApplicationContext(),
						"/SessionExpiredValidation", jsonParams, userInfo,
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject timeline) {
								try {
									int status = timeline.getJSONObject(
											"status").getInt("status");
									if (status == 0) {

										UserInfo.fillUserInfo(
												getApplicationContext(),
												timeline);
										InPlaceOnTrip(tripID);
									} else if (status == 4)
										InPlaceOnTrip(tripID);

								} catch (JSONException e) {
								}

							}

							@Override
							public void onFailure(
									Throwable e, String response) {
								try {

									Utililities.Logout(CurrentTrip.this,
											getApplicationContext(), true,
											false);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						});
			} else {
				Utililities.Logout(this, getApplicationContext(), true, false);
			}
		} catch (JSONException e) {
		}

	}

	/**
	 * Reports the pickup point, not the device's location, as the driver's last position, with
	 * speed 0; this is the path taken when the driver starts without a detected arrival.
	 */
	private void UpdatePosition() throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("lat", startPoint.getLatitude());
        jsonParams.put("lng", startPoint.getLongitude());
        jsonParams.put("speed", 0);

		WcfClient.post(getApplicationContext(), "/UpdateLastPosition", jsonParams,
				userInfo, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject timeline) {
						try {
							int status = timeline.getJSONObject("status")
									.getInt("status");
							if (status == Status.OK.GetID()) {
								// Creates the driver's marker at the pickup point if none exists
								// yet, otherwise moves it there. Only the move belongs to the
								// else; the camera move and arrival report below run in both
								// cases.
								if(marker == null){
									Location loc = new Location("");							
									loc.setLatitude(startPoint.getLatitude());
									loc.setLongitude(startPoint.getLongitude());
									SetOwnMarker(loc);}
								else
									marker.setPosition(new LatLng(
											startPoint.getLatitude(), startPoint
													.getLongitude()));
									
									map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
											startPoint.getLatitude(), startPoint.getLongitude()), 17));
									// Arrival is forced here regardless of the real distance, and
									// polling stops checking it.
									InPlace = true;
									InPlaceOnTrip(tripID);
									
							} else if (status == Status.SessionExpired
									.GetID()) {
								ReintentUpdatePosition();
							} else {
                                // The confirm dialog stopped the general location service, so it
                                // is started again whenever the position update fails.
                                Utililities.StartLocationService(CurrentTrip.this.getApplicationContext());
                                Utililities
										.handleError(
												getApplicationContext(),
												"UpdateLastPosition",
												timeline.getJSONObject("status").getString(
														"errorMessage"),
												getResources()
														.getString(
																R.string.ErrorAcceptTrip));
							}
						} catch (JSONException e) {
							Utililities.handleError(getApplicationContext(),
									"UpdateLastPosition", e,
									getResources().getString(
											R.string.ErrorAcceptTrip));
						}
					}

					@Override
					public void onFailure(
							Throwable e, String response) {
                        Utililities.StartLocationService(CurrentTrip.this.getApplicationContext());
						Utililities.handleError(getApplicationContext(),
								"UpdateLastPosition", e, getResources().getString(
										R.string.ErrorAcceptTrip));
					}

				});
	}

	/**
	 * Same login-and-retry sequence as ReintentChangeTaxiState, ending in a new UpdatePosition
	 * call after status 0 or 4.
	 */
	private void ReintentUpdatePosition() {
		try {
			if (userInfo.getSessionID() != null) {
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("prefix", Utililities.getUserLogin(
						getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(
						getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(
						getApplicationContext()).getString("password"));
				jsonParams.put("pushDeviceRegistrationID",
						Utililities.getRegistrationId(getApplicationContext()));
				jsonParams.put("carID", Utililities.getUserLogin(
						getApplicationContext()).getInt("carID"));

				Log.i("Widget", "SessionExpiredValidation");
				WcfClient.post(getApplicationContext(),
						"/SessionExpiredValidation", jsonParams, userInfo,
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject timeline) {
								try {
									int status = timeline.getJSONObject(
											"status").getInt("status");
									if (status == 0) {

										UserInfo.fillUserInfo(
												getApplicationContext(),
												timeline);
										UpdatePosition();
									} else if (status == 4)
										UpdatePosition();

								} catch (JSONException e) {
								}

							}

							@Override
							public void onFailure(
									Throwable e, String response) {
								try {

									Utililities.Logout(CurrentTrip.this,
											getApplicationContext(), true,
											false);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						});
			} else {
				Utililities.Logout(this, getApplicationContext(), true, false);
			}
		} catch (JSONException e) {
		}

	}

	private void StartTrip(final int tripID) throws JSONException {

		// A trip id of 0 gets only a toast and no request.
		if (tripID != 0) {
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("tripID", tripID);

			WcfClient.post(getApplicationContext(), "/StartTrip", jsonParams,
					userInfo, new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject timeline) {
							try {
								int status = timeline.getJSONObject("status")
										.getInt("status");
								if (status == Status.OK.GetID()) {
									Log.i("CurrentTrip", "TripStatus OK");
									// On success the start location is the device's current
									// location, the taxi moves to state 2 and the trip state to 3.
									// UserInfo is saved before control passes to FinishTrip with
									// the trip id, observations and destination.
									userInfo.setStartLocation(userInfo
											.getCurrentLocation());
									userInfo.setTaxiStateID(2);
									Utililities
											.storeTaxiState(
													getApplicationContext(), 2);
									userInfo.setTripID(tripID);
									appState.setCurrentTripStateID(3);
									Utililities
											.SendToast(
													CurrentTrip.this,
													getResources().getString(
															R.string.started_trip),
													Toast.LENGTH_SHORT);

									UserInfo.saveInstance(getApplicationContext());
									
									Intent i1 = new Intent(CurrentTrip.this, FinishTrip.class);
									i1.putExtra("tripID", tripID);
									i1.putExtra("observations", observations);
									i1.putExtra("endDir", endDir);
									startActivity(i1);
									CurrentTrip.this.finish();
								} else if (status == Status.ValidationError
										.GetID() && timeline.getJSONObject("status").getString(
												"errorMessage").equalsIgnoreCase(getResources().getString(R.string.MsgCanceledTrip))) {						
									Log.i("CurrentTrip", "TripStatus Canceled");
									// This branch sets trip state 3 while showing the
									// cancellation, and the OK button later resets it to 0;
									// IsPopUpOpen keeps the polling loop from opening a second
									// dialog.
									appState.setCurrentTripStateID(3);
									Utililities.storeCurrentTripID(getApplicationContext(), 0);
									Utililities.StartStopTripLocationService(getApplicationContext());
									IsPopUpOpen = true;
									AlertDialog.Builder builder = new AlertDialog.Builder(CurrentTrip.this);
									builder.setTitle(R.string.app_name)
											.setMessage(getResources().getString(R.string.MsgCanceledTrip))
											.setCancelable(false)
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													userInfo.setTaxiStateID(1);
													Utililities.storeTaxiState(getApplicationContext(), 1);
													appState.setCurrentTripStateID(0);
													userInfo.setStartLat(0);
													userInfo.setStartLng(0);
													userInfo.setStartAddress("");
													userInfo.setReference("");
													userInfo.setTripID(0);
													finish();
												}
											});
									AlertDialog alert = builder.create();
									alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {

										}
									});
									alert.show();
								}
								 else if (status == Status.ValidationError
											.GetID() && timeline.getJSONObject("status").getString(
													"errorMessage").equalsIgnoreCase("El viaje fué quitado desde la central de monitoreo")) {						
										appState.setCurrentTripStateID(0);
										Utililities.storeCurrentTripID(getApplicationContext(), 0);
										Utililities.StartStopTripLocationService(getApplicationContext());
										IsPopUpOpen = true;
										AlertDialog.Builder builder = new AlertDialog.Builder(CurrentTrip.this);
										builder.setTitle(R.string.app_name)
												.setMessage(getResources().getString(R.string.MsgTakenByOperator))
												.setCancelable(false)
												.setPositiveButton("OK", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														userInfo.setTaxiStateID(1);
														Utililities.storeTaxiState(getApplicationContext(), 1);
														appState.setCurrentTripStateID(0);
														userInfo.setStartLat(0);
														userInfo.setStartLng(0);
														userInfo.setStartAddress("");
														userInfo.setReference("");
														userInfo.setTripID(0);
														finish();
													}
												});
										AlertDialog alert = builder.create();
										alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {

											}
										});
										alert.show();
									}
								else if (status == Status.SessionExpired
										.GetID()) {
									ReintentStartTrip(tripID);
								} else {
									// Other statuses are reported under the "AcceptTrip" tag with
									// the server's errorMessage.
									Utililities
											.handleError(
													getApplicationContext(),
													"AcceptTrip",
													timeline.getJSONObject(
															"status").getString(
															"errorMessage"),
													getResources()
															.getString(
																	R.string.ErrorAcceptTrip));
								}
							} catch (JSONException e) {
								Utililities.handleError(getApplicationContext(),
										"AcceptTrip", e,
										getResources().getString(
												R.string.ErrorAcceptTrip));
							}
						}

						@Override
						public void onFailure(
								Throwable e, String response) {
							Utililities.handleError(getApplicationContext(),
									"AcceptTrip", e, getResources().getString(
											R.string.ErrorAcceptTrip));
						}

					});
		} else {
			Utililities.SendToast(CurrentTrip.this, getResources().getString(
					R.string.MsgCantStartTrip), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Same login-and-retry sequence as ReintentChangeTaxiState, ending in a new StartTrip call for
	 * the same trip after status 0 or 4.
	 */
	private void ReintentStartTrip(final int tripID) {
		try {
			if (userInfo.getSessionID() != null) {
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("prefix", Utililities.getUserLogin(
						getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(
						getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(
						getApplicationContext()).getString("password"));
				jsonParams.put("pushDeviceRegistrationID",
						Utililities.getRegistrationId(getApplicationContext()));
				jsonParams.put("carID", Utililities.getUserLogin(
						getApplicationContext()).getInt("carID"));

				Log.i("Widget", "SessionExpiredValidation");
				WcfClient.post(getApplicationContext(),
						"/SessionExpiredValidation", jsonParams, userInfo,
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject timeline) {
								try {
									int status = timeline.getJSONObject(
											"status").getInt("status");
									if (status == 0) {

										UserInfo.fillUserInfo(
												getApplicationContext(),
												timeline);
										StartTrip(tripID);
									} else if (status == 4)
										StartTrip(tripID);

								} catch (JSONException e) {
								}

							}

							@Override
							public void onFailure(
									Throwable e, String response) {
								try {
									Utililities.Logout(CurrentTrip.this,
											getApplicationContext(), true,
											false);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						});
			} else {
				Utililities.Logout(this, getApplicationContext(), true, false);
			}
		} catch (JSONException e) {
		}

	}

	/**
	 * Cancels the trip on the server, and only after an OK status clears local trip state and
	 * closes the screen; error statuses leave everything unchanged.
	 */
	private void CancelTrip(final int tripID) throws JSONException {

		JSONObject jsonParams = new JSONObject();
		jsonParams.put("tripID", tripID);

		WcfClient.post(getApplicationContext(), "/CancelTrip", jsonParams,
				userInfo, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject timeline) {
						try {
							int status = timeline.getJSONObject("status")
									.getInt("status");
							// The stored trip id is cleared first, then background tracking is
							// changed and stopped, and the taxi goes back to state 1 before
							// finishing.
							if (status == Status.OK.GetID()) {
								Utililities.storeCurrentTripID(
										getApplicationContext(), 0);
								Utililities
										.SendToast(
												CurrentTrip.this,
												getResources().getString(
														R.string.canceled_trip),
												Toast.LENGTH_SHORT);
								Utililities
										.StartStopTripLocationService(getApplicationContext());
								Utililities
										.StopTripStateService(getApplicationContext());
								userInfo.setTaxiStateID(1);
								Utililities.storeTaxiState(
										getApplicationContext(), 1);
								appState.setCurrentTripStateID(0);
								userInfo.setStartLat(0);
								userInfo.setStartLng(0);
								userInfo.setStartAddress("");
								userInfo.setTripID(0);
								finish();
							} else {
								Utililities
										.handleError(
												getApplicationContext(),
												"AcceptTrip",
												timeline.getJSONObject("status").getString(
														"errorMessage"),
												getResources()
														.getString(
																R.string.ErrorAcceptTrip));
							}
						} catch (JSONException e) {
							Utililities.handleError(getApplicationContext(),
									"AcceptTrip", e,
									getResources().getString(
											R.string.ErrorAcceptTrip));
						}
					}

					@Override
					public void onFailure(
							Throwable e, String response) {
						Utililities.handleError(getApplicationContext(),
								"AcceptTrip", e, getResources().getString(
										R.string.ErrorAcceptTrip));
					}

				});
	}
	
	/**
	 * Each call inflates a fresh list and dialog, and the adapter shows the alertas options.
	 */
	private void showDialog(){
		mView = getLayoutInflater().inflate(R.layout.list_dialog, null);
		
		mDialog = new Dialog(this);
		mDialog.setTitle(getResources().getString(R.string.which_assistance));
		mDialog.setContentView(mView);
		mDialog.show();
		
		mListView = (ListView) mView.findViewById(R.id.OptionList);
		mAdapter = new ListAssistAdapter(this, R.layout.item_list_dialog, alertas);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions 0 to 3 follow the order of alertas, and each shows only a toast. A position
		// beyond 3 shows nothing, but the dialog is closed either way.
		switch(position){
		case 0:
			Utililities.SendToast(this, getResources().getString(R.string.MsgBrokenWheel), Toast.LENGTH_SHORT);
		break;
		case 1:
			Utililities.SendToast(this, getResources().getString(R.string.MsgTheft), Toast.LENGTH_SHORT);
		break;
		case 2:
			Utililities.SendToast(this, getResources().getString(R.string.MsgMechanicProblem), Toast.LENGTH_SHORT);
		break;
		case 3:
			Utililities.SendToast(this, getResources().getString(R.string.MsgMinorInjuries), Toast.LENGTH_SHORT);
		break;
		}
		mDialog.cancel();
		
	}
	
	private void GetClientPicture(String urlImage){
		// An empty URL skips the download, leaving the layout's image in place.
		if (!urlImage.isEmpty()) {						
			WcfClient.getImage(urlImage, new BinaryHttpResponseHandler(){

				@Override
				public void onSuccess(byte[] fileData) {
					
					try {
						ImageView imgClient = (ImageView) findViewById(R.id.imgClient);
						// decodeByteArray returns null for data that is not an image, which
						// empties the view. Exceptions and network failures are ignored, so the
						// client photo may simply stay unchanged.
						Bitmap bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
						imgClient.setImageBitmap(bmp);
					} catch (Exception e) {

					} 					
				}

				@Override
				public void onFailure(
						Throwable e, String response) {
				}
							
			});
		}		
	}
}
