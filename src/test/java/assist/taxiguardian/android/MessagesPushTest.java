/*
 * Drives the message list, the message detail with its reply, and push handling through
 * Robolectric against the fake backend and helpers that AppTestBase provides (backend, app, await,
 * toast, text, started, startedIntent). Each test first logs in through the login screen, so the
 * backend holds an open session and the app has cached user info before any screen or push runs. A
 * push goes out as a broadcast to the app's receiver, which must start GcmIntentService. The test
 * then runs that service on the captured intent and checks what it left behind: stored counts,
 * notifications and the acks the backend received. The main looper is drained after UI actions so
 * that work they post has run before the assertions.
 */
package assist.taxiguardian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.database.DatabaseHelper;
import assist.taxiguardian.statusbarnotification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessagesPushTest extends AppTestBase {

	/**
	 * Runs ListMessages through its whole lifecycle up to visible, then drains the main looper so
	 * that work posted during creation has run before the caller reads the list.
	 */
	private ListMessages messages() {
		ListMessages screen = Robolectric.buildActivity(ListMessages.class).setup().visible().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return screen;
	}

	/**
	 * Reads the count the app keeps under "unreadMessages" in the "prefMessages" preferences. It
	 * returns 0 when nothing was stored, so a stored zero and a missing key look the same here.
	 */
	private static int unread(Context context) {
		return context.getSharedPreferences("prefMessages", 0).getInt("unreadMessages", 0);
	}

	/** The push service hands the host's intent to the app's receiver, and the service runs it. */
	private void push(String key, JSONObject payload) throws Exception {
		// The payload travels as a JSON string extra under "message" or "trip", on the push
		// receive action, with the package name as category so only this app's receiver matches.
		Intent delivered = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(key, payload.toString());
		app.sendOrderedBroadcast(delivered.addCategory(app.getPackageName()), null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// getNextStartedService removes the intent from the queue, and the assertion checks that
		// the receiver started the push service and not some other service.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// handleIntent runs onHandleIntent on the test thread, so the stored count and the
		// notifications can be checked right after this returns.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
	}

	/** Logs in, has the central send seven messages and opens the list on its first page. */
	private ListView sevenMessages() throws Exception {
		// Logs in without remembering the login, as false does in the remember-me test of
		// SessionJobsTest.
		loginThroughScreen(false);
		for (int i = 0; i < 7; i++) {
			// With the messages the account already holds after login, the mailbox now has nine:
			// Aviso 0 to 6, the unread reminder and the welcome message.
			backend.sendMessage(1, "Central", "Aviso " + i);
		}
		ListView list = (ListView) messages().findViewById(R.id.list_view_message);
		// The first page comes back from the backend asynchronously, so the test waits for seven
		// rows instead of reading the list at once.
		await(() -> list.getAdapter().getCount() >= 7);
		return list;
	}

	@Test
	public void messagesArePagedBySevenWithDateSenderAndState() throws Exception {
		ListView list = sevenMessages();
		// the driver scrolls to the end of the first page
		list.setSelection(list.getAdapter().getCount() - 1);
		await(() -> backend.calls.stream().filter("GetMessagesByUser"::equals).count() == 2 && list.getAdapter().getCount() >= 9);
		// The second page held two rows, fewer than the page size of seven. Scrolling to the end
		// again must not send a third request, and the count check below proves it.
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, backend.calls.stream().filter("GetMessagesByUser"::equals).count());
		// Newest first: the last message sent, Aviso 6, sits at position 0, and the welcome
		// message is at the bottom, at position 8.
		ListMessageDetail newest = (ListMessageDetail) list.getItemAtPosition(0);
		assertEquals("Aviso 6", newest.get_txtMessage());
		ListMessageDetail oldest = (ListMessageDetail) list.getItemAtPosition(8);
		assertEquals("Bienvenido al servicio.", oldest.get_txtMessage());
		assertEquals(2, oldest.get_msgState());
		View row = list.getAdapter().getView(8, null, list);
		assertEquals("01/12/2026 / Central", text(row, R.id.txtMessageName));
		// A message in state 2 is drawn with the open-envelope drawable, while the unread top row
		// uses ic_menu_mensajes.
		assertEquals(R.drawable.ic_message_open, shadowOf(row.findViewById(R.id.imgMessageState).getBackground()).getCreatedFromResId());
		row = list.getAdapter().getView(0, null, list);
		assertEquals(R.drawable.ic_menu_mensajes, shadowOf(row.findViewById(R.id.imgMessageState).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aRefusedPageKeepsOneLoadingRow() throws Exception {
		ListView list = sevenMessages();
		// The next page request is refused because the session has expired, and the screen shows
		// ErrorGetMessagesByUser as a toast.
		backend.expireSessions(1);
		list.setSelection(list.getAdapter().getCount() - 1);
		await(() -> app.getString(R.string.ErrorGetMessagesByUser).equals(toast()));
		// Scrolling to the end again after the refusal must not stack a second loading footer.
		// Exactly one footer row is allowed to remain.
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void openingAnUnreadMessageMarksItReadAndTheReplyGoesOut() throws Exception {
		loginThroughScreen(false);
		// Right after login one message is unread, so opening it must bring the stored count from
		// 1 to 0.
		assertEquals(1, unread(app));
		ListMessages screen = messages();
		ListView list = (ListView) screen.findViewById(R.id.list_view_message);
		await(() -> list.getAdapter().getCount() >= 2);
		// populateItems lays out the rows, so getChildAt(0) returns a view that performItemClick
		// can use.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent[] detail = new Intent[1];
		// A one-slot array lets the lambda store the intent it finds, because a lambda can only
		// capture effectively final locals.
		await(() -> (detail[0] = startedIntent(DetailMessages.class)) != null);
		assertEquals(0, unread(app));
		// isNew is true only when the opened message was unread. The detail screen uses it to
		// decide whether to offer a reply.
		assertTrue(detail[0].getBooleanExtra("isNew", false));

		DetailMessages message = Robolectric.buildActivity(DetailMessages.class, detail[0]).setup().get();
		assertEquals("Recuerde revisar la presión de los neumáticos.", text(message.getWindow().getDecorView(), R.id.txtMessageDetailBody));
		View reply = message.findViewById(R.id.img_reply_message);
		reply.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Sending with an empty field only shows MsgEmptyMessage. The dialog is fetched again
		// afterwards before typing into it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.MsgEmptyMessage), toast());
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		String words = " revisado y listo para salir";
		((EditText) dialog.findViewById(R.id.etReplyMsg)).setText("Sí, mañana!" + words + words + words);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> backend.replies.size() == 1);
		JSONObject sent = backend.replies.get(0);
		// Accents are dropped and "!" is removed: "Sí, mañana!" becomes "Si, manana". With three
		// copies of the 28-character phrase the body is 10 + 84 = 94 characters.
		String cleaned = "Si, manana" + words + words + words;
		assertEquals(cleaned, sent.getString("body"));
		// the subject is the first 75 characters and "..."
		assertEquals(cleaned.substring(0, 75) + "...", sent.getString("subject"));
		// Once the reply has gone out the reply icon is hidden, and this waits for that.
		await(() -> reply.getVisibility() == View.INVISIBLE);

		// Opening the same message again as not new must also hide the reply icon from the start.
		Intent read = new Intent(detail[0]).putExtra("isNew", false);
		assertEquals(View.INVISIBLE, Robolectric.buildActivity(DetailMessages.class, read).setup().get().findViewById(R.id.img_reply_message).getVisibility());
	}

	@Test
	public void anEmptyMailboxShowsTheEmptyRow() throws Exception {
		loginThroughScreen("55557777", "clave456", "14", false);
		// on a phone the list is laid out before the answer comes back; the row needs that
		backend.answerDelayMillis = 300;
		ListMessages screen = messages();
		ListView list = (ListView) screen.findViewById(R.id.list_view_message);
		// An empty mailbox is shown as a single TextView row carrying no_messages, not as an empty
		// adapter.
		await(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getView(0, null, list) instanceof android.widget.TextView);
		assertEquals(app.getString(R.string.no_messages), ((android.widget.TextView) list.getAdapter().getView(0, null, list)).getText().toString());
	}

	@Test
	public void aMessagePushStoresTheCountNotifiesAndHomeOffersToOpenIt() throws Exception {
		loginThroughScreen(false);
		app.setNotificatioVisible(true);
		// unreadCount and pushEventID arrive as strings. They are read back as the int 3 and the
		// long ack 55, and messageID 9 becomes the notification id.
		push("message", new JSONObject().put("logout", false).put("unreadCount", "3").put("pushEventID", "55").put("messageID", 9));
		assertEquals(3, unread(app));
		assertTrue(app.isNewMessage());
		assertTrue(backend.pushAcks.contains(55L));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(9);
		assertNotNull(shown);
		// Tapping the notification opens MainActivity and carries the message id under
		// "MessageID".
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(9, tap.getIntExtra("MessageID", 0));

		// A home screen opened while a new message is flagged asks whether to show it. Answering
		// yes starts ListMessages.
		Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Recibió un mensaje de la central. ¿Desea verlo?", String.valueOf(shadowOf(ask).getMessage()));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(started(ListMessages.class));
	}

	@Test
	public void aTripPushStoresTheOfferOrChangesTheCurrentTrip() throws Exception {
		loginThroughScreen(false);
		app.setNotificatioVisible(true);
		// A trip push whose tripStateID is 9 is stored as an offer in the local database and
		// notified under the trip id, 321, with the trip number in the text.
		JSONObject trip = new JSONObject().put("pushEventID", "56").put("tripID", 321).put("tripStateID", 9)
				.put("tripFromAddress", "Florida 100").put("tripToAddress", "Corrientes 2000").put("tripFromlat", -34.6)
				.put("tripFromlng", -58.37).put("userID", 1).put("reference", "").put("automaticMode", 0).put("observations", "");
		push("trip", trip);
		assertEquals(321, new DatabaseHelper(app).getTripByID(321).getTripID());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("NUEVO VIAJE 321", shadowOf(shadowOf(nm).getNotification(321)).getContentText());

		// put changes the same JSONObject, so this sends trip 321 again with event 57 and state 5.
		// That changes the current trip state and replaces the notification text with
		// canceled_trip.
		push("trip", trip.put("pushEventID", "57").put("tripStateID", 5));
		assertEquals(5, app.getCurrentTripStateID());
		assertEquals(app.getString(R.string.canceled_trip), shadowOf(shadowOf(nm).getNotification(321)).getContentText());
		// Both push events are acknowledged to the backend by their event id.
		assertTrue(backend.pushAcks.contains(56L) && backend.pushAcks.contains(57L));
	}

	/** Each push's wake lock is released, even when the next push comes before the first answer. */
	@Test
	public void pushesHandledBeforeTheirAnswersReleaseTheirOwnWakeLocks() throws Exception {
		loginThroughScreen(false);
		Intent[] delivered = new Intent[2];
		android.os.PowerManager.WakeLock[] locks = new android.os.PowerManager.WakeLock[2];
		// Each of the two broadcasts must take its own wake lock. The latest lock is captured
		// right after its broadcast, before the next one replaces it.
		for (int n = 0; n < 2; n++) {
			JSONObject message = new JSONObject().put("logout", false).put("unreadCount", "1").put("pushEventID", String.valueOf(60 + n)).put("messageID", 9);
			app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message.toString()).addCategory(app.getPackageName()), null);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			delivered[n] = shadowOf(app).getNextStartedService();
			locks[n] = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
			assertTrue(locks[n].isHeld());
		}
		// One service instance handles both intents back to back, so the second push starts before
		// the first push's backend answer has come back.
		GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class).create().get();
		service.onHandleIntent(delivered[0]);
		service.onHandleIntent(delivered[1]);
		await(() -> backend.pushAcks.contains(60L) && backend.pushAcks.contains(61L));
		// Each lock is released only after its own ack has gone out, even though the two pushes
		// overlapped.
		assertFalse(locks[0].isHeld());
		assertFalse(locks[1].isHeld());
	}

	@Test
	public void aLogoutPushLogsOutOnTheServerAndOpensLogin() throws Exception {
		loginThroughScreen(false);
		String session = UserInfo.getInstance(app).getSessionID();
		// A push with logout true makes the service start LogoutServices. Other services may be
		// queued first, so the loop skips them.
		push("message", new JSONObject().put("logout", true));
		Intent service = shadowOf(app).getNextStartedService();
		while (!service.getComponent().getClassName().equals(LogoutServices.class.getName())) {
			service = shadowOf(app).getNextStartedService();
		}
		// startCommand(0, 1) runs the logout service with no flags and start id 1. The test then
		// waits for the server session to close and for Login to open.
		Robolectric.buildService(LogoutServices.class, service).create().startCommand(0, 1);
		await(() -> !backend.isSessionOpen(session));
		await(() -> started(Login.class));
		assertFalse(UserInfo.isUserInfoCached(app));
	}

	@Test
	public void registrationSendsTheIDOrItsFailure() throws Exception {
		loginThroughScreen(false);
		String session = UserInfo.getInstance(app).getSessionID();
		// The handshake gets a registration id asynchronously, stores it and sends it to the
		// backend. The first await checks the stored id, the second checks the backend.
		Utililities.RegistrationIDHandShake(app, session);
		await(() -> !Utililities.getRegistrationId(app).isEmpty());
		await(() -> backend.registrationIDs.contains(Utililities.getRegistrationId(app)));

		app.getSharedPreferences(MainActivity.class.getSimpleName(), 0).edit().putInt("appVersion", 9).commit();
		// The stored id is tied to the stored appVersion. Once that version is changed to 9,
		// getRegistrationId returns an empty string.
		assertEquals("", Utililities.getRegistrationId(app));

		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, false, android.net.NetworkInfo.State.DISCONNECTED));
		// With the network reported as disconnected, the handshake fails and the backend receives
		// a failure report that contains SERVICE_NOT_AVAILABLE.
		Utililities.RegistrationIDHandShake(app, session);
		await(() -> backend.registrationFailures.size() == 1);
		assertTrue(backend.registrationFailures.get(0).contains("SERVICE_NOT_AVAILABLE"));
	}

	@Test
	public void textCleaningAndNotificationIds() {
		// RemoveAccents maps accented vowels, ñ and ç to plain ASCII letters, keeping their case.
		assertEquals("aeiounAEIOUNcC", Utililities.RemoveAccents("áéíóúñÁÉÍÓÚÑçÇ"));
		// RemoveSpecialCharacters deletes characters instead of converting them: "¡" and "#" go,
		// and so does the é of "qué", which leaves "qu".
		assertEquals("Hola, qu tal? bien.", Utililities.RemoveSpecialCharacters("¡Hola, qué tal? bien.#"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification bar = new StatusBarNotification();
		bar.showNotification(app, "TaxiGuardian", "uno", 4);
		// The second call uses the same id, 4, so it replaces "uno" with "dos". With the service
		// notification that makes 2 notifications in all.
		bar.showNotification(app, "TaxiGuardian", "dos", 4);
		bar.showNotificationService(app);
		assertEquals(2, shadowOf(nm).size());
		assertEquals("dos", shadowOf(shadowOf(nm).getNotification(4)).getContentText());
		bar.clearNotificationService(app);
		assertNull(shadowOf(nm).getNotification(-404));
		bar.clearAllNotification(app);
		// clearAllNotification removes every notification, the service one included.
		assertEquals(0, shadowOf(nm).size());
	}
}
