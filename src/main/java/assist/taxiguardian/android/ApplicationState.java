/*
 * Holds process-wide flags, counters and a Handler/Runnable pair in the single Application object
 * that screens, services and receivers reach by casting getApplicationContext(). Its own behaviour
 * is limited to two things: onCreate turns on file logging for non-debuggable builds when external
 * storage is mounted, and the location checks query LocationManager afresh on every call. The
 * fields are plain in-memory values with no synchronization and no persistence, so they start from
 * their defaults again whenever the process is recreated.
 */
package assist.taxiguardian.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;

import assist.taxiguardian.android.utils.Utililities;

/**
 * The application object: process-wide state shared by the screens, services and receivers.
 */
public class ApplicationState extends Application {
	/* Interval of the GPS indicator refresh on the home screen (milliseconds) */
	private static final int TIME_TO_UPDATE_GPS = 5000;

	/**
	 * Login sets this to true only after a successful login response, and clears closing at the
	 * same moment.
	 */
	private boolean logged = false;
	private boolean closing = false;
	private boolean notificatioVisible = true;
	private boolean newMessage = false;
	private boolean oldVersion = false;
	private boolean isGeoloc = false;
	private boolean isPopUpOn = false;
	private boolean processWidGetPanic = false;
	private int currentTripStateID = 0;
	private int lastTripReceived = 0;
	private int stateGPS = 0;
	/**
	 * This Handler and Runnable pair stays null until some caller sets it, so both getters may
	 * return null.
	 */
	private Handler hndDoActions;
	private Runnable rnaDoActions;

	@Override
	public void onCreate() {
		super.onCreate();
		// Utililities.log writes to this file outside debug mode when external storage is there
		if (!isDebugMode() && isExternalStorageEnabled()) {
			Utililities.configureLog();
		}
	}

	public boolean isDebugMode() {
		// Tests the FLAG_DEBUGGABLE bit of the manifest's application flags; a nonzero result
		// means a debuggable build, which makes onCreate skip file logging.
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public boolean isExternalStorageEnabled() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only (MEDIA_MOUNTED_READ_ONLY) makes
		// this false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public boolean isGPSEnabled() {
		// Nothing is cached, so the answer reflects the provider's setting at the moment of the
		// call; only the GPS provider counts here.
		return ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isGeolocationEnabled() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Either provider is enough, so a device with GPS off but network location on still counts
		// as geolocation enabled, while isGPSEnabled would say false.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * A constant 5000 ms for every caller, with no setter.
	 */
	public int getTimeToUpdateGps() {
		return TIME_TO_UPDATE_GPS;
	}

	public boolean isLogged() {
		return logged;
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}

	public boolean isClosing() {
		return closing;
	}

	public void setClosing(boolean closing) {
		this.closing = closing;
	}

	public boolean isNotificatioVisible() {
		return notificatioVisible;
	}

	public void setNotificatioVisible(boolean notificatioVisible) {
		this.notificatioVisible = notificatioVisible;
	}

	public boolean isNewMessage() {
		return newMessage;
	}

	public void setNewMessage(boolean newMessage) {
		this.newMessage = newMessage;
	}

	public boolean isOldVersion() {
		return oldVersion;
	}

	public void setOldVersion(boolean oldVersion) {
		this.oldVersion = oldVersion;
	}

	public boolean getIsGeoloc() {
		return isGeoloc;
	}

	public void setIsGeoloc(boolean isGeoloc) {
		this.isGeoloc = isGeoloc;
	}

	public void setIsPopUpOn(boolean isPopUpOn) {
		this.isPopUpOn = isPopUpOn;
	}

	public boolean isProcessWidGetPanic() {
		return processWidGetPanic;
	}

	public void setProcessWidGetPanic(boolean processWidGetPanic) {
		this.processWidGetPanic = processWidGetPanic;
	}

	public int getCurrentTripStateID() {
		return currentTripStateID;
	}

	public void setCurrentTripStateID(int currentTripStateID) {
		this.currentTripStateID = currentTripStateID;
	}

	public int getLastTripReceived() {
		return lastTripReceived;
	}

	public void setLastTripReceived(int lastTripReceived) {
		this.lastTripReceived = lastTripReceived;
	}

	public int getStateGPS() {
		return stateGPS;
	}

	public void setStateGPS(int stateGPS) {
		this.stateGPS = stateGPS;
	}

	public Handler getHndDoActions() {
		return hndDoActions;
	}

	public void setHndDoActions(Handler hndDoActions) {
		this.hndDoActions = hndDoActions;
	}

	public Runnable getRnaDoActions() {
		return rnaDoActions;
	}

	public void setRnaDoActions(Runnable rnaDoActions) {
		this.rnaDoActions = rnaDoActions;
	}
}
