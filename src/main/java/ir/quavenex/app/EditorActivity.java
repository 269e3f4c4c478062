/*
 * Runs a screen that creates or edits one JSON or HTML file stored on a remote server, filling the
 * layout's single container entirely from code. onCreate installs a process-wide crash handler,
 * colours the system bars, builds the editor from the intent extras (mode, name, type, path) and
 * then animates it in. Every server call goes through hkApi, which posts form fields plus the
 * session token and a device descriptor on a background thread and hands the parsed JSON back on
 * the UI thread, or signs out on an auth error. Shared preferences hold the session, a guest id,
 * per-file passwords keyed "fpass_" plus the name, and read markers for tickets, notifications and
 * ads. Around the editor sit helpers for styled widgets, dialogs, toasts, a busy overlay, support
 * tickets, sessions, system notifications and update prompts.
 */
package ir.quavenex.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity serves both creating and editing a file; edMode decides which fields, tools and
 * server actions are used, and every other piece of UI is built by the hk* helpers below.
 */
public class EditorActivity extends AppCompatActivity {
	
	/**
	 * Root container from the inflated layout; _buildUi empties it and adds the whole editor
	 * column, so nothing from the XML beyond this view is used.
	 */
	private LinearLayout linear1;
	
	// ───── brand colors and endpoints (UI is drawn in code) ─────
	final String HK_DEFAULT_BASE = "https://files-host.example/servers/";
	final String HK_ADMIN_URL = "https://files-host.example/servers/admin/";
	final int HK_BG = 0xFF0D0D12, HK_CARD = 0xFF16161D, HK_CARD2 = 0xFF1D1D27;
	final int HK_LINE = 0xFF2A2A36, HK_TEXT = 0xFFF4F4F8, HK_MUTED = 0xFF8E8E9A;
	final int HK_A1 = 0xFFFF5E3A, HK_A2 = 0xFFD6285A;
	final int HK_OK = 0xFF35D07F, HK_BAD = 0xFFFF5468, HK_WARN = 0xFFFFB020;
	/**
	 * Font cache pair: hkFontTried makes the asset load happen at most once, so a missing font
	 * file is not retried on every text view and hkFontCache stays null.
	 */
	Typeface hkFontCache; boolean hkFontTried = false;
	
