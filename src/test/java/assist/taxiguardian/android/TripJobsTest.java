/*
 * Follows an accepted trip, id 1000, through the pickup screen (CurrentTrip), the cancel screen
 * (CancelTrip) and the finish screen (FinishTrip), then checks the trip and taxi state on both the
 * backend and the app. AppTestBase's acceptedTrip sets up the trip, and companyID chooses the
 * payment: 0 shows cash, 1 an account trip. passTime moves the clock forward so the screens'
 * periodic work runs. TripStateService polls the backend and pushes the central's endings to
 * whichever trip screen is open.
 */
package assist.taxiguardian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import assist.taxiguardian.android.utils.Utililities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class TripJobsTest extends AppTestBase {
	/**
	 * One tracking period in milliseconds. Each passTime by this amount lets the trip screens'
	 * periodic check run once.
	 */
	private static final int INTERVAL_TRACKING = 15000;

	private static Location at(double lat, double lng) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lng);
		return location;
	}

	/**
	 * The driver is placed about 2 km from the pickup (0.01° of latitude and 0.02° of longitude
	 * away) before the screen opens, so arrival is not detected at once.
	 */
	private CurrentTrip pickup(int companyID, String observations) throws Exception {
		Intent intent = acceptedTrip(companyID, observations);
		UserInfo.getInstance(app).setCurrentLocation(at(-34.6100, -58.3900));
		return Robolectric.buildActivity(CurrentTrip.class, intent).setup().get();
	}

	private static String dialogMessage() {
		// Returns the message of the newest alert dialog as plain text.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static void press(int button) {
		// Clicks a button on the newest alert dialog, then drains the looper so the click's work
		// has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private int currentTrip() {
		// Reads the current trip id the app has stored. It is 0 when no trip is open.
		return Utililities.getCurrentTripID(app);
	}

	@Test
	public void pickupShowsTheTripPaymentClientAssistanceAndFollowMe() throws Exception {
		CurrentTrip trip = pickup(1, "Con mascota;Dos valijas");
		View root = trip.getWindow().getDecorView();
		assertEquals("Florida 100", text(root, R.id.txtStartDir));
		assertEquals("Corrientes 2000", text(root, R.id.txtEndDir));
		// The payment method and client name come from the backend asynchronously. The client
		// photo may take up to 30 seconds.
		await(() -> "Empresa Andina".equals(text(root, R.id.txtPaymentMethod)) && "María Gómez".equals(text(root, R.id.txtClientName)));
		await(() -> ((ImageView) root.findViewById(R.id.imgClient)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable, 30000);
		// The map camera is centred on the pickup point.
		assertEquals(-34.6, ((com.google.android.gms.maps.SupportMapFragment) trip.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getCameraPosition().target.latitude, 1e-4);

		root.findViewById(R.id.btnObservations).performClick();
		// Observations separated by ";" are shown one per line, with a trailing newline.
		assertEquals("Con mascota\nDos valijas\n", dialogMessage());

		root.findViewById(R.id.imgBtnAssistTrip).performClick();
		Dialog assist = ShadowDialog.getLatestDialog();
		ListView list = assist.findViewById(R.id.OptionList);
		// The assistance dialog lists four alerts. The second one answers with the theft toast.
		assertEquals(4, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		assertEquals("Rueda pinchada", text(list.getChildAt(0), R.id.txtAlertName));
		shadowOf(list).performItemClick(1);
		assertEquals(app.getString(R.string.MsgTheft), toast());

		root.findViewById(R.id.imgBtnGeolocTrip).performClick();
		// Follow-me turns on both the backend's follower flag and the app's geoloc flag, and the
		// button gets a colour filter. A second click turns both flags off.
		await(() -> backend.driver(1).optBoolean("follower") && app.getIsGeoloc());
		assertNotNull(((ImageView) root.findViewById(R.id.imgBtnGeolocTrip)).getColorFilter());
		root.findViewById(R.id.imgBtnGeolocTrip).performClick();
		await(() -> !backend.driver(1).optBoolean("follower") && !app.getIsGeoloc());
	}

	@Test
	public void arrivalIsSentOnceAndStartOpensTheFinishScreen() throws Exception {
		CurrentTrip trip = pickup(0, "");
		View root = trip.getWindow().getDecorView();
		await(() -> "Efectivo".equals(text(root, R.id.txtPaymentMethod)));
		passTime(INTERVAL_TRACKING);
		// Still about 2 km away, so one tracking tick must not report arrival.
		assertFalse(backend.calls.contains("InPlaceOnTrip"));

		// The new position is about 38 m from the pickup (33 m north-south and 18 m east-west),
		// close enough to count as arrival on the next tick.
		UserInfo.getInstance(app).setCurrentLocation(at(-34.6003, -58.3702));
		passTime(INTERVAL_TRACKING);
		await(() -> app.getString(R.string.in_place).equals(toast()));
		assertTrue(backend.trip(backend.trip(1000).getInt("tripID")).getBoolean("inPlace"));
		passTime(INTERVAL_TRACKING);
		// A further tick must not report arrival again: InPlaceOnTrip is sent once.
		assertEquals(1, backend.calls.stream().filter("InPlaceOnTrip"::equals).count());

		root.findViewById(R.id.btnStartTrip).performClick();
		Intent[] finish = new Intent[1];
		await(() -> (finish[0] = startedIntent(FinishTrip.class)) != null);
		assertEquals(1000, finish[0].getIntExtra("tripID", 0));
		assertEquals(3, backend.trip(1000).getInt("tripStateID"));
		assertEquals(2, Utililities.getTaxiState(app));
		// Starting the trip sets it to state 3, sets the taxi state to 2, opens FinishTrip with
		// the trip id and closes the pickup screen.
		assertTrue(trip.isFinishing());
	}

	@Test
	public void startingBeforeArrivalAsksThenPostsThePickupAsThePosition() throws Exception {
		CurrentTrip trip = pickup(0, "");
		trip.findViewById(R.id.btnStartTrip).performClick();
		// Starting while still away asks first.
		assertEquals(app.getString(R.string.MsgStartTripAnyway), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		await(() -> startedIntent(FinishTrip.class) != null);
		// Once confirmed, the last position sent to the backend is the pickup point (-34.6), not
		// the driver's real position.
		assertEquals(-34.6, backend.positions.get(backend.positions.size() - 1).getDouble("lat"), 1e-4);
		assertEquals(3, backend.trip(1000).getInt("tripStateID"));
	}

	@Test
	public void cancellingNeedsAReasonStoresItAndFreesTheTaxi() throws Exception {
		ActivityController<CurrentTrip> controller = Robolectric.buildActivity(CurrentTrip.class, acceptedTrip(0, ""));
		CurrentTrip trip = controller.setup().get();
		trip.findViewById(R.id.btnCancelTrip2).performClick();
		// Cancel opens CancelTrip for a result and passes the trip id.
		Intent cancelIntent = startedIntent(CancelTrip.class);
		assertEquals(1000, cancelIntent.getIntExtra("tripID", 0));

		CancelTrip cancel = Robolectric.buildActivity(CancelTrip.class, cancelIntent).setup().get();
		cancel.findViewById(R.id.btnCancelOptionTrip).performClick();
		// The checks come in order: first an option must be chosen, and radio4 then needs a reason
		// typed in.
		assertEquals(app.getString(R.string.must_select_option), toast());
		cancel.findViewById(R.id.radio4).performClick();
		cancel.findViewById(R.id.btnCancelOptionTrip).performClick();
		assertEquals(app.getString(R.string.must_enter_cancel_reason), toast());
		type(cancel, R.id.txtCancelReason, "Calle cortada");
		cancel.findViewById(R.id.btnCancelOptionTrip).performClick();
		await(cancel::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(cancel).getResultCode());
		assertEquals("Calle cortada", backend.trip(1000).getString("cancelReason"));
		assertEquals(5, backend.trip(1000).getInt("tripStateID"));
		assertEquals(1, Utililities.getTaxiState(app));
		// A cancel that succeeds returns RESULT_OK, stores the reason, sets the trip to state 5,
		// frees the taxi (state 1) and clears the current trip.
		assertEquals(0, currentTrip());

		// Delivering that result to the pickup screen closes it and clears the trip from UserInfo
		// as well.
		shadowOf(trip).receiveResult(shadowOf(trip).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertTrue(trip.isFinishing());
		assertEquals(0, UserInfo.getInstance(app).getTripID());

		CancelTrip no = Robolectric.buildActivity(CancelTrip.class, cancelIntent).setup().get();
		no.findViewById(R.id.btnNoCancelTaxi).performClick();
		// Choosing not to cancel returns RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(no).getResultCode());
	}

	@Test
	public void aRefusedCancelKeepsTheScreenToTryAgain() throws Exception {
		acceptedTrip(0, "");
		// The client has already cancelled, so the backend refuses the driver's cancel. The screen
		// stays open with its button enabled so the driver can try again.
		backend.cancelByClient(1000);
		CancelTrip cancel = Robolectric.buildActivity(CancelTrip.class, new Intent(app, CancelTrip.class).putExtra("tripID", 1000)).setup().get();
		cancel.findViewById(R.id.radio1).performClick();
		cancel.findViewById(R.id.btnCancelOptionTrip).performClick();
		await(() -> app.getString(R.string.ErrorCancelTrip).equals(toast()));
		assertFalse(cancel.isFinishing());
		assertTrue(cancel.findViewById(R.id.btnCancelOptionTrip).isEnabled());
	}

	/** Starts the trip through the pickup screen and returns the finish screen. */
	private FinishTrip finishScreen(int companyID) throws Exception {
		CurrentTrip trip = pickup(companyID, "");
		// The driver is still away from the pickup, so the start needs the confirmation pressed
		// next.
		trip.findViewById(R.id.btnStartTrip).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		Intent[] finish = new Intent[1];
		await(() -> (finish[0] = startedIntent(FinishTrip.class)) != null);
		return Robolectric.buildActivity(FinishTrip.class, finish[0]).setup().get();
	}

	private Dialog amountDialog(FinishTrip finish) throws Exception {
		finish.findViewById(R.id.btnFinishTrip).performClick();
		// The amount dialog opens only after an asynchronous fetch. The test waits for a dialog
		// that holds the accept button.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnAcceptPayment) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void finishingAnAccountTripNeedsTheVoucherAndSendsTheAmount() throws Exception {
		FinishTrip finish = finishScreen(1);
		Dialog dialog = amountDialog(finish);
		View root = dialog.getWindow().getDecorView();
		assertEquals("AC-001", text(root, R.id.textAccountCode));
		// For an account trip the voucher row is shown with the account code, and the voucher is
		// checked before the amount.
		assertEquals(View.VISIBLE, root.findViewById(R.id.rlVoucher).getVisibility());
		dialog.findViewById(R.id.btnAcceptPayment).performClick();
		assertEquals(app.getString(R.string.MsgEmptyVoucher), toast());
		((android.widget.EditText) dialog.findViewById(R.id.txtPaymentVoucher)).setText("V-9");
		dialog.findViewById(R.id.btnAcceptPayment).performClick();
		assertEquals(app.getString(R.string.MsgEmptyAmount), toast());
		((android.widget.EditText) dialog.findViewById(R.id.txtPaymentAmount1)).setText("45");
		((android.widget.EditText) dialog.findViewById(R.id.txtPaymentAmount2)).setText("5");
		dialog.findViewById(R.id.btnAcceptPayment).performClick();
		await(finish::isFinishing, 30000);
		// The two fields are joined with a comma and the decimal part is kept as typed: "45" and
		// "5" give "45,5". The trip then goes to state 4 and the taxi is freed.
		assertEquals("45,5", backend.trip(1000).getString("amount"));
		assertEquals("V-9", backend.trip(1000).getString("voucher"));
		assertEquals(4, backend.trip(1000).getInt("tripStateID"));
		assertEquals(1, Utililities.getTaxiState(app));
		assertEquals(0, currentTrip());
	}

	/** A refused trip fetch, and a revalidation that is refused, give the finish button back. */
	@Test
	public void aRefusedTripFetchLetsTheDriverTryAgain() throws Exception {
		FinishTrip known = finishScreen(0);
		// A second finish screen for trip 999, which the backend does not know, so fetching the
		// trip fails.
		FinishTrip finish = Robolectric.buildActivity(FinishTrip.class, new Intent(known.getIntent()).putExtra("tripID", 999)).setup().get();
		View button = finish.findViewById(R.id.btnFinishTrip);
		button.performClick();
		await(() -> app.getString(R.string.ErrorFinishTrip).equals(toast()));
		assertTrue(button.isEnabled());
		// After the failure the button is enabled again and the progress bar is hidden.
		assertEquals(View.INVISIBLE, finish.findViewById(R.id.pbFinishTrip).getVisibility());

		// Toasts are reset so the earlier ErrorFinishTrip cannot satisfy the next await.
		ShadowToast.reset();
		backend.expireSessions(1);
		// The session is expired and the stored password changed, so the revalidation is refused
		// and the finish button comes back.
		UserInfo.storeUserLogin(app, PREFIX, MOBILE, "cambiada1", CAR, false);
		known.findViewById(R.id.btnFinishTrip).performClick();
		await(() -> backend.calls.contains("SessionExpiredValidation") && app.getString(R.string.ErrorFinishTrip).equals(toast()));
		assertTrue(known.findViewById(R.id.btnFinishTrip).isEnabled());
	}

	@Test
	public void aCashTripWithoutDecimalsIsSentAsWholeAmount() throws Exception {
		FinishTrip finish = finishScreen(0);
		Dialog dialog = amountDialog(finish);
		assertEquals(View.GONE, dialog.findViewById(R.id.rlVoucher).getVisibility());
		((android.widget.EditText) dialog.findViewById(R.id.txtPaymentAmount1)).setText("45");
		dialog.findViewById(R.id.btnAcceptPayment).performClick();
		await(finish::isFinishing, 30000);
		// With the decimal field left empty, the amount is sent with ",00": "45" becomes "45,00".
		assertEquals("45,00", backend.trip(1000).getString("amount"));
	}

	@Test
	public void theCentralsEndingsReachTheOpenTripScreenOnce() throws Exception {
		CurrentTrip trip = pickup(0, "");
		backend.cancelByClient(1000);
		// TripStateService picks up the client's cancel and stores state 5 for the current trip.
		Robolectric.buildService(TripStateService.class).create().startCommand(0, 1);
		await(() -> app.getCurrentTripStateID() == 5);
		passTime(INTERVAL_TRACKING);
		// The next tick shows MsgCanceledTrip. A further tick must leave that same dialog as the
		// newest, not open a second one.
		assertEquals(app.getString(R.string.MsgCanceledTrip), dialogMessage());
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		passTime(INTERVAL_TRACKING);
		assertTrue(first == ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, currentTrip());
		// Confirming closes the pickup screen with the taxi free.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(trip.isFinishing());
		assertEquals(1, Utililities.getTaxiState(app));
	}

	@Test
	public void systemFinishedAndTakenBackTripsEndTheFinishScreen() throws Exception {
		FinishTrip finish = finishScreen(0);
		backend.finishBySystem(1000);
		Robolectric.buildService(TripStateService.class).create().startCommand(0, 1);
		// The system finish arrives as state 6 and is shown on the finish screen with
		// MsgCanceledBySystem, only once.
		await(() -> app.getCurrentTripStateID() == 6);
		passTime(INTERVAL_TRACKING);
		assertEquals(app.getString(R.string.MsgCanceledBySystem), dialogMessage());
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		passTime(INTERVAL_TRACKING);
		assertTrue(first == ShadowAlertDialog.getLatestAlertDialog());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(finish.isFinishing());
		assertEquals(1, Utililities.getTaxiState(app));
		assertEquals(0, UserInfo.getInstance(app).getTripID());
	}

	@Test
	public void startAnsweredWithTheTakeBackTextShowsTheOperatorNotice() throws Exception {
		CurrentTrip trip = pickup(0, "");
		backend.takeBack(1000);
		trip.findViewById(R.id.btnStartTrip).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// When the trip has been taken back, starting it is answered with MsgTakenByOperator.
		// Confirming that notice closes the screen, clears the current trip and frees the taxi.
		await(() -> app.getString(R.string.MsgTakenByOperator).equals(dialogMessage()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(trip.isFinishing());
		assertEquals(0, currentTrip());
		assertEquals(1, Utililities.getTaxiState(app));
	}
}
