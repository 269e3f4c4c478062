package ir.quavenex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import ir.quavenex.backend.Backend;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test: the back-end replacement on 127.0.0.1, na_prefs `server` pointing at it, the app from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	Backend server;

	@Before
	public void startServer() throws Exception {
		// hkCrash's handler ends the process with System.exit: kept out of the test JVM but in NoticesTest's crash test.
		System.setProperty("na.crash.handler", "test");
		newProcess();
		// the user allows notifications when the app asks
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
		server = new Backend().start(0, null);
		prefs().edit().putString("server", server.base()).commit();
	}

	/** EntryAdHelper checks at most once per 15 s per process: a later start is a new process. */
	static void newProcess() throws Exception {
		java.lang.reflect.Field last = EntryAdHelper.class.getDeclaredField("lastCheck");
		last.setAccessible(true);
		last.setLong(null, 0);
		EntryAdHelper.showing = false;
	}

	@After
	public void stopServer() { server.stop(); }

	static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("na_prefs", Context.MODE_PRIVATE); }

	void addUser(String name, String pass) throws Exception {
		server.load(new JSONObject("{users:[{username:'" + name + "',password:'" + pass + "'}]}"));
	}

	static LoginActivity start() {
		return Ui.next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
	}

	/** Logs in through LoginActivity's own fields and button; returns the HomeActivity it opens. */
	HomeActivity login(String name, String pass) throws Exception {
		addUser(name, pass);
		LoginActivity a = start();
		Ui.type(a, "نام کاربری", name);
		Ui.type(a, "رمز عبور", pass);
		Ui.click(a, "ورود");
		Ui.waitFor(a, () -> a.isFinishing());
		return Ui.next(a, HomeActivity.class);
	}

	/** The app's protocol from another device: POST <server>api/<name>.php. */
	JSONObject post(String name, String... kv) throws Exception {
		StringBuilder sb = new StringBuilder("app=1.0");
		for (int i = 0; i + 1 < kv.length; i += 2) sb.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "api/" + name + ".php").openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) { os.write(sb.toString().getBytes("UTF-8")); }
		try (InputStream in = c.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), "UTF-8")); }
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) { return new String(in.readAllBytes(), "UTF-8"); }
	}

	static <T extends Activity> T then(Activity a, Class<T> c) {
		Ui.waitFor(a, () -> org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity() != null);
		return Ui.next(a, c);
	}
}
