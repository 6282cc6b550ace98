/*
 * Robolectric tests of the launcher Login activity: that its input fields exist, that the seeded
 * driver's details open MainActivity with his name and email, and that a wrong password shows the
 * server's message and keeps the screen open. The credentials PREFIX, MOBILE, PASSWORD and CAR,
 * and the type, text, toast and await helpers, come from AppTestBase.
 */
package assist.taxiguardian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

	@Test
	public void launcherShowsTheLoginFields() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		for (int id : new int[]{R.id.txtPrefix, R.id.txtMobile, R.id.txtPassword, R.id.txtCarID, R.id.chkRemember, R.id.btnLogin, R.id.txtRecoverPassword}) {
			assertNotNull(login.findViewById(id));
		}
	}

	@Test
	public void seededDriverLogsInAndTheHomeScreenShowsHisName() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.txtPrefix, PREFIX);
		type(login, R.id.txtMobile, MOBILE);
		type(login, R.id.txtPassword, PASSWORD);
		type(login, R.id.txtCarID, CAR);
		login.findViewById(R.id.btnLogin).performClick();
		// Login finishes itself only after the server accepts the credentials, so the test waits
		// for that before reading the next activity.
		await(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(app.isLogged());

		// Opens MainActivity from the intent Login started, as the system would.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals("Juan Pérez", text(main.getWindow().getDecorView(), R.id.txtUser));
		assertEquals("juan.perez@correo.example", text(main.getWindow().getDecorView(), R.id.txtEmail));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.txtPrefix, PREFIX);
		type(login, R.id.txtMobile, MOBILE);
		type(login, R.id.txtPassword, "otra123");
		type(login, R.id.txtCarID, CAR);
		login.findViewById(R.id.btnLogin).performClick();
		// The server's answer arrives in the background, so the test waits for a toast and then
		// checks that Login is still open.
		await(() -> toast() != null);
		assertEquals("Los datos de ingreso son incorrectos", toast());
		assertTrue(!login.isFinishing());
	}
}
