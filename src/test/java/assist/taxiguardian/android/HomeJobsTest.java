/*
 * Robolectric tests of the home screen, MainActivity, after a real login: the driver header, the
 * locate button, the GPS and signal indicators, the prompts for providers that are off, the
 * free/busy toggle, and trip offers from creation to acceptance, refusal, expiry or cancellation.
 * home() logs in through the login screen, opens MainActivity and idles the main looper so its
 * startup work has run. The tests arrange state through the simulated backend and the local
 * DatabaseHelper, let timers run with passTime, and read the results from the views, the backend
 * and the stored preferences.
 */
package assist.taxiguardian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import assist.taxiguardian.android.utils.Constants;
import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.database.DatabaseHelper;
import assist.taxiguardian.database.TripModel;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


public class HomeJobsTest extends AppTestBase {

	private MainActivity home() throws Exception {
		loginThroughScreen(false);
		// setup() takes the activity through create, start and resume, so its resume-time checks
		// have already run.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static GoogleMap map(MainActivity main) {
		// The map comes from the fragment the layout places at R.id.map, and is read to check
		// where the camera was moved.
		return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static Location fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10);
		// The reading is stamped with the current time.
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	@Test
	public void homeShowsTheDriverPhotoBadgeAndLocatesHim() throws Exception {
		MainActivity main = home();
		View root = main.getWindow().getDecorView();
		assertEquals("Juan Pérez", text(root, R.id.txtUser));
		// The seeded driver has one unread message, so the badge shows "1" and is visible.
		assertEquals("1", text(root, R.id.txtMsgUnRead));
		assertEquals(View.VISIBLE, root.findViewById(R.id.txtMsgUnRead).getVisibility());
		// The photo loads in the background, so the test waits for it before checking the
		// ImageView.
		await(() -> UserInfo.getInstance(app).getBmpPicture(app) != null);
		assertNotNull(((ImageView) root.findViewById(R.id.imgUser)).getDrawable());

		// The locate button starts several services; the loop skips to CurrentLocationService,
		// which is then run by hand.
		root.findViewById(R.id.imgActionDefault).performClick();
		Intent service = shadowOf(app).getNextStartedService();
		while (!service.getComponent().getClassName().equals(CurrentLocationService.class.getName())) {
			service = shadowOf(app).getNextStartedService();
		}
		Robolectric.buildService(CurrentLocationService.class, service).create().startCommand(0, 1);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(-34.61, -58.39));
		// The location reaches the backend once as a position, and the map camera is centred on
		// it.
		await(() -> backend.positions.size() == 1);
		assertEquals(-34.61, backend.positions.get(0).getDouble("lat"), 1e-6);
		assertEquals(-34.61, map(main).getCameraPosition().target.latitude, 1e-6);
	}

	@Test
	public void gpsAndSignalIndicatorsFollowTheirStates() throws Exception {
		MainActivity main = home();
		View root = main.getWindow().getDecorView();
		// The indicator is refreshed on a timer, so 5 s pass before each check; state 3 reads as
		// without signal and 2 as regular.
		app.setStateGPS(3);
		passTime(5000);
		assertEquals(app.getString(R.string.without_signal_upp), text(root, R.id.txtDetailGPS));
		app.setStateGPS(2);
		passTime(5000);
		assertEquals(app.getString(R.string.regular_upp), text(root, R.id.txtDetailGPS));

		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		PhoneStateListener listener = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener();
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED);
		assertEquals(app.getString(R.string.without_signal_upp), text(root, R.id.txtDetailSignal));
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		assertEquals(app.getString(R.string.good_upp), text(root, R.id.txtDetailSignal));
	}

	@Test
	public void gpsOrLocationOffShowsItsPrompt() throws Exception {
		loginThroughScreen(false);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		// With GPS off but the network on, the GPS prompt is shown.
		assertEquals(app.getString(R.string.MsgWithOutGPS), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// the prompt stays alone while GPS stays off
		passTime(20000);
		// Counts only alert dialogs with that message, so a prompt shown again on each periodic
		// check would fail the test.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.AlertDialog
				&& app.getString(R.string.MsgWithOutGPS).equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))).count());
		// With both providers off, a new home screen shows the location prompt instead.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		assertEquals(app.getString(R.string.MsgWithOutGeo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void freeBusyToggleChangesTheStateOnTheServer() throws Exception {
		MainActivity main = home();
		View root = main.getWindow().getDecorView();
		root.findViewById(R.id.btn_change_state).performClick();
		// The toggle sends the new state to the server, and the stored state follows: 4 shows as
		// busy, 1 as free.
		await(() -> backend.driver(1).getInt("taxiState") == 4 && Utililities.getTaxiState(app) == 4);
		assertEquals(app.getString(R.string.busy_upp), text(root, R.id.txt_taxi_state));
		root.findViewById(R.id.btn_change_state).performClick();
		await(() -> backend.driver(1).getInt("taxiState") == 1 && Utililities.getTaxiState(app) == 1);
		assertEquals(app.getString(R.string.free_upp), text(root, R.id.txt_taxi_state));
	}

	@Test
	public void anOfferIsShownAndAcceptingOpensTheTrip() throws Exception {
		MainActivity main = home();
		int tripID = backend.createTrip(1, 100, 0, false, "Florida 100", -34.60, -58.37, "Corrientes 2000", "Puerta roja", "Con mascota");
		Dialog dialog = offer(main, tripID);
		// The start address shows the pickup reference in parentheses after it.
		assertEquals("Florida 100 (Puerta roja)", text(dialog.getWindow().getDecorView(), R.id.txtStartAddress));
		assertEquals("Corrientes 2000", text(dialog.getWindow().getDecorView(), R.id.txtEndAddress));
		dialog.findViewById(R.id.btnAcceptTrip).performClick();
		// Accepting sets the trip to state 2 on the server, opens CurrentTrip, stores the trip id
		// and sets the taxi state to 3.
		await(() -> backend.trip(tripID).getInt("tripStateID") == 2);
		await(() -> started(CurrentTrip.class));
		assertEquals(tripID, Utililities.getCurrentTripID(app));
		assertEquals(3, Utililities.getTaxiState(app));
	}

	@Test
	public void theOfferSoundRepeatsWithoutHoldingTheScreen() {
		Utililities.PlayASound(app);
		long start = System.currentTimeMillis();
		// 10 s of sound repetition must pass in under 2 s of real time, so the sound must not
		// block the thread that calls it.
		passTime(10000);
		assertTrue(System.currentTimeMillis() - start < 2000);
	}

	@Test
	public void aNewOfferAfterADeclinedOneKeepsItsWholeTime() throws Exception {
		MainActivity main = home();
		int first = backend.createTrip(1, 100, 0, false, "Florida 100", -34.60, -58.37, "Corrientes 2000", "", "");
		// The first offer is declined and taken back on the server before the second is created.
		offer(main, first).findViewById(R.id.btnCancelTrip).performClick();
		backend.takeBack(first);
		int second = backend.createTrip(1, 100, 0, false, "Lavalle 500", -34.60, -58.37, "Corrientes 2000", "", "");
		Dialog next = offer(main, second);
		// After 15 s the new offer still shows, so declining the previous one did not shorten its
		// time.
		passTime(15000);
		assertTrue(next.isShowing());
	}

	@Test
	public void decliningRemovesTheOffer() throws Exception {
		MainActivity main = home();
		int tripID = backend.createTrip(1, 100, 0, false, "Florida 100", -34.60, -58.37, "Corrientes 2000", "", "");
		Dialog dialog = offer(main, tripID);
		dialog.findViewById(R.id.btnCancelTrip).performClick();
		// Declining deletes the local row; getTripByID then returns a model with trip id 0, and
		// the server leaves the trip in state 1.
		assertEquals(0, new DatabaseHelper(app).getTripByID(tripID).getTripID());
		assertEquals(1, backend.trip(tripID).getInt("tripStateID"));
	}

	@Test
	public void aLapsedOfferLeavesTheTimersRunningForTheNextOne() throws Exception {
		MainActivity main = home();
		View root = main.getWindow().getDecorView();
		int first = backend.createTrip(1, 100, 0, false, "Florida 100", -34.60, -58.37, "Corrientes 2000", "", "");
		Dialog lapsed = offer(main, first);
		// Left unanswered for 20 s, the offer closes by itself.
		passTime(20000);
		assertFalse(lapsed.isShowing());
		// The GPS indicator still updates after the lapse, showing that the screen's timers
		// survived the closing of the dialog.
		app.setStateGPS(3);
		passTime(5000);
		assertEquals(app.getString(R.string.without_signal_upp), text(root, R.id.txtDetailGPS));
		backend.takeBack(first);
		int second = backend.createTrip(1, 100, 0, false, "Lavalle 500", -34.60, -58.37, "Corrientes 2000", "", "");
		assertEquals("Lavalle 500", text(offer(main, second).getWindow().getDecorView(), R.id.txtStartAddress));
	}

	@Test
	public void automaticOffersFromTheTrackingServiceAreAcceptedWithoutDialog() throws Exception {
		MainActivity main = home();
		// The trip is created with the flag true and no offer dialog is used; the foreground
		// tracking service takes it up.
		int tripID = backend.createTrip(1, 100, 0, true, "Florida 100", -34.60, -58.37, "Corrientes 2000", "", "");
		Intent start = new Intent(app, TestLocationService.class).setAction(Constants.STARTFOREGROUND_ACTION);
		Robolectric.buildService(TestLocationService.class, start).create().startCommand(0, 1);
		passTime(10000);
		// Either the server already shows the trip accepted or the trip is stored locally; 5 more
		// seconds let the acceptance finish.
		await(() -> backend.trip(tripID).getInt("tripStateID") == 2 || new DatabaseHelper(app).getTripByID(tripID).getTripID() == tripID);
		passTime(5000);
		await(() -> backend.trip(tripID).getInt("tripStateID") == 2);
		await(() -> started(CurrentTrip.class));
	}

	@Test
	public void oldOffersAreDroppedAndACancelledOneIsNotTaken() throws Exception {
		MainActivity main = home();
		TripModel old = new TripModel();
		old.setTripID(555);
		old.setTripStateID(1);
		old.setAutomaticMode(1);
		// An offer received three minutes ago counts as old; the next 5 s refresh removes it from
		// the database.
		old.setReceivedTripDateTime(System.currentTimeMillis() - 3 * 60000);
		new DatabaseHelper(app).addTrip(old);
		passTime(5000);
		assertEquals(0, new DatabaseHelper(app).getTripByID(555).getTripID());

		int tripID = backend.createTrip(1, 100, 0, false, "Florida 100", -34.60, -58.37, "Corrientes 2000", "", "");
		Dialog dialog = offer(main, tripID);
		// The client cancels before the tap, so accepting only shows the server's cancellation
		// toast and stores no trip.
		backend.cancelByClient(tripID);
		dialog.findViewById(R.id.btnAcceptTrip).performClick();
		await(() -> "El viaje fue cancelado por el cliente".equals(toast()));
		assertFalse(started(CurrentTrip.class));
		assertEquals(0, Utililities.getCurrentTripID(app));
	}

	@Test
	public void resumingOpensTheTripInCourseOrTellsOfItsCancellation() throws Exception {
		MainActivity main = home();
		int tripID = backend.createTrip(1, 100, 0, false, "Florida 100", -34.60, -58.37, "Corrientes 2000", "", "");
		offer(main, tripID).findViewById(R.id.btnAcceptTrip).performClick();
		await(() -> started(CurrentTrip.class));

		// A new home screen with a trip in course goes straight to CurrentTrip.
		Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		await(() -> started(CurrentTrip.class));

		backend.cancelByClient(tripID);
		// After the client cancels, opening home shows the cancellation message and sets the
		// driver back to free (state 1), both locally and on the server, with no current trip.
		Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "El cliente canceló el viaje.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(1, Utililities.getTaxiState(app));
		assertEquals(0, Utililities.getCurrentTripID(app));
		assertEquals(1, backend.driver(1).getInt("taxiState"));
	}

	@Test
	public void aTripTheCentralEndedWhileClosedLeavesTheToggleWorking() throws Exception {
		// The trip is finished on the server while the app is closed; the resumed home clears the
		// trip id, and the toggle can again set the state to busy.
		acceptedTrip(0, "");
		backend.finishBySystem(Utililities.getCurrentTripID(app));
		MainActivity resumed = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		await(() -> Utililities.getCurrentTripID(app) == 0);
		resumed.findViewById(R.id.btn_change_state).performClick();
		await(() -> backend.driver(1).getInt("taxiState") == 4);
	}
}
