/*
 * Checks the server for new ads once per start and posts each one as a notification, then stops
 * the service. onStartCommand first shows a low-importance foreground notification. It then runs
 * hkCheckAds on a worker thread and calls stopSelf(startId) when that finishes. hkCheckAds sends
 * the saved ads_after cursor and token from na_prefs to api/ads.php under hkBase, and moves the
 * cursor up to the largest id it saw. A per-ad adshown_<id> flag keeps any ad from being notified
 * twice. hkBuild creates the channel on API 26 and later, and adds a tap action that opens the
 * ad's link when one is given.
 */
package ir.quavenex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

// سرویس پس‌زمینهٔ تبلیغات: تبلیغ‌های تازه (id بزرگ‌تر از ads_after) را از سرور می‌گیرد،
// هر کدام را یک‌بار به‌صورت نوتیف نشان می‌دهد، بزرگ‌ترین id را ذخیره می‌کند و خودش را می‌بندد.
public class AdsBgService extends Service {
	
	/**
	 * Used when the saved server value is shorter than 8 characters, which includes the case where
	 * no value is saved.
	 */
	final String HK_DEFAULT_BASE = "https://app-host.example/files/";
	
	@Override
	public IBinder onBind(Intent intent) { return null; }
	
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Any failure here is swallowed so that the ad check still runs. The empty link gives this
		// notification no tap action.
		try { startForeground(44001, hkBuild("na_bg", "NA Server", "بررسی تبلیغ‌های تازه…", "").build()); } catch (Throwable __e) {}
		// Network I/O runs off the main thread. Every Throwable is caught so that
		// stopSelf(startId) is always reached.
		new Thread(new Runnable() { public void run() {
			try { hkCheckAds(); } catch (Throwable __e) {}
			stopSelf(startId);
		}}).start();
		// The system does not recreate the service after killing it. A new check happens only on
		// the next start.
		return START_NOT_STICKY;
	}
	
	SharedPreferences hkPrefs() { return getSharedPreferences("na_prefs", MODE_PRIVATE); }
	
	String hkBase() {
		// Trailing slashes are collapsed to exactly one, so a saved value ending in two slashes
		// ends in one slash after this step.
		String s = hkPrefs().getString("server", ""); return s.length() < 8 ? HK_DEFAULT_BASE : s.replaceAll("/+$", "") + "/";
	}
	
	void hkCheckAds() throws Exception {
		// A cursor of 0 lets every ad with a positive id through.
		int afterId = hkPrefs().getInt("ads_after", 0);
		String tok = hkPrefs().getString("token", "");
		StringBuilder sb = new StringBuilder();
		// The token is sent only when one is stored, and it is URL-encoded. The body looks like
		// "token=abc&after_id=12", or just "after_id=0" without a token.
		if (tok.length() > 0) sb.append("token=").append(URLEncoder.encode(tok, "UTF-8")).append('&');
		sb.append("after_id=").append(afterId);
		HttpURLConnection c = (HttpURLConnection) new URL(hkBase() + "api/ads.php").openConnection();
		c.setConnectTimeout(15000); c.setReadTimeout(20000);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream os = c.getOutputStream(); os.write(sb.toString().getBytes("UTF-8")); os.close();
		// Error statuses are still read, so the server's JSON error body is parsed. A body that is
		// not JSON makes JSONObject throw, and the caller swallows that.
		BufferedReader br = new BufferedReader(new InputStreamReader(c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream(), "UTF-8"));
		StringBuilder resp = new StringBuilder();
		String line; while ((line = br.readLine()) != null) resp.append(line).append('\n');
		br.close(); c.disconnect();
		JSONObject j = new JSONObject(resp.toString().trim());
		// A response with ok false, or one with no ads array, ends the check without moving the
		// cursor.
		JSONArray arr = j.optBoolean("ok", false) ? j.optJSONArray("ads") : null;
		if (arr == null) return;
		// Starting from afterId means the saved cursor can only grow.
		int maxSeen = afterId;
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		for (int i = 0; i < arr.length(); i++) {
			JSONObject a = arr.optJSONObject(i);
			if (a == null) continue;
			int aid = a.optInt("id", 0);
			// With the default cursor of 0, entries without an id (read as 0) are skipped as well.
			if (aid <= afterId) continue;
			// The cursor advances even for ads skipped just below because they were already shown.
			if (aid > maxSeen) maxSeen = aid;
			String key = "adshown_" + aid;
			if (hkPrefs().getBoolean(key, false)) continue;
			// The flag is committed before the notification is posted. If notify throws, this ad
			// will not be retried on a later run.
			hkPrefs().edit().putBoolean(key, true).commit();
			// Each ad gets its own notification slot, so ad 7 posts as id 50007 and does not
			// replace ad 8.
			nm.notify(50000 + aid, hkBuild("na_server_alerts", a.optString("title", "تبلیغ"), a.optString("text", ""), a.optString("link", "")).build());
		}
		// The cursor is written once, after the loop. If the loop fails midway, the adshown flags
		// still stop repeats.
		if (maxSeen > afterId) hkPrefs().edit().putInt("ads_after", maxSeen).commit();
	}
	
	Notification.Builder hkBuild(String channel, String title, String text, String link) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder b;
		if (Build.VERSION.SDK_INT >= 26) {
			// Only "na_bg" gets minimum importance. Every other channel is created with high
			// importance.
			boolean bg = "na_bg".equals(channel);
			nm.createNotificationChannel(new NotificationChannel(channel, bg ? "سرویس پس‌زمینه" : "اعلان NA Server", bg ? NotificationManager.IMPORTANCE_MIN : NotificationManager.IMPORTANCE_HIGH));
			b = new Notification.Builder(this, channel);
		} else b = new Notification.Builder(this);
		// The drawable is looked up by name at runtime. A return of 0 means no such drawable
		// exists, and the app icon is used instead.
		int icon = getResources().getIdentifier("ic_notify", "drawable", getPackageName());
		if (icon == 0) icon = getApplicationInfo().icon;
		b.setSmallIcon(icon).setContentTitle(title).setContentText(text).setAutoCancel(true);
		// A null or whitespace-only link adds no tap action. The link is trimmed before it is
		// parsed.
		if (link != null && link.trim().length() > 0) {
			Intent li = new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim()));
			li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			int flags = (Build.VERSION.SDK_INT >= 23) ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;
			// The request code is the low 16 bits of the current time, so it lies in the range 0
			// to 65535. For example, a time ending in hex 1A2B3 gives 0xA2B3.
			b.setContentIntent(PendingIntent.getActivity(getApplicationContext(), (int) (System.currentTimeMillis() & 0xFFFF), li, flags));
		}
		return b;
	}
	
}
