/*
 * Static helpers shared by the app's screens and services: error reporting, session logout,
 * scheduling of background services and alarms, GCM registration, small SharedPreferences stores,
 * sounds and vibration, a bitmap cache, date conversion and plain-text log files. Most error paths
 * end in handleError, which shows a toast and passes full details to log(); log() writes to logcat
 * in debug mode and otherwise to the log4j file that configureLog sets up. Many methods cast their
 * Context to ApplicationState, so they must be given the application context. GCM setup runs in
 * this order: RegistrationIDHandShake, then getRegistrationId, then registerInBackground, which
 * sends the new ID to the backend and stores it with storeRegistrationId. Several static fields
 * are shared by every caller: the GCM client, the last registration ID, the date formatter and the
 * sound repeat counter.
 */
package assist.taxiguardian.android.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardian.android.Alarms;
import assist.taxiguardian.android.Alert;
import assist.taxiguardian.android.ApplicationState;
import assist.taxiguardian.android.BroadcastReceiverLocationAlarm;
import assist.taxiguardian.android.GcmBroadcastReceiver;
import assist.taxiguardian.android.GcmIntentService;
import assist.taxiguardian.android.Login;
import assist.taxiguardian.android.MainActivity;
import assist.taxiguardian.android.Parameter;
import assist.taxiguardian.android.R;
import assist.taxiguardian.android.Server;
import assist.taxiguardian.android.TestLocationService;
import assist.taxiguardian.android.TripStateService;
import assist.taxiguardian.android.UserInfo;
import assist.taxiguardian.android.Validation;
import assist.taxiguardian.android.VersionService;
import assist.taxiguardian.restclient.WcfClient;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Utililities {
	/**
	 * Used by log() only outside debug mode, and only when external storage is enabled. Its file
	 * output comes from the configuration done in configureLog.
	 */
	private static final Logger log = Logger.getLogger(Utililities.class);
	/**
	 * Holds two separate folders: one at the root of external storage for the log4j file, and one
	 * inside the app cache directory for images.
	 */
	private static final String FOLDER_NAME = ".taxiguardian";

	/**
	 * Stored next to the registration ID so that getRegistrationId can drop an ID that was saved
	 * by a different app version.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Output format of ParseDate. This one static instance is shared by every call.
	 */
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Name of the preferences file that holds only the new_notification flag.
	 */
	private static final String NEW_NOTIFICATION = "newnotification";

	// GCM
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Passed to gcm.register in registerInBackground to obtain a registration ID.
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * GCM client created by RegistrationIDHandShake. The background task creates it on demand if
	 * it is still null.
	 */
	private static GoogleCloudMessaging gcm;

	private static final String COMPANY_CODE = "companycode";

	/**
	 * Last registration ID read from preferences or obtained from GCM. RegistrationIDHandShake and
	 * the background task both write to it.
	 */
	private static String regid;

	/**
	 * Repeat counter shared by both PlayASound overloads. It starts at 1, each completion raises
	 * it until it reaches 3, and it goes back to 1 when the player is released, so each call plays
	 * the sound three times. Because it is static, sounds that overlap share one count.
	 */
	private static int countSound = 1;

	/**
	 * Numeric codes that are compared with the integer at status.status in server JSON replies.
	 * The code here only ever tests for OK (0).
	 */
	public enum Status {
		OK(0), ValidationError(1), GeneralError(2), SessionExpired(3), SessionAlive(4);

		private int id;

		Status(int id) {
			this.id = id;
		}

		public int GetID() {
			return this.id;
		}
	}

	/**
	 * Chooses which logcat or log4j method log() calls.
	 */
	public enum ErrorLevel {
		Info, Warning, Error
	}

	/**
	 * Must run before log() can write to a file in release mode, because it attaches log4j to a
	 * file inside FOLDER_NAME on external storage.
	 */
	public static void configureLog() {
		File taxiguardianDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME
				+ "/");

		// The folder has to exist before the file appender opens the log file inside it.
		if (!taxiguardianDirectory.exists()) {
			taxiguardianDirectory.mkdirs();
		}

		LogConfigurator logConfigurator = new LogConfigurator();

		logConfigurator
				.setFileName(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME + File.separator
						+ "ondaverde.log");
		// With the root level at ERROR, log.info and log.warn in log() write nothing. Only the
		// Error level reaches the file.
		logConfigurator.setRootLevel(Level.ERROR);
		logConfigurator.configure();
	}

	/**
	 * Sorts failures by type. A ConnectException, whether thrown directly or as the immediate
	 * cause, opens the Validation screen and shows no toast. A timeout passes the localized
	 * timeout text to the String overload, and any other error passes its own message. Every
	 * branch then logs the full trace at Error level, so e must not be null.
	 */
	public static void handleError(Context context, String source, Throwable e, String friendlyMsg) {
		// Only one level of cause is checked; a ConnectException nested two levels deep falls
		// through to the toast branch.
		if (e instanceof ConnectException || e.getCause() instanceof ConnectException) {
			Intent intent = new Intent(context, Validation.class);
			// A Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			if (e instanceof SocketTimeoutException) {
				// The timeout text replaces the exception message in the debug toast only; the
				// friendly message is left unchanged.
				handleError(context, source, context.getResources().getString(R.string.ErrorTimedOut), friendlyMsg);
			} else
				handleError(context, source, e.getMessage(), friendlyMsg);
		}

		// This runs after every branch, including the redirect to Validation, so each failure
		// leaves one Error entry.
		Utililities.log(context, "handleError", Utililities.getErrorMessage(e, source, friendlyMsg),
				Utililities.ErrorLevel.Error);
	}

	/**
	 * Method to handle error: en modo debug muestra el mensaje genérico con el
	 * origen y el error, si no el mensaje particular.
	 */
	public static void handleError(Context context, String source, String e, String friendlyMsg) {
		// The cast throws ClassCastException unless context is the ApplicationState application
		// object. Debug builds show GenericError + "Source: Logout (Error: xyz)"; when e is null
		// the part in parentheses is left out.
		ApplicationState appState = (ApplicationState) context;

		if (appState.isDebugMode()) {
			Toast.makeText(
					context,
					context.getResources().getString(R.string.GenericError) + "Source: " + source
							+ (e != null ? " (Error: " + e + ")" : ""), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, friendlyMsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same sorting as the Context overload. It uses the activity's application context for the
	 * ApplicationState cast and for logging, and shows the custom toast through SendToast instead
	 * of a plain Toast.
	 */
	public static void handleError(Activity activity, String source, Throwable e, String friendlyMsg) {
		if (e instanceof ConnectException || e.getCause() instanceof ConnectException) {
			Intent intent = new Intent(activity.getApplicationContext(), Validation.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} else {
			if (e instanceof SocketTimeoutException) {
				handleError(activity, source, activity.getResources().getString(R.string.ErrorTimedOut), friendlyMsg);
			} else
				handleError(activity, source, e.getMessage(), friendlyMsg);
		}

		Utililities.log(activity.getApplicationContext(), "handleError",
				Utililities.getErrorMessage(e, source, friendlyMsg), Utililities.ErrorLevel.Error);
	}

	/**
	 * Method to handle error: en modo debug muestra el mensaje genérico con el
	 * origen y el error, si no el mensaje particular.
	 */
	public static void handleError(Activity activity, String source, String e, String friendlyMsg) {
		// When friendlyMsg is empty, as the BeepSound and Vibrate callers pass, release builds
		// show a toast with the icon and no text.
		ApplicationState appState = (ApplicationState) activity.getApplicationContext();
		if (appState.isDebugMode()) {
			SendToast(
					activity,
					activity.getResources().getString(R.string.GenericError) + "Source: " + source
							+ (e != null ? " (Error: " + e + ")" : ""), Toast.LENGTH_SHORT);
		} else {
			SendToast(activity, friendlyMsg, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * SendToast()
	 * 
	 * @param msg
	 *            String : The Message to be displayed.
	 * @param duration
	 *            int : Duration.
	 */
	public static void SendToast(Activity act, final String msg, final int duration) {
		// Every toast sent this way carries the launcher icon.
		showToast(act, msg, R.drawable.ic_launcher, duration);
	}

	/**
	 * Inflates R.layout.toast, fills the toast_image and toast_text views, and shows the result
	 * centred vertically. The layout must contain both IDs, or the casts and setters fail.
	 */
	private static void showToast(Activity act, String msg, int imageRes, int duration) {

		LayoutInflater inflater = act.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast,
				(ViewGroup) act.findViewById(R.id.toast_layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.toast_image);
		image.setImageResource(imageRes);

		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(msg);

		Toast toast = new Toast(act.getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Replaces each character of original with the character at the same index in ascii, so both
	 * strings must stay the same length (34) and stay aligned. For example "Año Ñandú" becomes
	 * "Ano Nandu". Characters not in the table pass through unchanged.
	 */
	public static String RemoveAccents(String input) {
		String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
		String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
		String output = input;
		for (int i = 0; i < original.length(); i++) {
			// Each pass replaces every occurrence of one character in the whole string.
			output = output.replace(original.charAt(i), ascii.charAt(i));
		}
		return output;
	}

	/**
	 * Deletes, rather than replaces, everything except ASCII letters, digits, underscore, comma,
	 * period, question mark and whitespace. For example "¿Hola! (5)" becomes "Hola 5". Accented
	 * letters are removed too, so call RemoveAccents first to keep their base letters. A null
	 * input throws.
	 */
	public static String RemoveSpecialCharacters(String input) {
		String regExp = "[^a-zA-Z_0-9,.?\\s]";
		String output = input.replaceAll(regExp, "");
		return output;
	}

	/**
	 * Method to check if the device is connected or disconnected.
	 * 
	 * @param context
	 *            Context
	 * @return (Boolean) The actual stat of connectivity
	 */
	public static boolean isOnline(Context context) {
		// Returns false when there is no active network (getActiveNetworkInfo gives null). A
		// network that is still connecting already counts as online.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Despite the name, converts dp to pixels by multiplying by the display density and adding 0.5
	 * before truncating, which rounds to the nearest pixel. For example 5 dp at density 0.75 gives
	 * 3.75 + 0.5 = 4.25, so 4.
	 */
	public static int ConverToDpi(Context context, int dp) {
		// get the pixels equivalent to the input dps
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * this method convert dp unit to equivalent pixels, depending on device
	 * density.
	 *
	 * @param dp      A value in dp (density independent pixels) unit. Which we need
	 *                to convert into pixels
	 * @param context Context to get resources and device specific display metrics
	 * @return An int value to represent px equivalent to dp depending on device
	 *         density
	 */
	public static int convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int px = (int) ((dp * (metrics.densityDpi /
				160f)));
		return px;
	}

	public static void Logout(final Context actContext, final Context appContext, boolean launchLogin, boolean endSession) throws JSONException {
		// Ends the session currently held in UserInfo.
		Logout(actContext, appContext, UserInfo.getInstance(appContext).getSessionID(), launchLogin, endSession);
	}

	/**
	 * When endSession is true, posts /Logout and tears down local state only after the server
	 * answers OK. If the server fails, the user stays logged in and an error is shown. When
	 * endSession is false, no request is sent: a shorter local cleanup runs at once and Login
	 * always opens, whatever launchLogin says.
	 */
	public static void Logout(final Context actContext, final Context appContext, String sessionID, final boolean launchLogin,
			boolean endSession) throws JSONException {
		Log.i("Utilities", "Logout");
		if (endSession) {
			JSONObject jsonParams = new JSONObject();
			// The session ID is a parameter, but the user ID always comes from the current
			// UserInfo.
			jsonParams.put("userID", UserInfo.getInstance(appContext).getUserID());

			WcfClient.postWithSessionID(appContext, "/Logout", jsonParams, sessionID, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject timeline) {
					int status;
					try {
						status = timeline.getJSONObject("status").getInt("status");

						// Only status 0 clears state. Any other status leaves everything as it was
						// and passes the server's errorMessage to handleError.
						if (status == Status.OK.GetID()) {
							ApplicationState appState = (ApplicationState) appContext;

							UserInfo.clearUserInfo(appContext);
							Server.clearServer(appContext);
							Alert.clearAlerts(appContext);
							Parameter.clearParameters(appContext);

							// Si el usuario clickeo remember info, no se borra la info de su login
							Boolean rememberInfo = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES",
									Context.MODE_PRIVATE).getBoolean("assist.taxiguardian.android.LOGIN_CHKREMEMBER", false);

							// The credentials that getUserLogin reads are erased only when the
							// remember flag is missing or false.
							if (!rememberInfo)
								UserInfo.CleanStoreUserLogin(appContext);

							appState.setLogged(false);
							// A trip state of 0 is also the default that getTaxiState and
							// getCurrentTripID return when nothing is stored.
							appState.setCurrentTripStateID(0);
							appState.setIsPopUpOn(false);

							// Cancels the location and version alarms and their boot scheduling.
							// Disabling the GCM receiver through PackageManager stays in effect
							// across restarts until EnableGcmBroadcastReceiver(…, true) is called.
							StopLocationService(actContext);
							EnableGcmBroadcastReceiver(appContext, false);
							// Stops TestLocationService by sending it an action intent through
							// startService, not by calling stopService.
							Intent i = new Intent(appContext, TestLocationService.class);
							i.setAction(Constants.STOPFOREGROUND_ACTION);
							appContext.startService(i);

							BroadcastReceiverLocationAlarm alarm = new BroadcastReceiverLocationAlarm();
							alarm.CancelAlarm(appContext);

							// Removes the text logs that appendLog writes on external storage
							// under these names.
							deleteLog("LocationServiceLog");
							deleteLog("CurrentLocationServiceLog");

							// Without launchLogin, outstanding WcfClient requests for the app are
							// cancelled and the current screen stays.
							if (launchLogin) {
								Intent intent = new Intent(actContext, Login.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// CLEAR_TOP finishes the activities above an existing Login.
								// NEW_TASK allows actContext to be a non-Activity context.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								actContext.startActivity(intent);
							} else {
								WcfClient.cancelRequests(appContext);

							}

						} else { // if failure
							handleError(appContext, "Logout", timeline.getJSONObject("status").getString("errorMessage"),
									actContext.getResources().getString(R.string.ErrorCloseSesion));
						}
					} catch (JSONException e) {
						handleError(appContext, "Logout", e.getMessage(),
								actContext.getResources().getString(R.string.ErrorCloseSesion));
					}
				}

				// Cuando en la peticion se produce un error
				@Override
				public void onFailure(Throwable e, String response) {
					handleError(appContext, "Logout", e, actContext.getResources().getString(R.string.ErrorCloseSesion));
				}
			});
		} else {
			// Local-only path. Alerts, parameters and the remembered login are kept, and the trip
			// state and pop-up flags are not reset.
			ApplicationState appState = (ApplicationState) appContext;

			UserInfo.clearUserInfo(appContext);
			Server.clearServer(appContext);

			appState.setLogged(false);

			StopLocationService(actContext);
			EnableGcmBroadcastReceiver(appContext, false);
			Intent intent = new Intent(actContext, Login.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			actContext.startActivity(intent);
		}

	}

	/**
	 * Almacena el estado de la notificación
	 */
	public static void storeNewNotification(Context context, boolean newNotification) {
		// commit() writes synchronously and returns only after the write finishes.
		final SharedPreferences prefs = context.getSharedPreferences(NEW_NOTIFICATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("new_notification", newNotification);
		editor.commit();
	}

	/**
	 * Obtiene el valor de la notificacion si esta pendiente o no
	 */
	public static boolean getNewNotification(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(NEW_NOTIFICATION, Context.MODE_PRIVATE);
		// Returns false when the flag has never been stored.
		boolean newNotification = prefs.getBoolean("new_notification", false);
		return newNotification;
	}

	/*
	 * Este metodo lo que hace es arrancar un sonido
	 */
	public static void BeepSound(Activity appContext) {
		// Plays the default notification sound. Any exception, for example when no ringtone can be
		// obtained, goes to handleError with an empty friendly message.
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(appContext, notification);
			r.play();
		} catch (Exception e) {
			Utililities.handleError(appContext, "BeepSound", e, "");
		}
	}

	public static void Vibrate(Activity appContext, long duration) {
		try {
			// Duration is in milliseconds and is passed straight to Vibrator.vibrate.
			Vibrator v = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(duration);
		} catch (Exception e) {
			Utililities.handleError(appContext, "Vibrate", e, "");
		}
	}

	/**
	 * Plays R.raw.pedido three times with a 2-second gap. Each completion raises countSound and
	 * schedules the next start through a Handler created in the completion callback, so the
	 * restart runs on that callback's looper.
	 */
	public static void PlayASound(Context appContext) {
		MediaPlayer mp = MediaPlayer.create(appContext, R.raw.pedido);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(final MediaPlayer mp) {
				if (countSound <= 2) {
					countSound++;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mp.start();
						}
					}, 2000);
				} else {
					// The counter is reset before the release, so the next call starts again at
					// one play.
					countSound = 1;
					mp.reset();
					mp.release();
				}

			}
		});
		mp.start();
	}

	public static void PlayASoundMessage(Activity appContext) {
		// Plays R.raw.new_msg once and releases the player when it finishes.
		MediaPlayer mp = MediaPlayer.create(appContext, R.raw.new_msg);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.reset();
				mp.release();

			}
		});
		mp.start();
	}

	/**
	 * Builds multi-line text from the lines Source, FriendlyMsg, Error, LocalizedMessage and
	 * StackTrace. A line whose value is null stays empty, but its separator is kept. If anything
	 * throws while building, an empty string is returned.
	 */
	private static String getErrorMessage(Throwable e, String source, String friendlyMsg) {
		String s = "";
		try {
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);

			s = "Source: "
					+ source
					+ System.getProperty("line.separator")
					+ "FriendlyMsg: "
					+ friendlyMsg
					+ System.getProperty("line.separator")
					+ ((e.getMessage() != null) ? "Error: " + e.getMessage() : "")
					+ System.getProperty("line.separator")
					+ ((e.getLocalizedMessage() != null) ? "LocalizedMessage: " + e.getLocalizedMessage() : "")
					+ System.getProperty("line.separator")
					+ ((e.getStackTrace() != null) ? "StackTrace: " + writer.toString()
							: "");
		} catch (Exception e1) {

		}
		return s;
	}

	/**
	 * The cast requires the ApplicationState context. In debug mode the tag and message go to
	 * logcat. Otherwise the tag is dropped and the message goes to log4j only when external
	 * storage is enabled; because of the ERROR root level set in configureLog, only Error entries
	 * are written.
	 */
	public static void log(Context context, String tag, String msg, ErrorLevel errLevel) {
		ApplicationState appState = (ApplicationState) context;

		if (appState.isDebugMode()) {
			switch (errLevel) {
			case Info:
				Log.i(tag, msg);
				break;
			case Warning:
				Log.w(tag, msg);
				break;
			case Error:
				Log.e(tag, msg);
				break;
			// Handles any ErrorLevel value that is not listed in a case.
			default:
				Log.e(tag, msg);
				break;
			}
		} else {
			if (appState.isExternalStorageEnabled()) {
				switch (errLevel) {
				case Info:
					log.info(msg);
					break;
				case Warning:
					log.warn(msg);
					break;
				case Error:
					log.error(msg);
					break;
				default:
					log.error(msg);
					break;
				}
			}
		}
	}

	/**
	 * Gets the image from the local storage
	 * 
	 * @param context
	 *            Context
	 * @param filename
	 *            image name
	 * @return The image as a bitmap
	 */
	public static Bitmap getLocalImage(Context context, String filename, String url) {
		try {
			// Reads from the same cache folder that saveLocalImage writes to.
			// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
			File f = new File(getLocalCacheDir(context), filename);
			return BitmapFactory.decodeFile(f.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Saves the image in the local storage.
	 * 
	 * @param context
	 *            Context
	 * @param bitmap
	 *            Image to store
	 * @param filename
	 *            Name of the image
	 */
	public static void saveLocalImage(Context context, Bitmap bitmap, String filename) {
		FileOutputStream out = null;
		try {

			File f = new File(getLocalCacheDir(context), filename);
			// Overwrites any existing file with the same name. PNG is lossless, so the quality
			// value 80 has no effect.
			out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in every case. Errors from writing or closing are printed and
			// never passed to the caller.
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Method that deletes old images of the user.
	 * 
	 * @param context
	 *            Context
	 * @param currentFile
	 *            New image
	 * @param userID
	 *            Id de usuario
	 */
	public static void removeOldLocalImage(Context context, String currentFile,
			int userID) {
		// Expects file names of the form "<userID>_…". It deletes every file of that user except
		// currentFile. For example, with userID 42, files 42_a.png, 42_b.png and 420_c.png, and
		// currentFile 42_b.png, only 42_a.png is deleted.
		File cacheDir = new File(context.getCacheDir(), FOLDER_NAME);
		File[] file = cacheDir.listFiles();
		for (int i = 0; i < file.length; i++) {
			// A name without an underscore gives the whole name as prefix[0], so a file named
			// exactly "42" also matches user 42.
			String[] prefix = file[i].getName().split("_");
			if (prefix[0] != null)
				if (prefix[0].equals(Integer.toString(userID)))
					if (!file[i].getName().equals(currentFile))
						file[i].delete();
		}
	}

	private static File getLocalCacheDir(Context context) {
		// Creates the folder on first use. It lives under the app cache directory, which the
		// system may clear.
		File cacheDir = new File(context.getCacheDir(), FOLDER_NAME);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		return cacheDir;
	}

	/**
	 * Gets GCM registration ID
	 * 
	 * @param context
	 *            application context.
	 * @return Registration ID, or empty string if there is no existing
	 *         registration ID or GCM is older than current app version.
	 */
	public static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.equals("")) {
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new app
		// version
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			// Flags 0 ask only for basic package data. The checked exception is turned into an
			// unchecked RuntimeException.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private static SharedPreferences getGcmPreferences(Context context) {
		// The file name comes from MainActivity's simple class name, so renaming that class moves
		// the file and loses the stored registration ID.
		return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	public static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		// The version is saved together with the ID, so the ID stays valid only until the
		// versionCode changes.
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Metodo para habilitar o no el broadcast receiver GcmBroadcastReceiver
	 * 
	 * @param context
	 *            application's context.
	 * @param state
	 *            true enabled, false disabled
	 */
	public static void EnableGcmBroadcastReceiver(Context context, boolean state) {
		ComponentName receiver = new ComponentName(context, GcmBroadcastReceiver.class);
		PackageManager pm = context.getPackageManager();

		// DONT_KILL_APP keeps the process running while the component state changes. The setting
		// is kept by PackageManager.
		pm.setComponentEnabledSetting(receiver,
				state ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Devuelve los datos del Usuario si eligio "Recordar Datos"
	 */
	public static JSONObject getUserLogin(Context context) {
		// Returns an empty JSONObject when nothing is stored and the remember flag is false.
		// Otherwise all five keys are present, with "" for any value that is missing.
		final SharedPreferences prefs = context.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES",
				Context.MODE_PRIVATE);
		String prefix = prefs.getString("assist.taxiguardian.android.LOGIN_PREFIX", "");
		String mobile = prefs.getString("assist.taxiguardian.android.LOGIN_MOBILE", "");
		String password = prefs.getString("assist.taxiguardian.android.LOGIN_PASSWORD", "");
		String carID = prefs.getString("assist.taxiguardian.android.LOGIN_CARID", "");
		Boolean rememberInfo = prefs.getBoolean("assist.taxiguardian.android.LOGIN_CHKREMEMBER", false);
		JSONObject userLogin = new JSONObject();
		if (!prefix.equals("") || !mobile.equals("") || !password.equals("") || !carID.equals("") || rememberInfo) {
			try {
				userLogin.put("prefix", prefix);
				userLogin.put("mobile", mobile);
				userLogin.put("password", password);
				userLogin.put("carID", carID);
				userLogin.put("rememberInfo", rememberInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return userLogin;
	}

	public static String ParseDate(String date) {
		TimeZone tz = TimeZone.getDefault();
		// Takes the first 19 characters as "dd/MM/yyyy HH:mm:ss" and treats the rest as a signed
		// offset in whole hours. Input shorter than 19 characters throws.
		String[] DatePart = date.substring(0, 19).split(" ");

		String[] LocalDate = DatePart[0].split("/");
		String[] LocalTime = DatePart[1].split(":");

		Date dateTime = new Date(Integer.parseInt(LocalDate[2]) - 1900, Integer.parseInt(LocalDate[1]) - 1, Integer
				.parseInt(LocalDate[0]), Integer.parseInt(LocalTime[0]), Integer.parseInt(LocalTime[1]),
				Integer.parseInt(LocalTime[2]));

		// Shifts the time from the source offset to the device's raw offset, in hours; daylight
		// saving is not included, and the integer division truncates half-hour zones. For example
		// 14:00:00 with suffix "-3" on a device at raw +1 gives (-3 - 1) hours = -4 h, so the
		// result shows 18:00:00.
		long timezone = ((Integer.parseInt(date.substring(19, date.length()).replace("+", ""))) - (tz.getRawOffset() / 3600000)) * 3600000;
		Date dateTime1 = new Date(dateTime.getTime() - timezone);

		return simpleDateFormat.format(dateTime1);

	}

	public static void enviarSMS(String phoneNumber, String message, Context context) {

		PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);

		SmsManager sms = SmsManager.getDefault();

		// Sends a single-part message with no sent or delivery callbacks. Sending needs the
		// SEND_SMS permission.
		sms.sendTextMessage(phoneNumber, null, message, null, null);

	}

	/**
	 * Obtiene el recurso drawable a partir de su nombre.
	 * 
	 * @param context
	 *            Context
	 * @param name
	 *            name
	 * @return Una referencia al recurso en el caso de que exista, para el caso
	 *         contrario devuelve 0.
	 */
	public static int getDrawable(Context context, String name) {
		// junit Assert throws AssertionFailedError for a null argument. getIdentifier returns 0
		// when no drawable has that name.
		Assert.assertNotNull(context);
		Assert.assertNotNull(name);

		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/**
	 * Obtiene el recurso id a partir de su nombre.
	 * 
	 * @param context
	 *            Context
	 * @param name
	 *            name
	 * @return Una referencia al recurso en el caso de que exista, para el caso
	 *         contrario devuelve 0.
	 */
	public static int getID(Context context, String name) {
		// Looks up the name among "id" resources of this package, with the same null checks as
		// getDrawable.
		Assert.assertNotNull(context);
		Assert.assertNotNull(name);

		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static void StartLocationService(Context context) {
		Log.i("Utilities", "StartLocationService");

		// Schedules the location and version alarms and sets their boot scheduling to true.
		// StopLocationService undoes each of these steps.
		Alarms.getAplicacion().programarAlarmas(context);
		Alarms.getAplicacion().programarBoot(context, true);
		Alarms.getAplicacion().programarVersionAlarmas(context);
		Alarms.getAplicacion().programarVersionBoot(context, true);
	}

	public static void StopLocationService(Context context) {
		Log.i("Utilities", "StopLocationService");

		Intent versionIntent = new Intent(context, VersionService.class);
		// Stops a VersionService that may be running before its alarms are cancelled, so it is
		// neither running nor scheduled afterwards.
		context.stopService(versionIntent);

		Alarms.getAplicacion().cancelarVersionAlarmas(context);
		Alarms.getAplicacion().programarVersionBoot(context, false);
		Alarms.getAplicacion().cancelarAlarmas(context);
		Alarms.getAplicacion().programarBoot(context, false);

	}

	public static void StartTripStateService(Context context) {
		Log.i("Utilities", "StartTripStateService");

		// Schedules the alarm that fetches the current trip and enables its boot scheduling.
		// StopTripStateService reverses both.
		Alarms.getAplicacion().programarGetCurrentTripAlarm(context);
		Alarms.getAplicacion().programarGetCurrentTripAlarmBoot(context, true);
	}

	public static void StopTripStateService(Context context) {
		Log.i("Utilities", "StopTripStateService");

		Intent i1 = new Intent(context, TripStateService.class);
		// Stops a running TripStateService first, then cancels its alarm and its boot scheduling.
		context.stopService(i1);
		Alarms.getAplicacion().cancelGetCurrentTripAlarm(context);
		Alarms.getAplicacion().programarGetCurrentTripAlarmBoot(context, false);
	}

	public static void StartStopTripLocationService(Context context) {
		Log.i("Utilities", "StartStopTripLocationService");
	}

	/**
	 * CHECKEA SI ESTA DISPONIBLE GOOGLE PLAY SERVICES Y LOS ESTA CORRIENDO
	 * 
	 * @return
	 */
	public static boolean checkPlayServices(Context context, Activity act) {
		// Returns false for any result other than SUCCESS. A recoverable problem shows the Play
		// Services dialog; any other problem shows a toast and finishes act. Callers need true
		// before starting GCM setup.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil
						.getErrorDialog(resultCode, act, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Toast.makeText(context, "This device is not supported.", Toast.LENGTH_SHORT).show();

				act.finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Preferences file that holds only the early-alarm time.
	 */
	private static final String PREFS_NAME = "EarlyAlarmSettings";

	/**
	 * Almacena el Early Alarm en UnixTime para poder enviarlo cuando sea necesario
	 */
	public static void storeEarlyAlarm(Context context, long EarlyTime) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Stored as a long under FinalTimeEarlyAlarm. getEarlyAlarm returns 0 when no value has
		// been stored.
		editor.putLong("FinalTimeEarlyAlarm", EarlyTime);
		editor.commit();
	}

	/**
	 * Obtiene el Early Alarm en UnixTime
	 */
	public static long getEarlyAlarm(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long EarlyTime = prefs.getLong("FinalTimeEarlyAlarm", 0);
		return EarlyTime;
	}

	/**
	 * RegistrationId HandShake
	 */
	public static void RegistrationIDHandShake(Context appContext, String SessionID) {
		// Registers only when no valid ID is stored for this app version. An ID that already
		// exists is not sent to the backend again.
		gcm = GoogleCloudMessaging.getInstance(appContext);
		regid = getRegistrationId(appContext);

		if (regid.equals("")) {
			registerInBackground(appContext, SessionID);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private static void registerInBackground(final Context appContext, final String SessionID) {
		// The blocking gcm.register call runs on an AsyncTask worker thread. On success the ID is
		// posted to the backend and saved locally. On any exception the collected error text is
		// posted to /SendRegistrationIdFailure. onPostExecute prints the resulting message.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(appContext);
					}
					// Network call that blocks until GCM returns an ID or throws.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					try {
						sendRegistrationIdToBackend(appContext, regid, SessionID);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Saved once the backend post has been queued, before the server confirms it.
					// A later backend failure only reaches handleError, and the local ID is kept.
					storeRegistrationId(appContext, regid);

				} catch (Exception e) {
					Writer writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(writer);
					e.printStackTrace(printWriter);

					msg = ((e.getMessage() != null) ? "Error: " + e.getMessage() : "")
							+ System.getProperty("line.separator")
							+ ((e.getLocalizedMessage() != null) ? "LocalizedMessage: " + e.getLocalizedMessage()
									: "")
							+ System.getProperty("line.separator")
							+ ((e.getStackTrace() != null) ? "StackTrace: " + writer.toString() : "");

					// If there is an error, don't just keep trying to register.
					try {
						sendRegistrationIdFailure(appContext, msg, SessionID);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				System.out.println(msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Sends the registration ID to the backend server over HTTP.
	 */
	private static void sendRegistrationIdToBackend(final Context appContext, String regid, String sessionID)
			throws JSONException {
		// Posts the ID under the current session. A non-zero status, a malformed reply or a
		// request failure goes to handleError with the application context.
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("pushDeviceRegistrationID", regid);
		WcfClient.postWithSessionID(appContext, "/SavePushDeviceRegistrationID", jsonParams, sessionID,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject result) {
						int status;
						try {
							status = result.getJSONObject("status").getInt("status");

							if (status != Status.OK.GetID()) {
								handleError(appContext, "SavePushDeviceRegistrationID",
										result.getJSONObject("status").getString("errorMessage"),
										appContext.getResources().getString(R.string.ErrorSavePushDeviceRegistrationID));
							}
						} catch (JSONException e) {
							handleError(appContext, "SavePushDeviceRegistrationID", e,
									appContext.getResources().getString(R.string.ErrorSavePushDeviceRegistrationID));
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						handleError(appContext, "SavePushDeviceRegistrationID", e, appContext.getResources().getString(
								R.string.ErrorSavePushDeviceRegistrationID));
					}
				});
	}

	/**
	 * Envia el error que se produce al tratar de hacer el registrationID
	 */
	private static void sendRegistrationIdFailure(final Context appContext, String msg, String sessionID)
			throws JSONException {
		// Reports the registration error text to the backend, using the same status handling as
		// sendRegistrationIdToBackend.
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("failureMsg", msg);
		WcfClient.postWithSessionID(appContext, "/SendRegistrationIdFailure", jsonParams, sessionID,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject result) {
						int status;
						try {
							status = result.getJSONObject("status").getInt("status");

							if (status != Status.OK.GetID()) {
								handleError(appContext, "sendRegistrationIdFailure", result.getJSONObject("status")
										.getString("errorMessage"), appContext.getResources().getString(
										R.string.ErrorSavePushDeviceRegistrationID));
							}
						} catch (JSONException e) {
							handleError(appContext, "sendRegistrationIdFailure", e, appContext.getResources().getString(
									R.string.ErrorSavePushDeviceRegistrationID));
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						handleError(appContext, "sendRegistrationIdFailure", e, appContext.getResources().getString(
								R.string.ErrorSavePushDeviceRegistrationID));
					}
				});
	}

	/***
	 * Almacena en el SharedPrefences el tripID para poder accederlo desde las otras
	 * actividades.
	 * 
	 */
	public static void storeCurrentTripID(Context context, int tripID) {
		// Stored in its own preferences file. getCurrentTripID returns 0 when no trip has been
		// stored.
		final SharedPreferences prefs = context.getSharedPreferences("tripid", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("trip_id", tripID);
		editor.commit();
	}

	public static int getCurrentTripID(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("tripid", Context.MODE_PRIVATE);
		return prefs.getInt("trip_id", 0);
	}

	public static void storeTaxiState(Context context, int taxiState) {
		// Stored in its own preferences file. getTaxiState returns 0 when no value has been
		// stored.
		final SharedPreferences prefs = context.getSharedPreferences("taxistate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("taxistate", taxiState);
		editor.commit();
	}

	public static int getTaxiState(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("taxistate", Context.MODE_PRIVATE);
		return prefs.getInt("taxistate", 0);
	}

	/**
	 * Activa o desactiva el Tarck del Postion He invierte el estado
	 * 
	 */

	public static void Follower(final boolean isActive, final ImageView btnGeoLoc,
			final Context context, final Activity activity) throws JSONException {
		// Posts isActive to /Follower. On OK, the button colour and the new flag depend on the
		// local getIsGeoloc value, not on the isActive that was sent. The cast requires the
		// ApplicationState context.
		final ApplicationState appState = (ApplicationState) context;
		UserInfo userInfo = UserInfo.getInstance(context);

		JSONObject jsonParams = new JSONObject();
		jsonParams.put("isActive", isActive);

		WcfClient.post(context, "/Follower", jsonParams, userInfo, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject timeline) {
				int status;
				try {
					status = timeline.getJSONObject("status").getInt("status");

					if (status == Status.OK.GetID()) {
						// The default filter with WHITE makes the icon white; it is replaced by
						// the R.color.Amarillo filter when tracking turns on.
						ColorFilter color = new LightingColorFilter(Color.WHITE, Color.WHITE);
						if (!appState.getIsGeoloc()) {
							color = new LightingColorFilter(context.getResources().getColor(R.color.Amarillo), context
									.getResources().getColor(R.color.Amarillo));
							btnGeoLoc.setColorFilter(color);
							SendToast(activity, context.getResources().getString(R.string.tracking_on), Toast.LENGTH_SHORT);
							appState.setIsGeoloc(true);
						} else {
							btnGeoLoc.setColorFilter(color);
							SendToast(activity, context.getResources().getString(R.string.tracking_off), Toast.LENGTH_SHORT);
							appState.setIsGeoloc(false);
						}
					} else {
						handleError(context, "Follower", timeline.getJSONObject("status").getString("errorMessage"), context.getResources()
								.getString(R.string.ErrorFollower));
					}

				} catch (JSONException e) {
					handleError(context, "Follower", e, context.getResources().getString(R.string.ErrorFollower));

				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				handleError(context, "Follower", e, context.getResources()
						.getString(R.string.ErrorFollower));

			}
		});
	}

	/**
	 * Also plays R.raw.pedido three times, using the same shared countSound. Between plays it
	 * sleeps for 5 seconds on the thread that delivers the completion callback.
	 */
	public static void PlayASound(GcmIntentService gcmIntentService) {
		MediaPlayer mp = MediaPlayer.create(gcmIntentService, R.raw.pedido);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (countSound <= 2) {
					countSound++;
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mp.start();
				} else {
					countSound = 1;
					mp.reset();
					mp.release();
				}

			}
		});
		mp.start();
	}

	public static void appendLog(String Name, String text) {
		// Writes to "<Name>.txt" at the root of external storage and creates the file when it is
		// missing.
		File logFile = new File(Environment.getExternalStorageDirectory() + File.separator + Name + ".txt");

		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// BufferedWriter for performance, true to set append to file
			// flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			buf.append(text);
			buf.newLine();
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteLog(String Name) {
		// Deletes the same file path that appendLog uses. Nothing happens when the file does not
		// exist.
		File logFile = new File(Environment.getExternalStorageDirectory() + File.separator + Name + ".txt");

		if (logFile.exists()) {
			logFile.delete();
		}
	}
}
