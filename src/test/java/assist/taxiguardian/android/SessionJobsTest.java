/*
 * Covers the session's life as the driver sees it: the remembered login, logout from the drawer,
 * confirmation before exit or back, a refused connection that opens Validation, an expired session
 * that is revalidated or ends in a local logout, a home screen opened from a notification, and
 * error output. Most tests act on a view, confirm the latest dialog, then wait for the backend's
 * asynchronous answer. They rely on AppTestBase's backend, which can be stopped, restarted and
 * have its sessions expired.
 */
package assist.taxiguardian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import assist.taxiguardian.android.utils.Utililities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;

public class SessionJobsTest extends AppTestBase {

	private MainActivity home() {
		// Each call builds a new MainActivity through the whole lifecycle from an explicit intent,
		// so a test can open several home screens one after another.
		return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
	}

	private static void confirm() {
		// Presses the positive button of the newest dialog, then drains the main looper so the
		// work posted by the click has run.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void rememberMeRefillsTheLoginAndWithoutItLogoutClearsIt() throws Exception {
		loginThroughScreen(true);
		Login again = Robolectric.buildActivity(Login.class).setup().get();
		// the cached session goes straight home; the remembered fields show once it is gone
		assertTrue(again.isFinishing());
		// Clearing the cached user lets the login screen stay open and show the remembered prefix,
		// password and car.
		UserInfo.clearUserInfo(app);
		again = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals(PREFIX, text(again.getWindow().getDecorView(), R.id.txtPrefix));
		assertEquals(PASSWORD, text(again.getWindow().getDecorView(), R.id.txtPassword));
		assertEquals(CAR, text(again.getWindow().getDecorView(), R.id.txtCarID));
		assertTrue(((android.widget.CheckBox) again.findViewById(R.id.chkRemember)).isChecked());
	}

	@Test
	public void logoutFromTheDrawerEndsTheSessionAndOpensLogin() throws Exception {
		loginThroughScreen(false);
		String session = UserInfo.getInstance(app).getSessionID();
		MainActivity main = home();
		main.findViewById(R.id.rlLogout).performClick();
		confirm();
		await(() -> !backend.isSessionOpen(session));
		await(() -> !UserInfo.isUserInfoCached(app));
		// Logout clears much more than the server session: the logged flag, the stored server, the
		// parameters, the alerts and the stored login.
		assertFalse(app.isLogged());
		assertEquals("", Server.getInstance(app).getCurrentServer());
		assertFalse(Parameter.isParametersCached(app));
		assertFalse(Alert.isAlertsCached(app));
		assertEquals(0, Utililities.getUserLogin(app).length());
		assertTrue(started(Login.class));
		// no tracking is left behind
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// No scheduled alarm may still carry the tracking alarm action after logout.
		assertTrue(shadowOf(am).getScheduledAlarms().stream().noneMatch(a -> "assist.taxiguardian.android.alarma".equals(shadowOf(a.operation).getSavedIntent().getAction())));
		// The boot receiver component is left disabled.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BroadcastReceiverOnBoot.class)));
		// logging in again reaches the backend without a stored server
		MainActivity again = Robolectric.buildActivity(MainActivity.class, loginThroughScreen(false)).setup().get();
		assertEquals("Juan Pérez", text(again.getWindow().getDecorView(), R.id.txtUser));
	}

	@Test
	public void exitAndBackAskFirstAndClose() throws Exception {
		loginThroughScreen(false);
		MainActivity main = home();
		// Close only asks at first, so the screen keeps running until the dialog is confirmed.
		// Confirming sets the app's closing flag and finishes the screen.
		main.findViewById(R.id.rlClose).performClick();
		assertFalse(main.isFinishing());
		confirm();
		assertTrue(app.isClosing());
		assertTrue(main.isFinishing());

		// The closing flag is cleared so the second home screen starts with it unset, since it
		// stays set on the app after the first close.
		app.setClosing(false);
		MainActivity other = home();
		other.onBackPressed();
		assertFalse(other.isFinishing());
		confirm();
		assertTrue(other.isFinishing());
	}

