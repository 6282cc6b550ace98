/*
 * Activity for a trip in progress: it shows the driver's position on a map and the destination,
 * polls shared trip state and unread messages on two Handler loops, and closes the trip through
 * the server. Pressing finish fetches the trip with /GetTrip and then opens an amount dialog; when
 * a trip start location is known, the amount is first checked against a fare computed from a
 * Directions route before /FinishTrip is posted. A server reply with the session-expired status
 * makes the finish, audit and trip fetch calls log in again through /SessionExpiredValidation with
 * the stored login data and repeat the call. The finish, audit and return calls, on success, clear
 * the same trip fields in userInfo and appState, stop the trip services and finish the activity.
 * The timers start in onResume and are removed in onPause, so polling runs only while the screen
 * is in front.
 */
package assist.taxiguardian.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.restclient.WcfClient;
import assist.taxiguardian.statusbarnotification.StatusBarNotification;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the item click listener for the assistance list that showDialog opens.
 */
public class FinishTrip extends ActionBarActivity  implements AdapterView.OnItemClickListener{

	/**
	 * Trip being closed, read from the "tripID" intent extra. With 0, getTrip sends nothing, and
	 * the finish, audit, return and amount calls show a toast instead of posting.
	 */
	private int tripID;
    
    /**
     * Application object cast to ApplicationState; it holds the shared trip state ID, login,
     * closing, geolocation and new-message flags that the runnables read.
     */
    ApplicationState appState;
    private UserInfo userInfo;
	Parameter parameter;
	
	/**
	 * Trip-state poll: rnaTripState reposts itself on this Handler every
	 * parameter.getIntervalTracking() milliseconds while the user is logged in.
	 */
	private Handler hndTripState;
	private Runnable rnaTripState;
	
	/**
	 * Message poll: rnaMessage reposts itself every parameter.getIntervalShowAlerts() milliseconds
	 * while the user is logged in.
	 */
	private Handler hndMessage;
	private Runnable rnaMessage;
	
	ImageView btnGeoLocTrip;
	ImageView imgBtnAssistTrip;
	
	RelativeLayout btnFinishTrip;
	RelativeLayout btnObservations;

	ProgressBar pbFinishTrip;
	
	private GoogleMap map;
	/**
	 * Pin for the user's own position; SetOwnMarker removes it and stores a new one on each
	 * refresh, so at most one pin added here is on the map.
	 */
	private Marker marker;
	
	/**
	 * Comma-separated text from the "observations" extra; the observations button rewrites it into
	 * one line per item.
	 */
	private String observations;
	/**
	 * Taken from the "endDir" extra and shown in tvDestinationAddress.
	 */
	private String destinationAddress;
	
	/**
	 * mView and mDialog are shared by showDialog, showAuditDialog and showEnterAmountDialog; each
	 * call replaces them, so later calls such as mDialog.cancel() in FinishTrip and onItemClick
	 * act on the dialog opened last.
	 */
	View mView;
	Dialog mDialog;
	ListView mListView;
	ListAssistAdapter mAdapter;
	/**
	 * Assistance options shown by showDialog; onItemClick reacts by list position, so the toasts
	 * follow this list's order.
	 */
	ArrayList<Alert> alertas;
	
	/**
	 * Set to true when one of the trip-state dialogs opens. No code in this class sets it back to
	 * false, so at most one such dialog appears per activity instance.
	 */
	boolean IsPopUpOpen = false;
	/**
	 * Written by checkAmount's response handlers and read in its onFinish; the value carries over
	 * between calls.
	 */
	boolean IsValidAmount = false;

