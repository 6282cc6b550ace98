/*
 * Shared Robolectric base for the app's tests. Before each test it clears singletons left by
 * earlier tests, starts a fresh MobileService from the seed file and points the app at it through
 * the assist.taxiguardian.urlBase property. It also enables both location providers and gives
 * every MediaPlayer source a playable duration; after each test it stops the backend. Helpers log
 * in through the real Login screen, wait on the main looper for asynchronous answers, drain
 * started activities, drive a trip offer to acceptance, and read text and toasts back.
 */
package assist.taxiguardian.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import mobilesvc.MobileService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the mobile.svc replacement started in-process. The
 * device is set up as a phone would be: location providers on, sounds that play.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Credentials of the seeded driver; tests that change the password or mobile compare the
	 * backend's record against these values.
	 */
	protected static final String PREFIX = "11", MOBILE = "55551234", PASSWORD = "clave123", CAR = "12";
	protected MobileService backend;
	protected ApplicationState app;

	@Before
	public void startBackend() throws Exception {
		// The cast holds only while the manifest names ApplicationState as the application class;
		// otherwise every test fails here with ClassCastException.
		app = (ApplicationState) RuntimeEnvironment.getApplication();
		// the singletons live on between tests in one sandbox
		UserInfo.clearUserInfo(app);
		Parameter.clearParameters(app);
		Alert.clearAlerts(app);
		Server.clearServer(app);
		backend = new MobileService("stubs/backend/seed.json");
		backend.start(0);
		// The property changes with each test because each test starts a new backend.
		System.setProperty("assist.taxiguardian.urlBase", backend.baseUrl());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Every data source reports a 100 ms duration and no preparation delay, so sounds the app
		// plays can be prepared and run to completion.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Runs the main looper until the condition holds: loopj hands its answers to it. */
	protected void await(Callable<Boolean> condition) throws Exception {
		// The default limit is ten seconds.
		await(condition, 10000);
	}

	/**
	 * Each pass idles the main looper before calling the condition, then either returns, fails the
	 * test once the deadline has passed, or sleeps 10 ms and tries again. An exception thrown by
	 * the condition ends the wait at once.
	 */
	protected void await(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The deadline is tested only after an attempt, so a condition that becomes true at
			// the last pass still succeeds.
			assertTrue("condition not reached in time", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Logs the seeded driver in through the Login screen and returns the started home intent. */
	protected Intent loginThroughScreen(boolean remember) throws Exception {
		return loginThroughScreen(MOBILE, PASSWORD, CAR, remember);
	}

	/**
	 * PREFIX is always typed; only mobile, password and car vary.
	 */
	protected Intent loginThroughScreen(String mobile, String password, String car, boolean remember) throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.txtPrefix, PREFIX);
		type(login, R.id.txtMobile, mobile);
		type(login, R.id.txtPassword, password);
		type(login, R.id.txtCarID, car);
		((android.widget.CheckBox) login.findViewById(R.id.chkRemember)).setChecked(remember);
		login.findViewById(R.id.btnLogin).performClick();
		// Either a started activity or finishing ends the wait. The returned intent is built fresh
		// rather than taken from what was started, so callers get a plain MainActivity intent
		// whatever the login did.
		await(() -> shadowOf(login).getNextStartedActivity() != null || login.isFinishing());
		return new Intent(app, MainActivity.class);
	}

	/** Whether an activity of that class was started since the last look, taking the started ones off. */
	protected boolean started(Class<?> activity) {
		return startedIntent(activity) != null;
	}

	/**
	 * Intents ahead of the match are discarded too, so a later look for another class will not see
	 * them; an intent without a component never matches.
	 */
	protected Intent startedIntent(Class<?> activity) {
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
				return next;
			}
		}
		return null;
	}

	protected void passTime(int millis) {
		// Advances the main looper's clock by the given time, running delayed posts that fall due
		// within it; for example, offer passes 5000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** An offer the central makes reaches the home screen's dialog ("locate me" asks for it). */
	protected android.app.Dialog offer(MainActivity main, int tripID) throws Exception {
		main.findViewById(R.id.imgActionDefault).performClick();
		// A new DatabaseHelper is opened on each poll; the trip counts as stored once getTripByID
		// returns a row carrying the same ID.
		await(() -> new assist.taxiguardian.database.DatabaseHelper(app).getTripByID(tripID).getTripID() == tripID);
		// Advancing 5000 ms of looper time lets delayed main-looper work that is due within that
		// time run before the dialog is looked for.
		passTime(5000);
		// Only a dialog with an accept button counts, so another dialog shown in the meantime does
		// not end the wait.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnAcceptTrip) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Logs in, has the central offer a trip and accepts it on the home screen; returns the trip screen's intent. */
	protected Intent acceptedTrip(int companyID, String observations) throws Exception {
		loginThroughScreen(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		// Only companyID and observations come from the caller; the other trip arguments are
		// fixed.
		int tripID = backend.createTrip(1, 100, companyID, false, "Florida 100", -34.6000, -58.3700, "Corrientes 2000", "Puerta roja", observations);
		offer(main, tripID).findViewById(R.id.btnAcceptTrip).performClick();
		// A one-element array lets the lambda store the matched intent, since a lambda cannot
		// assign a local variable.
		Intent[] trip = new Intent[1];
		await(() -> (trip[0] = startedIntent(CurrentTrip.class)) != null);
		return trip[0];
	}

	/**
	 * The id must name a TextView on the activity; otherwise this throws NullPointerException or
	 * ClassCastException.
	 */
	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of the latest toast, the app's own layout or a plain one. */
	protected static String toast() {
		// Gives null when no toast was shown since the last reset, which an equality assertion
		// then reports as a mismatch.
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		View view = toast.getView();
		// The toast_text view of the app's custom toast layout wins; a plain toast falls back to
		// the shadow's recorded text.
		return view != null && view.findViewById(R.id.toast_text) != null ? text(view, R.id.toast_text) : ShadowToast.getTextOfLatestToast();
	}
}
