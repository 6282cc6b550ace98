/*
 * Drives the main map screen of a taxi driver app. It shows the driver's position on a map,
 * reports each location fix to the server, and turns trips queued in the local database into offer
 * dialogs or automatic acceptances. onResume wires the views and builds the Handler timers and
 * then StartTimers runs them; onPause stops them, so the polling loop only runs while the screen
 * is in front. Server calls go through WcfClient, and on an expired session most of them call a
 * Reintent method that revalidates with the stored login and repeats the call. State is shared
 * through the ApplicationState flags (logged, closing, GPS), the UserInfo singleton and small
 * stored values such as the taxi state and the current trip id.
 */
package assist.taxiguardian.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.database.DatabaseHelper;
import assist.taxiguardian.database.TripModel;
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
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnItemClickListener so that row taps in the assistance list built by showDialog come
 * back to onItemClick.
 */
public class MainActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private GoogleMap map;
    private Marker marker;
    TextView txtUser, txtEmail, txtTaxiState;
    /**
     * Trip id of the offer in the open trip dialog, or 0 for none. The dismiss listener removes
     * the trip with this id from the database, so it is zeroed before a dialog is closed on
     * purpose.
     */
    int currentTripID = 0;
    RelativeLayout btnChangeState;
    /**
     * Last fix received from the location broadcast. It keeps its old value when a broadcast
     * carries no Location.
     */
    private Location currentLocation;    
    ImageView btnGeoLoc;
    private ApplicationState appState;
    /**
     * isPopUpOpen stops the alert timer from reading the database while a trip dialog is up.
     * isPopUpGpsOpen holds back trip offers and repeat GPS prompts while a location settings
     * prompt is shown.
     */
    boolean isPopUpOpen = false, isPopUpGpsOpen = false;
    private Parameter parameter;
    /**
     * Each handler pairs with the runnable of the same suffix. Both are rebuilt in
     * InitializeMainActivity on every resume, so StartTimers and StopTimers depend on that method
     * having run first.
     */
    private Handler hndDoActions, hndUpdateStates, hndPopUp, hndLogout, hndCheckVersion;
    private Runnable rnaDoActions, rnaUpdateStates, rnaPopUp, rnaLogout, rnaCheckVersion;
    /**
     * Street address for the latest fix. It is filled in by the LocationUtils.getAddress callback
     * and read by the marker's info window.
     */
    private String currentAddress;
    private UserInfo userInfo;
    StatusBarNotification statusBarNotification;
    private String TAG = getClass().getSimpleName();
    private ArrayList<Zones> zones = null;
    ArrayList<String> listData = new ArrayList<String>();
	DatabaseHelper db;
	TripModel tm;
	/**
	 * Set while the new version dialog is shown, so the repeating version check does not stack a
	 * second copy.
	 */
	boolean popUpVersionOpen = false;
	View mView;
	/**
	 * The dialog currently shown, either the assistance list or a trip offer. rnaPopUp,
	 * onItemClick and GetFromDB all cancel whatever it points to when they run.
	 */
	Dialog mDialog;
	ListView mListView;	
	/**
	 * Assistance options listed by showDialog.
	 */
	ArrayList<Alert> alertas;
	private LocalBroadcastManager lbm;
	/**
	 * Progress overlay. Its visibility is also read by GetFromDB as a sign that an AcceptTrip
	 * request is in flight.
	 */
	RelativeLayout rlPbMain;
	/**
	 * Offer coordinates and addresses kept by showTripDialog for its accept button.
	 */
	double currentLat, currentLng;
	String currentStartDir, currentEndDir;
	ListAssistAdapter mAdapter;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything in onCreate runs inside one catch. A failure in the layout, the singletons or
        // the map setup ends in handleError with the generic message.
        try {        	
            setContentView(R.layout.activity_main);
			// The Application object is cast to ApplicationState, so the app must run with that
			// class as its application.
			appState = ((ApplicationState)getApplicationContext());
			userInfo = UserInfo.getInstance(getApplicationContext());
			parameter = Parameter.getInstance(getApplicationContext());
			alertas = Alert.getInstance(getApplicationContext());
			lbm = LocalBroadcastManager.getInstance(getApplicationContext());		
			// The action bar and the map are built before the extras check, so the screen is set
			// up whichever branch runs below.
			LoadActionBarAndDrawer();
			LoadMap();
			Log.i("MainActivity", "hasExtra: " + getIntent().hasExtra("MessageID"));         
			// Only an intent carrying MessageID triggers the session check here. A normal launch
			// relies on onResume, which does its work only when logged in or holding a session id.
			if (getIntent().hasExtra("MessageID")) {
				if(userInfo.hasSessionID()) {
					JSONObject jsonParams = new JSONObject();
					jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
		    		jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));	    		
		    		jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
					// When no push registration id is stored yet, a handshake is started, but the
					// empty id is still sent in this request.
					String pushDeviceRegistrationID = Utililities.getRegistrationId(getApplicationContext());
					if(pushDeviceRegistrationID.equals("")) Utililities.RegistrationIDHandShake(getApplicationContext(), UserInfo.getInstance(getApplicationContext()).getSessionID());
					jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);
		    		jsonParams.put("carID", Utililities.getUserLogin(getApplicationContext()).getInt("carID"));
		    		Log.i("MainActivity", "SessionExpiredValidation");
		    		WcfClient.post(getApplicationContext(), "/SessionExpiredValidation", jsonParams, userInfo, new JsonHttpResponseHandler() {
		    	        @Override
		    	        public void onSuccess(JSONObject timeline) {
		    	        	Log.i("MainActivity", "SessionExpiredValidation.onSuccess");
		    	        	try {
		    	        		// The server reports its result in status.status. OK refreshes
		    	        		// user data, parameters and the server list; SessionAlive only
		    	        		// restarts location tracking; any other value goes to handleError.
		    	        		int status = timeline.getJSONObject("status").getInt("status");
		    	        		if(status == Utililities.Status.OK.GetID()) {
		    	        			UserInfo.fillUserInfo(getApplicationContext(), timeline);
		    	        			Parameter.fillParameters(getApplicationContext(), timeline.getJSONArray("parameters"));
		    	        			Server.fillServers(getApplicationContext(), timeline.getJSONArray("servers"));
									Utililities.StartLocationService(getApplicationContext());
									appState.setLogged(true);
		    	        			// The unread count is kept in the prefMessages store because
		    	        			// InitializeMainActivity and GetFromDB read the badge from
		    	        			// there.
		    	        			SharedPreferences prefMessages = getSharedPreferences("prefMessages", Context.MODE_PRIVATE);
		    	        			SharedPreferences.Editor editor = prefMessages.edit();
		    	        			editor.putInt("unreadMessages", userInfo.getUnreadMessagesCount());
		    	        			editor.commit();		    	        			
		    	        		} else {
		    	        			if(status == Utililities.Status.SessionAlive.GetID()) {
		    	        				Utililities.StartLocationService(getApplicationContext());
		    	        				appState.setLogged(true);
		    	        			} else Utililities.handleError(MainActivity.this, "SessionExpiredValidation", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorCloseSesion));
		    	        		}
		    	        	} catch (JSONException e) {
		    	        		Utililities.handleError(MainActivity.this, "SessionExpiredValidation", e.getMessage(), getResources().getString(R.string.ErrorCloseSesion));
		    	        	}		    	        	
		    	        }
		
		    	        @Override
		    	        public void onFailure(Throwable e,String response) {
		    	        	Log.i("MainActivity", "SessionExpiredValidation.onFailure");
		    	        	// A network failure of the check is treated as logged out: the login
		    	        	// screen opens and this activity finishes.
		    	        	appState.setLogged(false);
		    				Intent intent = new Intent(MainActivity.this, Login.class);
		    				startActivity(intent);
		    				finish();
		    	        }
		    		});
				} else {
		    		// Without a session id there is nothing to validate, so the user goes straight
		    		// to login.
		    		appState.setLogged(false);
					Intent intent = new Intent(this, Login.class);
					startActivity(intent);
					finish();
				}
			}
        } catch(Exception e) { 
        	Utililities.handleError(this, "MainActivity.onCreate", e, getResources().getString(R.string.GenericError)); 
        }
    }
	
    @Override
    public void onStart() {
      super.onStart();  
      // The receiver is registered in onStart and removed in onStop, so location broadcasts only
      // update the map while the screen is visible. The two calls must stay paired.
      IntentFilter filter = new IntentFilter(CurrentLocationService.ACTION_LOCATION);
      lbm.registerReceiver(UpdateLocation, filter);    
    }
	
    @Override
    public void onStop() {
      super.onStop();
      // Guardo los datos del usuario y los parámetros
      try {
			// User data and parameters are saved each time the screen leaves view. A JSON error
			// here is only printed.
			UserInfo.saveInstance(getApplicationContext());
			Parameter.saveInstance(getApplicationContext());
		} catch (JSONException e) {
			e.printStackTrace();
		}
      
      // Destruyo el broadcastreceiver
      lbm.unregisterReceiver(UpdateLocation);
    }
    
	@Override
    protected void onPause() {
        super.onPause();
        // Uses the same test as onResume, so the timers and the signal listener are only stopped
        // under the condition that started them. The notification visible flag is then set.
        if(appState.isLogged() || userInfo.hasSessionID()) {
        	StopTimers();
        	StopSignalLevelListener();
        	appState.setNotificatioVisible(true);
        }
    }
    
    @Override
	protected void onResume() {
		super.onResume();		
		// The closing flag is set by the exit and logout paths. A resume while it is set ends the
		// activity at once instead of rebuilding the screen.
		if(appState.isClosing()) { 
			Log.i("MainActivity", "onResume.finish");
			finish();
		} else {
			if(appState.isLogged() || userInfo.hasSessionID()) {
				// Valido el estado del GPS
				if(!appState.isGeolocationEnabled()) { showLocationDisabledAlertToUser(); isPopUpGpsOpen = true; } else { if(!appState.isGPSEnabled()) {showGPSDisabledAlertToUser(); isPopUpGpsOpen = true;} }				
				startLocationAlarm();
				// InitializeMainActivity must run before GetFromDB and StartTimers, because it
				// sets rlPbMain and creates the handlers and runnables those two use.
				InitializeMainActivity();
				checkOldVersion();
				GetFromDB();
				StartTimers();	
				startSignalLevelListener();				
				appState.setNotificatioVisible(false);	
				// While the screen is in front, the notification flag is off and existing
				// notifications are cleared.
				statusBarNotification = new StatusBarNotification();
				statusBarNotification.clearAllNotification(getApplicationContext());
				// Push registration is renewed on every resume when Play Services are available;
				// otherwise only a short toast is shown.
				if(Utililities.checkPlayServices(getApplicationContext(), this)) {
					Utililities.RegistrationIDHandShake(getApplicationContext(), userInfo.getSessionID());
				} else {
					Utililities.SendToast(this, "No valid Google Play Services APK found.", Toast.LENGTH_SHORT);
				}						
			}
		}
	}
	
	private void updateGPSState() {
    	ImageView myIcon = (ImageView)findViewById(R.id.imgBtnGPS);
    	TextView myText = (TextView)findViewById(R.id.txtDetailGPS);
    	String texto;
    	ColorFilter color;
    	// Maps the GPS state to a label and a tint. States 0, 1 and any unknown value show good, 2
    	// shows regular and 3 shows without signal. For example, state 2 gives the regular_upp
    	// text with the #ffe000 filter.
    	switch (appState.getStateGPS()) { 
    		case 0: { texto = getResources().getString(R.string.good_upp); color = new LightingColorFilter(Color.parseColor("#00c400"), Color.parseColor("#00c400")); break; }
    		case 1: { texto = getResources().getString(R.string.good_upp); color = new LightingColorFilter(Color.parseColor("#00c400"), Color.parseColor("#00c400")); break; }
    		case 2: { texto = getResources().getString(R.string.regular_upp); color = new LightingColorFilter(Color.parseColor("#ffe000"), Color.parseColor("#ffe000")); break; }
    		case 3: { texto = getResources().getString(R.string.without_signal_upp); color = new LightingColorFilter(Color.parseColor("#ff0000"), Color.parseColor("#ff0000")); break; }    		
    		default: { texto = getResources().getString(R.string.good_upp); color = new LightingColorFilter(Color.parseColor("#00c400"), Color.parseColor("#00c400")); break; }
    	}
    	// The icon tint and the text are set together, so both always show the same state.
    	myIcon.setColorFilter(color);
    	myText.setText(texto);			
	};
	
	private void startSignalLevelListener() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Listens for both signal strength and data connection changes, though only
		// onDataConnectionStateChanged is overridden below. StopSignalLevelListener passes
		// LISTEN_NONE with the same listener to drop both.
		int events = PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
        tm.listen(phoneListener , events);
	}
    
	private void StopSignalLevelListener() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneListener , PhoneStateListener.LISTEN_NONE);
	}	
	
	/**
	 * Kept in a final field so the same listener object is passed to listen() when starting and
	 * when stopping.
	 */
	private final PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override 
    	public void onDataConnectionStateChanged(int state) {
        ImageView myIcon = (ImageView)findViewById(R.id.imgBtnSignal);
        TextView myText = (TextView)findViewById(R.id.txtDetailSignal);
        String texto;
        ColorFilter color;
        // Connected reads as good, connecting as regular, disconnected and suspended as without
        // signal, and any other state as good.
        switch (state) { 
    		case TelephonyManager.DATA_CONNECTED: { texto = getResources().getString(R.string.good_upp); color = new LightingColorFilter(Color.parseColor("#00c400"), Color.parseColor("#00c400")); break; }
    		case TelephonyManager.DATA_CONNECTING: { texto = getResources().getString(R.string.regular_upp); color = new LightingColorFilter(Color.parseColor("#ffe000"), Color.parseColor("#ffe000")); break; }
    		case TelephonyManager.DATA_DISCONNECTED: { texto = getResources().getString(R.string.without_signal_upp); color = new LightingColorFilter(Color.parseColor("#ff0000"), Color.parseColor("#ff0000")); break; }
    		case TelephonyManager.DATA_SUSPENDED: { texto = getResources().getString(R.string.without_signal_upp); color = new LightingColorFilter(Color.parseColor("#ff0000"), Color.parseColor("#ff0000")); break; }
    		default: { texto = getResources().getString(R.string.good_upp); color = new LightingColorFilter(Color.parseColor("#00c400"), Color.parseColor("#00c400")); break; }
        }	
        // An enabled Wi-Fi radio overrides the mobile data result with good, even when mobile data
        // is disconnected. The check is whether Wi-Fi is enabled, not whether it is connected.
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
            texto = getResources().getString(R.string.good_upp); color = new LightingColorFilter(Color.parseColor("#00c400"), Color.parseColor("#00c400"));      
        }      
        myIcon.setColorFilter(color);
        myText.setText(texto);
        super.onDataConnectionStateChanged(state);
    	};
	};    
	
	// Recibe la posición actual desde el servicio de localización
	BroadcastReceiver UpdateLocation = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("MainActivity", "onReceive");
			// When the broadcast has no Location, the previous fix is kept and no position is
			// posted.
			Location loc = (Location) intent.getExtras().getParcelable("Location");
			if(loc != null) {
				currentLocation = loc;
				// The fix is also stored in UserInfo, which SetOwnMarker and
				// ReintentUpdateLastPosition read instead of currentLocation.
				userInfo.setCurrentLocation(loc);
				try {
					UpdateLastPosition(loc.getLatitude(), loc.getLongitude(), loc.getSpeed());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The address arrives as the obj of a Handler message and is only read when the info
			// window is drawn, so the marker below does not wait for it.
			LocationUtils.getAddress(MainActivity.this, currentLocation, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					currentAddress = (String) msg.obj;
					return true;
				}
			}));
			SetOwnMarker();
		}
	};
	
	@Override
	protected void onDestroy() {
		// Clears the closing flag so that the next launch is not finished at once by onResume, and
		// turns the notification flag back on.
		try {
	        Log.i("MainActivity", "onDestroy");
			super.onDestroy();
	    	appState.setClosing(false);
	    	appState.setNotificatioVisible(true);
	    	// Location tracking is stopped only when the user is no longer logged in. A logged-in
	    	// driver keeps the location service running after this screen is destroyed.
	    	if(!appState.isLogged()) {
	    		Utililities.StopLocationService(this);
	    		statusBarNotification = new StatusBarNotification();
				statusBarNotification.clearNotificationService(getApplicationContext());
	    	}
    	} catch(Exception e) { 
    		Utililities.handleError(this, "MainActivity.onDestroy", e, getResources().getString(R.string.GenericError)); 	
    	}
	}
	
	private void InitializeMainActivity() {
		rlPbMain = ((RelativeLayout)findViewById(R.id.rlPbMain));
		// AcceptTrip shows this overlay during its request, and GetFromDB will not open a new trip
		// dialog while it is visible.
		rlPbMain.setVisibility(View.INVISIBLE); // Oculto el Progress hasta que sea necesario
		// Both calls are asynchronous: the trip in course and the profile picture arrive after
		// this method returns.
		getTripInCourse();		
		getProfilePicture();
	    TextView txtMsgUnRead = (TextView)findViewById(R.id.txtMsgUnRead);
		SharedPreferences prefMessages = getSharedPreferences("prefMessages", Context.MODE_PRIVATE);
		// A stored count of 0, or no stored count, hides the badge.
		if(prefMessages.getInt("unreadMessages", 0) > 0) {
			txtMsgUnRead.setVisibility(View.VISIBLE);
			txtMsgUnRead.setText(String.valueOf(prefMessages.getInt("unreadMessages", 0)));
		} else {
			txtMsgUnRead.setText("");
			txtMsgUnRead.setVisibility(View.INVISIBLE);
		}

        ImageView imgMyLocation = (ImageView) findViewById(R.id.imgActionDefault);
        // Fetches offered trips first. It then either warns that location is off, or recentres on
        // the last known fix at zoom 17, clears the map and asks the location service for a new
        // fix, whose broadcast redraws the marker.
        imgMyLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try { GetAvailableTrips(); } catch (JSONException e1) { e1.printStackTrace(); }
        		if(!appState.isGeolocationEnabled()) { new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(getResources().getString(R.string.MsgCantLocalize)).setPositiveButton(android.R.string.yes, null).create().show(); } else { 
        			if(userInfo.getCurrentLocation() != null ) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userInfo.getCurrentLocation().getLatitude(), userInfo.getCurrentLocation().getLongitude()), 17)); 
        			map.clear(); 
        			Utililities.SendToast(MainActivity.this, getResources().getString(R.string.locating), Toast.LENGTH_SHORT);
					Intent i = new Intent(getApplicationContext(), CurrentLocationService.class);
					startService(i);				
        		}
            }
        });
        
		// Validación si seleccionó Mi Cuenta
		RelativeLayout rlAccount = (RelativeLayout) findViewById(R.id.rlAccount);
		if (rlAccount != null) {
			// Listeners are reattached on every resume; setOnClickListener replaces the earlier
			// one, so they do not pile up.
			rlAccount.setOnClickListener(new RelativeLayout.OnClickListener() {
				public void onClick(View v) {
					appState.setNotificatioVisible(false);
					Intent i = new Intent(MainActivity.this, Account.class);
					startActivity(i);
				}			
			});
		}

		// Validación si seleccionó Mis Mensajes
		RelativeLayout rlMessage = (RelativeLayout) findViewById(R.id.rlMessage);
		if (rlMessage != null) {
			rlMessage.setOnClickListener(new RelativeLayout.OnClickListener() {
				public void onClick(View v) {
					appState.setNotificatioVisible(false);
					Intent i = new Intent(MainActivity.this, ListMessages.class);
					startActivity(i);
				}
			});
		}
		
		// Validación si seleccionó Acerca De
		RelativeLayout rlAboutAs = (RelativeLayout) findViewById(R.id.rlAboutAs);
		if (rlAboutAs != null) {
			rlAboutAs.setOnClickListener(new RelativeLayout.OnClickListener() {
				public void onClick(View v) {
					appState.setNotificatioVisible(false);
					Intent i = new Intent(MainActivity.this, AboutUs.class);
					startActivity(i);
				}
			});
		}		
		
		// Validación si seleccionó Cerrar Sesión
		RelativeLayout rlLogout = (RelativeLayout) findViewById(R.id.rlLogout);
		if (rlLogout != null) {
			rlLogout.setOnClickListener(new RelativeLayout.OnClickListener() {
				public void onClick(View v) {
					// Logout asks for confirmation first. Closing is set before Logout, so any
					// later resume of this screen ends it.
					new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(R.string.ask_logout).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							try {
								appState.setClosing(true);
								Utililities.Logout(MainActivity.this, getApplicationContext(), true, true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).create().show();
				}
			});
		}
		
		// Validación si seleccionó Salir
		RelativeLayout rlSalir = (RelativeLayout) findViewById(R.id.rlClose);
		if (rlSalir != null) {
			rlSalir.setOnClickListener(new RelativeLayout.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(R.string.ask_exit_app).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// Exit calls the superclass back handler directly, which skips the
							// confirming onBackPressed override of this class.
							appState.setClosing(true);
							MainActivity.super.onBackPressed();
						}
					}).create().show();
				}
			});
		}

		// Validación si seleccionó mensajes
		ImageView btnMessage = (ImageView) findViewById(R.id.img_message);
		if (btnMessage != null) {
			btnMessage.setOnClickListener(new ImageView.OnClickListener() {
				public void onClick(View v) {
					appState.setNotificatioVisible(false);
					Intent i = new Intent(MainActivity.this, ListMessages.class);
					startActivity(i);
				}
			});
		}
		
		ImageView imgBtnGPS = (ImageView) findViewById(R.id.imgBtnGPS);
		if (imgBtnGPS != null) {
			// Works like the location button, except that the camera is not moved before the new
			// fix is requested.
			imgBtnGPS.setOnClickListener(new ImageView.OnClickListener() {
				public void onClick(View v) {
		        	try { GetAvailableTrips(); } catch (JSONException e1) { e1.printStackTrace(); }
	        		if(!appState.isGeolocationEnabled()) { new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(getResources().getString(R.string.MsgCantLocalize)).setPositiveButton(android.R.string.yes, null).create().show(); } else {
	        			map.clear(); 
	        			Utililities.SendToast(MainActivity.this, getResources().getString(R.string.locating), Toast.LENGTH_SHORT);
						Intent i = new Intent(getApplicationContext(), CurrentLocationService.class);
						startService(i);		        		
	        		}
				}
			});
		}
		
		// Botón Cambiar Estado de Ocupado-Libre
		btnChangeState = (RelativeLayout) findViewById(R.id.btn_change_state);
		txtTaxiState = (TextView) findViewById(R.id.txt_taxi_state);
		if (btnChangeState != null) {
			btnChangeState.setOnClickListener(new RelativeLayout.OnClickListener() {
				public void onClick(View v) {
					// The taxi state is reloaded from storage before deciding, so the stored value
					// wins over the in-memory one.
					userInfo.setTaxiStateID(Utililities.getTaxiState(getApplicationContext()));
					// 4 es Ocupado y 1 es Libre
    				if(userInfo.getTaxiStateID() == 1 || userInfo.getTaxiStateID() == 4) {
    					// Disabled until onFinish, so a second tap cannot send another change
    					// while this one is pending.
    					btnChangeState.setEnabled(false);
	    				JSONObject jsonParams = new JSONObject();
	    				try {
							// The request asks for the opposite state: 1 sends 4 and 4 sends 1.
							if(userInfo.getTaxiStateID() == 1) jsonParams.put("taxiStateID", 4);
							else if(userInfo.getTaxiStateID() == 4) jsonParams.put("taxiStateID", 1);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
	    	    		WcfClient.post(getApplicationContext(), "/ChangeTaxiState", jsonParams, userInfo, new JsonHttpResponseHandler() {
	    	    	        @Override
	    	    	        public void onSuccess(JSONObject timeline) {
	    	    	        	try {        		
	    	    	        		int status = timeline.getJSONObject("status").getInt("status");
	    	    	        		// On status 0 the local state flips according to its value
	    	    	        		// when the answer arrives. With state 1 the button turns red,
	    	    	        		// shows busy and 4 is stored; with state 4 it turns green,
	    	    	        		// shows free and 1 is stored.
	    	    	        		if(status == 0) {
	    	    	        			// 4: Ocupado
	    	    	        			if(userInfo.getTaxiStateID() == 1) {
	    	    	        				btnChangeState.setBackgroundResource(R.drawable.btn_red);
	    	    	    					txtTaxiState.setText(getResources().getString(R.string.busy_upp));
	    	    	        				userInfo.setTaxiStateID(4);
	    	    	        				Utililities.storeTaxiState(getApplicationContext(), 4);
	    	    	        			} else {
	    	    	        				// 1: Libre
	    	    	        				if(userInfo.getTaxiStateID() == 4) {
		    	    	        				btnChangeState.setBackgroundResource(R.drawable.btn_green);
		    	    	    					txtTaxiState.setText(getResources().getString(R.string.free_upp));
	    	    	        					userInfo.setTaxiStateID(1);
		    	    	        				Utililities.storeTaxiState(getApplicationContext(), 1);
	    	    	        				}
	    	    	        			}	    	    	        			
	    	    	        		} else {
	    	    	        			if(status == Utililities.Status.SessionExpired.GetID()) {
	    	    	        				
	    	    	        			} else Utililities.handleError(getApplicationContext(), "ChangeTaxiState", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorChangeTaxiState));
	    	    	        		}
	    	    	        	} catch (JSONException e) {
	    	    	        		Utililities.handleError(getApplicationContext(), "ChangeTaxiState", e, getResources().getString(R.string.ErrorChangeTaxiState));
	    	    	        	}
	    	    	        }
	    	    	        @Override
	    	    	        public void onFailure(Throwable e, String response) {
	    						Utililities.handleError(getApplicationContext(), "ChangeTaxiState", e, getResources().getString(R.string.ErrorChangeTaxiState));
	    	    	        }
	    	    	        @Override
	    	    	        public void onFinish() {
	    	    	        	// Runs after both success and failure, so the button is always
	    	    	        	// re-enabled.
	    	    	        	btnChangeState.setEnabled(true);
	    	    	        }	    	    	        
	    	    		});
    				}
				}
			});
		}
		
		// Reviso el estado guardado y lo asigno
		int saveTaxiState = Utililities.getTaxiState(getApplicationContext());
		if(saveTaxiState != 0) { userInfo.setTaxiStateID(saveTaxiState); }
		if(userInfo.getTaxiStateID() == 4) {
			btnChangeState.setBackgroundResource(R.drawable.btn_red);
			txtTaxiState.setText(getResources().getString(R.string.busy_upp));
		}
		
		// Activo el GCM
		Utililities.EnableGcmBroadcastReceiver(getApplicationContext(), true);
		
		txtUser = (TextView)findViewById(R.id.txtUser);
		txtUser.setText(userInfo.getFirstName() + " " + userInfo.getLastName());
		txtEmail = (TextView)findViewById(R.id.txtEmail);
		txtEmail.setText(userInfo.getEmail());

		hndDoActions = new Handler(); 
		// Main polling loop. While logged in, it redraws the own marker and, unless a trip dialog
		// is open, checks the database for messages and trips, then reposts itself after the alert
		// interval. Once logged is false, it stops rescheduling itself.
		rnaDoActions = new Runnable(){
			public void run() {
				if(appState.isLogged()) {
					SetOwnMarker();
					if(!isPopUpOpen) { GetFromDB(); }
					hndDoActions.postDelayed(this, parameter.getIntervalShowAlerts()); 
				}
			}					
		};
		
		hndUpdateStates = new Handler(); 
		// GPS loop. It shows the GPS prompt once if the provider is off, refreshes the GPS
		// indicator, and repeats after the app's GPS update time.
		rnaUpdateStates = new Runnable(){
			public void run() {
				if(appState.isLogged()) {
					if(!appState.isGPSEnabled() && !isPopUpGpsOpen) { showGPSDisabledAlertToUser(); isPopUpGpsOpen = true; }
					updateGPSState();
					hndUpdateStates.postDelayed(this, appState.getTimeToUpdateGps()); 
				}
			}					
		};
		
		hndCheckVersion = new Handler();
		// Version loop. It repeats every 60000 ms while logged in, and its first run comes 5000 ms
		// after StartTimers.
		rnaCheckVersion = new Runnable() {
			public void run() {
				if(appState.isLogged()) {
					checkOldVersion();
					hndCheckVersion.postDelayed(this, 60000);
				}
			}
		};
		
		hndPopUp = new Handler();
		// One-shot runnable that closes whatever dialog mDialog refers to when it fires.
		// showTripDialog posts it to time out an offer.
		rnaPopUp = new Runnable() {
			public void run() { 
				if(appState.isLogged()) {
					mDialog.cancel(); 
				}
			}
		};
		
		hndLogout = new Handler();
		// Calls the new notification check every 1000 ms while logged in.
		rnaLogout = new Runnable() {
			public void run() { 				
				if(appState.isLogged()) {
					if(Utililities.getNewNotification(getApplicationContext())) {	}
					hndLogout.postDelayed(this, 1000);
				}
			}
		};						
	}
	
	private void startLocationAlarm() {
		// A new receiver instance is made only to call SetAlarm with the application context; this
		// happens on every resume.
		BroadcastReceiverLocationAlarm alarm = new BroadcastReceiverLocationAlarm();
		alarm.SetAlarm(getApplicationContext());
	}
	// ****************************** Timers ******************************
	private void StartTimers() {
		// Stops first, so a second StartTimers does not leave two copies of a loop posted. For
		// example, AcceptTrip's onFinish and a dialog dismiss can both call it.
		StopTimers();
		// First runs wait their full intervals; onResume has already called GetFromDB directly.
		hndDoActions.postDelayed(rnaDoActions, parameter.getIntervalShowAlerts());
		hndUpdateStates.postDelayed(rnaUpdateStates, appState.getTimeToUpdateGps());
		hndLogout.postDelayed(rnaLogout, 1000);
		hndCheckVersion.postDelayed(rnaCheckVersion, 5000);
	}
	
	private void StopTimers() {
		// rnaPopUp is left out, so a pending trip dialog timeout still fires while the other
		// timers are stopped.
		hndDoActions.removeCallbacks(rnaDoActions);
		hndUpdateStates.removeCallbacks(rnaUpdateStates);
		hndLogout.removeCallbacks(rnaLogout);
		hndCheckVersion.removeCallbacks(rnaCheckVersion);		
	} 
	
	// ****************************** TRIP ******************************
	private void getTripInCourse() {
		RequestParams params = new RequestParams();  
		params.put("taxiUserID", Integer.toString(userInfo.getUserID()));
		WcfClient.get(getApplicationContext(), "/GetTripInCourseByTaxi", params, userInfo, new JsonHttpResponseHandler() {
	        @Override
	        public void onSuccess(JSONObject timeline) {
	        	// Parse errors and any status other than OK or an expired session are ignored,
	        	// leaving the stored trip id unchanged.
	        	try {			            	
	        		int status = timeline.getJSONObject("status").getInt("status");
	        		// OK also marks the app logged in. A nonzero tripID is stored and getTrip
	        		// resumes that trip; 0 clears the stored trip. An expired session goes through
	        		// ReintentGetTripInCourse, which calls this method again.
	        		if(status == Utililities.Status.OK.GetID()) {
	        			appState.setLogged(true);
	        			if(timeline.getInt("tripID")  != 0) {
	        				Utililities.storeCurrentTripID(getApplicationContext(), timeline.getInt("tripID"));
	        				getTrip();      	        				
	        			} else Utililities.storeCurrentTripID(getApplicationContext(), 0);
	        		} else { if(status == Utililities.Status.SessionExpired.GetID()) { ReintentGetTripInCourse(); }
	        		}
	        	} catch (Exception e) {}
	        }

	        @Override
	        public void onFailure(Throwable e,String response) { }
	        
	        @Override
	        public void onFinish() { }
		});
	}

	/**
	 * Shared renewal pattern, also used by ReintentGetTrip, ReintentAcceptTrip and
	 * ReintentGetAvailableTrips. It posts the stored prefix, mobile, password, push id and car id
	 * to SessionExpiredValidation. Status 0 refreshes UserInfo and repeats the original call,
	 * status 4 repeats it without refreshing, and any other status is dropped. A network failure,
	 * or no session id at all, logs out.
	 */
	private void ReintentGetTripInCourse() {
		try {
			if(this.userInfo.getSessionID() != null) {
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
		            		if(status == 0) { UserInfo.fillUserInfo(getApplicationContext(), timeline); getTripInCourse(); } else {
		            			if(status == 4) getTripInCourse(); 
		            		}
		            	} catch (JSONException e) {}
	    	        }
	    	        @Override
	    	        public void onFailure(Throwable e,String response) {				
	    	        						try {
												Utililities.Logout(MainActivity.this, getApplicationContext(), true, false);
											} catch (JSONException e1) {
												e1.printStackTrace();
											}
	    	        }
	    		});
			} else {
		    	Utililities.Logout(this, getApplicationContext(), true, false);
			}
    	} catch(JSONException e) { 
		}
	}
	
	private void getTrip() {
		// The trip id is read back from storage, where getTripInCourse or startCurrentTrip put it,
		// and copied to UserInfo even when it is 0. A value of 0 means no trip, and nothing is
		// requested.
		int saveTripID = Utililities.getCurrentTripID(getApplicationContext());
		userInfo.setTripID(saveTripID);
		if(saveTripID != 0) {
			RequestParams params = new RequestParams();  
			params.put("tripID", Integer.toString(saveTripID));
			WcfClient.get(getApplicationContext(), "/GetTrip", params, userInfo, new JsonHttpResponseHandler() {
		        @Override
		        public void onSuccess(JSONObject timeline) {
		        	try {        		
		        		// Exceptions while parsing are swallowed. An expired session goes through
		        		// ReintentGetTrip, which calls getTrip again.
		        		int status = timeline.getJSONObject("status").getInt("status");
		        		if(status == Utililities.Status.OK.GetID()) {
			        		// The trip state decides where the driver goes. States 1 or 9 re-run
			        		// AcceptTrip. State 2 opens CurrentTrip with taxi state 3, and state 3
			        		// opens FinishTrip with taxi state 2. State 5 resets to free and shows
			        		// a cancelled notice; any other state only resets to free.
			        		if(timeline.getInt("tripStateID") == 1 || timeline.getInt("tripStateID") == 9) AcceptTrip(timeline.getInt("tripID"), timeline.getDouble("lat"), timeline.getDouble("lng"), timeline.getString("startDir"), timeline.getString("reference"), timeline.getString("endDir"), timeline.getString("observations")); 
			        		else if(timeline.getInt("tripStateID") == 2 || timeline.getInt("tripStateID") == 3) { 
				        		Intent i = null;
			        			// Only states 2 and 3 reach this branch, so i is always set before
			        			// the extras are added.
			        			if(timeline.getInt("tripStateID") == 2) { userInfo.setTaxiStateID(3); Utililities.storeTaxiState(getApplicationContext(), 3); i = new Intent(MainActivity.this, CurrentTrip.class); }
				        		if(timeline.getInt("tripStateID") == 3) { userInfo.setTaxiStateID(2); Utililities.storeTaxiState(getApplicationContext(), 2); i = new Intent(MainActivity.this, FinishTrip.class); }
				            	i.putExtra("lat", timeline.getDouble("lat"));
				            	i.putExtra("lng", timeline.getDouble("lng"));
				            	i.putExtra("startDir", timeline.getString("startDir"));
				            	i.putExtra("endDir", timeline.getString("endDir"));
				            	i.putExtra("tripID", timeline.getInt("tripID"));
				            	i.putExtra("reference", timeline.getString("reference"));
				            	i.putExtra("observations", timeline.getString("observations"));
				              	startActivity(i);		        		
			        		} else if(timeline.getInt("tripStateID") == 5) {
			        			// Resetting means taxi state 1, stored trip id 0 and trip state 0,
			        			// followed by the StartStopTripLocationService call. State 5 also
			        			// stops the trip state service and tells the driver.
			        			userInfo.setTaxiStateID(1); Utililities.storeTaxiState(getApplicationContext(), 1);
			        			Utililities.storeCurrentTripID(getApplicationContext(), 0);
			        			appState.setCurrentTripStateID(0);
			        			Utililities.StartStopTripLocationService(getApplicationContext());
			        			Utililities.StopTripStateService(getApplicationContext());
			        			new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage("El cliente canceló el viaje.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        		    public void onClick(DialogInterface dialog, int which) {
			        		        dialog.cancel();
			        		    }
			        		}).create().show();
			        		} else {
			        			userInfo.setTaxiStateID(1); Utililities.storeTaxiState(getApplicationContext(), 1);
			        			Utililities.storeCurrentTripID(getApplicationContext(), 0);
			        			appState.setCurrentTripStateID(0);
    	        				Utililities.StartStopTripLocationService(getApplicationContext());
			        		}
		        		} else { if(status == Utililities.Status.SessionExpired.GetID()) ReintentGetTrip(); }
		        	} catch (Exception e) {}
		        }
	
		        @Override
		        public void onFailure(Throwable e,String response) { }
		        
		        @Override
		        public void onFinish() { }
			});
		}			
	}
	
	/**
	 * Same renewal pattern as ReintentGetTripInCourse, repeating getTrip.
	 */
	private void ReintentGetTrip() {
		try {
			if(this.userInfo.getSessionID() != null) {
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
		            		if(status == 0) { UserInfo.fillUserInfo(getApplicationContext(), timeline); getTrip(); } else {
		            			if(status == 4) getTrip(); 
		            		}
		            	} catch (JSONException e) {}
	    	        }
	    	        @Override
	    	        public void onFailure(Throwable e,String response) {				
	    	        						try {
												Utililities.Logout(MainActivity.this, getApplicationContext(), true, false);
											} catch (JSONException e1) {
												e1.printStackTrace();
											}
	    	        }
	    		});
			} else {
		    	Utililities.Logout(this, getApplicationContext(), true, false);
			}
    	} catch(JSONException e) { 
		}
	}	

	private void checkPendingAmount() {
		RequestParams params = new RequestParams();
		// Sends a GET with no parameters; the status of the answer is read and no further action
		// follows.
		WcfClient.get(getApplicationContext(), "/CheckPendingAmount", params, userInfo, new JsonHttpResponseHandler() {
	        @Override
	        public void onSuccess(JSONObject timeline) {
	        	try {
	        		timeline.getJSONObject("status").getInt("status");
	        	} catch (Exception e) {}
	        }
	        
	        @Override
	        public void onFailure(Throwable e,String response) { }
	        
	        @Override
	        public void onFinish() { }			
		});
	}

	// ****************************** Drawer ******************************
	private void getProfilePicture() {
			// The bitmap cached in UserInfo is used when present. Otherwise the picture is
			// downloaded and cached on success, so later resumes skip the request.
			if(userInfo.getBmpPicture(getApplicationContext()) == null) {
        		WcfClient.getImage(userInfo.getProfilePicture(), new BinaryHttpResponseHandler() {
                    @Override
                    public void onSuccess(byte[] fileData) {
                    	try {
                    		ImageView imgUser = (ImageView)findViewById(R.id.imgUser);
	                        Bitmap bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
	                        imgUser.setScaleType(ImageView.ScaleType.FIT_XY);
	                        imgUser.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_border));
	                        // A 5 dp padding on every side leaves the image_border background
	                        // visible around the picture.
	                        imgUser.setPadding(Utililities.ConverToDpi(MainActivity.this, 5), Utililities.ConverToDpi(MainActivity.this, 5), Utililities.ConverToDpi(MainActivity.this, 5), Utililities.ConverToDpi(MainActivity.this, 5));
	                        imgUser.setImageBitmap(bmp);
	                        userInfo.setBmpPicture(getApplicationContext(), bmp);
                    	} catch (Exception ex) {
                    		Utililities.handleError(MainActivity.this, "MainActivity.getProfilePicture", ex, getResources().getString(R.string.ErrorImgTaxi));
                    	}
                    }
                    @Override
                    public void onFailure(Throwable e,String response) {
						Utililities.handleError(MainActivity.this, "MainActivity.getProfilePicture", e, getResources().getString(R.string.ErrorImgTaxi));
                    }
            	});
        	} else {
		     	ImageView imgUser = (ImageView)findViewById(R.id.imgUser);
		     	imgUser.setImageBitmap(userInfo.getBmpPicture(getApplicationContext()));
        	}
 	}
	
	private void LoadActionBarAndDrawer() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);	
		View mCustomView = LayoutInflater.from(this).inflate(R.layout.custom_title_bar, null);			
		getSupportActionBar().setCustomView(mCustomView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);			
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));
		// The custom title view sits inside the support Toolbar. Zeroing the toolbar's content
		// insets lets the custom view start at the left edge.
		Toolbar parent = (Toolbar) mCustomView.getParent();
		parent.setContentInsetsAbsolute(0,0);
		// The toggle swaps the action bar title between mTitle and mDrawerTitle and refreshes the
		// options menu on each open and close.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				supportInvalidateOptionsMenu();
			}
		
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				supportInvalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
        ImageView imgActionMenu = (ImageView) findViewById(R.id.imgActionMenu);
        imgActionMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // The menu image toggles the left drawer; onKeyDown gives the hardware menu key the
               // same toggle.
               if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) { mDrawerLayout.closeDrawer(Gravity.LEFT); } else { mDrawerLayout.openDrawer(Gravity.LEFT); }
            }
        });   		
	}
	
   // ****************************** Map ******************************
    private void LoadMap() {
   	    // The map fragment must be part of the activity_main layout that onCreate sets before this
   	    // runs.
   	    map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();  	  	
   	    map.getUiSettings().setZoomControlsEnabled(false);
   	    // Settings apply in order, so the later calls win: zoom controls end up enabled, and
   	    // setAllGesturesEnabled(true) turns zoom gestures back on.
   	    map.getUiSettings().setZoomGesturesEnabled(false);
   	    map.getUiSettings().setScrollGesturesEnabled(true);
   	    map.getUiSettings().setAllGesturesEnabled(true);
   	    map.getUiSettings().setZoomControlsEnabled(true);
		// Once tiles have loaded, with location off the marker is placed at once from what
		// UserInfo already holds. Otherwise the location service is started, and its broadcast
		// places the marker.
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
		    public void onMapLoaded() {
		    	if(!appState.isGeolocationEnabled()) SetOwnMarker(); else { Intent i = new Intent(getApplicationContext(), CurrentLocationService.class); startService(i); };      			    	
		    }
		});
       	    
   	    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
   	        @Override
   	        public void onMapClick(LatLng point) {
   	        }
   	    });

   	    // The initial camera uses zoom 17 and the first available of three positions: this
   	    // activity's fix, the fix stored in UserInfo, then the user's city location. With none of
   	    // them, the map keeps its default view.
   	    if(currentLocation != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 17)); else if (userInfo.getCurrentLocation() != null ) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userInfo.getCurrentLocation().getLatitude(), userInfo.getCurrentLocation().getLongitude()), 17)); else if(userInfo.getCityLocation() != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userInfo.getCityLocation().getLatitude(), userInfo.getCityLocation().getLongitude()), 17));
    }
    
   	@Override
   	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		// The hardware menu key toggles the drawer and is consumed. Other keys, and a menu key
   		// whose toggle throws, go to the default handling.
   		if(keyCode == KeyEvent.KEYCODE_MENU) {
   			try {
	        	if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) { mDrawerLayout.openDrawer(Gravity.LEFT); } else { mDrawerLayout.closeDrawer(Gravity.LEFT); }
	        	return true;
	    	} catch(Exception e) { Utililities.handleError(this, "MainActivity.onKeyDown", e, getResources().getString(R.string.GenericError)); }
   		}
		return super.onKeyDown(keyCode, event);	
	}
   	
	@Override
    public void onBackPressed() {
    	try {
        	// Back first closes an open drawer. Only with the drawer closed does it ask before
        	// leaving; on yes it sets closing and lets the default back handling finish the
        	// activity.
        	if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(R.string.ask_exit_app).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					appState.setClosing(true);
					MainActivity.super.onBackPressed();
				}
			}).create().show(); } else { mDrawerLayout.closeDrawer(Gravity.LEFT); }
    	} catch(Exception e) { Utililities.handleError(this, "MainActivity.onBackPressed", e, getResources().getString(R.string.GenericError)); }
	}

	// ****************************** Current Position ********************************
	private void UpdateLastPosition(double lat, double lng, double speed) throws JSONException {
		// Posts lat, lng and speed from the fix, with speed in metres per second as Location
		// reports it.
		JSONObject jsonParams = new JSONObject();	
		jsonParams.put("lat", lat);
		jsonParams.put("lng", lng);
		jsonParams.put("speed", speed);	
		WcfClient.post(getApplicationContext(), "/UpdateLastPosition", jsonParams, userInfo, new JsonHttpResponseHandler() {
	        @Override
	        public void onSuccess(JSONObject timeline) {
            	try {
        			int status = timeline.getJSONObject("status").getInt("status");
        			// Status 0 needs no action. An expired session renews and resends through
        			// ReintentUpdateLastPosition, and any other status or failure is reported with
        			// the update position message.
        			if(status == 0) {
        				
        			} else {
        				if(status == Utililities.Status.SessionExpired.GetID()) { try { ReintentUpdateLastPosition(); } catch (Exception e1) {}         				
        				} else Utililities.handleError(getApplicationContext(), "UpdateLastPosition", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorUpdateLastPosition));
        			}		
				} catch (JSONException e) {
					Utililities.handleError(getApplicationContext(), "UpdateLastPosition", e, getResources().getString(R.string.ErrorUpdateLastPosition));
				}        	
	        }
	        @Override
	        public void onFailure(Throwable e,String response) {             		
        		Utililities.handleError(getApplicationContext(), "UpdateLastPosition", e, getResources().getString(R.string.ErrorUpdateLastPosition));       		
	        }
		});
	}
	
	/**
	 * This renewal differs from the others in two ways. It resends from
	 * userInfo.getCurrentLocation rather than from the original arguments, and any status other
	 * than OK logs out, including status 4.
	 */
	private void ReintentUpdateLastPosition() throws JSONException {
		if(userInfo != null && userInfo.getSessionID() != null) {
    		JSONObject jsonParams = new JSONObject();
    		jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
    		jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
    		jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
			String pushDeviceRegistrationID = Utililities.getRegistrationId(getApplicationContext());
			// As in onCreate, an empty push id starts a handshake, and the empty id is still sent.
			if(pushDeviceRegistrationID.equals("")) Utililities.RegistrationIDHandShake(getApplicationContext(), UserInfo.getInstance(getApplicationContext()).getSessionID());
			jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);
    		jsonParams.put("carID", Utililities.getUserLogin(getApplicationContext()).getInt("carID"));
    		Log.i("PanicFragment", "SessionExpiredValidation");
    		WcfClient.post(getApplicationContext(), "/SessionExpiredValidation", jsonParams, userInfo, new JsonHttpResponseHandler() {
    	        @Override
    	        public void onSuccess(JSONObject timeline) {
    	        	try {        		
    	        		int status = timeline.getJSONObject("status").getInt("status");
    	        		if(status == Utililities.Status.OK.GetID()) {
    	        			UserInfo.fillUserInfo(getApplicationContext(), timeline);
    	        			Parameter.fillParameters(getApplicationContext(), timeline.getJSONArray("parameters"));
    	        			Server.fillServers(getApplicationContext(), timeline.getJSONArray("servers"));
		    	        	// Resends the fix UserInfo holds when the answer arrives, which may be
		    	        	// newer than the one that failed.
		    	        	UpdateLastPosition(userInfo.getCurrentLocation().getLatitude(), userInfo.getCurrentLocation().getLongitude(), userInfo.getCurrentLocation().getSpeed());
		    	        	SharedPreferences prefMessages = getSharedPreferences("prefMessages", Context.MODE_PRIVATE);
		    	        	SharedPreferences.Editor editor = prefMessages.edit();
	    	        		editor.putInt("unreadMessages", userInfo.getUnreadMessagesCount());
	    	        		editor.commit();	    	        		
    	        		} else { 
    	        			Utililities.Logout(getApplicationContext(), getApplicationContext(), true, false); 
    	        		}
    	        	} catch (JSONException e) { 
    	        		Utililities.handleError(getApplicationContext(), "PanicFragment.ReintentLogin", e, getResources().getString(R.string.ErrorUpdateLastPosition)); 
    	        	}
    	        }

    	        @Override
    	        public void onFailure(Throwable e,String response) {	
    	        	Utililities.handleError(getApplicationContext(), "PanicFragment.ReintentLogin", e, getResources().getString(R.string.ErrorUpdateLastPosition));           	        
    	        }
    		});
		} else {
			Utililities.Logout(getApplicationContext(), getApplicationContext(), true, false);
		}
	}		

	// ****************************** Place Marker ******************************	
	private void SetOwnMarker() {
		try {
            // The previous marker is removed first, so only one own position pin is on the map.
            Marker oldMarker = getMarker();
            if(oldMarker != null) { oldMarker.remove(); }
                        
    		if(userInfo.getCurrentLocation() != null) {
                // Moves to the position while keeping the current zoom, so a zoom the user chose
                // survives each redraw from the timer or a new fix.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userInfo.getCurrentLocation().getLatitude(), userInfo.getCurrentLocation().getLongitude()), map.getCameraPosition().zoom));    		
        		Marker newMarker = map.addMarker(new MarkerOptions().position(new LatLng(userInfo.getCurrentLocation().getLatitude(), userInfo.getCurrentLocation().getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_user_position)).draggable(false));
                setMarker(newMarker);
                // This listener clears itself on its first camera change, so it runs at most once
                // per marker redraw.
                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					public void onCameraChange(CameraPosition position) {
		    	        map.setOnCameraChangeListener(null);
					}
                });    			
    		} else {
                // Without a fix, the pin goes to the user's city location instead.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userInfo.getCityLocation().getLatitude(), userInfo.getCityLocation().getLongitude()), map.getCameraPosition().zoom));    		
        		Marker newMarker = map.addMarker(new MarkerOptions().position(new LatLng(userInfo.getCityLocation().getLatitude(), userInfo.getCityLocation().getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_user_position)).draggable(false));
                setMarker(newMarker);
                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					public void onCameraChange(CameraPosition position) {
		    	        map.setOnCameraChangeListener(null);
					}
                });    			    			
    		}

    		
    		// A new adapter with its own inflated window is set on every redraw. getInfoWindow
    		// fills that window with the driver's name and the last looked-up address and returns
    		// it, so getInfoContents is not consulted.
    		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                private final View window = getLayoutInflater().inflate(R.layout.custom_infowindow_layout, null);
                @Override
                public View getInfoWindow(Marker marker) {
                    if(marker != null) {
	        	 		TextView txtInfoName = ((TextView)window.findViewById(R.id.txtUserTaxi));
	        	 		txtInfoName.setText(userInfo.getFirstName() + " " + userInfo.getLastName());
	        	 		TextView txtInfoAddress = ((TextView)window.findViewById(R.id.txtUserAddress));
	        	 		txtInfoAddress.setText(currentAddress);
                    }
                    return window;
                }
                @Override
                public View getInfoContents(Marker marker) { return null; }
        	});    		
		} catch(Exception e) { Utililities.handleError(this, "MainActivity.SetOwnMarker", e, getResources().getString(R.string.GenericError)); }   		
	}

	private Marker getMarker() { return marker; } 
	private void setMarker(Marker marker) { this.marker = marker; }
	
	// ****************************** Pop Ups ******************************
	private void showDialog() {
		// Builds the assistance list dialog from alertas; its row taps come back to onItemClick
		// through this activity.
		mView = getLayoutInflater().inflate(R.layout.list_dialog, null);
		mDialog = new Dialog(this);
		mDialog.setTitle(getResources().getString(R.string.which_assistance));
		mDialog.setContentView(mView);
		mDialog.show();
		mListView = (ListView)mView.findViewById(R.id.OptionList);
       	mAdapter = new ListAssistAdapter(this, R.layout.item_list_dialog, alertas);
       	mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows 0 to 3 each show their own toast; any other row only closes the dialog.
		switch(position) {
			case 0: { Utililities.SendToast(this, getResources().getString(R.string.MsgBrokenWheel), Toast.LENGTH_SHORT); break; }
			case 1: { Utililities.SendToast(this, getResources().getString(R.string.MsgTheft), Toast.LENGTH_SHORT); break; }
			case 2: { Utililities.SendToast(this, getResources().getString(R.string.MsgMechanicProblem), Toast.LENGTH_SHORT); break; }
			case 3: { Utililities.SendToast(this, getResources().getString(R.string.MsgMinorInjuries), Toast.LENGTH_SHORT); break; }
			default: break;
		}
		mDialog.cancel();
	}

	/**
	 * Asks whether to open the message list: yes opens ListMessages, no closes the dialog.
	 */
	private void showMessageDialog() {	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.yes_upp, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
    			Intent i = new Intent(MainActivity.this, ListMessages.class);
            	startActivity(i);    	
            }
        });
        builder.setNegativeButton(R.string.no_upp, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
        });                   
        builder.setTitle("Nuevo Mensaje");
        builder.setMessage("Recibió un mensaje de la central. ¿Desea verlo?");
        AlertDialog dialog = builder.create();
        dialog.show();	
	}
	
	private void showTripDialog(final String addressFrom, final String addressTo, final int tripID, final double lat, final double lng, final String reference, final String observations) {
		mView = getLayoutInflater().inflate(R.layout.trip_dialog, null);
		// Any dialog still open is cancelled first. If it was an earlier trip offer, its dismiss
		// listener removes that trip, since currentTripID still holds it, and restarts the timers.
		if(mDialog != null) mDialog.cancel();
		mDialog = new Dialog(this);
		mDialog.setTitle(getResources().getString(R.string.take_trip));
		mDialog.setContentView(mView);
       	TextView txtOrigen = (TextView)mView.findViewById(R.id.txtStartAddress);
       	// A non-empty reference is appended in brackets: a start of "Main St" with reference "gate
       	// 2" shows "Main St (gate 2)".
       	if(reference.length() > 0) txtOrigen.setText(addressFrom + " (" + reference + ")"); else txtOrigen.setText(addressFrom);
       	TextView txtDestino = (TextView)mView.findViewById(R.id.txtEndAddress);
       	txtDestino.setText(addressTo);
       	// The offer is kept in fields for the accept button to read; the remaining arguments are
       	// captured as finals.
       	currentTripID = tripID;
       	currentLat = lat;
       	currentLng = lng;
       	currentStartDir = addressFrom;
       	currentEndDir = addressTo;
		RelativeLayout btnAceptar = (RelativeLayout)mView.findViewById(R.id.btnAcceptTrip);
        btnAceptar.setOnClickListener(new RelativeLayout.OnClickListener() {
            public void onClick(View v) {
				try {
					// currentTripID is zeroed before the cancel, so the dismiss listener removes
					// trip 0 and leaves the offer's row to AcceptTrip, which removes it after the
					// server answers.
					AcceptTrip(currentTripID, currentLat, currentLng, currentStartDir, reference, currentEndDir, observations);
	               	currentTripID = 0;
	               	currentLat = 0;
	               	currentLng = 0;
					mDialog.cancel();
					appState.setClosing(false);
				} catch (JSONException e) { e.printStackTrace(); }
            }               
        });
        
        RelativeLayout btnCancel = (RelativeLayout)mView.findViewById(R.id.btnCancelTrip);
        btnCancel.setOnClickListener(new RelativeLayout.OnClickListener() {
            public void onClick(View v) {
               	// Declining zeroes currentTripID before the cancel and then removes the offered
               	// trip by the captured tripID. Timers are restarted both here and by the dismiss
               	// listener; StartTimers stops before starting, so the loops are not doubled.
               	currentTripID = 0;
	            isPopUpOpen = false;
               	mDialog.cancel();
               	StartTimers();
            	DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            	db.removeTrip(tripID);               	
            }               
        });
        // Marks the offer as open, so rnaDoActions skips GetFromDB until the dialog is dismissed.
        isPopUpOpen = true;
		hndPopUp.removeCallbacks(rnaPopUp);
		// The offer times out through rnaPopUp after the search time parameter minus 2, read by
		// postDelayed as milliseconds; a parameter of 20000 gives 19998 ms. Any earlier timeout is
		// removed first.
		hndPopUp.postDelayed(rnaPopUp, parameter.getTimeToSearchTaxi() - 2);
		
		// Every close path ends here: the trip still in currentTripID is removed from the
		// database, the offer state is cleared and the timers resume. On a timeout currentTripID
		// still holds the offer, so the expired offer is deleted.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface v) {
				DatabaseHelper db = new DatabaseHelper(getApplicationContext());
				db.removeTrip(currentTripID);
				currentTripID = 0;
				isPopUpOpen = false;
				StartTimers();
			}
		});
		
		mDialog.show();
		
		// A second timeout closes this exact dialog after 20000 ms, even if mDialog has since been
		// replaced; the 10000 ms ticks do nothing.
		final Dialog tripDialog = mDialog;
		new CountDownTimer(20000, 10000) {
		    @Override
		    public void onTick(long millisUntilFinished) {}
		    @Override
		    public void onFinish() {
		    	tripDialog.cancel();
		    }
		}.start();
		
	}
	
	// ****************************** DATABASE ******************************
	private void GetFromDB() {
		
		// Any exception here is only reported in debug mode; otherwise the next timer run simply
		// tries again.
		try {
			Log.i("MainActivity", "GetNextAlertFromDB");
		    // Refreshes the unread badge. When the app flags a new message, it vibrates for 150
		    // ms, plays the message sound and offers to open the messages, then clears the flag so
		    // this happens once per message.
		    TextView txtMsgUnRead = (TextView)findViewById(R.id.txtMsgUnRead);
			SharedPreferences prefMessages = getSharedPreferences("prefMessages", Context.MODE_PRIVATE);
			if(prefMessages.getInt("unreadMessages", 0) > 0) {
				txtMsgUnRead.setVisibility(View.VISIBLE);
				txtMsgUnRead.setText(String.valueOf(prefMessages.getInt("unreadMessages", 0)));
				if(appState.isNewMessage()) {
					appState.setNewMessage(false);
					Utililities.Vibrate(this, 150);
					Utililities.PlayASoundMessage(this);
					showMessageDialog();
				}
			} else {
				txtMsgUnRead.setText("");
				txtMsgUnRead.setVisibility(View.INVISIBLE);
			}			
			
			String addressFrom, addressTo, reference, observations;
			int tripID, tripStateID;
			
			DatabaseHelper db = new DatabaseHelper(getApplicationContext());
			// Reads one trip at a time; a tripID above 0 means a trip was found.
			TripModel trip = db.getNextTrip();		
			
			if(trip.getTripID() > 0) {
				Log.i("MainActivity", "Trip Processed: " + trip.getTripID());
				// While a location prompt is open, the trip stays in the database and a later run
				// picks it up.
				if(!isPopUpGpsOpen) {
					
					addressFrom = trip.getTripFromAddress();        				
		    		addressTo = trip.getTripToAddress();        				
		    		tripID = trip.getTripID();
		    		tripStateID = trip.getTripStateID();
		    		reference = trip.getReference();
		    		observations = trip.getObservations();
		    		
					Calendar cal = Calendar.getInstance();        			
					long currentTime = cal.getTimeInMillis();
					
					// A trip is still fresh if it was received within the last getTimeToShowTrip
					// minutes. With 2 minutes the cut-off is now minus 120000 ms, so a trip from
					// 90 s ago is handled and one from 150 s ago is deleted.
					if(trip.getReceivedTripDateTime() > (currentTime - (parameter.getTimeToShowTrip() * 60000))) {
				    	// States 5 and 6 mean the trip can no longer be taken: a toast says the
				    	// client cancelled, the row is removed and any open dialog is closed.
				    	if(tripStateID != 5 && tripStateID != 6) {
							Utililities.Vibrate(this, 150);
	        				Utililities.PlayASound(this);
				    		// automaticMode 0 accepts at once without asking. Any other mode shows
				    		// the offer dialog, but only while no accept request shows the
				    		// progress overlay, and it stops the timers until the dialog closes.
				    		if(trip.getAutomaticMode() == 0) { 
				    			AcceptTrip(tripID, trip.getTripFromlat(), trip.getTripFromlng(), addressFrom, reference, addressTo, observations);
				    			db.emptyTrips(); // Vacío todos los viajes existentes
				    		} else if(rlPbMain.getVisibility() == View.INVISIBLE) {					    		
			    				showTripDialog(addressFrom, addressTo, tripID, trip.getTripFromlat(), trip.getTripFromlng(), reference, observations);
			    				StopTimers();
				    		}
				    	} else {
				    		Utililities.SendToast(this, getResources().getString(R.string.MsgCanceledByClient), Toast.LENGTH_LONG);
				    		db.removeTrip(trip.getTripID());
				    		if(mDialog != null) mDialog.cancel();
				    	}
	    			} else db.removeTrip(trip.getTripID()); // Lo quito si expiró el tiempo de espera
				}
			}
		
		} catch (Exception e) { if(appState.isDebugMode()) { Utililities.handleError(this, "MainActivity.GetNextAlertFromDB", e, getResources().getString(R.string.ErrorDoActions)); }} 
	}	

	// ****************************** DOWNLOAD ******************************
	private void AcceptTrip(final int tripID, final double lat, final double lng, final String startDir, final String reference, final String endDir, final String observations) throws JSONException {		
		// The overlay stays up until onFinish, and while it is visible GetFromDB opens no other
		// offer.
		rlPbMain.setVisibility(View.VISIBLE);
		JSONObject jsonParams = new JSONObject();
		// A tripID of 0 means the offer was already cleared. The driver is told it is out of time
		// and the dialog closes without a request.
		if(tripID != 0) {
			jsonParams.put("tripID", tripID);
			jsonParams.put("taxiUserID", userInfo.getUserID());
			WcfClient.post(getApplicationContext(), "/AcceptTrip", jsonParams, userInfo, new JsonHttpResponseHandler() {
		        @Override
		        public void onSuccess(JSONObject timeline) {
		        	try {        		
		        		int status = timeline.getJSONObject("status").getInt("status");
		        		// OK confirms and opens the trip screen. An expired session renews and
		        		// calls AcceptTrip again with the same arguments.
		        		if(status == Utililities.Status.OK.GetID()) {
		        			Utililities.SendToast(MainActivity.this, getResources().getString(R.string.response_sent), Toast.LENGTH_SHORT);
							startCurrentTrip(lat, lng, startDir, tripID, reference, endDir, observations);
						} else { 
			            	if(status == Utililities.Status.SessionExpired.GetID()) { ReintentAcceptTrip(tripID, lat, lng, startDir, reference, endDir, observations); } else {
			            		Utililities.handleError(getApplicationContext(), "AcceptTrip", getResources().getString(R.string.ErrorAcceptTrip), timeline.getJSONObject("status").getString("errorMessage")); 
			            	}
		        		}
		        	} catch (JSONException e) { 
		        		Utililities.handleError(getApplicationContext(), "AcceptTrip", e, getResources().getString(R.string.ErrorAcceptTrip)); 
		        	}
		        	// The trip's row is removed after any answer that reaches onSuccess, whatever
		        	// its status, but not on a network failure.
		        	DatabaseHelper db = new DatabaseHelper(getApplicationContext());
	        		db.removeTrip(tripID);	        	
		        }
		
		        @Override
		        public void onFailure(Throwable e,String response) { 
		        	Utililities.handleError(getApplicationContext(), "AcceptTrip", e, getResources().getString(R.string.ErrorAcceptTrip)); 
		        }
		        @Override
		        public void onFinish() {
		        	rlPbMain.setVisibility(View.INVISIBLE);
		        	isPopUpOpen = false;
		        	StartTimers();
		        }
			});
		} else {
			rlPbMain.setVisibility(View.INVISIBLE);
			Utililities.SendToast(MainActivity.this, getResources().getString(R.string.MsgTripOutOfTime), Toast.LENGTH_SHORT);
			mDialog.cancel();
		}
	}
	
	/**
	 * Follows the renewal pattern of ReintentGetTripInCourse, but other statuses and JSON errors
	 * are reported with the close session message.
	 */
	private void ReintentAcceptTrip(final int tripID, final double lat, final double lng, final String startDir, final String reference, final String endDir, final String observations) {
		try { 
			if(this.userInfo.getSessionID() != null) {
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
	    	        		if(status == 0) { 
	    	        			UserInfo.fillUserInfo(getApplicationContext(), timeline); 
	    	        			AcceptTrip(tripID, lat, lng, startDir, reference, endDir, observations);
	    	        		} else { 
	    						if(status == 4) { 
	    	            			AcceptTrip(tripID, lat, lng, startDir, reference, endDir, observations);
	    	            		} else Utililities.handleError(MainActivity.this, "SessionExpiredValidation", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorCloseSesion));
	    	            	}
	    	        	} catch (JSONException e) {
	    	        		Utililities.handleError(MainActivity.this, "SessionExpiredValidation", e.getMessage(), getApplicationContext().getResources().getString(R.string.ErrorCloseSesion));
	    	        	}
	    	        	
	    	        }
	    	        @Override
	    	        public void onFailure(Throwable e,String response) {
	    								try {
											Utililities.Logout(MainActivity.this, getApplicationContext(), true, false);
										} catch (JSONException e1) {
											e1.printStackTrace();
										}	
	    	        }
	    		});
			} else {
		    	Utililities.Logout(this, getApplicationContext(), true, false);
			}
    	} catch(JSONException e) { 
			Utililities.handleError(this, "SessionExpiredValidation", e,getApplicationContext().getResources().getString(R.string.ErrorCloseSesion));       		 				
		}
	}
	
	private void startCurrentTrip(final double lat, final double lng, final String startDir, final int tripID, final String reference, final String endDir, final String observations) {
		// Moves the driver into the trip. It sets taxi state 3, saves the start point, addresses
		// and reference in UserInfo, stores the trip id, starts the trip location and trip state
		// services and sets trip state 2. CurrentTrip then opens with the same values as extras;
		// observations travel only in the extras.
		appState.setNotificatioVisible(false);
		userInfo.setTaxiStateID(3);
		Utililities.storeTaxiState(getApplicationContext(), 3);
		userInfo.setStartLat(lat);
		userInfo.setStartLng(lng);
		userInfo.setStartAddress(startDir);
		userInfo.setTripID(tripID);
		userInfo.setReference(reference);
		userInfo.setEndAddress(endDir);			
		Utililities.storeCurrentTripID(getApplicationContext(), tripID);
		Utililities.StartStopTripLocationService(getApplicationContext());
		Utililities.StartTripStateService(getApplicationContext());
		appState.setCurrentTripStateID(2);
		Intent i = new Intent(getApplicationContext(), CurrentTrip.class);
		i.putExtra("lat", lat);
		i.putExtra("lng", lng);
		i.putExtra("tripID", tripID);
		i.putExtra("startDir", startDir);
		i.putExtra("reference", reference);
		i.putExtra("endDir", endDir);
		i.putExtra("observations", observations);  		
		startActivity(i);
	}
	
	/**
	 * Not cancelable, so the driver must choose. Settings clears the prompt flag and opens
	 * location settings; cancel sets closing and leaves through the default back handling,
	 * skipping the exit confirmation.
	 */
	private void showLocationDisabledAlertToUser() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.app_name)
		.setMessage(R.string.MsgWithOutGeo)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.go_to_settings),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				isPopUpGpsOpen = false;
				Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(callGPSSettingIntent);
			}
		});
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				isPopUpGpsOpen = false;
				dialog.cancel();
				appState.setClosing(true);
				MainActivity.super.onBackPressed();
			}
		});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
    /**
     * Offers the same choices as the location prompt, but is shown when location is on and the GPS
     * provider is off. rnaUpdateStates opens it only while isPopUpGpsOpen is false.
     */
    private void showGPSDisabledAlertToUser(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.app_name)
        .setMessage(R.string.MsgWithOutGPS)
        .setCancelable(false)
        .setPositiveButton(getResources().getString(R.string.go_to_settings),new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
            	isPopUpGpsOpen = false;
                Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(callGPSSettingIntent);
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
            	isPopUpGpsOpen = false;
                dialog.cancel();	
				appState.setClosing(true);
				MainActivity.super.onBackPressed();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
	}
	
	private void checkOldVersion() {
		// The version service is started on each check. The dialog depends only on the old version
		// flag as it stands when the next line runs, and popUpVersionOpen keeps a second copy from
		// opening.
		Intent versionIntent = new Intent(getApplicationContext(), VersionService.class);
		getApplicationContext().startService(versionIntent);
		if(appState.isOldVersion() && !popUpVersionOpen) {
			  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
			  alertDialogBuilder.setMessage(getResources().getString(R.string.MsgNewVersion))
			  .setCancelable(false)
			  .setPositiveButton(getResources().getString(R.string.go_to_playstore),
					  new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog,int id){
			  				// Tries the market: scheme first and falls back to the web store page
			  				// when no app handles it. The flags are then cleared, so the prompt is
			  				// not repeated.
			  				String appPackageName = getPackageName();
			  				try {
			  					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			  				} catch (ActivityNotFoundException anfe) {
			  					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));		    				  
			  				}
			  				appState.setOldVersion(false);
			  				popUpVersionOpen = false;
					      }
					  });
			  alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
					  new DialogInterface.OnClickListener() {
					      // Declining the update logs out.
					      public void onClick(DialogInterface dialog,int id) {
					    	  try {
								Utililities.Logout(MainActivity.this, getApplicationContext(), true, true);
								popUpVersionOpen = false;
					    	  } catch (JSONException e) {
								e.printStackTrace();
							  }
					      }
					  });
			  AlertDialog alert = alertDialogBuilder.create();
			  alert.show();
			  // Set after show, so the 60000 ms repeats skip this branch while the dialog is up.
			  popUpVersionOpen = true;
		  }	
	}
	
	private void GetAvailableTrips() throws JSONException {
    	RequestParams params = new RequestParams();
    	
    	// Only trips in state 1 are requested.
    	params.put("tripStateID", String.valueOf(1)); // 1: Free Trips
    	
		WcfClient.get(getApplicationContext(), "/GetAvailableTrip", params, UserInfo.getInstance(getApplicationContext()), new JsonHttpResponseHandler() 
		{
			@Override
			public void onSuccess(JSONObject result) {
				try {
	        		int status = result.getJSONObject("status").getInt("status");
	        		if(status == Utililities.Status.OK.GetID()) {
	    	        	try {
	   						// A positive tripID becomes a TripModel stamped with the current time,
	   						// which GetFromDB uses for its freshness check; coordinates are
	   						// narrowed to float. A tripID of 0 or less clears the stored current
	   						// trip id.
	   						if(result.getInt("tripID") > 0) {
	   							Log.i(TAG, "Trip Recieved: " + result.getInt("tripID"));
	   							db = new DatabaseHelper(getApplicationContext());
	   							tm = new TripModel();
					            tm.setTripID(result.getInt("tripID"));
					            tm.setTripFromAddress(result.getString("startDir"));
					            tm.setTripToAddress(result.getString("endDir"));
					            tm.setTripFromlat((float) result.getDouble("lat"));
					            tm.setTripFromlng((float) result.getDouble("lng"));
					            tm.setUserID(result.getInt("taxiID"));
					            Calendar cal = Calendar.getInstance();
					            tm.setReceivedTripDateTime(cal.getTimeInMillis());
					            tm.setReference(result.getString("reference"));
					            tm.setTripStateID(result.getInt("tripStateID"));
					            tm.setObservations(result.getString("observations"));
					            tm.setAutomaticMode(1); // offered trips (state 1) wait for the driver
				            
					            if(result.getInt("tripStateID") == 1) db.addTrip(tm); // Grabo en la base de datos
					            // The trip state from the answer is recorded in appState even when
					            // the trip was not saved.
					            appState.setCurrentTripStateID(result.getInt("tripStateID"));
			            
			            } else Utililities.storeCurrentTripID(getApplicationContext(), 0);
	
	    	        	} catch (Exception e) {	}
	        		} else { if(status == Utililities.Status.SessionExpired.GetID()) { ReintentGetAvailableTrips(); }
	        		}
	        	} catch (Exception e) {	}        			    	        
			}
			
			@Override
	        public void onFailure(Throwable e,String response) { Log.i(TAG, "GetAvailableTrips.onFailure");}
			
			@Override
	        public void onFinish() { Log.i(TAG, "GetAvailableTrips.onFinish");}
		});	
    }
	
	/**
	 * Same renewal pattern as ReintentGetTripInCourse, repeating GetAvailableTrips.
	 */
	private void ReintentGetAvailableTrips() {
		try { 
			if(this.userInfo.getSessionID() != null) {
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
	    	        		if(status == 0) { 
	    	        			UserInfo.fillUserInfo(getApplicationContext(), timeline); 
	    	        			GetAvailableTrips();
	    	        		} else { 
	    						if(status == 4) { 
	                   			GetAvailableTrips();
	    	            		}
	    	            	}
	    	        	} catch (JSONException e) {	}
	    	        }
	    	        @Override
	    	        public void onFailure(Throwable e,String response) {
	    								try {
											Utililities.Logout(MainActivity.this, getApplicationContext(), true, false);
										} catch (JSONException e1) {
											e1.printStackTrace();
										}	
	    	        }
	    		});
			} else {
		    	Utililities.Logout(this, getApplicationContext(), true, false);
			}
    	} catch(JSONException e) { 
		}
	}	}