	/**
	 * Suggested fare text, cut to at most five characters, appended to the invalid-amount message.
	 */
	String tarifaSugerida = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Singletons are loaded before setContentView so the map setup, listeners and runnables
        // created below can use them; any exception during setup is caught at the end and handed
        // to handleError with the generic error text.
        try{
        	userInfo = UserInfo.getInstance(getApplicationContext());
            appState = ((ApplicationState)getApplicationContext());
            parameter = Parameter.getInstance(getApplicationContext());
            alertas = Alert.getInstance(getApplicationContext());
            
        	setContentView(R.layout.activity_finish_trip);
        	
        	// getExtras() must be non-null here; a missing extra ends setup in the catch block
        	// below.
        	tripID = getIntent().getExtras().getInt("tripID");
        	observations = getIntent().getExtras().getString("observations");
        	destinationAddress = getIntent().getExtras().getString("endDir");
        	
        	// Replaces the default title with a custom bar view on a yellow background and sets
        	// its text to the current-trip title.
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    		getSupportActionBar().setHomeButtonEnabled(true);
    		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);        	        	
        	getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);        	
        	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));
        	TextView title = (TextView) findViewById(R.id.txtTitleOption);
        	if (title != null) {
        		title.setText(getResources().getString(R.string.current_trip_upp));
            }    
        	
        	// Needs the layout set and userInfo loaded first, because it finds the map fragment
        	// and places the user pin immediately.
        	InitializeMap();
        	
        	final ImageView back_to_main = (ImageView) findViewById(R.id.back_to_main); 
        	back_to_main.setVisibility(View.INVISIBLE);
        	
        	TextView tvDestination = (TextView) findViewById(R.id.tvDestinationAddress);
        	tvDestination.setText(destinationAddress);
        	
        	btnGeoLocTrip = (ImageView) findViewById(R.id.imgBtnGeolocTrip);
        	if (btnGeoLocTrip != null) {
        		btnGeoLocTrip.setOnClickListener(new View.OnClickListener() {
        			
                    public void onClick(View v) {
                    	try {
                    		// Toggles follow mode according to the current appState flag, passing
                    		// the button so Follower can update it; JSON errors are only printed.
                    		if(!appState.getIsGeoloc()) {
    							Utililities.Follower(true, btnGeoLocTrip, getApplicationContext(), FinishTrip.this);
    						} else {
    							Utililities.Follower(false, btnGeoLocTrip, getApplicationContext(), FinishTrip.this);
    						}
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}	
                    }
        		});
            }

        	imgBtnAssistTrip = (ImageView) findViewById(R.id.imgBtnAssistTrip);
        	if (imgBtnAssistTrip != null) {
        		imgBtnAssistTrip.setOnClickListener(new View.OnClickListener() {
        			
                    public void onClick(View v) {
                    	showDialog();
                    }
        		});
            }
        	
        	pbFinishTrip = (ProgressBar)findViewById(R.id.pbFinishTrip);
        	
        	btnFinishTrip = (RelativeLayout) findViewById(R.id.btnFinishTrip);
        	if (btnFinishTrip != null) {
        		btnFinishTrip.setOnClickListener(new View.OnClickListener() {
        			
                    public void onClick(View v) {
                    	// The button is disabled and the progress bar shown before the request so
                    	// a second tap cannot start another fetch; the error paths in getTrip and
                    	// FinishTrip turn them back.
                    	btnFinishTrip.setEnabled(false);
                    	pbFinishTrip.setVisibility(View.VISIBLE);
                    	getTrip(tripID);
                    }
        		});
            }
        	
        	btnObservations = (RelativeLayout) findViewById(R.id.btnObservationsTrip);
        	if (btnObservations != null) {
        		btnObservations.setOnClickListener(new View.OnClickListener() {
        			
                    public void onClick(View v) {
                    	// For example "a,b" becomes "a\nb\n". The field itself is overwritten, so
                    	// a second press finds no commas and shows the same text again.
                    	String[] obs = observations.split(",");
                    	observations = "";
                    	
                    	for (int i = 0; i < obs.length; i++) {
                    		observations = observations+obs[i]+"\n";
						}
                    	
                    	 AlertDialog.Builder builder = new AlertDialog.Builder(FinishTrip.this);

                    	 builder.setTitle(R.string.app_name)
                    	 		.setMessage(observations)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {                                        
                                        arg0.cancel();
                                    }
                                });                                   
                         AlertDialog dialog = builder.create();
                         dialog.show();
                    }
        		});
        		
        		// The observations button appears only when the extra held non-empty text.
        		if(!observations.isEmpty()) {
        			btnObservations.setVisibility(View.VISIBLE);
        		}
            }
        	
        	final ImageView imageView = (ImageView) findViewById(R.id.back_to_main); 
        	imageView.setVisibility(View.INVISIBLE); 
        	
        	hndTripState = new Handler();
        	// Each tick recenters the map on the current location, then compares appState's trip
        	// state ID with 6, 5 and 1. Each match, while no dialog is open, clears the stored
        	// trip ID, calls StartStopTripLocationService and shows a dialog whose OK resets the
        	// taxi state to 1, clears the trip start fields and closes the screen.
        	rnaTripState = new Runnable() { 
                public void run() {                	
                	// When the user is not logged in the runnable neither acts nor reposts, so the
                	// chain stops until the next onResume starts it again.
                	if(appState.isLogged()){
                		SetOwnMarker(userInfo.getCurrentLocation());
	                	// This dialog keeps the default cancelable setting; only its OK button
	                	// runs the reset and finish().
	                	if (appState.getCurrentTripStateID() == 6 && !IsPopUpOpen) {
	                		IsPopUpOpen=true;
	            			Utililities.storeCurrentTripID(getApplicationContext(), 0);
	            			Utililities.StartStopTripLocationService(getApplicationContext());
	            			 AlertDialog.Builder builder = new AlertDialog.Builder(FinishTrip.this);
	                         builder.setTitle(R.string.app_name)
	                                .setMessage(getResources().getString(R.string.MsgCanceledBySystem))
	                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                                    @Override
	                                    public void onClick(DialogInterface arg0, int arg1) {                                        
	                                    	// The state ID goes back to 0 and taxi state 1 is kept
	                                    	// both in userInfo and in stored preferences, so other
	                                    	// screens and the next launch see the trip as over.
	                                    	appState.setCurrentTripStateID(0);
			            					userInfo.setTaxiStateID(1);
			            					Utililities.storeTaxiState(getApplicationContext(), 1);
			            					userInfo.setStartLat(0);
			    	            			userInfo.setStartLng(0);
			    	            			userInfo.setStartAddress("");
			    	            			userInfo.setTripID(0);
			                                finish();
	                                    }
	                                });                                   
	                         AlertDialog dialog = builder.create();
	                         dialog.show();
	            		}
	                	if (appState.getCurrentTripStateID() == 5) {
	            			// Keeps the dialog from being opened again on later ticks, as the state 6
	            			// branch above does.
	            			if(!IsPopUpOpen) {
	            				Utililities.storeCurrentTripID(getApplicationContext(), 0);
	                			Utililities.StartStopTripLocationService(getApplicationContext());
		            			IsPopUpOpen=true;
		            			AlertDialog.Builder builder = new AlertDialog.Builder(FinishTrip.this);
		            			
	        			        builder.setTitle(R.string.app_name)
		                        	.setMessage(getResources().getString(R.string.MsgCanceledByClient))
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
	            		}
	                	// Same flow as state 5, but its OK also calls StopTripStateService before
	                	// closing the screen.
	                	if (appState.getCurrentTripStateID() == 1) {
	                		if(!IsPopUpOpen) {
	                			Utililities.storeCurrentTripID(getApplicationContext(), 0);
		            			Utililities.StartStopTripLocationService(getApplicationContext());	            				
		            			IsPopUpOpen=true;
		            			AlertDialog.Builder builder = new AlertDialog.Builder(FinishTrip.this);
		            			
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
		            		}
	            		}
	                	// The interval is read from parameter on every tick, so a changed value
	                	// takes effect on the next repost.
	                	hndTripState.postDelayed(this, parameter.getIntervalTracking());	
                	}
                }
            };
            
            hndMessage = new Handler();
        	rnaMessage = new Runnable() { 
                // Alerts only when the "unreadMessages" count in the private "prefMessages"
                // preferences is above zero and appState flags a new message; the flag is cleared
                // first so the next tick does not alert for the same message.
                public void run() {  
                	if(appState.isLogged()){
	                	if (getSharedPreferences("prefMessages", Context.MODE_PRIVATE).getInt("unreadMessages", 0) > 0){
	                		if (appState.isNewMessage()) {
	                			appState.setNewMessage(false);
	                			Utililities.Vibrate(FinishTrip.this, 150L);
	                			Utililities.PlayASoundMessage(FinishTrip.this);
	                			showMessageDialog();
	                		}
	                	}
	                	// Reposted even when no message arrived, keeping the poll alive while
	                	// logged in.
	                	hndMessage.postDelayed(this, parameter.getIntervalShowAlerts());
                	}
                }
            };
        } catch(Exception e) {
        	// The error tag names CurrentTrip rather than this class, so logs for this screen
        	// appear under that name.
        	Utililities.handleError(getApplicationContext(), "CurrentTrip.onCreate", e, getResources().getString(R.string.GenericError));
        }
    }

    @Override
	protected void onResume() {
		
    	try{
    		Log.i("Account", "onResume");
			super.onResume();
			// While this screen is in front the notification flag is false and any pending status
			// bar notification is cleared; onPause sets the flag back to true.
			appState.setNotificatioVisible(false);
			StatusBarNotification statusBarNotification = new StatusBarNotification();			
			statusBarNotification.clearNotificationService(getApplicationContext());
			// When the app is closing the activity finishes, but StartTimers still runs next; the
			// posts are removed again in onPause as the activity goes away.
			if (appState.isClosing()) {
				Log.i("Account", "onResume.finish");
				finish();
			}
			StartTimers();
				
    	} catch(Exception e) {
			Utililities.handleError(getApplicationContext(), "CurrentTrip.onResume", e, getResources().getString(R.string.GenericError));
		}	
	}
    
    @Override
	protected void onPause() {
		super.onPause();
		Log.i("Account", "onPause");
		// Removing the pending callbacks stops both polls while the screen is paused; onResume
		// restarts them.
		StopTimers();
		appState.setNotificatioVisible(true);
	}
    
    @Override
    public void onStop() {
        super.onStop();
        try {
        	// Saves UserInfo whenever the screen stops, so trip fields cleared by the close paths
        	// are kept; JSON errors are only printed.
        	UserInfo.saveInstance(getApplicationContext());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Left empty so the back key does nothing; the screen closes only through the finish flow or
     * the trip-state dialogs.
     */
    @Override
    public void onBackPressed() {
    }
    
    private void InitializeMap() {
    	// Assumes the layout contains a SupportMapFragment with id map and that getMap() returns a
    	// map ready for use.
    	map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        
		// Zoom controls and zoom gestures are turned off first, but setAllGesturesEnabled(true)
		// runs last and turns every gesture, zoom included, back on.
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setZoomGesturesEnabled(false);
		map.getUiSettings().setScrollGesturesEnabled(true);
		map.getUiSettings().setAllGesturesEnabled(true);
		
		SetOwnMarker(userInfo.getCurrentLocation());
		
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {			
			@Override
			public void onMapClick(LatLng point) {
			}
		});
    }
    
    /**
     * Called once from InitializeMap and on every trip-state tick: removes the previous pin, moves
     * the camera to zoom 17 on the location, adds a fixed pin and stores it for the next call to
     * remove. A null location throws at getLatitude and the error goes to handleError.
     */
    private void SetOwnMarker(Location currentLocation) {
		try {
			Marker oldMarker = getMarker();
			if (oldMarker != null) {
				oldMarker.remove();
			}
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 17f));
			Marker newMarker = map.addMarker(new MarkerOptions()
			.position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_user_position))
			.draggable(false));
			setMarker(newMarker);
			
			// This listener unregisters itself on the first camera change, so it fires at most
			// once per registration; each SetOwnMarker call installs it again.
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				
				@Override
				public void onCameraChange(CameraPosition position) {
					map.setOnCameraChangeListener(null);
				}
			});
			
			map.setOnMarkerClickListener(null);
			
		} catch (Exception e) {
			Utililities.handleError(this, "CurrentTrip.SetOwnMarker", e, getResources().getString(R.string.GenericError));
		}
	}
    
    private Marker getMarker() {
		return marker;
	}
	
	private void setMarker(Marker marker) {
		this.marker = marker;
	}
    
	/**
	 * The first run of each poll happens one full interval after resume, not immediately.
	 */
	private void StartTimers(){
		hndTripState.postDelayed(rnaTripState, parameter.getIntervalTracking());
		hndMessage.postDelayed(rnaMessage, parameter.getIntervalShowAlerts());
	}
	
	/**
	 * Only pending posts are removed; since each runnable reposts itself, removing them ends both
	 * chains.
	 */
	private void StopTimers(){
		hndTripState.removeCallbacks(rnaTripState);
		hndMessage.removeCallbacks(rnaMessage);
	}
	
	/**
	 * Sends tripID as a string query parameter to /GetTrip. An OK reply opens the amount dialog
	 * with the isToAccount, accountCode and subCardCode values from the reply; a missing key
	 * throws JSONException, which is reported and restores the button.
	 */
	private void getTrip(final int tripId) {
		if (tripId != 0){
			RequestParams params = new RequestParams();
			params.put("tripID", Integer.toString(tripId));
			WcfClient.get(getApplicationContext(), "/GetTrip", params, userInfo, new JsonHttpResponseHandler() {
				
			@Override
			public void onSuccess(JSONObject timeline) {
				try {
			    	final int status = timeline.getJSONObject("status").getInt("status");
			    	if(status == Utililities.Status.OK.GetID()) {
			    		showEnterAmountDialog(tripID, timeline.getBoolean("isToAccount"), timeline.getString("accountCode"), timeline.getString("subCardCode"));
			    		btnFinishTrip.setEnabled(true);
                     	pbFinishTrip.setVisibility(View.INVISIBLE);
			    	}
			    	else if(status == Utililities.Status.SessionExpired.GetID()) {
		        		// The button stays disabled and the progress bar visible while the
		        		// re-login runs; ReintentGetTrip restores them on its error paths.
		        		ReintentGetTrip(tripId);
		        	} else {
		        		Utililities.handleError(getApplicationContext(), "GetTrip", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorFinishTrip));
		        		btnFinishTrip.setEnabled(true);
		        		pbFinishTrip.setVisibility(View.INVISIBLE);
		        	}
					
			    } catch (Exception e) {
			    	Utililities.handleError(getApplicationContext(), "GetTrip", e, getResources().getString(R.string.ErrorFinishTrip));
			    	btnFinishTrip.setEnabled(true);
			    	pbFinishTrip.setVisibility(View.INVISIBLE);
			    }
			}
				
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				// let the driver retry after a network failure
				btnFinishTrip.setEnabled(true);
				pbFinishTrip.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onFinish() {
			}
			});
		}
	}
	
	/**
	 * Logs in again with the stored login (prefix, mobile, password, carID) plus the push
	 * registration ID, then repeats getTrip: status 0 first refreshes userInfo from the reply,
	 * status 4 repeats without refreshing, other statuses report the error and restore the button.
	 */
	private void ReintentGetTrip(final int tripID) {
		final JSONObject jsonParams;
		try {
			// Without a session ID no request is sent and the user is logged out at once.
			if (userInfo.getSessionID() != null) {
				jsonParams = new JSONObject();
				jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
				jsonParams.put("pushDeviceRegistrationID",Utililities.getRegistrationId(getApplicationContext()));
				jsonParams.put("carID", Utililities.getUserLogin(getApplicationContext()).getInt("carID"));

				Log.i("Widget", "SessionExpiredValidation");

				WcfClient.post(getApplicationContext(),
						"/SessionExpiredValidation", jsonParams, userInfo,
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject timeline) {
								try {
									final int status = timeline.getJSONObject(
											"status").getInt("status");
									if (status == 0) {
										UserInfo.fillUserInfo(
												getApplicationContext(),
												timeline);
										getTrip(tripID);
									} else if (status == 4) {
										getTrip(tripID);
									} else {
										Utililities.handleError(getApplicationContext(), "GetTrip", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorFinishTrip));
										btnFinishTrip.setEnabled(true);
										pbFinishTrip.setVisibility(View.INVISIBLE);
									}
								} catch (JSONException e) {
									Utililities.handleError(getApplicationContext(), "GetTrip", e, getResources().getString(R.string.ErrorFinishTrip));
									btnFinishTrip.setEnabled(true);
									pbFinishTrip.setVisibility(View.INVISIBLE);
								}
							}

							// A network failure on the re-login logs the user out instead of
							// retrying.
							@Override
							public void onFailure(Throwable e,
									String errorResponse) {
								try {
									Utililities.Logout(FinishTrip.this, getApplicationContext(), true, false);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}

						});
			} else {
				Utililities.Logout(this, getApplicationContext(), true, false);
			}
		} catch (JSONException e1) {
		}
	}
	
	/**
	 * Yes opens ListMessages, No only closes the dialog. The title and message are literal
	 * strings, not resources.
	 */
	private void showMessageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
		builder.setPositiveButton(R.string.yes_upp, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
				Intent i = new Intent(FinishTrip.this, ListMessages.class);
				startActivity(i);
		    }
		});
		
		builder.setNegativeButton(R.string.no_upp, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	dialog.cancel();
		    }
		});
        builder.setTitle("Nuevo Mensaje");
        builder.setMessage("Recibió un mensaje de la central. ¿Desea verlo?");
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * A method, not a constructor: it shares the class name but declares a void return type. Posts
	 * the trip ID, the current location as the end point, the amount text and the voucher to
	 * /FinishTrip.
	 */
	private void FinishTrip(final int tripID, final String amount, final String voucher) throws JSONException {
		if (tripID != 0){
	    	JSONObject jsonParams = new JSONObject();
	    	jsonParams.put("tripID", tripID);
	    	// userInfo's current location must be non-null here; the end point comes from it at
	    	// the moment of sending, not from the map pin.
	    	jsonParams.put("endLocationLat", userInfo.getCurrentLocation().getLatitude());
			jsonParams.put("endLocationLng", userInfo.getCurrentLocation().getLongitude());
			jsonParams.put("amount", amount);
			jsonParams.put("voucher", voucher);
			
			WcfClient.post(getApplicationContext(), "/FinishTrip", jsonParams, userInfo, new JsonHttpResponseHandler() {

	    		@Override
	    		public void onSuccess(JSONObject timeline) {
	    			try {
	    				final int status = timeline.getJSONObject("status").getInt("status");
	    			
	    				// The stored trip ID is cleared before StartStopTripLocationService runs,
	    				// the same order the trip-state dialogs use.
	    				if(status == Utililities.Status.OK.GetID()) {
	    					Utililities.storeCurrentTripID(getApplicationContext(), 0);
	    					Utililities.StartStopTripLocationService(getApplicationContext());
	    					Utililities.SendToast(FinishTrip.this, getResources().getString(R.string.finished_trip), Toast.LENGTH_SHORT);
	    					Utililities.StopTripStateService(getApplicationContext());
	    					userInfo.setTaxiStateID(1);
		            		Utililities.storeTaxiState(getApplicationContext(), 1);
		            		appState.setCurrentTripStateID(0);
		            		userInfo.setStartLat(0);
		            		userInfo.setStartLng(0);
		            		userInfo.setStartAddress("");
		            		userInfo.setTripID(0);
		            		// Closes whatever dialog mDialog holds last, normally the amount
		            		// dialog from showEnterAmountDialog.
		            		mDialog.cancel();
	    					finish();
	    				} else if(status == Utililities.Status.SessionExpired.GetID()) {
		        			// Repeats this method with the same amount and voucher after logging
		        			// in again.
		        			ReintentFinishTrip(tripID, amount, voucher);
		        		} else if(status == Utililities.Status.ValidationError.GetID()){
		        			// The server's validation message is shown as a toast and the amount
		        			// dialog stays open so the driver can correct the entry.
		        			Utililities.SendToast(FinishTrip.this, timeline.getJSONObject("status").getString("errorMessage"), Toast.LENGTH_SHORT);
		        		}else {
		        			Utililities.handleError(getApplicationContext(), "FinishTrip", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorFinishTrip));
		        			btnFinishTrip.setEnabled(true);
	                     	pbFinishTrip.setVisibility(View.INVISIBLE);
		        		}
	    			} catch (JSONException e){
	    				Utililities.handleError(getApplicationContext(), "FinishTrip", e, getResources().getString(R.string.ErrorFinishTrip));
	    				btnFinishTrip.setEnabled(true);
                     	pbFinishTrip.setVisibility(View.INVISIBLE);
	    			}
	    		}	        	
	        	
	    		@Override
				public void onFailure(Throwable e, String errorResponse) {
	    			// Only reports the failure; the amount dialog stays open and the driver can
	    			// press accept again.
	    			Utililities.handleError(getApplicationContext(), "FinishTrip", e, getResources().getString(R.string.ErrorFinishTrip));
				}   		
	        });
		}else {
			Utililities.SendToast(this, getResources().getString(R.string.MsgCantFinalizeTrip), Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Same re-login as ReintentGetTrip, but the repeated call is FinishTrip with the original
	 * amount and voucher.
	 */
	private void ReintentFinishTrip(final int tripID, final String amount, final String voucher) {
		final JSONObject jsonParams;
		try {
			if (userInfo.getSessionID() != null) {
				jsonParams = new JSONObject();
				jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
				jsonParams.put("pushDeviceRegistrationID",Utililities.getRegistrationId(getApplicationContext()));
				jsonParams.put("carID", Utililities.getUserLogin(getApplicationContext()).getInt("carID"));

				Log.i("Widget", "SessionExpiredValidation");

				WcfClient.post(getApplicationContext(),
						"/SessionExpiredValidation", jsonParams, userInfo,
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject timeline) {
								try {
									final int status = timeline.getJSONObject(
											"status").getInt("status");
									// Status 0 refreshes userInfo from the reply before retrying.
									// Status 4 retries without refreshing, and any other status
									// shows the error and lets the driver try again.
									if (status == 0) {
										UserInfo.fillUserInfo(
												getApplicationContext(),
												timeline);
										FinishTrip(tripID, amount, voucher);	
									} else if (status == 4) {
										FinishTrip(tripID, amount, voucher);	
									} else {
										Utililities.handleError(getApplicationContext(), "FinishTrip", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorFinishTrip));
										btnFinishTrip.setEnabled(true);
										pbFinishTrip.setVisibility(View.INVISIBLE);
									}
								} catch (JSONException e) {
									Utililities.handleError(getApplicationContext(), "FinishTrip", e, getResources().getString(R.string.ErrorFinishTrip));
									btnFinishTrip.setEnabled(true);
									pbFinishTrip.setVisibility(View.INVISIBLE);
								}
							}

							@Override
							public void onFailure(Throwable e,
									String errorResponse) {
								try {
									// A network failure on the re-login logs the user out.
									Utililities.Logout(FinishTrip.this, getApplicationContext(), true, false);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}

						});
			} else {
				Utililities.Logout(this, getApplicationContext(), true, false);
			}
		} catch (JSONException e1) {
		}
	}
	
	/**
	 * Posts the trip ID and a reason to /AuditTrip. The reason passes through URLDecoder.decode,
	 * so for example "a+b" is sent as "a b"; an UnsupportedEncodingException is only printed and
	 * the request is still sent.
	 */
	private void AuditTrip(final int tripID, final String reason, final Dialog dialog) throws JSONException {
		if (tripID != 0){
			JSONObject jsonParams = new JSONObject();
	    	try {
				jsonParams.put("tripID", tripID);
		    	jsonParams.put("reason", URLDecoder.decode(reason, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	    	
			WcfClient.post(getApplicationContext(), "/AuditTrip", jsonParams, userInfo, new JsonHttpResponseHandler() {
		    
	    		@Override
	    		public void onSuccess(JSONObject timeline) {
	    			try {
	    				final int status = timeline.getJSONObject("status").getInt("status");
	    			
	    				if(status == Utililities.Status.OK.GetID()) {
	    					Utililities.storeCurrentTripID(getApplicationContext(), 0);
	    					Utililities.StartStopTripLocationService(getApplicationContext());
	    					Utililities.SendToast(FinishTrip.this, getResources().getString(R.string.audited_trip), Toast.LENGTH_SHORT);
	    					Utililities.StopTripStateService(getApplicationContext());
	    					userInfo.setTaxiStateID(1);
		            		Utililities.storeTaxiState(getApplicationContext(), 1);
		            		appState.setCurrentTripStateID(0);
		            		userInfo.setStartLat(0);
		            		userInfo.setStartLng(0);
		            		userInfo.setStartAddress("");
		            		userInfo.setTripID(0);
		            		// Closes the dialog passed in by the caller rather than the shared
		            		// mDialog field.
		            		dialog.dismiss();
	    					finish();
	    				} else if(status == Utililities.Status.SessionExpired.GetID()) {
		        			ReintentAuditTrip(tripID, reason, dialog);
		        		}else {
		        			// On errors only the progress bar is hidden; the audit dialog stays
		        			// open for another attempt.
		        			Utililities.handleError(getApplicationContext(), "AuditTrip", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorAuditTrip));
		        			pbFinishTrip.setVisibility(View.INVISIBLE);
		        		}
	    			} catch (JSONException e){
	    				Utililities.handleError(getApplicationContext(), "AuditTrip", e, getResources().getString(R.string.ErrorAuditTrip));
	    				pbFinishTrip.setVisibility(View.INVISIBLE);
	    			}
	    		}	        	
	        	
	    		@Override
				public void onFailure(Throwable e, String errorResponse) {
	    			Utililities.handleError(getApplicationContext(), "AuditTrip", e, getResources().getString(R.string.ErrorAuditTrip));
				}   		
	        });
		}else {
			Utililities.SendToast(this, getResources().getString(R.string.MsgCantAuditTrip), Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Re-login for AuditTrip: status 0 refreshes userInfo and repeats, status 4 repeats; any other
	 * status or a JSON error ends here with nothing shown.
	 */
	private void ReintentAuditTrip(final int tripID, final String reason, final Dialog dialog) {
		final JSONObject jsonParams;
		try {
			if (userInfo.getSessionID() != null) {
				jsonParams = new JSONObject();
				jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
				jsonParams.put("pushDeviceRegistrationID",Utililities.getRegistrationId(getApplicationContext()));
				jsonParams.put("carID", Utililities.getUserLogin(getApplicationContext()).getInt("carID"));

				Log.i("Widget", "SessionExpiredValidation");

				WcfClient.post(getApplicationContext(),
						"/SessionExpiredValidation", jsonParams, userInfo,
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject timeline) {
								try {
									final int status = timeline.getJSONObject(
											"status").getInt("status");
									if (status == 0) {
										UserInfo.fillUserInfo(
												getApplicationContext(),
												timeline);
										AuditTrip(tripID, reason, dialog);						
									} else if (status == 4) {
										AuditTrip(tripID, reason, dialog);	
									}
								} catch (JSONException e) {
								}
							}

							@Override
							public void onFailure(Throwable e,
									String errorResponse) {
								try {
									// A network failure on the re-login logs the user out.
									Utililities.Logout(FinishTrip.this, getApplicationContext(), true, false);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}

						});
			} else {
				Utililities.Logout(this, getApplicationContext(), true, false);
			}
		} catch (JSONException e1) {
		}
	}
	
	/**
	 * Posts only the trip ID to /ReturnTrip. There is no session-expired branch: every non-OK
	 * status is reported as an error and the progress bar is hidden.
	 */
	private void ReturnTrip(final int tripID) throws JSONException {
		if (tripID != 0){
	    	JSONObject jsonParams = new JSONObject();
	    	jsonParams.put("tripID", tripID);
			
			WcfClient.post(getApplicationContext(), "/ReturnTrip", jsonParams, userInfo, new JsonHttpResponseHandler() {

	    		@Override
	    		public void onSuccess(JSONObject timeline) {
	    			try {
	    				final int status = timeline.getJSONObject("status").getInt("status");
	    			
	    				if(status == Utililities.Status.OK.GetID()) {
	    					Utililities.storeCurrentTripID(getApplicationContext(), 0);
	    					Utililities.StartStopTripLocationService(getApplicationContext());
	    					Utililities.SendToast(FinishTrip.this, getResources().getString(R.string.returned_trip), Toast.LENGTH_SHORT);
	    					Utililities.StopTripStateService(getApplicationContext());
	    					userInfo.setTaxiStateID(1);
		            		Utililities.storeTaxiState(getApplicationContext(), 1);
		            		appState.setCurrentTripStateID(0);
		            		userInfo.setStartLat(0);
		            		userInfo.setStartLng(0);
		            		userInfo.setStartAddress("");
		            		userInfo.setTripID(0);
	    					// Unlike FinishTrip, no dialog is closed before finish().
	    					finish();
	    				} else {
		        			Utililities.handleError(getApplicationContext(), "ReturnTrip", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorReturnTrip));
		        			pbFinishTrip.setVisibility(View.INVISIBLE);
		        		}
	    			} catch (JSONException e){
	    				Utililities.handleError(getApplicationContext(), "ReturnTrip", e, getResources().getString(R.string.ErrorReturnTrip));
	    				pbFinishTrip.setVisibility(View.INVISIBLE);
	    			}
	    		}	        	
	        	
	    		@Override
				public void onFailure(Throwable e, String errorResponse) {
	    			Utililities.handleError(getApplicationContext(), "ReturnTrip", e, getResources().getString(R.string.ErrorReturnTrip));
				}   		
	        });
		}else {
			Utililities.SendToast(this, getResources().getString(R.string.MsgCantReturnTrip), Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Stores the audit dialog in the shared mView and mDialog fields. It can be closed with back
	 * but not by touching outside it.
	 */
	private void showAuditDialog(final int tripID) {
		mView = getLayoutInflater().inflate(R.layout.audit_reason_dialog, null);
		mDialog = new Dialog(this);
        mDialog.setTitle(getResources().getString(R.string.audit_upp));
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(true);
        mDialog.setContentView(mView);
        
        RelativeLayout btnAceptar = (RelativeLayout)mView.findViewById(R.id.btnAcceptAudit);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					EditText etReason = (EditText)mView.findViewById(R.id.etReasonAudit);
					String reason = etReason.getText().toString().trim();
					// The reason is trimmed first, so a blank entry of spaces only shows the
					// empty-reason toast and keeps the dialog open.
					if(reason.isEmpty()) {						
						Utililities.SendToast(FinishTrip.this, getResources().getString(R.string.MsgEmptyReason), Toast.LENGTH_SHORT);											
					} else {
						AuditTrip(tripID, reason, mDialog);					
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
        
        mDialog.show();
	}
	
	/**
	 * Builds the amount dialog in the shared mView and mDialog fields and shows the trip number.
	 * For account trips it also shows the account and sub-card codes from the /GetTrip reply and
	 * asks for a voucher.
	 */
	private void showEnterAmountDialog(final int tripID, final boolean isToAccount, String accountCode, String subCardAccount) {
		mView = getLayoutInflater().inflate(R.layout.payment_amount, null);
		mDialog = new Dialog(this);
        mDialog.setTitle(getResources().getString(R.string.enter_amount));
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(true);
        mDialog.setContentView(mView);
        
        TextView txtTripNumber = (TextView)mView.findViewById(R.id.textTripNumber);
        txtTripNumber.setText(String.valueOf(tripID));
        
        RelativeLayout rlVoucher = (RelativeLayout)mView.findViewById(R.id.rlVoucher);
        RelativeLayout rlCodes = (RelativeLayout)mView.findViewById(R.id.rlCodes);
		
		if(isToAccount) {								
			TextView txtCodeAccount = (TextView) mView.findViewById(R.id.textAccountCode);
			TextView txtCardCode = (TextView) mView.findViewById(R.id.textSubCardCode);
			txtCodeAccount.setText(accountCode);
			txtCardCode.setText(subCardAccount);
			rlVoucher.setVisibility(View.VISIBLE);
			rlCodes.setVisibility(View.VISIBLE);
		} else {
			rlVoucher.setVisibility(View.GONE);
			rlCodes.setVisibility(View.GONE);
		}
        
        RelativeLayout btnAceptar = (RelativeLayout)mView.findViewById(R.id.btnAcceptPayment);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					
					String voucher = "";
					// A voucher is required only for account trips; returning here keeps the
					// dialog open, and other trips send an empty voucher.
					if(isToAccount) {								
						EditText etVoucher = (EditText)mView.findViewById(R.id.txtPaymentVoucher);
						voucher = etVoucher.getText().toString();
						if(voucher.isEmpty()) {
							Utililities.SendToast(FinishTrip.this, getResources().getString(R.string.MsgEmptyVoucher), Toast.LENGTH_SHORT);
							return;								
						}
					}
					
					EditText txtPaymentAmount1 = (EditText)mView.findViewById(R.id.txtPaymentAmount1);
					EditText txtPaymentAmount2 = (EditText)mView.findViewById(R.id.txtPaymentAmount2);
					// The two fields hold the whole and decimal parts joined by a comma: "12" and
					// "50" give "12,50", and "12" with an empty second field gives "12,00".
					String amount = txtPaymentAmount1.getText().toString();
					if (amount.isEmpty()) {
						Utililities.SendToast(FinishTrip.this, getResources().getString(R.string.MsgEmptyAmount), Toast.LENGTH_SHORT);					
					}
					else {
						
						if(!txtPaymentAmount2.getText().toString().isEmpty()) {
							amount = amount+","+txtPaymentAmount2.getText().toString();
						}else {
							amount = amount+",00";
						}
						
						// With a known trip start location the amount is checked against a route
						// fare first; without one it goes straight to FinishTrip.
						if(userInfo.getStartLocation() != null) {
							checkAmount(tripID, amount, voucher);
						}
						else
						{
							try
							{
								FinishTrip(tripID, amount, voucher);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
		});
         
        mDialog.show();
	}

	/**
	 * Requests a driving route from the trip start location to the current location from the
	 * Google Directions API. The handlers set IsValidAmount and tarifaSugerida, and onFinish then
	 * either submits the amount or asks the driver to confirm it.
	 */
	private void checkAmount(final int tripID, final String amount, final String voucher) {
		Uri.Builder builder = new Uri.Builder();
	    builder.scheme("https");
	    builder.authority("maps.googleapis.com");
	    builder.appendPath("maps");
	    builder.appendPath("api");
	    builder.appendPath("directions");
	    builder.appendPath("json");
	    builder.appendQueryParameter("origin", userInfo.getStartLocation().getLatitude()+","+userInfo.getStartLocation().getLongitude());
	    builder.appendQueryParameter("destination", userInfo.getCurrentLocation().getLatitude()+","+userInfo.getCurrentLocation().getLongitude());
	    builder.appendQueryParameter("travel_mode", "DRIVING");
	    builder.appendQueryParameter("key", "YOUR_GOOGLE_MAPS_API_KEY");
	    
	    // A new client is created per check; the request is asynchronous and its handlers run
	    // later.
	    final AsyncHttpClient clientConnection = new AsyncHttpClient();
    	clientConnection.get(builder.toString(),  new JsonHttpResponseHandler() {
    		@Override
    		public void onSuccess(JSONObject result) {
    			JSONArray jRoutes;
    			try {
    	    		// If the reply has no OK status or no route, IsValidAmount and
    	    		// tarifaSugerida keep their earlier values. On first use those are false
    	    		// and "". If parsing throws, the amount is accepted as in onFailure.
    	    		if (result.has("status")){
    	    			if (result.getString("status").equals("OK")){
    	    				if (result.has("routes")){
    	        				jRoutes = result.getJSONArray("routes");
    	        				if (jRoutes.length() > 0){
    	        					// Reads the first leg of the first route; the Directions API
    	        					// reports this distance in meters.
    	        					int distance = jRoutes.getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getInt("value");
    	        					double tokenPrice = parameter.getTokenPrice();
    	                			double tokenCountByKM = parameter.getTokenCountByKM();
    	                			double tarifa = 0;
    	                			if(distance == 0)
    	                			{
    	                			   tarifa = tokenPrice*tokenCountByKM;
    	                			}
    	                			else
    	                			{
    	                				// With tokenPrice 2, tokenCountByKM 10 and distance 5000
    	                				// the fare is 2*10 + 5000*2/100 = 20 + 100 = 120, so the
    	                				// accepted range below is 96 to 144.
    	                				tarifa = ((tokenPrice*tokenCountByKM))+((distance*tokenPrice)/100);
    	                			}
    	                			// accepted range is the suggested fare plus or minus 20%
    	                			double minTop = tarifa-(20*tarifa)/100;
    	                			double maxTop = tarifa+(20*tarifa)/100;
    	                			// String.valueOf(120.0) is "120.0" and is kept whole; 123.456
    	                			// becomes "123.4".
    	                			tarifaSugerida = String.valueOf(tarifa).length() > 5 ? String.valueOf(tarifa).substring(0, 5) : String.valueOf(tarifa) ;
    	                			// The comma is turned into a dot before parsing, so "100,50"
    	                			// reads as 100.5, which is inside 96 to 144; "150,00" is
    	                			// outside.
    	                			if(Double.valueOf(amount.replace(",", ".")) > maxTop || Double.valueOf(amount.replace(",", ".")) < minTop)
                        			{
                        				IsValidAmount=false;
                        			}
                        			else
                        			{
                        				IsValidAmount=true;
                        			}
    	        				}
    	        			}
    		            }
    		        }   			
    	    	}
    	    	catch (Exception e) {                      
    	    		IsValidAmount=true;
    			}
    		}
    		
    		@Override
    		public void onFailure(Throwable e, String errorResponse) {
    			IsValidAmount=true;
    		}	
    		
    		// The library calls onFinish after onSuccess or onFailure, so the decision uses the
    		// value just set, or the earlier value when the reply had no OK status or no route.
    		@Override
    		public void onFinish() {
    			super.onFinish();
    			try
    			{
    				if(IsValidAmount)
        				FinishTrip(tripID, amount, voucher);
        			else
        			{
        				// Shows the invalid-amount text followed by the suggested fare; Confirmar
        				// submits the amount anyway, Cancelar closes only this dialog and leaves
        				// the amount dialog open.
        				AlertDialog.Builder builder = new AlertDialog.Builder(FinishTrip.this);

       			        builder.setTitle(R.string.app_name)
   		                	.setMessage(getResources().getString(R.string.MsgInvalidAmount)+tarifaSugerida)
   		                 	.setCancelable(true)
   		                 	.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() { 
   		                 		public void onClick(DialogInterface dialog, int id) {
   		                 			try	{
   		                 				FinishTrip(tripID, amount, voucher);
   		                 				dialog.cancel();
   		                 				
   		                 			} catch (JSONException e) {
   		                 				e.printStackTrace();
   		                 			}
   		                 		}
   		                 	})
   		                 	.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
   		                 		public void onClick(DialogInterface dialog, int id) {
   		                 			dialog.cancel();
   		                 		}
       		            	});
       			        
    		        AlertDialog alert = builder.create();
    		        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

    					@Override
    					public void onCancel(DialogInterface dialog) {
    						dialog.cancel();
    					}
                    });
        				alert.show();
        			}
    			}
    			catch (JSONException e) {
					e.printStackTrace();
				}
    		}
		});
	}
	
	/**
	 * Posts the amount and voucher to /EnterAmount; an OK reply closes the given dialog and the
	 * screen without clearing the trip fields that FinishTrip clears.
	 */
	private void EnterAmount(final int tripID, final String amount, final String voucher, final Dialog mDialog) throws JSONException {
		if (tripID != 0){
	    	JSONObject jsonParams = new JSONObject();
	    	jsonParams.put("tripID", tripID);
	    	jsonParams.put("amount", amount);
			jsonParams.put("voucher", voucher);
			
			WcfClient.post(getApplicationContext(), "/EnterAmount", jsonParams, userInfo, new JsonHttpResponseHandler() {

	    		@Override
	    		public void onSuccess(JSONObject timeline) {
	    			try {
	    				final int status = timeline.getJSONObject("status").getInt("status");
	    			
	    				if(status == Utililities.Status.OK.GetID()) {
	    					mDialog.cancel();		    					
	    					finish();
	    				} else {
		        			Utililities.handleError(getApplicationContext(), "EnterAmount", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorEnterAmount));
		        		}
	    			} catch (JSONException e){
	    				Utililities.handleError(getApplicationContext(), "EnterAmount", e, getResources().getString(R.string.ErrorEnterAmount));
	    			}
	    		}	        	
	        	
	    		@Override
				public void onFailure(Throwable e, String errorResponse) {
	    			Utililities.handleError(getApplicationContext(), "EnterAmount", e, getResources().getString(R.string.ErrorEnterAmount));
				}   		
	        });
		}else {
			Utililities.SendToast(this, getResources().getString(R.string.MsgCantFinalizeTrip), Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * The dialog is shown before its list is filled; the adapter and this activity as item
	 * listener are attached right after.
	 */
	private void showDialog() {
		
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reacts by list position only: positions 0 to 3 each show their toast, and any other
		// position just closes the dialog.
		switch(position) {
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
		
		// Closes the assistance dialog, since showDialog stored it in mDialog last.
		mDialog.cancel();
	}
}
