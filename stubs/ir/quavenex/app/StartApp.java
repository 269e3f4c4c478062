package ir.quavenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.quavenex.backend.Backend;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part, and no more: Robolectric stands in for the phone. Starts the back-end
 * replacement on 127.0.0.1, points na_prefs `server` at it, starts MainActivity and every activity
 * the app starts after it, lets it run (-Dseconds, 3 by default), then prints the texts on the
 * screen and writes target/start.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		Backend server = new Backend().start(0, System.getProperty("data", "stubs/sample-data.json"));
		RuntimeEnvironment.getApplication().getSharedPreferences("na_prefs", Context.MODE_PRIVATE).edit().putString("server", server.base()).commit();
		Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "3"));
		while (System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Intent next = shadowOf(shown).getNextStartedActivity();
			if (next != null && next.getComponent() != null) shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		View root = shown.getWindow().getDecorView();
		System.out.println("== " + shown.getClass().getSimpleName());
		print(root);
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("screenshot: target/start.png");
		server.stop();
	}

	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