	@Test
	public void refusedConnectionOpensValidationWhichReloadsWhenOnline() throws Exception {
		loginThroughScreen(false);
		MainActivity main = home();
		// Keeps the port so the backend can be restarted at the same base URL later.
		int port = new java.net.URL(backend.baseUrl()).getPort();
		backend.stop();
		// With the backend down, the state change request is refused and the app opens Validation.
		main.findViewById(R.id.btn_change_state).performClick();
		await(() -> started(Validation.class));
		Validation validation = Robolectric.buildActivity(Validation.class).setup().get();
		validation.findViewById(R.id.imgReload).performClick();
		// Reload finishes Validation and clears the stored server, so the next call has to find
		// the server again.
		assertTrue(validation.isFinishing());
		assertEquals("", Server.getInstance(app).getCurrentServer());
		// the backend is back: the next call reaches it
		backend.start(port);
		main.findViewById(R.id.btn_change_state).performClick();
		// The driver's state on the backend changing shows that the repeated request got through
		// once the backend was back.
		await(() -> backend.driver(1).getInt("taxiState") == 4);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		Validation offline = Robolectric.buildActivity(Validation.class).setup().get();
		// When the device is offline, back on Validation only asks. Confirming closes the app, as
		// Close on the home screen does.
		offline.onBackPressed();
		assertFalse(offline.isFinishing());
		confirm();
		assertTrue(app.isClosing());
	}

	@Test
	public void expiredSessionIsRevalidatedAndTheCallRepeated() throws Exception {
		loginThroughScreen(false);
		String first = UserInfo.getInstance(app).getSessionID();
		MainActivity main = home();
		int tripID = backend.createTrip(1, 100, 0, false, "Florida 100", -34.60, -58.37, "Corrientes 2000", "Puerta roja", "");
		// The backend now refuses the old session. The click must revalidate, get a new session
		// and repeat the call, and the stored trip shows the repeat reached the backend.
		backend.expireSessions(1);
		main.findViewById(R.id.imgActionDefault).performClick();
		await(() -> new assist.taxiguardian.database.DatabaseHelper(app).getTripByID(tripID).getTripID() == tripID);
		assertFalse(first.equals(UserInfo.getInstance(app).getSessionID()));
		assertTrue(backend.isSessionOpen(UserInfo.getInstance(app).getSessionID()));
	}

	@Test
	public void failedRevalidationLogsOutLocally() throws Exception {
		loginThroughScreen(false);
		MainActivity main = home();
		backend.expireSessions(1);
		// Storing a different password makes the revalidation fail.
		UserInfo.storeUserLogin(app, PREFIX, MOBILE, "cambiada1", CAR, false);
		Location fix = new Location("gps");
		fix.setLatitude(-34.6);
		fix.setLongitude(-58.38);
		Intent update = new Intent("assist.taxiguardian.android.currentlocationservice").putExtra("Location", fix);
		// A location update sent as a local broadcast triggers a backend call. That call hits the
		// expired session and a revalidation that cannot succeed, so the app logs out locally and
		// opens Login.
		LocalBroadcastManager.getInstance(app).sendBroadcast(update);
		await(() -> !UserInfo.isUserInfoCached(app));
		assertFalse(app.isLogged());
		assertTrue(started(Login.class));
	}

	@Test
	public void notificationOpensHomeWhichRevalidatesOrGoesToLogin() throws Exception {
		loginThroughScreen(false);
		// The logged flag and the scheduled alarms are reset, so the revalidation and the new
		// alarm that follow come from the home screen opened from the notification.
		app.setLogged(false);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).getScheduledAlarms().clear();
		Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("MessageID", 7)).setup();
		await(app::isLogged);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());

		UserInfo.clearUserInfo(app);
		// Without a cached user, create alone is enough: the home screen finishes and opens Login.
		MainActivity without = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("MessageID", 7)).create().get();
		assertTrue(without.isFinishing());
		assertTrue(started(Login.class));
	}

	@Test
	public void errorsShowTheFriendlyTextOrTheSourceInDebugMode() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		Utililities.handleError(login, "Prueba", "falla", "Texto amable");
		// Outside debug mode only the friendly text is shown.
		assertEquals("Texto amable", toast());
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		try {
			Utililities.handleError(login, "Prueba", "falla", "Texto amable");
			// In debug mode the toast is GenericError followed by the source and the error. The
			// flag is restored in finally so the tests that follow see a non-debug app.
			assertEquals(app.getString(R.string.GenericError) + "Source: Prueba (Error: falla)", toast());
		} finally {
			app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		}
	}

	@Test
	public void outsideDebugModeTheLogGoesToTheFileOnExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// onCreate runs again after storage is marked as mounted, so the app sets up its file log.
		// The line logged at Error level must then be in the file under the hidden folder.
		app.onCreate();
		Utililities.log(app, "Prueba", "registro de prueba", Utililities.ErrorLevel.Error);
		File log = new File(Environment.getExternalStorageDirectory(), ".taxiguardian/ondaverde.log");
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("registro de prueba"));
	}
}
