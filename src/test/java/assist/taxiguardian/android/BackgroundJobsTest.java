/*
 * Robolectric tests that drive the app's background work through its alarms: the tracking alarm
 * and LocationService, the foreground TestLocationService, trip-state polling, the version check,
 * rescheduling at boot, and the panic widget. Most tests find an alarm with alarm(), then fire()
 * sends its PendingIntent and returns the service intent that the receiver started, and the test
 * builds that service from it. The app, the simulated backend, login and timing helpers come from
 * AppTestBase, and the backend's recorded requests are what the tests check. inZone changes the
 * JVM-wide default time zone, so it always restores the previous zone.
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
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import assist.taxiguardian.android.utils.Constants;
import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.database.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.TimeZone;

public class BackgroundJobsTest extends AppTestBase {

	/**
	 * The system alarm manager, whose Robolectric shadow records every alarm the app has set.
	 */
	private AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** The scheduled alarm whose broadcast has that action, or null. */
	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		// Matches on the action of the broadcast intent that each PendingIntent holds and returns
		// the first match. Alarms aimed at a component with no action never match, because
		// action.equals(null) is false.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (action.equals(intent.getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** Fires the alarm and returns the service its receiver started. */
	private Intent fire(ShadowAlarmManager.ScheduledAlarm alarm, Class<?> service) throws Exception {
		// Sending only queues the broadcast; idling the main looper runs the receiver, which then
		// starts the service.
		alarm.operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Drains the queue of started services and skips any other service started earlier, so
		// those are consumed too. It throws if none is the wanted class.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			if (next.getComponent().getClassName().equals(service.getName())) {
				return next;
			}
		}
		throw new AssertionError(service.getSimpleName() + " not started");
	}

	/**
	 * Builds a GPS Location at a fixed longitude with 10 m accuracy. The speed is in metres per
	 * second, so 10 becomes the 36.0 km/h that the tracking test expects to reach the server.
	 */
	private static Location fix(double lat, double speed) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(-58.38);
		fix.setSpeed((float) speed);
		fix.setAccuracy(10);
		return fix;
	}

	/** Runs the steps with that default time zone, then restores the one before. */
	private static void inZone(String zone, java.util.concurrent.Callable<?> steps) throws Exception {
		// finally puts back the previous zone even when the steps fail, so later tests in the same
		// JVM keep their zone.
		TimeZone before = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
		try {
			steps.call();
		} finally {
			TimeZone.setDefault(before);
		}
	}

	@Test
	public void theTrackingAlarmStoresFixesAndSendsTheNewestPastTheCount() throws Exception {
		// A fixed offset with no daylight saving makes the datetime sent by tracking always end in
		// "-3".
		inZone("GMT-03:00", () -> {
			tracking();
			return null;
		});
	}

	private void tracking() throws Exception {
		// The counter is static, so it outlives each service instance; resetting it makes the
		// sixth location the one that triggers a send.
		ReflectionHelpers.setStaticField(LocationService.class, "countLocations", 0);
		loginThroughScreen(false);
		ShadowAlarmManager.ScheduledAlarm alarm = alarm("assist.taxiguardian.android.alarma");
		// With no current trip the tracking alarm repeats every 45 s; it drops to 15 s further
		// down once a trip is stored.
		assertEquals(45000, alarm.interval);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 1; i <= 6; i++) {
			// Each round fires the alarm and builds a fresh LocationService from the started
			// intent, with start id i.
			Robolectric.buildService(LocationService.class, fire(alarm, LocationService.class)).create().startCommand(0, i);
			shadowOf(lm).simulateLocation(fix(-34.60 - i / 1000.0, 10));
			shadowOf(android.os.Looper.getMainLooper()).idle();
			if (i < 6) {
				// The first five locations only pile up in the local database, one row each.
				assertEquals(i, new DatabaseHelper(app).getLocations(0, 1).size());
			}
		}
		// On the sixth location exactly one record is sent, the newest: latitude -34.60 - 6/1000 =
		// -34.606.
		await(() -> backend.locations.size() == 1);
		JSONObject sent = backend.locations.get(0);
		assertEquals(-34.606, sent.getDouble("latitude"), 1e-9);
		assertEquals(36.0, sent.getDouble("speed"), 1e-4);
		// Expected form is dd/MM/yyyy HH:mm:ss followed by the whole-hour offset of the default
		// zone.
		assertTrue(sent.getString("datetime"), sent.getString("datetime").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d-3"));
		// After a successful send the stored rows are deleted, and the backend updates the
		// driver's own lat.
		await(() -> new DatabaseHelper(app).getLocations(0, 1).isEmpty());
		assertEquals(-34.606, backend.driver(1).getDouble("lat"), 1e-9);

		// A stored trip id makes programarAlarmas reschedule the same action at the shorter trip
		// interval.
		Utililities.storeCurrentTripID(app, 1000);
		Alarms.getAplicacion().programarAlarmas(app);
		assertEquals(15000, alarm("assist.taxiguardian.android.alarma").interval);
	}

	/** The tracking service stops when no provider is on, and when a fix comes without a session. */
	@Test
	public void trackingStopsWhenItHasNothingToDo() throws Exception {
		// No login happens here, so the tracking interval is set directly.
		Parameter.getInstance(app).setIntervalTracking(15000);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off, the service stops itself inside onStartCommand.
		assertTrue(shadowOf(Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get()).isStoppedBySelf());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS is back on but there is no session, so the first location makes the service stop and
		// store nothing.
		LocationService noSession = Robolectric.buildService(LocationService.class).create().startCommand(0, 2).get();
		shadowOf(lm).simulateLocation(fix(-34.6, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shadowOf(noSession).isStoppedBySelf());
		assertTrue(new DatabaseHelper(app).getLocations(0, 1).isEmpty());
	}

	/** Without a GPS fix in time the service waits for the network's; a new start renews the wait. */
	@Test
	public void withoutAGpsFixTrackingWaitsForTheNetwork() throws Exception {
		loginThroughScreen(false);
		// A 100 ms interval makes the wait for a GPS reading run out almost at once.
		Parameter.getInstance(app).setIntervalTracking(100);
		org.robolectric.android.controller.ServiceController<LocationService> tracking = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		// Keeps the Timer of the first start to show that the second start cancels it.
		java.util.Timer firstWait = ReflectionHelpers.getField(tracking.get(), "timerToStopGPS");
		tracking.startCommand(0, 2);
		// Timer.schedule throws IllegalStateException only on a cancelled Timer, which proves the
		// second start replaced the first wait.
		org.junit.Assert.assertThrows(IllegalStateException.class, () -> firstWait.schedule(new java.util.TimerTask() {
			public void run() {}
		}, 0));
		// State 3 is the GPS state that the home screen shows as without signal; the service keeps
		// running after it.
		await(() -> app.getStateGPS() == 3);
		assertFalse(shadowOf(tracking.get()).isStoppedBySelf());
		Location network = fix(-34.61, 0);
		network.setProvider(LocationManager.NETWORK_PROVIDER);
		// A network location arriving after the GPS timeout becomes the user's current location.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(network);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(LocationManager.NETWORK_PROVIDER, UserInfo.getInstance(app).getCurrentLocation().getProvider());
	}

	@Test
	public void foregroundTrackingSendsThePositionAndWatchesTheCurrentTrip() throws Exception {
		// New York has daylight saving, so the offset the app sends must come from the reading's
		// own date and not a fixed one.
		inZone("America/New_York", () -> {
			foregroundTracking();
			return null;
		});
	}

	private void foregroundTracking() throws Exception {
		loginThroughScreen(false);
		Location july = fix(-34.6, 0);
		july.setTime(1783000000000L);
		UserInfo.getInstance(app).setCurrentLocation(july);
		// Marks the app's notification as visible before the alarm starts the foreground service.
		app.setNotificatioVisible(true);
		// This alarm's intent names the receiver class and carries no action, so alarm() can't
		// find it; the loop matches by component and keeps the last match.
		new BroadcastReceiverLocationAlarm().SetAlarm(app);
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
			Intent intent = shadowOf(a.operation).getSavedIntent();
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BroadcastReceiverLocationAlarm.class.getName())) {
				alarm = a;
			}
		}
		Intent start = fire(alarm, TestLocationService.class);
		assertEquals(Constants.STARTFOREGROUND_ACTION, start.getAction());
		org.robolectric.android.controller.ServiceController<TestLocationService> controller = Robolectric.buildService(TestLocationService.class, start).create().startCommand(0, 1);
		TestLocationService service = controller.get();
		// Started with STARTFOREGROUND_ACTION, the service must post its foreground notification
		// at once.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		int tripID = backend.createTrip(1, 100, 0, false, "Florida 100", -34.6, -58.37, "Corrientes 2000", "", "");
		Utililities.storeCurrentTripID(app, tripID);
		backend.cancelByClient(tripID);
		// 15 s of simulated time lets one tracking cycle send a location and check the current
		// trip.
		passTime(15000);
		// Trip state 5 is what the app stores for the trip the backend just marked cancelled by
		// the client.
		await(() -> backend.locations.size() >= 1 && app.getCurrentTripStateID() == 5);
		assertTrue(backend.locations.get(0).has("lostPackages"));
		// a July fix in New York is sent with its summer offset
		assertTrue(backend.locations.get(0).getString("datetime"), backend.locations.get(0).getString("datetime").endsWith("-4"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The cancellation is told in a notification whose id is the trip id.
		assertEquals(app.getString(R.string.cancel_trip_upp), shadowOf(shadowOf(nm).getNotification(tripID)).getContentText());
		// Destroying the service must remove its location requests from both providers.
		controller.destroy();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	@Test
	public void foregroundTrackingWithoutProvidersPromptsOverOtherApps() throws Exception {
		loginThroughScreen(false);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Intent start = new Intent(app, TestLocationService.class).setAction(Constants.STARTFOREGROUND_ACTION);
		Robolectric.buildService(TestLocationService.class, start).create().startCommand(0, 1);
		android.app.Dialog prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// TYPE_SYSTEM_ALERT lets the service show the prompt over other apps, since it has no
		// activity of its own.
		assertEquals(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, prompt.getWindow().getAttributes().type);
	}

	@Test
	public void tripStatePollingStoresTheStateAndStopsWithoutATrip() throws Exception {
		loginThroughScreen(false);
		int tripID = backend.createTrip(1, 100, 0, false, "Florida 100", -34.6, -58.37, "Corrientes 2000", "", "");
		Utililities.storeCurrentTripID(app, tripID);
		Utililities.StartTripStateService(app);
		// Starting the trip-state service schedules a 10 s repeating alarm.
		ShadowAlarmManager.ScheduledAlarm alarm = alarm("assist.taxiguardian.android.gettripalarma");
		assertEquals(10000, alarm.interval);
		// takeBack makes the server report the trip in state 1, and one poll stores that state
		// locally.
		backend.takeBack(tripID);
		Robolectric.buildService(TripStateService.class, fire(alarm, TripStateService.class)).create().startCommand(0, 1);
		await(() -> app.getCurrentTripStateID() == 1);

		// With no current trip, the next poll cancels its own alarm.
		Utililities.storeCurrentTripID(app, 0);
		Robolectric.buildService(TripStateService.class, fire(alarm, TripStateService.class)).create().startCommand(0, 2);
		assertNull(alarm("assist.taxiguardian.android.gettripalarma"));
	}

	@Test
	public void anOldVersionShowsThePromptAndCancelLogsOut() throws Exception {
		loginThroughScreen(false);
		String session = UserInfo.getInstance(app).getSessionID();
		// Fired once at the backend's default minimum version, the check must leave the app not
		// outdated.
		Robolectric.buildService(VersionService.class, fire(alarm("assist.taxiguardian.android.versionalarma"), VersionService.class)).create().startCommand(0, 1);
		await(() -> backend.calls.contains("CheckVersion"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(app.isOldVersion());

		// Raising the minimum version makes the next check mark the app as old, and MainActivity
		// shows the prompt when it opens.
		backend.setMinVersion(11);
		Robolectric.buildService(VersionService.class).create().startCommand(0, 2);
		await(app::isOldVersion);
		Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.MsgNewVersion), String.valueOf(shadowOf(prompt).getMessage()));
		// The negative button logs out: the backend closes the session and Login is started.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		await(() -> !backend.isSessionOpen(session) && started(Login.class));
		// logged out, the check sends nothing and the service stops
		assertTrue(shadowOf(Robolectric.buildService(VersionService.class).create().startCommand(0, 3).get()).isStoppedBySelf());
	}

	@Test
	public void bootReschedulesTheAlarmsOfTheEnabledReceivers() throws Exception {
		loginThroughScreen(false);
		Utililities.storeCurrentTripID(app, 1000);
		Utililities.StartTripStateService(app);
		// Clearing the shadow's list leaves only the alarms set again by the boot broadcast.
		shadowOf(alarms()).getScheduledAlarms().clear();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(alarm("assist.taxiguardian.android.alarma"));
		assertNotNull(alarm("assist.taxiguardian.android.versionalarma"));
		assertNotNull(alarm("assist.taxiguardian.android.gettripalarma"));

		android.content.pm.PackageManager pm = app.getPackageManager();
		// Starting the trip-state service enables this boot receiver and stopping it disables it
		// again.
		android.content.ComponentName getTripOnBoot = new android.content.ComponentName(app, BroadcastReceiverGetTripOnBoot.class);
		assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(getTripOnBoot));
		Utililities.StopTripStateService(app);
		assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(getTripOnBoot));
	}

	private ImageView widgetButton(int widgetId) {
		// Reads the button from the view the shadow widget manager built for that widget id.
		return (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.widget_panic_button);
	}

	private static int image(ImageView view) {
		// The resource id the ImageView's drawable was loaded from, so the tests can compare the
		// button images.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void thePanicWidgetArmsSendsAndCanBeCancelled() throws Exception {
		loginThroughScreen(false);
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyWidgetProvider.class, R.layout.widget_panic);
		// The first tap arms the panic (the sending image); a second tap within the 5 s delay
		// cancels it, so nothing reaches the backend.
		widgetButton(widget).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(R.drawable.bot_enviando, image(widgetButton(widget)));
		widgetButton(widget).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(R.drawable.bot_enviar, image(widgetButton(widget)));
		passTime(5000);
		assertTrue(backend.panics.isEmpty());

		// the launcher rebuilds the widget from its last update: the button still sends
		shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(widget);
		// After the widget is rebuilt from its last update, a tap still arms the panic, and 5 s
		// later it is sent.
		widgetButton(widget).performClick();
		passTime(5000);
		await(() -> backend.panics.size() == 1 && image(widgetButton(widget)) == R.drawable.bot_enviado);
		assertEquals(-34.6037, backend.panics.get(0).getDouble("lat"), 1e-9);
		// Two seconds after the sent image, the button returns to its idle image.
		passTime(2000);
		assertEquals(R.drawable.bot_enviar, image(widgetButton(widget)));

		// an expired session is revalidated and the panic sent again
		backend.expireSessions(1);
		widgetButton(widget).performClick();
		passTime(5000);
		await(() -> backend.panics.size() == 2);
		assertEquals(3, backend.calls.stream().filter("AddPanic"::equals).count());
	}

	@Test
	public void aFailedPanicIsRetriedThreeTimesThenGivenUp() throws Exception {
		loginThroughScreen(false);
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyWidgetProvider.class, R.layout.widget_panic);
		// With the backend stopped, every send fails.
		backend.stop();
		widgetButton(widget).performClick();
		passTime(5000);
		// each refused send opens the connection-lost screen; each retry waits 3 s
		for (int retry = 1; retry <= 3; retry++) {
			await(() -> started(Validation.class));
			passTime(3000);
		}
		await(() -> started(Validation.class));
		await(() -> app.getString(R.string.ErrorAddPanic).equals(ShadowToast.getTextOfLatestToast()));
		passTime(3000);
		// The real sleep lets the background sending thread finish before the looper is idled.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(started(Validation.class));
		// ShadowToast exposes only the latest text, so the retry toasts are counted through each
		// shadow's private text field.
		long retries = shadowOf(app).getShownToasts().stream()
				.filter(t -> app.getString(R.string.retrying).equals(ReflectionHelpers.getField(shadowOf(t), "text"))).count();
		assertEquals(3, retries);
		assertEquals(app.getString(R.string.ErrorAddPanic), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.bot_enviar, image(widgetButton(widget)));
		// Restarts the backend that this test stopped.
		backend.start(0);
	}

	@Test
	public void thePanicWithoutPositionOrSessionEndsAtLogin() throws Exception {
		// Creates the user info with no login, so there is neither a session nor a position.
		UserInfo.getInstance(app);
		// Calls the widget receiver directly with the send-panic action, bypassing the button.
		new MyWidgetIntentReceiver().onReceive(app, new Intent("assist.taxiguardian.intent.action.SEND_PANIC"));
		passTime(5000);
		assertEquals(app.getString(R.string.ErrorAddPanic), ShadowToast.getTextOfLatestToast());
		assertTrue(started(Login.class));
	}

	@Test
	public void deviceNameJoinsMakerAndModel() {
		VersionService service = Robolectric.buildService(VersionService.class).get();
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "acme");
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "acme X1");
		// When the model already starts with the maker, only the model is returned, capitalized;
		// "acme X1" gives "Acme X1".
		assertEquals("Acme X1", service.getDeviceName());
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "Z9");
		// Otherwise maker and model are joined, with the maker capitalized: "acme" and "Z9" give
		// "Acme Z9".
		assertEquals("Acme Z9", service.getDeviceName());
	}
}