	/**
	 * Runs the setup strictly in order: the layout must be inflated before initialize can find
	 * linear1, and linear1 must exist before initializeLogic builds into it.
	 */
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.editor);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		
		linear1 = findViewById(R.id.linear1);
	}
	
	/**
	 * hkCrash goes first so a failure while building the UI is already caught by the restart
	 * handler; _playIntro comes last because it animates edBar and edBody, which only exist after
	 * _buildUi.
	 */
	private void initializeLogic() {
		hkCrash();
		hkSystemBars();
		_buildUi();
		_playIntro();
	}
	
	public void _kit() {
	}
	
	/**
	 * Converts dp to pixels with rounding to nearest: 10dp at density 2.75 gives 27.5 + 0.5 = 28
	 * px after the int cast truncates.
	 */
	int hkDp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
	/**
	 * Every preference read or write goes through here, so the one-time move from the older file
	 * is checked on each call; once copied, the older file is cleared and later calls find nothing
	 * to move. Any failure is swallowed and the current file is returned unchanged.
	 */
	SharedPreferences hkPrefs() {
		SharedPreferences p = getSharedPreferences("na_prefs", MODE_PRIVATE);
		try {
			// copy the session over from the older preferences file when this one has none
			if (!p.contains("token") && !p.contains("user")) {
				SharedPreferences o = getSharedPreferences("hell_prefs", MODE_PRIVATE);
				if (o.contains("token") || o.contains("user")) {
					// commit writes synchronously, so the copied session is already readable when
					// this method returns the preferences to its caller.
					p.edit().putString("token", o.getString("token", "")).putString("user", o.getString("user", "")).putString("pass", o.getString("pass", "")).putString("session_ip", o.getString("session_ip", "")).commit();
					o.edit().clear().commit();
				}
			}
		} catch (Throwable ignore) { }
		return p;
	}
	/**
	 * Saved server addresses shorter than 8 characters fall back to the default base; otherwise
	 * trailing slashes are collapsed to exactly one, so "abc/def//" becomes "abc/def/" and
	 * "api/..." can be appended directly.
	 */
	String hkBase() { String s = hkPrefs().getString("server", ""); return s.length() < 8 ? HK_DEFAULT_BASE : s.replaceAll("/+$", "") + "/"; }
	String hkToken() { return hkPrefs().getString("token", ""); }
	
	/**
	 * Derives a stable guest tag from the platform ANDROID_ID: SHA-256 over a fixed prefix plus
	 * the id, keeping the first 16 bytes as lowercase hex behind a "d". Returns "" whenever no
	 * usable id exists so hkGuestId can fall back.
	 */
	String hkDeviceGuestId() {
		try {
			String aid = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			// Null, shorter than 8 characters, or equal to one specific fixed value all count as
			// unusable and yield "".
			if (aid == null || aid.length() < 8 || "9774d56d682e549c".equals(aid)) return "";
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
			byte[] h = md.digest(("na-server:" + aid).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder("d");
			// 16 bytes at two hex digits each gives 32 characters, so a valid tag is always 33
			// characters long including the leading "d".
			for (int i = 0; i < 16; i++) sb.append(String.format(java.util.Locale.US, "%02x", h[i] & 0xFF));
			return sb.toString();
		} catch (Throwable e) { return ""; }
	}
	/**
	 * Prefers the device-derived tag; otherwise reuses a stored random tag, creating and
	 * persisting one the first time, so the same guest id is sent to the ticket endpoints across
	 * launches.
	 */
	String hkGuestId() {
		String tag = hkDeviceGuestId();
		if (tag.length() > 0) return tag;
		tag = hkPrefs().getString("guest_id", "");
		if (tag.length() < 8) {
			tag = java.util.UUID.randomUUID().toString().replace("-", "");
			// A dashless UUID is 32 hex characters, so this cut only matters if the format ever
			// differs; stored tags of fewer than 8 characters are treated as absent and
			// regenerated.
			if (tag.length() > 32) tag = tag.substring(0, 32);
			hkPrefs().edit().putString("guest_id", tag).commit();
		}
		return tag;
	}
	/**
	 * Asks the server for this guest's tickets and shows the local unread-reply count on the
	 * badge; failures or a zero count hide the badge instead of showing 0.
	 */
	void hkRefreshChatBadge(final TextView badge) {
		if (badge == null) return;
		try {
			hkApi("tickets", new String[]{"guest_id", hkGuestId()}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
				try {
					int unread = 0;
					if (ok && j != null) unread = hkCountUnreadTickets(j.optJSONArray("tickets"));
					// Counts above nine collapse to "9+": 12 unread shows "9+", 3 shows "3".
					if (unread > 0) { badge.setText(unread > 9 ? "9+" : String.valueOf(unread)); badge.setVisibility(View.VISIBLE); }
					else badge.setVisibility(View.GONE);
				} catch (Throwable tt) { }
			}});
		} catch (Throwable e) { }
	}
	String hkUser() { return hkPrefs().getString("user", ""); }
	/**
	 * A ticket counts as unread only when it has at least one admin message with a non-zero time
	 * and the newest such time is later than the time stored by hkTicketMarkRead for this ticket
	 * id; a ticket never opened has stored time 0.
	 */
	boolean hkTicketIsUnread(JSONObject t) {
		if (t == null) return false;
		int id = t.optInt("id");
		long seen = hkPrefs().getLong("tseen_" + id, 0L);
		int seenN = hkPrefs().getInt("tseen_n_" + id, -1);
		JSONArray mm = t.optJSONArray("msgs");
		int an = 0; long at = 0;
		// Only messages whose "by" is "admin" are counted; an tracks how many and at keeps the
		// largest "time" seen.
		if (mm != null) for (int i = 0; i < mm.length(); i++) { JSONObject m = mm.optJSONObject(i); if (m == null || !"admin".equals(m.optString("by"))) continue; an++; long tt = m.optLong("time"); if (tt > at) at = tt; }
		if (an == 0) return false;
		if (at == 0) return false;
		return at > seen;
	}
	/**
	 * Refreshes the badge now and re-arms itself every 6 seconds on the main looper; the chain
	 * ends once the activity is finishing.
	 */
	void hkStartTicketBadgePoll(final TextView badge) {
		if (badge == null) return;
		try {
			hkRefreshChatBadge(badge);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
				try { if (!isFinishing()) { hkRefreshChatBadge(badge); hkStartTicketBadgePoll(badge); } } catch (Throwable t) { }
			}}, 6000);
		} catch (Throwable e) { }
	}
	/**
	 * Records, per ticket id, the newest admin message time and the number of admin messages at
	 * the moment the chat is opened; ids of zero or below are ignored because they cannot key a
	 * preference reliably.
	 */
	void hkTicketMarkRead(JSONObject t) {
		if (t == null) return;
		try {
			int id = t.optInt("id");
			if (id <= 0) return;
			JSONArray mm = t.optJSONArray("msgs");
			int an = 0; long at = 0;
			if (mm != null) for (int i = 0; i < mm.length(); i++) { JSONObject m = mm.optJSONObject(i); if (m == null || !"admin".equals(m.optString("by"))) continue; an++; long tt = m.optLong("time"); if (tt > at) at = tt; }
			long now = System.currentTimeMillis() / 1000L;
			// The stored seen time is the later of the newest admin message time and the current
			// time in seconds, so with no admin messages it becomes now.
			if (at <= 0) at = now;
			if (at < now) at = now;
			SharedPreferences.Editor e = hkPrefs().edit();
			e.putLong("tseen_" + id, at);
			e.putInt("tseen_n_" + id, an);
			e.commit();
		} catch (Throwable e2) { }
	}
	/**
	 * Counts admin messages newer than the stored seen time, but only reports them when the ticket
	 * was never opened (seenN is -1) or has gained admin messages since; e.g. seenN 2, an 3 and
	 * one message after the seen time returns 1, while an 2 returns 0.
	 */
	int hkTicketNewMsgs(JSONObject t) {
		if (t == null) return 0;
		int id = t.optInt("id");
		long seen = hkPrefs().getLong("tseen_" + id, 0L);
		int seenN = hkPrefs().getInt("tseen_n_" + id, -1);
		JSONArray mm = t.optJSONArray("msgs");
		int an = 0, n = 0;
		if (mm != null) for (int i = 0; i < mm.length(); i++) { JSONObject m = mm.optJSONObject(i); if (m == null || !"admin".equals(m.optString("by"))) continue; an++; if (m.optLong("time") > seen) n++; }
		if (seenN < 0) return n;
		if (an > seenN) return n;
		return 0;
	}
	/**
	 * Sums hkTicketNewMsgs over the array; a null array or null entries contribute 0, so a missing
	 * "tickets" key yields 0.
	 */
	int hkCountUnreadTickets(JSONArray tickets) {
		int n = 0;
		if (tickets == null) return 0;
		for (int i = 0; i < tickets.length(); i++) n += hkTicketNewMsgs(tickets.optJSONObject(i));
		return n;
	}
	/**
	 * On API 33 and later notifications need a runtime permission; it is requested with code 9911
	 * only when not yet granted, and nothing handles the result here.
	 */
	void hkRequestNotifyPermission() {
		try {
			if (android.os.Build.VERSION.SDK_INT >= 33) {
				if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 9911);
				}
			}
		} catch (Throwable e) { }
	}
	/**
	 * Plain notice with no link and no image.
	 */
	void hkShowNotify(String title, String body) { hkShowNotifyEx(title, body, "", ""); }
	static int hkNidSeq; // keeps ids of notices shown in the same millisecond apart
	/**
	 * Builds and posts one system notification; a blank title gets a default, and nulls are turned
	 * into empty strings so the later trims and length checks never see null.
	 */
	void hkShowNotifyEx(String title, String body, String link, String imageUrl) {
		try {
			if (title == null || title.length() <= 0) title = "NA Server";
			if (body == null) body = "";
			if (link == null) link = "";
			if (imageUrl == null) imageUrl = "";
			final String fLink = link.trim();
			final String fImg = imageUrl.trim();
			final String fBody = body;
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm == null) return;
			final String CH = "na_server_alerts";
			// Channels exist from API 26; creating the same channel id again is harmless, so this
			// runs on every call.
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				NotificationChannel ch = new NotificationChannel(CH, "اعلان NA Server", NotificationManager.IMPORTANCE_HIGH);
				ch.enableVibration(true); ch.enableLights(true);
				try { ch.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()); } catch (Throwable ignore) { }
				nm.createNotificationChannel(ch);
			}
			// API 26+ builders take the channel; older ones instead get high priority, which those
			// versions use in place of channel importance.
			final Notification.Builder b = (android.os.Build.VERSION.SDK_INT >= 26) ? new Notification.Builder(this, CH) : new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH);
			// Icon fallback chain: a drawable named ic_notify, then the app icon, then a platform
			// info icon, so the small icon is never 0.
			int ic = getResources().getIdentifier("ic_notify", "drawable", getPackageName());
			if (ic == 0) ic = getApplicationInfo().icon;
			if (ic == 0) ic = android.R.drawable.ic_dialog_info;
			b.setSmallIcon(ic); b.setContentTitle(title); b.setContentText(body); b.setAutoCancel(true);
			b.setDefaults(Notification.DEFAULT_ALL);
			try { b.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI); } catch (Throwable ignore) { }
			if (fLink.length() > 0) {
				try {
					Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(fLink));
					open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					int pflag = PendingIntent.FLAG_UPDATE_CURRENT; if (android.os.Build.VERSION.SDK_INT >= 23) pflag |= PendingIntent.FLAG_IMMUTABLE;
					// The request code is the low 16 bits of the current time, so links posted at
					// different moments get separate PendingIntents instead of replacing each
					// other under FLAG_UPDATE_CURRENT.
					PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), (int)(System.currentTimeMillis() & 0xFFFF), open, pflag);
					b.setContentIntent(pi);
					if (android.os.Build.VERSION.SDK_INT >= 20) b.addAction(ic, "باز کردن لینک", pi);
				} catch (Throwable ignoreLink) { }
			}
			// The id is masked to 20 bits (at most 1048575); adding the incrementing sequence
			// keeps two notices from the same millisecond from overwriting each other.
			final int nid = (int)((System.currentTimeMillis() + hkNidSeq++) & 0xFFFFF);
			// With an image, it is downloaded on a worker thread with 4 s connect and read limits,
			// and the notice is posted afterwards either way, with the picture when decoding
			// worked.
			if (fImg.length() > 0) {
				new Thread(new Runnable() { public void run() {
					Bitmap bmp = null;
					try {
						HttpURLConnection ic = (HttpURLConnection) new URL(fImg).openConnection();
						ic.setConnectTimeout(4000); ic.setReadTimeout(4000); ic.connect();
						InputStream is = ic.getInputStream();
						bmp = BitmapFactory.decodeStream(is); is.close();
					} catch (Throwable ignore) { }
					final Bitmap fb = bmp;
					// Builder changes and notify go back to the UI thread; if styling throws, the
					// inner catch still posts the plain notice.
					runOnUiThread(new Runnable() { public void run() {
						try {
							if (fb != null) {
								b.setLargeIcon(fb);
								if (android.os.Build.VERSION.SDK_INT >= 16) b.setStyle(new Notification.BigPictureStyle().bigPicture(fb).setSummaryText(fBody).bigLargeIcon((Bitmap)null));
							} else if (android.os.Build.VERSION.SDK_INT >= 16) {
								b.setStyle(new Notification.BigTextStyle().bigText(fBody));
							}
							nm.notify(nid, b.build());
						} catch (Throwable inner) { try { nm.notify(nid, b.build()); } catch (Throwable z) { } }
					}});
				}}).start();
			} else {
				// Without an image the full body is shown expanded through BigTextStyle and the
				// notice is posted at once.
				if (android.os.Build.VERSION.SDK_INT >= 16) b.setStyle(new Notification.BigTextStyle().bigText(body));
				nm.notify(nid, b.build());
			}
		} catch (Throwable e) { }
	}
	/**
	 * Polls server notifications for the signed-in user and shows each unread one once; without a
	 * token nothing is requested.
	 */
	void hkCheckNotifications() {
		try {
			hkRequestNotifyPermission();
			if (hkToken() == null || hkToken().length() == 0) return;
			hkApi("notifications", new String[]{}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
				try {
					if (!ok || j == null) return;
					JSONArray arr = j.optJSONArray("notifications");
					if (arr == null || arr.length() == 0) return;
					for (int i = 0; i < arr.length(); i++) {
						JSONObject n = arr.optJSONObject(i);
						if (n == null) continue;
						if (n.optBoolean("read", false)) continue;
						final int nid = n.optInt("id");
						String key = "nshown_" + nid;
						// The "nshown_" flag is committed before showing, so a second poll that
						// arrives before the server has recorded the read state cannot show the
						// same notice twice.
						if (hkPrefs().getBoolean(key, false)) continue;
						String ttl = n.optString("title", "اعلان");
						String txt = n.optString("text", "");
						String link = n.optString("link", "");
						String image = n.optString("image", "");
						hkPrefs().edit().putBoolean(key, true).commit();
						hkShowNotifyEx(ttl, txt, link, image);
						// Tells the server the notice was read; the null callback means the result
						// is ignored.
						try { hkApi("notification_read", new String[]{"id", String.valueOf(nid)}, null); } catch (Throwable ignoreR) { }
					}
				} catch (Throwable ignore) { }
			}});
		} catch (Throwable e) { }
	}
	/**
	 * Fetches ads newer than a stored cursor, shows each unseen one as a notification and advances
	 * the cursor; e.g. after 5 with ads 6 and 8 shows both and stores 8.
	 */
	void hkCheckAds() {
		try {
			final int after = hkPrefs().getInt("ads_after", 0);
			hkApi("ads", new String[]{"after_id", String.valueOf(after)}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
				try {
					if (!ok || j == null) return;
					JSONArray arr = j.optJSONArray("ads");
					if (arr == null) return;
					int maxId = after;
					for (int i = 0; i < arr.length(); i++) {
						JSONObject a = arr.optJSONObject(i);
						if (a == null) continue;
						int aid = a.optInt("id", 0);
						// Ids at or below the cursor are skipped even if the server returns them,
						// and "adshown_" flags stop repeats between fetches.
						if (aid <= after) continue;
						if (aid > maxId) maxId = aid;
						String key = "adshown_" + aid;
						if (hkPrefs().getBoolean(key, false)) continue;
						hkPrefs().edit().putBoolean(key, true).commit();
						hkShowNotifyEx(a.optString("title", "تبلیغ"), a.optString("text", ""), a.optString("link", ""), a.optString("image", ""));
					}
					// Only a larger id is written back, so an empty or stale response never moves
					// the cursor backwards.
					if (maxId > after) hkPrefs().edit().putInt("ads_after", maxId).commit();
				} catch (Throwable ignore) { }
			}});
		} catch (Throwable e) { }
	}
	/**
	 * Opens the system prompt to exempt the app from battery optimisation, only on API 23+ and
	 * only when it is not already exempt.
	 */
	void hkRequestBatteryUnrestricted() {
		try {
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				String pkg = getPackageName();
				if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg)) {
					Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					i.setData(Uri.parse("package:" + pkg));
					startActivity(i);
				}
			}
		} catch (Throwable e) { }
	}
	/**
	 * Starts AdsBgService right away (as a foreground service on API 26+) and also arms an alarm
	 * that starts it again 120 seconds later.
	 */
	void hkScheduleAdAlarms() {
		try {
			try {
				Intent svc = new Intent(getApplicationContext(), AdsBgService.class);
				if (android.os.Build.VERSION.SDK_INT >= 26) getApplicationContext().startForegroundService(svc);
				else getApplicationContext().startService(svc);
			} catch (Throwable e) { }
			final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (am == null) return;
			Intent i = new Intent(getApplicationContext(), AdsBgService.class);
			int pflag = PendingIntent.FLAG_UPDATE_CURRENT; if (android.os.Build.VERSION.SDK_INT >= 23) pflag |= PendingIntent.FLAG_IMMUTABLE;
			// Fixed request code 44001 with FLAG_UPDATE_CURRENT means each call replaces the
			// earlier alarm instead of stacking more.
			PendingIntent pi = PendingIntent.getService(getApplicationContext(), 44001, i, pflag);
			long trig = System.currentTimeMillis() + 120000;
			try {
				// Any failure while arming falls through to the catch, which tries a plain inexact
				// alarm for the same trigger time.
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					am.setAlarmClock(new AlarmManager.AlarmClockInfo(trig, pi), pi);
				} else if (android.os.Build.VERSION.SDK_INT >= 23) {
					am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig, pi);
				} else {
					am.setExact(AlarmManager.RTC_WAKEUP, trig, pi);
				}
			} catch (Throwable ine) { try { am.set(AlarmManager.RTC_WAKEUP, trig, pi); } catch (Throwable z) { } }
		} catch (Throwable e) { }
	}
	/**
	 * True while a delayed poll is pending, so repeated calls to hkNotifyPoll do not start
	 * parallel 5-second chains.
	 */
	boolean hkPollSched = false;
	/**
	 * Checks notifications and ads when a network is connected (or when the connectivity check
	 * itself throws), then schedules itself again in 5 seconds until the activity is finishing.
	 */
	void hkNotifyPoll() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
			if (ni != null && ni.isConnected()) { hkCheckNotifications(); hkCheckAds(); }
		} catch (Throwable e) { try { hkCheckNotifications(); hkCheckAds(); } catch (Throwable ignore) { } }
		// The flag is cleared inside the delayed runnable before re-entering, which lets that call
		// schedule the next round.
		if (!hkPollSched) {
			hkPollSched = true;
			try {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
					hkPollSched = false; try { if (!isFinishing()) hkNotifyPoll(); } catch (Throwable t) { }
				}}, 5000);
			} catch (Throwable e) { hkPollSched = false; }
		}
	}
	void hkSaveSession(String token, String user) { hkSaveSession(token, user, null); }
	/**
	 * The password is only written when non-empty, so saving with null or "" leaves any previously
	 * stored password in place.
	 */
	void hkSaveSession(String token, String user, String pass) {
		SharedPreferences.Editor e = hkPrefs().edit().putString("token", token).putString("user", user);
		if (pass != null && pass.length() > 0) e.putString("pass", pass);
		e.commit();
	}
	/**
	 * Loads the bundled font on first use; later calls return the cached value, which stays null
	 * if loading failed, and callers then fall back to the default face.
	 */
	Typeface hkTf() {
		if (!hkFontTried) {
			hkFontTried = true;
			try { hkFontCache = android.graphics.Typeface.createFromAsset(getAssets(), "fonts/vazir.ttf"); } catch (Throwable e) { hkFontCache = null; }
		}
		return hkFontCache;
	}
	/**
	 * Paints status and navigation bars in the page background and makes the window resize for the
	 * keyboard so the editor stays reachable; failures on older systems are ignored.
	 */
	void hkSystemBars() {
		try {
			getWindow().setStatusBarColor(HK_BG);
			getWindow().setNavigationBarColor(HK_BG);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} catch (Throwable e) { }
	}
	/**
	 * With clear set, the new activity starts a fresh task and the existing back stack is dropped,
	 * which is how logout returns to login without a back path.
	 */
	void hkGo(Class<?> c, boolean clear) {
		Intent it = new Intent(this, c);
		if (clear) it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	/**
	 * Corner radii and the 1dp stroke are given in dp and converted, so shapes look the same on
	 * every density.
	 */
	GradientDrawable hkRound(int color, float rDp) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(hkDp(rDp)); return d; }
	GradientDrawable hkStroke(int color, int stroke, float rDp) { GradientDrawable d = hkRound(color, rDp); d.setStroke(hkDp(1f), stroke); return d; }
	/**
	 * Accent gradient from HK_A1 at top-left to HK_A2 at bottom-right, used for primary buttons.
	 */
	GradientDrawable hkGrad(float rDp) { GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{HK_A1, HK_A2}); d.setCornerRadius(hkDp(rDp)); return d; }
	LinearLayout hkCol() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
	LinearLayout hkRow() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
	LinearLayout.LayoutParams hkLp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }
	LinearLayout.LayoutParams hkLpM(int w, int h, float l, float t, float r, float b) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h); p.setMargins(hkDp(l), hkDp(t), hkDp(r), hkDp(b)); return p; }
	/**
	 * Applies the cached font when available; bold uses the font's bold style, and without the
	 * font falls back to the default face in bold.
	 */
	TextView hkText(String s, float sp, int color, boolean bold) {
		TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
		Typeface tf = hkTf(); if (tf != null) t.setTypeface(tf, bold ? Typeface.BOLD : Typeface.NORMAL); else if (bold) t.setTypeface(null, Typeface.BOLD);
		return t;
	}
	/**
	 * Looks up the drawable by name at runtime; an unknown name leaves the view empty rather than
	 * failing, and the colour filter tints whatever is shown.
	 */
	ImageView hkIcon(String name, int color, float dp) {
		ImageView iv = new ImageView(this);
		int id = getResources().getIdentifier(name, "drawable", getPackageName());
		if (id != 0) iv.setImageResource(id);
		iv.setColorFilter(color, PorterDuff.Mode.SRC_IN); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new LinearLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return iv;
	}
	/**
	 * Scales the view to 95% on touch down and back on up or cancel as press feedback.
	 */
	void hkPress(final View v) {
		v.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View x, MotionEvent e) {
			int a = e.getActionMasked();
			if (a == MotionEvent.ACTION_DOWN) v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90).start();
			else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
			// Returning false leaves the event unconsumed, so the view's own click listener still
			// fires.
			return false;
		}});
	}
	/**
	 * Square button of dp size with the icon at half that size centred, e.g. 42dp gives a 21dp
	 * icon; a zero strokeColor means no border.
	 */
	FrameLayout hkIconBtn(String iconName, int iconColor, int bgColor, int strokeColor, float dp, View.OnClickListener onClick) {
		FrameLayout f = new FrameLayout(this);
		f.setBackground(strokeColor != 0 ? hkStroke(bgColor, strokeColor, 14f) : hkRound(bgColor, 14f));
		f.addView(hkIcon(iconName, iconColor, dp * 0.5f), new FrameLayout.LayoutParams(hkDp(dp * 0.5f), hkDp(dp * 0.5f), Gravity.CENTER));
		f.setClickable(true); f.setOnClickListener(onClick); hkPress(f);
		f.setLayoutParams(new LinearLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return f;
	}
	/**
	 * Primary buttons use the gradient, secondary ones the bordered card shape; both get press
	 * feedback.
	 */
	TextView hkButton(String s, boolean gradient) {
		TextView t = hkText(s, 15f, 0xFFFFFFFF, true); t.setGravity(Gravity.CENTER);
		t.setPadding(hkDp(18f), hkDp(14f), hkDp(18f), hkDp(14f));
		t.setBackground(gradient ? hkGrad(14f) : hkStroke(HK_CARD2, HK_LINE, 14f)); t.setClickable(true); hkPress(t);
		return t;
	}
	/**
	 * Disables and dims a button while a request runs and swaps its label; callers restore it in
	 * their callback.
	 */
	void hkLoading(TextView b, boolean on, String txt) {
		b.setEnabled(!on); b.setAlpha(on ? 0.65f : 1f); b.setText(txt);
	}
	/**
	 * Icon plus single-line EditText in a bordered row; the border turns to the accent colour
	 * while the field has focus.
	 */
	LinearLayout hkField(String hint, String icon, int inputType) {
		final LinearLayout row = hkRow(); row.setBackground(hkStroke(HK_CARD2, HK_LINE, 14f)); row.setPadding(hkDp(14f), 0, hkDp(8f), 0);
		row.addView(hkIcon(icon, HK_MUTED, 20f));
		EditText e = new EditText(this); e.setSingleLine(true); e.setInputType(inputType); e.setHint(hint);
		e.setHintTextColor(0xFF5E5E6C); e.setTextColor(HK_TEXT); e.setTextSize(15f); e.setBackground(null);
		e.setPadding(hkDp(10f), hkDp(14f), hkDp(10f), hkDp(14f));
		Typeface tf = hkTf(); if (tf != null) e.setTypeface(tf);
		row.addView(e, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		e.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean f) { row.setBackground(f ? hkStroke(HK_CARD2, HK_A1, 14f) : hkStroke(HK_CARD2, HK_LINE, 14f)); } });
		// The EditText is stored as the row's tag so hkEt can reach it later; hkEt must only be
		// given rows made here.
		row.setTag(e);
		return row;
	}
	EditText hkEt(View field) { return (EditText) field.getTag(); }
	/**
	 * Appends an eye icon that toggles between hidden and plain text; the array element holds the
	 * toggle state because the anonymous listener cannot change a local variable.
	 */
	void hkAddEye(final LinearLayout field) {
		final EditText e = hkEt(field);
		final ImageView eye = hkIcon("ic_eye", HK_MUTED, 20f); eye.setPadding(hkDp(6f), hkDp(6f), hkDp(6f), hkDp(6f));
		eye.setLayoutParams(new LinearLayout.LayoutParams(hkDp(32f), hkDp(32f)));
		final boolean[] shown = new boolean[]{false};
		// After changing the transformation the cursor is put back at the end of the text so
		// typing continues where it was.
		eye.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { shown[0] = !shown[0]; e.setTransformationMethod(shown[0] ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance()); e.setSelection(e.getText().length()); int id2 = getResources().getIdentifier(shown[0] ? "ic_eye_off" : "ic_eye", "drawable", getPackageName()); if (id2 != 0) eye.setImageResource(id2); } });
		field.addView(eye);
	}
	/**
	 * Fades the view in while it slides up 22dp over 420 ms, after the given delay.
	 */
	void hkIn(View v, int delayMs) { v.setAlpha(0f); v.setTranslationY(hkDp(22f)); v.animate().alpha(1f).translationY(0f).setStartDelay(delayMs).setDuration(420).setInterpolator(new DecelerateInterpolator()).start(); }
	/**
	 * Child i starts at startDelayMs + i * gapMs, e.g. with 80 and 60 the third child (i = 2)
	 * starts at 200 ms.
	 */
	void hkStagger(ViewGroup parent, int startDelayMs, int gapMs) { for (int i = 0; i < parent.getChildCount(); i++) hkIn(parent.getChildAt(i), startDelayMs + i * gapMs); }
	/**
	 * Horizontal shake with shrinking swings of 10, 8 and 4 dp, ending back at 0, to flag an
	 * invalid field.
	 */
	void hkShake(View v) { ObjectAnimator o = ObjectAnimator.ofFloat(v, "translationX", 0, -hkDp(10f), hkDp(10f), -hkDp(8f), hkDp(8f), -hkDp(4f), 0); o.setDuration(420); o.start(); }
	
	/**
	 * Top-level layer over the activity content that holds toasts and the busy screen; the busy
	 * fields are non-null only while it is shown.
	 */
	FrameLayout hkOverlay;
	View hkBusyView; ObjectAnimator hkBusyAnim, hkBusyAnimY;
	/**
	 * Recreates the overlay if it was never made or has been detached, and adds it over
	 * android.R.id.content with 60dp elevation so it draws above the page.
	 */
	void hkEnsureOverlay() {
		if (hkOverlay != null && hkOverlay.getParent() != null) return;
		ViewGroup root = findViewById(android.R.id.content);
		hkOverlay = new FrameLayout(this);
		hkOverlay.setElevation(hkDp(60));
		root.addView(hkOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
	/**
	 * In-app toast: the border is green for success and red for failure, and width is capped at
	 * the screen width minus 40dp so long messages wrap.
	 */
	void hkToast(String text, boolean ok) {
		try {
			hkEnsureOverlay();
			final TextView t = hkText(text, 13.5f, 0xFFFFFFFF, true);
			t.setPadding(hkDp(16f), hkDp(11f), hkDp(16f), hkDp(11f));
			t.setBackground(hkStroke(0xF21F1F2A, ok ? HK_OK : HK_BAD, 14f));
			t.setGravity(Gravity.CENTER);
			t.setMaxWidth(getResources().getDisplayMetrics().widthPixels - hkDp(40f));
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			p.topMargin = hkDp(52f); hkOverlay.addView(t, p);
			t.setAlpha(0f); t.setTranslationY(-hkDp(20f));
			t.animate().alpha(1f).translationY(0f).setDuration(260).start();
			// Stays for 2.6 s, then fades out and removes itself from the overlay so toasts do not
			// pile up.
			t.postDelayed(new Runnable() { public void run() {
				t.animate().alpha(0f).translationY(-hkDp(14f)).setDuration(260).withEndAction(new Runnable() { public void run() { try { hkOverlay.removeView(t); } catch (Throwable e) { } } }).start();
			}}, 2600);
		} catch (Throwable e) { }
	}
	/**
	 * Shows or hides a full-screen dim layer with a pulsing card; showing again while shown does
	 * nothing, so only one busy layer exists.
	 */
	void hkBusy(boolean show) {
		try {
			hkEnsureOverlay();
			if (show) {
				if (hkBusyView != null) return;
				// Clickable so touches on the dimmed area are swallowed instead of reaching the
				// page beneath.
				FrameLayout dim = new FrameLayout(this); dim.setBackgroundColor(0xCC000000); dim.setClickable(true);
				LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER);
				col.setBackground(hkRound(0xFF16161E, 18f)); col.setPadding(hkDp(22f), hkDp(22f), hkDp(22f), hkDp(22f));
				ImageView log = new ImageView(this);
				try { int lr = getApplicationInfo().icon; if (lr != 0) log.setImageResource(lr); } catch (Throwable ignore) { }
				log.setScaleType(ImageView.ScaleType.FIT_XY);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(hkDp(56f), hkDp(56f)); lp.gravity = Gravity.CENTER_HORIZONTAL;
				col.addView(log, lp);
				col.addView(hkText("لطفا صبر کنید…", 13f, HK_MUTED, false), hkLpM(-2, -2, 0, 12, 0, 0));
				dim.addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				ObjectAnimator sx = ObjectAnimator.ofFloat(col, "scaleX", 0.92f, 1.05f); ObjectAnimator sy = ObjectAnimator.ofFloat(col, "scaleY", 0.92f, 1.05f);
				sx.setDuration(650); sy.setDuration(650); sx.setRepeatCount(ValueAnimator.INFINITE); sy.setRepeatCount(ValueAnimator.INFINITE);
				sx.setRepeatMode(ValueAnimator.REVERSE); sy.setRepeatMode(ValueAnimator.REVERSE); sx.start(); sy.start(); hkBusyAnim = sx; hkBusyAnimY = sy;
				hkOverlay.addView(dim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				hkBusyView = dim;
			} else {
				// Both pulse animators repeat forever, so they are cancelled before the layer is
				// removed and the fields reset so the next show builds a new one.
				if (hkBusyAnim != null) { try { hkBusyAnim.cancel(); } catch (Throwable ignore) { } hkBusyAnim = null; }
				if (hkBusyAnimY != null) { try { hkBusyAnimY.cancel(); } catch (Throwable ignore) { } hkBusyAnimY = null; }
				if (hkBusyView != null) { try { hkOverlay.removeView(hkBusyView); } catch (Throwable ignore) { } hkBusyView = null; }
			}
		} catch (Throwable e) { }
	}
	/**
	 * Wraps content in a borderless, non-cancellable, right-to-left dialog; only the dialog's own
	 * buttons can close it.
	 */
	Dialog hkMakeDialog(LinearLayout content) {
		Dialog d = new Dialog(this); d.requestWindowFeature(Window.FEATURE_NO_TITLE); d.setCancelable(false); d.setCanceledOnTouchOutside(false);
		content.setBackground(hkStroke(HK_CARD, HK_LINE, 24f)); content.setPadding(hkDp(22f), hkDp(22f), hkDp(22f), hkDp(18f));
		content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); d.setContentView(content);
		if (d.getWindow() != null) {
			d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Width is the smaller of 90% of the screen and 380dp, e.g. 1080 px at density 3 gives
			// min(972, 1140) = 972 px.
			int w = (int)Math.min(getResources().getDisplayMetrics().widthPixels * 0.9f, hkDp(380f));
			d.getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
			d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		return d;
	}
	/**
	 * Generic confirm dialog; each button dismisses first and then runs its Runnable, and nothing
	 * is shown once the activity is finishing.
	 */
	void hkDialog(String title, String msg, String okText, String noText, boolean danger, final Runnable onOk, final Runnable onNo) {
		if (isFinishing()) return;
		try {
			LinearLayout content = hkCol(); final Dialog d = hkMakeDialog(content);
			content.addView(hkText(title, 18f, HK_TEXT, true));
			if (msg != null && msg.length() > 0) { TextView mt = hkText(msg, 13.5f, HK_MUTED, false); mt.setLineSpacing(0, 1.25f); content.addView(mt, hkLpM(-1, -2, 0, 8, 0, 0)); }
			LinearLayout row = hkRow();
			TextView ok = hkButton(okText, !danger);
			// Danger mode restyles the confirm button red instead of using the gradient.
			if (danger) { ok.setBackground(hkStroke(0x33FF5468, HK_BAD, 14f)); ok.setTextColor(HK_BAD); }
			ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) { } if (onOk != null) onOk.run(); } });
			row.addView(ok, hkLpM(0, -2, 6, 0, 0, 0)); ((LinearLayout.LayoutParams) ok.getLayoutParams()).weight = 1;
			// A null noText leaves a single button that takes the whole row.
			if (noText != null) {
				TextView no = hkButton(noText, false);
				no.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) { } if (onNo != null) onNo.run(); } });
				row.addView(no, hkLpM(0, -2, 0, 0, 0, 0)); ((LinearLayout.LayoutParams) no.getLayoutParams()).weight = 1;
			}
			content.addView(row, hkLpM(-1, -2, 0, 18, 0, 0));
			d.show();
		} catch (Throwable e) { }
	}
	/**
	 * One text field per hint; values (may be null) pre-fill fields and secret marks password
	 * fields, so both arrays must be at least as long as hints. Only the confirm button calls cb,
	 * with the texts in hint order.
	 */
	void hkForm(String title, String msg, final String[] hints, final String[] values, final boolean[] secret, String okText, final HkVals cb) {
		if (isFinishing()) return;
		try {
			LinearLayout content = hkCol(); final Dialog d = hkMakeDialog(content);
			content.addView(hkText(title, 18f, HK_TEXT, true));
			if (msg != null && msg.length() > 0) { TextView mt = hkText(msg, 13f, HK_MUTED, false); mt.setLineSpacing(0, 1.25f); content.addView(mt, hkLpM(-1, -2, 0, 6, 0, 0)); }
			final LinearLayout[] fields = new LinearLayout[hints.length];
			for (int i = 0; i < hints.length; i++) {
				// Secret fields get password input plus the eye toggle; others turn off
				// suggestions.
				int it = secret[i] ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				fields[i] = hkField(hints[i], secret[i] ? "ic_lock" : "ic_link", it);
				if (secret[i]) hkAddEye(fields[i]);
				if (values != null && values[i] != null) hkEt(fields[i]).setText(values[i]);
				content.addView(fields[i], hkLpM(-1, -2, 0, 12, 0, 0));
			}
			LinearLayout row = hkRow();
			final TextView btnOk = hkButton(okText, true), btnCancel = hkButton("انصراف", false);
			btnOk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { String[] out = new String[fields.length]; for (int i = 0; i < fields.length; i++) out[i] = hkEt(fields[i]).getText().toString(); try { d.dismiss(); } catch (Throwable e) { } cb.run(out); } });
			btnCancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) { } } });
			LinearLayout.LayoutParams a = hkLpM(0, -2, 6, 0, 0, 0); a.weight = 1; LinearLayout.LayoutParams b2 = hkLpM(0, -2, 0, 0, 0, 0); b2.weight = 1;
			row.addView(btnOk, a); row.addView(btnCancel, b2);
			content.addView(row, hkLpM(-1, -2, 0, 18, 0, 0));
			d.show();
		} catch (Throwable e) { }
	}
	/**
	 * Receives the texts from hkForm in field order.
	 */
	interface HkVals { void run(String[] values); }
	
	// live app version (from the installed APK)
	String hkAppVersionName() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable e) { return ""; } }
	/**
	 * Returns 0 when the package lookup fails, which makes any server update code look newer.
	 */
	int hkAppVersionCode() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Throwable e) { return 0; } }
	
	// client device descriptor sent with every request
	String[] hkDeviceKv() {
		// Uses the manufacturer unless it is blank, then the brand; String.valueOf turns a null
		// into "null" so the request never carries a null value.
		String brand = (android.os.Build.MANUFACTURER != null && android.os.Build.MANUFACTURER.trim().length() > 0) ? android.os.Build.MANUFACTURER : android.os.Build.BRAND;
		return new String[]{ "brand", String.valueOf(brand), "model", String.valueOf(android.os.Build.MODEL), "android", String.valueOf(android.os.Build.VERSION.RELEASE), "sdk", String.valueOf(android.os.Build.VERSION.SDK_INT), "app", hkAppVersionName() };
	}
	/**
	 * Reads the pairs by position: index 1 brand, 3 model, 5 Android release.
	 */
	String hkDeviceText() { String[] d = hkDeviceKv(); return d[1] + " " + d[3] + "  ·  Android " + d[5]; }
	
	/**
	 * Posts kv as form fields to base + "api/" + action + ".php" on a new thread and calls cb on
	 * the UI thread with the server's "ok", the parsed body and its message or an error text.
	 */
	void hkApi(final String action, final String[] kv, final HkCb cb) {
		// Base URL, token and device fields are read on the calling thread before the request
		// starts, so clearing the session right after the call (as hkLogout does) does not change
		// this request.
		final String base = hkBase(), tok = hkToken(); final String[] dev = hkDeviceKv();
		new Thread(new Runnable() { public void run() {
			boolean ok = false; String msg = ""; JSONObject j = null; HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(base + "api/" + action + ".php").openConnection();
				c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setRequestMethod("POST"); c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"); c.setRequestProperty("Accept", "application/json");
				StringBuilder sb = new StringBuilder();
				// The body starts with the token when one exists, then kv pairs; a trailing
				// unpaired key is dropped and a null value is sent as empty, e.g. {"name","a b"}
				// adds name=a+b.
				if (tok.length() > 0) sb.append("token=").append(URLEncoder.encode(tok, "UTF-8"));
				for (int i = 0; kv != null && i + 1 < kv.length; i += 2) {
					if (sb.length() > 0) sb.append('&');
					sb.append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i+1] == null ? "" : kv[i+1], "UTF-8"));
				}
				// Device pairs are appended after the caller's fields; their keys are fixed names
				// and only the values are encoded.
				for (int i = 0; i + 1 < dev.length; i += 2) sb.append('&').append(dev[i]).append('=').append(URLEncoder.encode(dev[i+1], "UTF-8"));
				byte[] data = sb.toString().getBytes("UTF-8");
				// Fixed-length streaming sends the exact byte count instead of buffering the whole
				// body.
				c.setFixedLengthStreamingMode(data.length);
				OutputStream os = c.getOutputStream(); os.write(data); os.close();
				// Status 400 and above read the error stream so a JSON error body from the server
				// can still be parsed and shown.
				InputStream is = (c.getResponseCode() >= 400) ? c.getErrorStream() : c.getInputStream();
				StringBuilder out = new StringBuilder();
				if (is != null) { BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8")); String ln; while ((ln = br.readLine()) != null) out.append(ln).append('\n'); br.close(); }
				// ok comes only from the body's "ok" field, so ok true also means fJ is non-null;
				// non-JSON replies keep ok false with an invalid-response message.
				try { j = new JSONObject(out.toString().trim()); ok = j.optBoolean("ok", false); msg = j.optString("message", ""); }
				catch (Throwable t) { msg = "پاسخ سرور نامعتبر است."; }
				// A failure with no "message" in the body still gets a generic error text, so
				// callers always receive a non-empty message when ok is false.
				if (!ok && msg.length() == 0) msg = "خطای نامشخص از سرور";
			} catch (java.io.IOException io) { msg = "اتصال به سرور برقرار نشد. اینترنت را بررسی کنید."; }
			catch (Throwable t) { msg = "خطا: " + t.getMessage(); }
			finally { if (c != null) c.disconnect(); }
			final boolean fOk = ok; final JSONObject fJ = j; final String fMsg = msg;
			runOnUiThread(new Runnable() { public void run() {
				// Results for an activity that is already finishing are dropped without calling
				// cb.
				if (isFinishing()) return;
				// server reports an auth error: sign out and return to login
				if (!fOk && fJ != null && "auth".equals(fJ.optString("error"))) { hkLogout(false); return; }
				// cb may be null for fire-and-forget calls such as logout or read receipts.
				if (cb != null) cb.done(fOk, fJ, fMsg);
			}});
		}}).start();
	}
	/**
	 * Collects a username and optional contact and files a password-reset ticket as a guest;
	 * usernames shorter than 3 characters are rejected before any request.
	 */
	void hkForgotTicket(String username) {
		hkForm("درخواست بازگشایی رمز", "نام کاربری و راه ارتباطی را بنویسید؛ پشتیبانی رمز موقت را در همین گفتگو برایتان می‌فرستد.",
			new String[]{"نام کاربری", "راه ارتباطی (اختیاری)"}, new String[]{username, ""}, new boolean[]{false, false}, "ارسال به پشتیبانی",
			new HkVals() { public void run(String[] v) {
				String u = v[0] != null ? v[0].trim() : "";
				if (u.length() < 3) { hkToast("نام کاربری را درست وارد کنید", false); return; }
				String gid = "guest"; try { gid = hkGuestId(); } catch (Throwable ignore) { }
				hkBusy(true);
				hkApi("ticket", new String[]{"subject", "فراموشی رمز عبور", "message", "درخواست بازنشانی رمز عبور برای حساب: " + u, "contact", v[1] != null ? v[1].trim() : "", "guest_id", gid}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
					hkBusy(false);
					// On success the returned ticket opens straight in the chat view; without one
					// the ticket list opens.
					if (ok) { hkToast("درخواست ثبت شد", true); JSONObject t = j != null ? j.optJSONObject("ticket") : null; if (t != null) hkGuestChat(t, null); else hkTicketDialog(null); }
					else hkToast(err != null ? err : "خطا", false);
				}});
			}});
	}
	
	/**
	 * Shortens a user-agent for display: the parenthesised part is split on ";" and the "U" and
	 * "Linux" tokens dropped, e.g. "(Linux; U; Android 13; ABC)" gives "Android 13 · ABC", capped
	 * at 46 characters; otherwise the raw string is cut to 40.
	 */
	String hkUaShort(String ua) {
		if (ua == null || ua.length() == 0) return "دستگاه ناشناس";
		int i = ua.indexOf("("), j = ua.indexOf(")");
		if (i >= 0 && j > i) {
			String[] parts = ua.substring(i + 1, j).split(";");
			StringBuilder sb = new StringBuilder();
			for (int k = 0; k < parts.length; k++) { String p = parts[k].trim(); if (p.length() > 0 && !p.equals("U") && !p.equals("Linux")) { if (sb.length() > 0) sb.append(" · "); sb.append(p); } }
			if (sb.length() > 0) return sb.length() > 46 ? sb.substring(0, 46) : sb.toString();
		}
		return ua.length() > 40 ? ua.substring(0, 40) : ua;
	}
	/**
	 * Fetches the account's sessions behind the busy overlay, then opens the list or shows the
	 * error.
	 */
	void hkSessionsDialog() {
		hkBusy(true);
		hkApi("sessions", new String[]{}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
			hkBusy(false);
			if (ok && j != null) hkShowSessions(j.optJSONArray("sessions"));
			else hkToast(err != null ? err : "خطا", false);
		}});
	}
	void hkShowSessions(final JSONArray arr) {
		if (isFinishing()) return;
		try {
			LinearLayout content = hkCol(); final Dialog d = hkMakeDialog(content);
			content.addView(hkText("دستگاه‌های من", 18f, HK_TEXT, true));
			content.addView(hkText("نشست‌های فعال حساب شما. دستگاه ناشناس را قطع کنید.", 12.5f, HK_MUTED, false), hkLpM(-1, -2, 0, 4, 0, 10));
			ScrollView sv = new ScrollView(this); final LinearLayout list = hkCol(); sv.addView(list);
			int n = arr != null ? arr.length() : 0;
			for (int i = 0; i < n; i++) {
				final JSONObject s = arr.optJSONObject(i); if (s == null) continue;
				LinearLayout row = hkRow(); row.setBackground(hkStroke(HK_CARD2, HK_LINE, 14f)); row.setPadding(hkDp(12f), hkDp(10f), hkDp(12f), hkDp(10f));
				LinearLayout col = hkCol();
				boolean cur = s.optBoolean("current", false);
				// Marks the current session and labels web clients; the second line shows IP and
				// the creation time converted by hkJalali.
				col.addView(hkText((cur ? "این دستگاه · " : "") + ("web".equals(s.optString("client", "")) ? "Web · " + hkUaShort(s.optString("ua", "")) : hkUaShort(s.optString("ua", ""))), 13.5f, HK_TEXT, true));
				col.addView(hkText(s.optString("ip", "") + " · " + hkJalali(s.optLong("created", 0)), 11.5f, HK_MUTED, false), hkLpM(-2, -2, 0, 2, 0, 0));
				row.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
				// The current session gets no revoke button, so a device cannot cut its own
				// session here.
				if (!cur) {
					TextView r = hkText("قطع", 13f, 0xFFFF5470, true); r.setPadding(hkDp(12f), hkDp(8f), hkDp(12f), hkDp(8f)); r.setClickable(true);
					r.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) { try { d.dismiss(); } catch (Throwable e) { } hkBusy(true);
						hkApi("sessions", new String[]{"action", "revoke", "id", s.optString("id", "")}, new HkCb() { public void done(boolean ok, JSONObject j, String e) {
							hkBusy(false);
							// After a revoke the list is fetched again so it reflects the server's
							// state.
							if (ok) { hkToast("دستگاه قطع شد", true); hkSessionsDialog(); } else hkToast(e != null ? e : "خطا", false);
						}});
					}});
					row.addView(r);
				}
				list.addView(row, hkLpM(-1, -2, 0, 0, 0, 8));
			}
			if (n == 0) list.addView(hkText("نشستی پیدا نشد", 13f, HK_MUTED, false));
			// list height: one row per session, at least one and at most four
			content.addView(sv, new LinearLayout.LayoutParams(-1, hkDp(Math.min(Math.max(n, 1), 4) * 64)));
			TextView close = hkButton("بستن", false);
			close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) { } } });
			content.addView(close, hkLpM(-1, -2, 0, 10, 0, 0));
			d.show();
		} catch (Throwable e) { }
	}
	
	/**
	 * Clears the saved token, user and password and returns to login with a fresh task; with
	 * callServer the logout request still carries the old token because hkApi captured it before
	 * the prefs were cleared.
	 */
	void hkLogout(boolean callServer) {
		if (callServer && hkToken().length() > 0) hkApi("logout", null, null);
		hkPrefs().edit().remove("token").remove("user").remove("pass").commit();
		hkGo(LoginActivity.class, true); finish();
	}
	
	/**
	 * Below 1024 bytes shows whole bytes, otherwise one-decimal kilobytes, e.g. 1536 gives "1.5
	 * KB".
	 */
	String hkSize(long b) { return b < 1024 ? b + " B" : String.format(java.util.Locale.US, "%.1f KB", b / 1024.0); }
	// Unix-seconds timestamp → readable Jalali (Persian) date/time. "—" when unknown.
	String hkJalali(long sec) {
		// Non-positive timestamps mean unknown and produce the dash without any calendar work.
		if (sec <= 0) return "—";
		// The calendar uses the device's default time zone, so the shown date and time are local.
		Calendar c = Calendar.getInstance(); c.setTimeInMillis(sec * 1000L);
		int gy = c.get(Calendar.YEAR), gm = c.get(Calendar.MONTH) + 1, gd = c.get(Calendar.DAY_OF_MONTH);
		// Gregorian → Jalali
		int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
		// gy2 moves to the next year after February so the leap-day count below includes the
		// current year's 29 February only once it has passed.
		int gy2 = (gm > 2) ? gy + 1 : gy;
		// days is a running day count built from the year, the leap years before gy2 (every 4th,
		// minus every 100th, plus every 400th), the day of month and the days before month gm.
		long days = 355666 + 365 * gy + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400) + gd + gdm[gm - 1];
		// The Jalali year is rebuilt from whole 12053-day blocks worth 33 years each, then from
		// 1461-day four-year groups, then single 365-day years.
		int jy = (int)(-1595 + 33 * (days / 12053)); days %= 12053;
		jy += 4 * (int)(days / 1461); days %= 1461;
		if (days > 365) { jy += (int)((days - 1) / 365); days = (days - 1) % 365; }
		int jm, jd;
		// The first six months have 31 days and the rest 30: days 40 gives month 1 + 40/31 = 2,
		// day 1 + 40%31 = 10; days 200 gives month 7 + 14/30 = 7, day 15.
		if (days < 186) { jm = 1 + (int)(days / 31); jd = 1 + (int)(days % 31); }
		else { jm = 7 + (int)((days - 186) / 30); jd = 1 + (int)((days - 186) % 30); }
		return String.format(java.util.Locale.US, "%d/%02d/%02d  %02d:%02d", jy, jm, jd, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}
	/**
	 * Copies to the clipboard and confirms with okMsg; any failure shows a failure toast instead.
	 */
	void hkCopy(String text, String okMsg) { try { ((android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("na", text)); hkToast(okMsg, true); } catch (Throwable e) { hkToast("کپی انجام نشد", false); } }
	void hkShare(String text) { try { Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT, text); startActivity(Intent.createChooser(i, "اشتراک‌گذاری")); } catch (Throwable e) { hkToast("امکان اشتراک‌گذاری نیست", false); } }
	
	/**
	 * Shows the dialog first with a loading line, then fills the list when the guest's tickets
	 * arrive; afterClose runs only when the user closes the list, not when moving to another
	 * ticket screen.
	 */
	void hkTicketDialog(final Runnable afterClose) {
		if (isFinishing()) return;
		try {
			LinearLayout content = hkCol(); final Dialog d = hkMakeDialog(content);
			content.addView(hkText("پشتیبانی", 18f, HK_TEXT, true));
			final TextView status = hkText("در حال بارگذاری…", 13f, HK_MUTED, false);
			content.addView(status, hkLpM(-1, -2, 0, 8, 0, 8));
			final LinearLayout list = hkCol();
			ScrollView sv = new ScrollView(this); sv.addView(list);
			content.addView(sv, new LinearLayout.LayoutParams(-1, hkDp(280f)));
			TextView newBtn = hkButton("تیکت جدید", true);
			newBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) { } hkGuestNewTicket(afterClose); } });
			TextView closeBtn = hkButton("بستن", false);
			closeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) { } if (afterClose != null) afterClose.run(); } });
			content.addView(newBtn, hkLpM(-1, -2, 0, 10, 0, 0));
			content.addView(closeBtn, hkLpM(-1, -2, 0, 8, 0, 0));
			d.show();
			String gid = "guest"; try { gid = hkGuestId(); } catch (Throwable e) { }
			hkApi("tickets", new String[]{"guest_id", gid}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
				try {
					list.removeAllViews();
					if (!ok) { status.setText(err != null ? err : "خطا در دریافت"); return; }
					JSONArray arr = j != null ? j.optJSONArray("tickets") : null;
					// The header uses the server's "unread" figure, while each row's highlight
					// comes from the locally stored read markers via hkTicketIsUnread.
					int unread = j != null ? j.optInt("unread", 0) : 0;
					if (arr == null || arr.length() == 0) { status.setText("هنوز تیکتی ندارید. «تیکت جدید» را بزنید."); return; }
					status.setText(unread > 0 ? (unread + " پاسخ جدید") : (arr.length() + " تیکت"));
					for (int i = 0; i < arr.length(); i++) {
						final JSONObject t = arr.optJSONObject(i); if (t == null) continue;
						boolean un = hkTicketIsUnread(t);
						String label = t.optString("subject", "بدون موضوع");
						if (un) label = "● " + label;
						TextView row = hkText("#" + t.optInt("id") + "  " + label + "  (" + t.optString("status") + ")", 14f, un ? HK_A1 : HK_TEXT, false);
						row.setPadding(hkDp(12f), hkDp(14f), hkDp(12f), hkDp(14f));
						row.setBackground(un ? hkStroke(0x33FF5E3A, HK_A1, 12f) : hkStroke(HK_CARD2, HK_LINE, 12f)); if (hkTf() != null) row.setTypeface(hkTf());
						// Opening a ticket replaces this dialog with its chat and passes
						// afterClose along the chain.
						row.setOnClickListener(new View.OnClickListener() { public void onClick(View v4) { try { d.dismiss(); } catch (Throwable e) { } hkGuestChat(t, afterClose); } });
						list.addView(row, hkLpM(-1, -2, 0, 0, 0, 8));
					}
				} catch (Throwable t3) { status.setText("خطا: " + t3.getMessage()); }
			}});
		} catch (Throwable e) { try { Toast.makeText(getApplicationContext(), "پشتیبانی: " + e.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable ig) { } }
	}
	/**
	 * Guest form for a new ticket; the message must be at least 10 characters after trimming, and
	 * subject and contact may be empty.
	 */
	void hkGuestNewTicket(final Runnable afterClose) {
		if (isFinishing()) return;
		try {
			LinearLayout content = hkCol(); final Dialog d = hkMakeDialog(content);
			content.addView(hkText("تیکت جدید", 18f, HK_TEXT, true));
			final LinearLayout subjField = hkField("موضوع (اختیاری)", "ic_file", InputType.TYPE_CLASS_TEXT);
			content.addView(subjField, hkLpM(-1, -2, 0, 12, 0, 0));
			final EditText msgField = new EditText(this);
			msgField.setHint("پیام شما (حداقل ۱۰ کاراکتر)"); msgField.setHintTextColor(0xFF5E5E6C); msgField.setTextColor(HK_TEXT); msgField.setTextSize(14.5f);
			msgField.setMinLines(4); msgField.setMaxLines(6); msgField.setGravity(Gravity.TOP);
			msgField.setBackground(hkStroke(HK_CARD2, HK_LINE, 14f)); msgField.setPadding(hkDp(14f), hkDp(12f), hkDp(14f), hkDp(12f));
			Typeface tf = hkTf(); if (tf != null) msgField.setTypeface(tf);
			content.addView(msgField, hkLpM(-1, -2, 0, 10, 0, 0));
			final LinearLayout contField = hkField("راه ارتباطی (نام، ایمیل، آیدی)", "ic_user", InputType.TYPE_CLASS_TEXT);
			content.addView(contField, hkLpM(-1, -2, 0, 10, 0, 0));
			final TextView btnSend = hkButton("ارسال", true), btnCancel = hkButton("انصراف", false);
			btnSend.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String txt = msgField.getText().toString().trim();
				if (txt.length() < 10) { hkToast("متن پیام باید حداقل ۱۰ حرف باشد", false); return; }
				String gid = "guest"; try { gid = hkGuestId(); } catch (Throwable e) { }
				hkLoading(btnSend, true, "…");
				hkApi("ticket", new String[]{"subject", hkEt(subjField).getText().toString().trim(), "message", txt, "contact", hkEt(contField).getText().toString().trim(), "guest_id", gid}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
					hkLoading(btnSend, false, "ارسال");
					if (ok) {
						try { d.dismiss(); } catch (Throwable e) { }
						JSONObject nt = j != null ? j.optJSONObject("ticket") : null;
						// With a returned ticket the chat opens directly; otherwise the list is
						// reopened after a toast.
						if (nt != null) hkGuestChat(nt, afterClose); else { hkToast("ارسال شد", true); hkTicketDialog(afterClose); }
					} else hkToast(err != null ? err : "خطا", false);
				}});
			}});
			// Cancel returns to the ticket list instead of closing the support flow.
			btnCancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) { } hkTicketDialog(afterClose); } });
			LinearLayout r2 = hkRow();
			LinearLayout.LayoutParams a = hkLpM(0, -2, 0, 0, 6, 0); a.weight = 1; LinearLayout.LayoutParams b2 = hkLpM(0, -2, 6, 0, 0, 0); b2.weight = 1;
			r2.addView(btnCancel, b2); r2.addView(btnSend, a);
			content.addView(r2, hkLpM(-1, -2, 0, 12, 0, 0));
			d.show();
		} catch (Throwable e) { try { Toast.makeText(getApplicationContext(), "تیکت: " + e.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable ig) { } }
	}
	/**
	 * Shows one ticket's messages and, unless it is closed, a reply box; opening it marks the
	 * ticket read first so the badge and list count its current admin replies as seen.
	 */
	void hkGuestChat(final JSONObject t, final Runnable afterClose) {
		if (isFinishing()) return;
		try {
			if (t == null) { hkTicketDialog(afterClose); return; }
			hkTicketMarkRead(t);
			LinearLayout content = hkCol(); final Dialog d = hkMakeDialog(content);
			final int id = t.optInt("id");
			content.addView(hkText("#" + id + "  " + t.optString("subject", ""), 16f, HK_TEXT, true));
			LinearLayout thread = hkCol();
			ScrollView sv = new ScrollView(this); sv.addView(thread);
			content.addView(sv, new LinearLayout.LayoutParams(-1, hkDp(260f)));
			Typeface tf = hkTf();
			JSONArray msgs = t.optJSONArray("msgs");
			if (msgs != null) for (int i = 0; i < msgs.length(); i++) {
				JSONObject m = msgs.optJSONObject(i); if (m == null) continue;
				boolean fromAdmin = "admin".equals(m.optString("by"));
				String who = fromAdmin ? "پشتیبانی" : "شما";
				LinearLayout bcol = hkCol();
				TextView wt = hkText(who, 11f, HK_MUTED, false); if (tf != null) wt.setTypeface(tf);
				bcol.addView(wt);
				TextView bub = hkText(m.optString("text"), 13.5f, HK_TEXT, false);
				bub.setPadding(hkDp(12f), hkDp(10f), hkDp(12f), hkDp(10f));
				if (tf != null) bub.setTypeface(tf);
				if (fromAdmin) { bub.setBackground(hkStroke(0x33FF5E3A, HK_A1, 14f)); bub.setTextColor(0xFFFFCCBC); }
				else { bub.setBackground(hkRound(HK_CARD2, 14f)); bub.setTextColor(HK_TEXT); }
				bcol.addView(bub, hkLpM(-2, -2, 0, 3, 0, 0));
				// Gravity.LEFT and RIGHT are absolute, so admin bubbles stay on the left and the
				// user's on the right even though the dialog is right-to-left.
				LinearLayout.LayoutParams bp = hkLpM(-2, -2, 0, 0, 0, 10); bp.gravity = fromAdmin ? Gravity.LEFT : Gravity.RIGHT;
				thread.addView(bcol, bp);
			}
			final EditText reply = new EditText(this);
			reply.setHint("پیام شما…"); reply.setHintTextColor(0xFF5E5E6C); reply.setTextColor(HK_TEXT); reply.setMinLines(2);
			reply.setBackground(hkStroke(HK_CARD2, HK_LINE, 14f)); reply.setPadding(hkDp(12f), hkDp(10f), hkDp(12f), hkDp(10f));
			if (tf != null) reply.setTypeface(tf);
			// Closed tickets hide both the reply box and the send button, leaving only Back.
			if (!"closed".equals(t.optString("status"))) content.addView(reply, hkLpM(-1, -2, 0, 8, 0, 0));
			LinearLayout row = hkRow();
			if (!"closed".equals(t.optString("status"))) {
				final TextView send = hkButton("ارسال", true);
				send.setOnClickListener(new View.OnClickListener() { public void onClick(View v3) {
					String txt = reply.getText().toString().trim();
					if (txt.length() == 0) { hkToast("پیام خالی است", false); return; }
					String gid = "guest"; try { gid = hkGuestId(); } catch (Throwable e) { }
					hkLoading(send, true, "…");
					// Replies go with close "0" and the guest id; a successful reply reopens the
					// chat with the updated ticket from the server, or the list if none came back.
					hkApi("ticket_reply", new String[]{"id", String.valueOf(id), "text", txt, "close", "0", "guest_id", gid}, new HkCb() { public void done(boolean ok, JSONObject j2, String err) {
						hkLoading(send, false, "ارسال");
						if (ok) {
							try { d.dismiss(); } catch (Throwable e) { }
							JSONObject nt = j2 != null ? j2.optJSONObject("ticket") : null;
							if (nt != null) hkGuestChat(nt, afterClose); else hkTicketDialog(afterClose);
						} else hkToast(err != null ? err : "خطا", false);
					}});
				}});
				LinearLayout.LayoutParams sp = hkLpM(0, -2, 0, 0, 6, 0); sp.weight = 1; row.addView(send, sp);
			}
			TextView back = hkButton("بازگشت", false);
			back.setOnClickListener(new View.OnClickListener() { public void onClick(View v4) { try { d.dismiss(); } catch (Throwable e) { } hkTicketDialog(afterClose); } });
			LinearLayout.LayoutParams bp2 = hkLpM(0, -2, 6, 0, 0, 0); bp2.weight = 1; row.addView(back, bp2);
			content.addView(row, hkLpM(-1, -2, 0, 10, 0, 0));
			d.show();
		} catch (Throwable e) { try { Toast.makeText(getApplicationContext(), "چت: " + e.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable ig) { } }
	}
	/**
	 * Ticket form for a signed-in user: no guest id is sent, the contact field is pre-filled with
	 * the saved username, and afterClose runs only after a successful send.
	 */
	void hkTicketFormLoggedIn(final Runnable afterClose) {
		if (isFinishing()) return;
		try {
			LinearLayout content = hkCol(); final Dialog d = hkMakeDialog(content);
			content.addView(hkText("ارسال تیکت", 18f, HK_TEXT, true));
			final LinearLayout subjField = hkField("موضوع (اختیاری)", "ic_file", InputType.TYPE_CLASS_TEXT);
			content.addView(subjField, hkLpM(-1, -2, 0, 12, 0, 0));
			final EditText msgField = new EditText(this);
			msgField.setHint("پیام شما (حداقل ۱۰ کاراکتر)"); msgField.setHintTextColor(0xFF5E5E6C); msgField.setTextColor(HK_TEXT); msgField.setTextSize(14.5f);
			msgField.setMinLines(4); msgField.setMaxLines(6); msgField.setGravity(Gravity.TOP);
			msgField.setBackground(hkStroke(HK_CARD2, HK_LINE, 14f)); msgField.setPadding(hkDp(14f), hkDp(12f), hkDp(14f), hkDp(12f));
			Typeface tf = hkTf(); if (tf != null) msgField.setTypeface(tf);
			content.addView(msgField, hkLpM(-1, -2, 0, 10, 0, 0));
			final LinearLayout contField = hkField("راه ارتباطی (نام، ایمیل، آیدی)", "ic_user", InputType.TYPE_CLASS_TEXT);
			try { String cu = hkPrefs().getString("user", ""); if (cu.length() == 0) cu = hkUser(); if (cu != null && cu.length() > 0) hkEt(contField).setText(cu); } catch (Throwable ig) { }
			content.addView(contField, hkLpM(-1, -2, 0, 10, 0, 0));
			final TextView btnSend = hkButton("ارسال تیکت", true), btnCancel = hkButton("انصراف", false);
			btnSend.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String txt = msgField.getText().toString().trim();
				if (txt.length() < 10) { hkToast("متن پیام باید حداقل ۱۰ حرف باشد", false); return; }
				hkLoading(btnSend, true, "…");
				hkApi("ticket", new String[]{"subject", hkEt(subjField).getText().toString().trim(), "message", txt, "contact", hkEt(contField).getText().toString().trim()}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
					hkLoading(btnSend, false, "ارسال تیکت");
					if (ok) { try { d.dismiss(); } catch (Throwable e) { } hkToast("تیکت ارسال شد", true); if (afterClose != null) afterClose.run(); }
					else hkToast(err != null ? err : "خطا", false);
				}});
			}});
			btnCancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) { } } });
			LinearLayout r2 = hkRow();
			LinearLayout.LayoutParams a = hkLpM(0, -2, 0, 0, 6, 0); a.weight = 1; LinearLayout.LayoutParams b = hkLpM(0, -2, 6, 0, 0, 0); b.weight = 1;
			r2.addView(btnCancel, b); r2.addView(btnSend, a);
			content.addView(r2, hkLpM(-1, -2, 0, 12, 0, 0));
			d.show();
		} catch (Throwable e) { hkToast("خطا", false); }
	}
	
	/**
	 * Maintenance takes priority: its dialog closes the whole task and returns before any update
	 * check.
	 */
	void hkHandleRemote(JSONObject j) {
		try {
			JSONObject maint = j.optJSONObject("maintenance");
			if (maint != null) { hkDialog("سرویس در حال تعمیر است", maint.optString("text", "کمی بعد دوباره امتحان کنید."), "خروج", null, false, new Runnable() { public void run() { finishAffinity(); } }, null); return; }
			JSONObject upd = j.optJSONObject("update");
			// An update prompt appears only when the offered code is greater than the installed
			// version code.
			if (upd != null) { int code = upd.optInt("code", 0); if (code > hkAppVersionCode()) hkUpdateDialog(upd); }
		} catch (Throwable e) { }
	}
	/**
	 * In forced mode there is no later button, and after the link is opened the dialog is shown
	 * again, so it cannot be dismissed.
	 */
	void hkUpdateDialog(final JSONObject u) {
		boolean force = u.optBoolean("force", false);
		final String url = u.optString("url", "");
		hkDialog("نسخه‌ی جدید " + u.optString("name", ""), u.optString("note", "نسخه‌ی جدید برنامه آماده است."), "بروزرسانی", force ? null : "بعداً", false, new Runnable() { public void run() { try { if (url.length() > 0) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable e) { } if (force) hkUpdateDialog(u); } }, null);
	}
	
	/**
	 * Like hkIcon but without a tint, so multi-colour drawables keep their colours.
	 */
	ImageView hkBadge(String name, float dp) {
		ImageView iv = new ImageView(this);
		int id = getResources().getIdentifier(name, "drawable", getPackageName());
		if (id != 0) iv.setImageResource(id);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new LinearLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return iv;
	}
	/**
	 * Radial glow from the colour at alpha 0x55 to fully transparent, e.g. HK_A1 gives 0x55FF5E3A
	 * fading to 0x00FF5E3A over a radius of half the size.
	 */
	View hkGlow(int color, float dp) {
		View v = new View(this);
		GradientDrawable g = new GradientDrawable();
		g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		g.setGradientRadius(hkDp(dp) / 2f);
		g.setColors(new int[]{(color & 0x00FFFFFF) | 0x55000000, color & 0x00FFFFFF});
		v.setBackground(g);
		v.setLayoutParams(new FrameLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return v;
	}
	/**
	 * Dark vertical gradient card with a 1dp border, used for unselected type cards.
	 */
	GradientDrawable hkGlass(float rDp) {
		GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF1E1E2A, 0xFF15151D});
		d.setCornerRadius(hkDp(rDp)); d.setStroke(hkDp(1f), 0xFF2E2E3C);
		return d;
	}
	/**
	 * Replaces the container's children with a stage holding two glows pushed 120dp past opposite
	 * corners, so only part of each circle is visible.
	 */
	FrameLayout hkStage(ViewGroup into) {
		into.removeAllViews();
		into.setBackgroundColor(HK_BG);
		FrameLayout stage = new FrameLayout(this);
		into.addView(stage, new LinearLayout.LayoutParams(-1, -1));
		View gA = hkGlow(HK_A1, 360);
		FrameLayout.LayoutParams pa = new FrameLayout.LayoutParams(hkDp(360), hkDp(360), Gravity.TOP | Gravity.RIGHT);
		pa.setMargins(0, -hkDp(120), -hkDp(120), 0);
		stage.addView(gA, pa);
		View gB = hkGlow(0xFF6B2CFF, 320);
		FrameLayout.LayoutParams pb = new FrameLayout.LayoutParams(hkDp(320), hkDp(320), Gravity.BOTTOM | Gravity.LEFT);
		pb.setMargins(-hkDp(120), 0, 0, -hkDp(120));
		stage.addView(gB, pb);
		return stage;
	}
	
	/**
	 * Starter HTML pages for the HTML chips: 1 simple page, 2 landing, 3 link list, 4 notice; any
	 * other value (0 is used for the empty chip) returns an empty skeleton.
	 */
	String hkTemplate(int which) {
		if (which == 1) return ("<!DOCTYPE html>\n"
			+"<html lang=\"fa\" dir=\"rtl\">\n"
			+"<head>\n"
			+"<meta charset=\"utf-8\">\n"
			+"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
			+"<title>صفحه من</title>\n"
			+"<style>\n"
			+"*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0d0d12;color:#fff;font-family:sans-serif;text-align:center}\n"
			+"h1{font-size:34px;margin:0 0 8px;background:linear-gradient(90deg,#ff5e3a,#d6285a);-webkit-background-clip:text;color:transparent}p{color:#9a9aa8;margin:0}\n"
			+"</style>\n"
			+"</head>\n"
			+"<body>\n"
			+"<div>\n"
			+"<h1>صفحه من</h1>\n"
			+"<p>این صفحه روی سرور شما ساخته شده است.</p>\n"
			+"</div>\n"
			+"</body>\n"
			+"</html>\n");
		if (which == 2) return ("<!DOCTYPE html>\n"
			+"<html lang=\"fa\" dir=\"rtl\">\n"
			+"<head>\n"
			+"<meta charset=\"utf-8\">\n"
			+"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
			+"<title>لندینگ</title>\n"
			+"<style>\n"
			+"*{box-sizing:border-box}body{margin:0;background:#0d0d12;color:#fff;font-family:sans-serif}\n"
			+".hero{padding:80px 20px;text-align:center;background:radial-gradient(circle at 50% 0,#3a1420,#0d0d12 70%)}.hero h1{font-size:38px;margin:0 0 12px}.hero p{color:#b0b0be;max-width:520px;margin:0 auto 24px;line-height:1.9}\n"
			+".btn{display:inline-block;padding:14px 32px;border-radius:14px;background:linear-gradient(135deg,#ff5e3a,#d6285a);color:#fff;text-decoration:none;font-weight:bold}\n"
			+".grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(220px,1fr));gap:14px;padding:20px;max-width:900px;margin:0 auto}.card{background:#16161d;border:1px solid #2a2a36;border-radius:20px;padding:22px}.card h3{margin:0 0 8px}.card p{margin:0;color:#9a9aa8;line-height:1.8}\n"
			+"</style>\n"
			+"</head>\n"
			+"<body>\n"
			+"<section class=\"hero\">\n"
			+"<h1>محصول فوق‌العاده شما</h1>\n"
			+"<p>توضیح کوتاه و جذاب درباره‌ی محصول یا خدمات شما در همین قسمت نوشته می‌شود.</p>\n"
			+"<a class=\"btn\" href=\"#\">شروع کنید</a>\n"
			+"</section>\n"
			+"<section class=\"grid\">\n"
			+"<div class=\"card\"><h3>سریع</h3><p>بدون پیچیدگی و در چند ثانیه آماده است.</p></div>\n"
			+"<div class=\"card\"><h3>امن</h3><p>داده‌های شما محافظت می‌شود.</p></div>\n"
			+"<div class=\"card\"><h3>انعطاف‌پذیر</h3><p>هر چیزی که بخواهید را اضافه کنید.</p></div>\n"
			+"</section>\n"
			+"</body>\n"
			+"</html>\n");
		if (which == 3) return ("<!DOCTYPE html>\n"
			+"<html lang=\"fa\" dir=\"rtl\">\n"
			+"<head>\n"
			+"<meta charset=\"utf-8\">\n"
			+"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
			+"<title>لینک‌های من</title>\n"
			+"<style>\n"
			+"*{box-sizing:border-box}body{margin:0;min-height:100vh;background:linear-gradient(160deg,#1a0f1f,#0d0d12);color:#fff;font-family:sans-serif;display:flex;justify-content:center;padding:40px 16px}\n"
			+".wrap{width:100%;max-width:420px;text-align:center}.av{width:96px;height:96px;border-radius:50%;margin:0 auto 14px;background:linear-gradient(135deg,#ff5e3a,#d6285a);display:flex;align-items:center;justify-content:center;font-size:40px;font-weight:bold}\n"
			+"h2{margin:0 0 4px}p{margin:0 0 26px;color:#9a9aa8}a{display:block;padding:15px;margin-bottom:12px;border-radius:16px;background:#1d1d27;border:1px solid #2e2e3c;color:#fff;text-decoration:none;font-weight:bold}\n"
			+"</style>\n"
			+"</head>\n"
			+"<body>\n"
			+"<div class=\"wrap\">\n"
			+"<div class=\"av\">N</div>\n"
			+"<h2>نام شما</h2>\n"
			+"<p>توضیح کوتاه درباره‌ی شما</p>\n"
			+"<a href=\"#\">وب‌سایت</a>\n"
			+"<a href=\"#\">اینستاگرام</a>\n"
			+"<a href=\"#\">تلگرام</a>\n"
			+"</div>\n"
			+"</body>\n"
			+"</html>\n");
		if (which == 4) return ("<!DOCTYPE html>\n"
			+"<html lang=\"fa\" dir=\"rtl\">\n"
			+"<head>\n"
			+"<meta charset=\"utf-8\">\n"
			+"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
			+"<title>اطلاعیه</title>\n"
			+"<style>\n"
			+"*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0d0d12;color:#fff;font-family:sans-serif;padding:20px}\n"
			+".box{max-width:440px;text-align:center;background:#16161d;border:1px solid #2a2a36;border-radius:26px;padding:34px}.dot{width:14px;height:14px;border-radius:50%;background:#ffb020;margin:0 auto 18px;box-shadow:0 0 0 8px rgba(255,176,32,.18)}\n"
			+"h1{margin:0 0 10px;font-size:24px}p{margin:0;color:#9a9aa8;line-height:1.9}\n"
			+"</style>\n"
			+"</head>\n"
			+"<body>\n"
			+"<div class=\"box\">\n"
			+"<div class=\"dot\"></div>\n"
			+"<h1>در حال بروزرسانی</h1>\n"
			+"<p>به‌زودی با امکانات جدید برمی‌گردیم. از صبوری شما سپاسگزاریم.</p>\n"
			+"</div>\n"
			+"</body>\n"
			+"</html>\n");
		return ("<!DOCTYPE html>\n<html lang=\"fa\" dir=\"rtl\">\n<head>\n<meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<title>صفحه</title>\n</head>\n<body>\n\n</body>\n</html>\n");
	}
	/**
	 * Full-screen preview: HTML is rendered in a WebView, anything else is shown as text with JSON
	 * pretty-printed when it parses.
	 */
	void hkPreview(final String type, final String content) {
		if (isFinishing()) return;
		try {
			final Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen); d.setCancelable(false);
			LinearLayout root = hkCol(); root.setBackgroundColor(HK_BG); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			LinearLayout bar = hkRow(); bar.setPadding(hkDp(14f), hkDp(34f), hkDp(14f), hkDp(10f));
			bar.addView(hkIconBtn("ic_close", HK_TEXT, HK_CARD2, HK_LINE, 42f, new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) { } } }));
			TextView title = hkText("پیش‌نمایش", 17f, HK_TEXT, true); title.setPadding(hkDp(12f), 0, 0, 0);
			bar.addView(title); root.addView(bar, hkLp(-1, -2));
			if ("html".equals(type)) {
				WebView wv = new WebView(this); wv.setBackgroundColor(Color.WHITE);
				// JavaScript runs so template pages behave as they would online, while file access
				// stays off.
				wv.getSettings().setJavaScriptEnabled(true); wv.getSettings().setAllowFileAccess(false);
				wv.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
				root.addView(wv, new LinearLayout.LayoutParams(-1, 0, 1f));
			} else {
				// pretty-print JSON for the preview
				String shown = content;
				try {
					String t = content.trim();
					// Indents by two and undoes the \/ escaping the serializer adds; unparseable
					// text is shown unchanged.
					if (t.startsWith("{")) shown = new JSONObject(t).toString(2).replace("\\/", "/");
					else if (t.startsWith("[")) shown = new JSONArray(t).toString(2).replace("\\/", "/");
				} catch (Throwable ignore) { }
				ScrollView sc = new ScrollView(this);
				TextView tv = new TextView(this); tv.setText(shown); tv.setTextSize(13f); tv.setTextColor(0xFFFFB74D); tv.setTypeface(Typeface.MONOSPACE); tv.setTextIsSelectable(true); tv.setTextDirection(View.TEXT_DIRECTION_LTR); tv.setGravity(Gravity.LEFT); tv.setPadding(hkDp(16f), hkDp(8f), hkDp(16f), hkDp(24f));
				sc.addView(tv); root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1f));
			}
			d.setContentView(root); d.show();
		} catch (Throwable e) { }
	}
	
	/**
	 * Installs an uncaught-exception handler that schedules CrashActivity with the stack trace and
	 * kills the process, chaining to the previous handler only if that scheduling itself fails.
	 */
	void hkCrash() {
		try {
			// A system property is process-wide, so the handler is installed once per process even
			// when this activity is created again.
			if (System.getProperty("na.crash.handler") != null) return;
			System.setProperty("na.crash.handler", "1");
			final android.content.Context ctx = getApplicationContext();
			final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread thread, Throwable ex) {
					try {
						java.io.StringWriter sw = new java.io.StringWriter();
						ex.printStackTrace(new java.io.PrintWriter(sw));
						// Traces are cut to 8000 characters to keep the Intent extra small.
						String msg = sw.toString(); if (msg.length() > 8000) msg = msg.substring(0, 8000);
						Intent intent = new Intent(ctx, CrashActivity.class);
						intent.putExtra("error", msg);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
						PendingIntent pi = PendingIntent.getActivity(ctx, 7711, intent, flags);
						AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
						// The alarm starts CrashActivity 600 ms later, after this process has been
						// killed, so the report opens in a fresh process.
						am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600, pi);
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(2);
					} catch (Throwable t) { if (prev != null) prev.uncaughtException(thread, ex); }
				}
			});
		} catch (Throwable ignore) { }
	}
	
	public void _page() {
		
	}
	/**
	 * Only the exact mode "edit" counts as editing; every other value means creating.
	 */
	boolean edIsEdit() { return "edit".equals(edMode); }
	
	/**
	 * HTML always passes and clears the status line; JSON must parse as an object or array, and
	 * empty text passes because the server stores "[]" for it. The return value gates save and
	 * preview.
	 */
	boolean edValidate() {
		if (!"json".equals(edType)) { edStatus.setText(""); return true; }
		String s = edText.getText().toString().trim();
		if (s.length() == 0) { edStatus.setText("خالی بماند، [] ذخیره می‌شود"); edStatus.setTextColor(HK_MUTED); return true; }
		try {
			// Text not starting with { or [ raises the same exception type, so the catch shows one
			// kind of error for both cases.
			if (s.startsWith("{")) new JSONObject(s); else if (s.startsWith("[")) new JSONArray(s); else throw new org.json.JSONException("JSON باید با { یا [ شروع شود");
			edStatus.setText("ساختار JSON درست است"); edStatus.setTextColor(HK_OK); return true;
		} catch (org.json.JSONException e) {
			edStatus.setText("خطا: " + e.getMessage()); edStatus.setTextColor(HK_BAD); return false;
		}
	}
	/**
	 * Stores the type and restyles the selected card, switches starter rows and hint, then
	 * revalidates; the card and row fields are null in edit mode, hence the checks.
	 */
	void edSetType(String t) {
		edType = t; boolean json = "json".equals(t);
		if (edCardJson != null) {
			edCardJson.setBackground(json ? hkStroke(0x22FF5E3A, HK_A1, 20f) : hkGlass(20f)); edCardHtml.setBackground(!json ? hkStroke(0x22FF5E3A, HK_A1, 20f) : hkGlass(20f));
			edCardJson.setAlpha(json ? 1f : 0.72f); edCardHtml.setAlpha(json ? 0.72f : 1f);
		}
		if (edRowJson != null) { edRowJson.setVisibility(json ? View.VISIBLE : View.GONE); edRowHtml.setVisibility(json ? View.GONE : View.VISIBLE); }
		if (edText != null) { edText.setHint(json ? "[ ]   یا   { }" : "<!DOCTYPE html> ..."); edValidate(); }
	}
	/**
	 * Type card that calls edSetType with its type on tap.
	 */
	LinearLayout edTypeCard(String icon, String title, String sub, final String type) {
		LinearLayout c = hkCol(); c.setPadding(hkDp(14f), hkDp(14f), hkDp(14f), hkDp(14f));
		c.addView(hkBadge(icon, 46f), hkLp(hkDp(46f), hkDp(46f)));
		c.addView(hkText(title, 15f, HK_TEXT, true), hkLpM(-2, -2, 0, 10, 0, 0));
		c.addView(hkText(sub, 11.5f, HK_MUTED, false), hkLpM(-2, -2, 0, 2, 0, 0));
		c.setClickable(true); c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { edSetType(type); } });
		hkPress(c); return c;
	}
	/**
	 * Empty editor text is replaced silently; otherwise the template is applied only after
	 * confirmation.
	 */
	void edApplyStarter(final String t) {
		if (edText.getText().toString().trim().length() == 0) { edText.setText(t); return; }
		hkDialog("جایگزینی محتوا", "محتوای فعلی با قالب انتخابی جایگزین می‌شود.", "جایگزین کن", "انصراف", false, new Runnable() { public void run() { edText.setText(t); } }, null);
	}
	/**
	 * texts must be at least as long as labels; each chip applies its own text through
	 * edApplyStarter.
	 */
	View edStarterRow(String[] labels, final String[] texts) {
		HorizontalScrollView sc = new HorizontalScrollView(this); sc.setHorizontalScrollBarEnabled(false);
		LinearLayout row = hkRow();
		for (int i = 0; i < labels.length; i++) {
			final String t = texts[i];
			TextView chip = hkText(labels[i], 12.5f, HK_TEXT, true); chip.setPadding(hkDp(14f), hkDp(8f), hkDp(14f), hkDp(8f));
			chip.setBackground(hkStroke(HK_CARD2, HK_LINE, 12f)); chip.setClickable(true);
			chip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { edApplyStarter(t); } });
			hkPress(chip); row.addView(chip, hkLpM(-2, -2, 0, 0, 8, 0));
		}
		sc.addView(row); return sc;
	}
	/**
	 * Reformats JSON in place with two-space indent; setText fires the watcher, so dirty state and
	 * validation update on their own.
	 */
	void edFormat() {
		if (!"json".equals(edType)) { hkToast("مرتب‌سازی فقط برای JSON است", false); return; }
		String s = edText.getText().toString().trim();
		try {
			String out;
			if (s.startsWith("{")) out = new JSONObject(s).toString(2); else if (s.startsWith("[")) out = new JSONArray(s).toString(2); else throw new org.json.JSONException("JSON باید با { یا [ شروع شود");
			edText.setText(out.replace("\\/", "/")); hkToast("مرتب شد", true);
		} catch (org.json.JSONException e) { edValidate(); hkToast("اول ساختار JSON را درست کنید", false); }
	}
	// Show the file's name and password with copy buttons.
	void edShowPass(String fileName, String pass) {
		// Dialog with selectable name and password, copy buttons, and a button that goes on to set
		// a new password; empty values display as "-" and cannot be copied.
		if (isFinishing()) return;
		try {
			final String fname = fileName == null ? "" : fileName;
			final String pp = pass == null ? "" : pass;
			LinearLayout content = hkCol(); final Dialog d = hkMakeDialog(content);
			// top row: back button (left) + centered title
			LinearLayout tr = hkRow(); tr.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); tr.setGravity(Gravity.CENTER_VERTICAL);
			TextView back = hkButton("بازگشت", false);
			back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable ignore) { } } });
			tr.addView(back, hkLpM(-2, -2, 0, 0, 0, 0));
			TextView t2 = hkText("نام و رمز فایل", 18f, HK_TEXT, true); t2.setGravity(Gravity.CENTER);
			tr.addView(t2, hkLpM(0, -2, 8, 0, 0, 0)); ((LinearLayout.LayoutParams) t2.getLayoutParams()).weight = 1;
			content.addView(tr, hkLpM(-1, -2, 0, 0, 0, 12));
			content.addView(hkText("نام:", 12f, HK_MUTED, false), hkLpM(-1, -2, 0, 0, 0, 4));
			TextView vn = hkText(fname.length() > 0 ? fname : "-", 16f, HK_TEXT, true); vn.setTextIsSelectable(true);
			content.addView(vn, hkLpM(-1, -2, 0, 0, 0, 12));
			content.addView(hkText("رمز:", 12f, HK_MUTED, false), hkLpM(-1, -2, 0, 0, 0, 4));
			TextView vp = hkText(pp.length() > 0 ? pp : "-", 16f, HK_TEXT, true); vp.setTextIsSelectable(true);
			content.addView(vp, hkLpM(-1, -2, 0, 0, 0, 8));
			LinearLayout br = hkRow();
			TextView cpp = hkButton("کپی رمز", false); cpp.setBackground(hkStroke(0x33FF5468, HK_BAD, 14f)); cpp.setTextColor(HK_BAD);
			cpp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (pp.length() > 0) hkCopy(pp, "رمز کپی شد"); else hkToast("رمزی برای کپی نیست", false); } });
			br.addView(cpp, hkLpM(0, -2, 6, 0, 0, 0)); ((LinearLayout.LayoutParams) cpp.getLayoutParams()).weight = 1;
			TextView cpn = hkButton("کپی نام", false);
			cpn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (fname.length() > 0) hkCopy(fname, "نام کپی شد"); else hkToast("نامی برای کپی نیست", false); } });
			br.addView(cpn, hkLpM(0, -2, 0, 0, 0, 0)); ((LinearLayout.LayoutParams) cpn.getLayoutParams()).weight = 1;
			content.addView(br, hkLpM(-1, -2, 0, 18, 0, 0));
			TextView reset = hkButton("تغییر رمز", false);
			reset.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable ig) { } edNewPass(); } });
			content.addView(reset, hkLpM(-1, -2, 0, 10, 0, 0));
			d.setCancelable(false); d.setCanceledOnTouchOutside(false);
			d.show();
		} catch (Throwable e) { try { hkToast("خطا در نمایش رمز", false); } catch (Throwable ig) { } }
	}
	/**
	 * Edit mode sends the current text under the existing name; create mode also checks name and
	 * password first and closes the screen once the file is created.
	 */
	void edSave() {
		final String content = edText.getText().toString();
		// Invalid JSON blocks saving in both modes with a shake and toast.
		if (!edValidate()) { hkShake(edText); hkToast("اول ساختار JSON را درست کنید", false); return; }
		if (edIsEdit()) {
			hkLoading(edSaveBtn, true, "در حال ذخیره…");
			hkApi("edit", new String[]{"name", edName, "content", content}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
				hkLoading(edSaveBtn, false, "ذخیره");
				// After a successful edit the saved text becomes the new baseline, so the screen
				// is clean until the next change.
				if (ok) { edOrig = content; edDirty = false; hkToast("ذخیره شد", true); }
				else hkToast(err, false);
			}});
		} else {
			final String nm = hkEt(edNameF).getText().toString().trim();
			if (nm.length() == 0) { hkShake(edNameF); hkToast("نام فایل را وارد کنید", false); return; }
			// matches checks the whole string: 1 to 40 of letters, digits, underscore or hyphen,
			// so "my file" fails on the space.
			if (!nm.matches("[A-Za-z0-9_-]{1,40}")) { hkShake(edNameF); hkToast("نام فایل فقط حروف انگلیسی، عدد، - و _ باشد", false); return; }
			final String pass = hkEt(edPassF).getText().toString();
			// The password is not trimmed and must be 4 to 64 characters.
			if (pass.length() < 4 || pass.length() > 64) { hkShake(edPassF); hkToast("رمز فایل را وارد کنید (۴ تا ۶۴ کاراکتر)", false); return; }
			hkLoading(edSaveBtn, true, "در حال ساخت…");
			hkApi("create", new String[]{"name", nm, "type", edType, "content", content, "pass", pass}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
				hkLoading(edSaveBtn, false, "ذخیره");
				if (ok) {
					edDirty = false;
					// The server's returned name and password win over what was typed; the
					// password is kept locally under "fpass_" plus that name for the password
					// tool.
					String sp = j.optString("pass", pass);
					String sn = j.optString("name", nm);
					if (sp.length() > 0) hkPrefs().edit().putString("fpass_" + sn, sp).commit();
					hkToast("فایل ساخته شد", true); finish();
				} else hkToast(err, false);
			}});
		}
	}
	/**
	 * Loads content and type for edName behind the busy overlay and remembers the file password
	 * the server returns.
	 */
	void edLoad() {
		hkBusy(true);
		hkApi("get", new String[]{"name", edName}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
			hkBusy(false);
			if (ok) {
				// save the file password locally (keyed by its name)
				try {
					JSONObject fi = j.optJSONObject("file");
					String pp = fi != null ? fi.optString("pass", "") : "";
					String on = (fi != null) ? fi.optString("name", edName) : edName;
					if (pp != null && pp.length() > 0 && on != null && on.length() > 0)
						hkPrefs().edit().putString("fpass_" + on, pp).commit();
				} catch (Throwable ignore) { }
				String c = j.optString("content", "");
				JSONObject f2 = j.optJSONObject("file");
				String t = f2 != null ? f2.optString("type", edType) : edType;
				// edOrig is set before setText, so the watcher compares equal text and the screen
				// starts clean; edSetType then switches to the stored type and revalidates.
				edOrig = c; edText.setText(c); edDirty = false; edSetType(t);
			}
			else hkToast(err, false);
		}});
	}
	/**
	 * Confirms in danger style, then deletes; on success the dirty flag is cleared so closing
	 * skips the unsaved-changes prompt.
	 */
	void edDelete() {
		hkDialog("حذف «" + edName + "»؟", "این فایل برای همیشه پاک می‌شود و لینک آن از کار می‌افتد.", "حذف", "انصراف", true, new Runnable() { public void run() {
			hkBusy(true);
			hkApi("delete", new String[]{"name", edName}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
				hkBusy(false);
				if (ok) { hkToast("حذف شد", true); edDirty = false; finish(); }
				else hkToast(err, false);
			}});
		}}, null);
	}
	// duplicate this file under a new name and show the copy's password
	void edDuplicate() {
		// Asks for a new name and duplicates the current file on the server; the copy's
		// credentials are shown only when a password comes back.
		hkForm("کپی فایل", "نام فایل جدید را وارد کنید. محتوا کپی می‌شود و رمز تازه‌ای ساخته می‌شود.", new String[]{"نام فایل جدید"}, null, new boolean[]{false}, "ساخت کپی", new HkVals() { public void run(String[] v) {
			final String nname = v[0].trim();
			// Same name rule as creation, checked before any request.
			if (!nname.matches("[A-Za-z0-9_-]{1,40}")) { hkToast("نام فایل فقط حروف انگلیسی، عدد، - و _ باشد", false); return; }
			hkBusy(true);
			hkApi("duplicate", new String[]{"name", edName, "new_name", nname}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
				hkBusy(false);
				if (ok) {
					hkToast("کپی ساخته شد", true);
					String pp = j.optString("pass", "");
					// show the new file's credentials when the server returns a password
					if (pp.length() > 0) edShowPass(nname, pp);
				} else hkToast(err, false);
			}});
		}});
	}
	// set / replace the file password and show the new one
	void edNewPass() {
		// The name is captured now so the form callback uses the file this screen was opened for.
		final String fname = edName;
		hkForm("تغییر رمز فایل", "رمز دلخواه خود را وارد کنید (۴ تا ۶۴ کاراکتر). رمز قبلی از کار می‌افتد.", new String[]{"رمز جدید"}, null, new boolean[]{true}, "ذخیره رمز", new HkVals() { public void run(String[] v) {
			String np = (v != null && v.length > 0 && v[0] != null) ? v[0] : "";
			// Untrimmed length must be 4 to 64; on success the new password is stored locally and
			// shown.
			if (np.length() < 4 || np.length() > 64) { hkToast("رمز باید بین ۴ تا ۶۴ کاراکتر باشد", false); return; }
			hkBusy(true);
			final String newPass = np;
			hkApi("setpass", new String[]{"name", fname, "pass", np}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
				hkBusy(false);
				if (ok) {
					try { hkPrefs().edit().putString("fpass_" + fname, newPass).commit(); } catch (Throwable ig) { }
					hkToast("رمز فایل تغییر کرد", true);
					edShowPass(fname, newPass);
				} else hkToast(err, false);
			}});
		}});
	}
	/**
	 * Toolbar chip; danger tools are tinted red in background, border, icon and label.
	 */
	LinearLayout edTool(String label, String icon, boolean danger, View.OnClickListener click) {
		LinearLayout t = hkRow(); t.setBackground(hkStroke(danger ? 0x22FF5468 : HK_CARD2, danger ? HK_BAD : HK_LINE, 12f)); t.setPadding(hkDp(12f), hkDp(9f), hkDp(14f), hkDp(9f));
		t.addView(hkIcon(icon, danger ? HK_BAD : HK_TEXT, 18f));
		TextView lab = hkText(label, 13f, danger ? HK_BAD : HK_TEXT, true); lab.setPadding(hkDp(6f), 0, 0, 0); t.addView(lab);
		t.setClickable(true); t.setOnClickListener(click); hkPress(t); return t;
	}
	
	/**
	 * Unsaved changes prompt before leaving; confirming clears the flag first so finish goes
	 * through.
	 */
	@Override public void onBackPressed() { if (edDirty) hkDialog("تغییرات ذخیره نشده", "اگر خارج شوید تغییرات از بین می‌رود.", "خروج بدون ذخیره", "ادامه ویرایش", true, new Runnable() { public void run() { edDirty = false; finish(); } }, null); else super.onBackPressed(); }
	
	/**
	 * Editor state: edOrig is the last saved or loaded text and edDirty is true whenever the
	 * editor text differs from it.
	 */
	String edMode = "create", edName = "", edType = "json", edPath = "", edOrig = "";
	boolean edDirty = false;
	/**
	 * edNameF, edPassF, the type cards and starter rows exist only in create mode and stay null
	 * when editing.
	 */
	LinearLayout edBody, edNameF, edPassF, edCardJson, edCardHtml;
	EditText edText; TextView edStatus, edSaveBtn; View edBar, edRowJson, edRowHtml;
	
	/**
	 * Reads the intent extras, builds the top bar, then create fields or the file link, the
	 * editor, status line and toolbar; in edit mode it finally starts loading the file.
	 */
	public void _buildUi() {
		linear1.removeAllViews(); linear1.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); linear1.setBackgroundColor(HK_BG);
		edMode = getIntent().getStringExtra("mode"); if (edMode == null) edMode = "create";
		edName = getIntent().getStringExtra("name"); if (edName == null) edName = "";
		// An empty or missing type keeps the default "json".
		String ty = getIntent().getStringExtra("type"); if (ty != null && ty.length() > 0) edType = ty;
		String pa = getIntent().getStringExtra("path"); if (pa != null) edPath = pa;
		LinearLayout col = hkCol(); linear1.addView(col, hkLp(-1, -1));
		LinearLayout bar = hkRow(); bar.setPadding(hkDp(14f), hkDp(12f), hkDp(14f), hkDp(12f));
		bar.addView(hkIconBtn("ic_arrow", HK_TEXT, HK_CARD2, HK_LINE, 42f, new View.OnClickListener() { public void onClick(View v) { onBackPressed(); } }));
		TextView ttl = hkText(edIsEdit() ? edName : "فایل جدید", 18f, HK_TEXT, true);
		ttl.setSingleLine(true); ttl.setEllipsize(TextUtils.TruncateAt.END); ttl.setPadding(hkDp(12f), 0, hkDp(12f), 0);
		bar.addView(ttl, new LinearLayout.LayoutParams(0, -2, 1f));
		edSaveBtn = hkButton("ذخیره", true); edSaveBtn.setPadding(hkDp(20f), hkDp(10f), hkDp(20f), hkDp(10f));
		edSaveBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { edSave(); } });
		bar.addView(edSaveBtn);
		col.addView(bar, hkLp(-1, -2));
		ScrollView sv = new ScrollView(this); sv.setVerticalScrollBarEnabled(false);
		edBody = hkCol(); edBody.setPadding(hkDp(16f), hkDp(4f), hkDp(16f), hkDp(24f));
		sv.addView(edBody, new ViewGroup.LayoutParams(-1, -2));
		col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
		// Create mode asks for name, password and type and offers starter content; edit mode
		// instead shows the file's public link.
		if (!edIsEdit()) {
			edNameF = hkField("نام فایل", "ic_file", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); edBody.addView(edNameF, hkLpM(-1, -2, 0, 4, 0, 8));
			edPassF = hkField("رمز فایل", "ic_key", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); edBody.addView(edPassF, hkLpM(-1, -2, 0, 0, 0, 12));
			LinearLayout crow = hkRow();
			edCardJson = edTypeCard("bd_json", "سرور JSON", "داده برای اپلیکیشن‌ها", "json");
			edCardHtml = edTypeCard("bd_html", "سرور HTML", "صفحه و وب‌سایت", "html");
			LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f); cp.leftMargin = 0; crow.addView(edCardJson, cp);
			LinearLayout.LayoutParams cp2 = new LinearLayout.LayoutParams(0, -2, 1f); cp2.leftMargin = hkDp(10f); crow.addView(edCardHtml, cp2);
			edBody.addView(crow, hkLpM(-1, -2, 0, 0, 0, 12));
			edBody.addView(hkText("شروع سریع", 12.5f, HK_MUTED, true), hkLpM(-2, -2, 2, 0, 0, 6));
			edRowJson = edStarterRow(new String[]{"آرایه خالی", "آبجکت خالی", "نمونه لیست"}, new String[]{"[]", "{}", "[\n  {\n    \"id\": 1,\n    \"title\": \"نمونه\",\n    \"link\": \"https://example.com\"\n  }\n]"});
			edRowHtml = edStarterRow(new String[]{"ساده", "لندینگ", "صفحه لینک‌ها", "اطلاعیه", "خالی"}, new String[]{hkTemplate(1), hkTemplate(2), hkTemplate(3), hkTemplate(4), hkTemplate(0)});
			edBody.addView(edRowJson, hkLpM(-1, -2, 0, 0, 0, 12));
			edBody.addView(edRowHtml, hkLpM(-1, -2, 0, 0, 0, 12));
		} else {
			// The public link is the base URL plus the path from the intent, offered for copying
			// or opening.
			final String url = hkBase() + edPath;
			LinearLayout lr = hkRow(); lr.setBackground(hkStroke(HK_CARD, HK_LINE, 16f)); lr.setPadding(hkDp(12f), hkDp(6f), hkDp(6f), hkDp(6f));
			TextView lt = hkText(url, 12f, 0xFFC9C9D6, false); lt.setSingleLine(true); lt.setEllipsize(TextUtils.TruncateAt.MIDDLE); lt.setTextDirection(View.TEXT_DIRECTION_LTR); lt.setGravity(Gravity.LEFT);
			lr.addView(lt, new LinearLayout.LayoutParams(0, -2, 1f));
			FrameLayout cb = hkIconBtn("ic_copy", HK_TEXT, HK_CARD2, 0, 38f, new View.OnClickListener() { public void onClick(View v) { hkCopy(url, "لینک کپی شد"); } });
			FrameLayout ob = hkIconBtn("ic_open", HK_TEXT, HK_CARD2, 0, 38f, new View.OnClickListener() { public void onClick(View v) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable e) { hkToast("بازکردن لینک ممکن نیست", false); } } });
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(hkDp(38f), hkDp(38f)); lp.leftMargin = hkDp(6f); lr.addView(cb, lp);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(hkDp(38f), hkDp(38f)); lp2.leftMargin = hkDp(6f); lr.addView(ob, lp2);
			edBody.addView(lr, hkLpM(-1, -2, 0, 4, 0, 12));
		}
		edText = new EditText(this); edText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		edText.setGravity(Gravity.TOP | Gravity.LEFT); edText.setTextDirection(View.TEXT_DIRECTION_LTR); edText.setTypeface(android.graphics.Typeface.MONOSPACE);
		edText.setTextSize(13f); edText.setTextColor(HK_TEXT); edText.setHintTextColor(0xFF5E5E6C);
		edText.setBackground(hkStroke(0xFF0A0A0F, HK_LINE, 16f)); edText.setPadding(hkDp(14f), hkDp(14f), hkDp(14f), hkDp(14f)); edText.setMinHeight(hkDp(320f));
		// Every keystroke recomputes dirty state against edOrig and revalidates, so the status
		// line stays current.
		edText.addTextChangedListener(new TextWatcher() { public void onTextChanged(CharSequence s, int st, int b, int cc) { edDirty = !s.toString().equals(edOrig); edValidate(); } public void beforeTextChanged(CharSequence s, int st, int c, int a) { } public void afterTextChanged(Editable s) { } });
		edBody.addView(edText, hkLp(-1, -2));
		edStatus = hkText("", 12.5f, HK_MUTED, false); edBody.addView(edStatus, hkLpM(-1, -2, 2, 8, 2, 0));
		HorizontalScrollView ts = new HorizontalScrollView(this); ts.setHorizontalScrollBarEnabled(false);
		LinearLayout trow = hkRow();
		LinearLayout.LayoutParams tp = hkLpM(-2, -2, 0, 0, 8, 0);
		trow.addView(edTool("مرتب‌سازی", "ic_format", false, new View.OnClickListener() { public void onClick(View v) { edFormat(); } }), tp);
		// Preview is refused while JSON is invalid.
		trow.addView(edTool("پیش‌نمایش", "ic_play", false, new View.OnClickListener() { public void onClick(View v) { if (!edValidate()) { hkToast("اول ساختار JSON را درست کنید", false); return; } hkPreview(edType, edText.getText().toString()); } }), hkLpM(-2, -2, 0, 0, 8, 0));
		trow.addView(edTool("بررسی", "ic_check", false, new View.OnClickListener() { public void onClick(View v) { if (edValidate()) hkToast("ساختار درست است", true); else hkToast("ساختار JSON خطا دارد", false); } }), hkLpM(-2, -2, 0, 0, 8, 0));
		if (edIsEdit()) {
			trow.addView(edTool("کپی فایل", "ic_copy", false, new View.OnClickListener() { public void onClick(View v) { edDuplicate(); } }), hkLpM(-2, -2, 0, 0, 8, 0));
			// Shows the file password from a fresh "get", falling back to the locally saved one
			// when the request fails or returns none; a newer server password overwrites the saved
			// one.
			trow.addView(edTool("رمز فایل", "ic_key", false, new View.OnClickListener() { public void onClick(View v) {
				String fname = edName == null ? "" : edName;
				String localPass = "";
				try { localPass = hkPrefs().getString("fpass_" + fname, ""); } catch (Throwable ig) { }
				if (localPass == null) localPass = "";
				final String fallback = localPass, fn = fname;
				// fetch the file's password from the server, falling back to the saved one
				hkApi("get", new String[]{"name", fname}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
					String pp = fallback;
					try {
						if (ok && j != null) {
							JSONObject fi = j.optJSONObject("file");
							// Reads "pass" from the "file" object when present, otherwise from the
							// top level.
							String sp = fi != null ? fi.optString("pass", "") : j.optString("pass", "");
							if (sp == null) sp = "";
							if (sp.length() > 0) { pp = sp; hkPrefs().edit().putString("fpass_" + fn, sp).commit(); }
						}
					} catch (Throwable ig) { }
					edShowPass(fn, pp);
				}});
			} }), hkLpM(-2, -2, 0, 0, 8, 0));
			trow.addView(edTool("حذف", "ic_delete", true, new View.OnClickListener() { public void onClick(View v) { edDelete(); } }), hkLpM(-2, -2, 0, 0, 0, 0));
		}
		ts.addView(trow);
		edBody.addView(ts, hkLpM(-1, -2, 0, 12, 0, 0));
		// Applying the type after all views exist styles the cards, rows, hint and status for the
		// starting type.
		edBar = bar; edSetType(edType);
		if (edIsEdit()) edLoad();
	}
	
	/**
	 * The bar appears first, then the body's children one by one, 80 ms plus 60 ms per child.
	 */
	public void _playIntro() {
		hkIn(edBar, 0); hkStagger(edBody, 80, 60);
	}
	
	/**
	 * Result for hkApi callers, delivered on the UI thread: ok mirrors the server's flag, body is
	 * null when the reply was not JSON, and errorMsg holds the message or an error text.
	 */
	interface HkCb { void done(boolean ok, JSONObject body, String errorMsg); }
	
}
