/*
 * Obtains a single location fix, hands it to the rest of the app, then stops itself.
 * onStartCommand tries GPS first with a two-minute timer; if no GPS fix arrives, the timer drops
 * GPS, sets state 3 and falls back to the network provider, which gets ten seconds before
 * StopService ends the service. The first listener to deliver a fix cancels its timer, removes
 * both listeners and passes the fix to GetLocation. GetLocation stores it in UserInfo, appends it
 * to a log file and sends it as a local broadcast under ACTION_LOCATION. The GPS state in
 * ApplicationState is 1 while waiting for GPS, 2 for a fix coarser than 100 meters and 3 after the
 * GPS timeout.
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
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import assist.taxiguardian.android.utils.Utililities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CurrentLocationService extends Service {
	private LocationManager mgr = null;
	/**
	 * Day first with a 24-hour clock; used only for the text log entry written in GetLocation.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private Timer timerToStopGPS;
	private ApplicationState appState;
	private Parameter parameter;

	/**
	 * Action of the local broadcast that carries the fix; receivers read the Location parcelable
	 * under the key "Location".
	 */
	public static final String ACTION_LOCATION = "assist.taxiguardian.android.currentlocationservice";

	@Override
	public IBinder onBind(Intent intent) {
		// Started service only: binding returns no interface, so callers use startService.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mgr = (LocationManager) getSystemService(LOCATION_SERVICE);
		parameter = Parameter.getInstance(getApplicationContext());
		appState = (ApplicationState)getApplicationContext();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// GPS is preferred and state 1 means a GPS fix is pending. If neither provider is enabled,
		// nothing is requested and the service stops.
		if (mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Log.i("CurrentLocation", "locationListenerGps");
			appState.setStateGPS(1);
			mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,0, locationListenerGps);
			
			//Cancelar GPS
			final Handler handler = new Handler();
			timerToStopGPS = new Timer();
			TimerTask StopGPS = new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							appState.setStateGPS(3);
							Toast.makeText(getApplicationContext(), 
								getResources().getString(R.string.MsgNoGPS), Toast.LENGTH_LONG).show();
							mgr.removeUpdates(locationListenerGps);
							
							if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
								LocationListenerNetwork();
							}
							else {
								Toast.makeText(getApplicationContext(), 
									getResources().getString(R.string.MsgNoLocation), Toast.LENGTH_SHORT).show();
								stopSelf();
							}
		            	}
		         	});
				}
			};
			// 2*60*1000 = 120000 ms, so GPS has two minutes to deliver a fix before the fallback
			// runs.
			timerToStopGPS.schedule(StopGPS, 2*60*1000);
		}
		else if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			LocationListenerNetwork();
		}
		else {
			stopSelf();
		}
		
		// START_NOT_STICKY: if the process is killed while waiting, the system does not restart
		// the service, so a new start request is needed.
		return START_NOT_STICKY;
	}

	LocationListener locationListenerGps = new LocationListener() {
		
		public void onLocationChanged(Location loc) {
			timerToStopGPS.cancel();
			mgr.removeUpdates(this);
			// Both listeners are removed so that no second fix reaches GetLocation after this one.
			mgr.removeUpdates(locationListenerNetwork);
			GetLocation(loc);
		}
	
		public void onProviderDisabled(String provider) {
		}
	
		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	private void LocationListenerNetwork() {
		Log.i("CurrentLocation", "locationListenerNetwork");
		mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,0, locationListenerNetwork);
		
		//stopSelf
		timerToStopService = new Timer();
		// Gives the network provider 10000 ms; if no fix arrives by then, StopService removes the
		// listener and ends the service without broadcasting anything.
		timerToStopService.schedule(new StopService(), 10000);
	}
	
	LocationListener locationListenerNetwork = new LocationListener() {
		
		public void onLocationChanged(Location loc) {
			timerToStopService.cancel();
			mgr.removeUpdates(this);
			mgr.removeUpdates(locationListenerGps);
			GetLocation(loc);
		}
	
		public void onProviderDisabled(String provider) {
		}
	
		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	private void GetLocation(Location loc) {
		Log.i(getClass().getSimpleName(), String.format("%s @ %d %f:%f %f (%f meters)",
			loc.getProvider(), loc.getTime(), loc.getLatitude(), loc.getLongitude(),
			loc.getSpeed(), loc.getAccuracy()));
		
		try {
			// Accuracy is a radius in meters. A 250 m fix sets state 2 and a 40 m fix leaves the
			// state unchanged. State 3, set by the GPS timeout, is kept whatever the accuracy.
			if (loc.getAccuracy() > 100 && appState.getStateGPS() != 3){
				appState.setStateGPS(2);
			}
			
			UserInfo user = UserInfo.getInstance(getApplicationContext());
			user.setCurrentLocation(loc);
			
			Date sDateTime = new Date(System.currentTimeMillis());
			String textToLog = "DATETIME: " + simpleDateFormat.format(sDateTime.getTime()) +
								"\nLATITUDE: " + loc.getLatitude() +
								"\nLONGITUDE: " + loc.getLongitude() + 
								"\n-------------------";
			
			Utililities.appendLog("CurrentLocationServiceLog", textToLog);
			
			Intent intent = new Intent (ACTION_LOCATION);
			
			Bundle bundle = new Bundle();  
			bundle.putParcelable("Location", loc);  
			intent.putExtras(bundle); 
			
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
			lbm.sendBroadcast(intent);
			
			// One fix per start: the service ends right after broadcasting, and onDestroy then
			// clears the listeners and timers.
			stopSelf();
		}
		catch (Exception e) {
			e.printStackTrace();
			stopSelf();
		}
	}
	
	/**
	 * Runs on the Timer thread when the network provider gives no fix within its ten seconds.
	 */
	class StopService extends TimerTask {
		public void run() {
			mgr.removeUpdates(locationListenerNetwork);
			stopSelf();
		}
	}
	
	private Timer timerToStopService;

    @Override
    public void onDestroy() {
        Log.i("CurrentLocationService", "onDestroy");
        mgr.removeUpdates(locationListenerGps);
        mgr.removeUpdates(locationListenerNetwork);
        // Either timer can be null when its provider was never tried.
        if (timerToStopGPS != null) timerToStopGPS.cancel();
        if (timerToStopService != null) timerToStopService.cancel();
        super.onDestroy();
    }
}
