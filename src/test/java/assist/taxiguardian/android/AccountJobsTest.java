/*
 * Drives the password-recovery, new-password, profile and about screens end to end against the
 * in-process backend, typing into fields, clicking buttons and waiting on the main looper for
 * asynchronous answers. Happy paths are confirmed both on screen and in the backend's stored
 * driver record. The check tests confirm that each invalid input shows its own toast and that the
 * matching service name never appears in the backend's call log.
 */
package assist.taxiguardian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RadioButton;

import assist.taxiguardian.android.utils.Utililities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppTestBase {

	/**
	 * Builds a fresh RecoverPassword and fills its three fields without clicking anything, so each
	 * caller chooses the mode and the button.
	 */
	private RecoverPassword recover(String prefix, String mobile, String email) {
		RecoverPassword screen = Robolectric.buildActivity(RecoverPassword.class).setup().get();
		type(screen, R.id.txtPrefix_recoverPass, prefix);
		type(screen, R.id.txtMobile_recoverPass, mobile);
		type(screen, R.id.txtEmail_recoverPass, email);
		return screen;
	}

	/**
	 * The Account screen needs a logged-in driver, so this logs in through Login first without
	 * remembering the credentials.
	 */
	private Account account() throws Exception {
		loginThroughScreen(false);
		return Robolectric.buildActivity(Account.class).setup().get();
	}

	@Test
	public void recoverThenSetANewPasswordAndLogInWithIt() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.txtRecoverPassword).performClick();
		assertTrue(started(RecoverPassword.class));
		RecoverPassword screen = recover(PREFIX, MOBILE, "juan.perez@correo.example");
		screen.findViewById(R.id.btn_Validar_recoverPass).performClick();
		// Finishing marks the end of the asynchronous recover request; only then is the next
		// started intent read, and that intent is what carries the fields on to NewPassword.
		await(screen::isFinishing);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(NewPassword.class.getName(), next.getComponent().getClassName());
		// The validation code is read straight from the backend for this prefix and mobile.
		String code = backend.passwordCode(PREFIX, MOBILE);

		// NewPassword is built from the captured intent, so it receives exactly the extras
		// RecoverPassword put in it.
		NewPassword newPassword = Robolectric.buildActivity(NewPassword.class, next).setup().get();
		type(newPassword, R.id.txtValidationCode, code);
		// The password contains a non-ASCII character, so the later backend check also shows that
		// it arrives unchanged.
		type(newPassword, R.id.txtNewPassword, "nueva¿456");
		type(newPassword, R.id.txtConfirmNewPassword, "nueva¿456");
		newPassword.findViewById(R.id.btn_NewPassword).performClick();
		await(newPassword::isFinishing);
		assertEquals("nueva¿456", backend.driver(1).getString("password"));

		// Logging in with the new password shows that the change works for authentication, not
		// only in storage.
		loginThroughScreen(MOBILE, "nueva¿456", CAR, false);
		assertTrue(app.isLogged());
	}

	@Test
	public void withCodeInOneScreenAndAWrongCodeShowsTheServersMessage() throws Exception {
		recover(PREFIX, MOBILE, "juan.perez@correo.example").findViewById(R.id.btn_Validar_recoverPass).performClick();
		// The test waits until the backend has issued a code, so the code read next is not null.
		await(() -> backend.passwordCode(PREFIX, MOBILE) != null);
		String code = backend.passwordCode(PREFIX, MOBILE);

		// A second, fresh screen is used for the with-code path; clicking its radio button must
		// reveal rlWithCode.
		RecoverPassword screen = recover(PREFIX, MOBILE, "juan.perez@correo.example");
		screen.findViewById(R.id.radio_with_code).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rlWithCode).getVisibility());
		// This always types a wrong code: "000000", unless that happens to be the issued code, in
		// which case "111111".
		type(screen, R.id.txtValidationCode, "000000".equals(code) ? "111111" : "000000");
		type(screen, R.id.txtNewPassword, "otra789");
		type(screen, R.id.txtConfirmNewPassword, "otra789");
		screen.findViewById(R.id.btn_Validar_recoverPass).performClick();
		// The expected message is a literal string rather than a resource, because this error text
		// comes from the backend.
		await(() -> "El código de validación es incorrecto".equals(toast()));
		// The rejected attempt must leave the stored password at its seeded value.
		assertEquals(PASSWORD, backend.driver(1).getString("password"));

		// The same screen is reused with the right code, so the form must stay usable after a
		// rejected attempt.
		type(screen, R.id.txtValidationCode, code);
		screen.findViewById(R.id.btn_Validar_recoverPass).performClick();
		await(screen::isFinishing);
		assertEquals("otra789", backend.driver(1).getString("password"));
	}

	@Test
	public void aFailedPasswordChangeHidesTheSpinner() throws Exception {
		RecoverPassword screen = recover(PREFIX, MOBILE, "juan.perez@correo.example");
		screen.findViewById(R.id.radio_with_code).performClick();
		type(screen, R.id.txtValidationCode, "123456");
		type(screen, R.id.txtNewPassword, "otra789");
		type(screen, R.id.txtConfirmNewPassword, "otra789");
		// With the backend stopped, the request fails at the network level instead of getting an
		// error status.
		backend.stop();
		screen.findViewById(R.id.btn_Validar_recoverPass).performClick();
		// The failure path starts Validation; waiting for that start ensures the failure handling
		// has run before the spinner is checked.
		await(() -> started(Validation.class));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.pb_recoverPass).getVisibility());
		// The backend is restarted before the test ends, because the @After method calls stop on
		// it again.
		backend.start(0);
	}

	@Test
	public void aValidProfileChangeIsKeptAndOpensHome() throws Exception {
		Account screen = account();
		// The first name comes from the login response, so the form starts prefilled with "Juan".
		assertEquals("Juan", text(screen.getWindow().getDecorView(), R.id.txtNameProfile));
		type(screen, R.id.txtMobileProfile, "55559999");
		type(screen, R.id.txtNameProfile, "Juan José");
		type(screen, R.id.txtAddressProfile, "Calle Ñandú 15");
		screen.findViewById(R.id.btnUpdateProfile).performClick();
		// A valid update ends by starting MainActivity; only after that are the backend record,
		// the UserInfo singleton and the stored login checked.
		await(() -> started(MainActivity.class));
		JSONObject driver = backend.driver(1);
		assertEquals("Juan José", driver.getString("firstName"));
		assertEquals("Calle Ñandú 15", driver.getString("address"));
		assertEquals("55559999", driver.getString("mobile"));
		assertEquals("Juan José", UserInfo.getInstance(app).getFirstName());
		// The changed mobile must also replace the one kept in the stored login.
		assertEquals("55559999", Utililities.getUserLogin(app).getString("mobile"));
	}

	/** Each check, in its order, shows its message and sends nothing. */
	@Test
	public void profileChecksRunInOrder() throws Exception {
		Account screen = account();
		// Each row names a field, a bad value and the message that value must bring. The mobile
		// rows include "5555" and a 21-digit number, both expected to fail the full-number check.
		Object[][] cases = {
				{R.id.txtPrefixProfile, "", R.string.MsgEmptyPrefix}, {R.id.txtPrefixProfile, "1a", R.string.MsgInvalidPrefix},
				{R.id.txtMobileProfile, "", R.string.MsgEmptyMobile}, {R.id.txtMobileProfile, "55-1", R.string.MsgInvalidMobile},
				{R.id.txtMobileProfile, "5555", R.string.MsgInvalidFullCellPhone}, {R.id.txtMobileProfile, "555512345678901234567", R.string.MsgInvalidFullCellPhone},
				{R.id.txtNameProfile, "", R.string.MsgEmptyName}, {R.id.txtNameProfile, "Juan2", R.string.MsgInvalidName},
				{R.id.txtLastNameProfile, "", R.string.MsgEmptyLastName}, {R.id.txtLastNameProfile, "P3rez", R.string.MsgInvalidLastName},
				{R.id.txtEmailProfile, "", R.string.MsgEmptyEmail}, {R.id.txtEmailProfile, "juan@", R.string.MsgInvalidEmail},
				{R.id.txtAddressProfile, "", R.string.MsgEmptyAddress}, {R.id.txtAddressProfile, "Calle #5", R.string.MsgInvalidAddress}};
		// These values pass every check and are in the same order as ids.
		String[] good = {PREFIX, MOBILE, "Juan", "Pérez", "juan.perez@correo.example", "Av Siempre Viva 742"};
		int[] ids = {R.id.txtPrefixProfile, R.id.txtMobileProfile, R.id.txtNameProfile, R.id.txtLastNameProfile, R.id.txtEmailProfile, R.id.txtAddressProfile};
		// Clearing the call log first limits the final assertion to the clicks made in this loop.
		backend.calls.clear();
		for (Object[] c : cases) {
			for (int i = 0; i < ids.length; i++) {
				// All six fields are reset to good values before each row, so exactly one field is
				// bad on each click.
				type(screen, ids[i], good[i]);
			}
			type(screen, (Integer) c[0], (String) c[1]);
			// After the reset, toast() returns null unless this click shows a toast, so a click
			// that shows nothing fails the assertion.
			ShadowToast.reset();
			screen.findViewById(R.id.btnUpdateProfile).performClick();
			assertEquals(app.getString((Integer) c[2]), toast());
		}
		// The pause gives any request a click might have sent time to reach the backend before its
		// call log is checked.
		Thread.sleep(200);
		assertFalse(backend.calls.contains("UpdateAppTaxiUser"));
	}

	@Test
	public void passwordScreensCheckEmptyFieldsPatternAndMatch() throws Exception {
		// NewPassword is started directly with the prefix, mobile and email extras, without going
		// through RecoverPassword.
		Intent extras = new Intent(app, NewPassword.class).putExtra("prefix", PREFIX).putExtra("mobile", MOBILE).putExtra("email", "e@correo.example");
		NewPassword screen = Robolectric.buildActivity(NewPassword.class, extras).setup().get();
		// Each row is code, new password, confirmation and the expected string resource name;
		// "abcdef" and "ab1" are two different values that must fail the password pattern.
		String[][] cases = {{"", "abc123", "abc123", "MsgEmptyToken"}, {"123456", "", "abc123", "MsgEmptyNewPassword"},
				{"123456", "abc123", "", "MsgEmptyValidationNewPassword"}, {"123456", "abcdef", "abcdef", "MsgInvalidPassword"},
				{"123456", "ab1", "ab1", "MsgInvalidPassword"}, {"123456", "abc123", "abc124", "MsgPasswordNotMatch"}};
		for (String[] c : cases) {
			type(screen, R.id.txtValidationCode, c[0]);
			type(screen, R.id.txtNewPassword, c[1]);
			type(screen, R.id.txtConfirmNewPassword, c[2]);
			screen.findViewById(R.id.btn_NewPassword).performClick();
			// The resource name serves as the assertion message, and getIdentifier turns it into
			// an ID, so the rows can stay plain strings.
			assertEquals(c[3], app.getString(app.getResources().getIdentifier(c[3], "string", app.getPackageName())), toast());
		}

		// A seven-digit mobile, "5555123", is expected to fail the full-number check.
		RecoverPassword recover = recover(PREFIX, "5555123", "juan.perez@correo.example");
		recover.findViewById(R.id.btn_Validar_recoverPass).performClick();
		assertEquals(app.getString(R.string.MsgInvalidFullCellPhone), toast());
		recover = recover("", MOBILE, "x@correo.example");
		recover.findViewById(R.id.btn_Validar_recoverPass).performClick();
		assertEquals(app.getString(R.string.MsgEmptyPrefix), toast());
		recover = recover(PREFIX, MOBILE, "juan.perez");
		recover.findViewById(R.id.btn_Validar_recoverPass).performClick();
		assertEquals(app.getString(R.string.MsgInvalidEmail), toast());
		// None of these rejected inputs may send the recovery request.
		assertFalse(backend.calls.contains("RecoverTaxiClientPassword"));
	}

	@Test
	public void aboutShowsTheServersTextAndTheVersions() throws Exception {
		AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
		// The about text is filled asynchronously, so the test waits until it is non-empty before
		// reading it.
		await(() -> text(about.getWindow().getDecorView(), R.id.txtAboutAs).length() > 0);
		String shown = text(about.getWindow().getDecorView(), R.id.txtAboutAs);
		// The text is checked at its start, in its middle for the Android release, and at its end
		// for the app version label followed by "1.0".
		assertTrue(shown, shown.startsWith("TaxiGuardian"));
		assertTrue(shown, shown.contains(app.getString(R.string.text_android_version) + Build.VERSION.RELEASE));
		assertTrue(shown, shown.endsWith(app.getString(R.string.text_app_version) + "1.0"));
	}
}
