/*
 * Runs as a JUnit test under Robolectric with native graphics on a 360x640 dp xhdpi screen. It
 * starts the in-process backend on the port from the port system property (0 when that is unset)
 * and hands its base URL to the app through assist.taxiguardian.urlBase. It then creates and shows
 * Login, drains the main looper, draws the decor view into target/login.png and prints every
 * visible text. The backend is stopped in finally even when a step throws.
 */
package assist.taxiguardian.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mobilesvc.MobileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric is the app's host. It starts the mobile.svc replacement, points the app
 * at it, opens the launcher (Login), renders the screen to target/login.png and prints the texts
 * it shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		MobileService backend = new MobileService("stubs/backend/seed.json");
		backend.start(Integer.getInteger("port", 0));
		try {
			// The property is set before Login is built, because it is how the app is pointed at
			// this backend.
			System.setProperty("assist.taxiguardian.urlBase", backend.baseUrl());
			System.out.println("Backend: " + backend.baseUrl());

			Login login = Robolectric.buildActivity(Login.class).setup().visible().get();
			// Idling the main looper runs pending posted work, so the drawing reflects the screen
			// after layout.
			shadowOf(Looper.getMainLooper()).idle();
			View root = login.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; a zero width or height would make
			// createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/login.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality value 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: " + png.getAbsolutePath());
			printTexts(root);
		} finally {
			backend.stop();
		}
	}

	/**
	 * Depth-first walk that skips a non-visible view together with its whole subtree. A TextView
	 * prints its text, or its hint in brackets when the text is empty, or nothing when both are
	 * empty; for example, an empty field with hint "Mobile" prints "[Mobile]". Buttons and
	 * EditTexts are TextViews, so labels and field hints are printed too.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() != null ? "[" + text.getHint() + "]" : "";
			if (!shown.isEmpty()) {
				System.out.println("  " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
