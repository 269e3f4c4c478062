/*
 * Drives the sign-up screen. It builds the form in code, checks the username and both password
 * entries, posts them to the server, and on success stores the returned session and starts the
 * home screen in a fresh task. Around that sits a shared toolkit. It includes preference-backed
 * session storage and a background-thread form POST (hkApi) whose callback runs on the main
 * thread. It also covers a guest support-ticket flow with locally kept read state, notification
 * and ad polling, dialogs, an overlay for toasts and a busy screen, animations and a crash
 * handler. onCreate sets the layout, finds linear1, then installs the crash handler, colors the
 * system bars, builds the UI and plays the intro, in that order.
 */
package ir.quavenex.app;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

	
	// ===================== HomeKit: ارتباط با سرور =====================

	final String HK_DEFAULT_BASE = "https://app-host.example/panel/";

	// آدرس پنل ادمین
	final String HK_ADMIN_URL = "https://app-host.example/panel/admin/";

	/**
	 * Returns the API base with exactly one trailing slash. A stored server value shorter than 8
	 * characters, including no stored value, falls back to HK_DEFAULT_BASE. Otherwise all trailing
	 * slashes are stripped and one is added back, so "x/panel//" becomes "x/panel/". hkApi appends
	 * "api/<action>.php" to this.
	 */
	String hkBase() {
		// مسیر ثابت سرور، مگر آدرسی در تنظیمات (server) ذخیره شده باشد.
		String s = hkPrefs().getString("server", ""); return s.length() < 8 ? HK_DEFAULT_BASE : s.replaceAll("/+$", "") + "/";
	}

	/**
	 * Session token written by hkSaveSession. When none is stored, hkApi sends no token field and
	 * hkCheckNotifications skips its request.
	 */
	String hkToken() {
		return hkPrefs().getString("token", "");
	}

	/**
	 * Session values, ticket read state and shown-notice flags are all read through here, so the
	 * one-time migration runs before any of them. When the current store has neither token nor
	 * user but the older store has either, the four session keys are copied with commit() and the
	 * old store is cleared. After that, the current store contains a token key, so the copy never
	 * repeats. Any failure is swallowed, and the current store is still returned.
	 */
	SharedPreferences hkPrefs() {
		SharedPreferences p = getSharedPreferences("na_prefs", MODE_PRIVATE);
		try {
			// انتقال اکانت نسخه‌های قبلی بدون تغییر شکل اکانت در سرور
			if (!p.contains("token") && !p.contains("user")) {
				SharedPreferences old = getSharedPreferences("hell_prefs", MODE_PRIVATE);
				if (old.contains("token") || old.contains("user")) {
					p.edit().putString("token", old.getString("token", ""))
					.putString("user", old.getString("user", ""))
					.putString("pass", old.getString("pass", ""))
					.putString("session_ip", old.getString("session_ip", "")).commit();
					// Cleared only after the copy has been committed synchronously, so an
					// interruption between the two leaves the data in both stores rather than in
					// neither.
					old.edit().clear().commit();
				}
			}
		} catch (Throwable ignored) {}
		return p;
	}

	// شناسه مهمان برای ارتباط مستقیم با پشتیبانی وقتی کاربر وارد حساب نیست

	String hkDeviceGuestId() {
		try {
			// Returns a zero-length result when ANDROID_ID is missing, shorter than 8 characters
			// or equal to one fixed rejected value. Otherwise it hashes a fixed prefix plus the ID
			// with SHA-256 and hex-encodes the first 16 bytes after a leading "d", giving 33
			// characters. The same ID on the same device always gives the same guest ID. Any
			// exception also gives a zero-length result, which makes hkGuestId fall back to a
			// stored random ID.
			String aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			if (aid == null || aid.length() < 8 || "9774d56d682e549c".equals(aid)) return "";
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
			byte[] h = md.digest(("na-server:" + aid).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder("d");
			// Masking with 0xff turns each signed byte into 0..255, so %02x always writes exactly
			// two hex digits; a negative byte without the mask would print as eight.
			for (int i = 0; i < 16; i++) sb.append(String.format(java.util.Locale.US, "%02x", h[i] & 0xff));
			return sb.toString();
		} catch (Throwable e) { return ""; }
	}

	// شناسه مهمان پایدار برای ارتباط مستقیم با پشتیبانی
	String hkGuestId() {
		// Prefers the device-derived ID. Only when that is unavailable does it use a random UUID
		// stored under guest_id. That UUID is created once, with dashes removed, and reused while
		// the stored value has at least 8 characters. The result is sent as guest_id with the
		// ticket list, create and reply calls.
		String d = hkDeviceGuestId();
		if (d.length() > 0) return d;
		SharedPreferences p = hkPrefs();
		String id = p.getString("guest_id", "");
		if (id.length() < 8) {
			id = UUID.randomUUID().toString().replace("-", "");
			if (id.length() > 32) id = id.substring(0, 32);
			p.edit().putString("guest_id", id).commit();
		}
		return id;
	}

// به‌روزرسانی بج پیام‌های جدید روی آیکن گفتگو
	void hkRefreshChatBadge(final TextView badge) {
		// Fetches this device's tickets and shows the summed count of new admin replies from
		// hkCountUnreadTickets. The count is capped to "9+" above 9. The badge is hidden on zero
		// or on any failed response. hkApi delivers the callback on the main thread, so the view
		// can be changed there directly.
		if (badge == null) return;
		try {
			hkApi("tickets", new String[]{"guest_id", hkGuestId()}, new HkCb() {
					public void done(boolean ok, JSONObject j, String err) {
						try {
							int n = 0;
							if (ok && j != null) {
								JSONArray ar = j.optJSONArray("tickets");
								n = hkCountUnreadTickets(ar);
							}
							if (n > 0) {
								badge.setText(n > 9 ? "9+" : String.valueOf(n));
								badge.setVisibility(View.VISIBLE);
							} else badge.setVisibility(View.GONE);
						} catch (Throwable ig) {}
					}
				});
		} catch (Throwable e) {}
	}

	String hkUser() {
		return hkPrefs().getString("user", "");
	}

	// علامت پیام جدید برای هر تیکت

	boolean hkTicketIsUnread(JSONObject t) {
		// A ticket counts as unread only when it has at least one admin message whose time is
		// later than the seen time stored for its id. hkTicketMarkRead stores both the seen time
		// and the seen count. A ticket never marked has seen 0 and seenN -1, so any admin message
		// with a positive time makes it unread. Example: seen=1000 and admin times 900 and 1200
		// give last=1200, which is above 1000, so the result is true.
		if (t == null) return false;
		int id = t.optInt("id");
		long seen = hkPrefs().getLong("tseen_" + id, 0);
		int seenN = hkPrefs().getInt("tseen_n_" + id, -1);
		int cntA = 0;
		long last = 0;
		JSONArray ms = t.optJSONArray("msgs");
		if (ms != null) for (int i2 = 0; i2 < ms.length(); i2++) {
				JSONObject t2 = ms.optJSONObject(i2);
				if (t2 == null) continue;
				if ("admin".equals(t2.optString("by"))) {
					cntA++;
					long tm = t2.optLong("time");
					if (tm > last) last = tm;
				}
			}
		if (cntA == 0) return false;
		// جواب جدید فقط وقتی بعد از آخرین بازدید تیکت اضافه شده باشد
			if (seenN < 0 || cntA > seenN || last > seen) if (last != 0 && last > seen) return true;
		return false;
	}

	/* ================= HomeKit: آماده‌سازی ================= */
	int hkDp(float dp) {
		// Converts dp to pixels with the screen density and rounds half up. Example: 14dp at
		// density 2.625 gives 36.75 + 0.5 = 37.25, which casts to 37.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	// تازه‌سازی بج هر 6 ثانیه

	void hkStartTicketBadgePoll(final TextView badge) {
		// Refreshes right away, then posts a runnable on the main looper every 6 seconds. That
		// runnable refreshes and re-enters this method, which arms the next delay. The chain stops
		// once the activity is finishing. A null badge never starts it.
		if (badge == null) return;
		try {
			hkRefreshChatBadge(badge);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					public void run() {
						try {
							if (isFinishing()) return;
							hkRefreshChatBadge(badge);
							hkStartTicketBadgePoll(badge);
						} catch (Throwable ig) {}
					}}, 6000);
		} catch (Throwable e) {}
	}

// علامت‌گذاری تیکت به عنوان دیده شده

	void hkTicketMarkRead(JSONObject t) {
		// Records the ticket as seen. Under tseen_<id> it stores the later of the newest admin
		// message time and now. Under tseen_n_<id> it stores the number of admin messages. Times
		// are Unix seconds, matching currentTimeMillis divided by 1000. Tickets without a positive
		// id are skipped. Example: admin times 500 and 700 with now=900 store seen=900 and count
		// 2. hkTicketIsUnread then stays false until an admin message with a time above 900
		// arrives.
		if (t == null) return;
		try {
			int id = t.optInt("id");
			if (id <= 0) return;
			int cntA = 0;
			long last = 0;
			JSONArray ms = t.optJSONArray("msgs");
			if (ms != null) for (int i2 = 0; i2 < ms.length(); i2++) {
					JSONObject t2 = ms.optJSONObject(i2);
					if (t2 == null) continue;
					if ("admin".equals(t2.optString("by"))) {
						cntA++;
						long tm = t2.optLong("time");
						if (tm > last) last = tm;
					}
				}
			long now = System.currentTimeMillis() / 1000L;
			if (last <= 0) last = now;
			// Taking the later value means a server clock running ahead of the device still leaves
			// seen at or past every admin message present now.
			long seen = last >= now ? last : now;
			SharedPreferences.Editor e = hkPrefs().edit();
			e.putLong("tseen_" + id, seen);
			e.putInt("tseen_n_" + id, cntA);
			e.commit();
		} catch (Throwable ig) {}
	}

	/**
	 * Counts admin messages newer than the stored seen time. It does so only when the ticket was
	 * never marked (seenN -1) or has gained admin messages since marking. Otherwise it returns 0
	 * even if some times are later than seen. Example: with seenN=2 and three admin messages, one
	 * of them after seen, the result is 1. With seenN=3 and the same data, the result is 0.
	 */
	int hkTicketNewMsgs(JSONObject t) {
		if (t == null) return 0;
		int id = t.optInt("id");
		long seen = hkPrefs().getLong("tseen_" + id, 0);
		int seenN = hkPrefs().getInt("tseen_n_" + id, -1);
		int cntA = 0;
		int newer = 0;
		JSONArray ms = t.optJSONArray("msgs");
		if (ms != null) for (int i2 = 0; i2 < ms.length(); i2++) {
				JSONObject t2 = ms.optJSONObject(i2);
				if (t2 == null) continue;
				if ("admin".equals(t2.optString("by"))) {
					cntA++;
					if (t2.optLong("time") > seen) newer++;
				}
			}
		// فقط وقتی تیکت هنوز دیده نشده یا پاسخ تازه‌ای از ادمین اضافه شده باشد
			if (seenN < 0 || cntA > seenN) return newer;
		return 0;
	}

	// تعداد جواب‌های جدید روی همه تیکت‌های این گوشی

	int hkCountUnreadTickets(JSONArray list) {
		// Sums hkTicketNewMsgs over the list. Entries that are not objects come back as null from
		// optJSONObject and count 0.
		if (list == null) return 0;
		int n = 0;
		for (int i = 0; i < list.length(); i++) n += hkTicketNewMsgs(list.optJSONObject(i));
		return n;
	}

	// درخواست اجازه اعلان در اندروید ۱۳+

	void hkRequestNotifyPermission() {
		// Only on API 33 and up, and only while POST_NOTIFICATIONS is not granted, does it show
		// the runtime prompt. 9911 is the request code handed back to the permission-result
		// callback. On older versions notifications need no runtime grant.
		try {
			if (Build.VERSION.SDK_INT >= 33) {
				if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 9911);
				}
			}
		} catch (Throwable ignored) {}
	}

	// نمایش یک اعلان سیستمی

	void hkShowNotify(String title, String body) {
		// Plain title and body notice with no link and no picture.
		hkShowNotifyEx(title, body, "", "");
	}

	static int hkNidSeq; // keeps ids of notices shown in the same millisecond apart
	// نمایش اعلان سیستمی با عکس و دکمه باز کردن لینک
	void hkShowNotifyEx(String title, String body, String link, String image) {
		// Posts a high-importance system notification. A blank title becomes a default name, and
		// null body, link or image become empty. On API 26 and up the channel is created on every
		// call, which the platform allows for an existing channel ID. With a link, tapping the
		// notice or its action button opens the link through ACTION_VIEW. With an image URL, a
		// worker thread downloads it and the notice is posted from the main thread. Without an
		// image it posts immediately.
		try {
			if (title == null || title.length() <= 0) title = "NA Server";
			if (body == null) body = "";
			link = link != null ? link.trim() : "";
			image = image != null ? image.trim() : "";
			final String fLink = link, fImage = image, fBody = body;
			android.app.NotificationManager nm =
				(android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm == null) return;
			if (Build.VERSION.SDK_INT >= 26) {
				android.app.NotificationChannel ch = new android.app.NotificationChannel(
					"na_server_alerts",
					"اعلان NA Server",
					android.app.NotificationManager.IMPORTANCE_HIGH);
				ch.enableVibration(true);
				ch.enableLights(true);
				try {
					ch.setSound(
						android.provider.Settings.System.DEFAULT_NOTIFICATION_URI,
						new android.media.AudioAttributes.Builder()
						.setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION).build());
				} catch (Throwable ig) {}
				nm.createNotificationChannel(ch);
			}
			// Before API 26 there are no channels, so the builder sets PRIORITY_HIGH directly to
			// get the same prominence.
			final Notification.Builder fb = (Build.VERSION.SDK_INT >= 26)
				? new Notification.Builder(this, "na_server_alerts")
				: new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH);
			// The small icon falls back from a drawable named ic_notify, to the app icon, to a
			// system info icon. The platform rejects a notification without a valid small icon.
			int smallIc = getResources().getIdentifier(
				"ic_notify", "drawable", getPackageName());
			if (smallIc == 0) smallIc = getApplicationInfo().icon;
			if (smallIc == 0) smallIc = android.R.drawable.ic_dialog_info;
			fb.setSmallIcon(smallIc);
			fb.setContentTitle(title);
			fb.setContentText(body);
			fb.setAutoCancel(true);
			fb.setDefaults(Notification.DEFAULT_ALL);
			try { fb.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI); }
			catch (Throwable ig) {}
			if (fLink.length() > 0) {
				try {
					final android.content.Intent it = new android.content.Intent(
						Intent.ACTION_VIEW, Uri.parse(fLink));
					it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
					// FLAG_IMMUTABLE exists from API 23 and must be given for PendingIntents on
					// apps targeting API 31 and up.
					final int fl = (Build.VERSION.SDK_INT >= 23)
						? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
						: PendingIntent.FLAG_UPDATE_CURRENT;
					// The request code is the low 16 bits of the clock. Successive notices
					// therefore normally get separate PendingIntents rather than
					// FLAG_UPDATE_CURRENT rewriting one shared entry.
					final PendingIntent pi = PendingIntent.getActivity(
						getApplicationContext(),
						(int)(System.currentTimeMillis() & 0xFFFFL), it, fl);
					fb.setContentIntent(pi);
					if (Build.VERSION.SDK_INT >= 20) {
						fb.addAction(smallIc, "باز کردن لینک", pi);
					}
				} catch (Throwable ig) {}
			}
			// The ID keeps 20 bits of clock plus counter, so IDs repeat after about 1,048,576 ms,
			// roughly 17.5 minutes. A repeated ID replaces the older notice that used it.
			final int nid = (int)((System.currentTimeMillis() + hkNidSeq++) & 0xFFFFFL);
			if (fImage.length() > 0) {
				final String furl = fImage;
				final Notification.Builder nfb = fb;
				final NotificationManager fnm = nm;
				final String fbody = fBody;
				// The download runs on a worker thread because network I/O on the main thread is
				// refused by the platform. Both timeouts are 4 seconds. Any failure leaves bmp
				// null.
				new Thread(new Runnable() {
						public void run() {
							Bitmap bmp = null;
							try {
								java.net.HttpURLConnection c = (java.net.HttpURLConnection)
									new URL(furl).openConnection();
								c.setConnectTimeout(4000);
								c.setReadTimeout(4000);
								c.connect();
								java.io.InputStream in = c.getInputStream();
								bmp = BitmapFactory.decodeStream(in);
								in.close();
							} catch (Throwable ig2) {}
							final Bitmap fbmp = bmp;
							runOnUiThread(new Runnable() {
									public void run() {
										try {
											// A decoded picture becomes the large icon and the
											// expanded big picture. If decoding failed, the notice
											// falls back to the expandable text style, so it is
											// still posted.
											if (fbmp != null) {
												nfb.setLargeIcon(fbmp);
												if (Build.VERSION.SDK_INT >= 16) {
													nfb.setStyle(new Notification.BigPictureStyle()
														.bigPicture(fbmp)
														.setSummaryText(fbody)
														.bigLargeIcon((Bitmap) null));
												}
											} else if (Build.VERSION.SDK_INT >= 16) {
												nfb.setStyle(new Notification.BigTextStyle()
													.bigText(fbody));
											}
											fnm.notify(nid, nfb.build());
										} catch (Throwable ig3) {
											// If styling or building throws, one more plain
											// attempt posts whatever the builder already holds.
											try { fnm.notify(nid, nfb.build()); }
											catch (Throwable ig4) {}
										}
									}});
						}}).start();
			} else {
				if (Build.VERSION.SDK_INT >= 16) {
					fb.setStyle(new Notification.BigTextStyle().bigText(body));
				}
				nm.notify(nid, fb.build());
			}
		} catch (Throwable ig) {}
	}

	// چک اعلان‌ها به فاصله کم وقتی اینترنت وصل باشد

	boolean hkPollSched = false;

	// دریافت اعلان‌های خوانده‌نشده از ادمین و نمایش اعلان سیستمی

	void hkCheckNotifications() {
		// Does nothing without a stored token. It asks for the permission first, so the first poll
		// can already prompt. For each unread notification not yet flagged on this device, it
		// shows the notice and reports it through notification_read with no callback.
		try {
			hkRequestNotifyPermission();
			if (hkToken() == null || hkToken().length() == 0) return;
			hkApi("notifications", new String[0], new HkCb() {
					public void done(boolean ok, JSONObject j, String err) {
						if (!ok || j == null) return;
						try {
							JSONArray ns = j.optJSONArray("notifications");
							if (ns == null || ns.length() == 0) return;
							for (int i = 0; i < ns.length(); i++) {
								JSONObject n = ns.optJSONObject(i);
								if (n == null) continue;
								if (n.optBoolean("read", false)) continue;
								int nid = n.optInt("id");
								String flagKey = "nshown_" + nid;
								if (hkPrefs().getBoolean(flagKey, false)) continue;
								String nt = n.optString("title", "اعلان");
								String nn = n.optString("text", "");
								String nlnk = n.optString("link", "");
								String nimg = n.optString("image", "");
								// The nshown flag is committed before the notice is shown. If the
								// read report fails and the server lists the same item again, it
								// is still not shown twice.
								hkPrefs().edit().putBoolean(flagKey, true).commit();
								hkShowNotifyEx(nt, nn, nlnk, nimg);
								try {
									hkApi("notification_read",
										new String[]{"id", String.valueOf(nid)}, null);
								} catch (Throwable ig2) {}
							}
						} catch (Throwable ig) {}
					}});
		} catch (Throwable ig) {}
	}

	// دریافت آخرین تبلیغات سراسری و نمایش اعلان سیستمی

	void hkCheckAds() {
		try {
			// Unlike hkCheckNotifications, this runs without a token. It asks for ads after the
			// highest id handled so far, stored as ads_after and 0 at first. Each newer ad is
			// shown once, guarded by an adshown_<id> flag, and the cursor moves to the largest id
			// received. Example: with ads_after=5, ads 6 and 8 are both shown and ads_after
			// becomes 8. The next request then sends after_id=8.
			final int after = hkPrefs().getInt("ads_after", 0);
			hkApi("ads", new String[]{"after_id", String.valueOf(after)}, new HkCb() {
					public void done(boolean ok, JSONObject j, String err) {
						if (!ok || j == null) return;
						try {
							JSONArray ads = j.optJSONArray("ads");
							if (ads == null) return;
							int maxId = after;
							for (int i = 0; i < ads.length(); i++) {
								JSONObject a = ads.optJSONObject(i);
								if (a == null) continue;
								int id = a.optInt("id", 0);
								// Ids at or below the cursor are skipped even if the server
								// returns them again.
								if (id <= after) continue;
								if (id > maxId) maxId = id;
								String flagKey = "adshown_" + id;
								if (hkPrefs().getBoolean(flagKey, false)) continue;
								hkPrefs().edit().putBoolean(flagKey, true).commit();
								hkShowNotifyEx(a.optString("title", "تبلیغ"),
									a.optString("text", ""),
									a.optString("link", ""),
									a.optString("image", ""));
							}
							if (maxId > after) {
								// Written only when the cursor actually moved.
								hkPrefs().edit().putInt("ads_after", maxId).commit();
							}
						} catch (Throwable ig) {}
					}});
		} catch (Throwable ig) {}
	}

	// درخواست معاف‌سازی از محدودیت باتری

	void hkRequestBatteryUnrestricted() {
		// Opens the system prompt that asks to exempt this package from battery optimization. It
		// does so only on API 23 and up, and only while the package is not exempt already. Errors,
		// such as no activity handling the intent, are swallowed.
		try {
			if (Build.VERSION.SDK_INT < 23) return;
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			String pkg = getPackageName();
			if (pm == null || pm.isIgnoringBatteryOptimizations(pkg)) return;
			Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			i.setData(Uri.parse("package:" + pkg));
			startActivity(i);
		} catch (Throwable ignored) {}
	}

	// فعال‌سازی سرویس پس‌زمینه تبلیغات و هشدار اجرای دوباره آن

	void hkScheduleAdAlarms() {
		// سرویس پس‌زمینه
		try {
			// Starts AdsBgService now, using a foreground-service start on API 26 and up; the
			// platform then requires the service to call startForeground soon after. It also sets
			// an alarm 120000 ms (two minutes) later that starts the service again. The
			// PendingIntent uses the fixed request code 44001 with FLAG_UPDATE_CURRENT, so calling
			// this again replaces the earlier alarm instead of adding another.
			Intent svc = new Intent(getApplicationContext(), AdsBgService.class);
			if (Build.VERSION.SDK_INT >= 26) getApplicationContext().startForegroundService(svc);
			else getApplicationContext().startService(svc);
		} catch (Throwable ignored) {}
		// هشدار دو دقیقه بعد برای اجرای دوباره سرویس
		try {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (am == null) return;
			long t0 = System.currentTimeMillis() + 120000;
			Intent in = new Intent(getApplicationContext(), AdsBgService.class);
			int fl = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 23) fl |= PendingIntent.FLAG_IMMUTABLE;
			PendingIntent pi = PendingIntent.getService(getApplicationContext(), 44001, in, fl);
			try {
				if (Build.VERSION.SDK_INT >= 21) {
					am.setAlarmClock(new AlarmManager.AlarmClockInfo(t0, pi), pi);
				} else if (Build.VERSION.SDK_INT >= 23) {
					am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t0, pi);
				} else {
					am.setExact(AlarmManager.RTC_WAKEUP, t0, pi);
				}
			} catch (Throwable e1) {
				// If setting the exact alarm throws, an inexact set() with the same time is tried;
				// a failure there is ignored as well.
				try { am.set(AlarmManager.RTC_WAKEUP, t0, pi); } catch (Throwable ig2) {}
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * Checks notifications and ads when the active network reports connected, or unconditionally
	 * if the connectivity lookup itself throws. It then re-runs itself after 5 seconds on the main
	 * looper. hkPollSched allows at most one queued re-run: calls made while one is pending still
	 * poll but queue nothing more. The flag is cleared just before the queued run re-enters, so
	 * exactly one chain continues until the activity finishes.
	 */
	void hkNotifyPoll() {
		try {
			android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			android.net.NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
			if (ni != null && ni.isConnected()) {
				hkCheckNotifications();
				hkCheckAds();
			}
		} catch (Throwable ig) {
			try { hkCheckNotifications(); hkCheckAds(); } catch (Throwable ig2) {}
		}
		if (hkPollSched) return;
		hkPollSched = true;
		try {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					public void run() {
						hkPollSched = false;
						try { if (!isFinishing()) hkNotifyPoll(); }
						catch (Throwable ig) {}
					}
				}, 5000);
		} catch (Throwable ig) { hkPollSched = false; }
	}

	void hkSaveSession(String token, String user) {
		// Keeps whatever password is already stored.
		hkSaveSession(token, user, null);
	}

	/**
	 * Token and user are always overwritten. The password is written only when a non-empty one is
	 * given, so null or empty keeps the earlier value. commit() writes synchronously, so the
	 * session is stored before the caller starts the next screen.
	 */
	void hkSaveSession(String token, String user, String pass) {
		SharedPreferences.Editor e = hkPrefs().edit().putString("token", token).putString("user", user);
		if (pass != null && pass.length() > 0) e.putString("pass", pass);
		e.commit();
	}

	Typeface hkFontCache;
	/**
	 * Set before the load attempt, so a missing or broken font asset is tried only once. After
	 * that hkTf returns null, and callers keep the default typeface.
	 */
	boolean hkFontTried = false;

	/**
	 * Loads the font from assets on the first call and caches it. The field is not synchronized;
	 * every caller here runs on the main thread.
	 */
	Typeface hkTf() {
		if (!hkFontTried) {
			hkFontTried = true;
			try { hkFontCache = Typeface.createFromAsset(getAssets(), "fonts/vazir.ttf"); }
			catch (Throwable ignored) { hkFontCache = null; }
		}
		return hkFontCache;
	}

	/* ================= Palette ================= */
	final int HK_BG     = 0xFF0D0D12;
	/**
	 * ARGB colors shared by every view built here. HK_A1 and HK_A2 are the two ends of the accent
	 * gradient used by hkGrad and the primary buttons. The HTML templates reuse the same values.
	 */
	final int HK_CARD   = 0xFF16161D;
	final int HK_CARD2  = 0xFF1D1D27;
	final int HK_LINE   = 0xFF2A2A36;
	final int HK_TEXT   = 0xFFF4F4F8;
	final int HK_MUTED  = 0xFF8E8E9A;
	final int HK_A1     = 0xFFFF5E3A;
	final int HK_A2     = 0xFFD6285A;
	final int HK_OK     = 0xFF35D07F;
	final int HK_BAD    = 0xFFFF5468;
	final int HK_WARN   = 0xFFFFB020;

	/* ================= Helpers ================= */
	void hkSystemBars() {
		// Paints the status and navigation bars with the background color (setStatusBarColor needs
		// API 21). It also resizes the window when the keyboard opens, so the scrolling form can
		// bring fields into view.
		try {
			getWindow().setStatusBarColor(HK_BG);
			getWindow().setNavigationBarColor(HK_BG);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} catch (Throwable ignored) {}
	}

	/**
	 * With clear=true the target starts in a fresh task and the current task's activities are
	 * removed, so Back cannot return to them. The fade replaces the default transition either way.
	 */
	void hkGo(Class<?> cls, boolean clear) {
		Intent i = new Intent(this, cls);
		if (clear) i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	GradientDrawable hkRound(int color, float dp) {
		GradientDrawable g = new GradientDrawable();
		g.setColor(color);
		g.setCornerRadius(hkDp(dp));
		return g;
	}

	/**
	 * dp is the corner radius. The border is always 1dp wide, whatever the radius.
	 */
	GradientDrawable hkStroke(int color, int stroke, float dp) {
		GradientDrawable g = hkRound(color, dp);
		g.setStroke(hkDp(1), stroke);
		return g;
	}

	/**
	 * Diagonal accent gradient, from top-left HK_A1 to bottom-right HK_A2.
	 */
	GradientDrawable hkGrad(float dp) {
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{HK_A1, HK_A2});
		g.setCornerRadius(hkDp(dp));
		return g;
	}

	LinearLayout hkCol() {
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		return l;
	}

	LinearLayout hkRow() {
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.setGravity(Gravity.CENTER_VERTICAL);
		return l;
	}

	LinearLayout.LayoutParams hkLp(int w, int h) {
		return new LinearLayout.LayoutParams(w, h);
	}

	/**
	 * Margins are in dp and get converted. Width and height are passed as given, so -1 and -2 mean
	 * MATCH_PARENT and WRAP_CONTENT, and any other value is already pixels, which is why callers
	 * pass hkDp(...) for fixed sizes.
	 */
	LinearLayout.LayoutParams hkLpM(int w, int h, float l, float t, float r, float b) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		lp.setMargins(hkDp(l), hkDp(t), hkDp(r), hkDp(b));
		return lp;
	}

	/**
	 * sp goes to setTextSize, which reads it as scaled pixels. When the custom font is
	 * unavailable, bold is applied to the default typeface instead.
	 */
	TextView hkText(String txt, float sp, int color, boolean bold) {
		TextView t = new TextView(this);
		t.setText(txt);
		t.setTextSize(sp);
		t.setTextColor(color);
		Typeface tf = hkTf();
		if (tf != null) t.setTypeface(tf, bold ? Typeface.BOLD : Typeface.NORMAL);
		else if (bold) t.setTypeface(null, Typeface.BOLD);
		return t;
	}

	/**
	 * Looks up the drawable by name at run time. An unknown name leaves the view empty but still
	 * sized. The SRC_IN filter repaints every opaque pixel with color, so the icon takes a single
	 * tint.
	 */
	ImageView hkIcon(String name, int color, float dp) {
		ImageView iv = new ImageView(this);
		int id = getResources().getIdentifier(name, "drawable", getPackageName());
		if (id != 0) iv.setImageResource(id);
		iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new LinearLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return iv;
	}

	/**
	 * Returning false leaves the touch unconsumed, so the view's click listener still fires. The
	 * listener only adds a scale-down on press and a restore on release or cancel.
	 */
	void hkPress(final View v) {
		v.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View vv, MotionEvent e) {
					int a = e.getActionMasked();
					if (a == MotionEvent.ACTION_DOWN) vv.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90).start();
					else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) vv.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
					return false;
				}
			});
	}

	/**
	 * The icon takes half the square and sits centered. A stroke of 0 means no border. Example:
	 * size 42 gives a 42dp square with a 21dp icon and 14dp corners.
	 */
	FrameLayout hkIconBtn(final String icon, int iconColor, int bg, int stroke, final float size, final View.OnClickListener cl) {
		FrameLayout f = new FrameLayout(this);
		f.setBackground(stroke != 0 ? hkStroke(bg, stroke, 14) : hkRound(bg, 14));
		ImageView iv = hkIcon(icon, iconColor, size * 0.5f);
		f.addView(iv, new FrameLayout.LayoutParams(hkDp(size * 0.5f), hkDp(size * 0.5f), Gravity.CENTER));
		f.setClickable(true);
		f.setOnClickListener(cl);
		hkPress(f);
		f.setLayoutParams(new LinearLayout.LayoutParams(hkDp(size), hkDp(size)));
		return f;
	}

	/* ================= ضد کرش عمومی ================= */
	void hkCrash() {
		try {
			// Installs a process-wide uncaught-exception handler once. A system property marks the
			// installation, so later activities calling this do not wrap the handler again. On a
			// crash it trims the stack trace, schedules CrashActivity with it 600 ms later through
			// a one-shot alarm, and ends the process. If building or scheduling that fails, the
			// previously installed handler receives the exception.
			if (System.getProperty("na.crash.handler") != null) return;
			System.setProperty("na.crash.handler", "1");
			final Context ctx = getApplicationContext();
			final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread t, Throwable ex) {
						try {
							StringWriter sw = new StringWriter();
							ex.printStackTrace(new PrintWriter(sw));
							String trace = sw.toString();
							// Trimmed to 8000 characters because intent extras travel through a
							// binder transaction of limited size.
							if (trace.length() > 8000) trace = trace.substring(0, 8000);
							Intent i = new Intent(ctx, CrashActivity.class);
							i.putExtra("error", trace);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							PendingIntent pi = PendingIntent.getActivity(ctx, 7711, i,
								PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
							AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
							am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600, pi);
							// The alarm is held by the system, so it still fires after this
							// process is killed. CrashActivity then opens in a cleared task.
							android.os.Process.killProcess(android.os.Process.myPid());
							System.exit(2);
						} catch (Throwable ig) {
							if (prev != null) prev.uncaughtException(t, ex);
						}
					}
				});
		} catch (Throwable ignored) {}
	}

	/* ================= انیمیشن و دیالوگ ================= */
	void hkIn(View v, int delay) {
		// Starts the view invisible and 22dp lower, then eases it into place over 420 ms after
		// delay ms.
		v.setAlpha(0f);
		v.setTranslationY(hkDp(22));
		v.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(420).setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
	}

	void hkStagger(ViewGroup g, int base, int step) {
		// Each child starts step ms after the previous one. Example: base 40 and step 65 give
		// delays of 40, 105, 170 ms and so on.
		for (int i = 0; i < g.getChildCount(); i++) hkIn(g.getChildAt(i), base + i * step);
	}

	void hkShake(View v) {
		// Horizontal shake with shrinking swings of 10, 8 and 4 dp over 420 ms. It ends at 0, so
		// the view settles back where it was.
		android.animation.ObjectAnimator an = android.animation.ObjectAnimator.ofFloat(v, "translationX", 0f, -hkDp(10), hkDp(10), -hkDp(8), hkDp(8), -hkDp(4), 0f);
		an.setDuration(420);
		an.start();
	}

	FrameLayout hkOverlay;

	void hkEnsureOverlay() {
		// Reuses the overlay while it is still attached. Otherwise it adds a new full-size layer
		// to the content root. The 60dp elevation draws toasts and the busy screen above the
		// screen's own views.
		if (hkOverlay != null && hkOverlay.getParent() != null) return;
		ViewGroup root = findViewById(android.R.id.content);
		hkOverlay = new FrameLayout(this);
		hkOverlay.setElevation(hkDp(60));
		root.addView(hkOverlay, new FrameLayout.LayoutParams(-1, -1));
	}

	/**
	 * In-window toast on the overlay rather than a system Toast. The border is green for success
	 * and red for errors, and the width is limited to the screen minus 40dp. It slides in, stays
	 * 2600 ms, then fades out and removes itself. Several toasts at once stack at the same top
	 * position.
	 */
	void hkToast(String msg, boolean ok) {
		try {
			hkEnsureOverlay();
			final TextView t = hkText(msg, 13.5f, 0xFFFFFFFF, true);
			t.setPadding(hkDp(16), hkDp(11), hkDp(16), hkDp(11));
			t.setBackground(hkStroke(0xF21F1F2A, ok ? HK_OK : HK_BAD, 14));
			t.setGravity(Gravity.CENTER);
			t.setMaxWidth(getResources().getDisplayMetrics().widthPixels - hkDp(40));
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			lp.topMargin = hkDp(52);
			hkOverlay.addView(t, lp);
			t.setAlpha(0f);
			t.setTranslationY(-hkDp(20));
			t.animate().alpha(1f).translationY(0f).setDuration(260).start();
			t.postDelayed(new Runnable() { public void run() {
					t.animate().alpha(0f).translationY(-hkDp(14)).setDuration(260).withEndAction(new Runnable() { public void run() {
							try { hkOverlay.removeView(t); } catch (Throwable ig) {}
						}}).start();
				}}, 2600);
		} catch (Throwable ignored) {}
	}

	View hkBusyView;
	android.animation.ObjectAnimator hkBusyAnim, hkBusyAnimY;

	/**
	 * Shows or removes a full-screen dimmed layer with a pulsing logo box. setClickable(true)
	 * makes the layer take every touch, so the screen under it cannot be used while it shows.
	 * Turning it on while already shown does nothing. Calls are not counted, so one off call hides
	 * it however many on calls came before.
	 */
	void hkBusy(boolean on) {
		try {
			hkEnsureOverlay();
			if (on) {
				if (hkBusyView == null) {
					FrameLayout a = new FrameLayout(this);
					// 0xCC black is 80 percent opaque.
					a.setBackgroundColor(0xCC000000);
					a.setClickable(true);
					LinearLayout box = new LinearLayout(this);
					box.setOrientation(LinearLayout.VERTICAL);
					box.setGravity(Gravity.CENTER);
					box.setBackground(hkRound(0xFF16161E, 18));
					box.setPadding(hkDp(22), hkDp(22), hkDp(22), hkDp(22));
					ImageView logo = new ImageView(this);
					try {
						int id = getApplicationInfo().icon;
						if (id != 0) logo.setImageResource(id);
					} catch (Throwable ig) {}
					logo.setScaleType(ImageView.ScaleType.FIT_XY);
					int sz = hkDp(56);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
					lp.gravity = Gravity.CENTER_HORIZONTAL;
					box.addView(logo, lp);
					TextView t = hkText("لطفا صبر کنید…", 13f, HK_MUTED, false);
					box.addView(t, hkLpM(-2, -2, 0, 12, 0, 0));
					a.addView(box, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
					android.animation.ObjectAnimator sx = android.animation.ObjectAnimator.ofFloat(box, "scaleX", 0.92f, 1.05f);
					android.animation.ObjectAnimator sy = android.animation.ObjectAnimator.ofFloat(box, "scaleY", 0.92f, 1.05f);
					sx.setDuration(650); sy.setDuration(650);
					sx.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
					sy.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
					sx.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
					sy.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
					sx.start(); sy.start();
					hkBusyAnim = sx; hkBusyAnimY = sy;
					hkOverlay.addView(a, new FrameLayout.LayoutParams(-1, -1));
					hkBusyView = a;
				}
			} else {
				// The two animators repeat without end, so they are cancelled before the view is
				// dropped.
				if (hkBusyAnim != null) { try { hkBusyAnim.cancel(); } catch (Throwable ig) {} hkBusyAnim = null; }
				if (hkBusyAnimY != null) { try { hkBusyAnimY.cancel(); } catch (Throwable ig) {} hkBusyAnimY = null; }
				if (hkBusyView != null) { try { hkOverlay.removeView(hkBusyView); } catch (Throwable ig) {} hkBusyView = null; }
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * Result of hkApi: ok is the response's own ok field. j is the parsed body, or null when
	 * unreachable or not JSON. err is the server message or a local error text.
	 */
	interface HkCb { void done(boolean ok, JSONObject j, String err); }

	/**
	 * Builds a dialog with no title that neither Back nor an outside tap can close, so every
	 * caller adds its own close button. The width is 90 percent of the screen capped at 380dp:
	 * 1080 px at density 3 gives min(972, 1140) = 972 px. The transparent window background lets
	 * the card's rounded corners show.
	 */
	android.app.Dialog hkMakeDialog(LinearLayout body) {
		android.app.Dialog d = new android.app.Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setCancelable(false);
		d.setCanceledOnTouchOutside(false);
		body.setBackground(hkStroke(HK_CARD, HK_LINE, 24));
		body.setPadding(hkDp(22), hkDp(22), hkDp(22), hkDp(18));
		body.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		d.setContentView(body);
		Window w = d.getWindow();
		if (w != null) {
			w.setBackgroundDrawable(new ColorDrawable(0x00000000));
			int scr = (int) Math.min(getResources().getDisplayMetrics().widthPixels * 0.9f, hkDp(380));
			w.setLayout(scr, ViewGroup.LayoutParams.WRAP_CONTENT);
			w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		return d;
	}

	/**
	 * Title, optional message and one or two buttons; a null noLabel gives a single button. danger
	 * swaps the primary gradient for a red outline. Each button dismisses first and then runs its
	 * callback, so a callback may open another dialog. Nothing is shown once the activity is
	 * finishing.
	 */
	void hkDialog(String title, String message, String okLabel, final String noLabel, final boolean danger, final Runnable onOk, final Runnable onNo) {
		if (isFinishing()) return;
		try {
			LinearLayout body = hkCol();
			final android.app.Dialog d = hkMakeDialog(body);
			body.addView(hkText(title, 18f, HK_TEXT, true));
			if (message != null && message.length() > 0) {
				TextView m = hkText(message, 13.5f, HK_MUTED, false);
				m.setLineSpacing(0, 1.25f);
				body.addView(m, hkLpM(-1, -2, 0, 8, 0, 0));
			}
			LinearLayout row = hkRow();
			TextView ok = hkButton(okLabel, !danger);
			if (danger) { ok.setBackground(hkStroke(0x33FF5468, HK_BAD, 14)); ok.setTextColor(HK_BAD); }
			ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					try { d.dismiss(); } catch (Throwable ignored) {}
					if (onOk != null) onOk.run();
				}});
			row.addView(ok, hkLpM(0, -2, 6, 0, 0, 0));
			((LinearLayout.LayoutParams) ok.getLayoutParams()).weight = 1;
			if (noLabel != null) {
				TextView no = hkButton(noLabel, false);
				no.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
						try { d.dismiss(); } catch (Throwable ignored) {}
						if (onNo != null) onNo.run();
					}});
				row.addView(no, hkLpM(0, -2, 0, 0, 0, 0));
				((LinearLayout.LayoutParams) no.getLayoutParams()).weight = 1;
			}
			body.addView(row, hkLpM(-1, -2, 0, 18, 0, 0));
			d.show();
		} catch (Throwable ignored) {}
	}

	/**
	 * primary selects the accent gradient; otherwise the button gets a card-colored outline.
	 */
	TextView hkButton(String txt, boolean primary) {
		TextView t = hkText(txt, 15f, 0xFFFFFFFF, true);
		t.setGravity(Gravity.CENTER);
		t.setPadding(hkDp(18), hkDp(14), hkDp(18), hkDp(14));
		t.setBackground(primary ? hkGrad(14) : hkStroke(HK_CARD2, HK_LINE, 14));
		t.setClickable(true);
		hkPress(t);
		return t;
	}

	/**
	 * Dims and disables the button while on. The label is set to normalText in both states.
	 */
	void hkLoading(TextView btn, boolean on, String normalText) {
		btn.setEnabled(!on);
		btn.setAlpha(on ? 0.65f : 1f);
		btn.setText(normalText);
	}

	/**
	 * Row with an icon and a single-line EditText. The EditText is stored as the row's tag, which
	 * hkEt reads back, so callers keep the row and reach the input through hkEt. Focus switches
	 * the border to the accent color and back.
	 */
	LinearLayout hkField(String hint, String icon, int inputType) {
		final LinearLayout row = hkRow();
		row.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
		row.setPadding(hkDp(14), 0, hkDp(8), 0);
		row.addView(hkIcon(icon, HK_MUTED, 20));
		final EditText e = new EditText(this);
		e.setSingleLine(true);
		e.setInputType(inputType);
		e.setHint(hint);
		e.setHintTextColor(0xFF5E5E6C);
		e.setTextColor(HK_TEXT);
		e.setTextSize(15f);
		e.setBackground(null);
		e.setPadding(hkDp(10), hkDp(14), hkDp(10), hkDp(14));
		Typeface tf = hkTf();
		if (tf != null) e.setTypeface(tf);
		row.addView(e, new LinearLayout.LayoutParams(0, -2, 1));
		e.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean f) {
				row.setBackground(f ? hkStroke(HK_CARD2, HK_A1, 14) : hkStroke(HK_CARD2, HK_LINE, 14));
			}});
		row.setTag(e);
		return row;
	}

	/**
	 * Returns null for a view without a tag and throws ClassCastException when the tag is not an
	 * EditText.
	 */
	EditText hkEt(View field) { return (EditText) field.getTag(); }

	/**
	 * Appends a show/hide toggle to a field row. The one-element array holds the toggle state
	 * because the listener cannot reassign a captured local. Moving the cursor to the end keeps it
	 * from jumping to the start when the transformation changes.
	 */
	void hkAddEye(final LinearLayout field) {
		final EditText e = hkEt(field);
		final ImageView eye = hkIcon("ic_eye", HK_MUTED, 20);
		eye.setPadding(hkDp(6), hkDp(6), hkDp(6), hkDp(6));
		eye.setLayoutParams(new LinearLayout.LayoutParams(hkDp(32), hkDp(32)));
		final boolean[] show = new boolean[]{false};
		eye.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				show[0] = !show[0];
				e.setTransformationMethod(show[0] ? android.text.method.HideReturnsTransformationMethod.getInstance() : android.text.method.PasswordTransformationMethod.getInstance());
				e.setSelection(e.getText().length());
				int id = getResources().getIdentifier(show[0] ? "ic_eye_off" : "ic_eye", "drawable", getPackageName());
				if (id != 0) eye.setImageResource(id);
			}});
		field.addView(eye);
	}

	// فرم دیالوگی با چند فیلد؛ مقدار همه فیلدها به cb داده می‌شود
	void hkForm(String title, String message, String[] hints, String[] values, boolean[] secret, String okLabel, final HkVals cb) {
		// hints and secret must be at least as long as each other's indexes demand; a shorter
		// secret or values array throws inside the try and no dialog appears. values may be null,
		// or hold null entries, to leave fields empty. Secret fields get a lock icon and the eye
		// toggle. OK collects every text in order, dismisses, then calls cb. Cancel only dismisses
		// and never calls cb.
		if (isFinishing()) return;
		try {
			LinearLayout body = hkCol();
			final Dialog d = hkMakeDialog(body);
			body.addView(hkText(title, 18f, HK_TEXT, true));
			if (message != null && message.length() > 0) {
				TextView m = hkText(message, 13f, HK_MUTED, false);
				m.setLineSpacing(0, 1.25f);
				body.addView(m, hkLpM(-1, -2, 0, 6, 0, 0));
			}
			final LinearLayout[] fields = new LinearLayout[hints.length];
			for (int i = 0; i < hints.length; i++) {
				int type = secret[i]
					? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
					: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				fields[i] = hkField(hints[i], secret[i] ? "ic_lock" : "ic_link", type);
				if (secret[i]) hkAddEye(fields[i]);
				if (values != null && values[i] != null) hkEt(fields[i]).setText(values[i]);
				body.addView(fields[i], hkLpM(-1, -2, 0, 12, 0, 0));
			}
			LinearLayout row = hkRow();
			TextView ok = hkButton(okLabel, true);
			TextView cn = hkButton("انصراف", false);
			ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					String[] out = new String[fields.length];
					for (int i = 0; i < fields.length; i++) out[i] = hkEt(fields[i]).getText().toString();
					try { d.dismiss(); } catch (Throwable ig) {}
					cb.run(out);
				}});
			cn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable ig) {} }});
			LinearLayout.LayoutParams p0 = hkLpM(0, -2, 6, 0, 0, 0); p0.weight = 1;
			LinearLayout.LayoutParams p1 = hkLpM(0, -2, 0, 0, 0, 0); p1.weight = 1;
			row.addView(ok, p0);
			row.addView(cn, p1);
			body.addView(row, hkLpM(-1, -2, 0, 18, 0, 0));
			d.show();
		} catch (Throwable ignored) {}
	}

	/* ================= پروفایل / تیکت / مدیریت ================= */
	String hkAppVersionName() {
		try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
		catch (Throwable e) { return ""; }
	}

	int hkAppVersionCode() {
		// Uses the int versionCode. 0 on failure makes any positive update code in hkHandleRemote
		// count as newer.
		try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
		catch (Throwable e) { return 0; }
	}

	// مشخصات دستگاه که همراه هر درخواست به سرور فرستاده می‌شود

	String[] hkDeviceKv() {
		// Alternating key/value pairs for brand, model, Android release, SDK level and app
		// version. The manufacturer is used unless blank, then the brand. String.valueOf turns a
		// null into the text "null" instead of failing.
		String brand = Build.MANUFACTURER != null && Build.MANUFACTURER.trim().length() > 0 ? Build.MANUFACTURER : Build.BRAND;
		return new String[]{"brand", String.valueOf(brand), "model", String.valueOf(Build.MODEL), "android", String.valueOf(Build.VERSION.RELEASE), "sdk", String.valueOf(Build.VERSION.SDK_INT), "app", hkAppVersionName()};
	}

	/**
	 * Reads positions 1, 3 and 5 of hkDeviceKv, that is brand, model and release, so changing that
	 * array's order changes this text. Example: "Brand Model  ·  Android 13".
	 */
	String hkDeviceText() {
		String[] d = hkDeviceKv();
		return d[1] + ' ' + d[3] + "  ·  Android " + d[5];
	}

	// درخواست POST به API سرور در رشته جدا؛ نتیجه روی رشته اصلی به cb می‌رسد
	void hkApi(final String action, final String[] kv, final HkCb cb) {
		// Base URL, token and device fields are read on the calling thread before the worker
		// starts, so a later login or logout does not change a request already under way. The body
		// is form-encoded: token first when present, then the kv pairs, then the device fields.
		// The callback runs on the main thread, and never once the activity is finishing.
		final String base = hkBase(), tok = hkToken();
		final String[] dev = hkDeviceKv();
		new Thread(new Runnable() { public void run() {
				boolean ok = false; JSONObject j = null; String err = null;
				HttpURLConnection c = null;
				try {
					c = (HttpURLConnection) new URL(base + "api/" + action + ".php").openConnection();
					c.setConnectTimeout(15000); c.setReadTimeout(20000);
					c.setRequestMethod("POST"); c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					c.setRequestProperty("Accept", "application/json");
					StringBuilder body = new StringBuilder();
					if (tok.length() > 0) body.append("token=").append(URLEncoder.encode(tok, "UTF-8"));
					// Pairs are read two at a time. The i + 1 < kv.length test drops an unpaired
					// last key, and a null value is sent as empty.
					if (kv != null) for (int i = 0; i + 1 < kv.length; i += 2) {
							if (body.length() > 0) body.append('&');
							body.append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
						}
					// Device keys are fixed plain words and go in unencoded; only their values are
					// encoded.
					for (int i = 0; i + 1 < dev.length; i += 2) body.append('&').append(dev[i]).append('=').append(URLEncoder.encode(dev[i + 1], "UTF-8"));
					byte[] data = body.toString().getBytes("UTF-8");
					c.setFixedLengthStreamingMode(data.length);
					OutputStream os = c.getOutputStream(); os.write(data); os.close();
					// Status codes of 400 and above are read from the error stream, so the
					// server's JSON message still reaches the callback.
					InputStream is = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
					StringBuilder sb = new StringBuilder();
					if (is != null) { BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8")); String ln; while ((ln = r.readLine()) != null) sb.append(ln).append('\n'); r.close(); }
					// ok comes only from the JSON ok field, not from the HTTP status. A body that
					// is not a JSON object leaves j null and sets a generic error.
					try { j = new JSONObject(sb.toString().trim()); ok = j.optBoolean("ok", false); err = j.optString("message", ""); }
					catch (Throwable ig) { err = "پاسخ سرور نامعتبر است."; }
					// Every failure path ends with a non-empty err, so callers can show it
					// directly. On success err may be empty.
					if (!ok && err.length() == 0) err = "خطای نامشخص از سرور";
				} catch (IOException e) { err = "اتصال به سرور برقرار نشد. اینترنت را بررسی کنید."; }
				catch (Throwable t) { err = "خطا: " + t.getMessage(); }
				finally { if (c != null) c.disconnect(); }
				final boolean fok = ok; final JSONObject fj = j; final String ferr = err;
				runOnUiThread(new Runnable() { public void run() {
						if (isFinishing()) return;
						// An auth error clears the session and returns to the login screen, and cb
						// is not called.
						if (!fok && fj != null && "auth".equals(fj.optString("error"))) { hkLogout(false); return; }
						if (cb != null) cb.done(fok, fj, ferr);
					}});
			}}).start();
	}

	void hkForgotTicket(String userPrefill) {
		// Opens a two-field form, then files a support ticket naming the entered username, sent
		// with the guest ID so the reply can be read without logging in. Usernames shorter than 3
		// characters after trimming are rejected locally. On success it opens the returned
		// ticket's chat, or the ticket list when the response has no ticket.
		hkForm("درخواست بازگشایی رمز", "نام کاربری و راه ارتباطی را بنویسید؛ پشتیبانی رمز موقت را در همین گفتگو برایتان می‌فرستد.", new String[]{"نام کاربری", "راه ارتباطی (اختیاری)"}, new String[]{userPrefill, ""}, new boolean[]{false, false}, "ارسال به پشتیبانی", new HkVals() { public void run(String[] v) {
					String u = v[0] != null ? v[0].trim() : "";
					if (u.length() < 3) { hkToast("نام کاربری را درست وارد کنید", false); return; }
					String g = "guest"; try { g = hkGuestId(); } catch (Throwable ig) {}
					hkBusy(true);
					hkApi("ticket", new String[]{"subject", "فراموشی رمز عبور", "message", "درخواست بازنشانی رمز عبور برای حساب: " + u, "contact", v[1] != null ? v[1].trim() : "", "guest_id", g}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
							hkBusy(false);
							if (ok) {
								hkToast("درخواست ثبت شد", true);
								JSONObject t = j != null ? j.optJSONObject("ticket") : null;
								if (t != null) hkGuestChat(t, null);
								else hkTicketDialog(null);
							} else hkToast(err == null ? "خطا" : err, false);
						}});
				}});
	}

	void hkSessionsDialog() {
		// Loads the account's sessions behind the busy screen. hkShowSessions calls this again
		// after a revoke, so the list is refetched rather than edited in place.
		hkBusy(true);
		hkApi("sessions", new String[0], new HkCb() { public void done(boolean ok, JSONObject j, String err) {
				hkBusy(false);
				if (!ok || j == null) { hkToast(err == null ? "خطا" : err, false); return; }
				hkShowSessions(j.optJSONArray("sessions"));
			}});
	}

	String hkUaShort(String ua) {
		// Keeps the semicolon-separated parts inside the first parentheses, skips blanks and the U
		// and Linux tokens, joins the rest with " · " and cuts the result to 46 characters.
		// Example: "Agent/1.0 (Linux; Android 13; Model)" gives "Android 13 · Model". With no
		// usable parenthesis group, the raw string is cut to 40 characters. Null or empty input
		// gives a fixed unknown-device label.
		if (ua == null || ua.length() == 0) return "دستگاه ناشناس";
		int open = ua.indexOf("(");
		int close = ua.indexOf(")");
		if (open >= 0 && close > open) {
			String inner = ua.substring(open + 1, close);
			String[] segs = inner.split(";");
			StringBuilder out = new StringBuilder();
			for (String s : segs) {
				String x = s.trim();
				if (x.length() == 0) continue;
				if (x.equals("U") || x.equals("Linux")) continue;
				if (out.length() > 0) out.append(" · ");
				out.append(x);
			}
			if (out.length() > 0) return out.length() > 46 ? out.substring(0, 46) : out.toString();
		}
		return ua.length() > 40 ? ua.substring(0, 40) : ua;
	}

	void hkShowSessions(JSONArray list) {
		// Lists the sessions. The current one is labelled and has no revoke button. Revoking
		// dismisses this dialog, posts the revoke and, on success, reopens a fresh list. The
		// scroll area is 64dp per row for 1 to 4 rows: zero or one session gives 64dp, and 7
		// sessions give 256dp with scrolling.
		if (isFinishing()) return;
		try {
			LinearLayout body = hkCol();
			final android.app.Dialog d = hkMakeDialog(body);
			body.addView(hkText("دستگاه‌های من", 18f, HK_TEXT, true));
			body.addView(hkText("نشست‌های فعال حساب شما. دستگاه ناشناس را قطع کنید.", 12.5f, HK_MUTED, false), hkLpM(-1, -2, 0, 4, 0, 10));
			ScrollView sc = new ScrollView(this);
			LinearLayout inner = hkCol(); sc.addView(inner);
			int n = list != null ? list.length() : 0;
			for (int i = 0; i < n; i++) {
				final JSONObject s = list.optJSONObject(i); if (s == null) continue;
				LinearLayout row = hkRow();
				row.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
				row.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
				LinearLayout txt = hkCol();
				boolean cur = s.optBoolean("current", false);
				txt.addView(hkText((cur ? "این دستگاه · " : "") + ("web".equals(s.optString("client","")) ? "Web · " + hkUaShort(s.optString("ua","")) : hkUaShort(s.optString("ua",""))), 13.5f, HK_TEXT, true));
				txt.addView(hkText(s.optString("ip", "") + " · " + hkJalali(s.optLong("created", 0)), 11.5f, HK_MUTED, false), hkLpM(-2, -2, 0, 2, 0, 0));
				row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
				if (!cur) {
					final TextView rev = hkText("قطع", 13f, 0xFFFF5470, true);
					rev.setPadding(hkDp(12), hkDp(8), hkDp(12), hkDp(8));
					rev.setClickable(true);
					rev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
							try { d.dismiss(); } catch (Throwable ig) {}
							hkBusy(true);
							hkApi("sessions", new String[]{"action", "revoke", "id", s.optString("id", "")}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
									hkBusy(false);
									if (ok) { hkToast("دستگاه قطع شد", true); hkSessionsDialog(); }
									else hkToast(err == null ? "خطا" : err, false);
								}});
						}});
					row.addView(rev);
				}
				inner.addView(row, hkLpM(-1, -2, 0, 0, 0, 8));
			}
			if (n == 0) inner.addView(hkText("نشستی پیدا نشد", 13f, HK_MUTED, false));
			body.addView(sc, new LinearLayout.LayoutParams(-1, hkDp(Math.min(Math.max(n, 1), 4) * 64)));
			TextView close = hkButton("بستن", false);
			close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable ig) {} }});
			body.addView(close, hkLpM(-1, -2, 0, 10, 0, 0));
			d.show();
		} catch (Throwable ignored) {}
	}

	void hkLogout(boolean callApi) {
		// hkApi reads the token synchronously, so the logout request still carries it even though
		// the next line clears it. The request has no callback. hkApi itself calls this with false
		// on an auth error, so no second request goes out.
		if (callApi && hkToken().length() > 0) hkApi("logout", null, null);
		// Clears only the three session keys. Ticket read state, shown-notice flags, the guest ID
		// and the ad cursor stay on the device.
		hkPrefs().edit().remove("token").remove("user").remove("pass").commit();
		hkGo(LoginActivity.class, true);
		finish();
	}

	/* ================= Utilities ================= */
	String hkJalali(long sec) {
		// Converts Unix seconds to a Jalali (Solar Hijri) date plus local time, written as
		// year/month/day and hour:minute. Zero or negative input gives a dash. The Gregorian date
		// is taken in the device time zone, turned into a day count, then split into 33-year,
		// 4-year and single-year cycles.
		if (sec <= 0) return "—";
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(sec * 1000L);
		int gy = c.get(java.util.Calendar.YEAR), gm = c.get(java.util.Calendar.MONTH) + 1, gd = c.get(java.util.Calendar.DAY_OF_MONTH);
		int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
		int gy2 = gm > 2 ? gy + 1 : gy;
		// gy2 counts the current year's leap day only once February is over, which is why it moves
		// to the next year for months after February.
		int days = 355666 + (365 * gy) + ((int) ((gy2 + 3) / 4)) - ((int) ((gy2 + 99) / 100)) + ((int) ((gy2 + 399) / 400)) + gd + gdm[gm - 1];
		int jy = -1595 + 33 * (days / 12053); days %= 12053;
		jy += 4 * (days / 1461); days %= 1461;
		// A remainder above 365 within a 4-year block means a later year inside it. Example: 366
		// adds one year and leaves day 0, the first day of that year.
		if (days > 365) { jy += (days - 1) / 365; days = (days - 1) % 365; }
		// Months 1 to 6 have 31 days (186 in total) and later months 30. Example: day index 200
		// gives 200 - 186 = 14, so month 7, day 15.
		int jm = days < 186 ? 1 + (days / 31) : 7 + ((days - 186) / 30);
		int jd = 1 + (days < 186 ? (days % 31) : ((days - 186) % 30));
		return String.format(java.util.Locale.US, "%d/%02d/%02d  %02d:%02d", jy, jm, jd, c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE));
	}

	String hkSize(long b) {
		// Below 1024 the size shows in bytes; otherwise in KB with one decimal. There is no MB
		// step, so 5 MB shows as 5120.0 KB.
		if (b < 1024) return b + " B";
		return String.format(java.util.Locale.US, "%.1f KB", b / 1024.0);
	}

	void hkCopy(String s, String okMsg) {
		try {
			// The clip label is fixed. Success shows okMsg, and any failure, such as a missing
			// clipboard service, shows a failure toast.
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("na", s));
			hkToast(okMsg, true);
		} catch (Throwable ignored) { hkToast("کپی انجام نشد", false); }
	}

	void hkShare(String s) {
		try {
			// Plain-text share through the system chooser. A failure to start it shows a toast
			// instead.
			Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT, s);
			startActivity(Intent.createChooser(i, "اشتراک‌گذاری"));
		} catch (Throwable ignored) { hkToast("امکان اشتراک‌گذاری نیست", false); }
	}

	/* ================= Ticket (بدون ورود) ================= */
	void hkTicketDialog(final Runnable after) {
		// Guest support list. The dialog opens at once with a loading line, then fills from the
		// tickets call keyed by the guest ID. Rows use local read state: unread tickets get a dot
		// and accent colors, and tapping a row opens its chat. after runs only from this dialog's
		// close button. It is passed on to the new-ticket and chat dialogs, whose back and cancel
		// paths return here, so it runs when the user finally closes the list.
		if (isFinishing()) return;
		try {
			final LinearLayout box = hkCol();
			final android.app.Dialog d = hkMakeDialog(box);
			box.addView(hkText("پشتیبانی", 18f, HK_TEXT, true));
			final TextView status = hkText("در حال بارگذاری…", 13f, HK_MUTED, false);
			box.addView(status, hkLpM(-1, -2, 0, 8, 0, 8));
			final LinearLayout listBox = hkCol();
			final ScrollView scroll = new ScrollView(this);
			scroll.addView(listBox);
			box.addView(scroll, new LinearLayout.LayoutParams(-1, hkDp(280)));
			TextView nw = hkButton("تیکت جدید", true);
			TextView closeB = hkButton("بستن", false);
			nw.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					try { d.dismiss(); } catch (Throwable ig) {}
					hkGuestNewTicket(after);
				}});
			closeB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					try { d.dismiss(); } catch (Throwable ig) {}
					if (after != null) after.run();
				}});
			box.addView(nw, hkLpM(-1, -2, 0, 10, 0, 0));
			box.addView(closeB, hkLpM(-1, -2, 0, 8, 0, 0));
			d.show();
			String g = "guest"; try { g = hkGuestId(); } catch (Throwable ig) {}
			hkApi("tickets", new String[]{"guest_id", g}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
					try {
						listBox.removeAllViews();
						if (!ok) { status.setText(err == null ? "خطا در دریافت" : err); return; }
						JSONArray ts = j != null ? j.optJSONArray("tickets") : null;
						// The status line uses the server's unread count, while the row dots come
						// from local read state, so the two can differ.
						int unread = j != null ? j.optInt("unread", 0) : 0;
						if (ts == null || ts.length() == 0) {
							status.setText("هنوز تیکتی ندارید. «تیکت جدید» را بزنید.");
							return;
						}
						status.setText(unread > 0 ? unread + " پاسخ جدید" : ts.length() + " تیکت");
						for (int i = 0; i < ts.length(); i++) {
							final JSONObject t = ts.optJSONObject(i); if (t == null) continue;
							boolean nu = hkTicketIsUnread(t);
							String lbl = t.optString("subject", "بدون موضوع");
							if (nu) lbl = "● " + lbl;
							TextView row = hkText("#" + t.optInt("id") + "  " + lbl + "  (" + t.optString("status") + ")", 14f, nu ? HK_A1 : HK_TEXT, false);
							row.setPadding(hkDp(12), hkDp(14), hkDp(12), hkDp(14));
							row.setBackground(nu ? hkStroke(0x33FF5E3A, HK_A1, 12) : hkStroke(HK_CARD2, HK_LINE, 12));
							final android.graphics.Typeface tf3 = hkTf(); if (tf3 != null) row.setTypeface(tf3);
							row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
									try { d.dismiss(); } catch (Throwable ig) {}
									hkGuestChat(t, after);
								}});
							listBox.addView(row, hkLpM(-1, -2, 0, 0, 0, 8));
						}
					} catch (Throwable ex) { status.setText("خطا: " + ex.getMessage()); }
				}});
		} catch (Throwable ex) { try { Toast.makeText(getApplicationContext(), "پشتیبانی: " + ex.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable ig) {} }
	}

	void hkGuestNewTicket(final Runnable after) {
		// New guest ticket. The message must be at least 10 characters after trimming; subject and
		// contact may be empty. Input type 1 is InputType.TYPE_CLASS_TEXT. The send button is
		// disabled while the request runs, so a second tap cannot send twice. Success opens the
		// created ticket's chat, or the list if none came back. Cancel returns to the list.
		if (isFinishing()) return;
		try {
			LinearLayout b = hkCol();
			final android.app.Dialog d = hkMakeDialog(b);
			b.addView(hkText("تیکت جدید", 18f, HK_TEXT, true));
			final LinearLayout subF = hkField("موضوع (اختیاری)", "ic_file", 1);
			b.addView(subF, hkLpM(-1, -2, 0, 12, 0, 0));
			final EditText msg = new EditText(this);
			msg.setHint("پیام شما (حداقل ۱۰ کاراکتر)");
			msg.setHintTextColor(0xFF5E5E6C);
			msg.setTextColor(HK_TEXT);
			msg.setTextSize(14.5f);
			msg.setMinLines(4); msg.setMaxLines(6); msg.setGravity(Gravity.TOP);
			msg.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			msg.setPadding(hkDp(14), hkDp(12), hkDp(14), hkDp(12));
			Typeface tf = hkTf(); if (tf != null) msg.setTypeface(tf);
			b.addView(msg, hkLpM(-1, -2, 0, 10, 0, 0));
			final LinearLayout cF = hkField("راه ارتباطی (نام، ایمیل، آیدی)", "ic_user", 1);
			b.addView(cF, hkLpM(-1, -2, 0, 10, 0, 0));
			final TextView send = hkButton("ارسال", true);
			TextView cn = hkButton("انصراف", false);
			send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					String text = msg.getText().toString().trim();
					if (text.length() < 10) { hkToast("متن پیام باید حداقل ۱۰ حرف باشد", false); return; }
					String g = "guest"; try { g = hkGuestId(); } catch (Throwable ig) {}
					hkLoading(send, true, "…");
					hkApi("ticket", new String[]{"subject", hkEt(subF).getText().toString().trim(), "message", text, "contact", hkEt(cF).getText().toString().trim(), "guest_id", g}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
							hkLoading(send, false, "ارسال");
							if (ok) {
								try { d.dismiss(); } catch (Throwable ig) {}
								JSONObject t = j != null ? j.optJSONObject("ticket") : null;
								if (t != null) hkGuestChat(t, after);
								else { hkToast("ارسال شد", true); hkTicketDialog(after); }
							} else hkToast(err == null ? "خطا" : err, false);
						}});
				}});
			cn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable ig) {} hkTicketDialog(after); }});
			LinearLayout brow = hkRow();
			LinearLayout.LayoutParams c0 = hkLpM(0, -2, 6, 0, 0, 0); c0.weight = 1; brow.addView(cn, c0);
			LinearLayout.LayoutParams c1 = hkLpM(0, -2, 0, 0, 6, 0); c1.weight = 1; brow.addView(send, c1);
			b.addView(brow, hkLpM(-1, -2, 0, 12, 0, 0));
			d.show();
		} catch (Throwable ex) { try { Toast.makeText(getApplicationContext(), "تیکت: " + ex.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable ig) {} }
	}

	void hkGuestChat(final JSONObject ticket, final Runnable after) {
		// Shows a ticket's messages, marking the ticket read before drawing, so the badge and list
		// dots clear. A null ticket goes straight to the list. A reply posts ticket_reply and
		// reopens this view with the ticket object the server returns, or the list when none comes
		// back.
		if (isFinishing()) return;
		try {
			if (ticket == null) { hkTicketDialog(after); return; }
			hkTicketMarkRead(ticket);
			LinearLayout b = hkCol();
			final android.app.Dialog d = hkMakeDialog(b);
			final int tid = ticket.optInt("id");
			b.addView(hkText("#" + tid + "  " + ticket.optString("subject", ""), 16f, HK_TEXT, true));
			LinearLayout chat = hkCol();
			ScrollView sc = new ScrollView(this);
			sc.addView(chat);
			b.addView(sc, new LinearLayout.LayoutParams(-1, hkDp(260)));
			final android.graphics.Typeface tf = hkTf();
			JSONArray ms = ticket.optJSONArray("msgs");
			if (ms != null) for (int i = 0; i < ms.length(); i++) {
					JSONObject m = ms.optJSONObject(i); if (m == null) continue;
					boolean adm = "admin".equals(m.optString("by"));
					LinearLayout mb = hkCol();
					TextView who = hkText(adm ? "پشتیبانی" : "شما", 11f, HK_MUTED, false);
					if (tf != null) who.setTypeface(tf);
					mb.addView(who);
					TextView tx = hkText(m.optString("text"), 13.5f, HK_TEXT, false);
					tx.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
					if (tf != null) tx.setTypeface(tf);
					if (adm) { tx.setBackground(hkStroke(0x33FF5E3A, HK_A1, 14)); tx.setTextColor(0xFFFFCCBC); }
					else { tx.setBackground(hkRound(HK_CARD2, 14)); tx.setTextColor(HK_TEXT); }
					mb.addView(tx, hkLpM(-2, -2, 0, 3, 0, 0));
					// LEFT and RIGHT are absolute gravities, so admin messages stay left and the
					// user's stay right even though the dialog body is right-to-left.
					LinearLayout.LayoutParams rp = hkLpM(-2, -2, 0, 0, 0, 10); rp.gravity = adm ? Gravity.LEFT : Gravity.RIGHT;
					chat.addView(mb, rp);
				}
			final EditText reply = new EditText(this);
			reply.setHint("پیام شما…");
			reply.setHintTextColor(0xFF5E5E6C);
			reply.setTextColor(HK_TEXT);
			reply.setMinLines(2);
			reply.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			reply.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
			if (tf != null) reply.setTypeface(tf);
			// Closed tickets are read-only here: the same status check hides both the reply box
			// and the send button, leaving only the back button.
			if (!"closed".equals(ticket.optString("status"))) b.addView(reply, hkLpM(-1, -2, 0, 8, 0, 0));
			LinearLayout r = hkRow();
			if (!"closed".equals(ticket.optString("status"))) {
				final TextView sb = hkButton("ارسال", true);
				sb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
						String text = reply.getText().toString().trim();
						if (text.length() == 0) { hkToast("پیام خالی است", false); return; }
						String g = "guest"; try { g = hkGuestId(); } catch (Throwable ig) {}
						hkLoading(sb, true, "…");
						hkApi("ticket_reply", new String[]{"id", String.valueOf(tid), "text", text, "close", "0", "guest_id", g}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
								hkLoading(sb, false, "ارسال");
								if (ok) {
									try { d.dismiss(); } catch (Throwable ig) {}
									JSONObject t = j != null ? j.optJSONObject("ticket") : null;
									if (t != null) hkGuestChat(t, after);
									else hkTicketDialog(after);
								} else hkToast(err == null ? "خطا" : err, false);
							}});
					}});
				LinearLayout.LayoutParams l2 = hkLpM(0, -2, 0, 0, 6, 0); l2.weight = 1; r.addView(sb, l2);
			}
			TextView bk = hkButton("بازگشت", false);
			bk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable ig) {} hkTicketDialog(after); }});
			LinearLayout.LayoutParams l3 = hkLpM(0, -2, 6, 0, 0, 0); l3.weight = 1; r.addView(bk, l3);
			b.addView(r, hkLpM(-1, -2, 0, 10, 0, 0));
			d.show();
		} catch (Throwable ex) { try { Toast.makeText(getApplicationContext(), "چت: " + ex.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable ig) {} }
	}

	void hkTicketFormLoggedIn(final Runnable after) {
		// Same form as the guest version but without a guest_id, so the ticket goes out with only
		// the token hkApi adds. The contact field is prefilled with the stored username when there
		// is one. after runs only after a successful send; cancel just closes.
		if (isFinishing()) return;
		try {
			LinearLayout b = hkCol();
			final android.app.Dialog d = hkMakeDialog(b);
			b.addView(hkText("ارسال تیکت", 18f, HK_TEXT, true));
			final LinearLayout subF = hkField("موضوع (اختیاری)", "ic_file", 1);
			b.addView(subF, hkLpM(-1, -2, 0, 12, 0, 0));
			final EditText msg = new EditText(this);
			msg.setHint("پیام شما (حداقل ۱۰ کاراکتر)");
			msg.setHintTextColor(0xFF5E5E6C);
			msg.setTextColor(HK_TEXT);
			msg.setTextSize(14.5f);
			msg.setMinLines(4); msg.setMaxLines(6); msg.setGravity(Gravity.TOP);
			msg.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			msg.setPadding(hkDp(14), hkDp(12), hkDp(14), hkDp(12));
			Typeface tf = hkTf(); if (tf != null) msg.setTypeface(tf);
			b.addView(msg, hkLpM(-1, -2, 0, 10, 0, 0));
			final LinearLayout cF = hkField("راه ارتباطی (نام، ایمیل، آیدی)", "ic_user", 1);
			try { String u = hkPrefs().getString("user", ""); if (u.length() == 0) u = hkUser(); if (u != null && u.length() > 0) hkEt(cF).setText(u); } catch (Throwable ig) {}
			b.addView(cF, hkLpM(-1, -2, 0, 10, 0, 0));
			final TextView send = hkButton("ارسال تیکت", true);
			TextView cn = hkButton("انصراف", false);
			send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					String text = msg.getText().toString().trim();
					if (text.length() < 10) { hkToast("متن پیام باید حداقل ۱۰ حرف باشد", false); return; }
					hkLoading(send, true, "…");
					hkApi("ticket", new String[]{"subject", hkEt(subF).getText().toString().trim(), "message", text, "contact", hkEt(cF).getText().toString().trim()}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
							hkLoading(send, false, "ارسال تیکت");
							if (ok) { try { d.dismiss(); } catch (Throwable ig) {} hkToast("تیکت ارسال شد", true); if (after != null) after.run(); }
							else hkToast(err == null ? "خطا" : err, false);
						}});
				}});
			cn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable ig) {} }});
			LinearLayout brow = hkRow();
			LinearLayout.LayoutParams c0 = hkLpM(0, -2, 6, 0, 0, 0); c0.weight = 1; brow.addView(cn, c0);
			LinearLayout.LayoutParams c1 = hkLpM(0, -2, 0, 0, 6, 0); c1.weight = 1; brow.addView(send, c1);
			b.addView(brow, hkLpM(-1, -2, 0, 12, 0, 0));
			d.show();
		} catch (Throwable ex) { hkToast("خطا", false); }
	}

	/* ================= دستورهای راه دور ادمین ================= */
	void hkHandleRemote(JSONObject d) {
		try {
			// Maintenance takes precedence: when present, a one-button dialog shows the server's
			// text and its button closes every activity in the task, and no update check runs.
			// Otherwise an update whose code is above the installed versionCode opens
			// hkUpdateDialog.
			JSONObject mt = d.optJSONObject("maintenance");
			if (mt != null) {
				hkDialog("سرویس در حال تعمیر است", mt.optString("text", "کمی بعد دوباره امتحان کنید."),
					"خروج", null, false, new Runnable() { public void run() { finishAffinity(); } }, null);
				return;
			}
			JSONObject u = d.optJSONObject("update");
			if (u != null && u.optInt("code", 0) > hkAppVersionCode()) hkUpdateDialog(u);
		} catch (Throwable e) {}
	}

	void hkUpdateDialog(final JSONObject u) {
		// A forced update has no later button and, after opening the link, shows itself again. The
		// dialog therefore stays up whenever the user comes back. A non-forced update closes after
		// the link opens.
		final boolean force = u.optBoolean("force", false);
		final String link = u.optString("url", "");
		hkDialog("نسخه‌ی جدید " + u.optString("name", ""), u.optString("note", "نسخه‌ی جدید برنامه آماده است."),
			"بروزرسانی", force ? null : "بعداً", false,
			new Runnable() { public void run() {
					// An empty url skips the launch; a failure opening the link is ignored.
					try { if (link.length() > 0) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); } catch (Throwable ig) {}
					if (force) hkUpdateDialog(u);
				}}, null);
	}


	ImageView hkBadge(String name, float dp) {
		// Like hkIcon but with no tint, so the drawable keeps its own colors.
		ImageView iv = new ImageView(this);
		int id = getResources().getIdentifier(name, "drawable", getPackageName());
		if (id != 0) iv.setImageResource(id);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new LinearLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return iv;
	}

	// === جلوه‌های بصری تماشایی (شیشه‌ای، جلوه‌ی نور) ===
	View hkGlow(int color, final float dp) {
		// Radial glow fading from the color at alpha 0x55, about a third opaque, in the center to
		// fully transparent. The radius is half the size, so the fade ends at the circle inscribed
		// in the square.
		View v = new View(this);
		GradientDrawable g = new GradientDrawable();
		g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		g.setGradientRadius(hkDp(dp) / 2f);
		g.setColors(new int[]{(color & 0x00FFFFFF) | 0x55000000, color & 0x00FFFFFF});
		v.setBackground(g);
		v.setLayoutParams(new FrameLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return v;
	}

	GradientDrawable hkGlass(float dp) {
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF1E1E2A, 0xFF15151D});
		g.setCornerRadius(hkDp(dp));
		g.setStroke(hkDp(1), 0xFF2E2E3C);
		return g;
	}

	FrameLayout hkStage(final ViewGroup target) {
		// Clears target, paints it with the background color and fills it with a FrameLayout
		// holding two large glows. The glows are pushed 120dp past opposite corners, so only part
		// of each is visible. Content the caller adds to the returned frame comes after the glows
		// and draws above them.
		target.removeAllViews();
		target.setBackgroundColor(HK_BG);
		FrameLayout stage = new FrameLayout(this);
		target.addView(stage, new LinearLayout.LayoutParams(-1, -1));
		View g1 = hkGlow(HK_A1, 360);
		FrameLayout.LayoutParams a1 = new FrameLayout.LayoutParams(hkDp(360), hkDp(360), Gravity.TOP | Gravity.RIGHT);
		a1.setMargins(0, -hkDp(120), -hkDp(120), 0);
		stage.addView(g1, a1);
		View g2 = hkGlow(0xFF6B2CFF, 320);
		FrameLayout.LayoutParams a2 = new FrameLayout.LayoutParams(hkDp(320), hkDp(320), Gravity.BOTTOM | Gravity.LEFT);
		a2.setMargins(-hkDp(120), 0, 0, -hkDp(120));
		stage.addView(g2, a2);
		return stage;
	}

	// قالب‌های آماده HTML برای ساخت صفحه (۱ تا ۴؛ بقیه صفحه خالی)
	String hkTemplate(int kind) {
		// Every template shares the head with charset and viewport tags and differs only in title,
		// inline style and body. The style colors reuse the app palette values, for example
		// #0d0d12 as HK_BG and #ff5e3a as HK_A1.
		String head = "<!DOCTYPE html>\n<html lang=\"fa\" dir=\"rtl\">\n<head>\n<meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n";
		if (kind == 1) return head
			+ "<title>صفحه من</title>\n<style>\n*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0d0d12;color:#fff;font-family:sans-serif;text-align:center}\n"
			+ "h1{font-size:34px;margin:0 0 8px;background:linear-gradient(90deg,#ff5e3a,#d6285a);-webkit-background-clip:text;color:transparent}p{color:#9a9aa8;margin:0}\n</style>\n</head>\n<body>\n<div>\n<h1>صفحه من</h1>\n<p>این صفحه روی سرور شما ساخته شده است.</p>\n</div>\n</body>\n</html>\n";
		if (kind == 2) return head
			+ "<title>لندینگ</title>\n<style>\n*{box-sizing:border-box}body{margin:0;background:#0d0d12;color:#fff;font-family:sans-serif}\n"
			+ ".hero{padding:80px 20px;text-align:center;background:radial-gradient(circle at 50% 0,#3a1420,#0d0d12 70%)}.hero h1{font-size:38px;margin:0 0 12px}.hero p{color:#b0b0be;max-width:520px;margin:0 auto 24px;line-height:1.9}\n"
			+ ".btn{display:inline-block;padding:14px 32px;border-radius:14px;background:linear-gradient(135deg,#ff5e3a,#d6285a);color:#fff;text-decoration:none;font-weight:bold}\n"
			+ ".grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(220px,1fr));gap:14px;padding:20px;max-width:900px;margin:0 auto}.card{background:#16161d;border:1px solid #2a2a36;border-radius:20px;padding:22px}.card h3{margin:0 0 8px}.card p{margin:0;color:#9a9aa8;line-height:1.8}\n</style>\n</head>\n<body>\n"
			+ "<section class=\"hero\">\n<h1>محصول فوق‌العاده شما</h1>\n<p>توضیح کوتاه و جذاب درباره‌ی محصول یا خدمات شما در همین قسمت نوشته می‌شود.</p>\n<a class=\"btn\" href=\"#\">شروع کنید</a>\n</section>\n"
			+ "<section class=\"grid\">\n<div class=\"card\"><h3>سریع</h3><p>بدون پیچیدگی و در چند ثانیه آماده است.</p></div>\n<div class=\"card\"><h3>امن</h3><p>داده‌های شما محافظت می‌شود.</p></div>\n<div class=\"card\"><h3>انعطاف‌پذیر</h3><p>هر چیزی که بخواهید را اضافه کنید.</p></div>\n</section>\n</body>\n</html>\n";
		if (kind == 3) return head
			+ "<title>لینک‌های من</title>\n<style>\n*{box-sizing:border-box}body{margin:0;min-height:100vh;background:linear-gradient(160deg,#1a0f1f,#0d0d12);color:#fff;font-family:sans-serif;display:flex;justify-content:center;padding:40px 16px}\n"
			+ ".wrap{width:100%;max-width:420px;text-align:center}.av{width:96px;height:96px;border-radius:50%;margin:0 auto 14px;background:linear-gradient(135deg,#ff5e3a,#d6285a);display:flex;align-items:center;justify-content:center;font-size:40px;font-weight:bold}\n"
			+ "h2{margin:0 0 4px}p{margin:0 0 26px;color:#9a9aa8}a{display:block;padding:15px;margin-bottom:12px;border-radius:16px;background:#1d1d27;border:1px solid #2e2e3c;color:#fff;text-decoration:none;font-weight:bold}\n</style>\n</head>\n<body>\n"
			+ "<div class=\"wrap\">\n<div class=\"av\">N</div>\n<h2>نام شما</h2>\n<p>توضیح کوتاه درباره‌ی شما</p>\n<a href=\"#\">وب‌سایت</a>\n<a href=\"#\">اینستاگرام</a>\n<a href=\"#\">تلگرام</a>\n</div>\n</body>\n</html>\n";
		if (kind == 4) return head
			+ "<title>اطلاعیه</title>\n<style>\n*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0d0d12;color:#fff;font-family:sans-serif;padding:20px}\n"
			+ ".box{max-width:440px;text-align:center;background:#16161d;border:1px solid #2a2a36;border-radius:26px;padding:34px}.dot{width:14px;height:14px;border-radius:50%;background:#ffb020;margin:0 auto 18px;box-shadow:0 0 0 8px rgba(255,176,32,.18)}\n"
			+ "h1{margin:0 0 10px;font-size:24px}p{margin:0;color:#9a9aa8;line-height:1.9}\n</style>\n</head>\n<body>\n<div class=\"box\">\n<div class=\"dot\"></div>\n<h1>در حال بروزرسانی</h1>\n<p>به‌زودی با امکانات جدید برمی‌گردیم. از صبوری شما سپاسگزاریم.</p>\n</div>\n</body>\n</html>\n";
		return head + "<title>صفحه</title>\n</head>\n<body>\n\n</body>\n</html>\n";
	}

	// پیش‌نمایش تمام‌صفحه: HTML در WebView، بقیه به صورت متن (JSON مرتب‌شده)
	void hkPreview(String type, String content) {
		// Full-screen dialog that only its close button dismisses. HTML loads with JavaScript on,
		// file access off and a null base URL, so relative links resolve against about:blank.
		// Other content that parses as a JSON object or array is pretty-printed with a two-space
		// indent and escaped slashes undone. Anything else is shown unchanged, selectable, in
		// monospace left-to-right.
		if (isFinishing()) return;
		try {
			final Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			d.setCancelable(false);
			LinearLayout root = hkCol();
			root.setBackgroundColor(HK_BG);
			root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			LinearLayout top = hkRow();
			top.setPadding(hkDp(14), hkDp(34), hkDp(14), hkDp(10));
			top.addView(hkIconBtn("ic_close", HK_TEXT, HK_CARD2, HK_LINE, 42, new View.OnClickListener() { public void onClick(View v) {
					try { d.dismiss(); } catch (Throwable ig) {}
				}}));
			TextView title = hkText("پیش‌نمایش", 17f, HK_TEXT, true);
			title.setPadding(hkDp(12), 0, 0, 0);
			top.addView(title);
			root.addView(top, hkLp(-1, -2));
			if ("html".equals(type)) {
				WebView wv = new WebView(this);
				wv.setBackgroundColor(0xFFFFFFFF);
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setAllowFileAccess(false);
				wv.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
				root.addView(wv, new LinearLayout.LayoutParams(-1, 0, 1));
			} else {
				try {
					String s = content.trim();
					if (s.startsWith("{")) content = new JSONObject(s).toString(2).replace("\\/", "/");
					else if (s.startsWith("[")) content = new JSONArray(s).toString(2).replace("\\/", "/");
				} catch (Throwable ig) {}
				ScrollView sc = new ScrollView(this);
				TextView tv = new TextView(this);
				tv.setText(content);
				tv.setTextSize(13f);
				tv.setTextColor(0xFFFFB74D);
				tv.setTypeface(Typeface.MONOSPACE);
				tv.setTextIsSelectable(true);
				tv.setTextDirection(View.TEXT_DIRECTION_LTR);
				tv.setGravity(Gravity.LEFT);
				tv.setPadding(hkDp(16), hkDp(8), hkDp(16), hkDp(24));
				sc.addView(tv);
				root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
			}
			d.setContentView(root);
			d.show();
		} catch (Throwable ignored) {}
	}

	public void _page() {
		
	}
	
	
	/* ================= منطق ================= */
	interface HkVals { void run(String[] v); }

	void rgDoRegister(){
		// Checks locally before any network call. The username must be 3 to 24 ASCII letters,
		// digits or underscores after trimming. The password must be at least 6 characters without
		// trimming, and the repeat must equal it. The first failing field shakes and a toast
		// explains. After that the button is disabled and register is posted.
		final String u = hkEt(rgUserF).getText().toString().trim();
		final String p = hkEt(rgPassF).getText().toString();
		String r = hkEt(rgPass2F).getText().toString();
		if (!u.matches("[A-Za-z0-9_]{3,24}")) { hkShake(rgUserF); hkToast("نام کاربری ۳ تا ۲۴ کاراکتر انگلیسی، عدد یا _ باشد", false); return; }
		if (p.length() < 6) { hkShake(rgPassF); hkToast("رمز عبور حداقل ۶ کاراکتر است", false); return; }
		if (!p.equals(r)) { hkShake(rgPass2F); hkToast("تکرار رمز عبور برابر نیست", false); return; }
		hkLoading(rgBtn, true, "در حال ساخت حساب…");
		hkApi("register", new String[]{ "username", u, "password", p }, new HkCb(){
				public void done(boolean ok, JSONObject j, String err){
					if (ok){
						// getJSONObject throws when the user object is missing, so the catch keeps
						// the typed name.
						String uname = u; try { uname = j.getJSONObject("user").optString("username", u); } catch (Throwable ig) {}
						// The typed password is stored with the session. Because commit is
						// synchronous, the home screen finds everything already saved.
						hkSaveSession(j.optString("token"), uname, p);
						hkGo(HomeActivity.class, true); finish();
					} else { hkLoading(rgBtn, false, "ساخت حساب"); hkShake(rgCol); hkToast(err, false); }
				}});
	}

	public void _buildUi(){
		// Builds the screen into linear1: a staged background, then a scrolling column with back
		// button, logo, title, subtitle, a card with three fields and the create button, and a
		// footer. The back arrow and the sign-in link both call finish(), returning to whatever
		// opened this screen. The field rows and button are kept in the rg fields because
		// rgDoRegister reads them.
		linear1.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		FrameLayout stage = hkStage(linear1);
		ScrollView sc = new ScrollView(this);
		sc.setFillViewport(true);
		sc.setVerticalScrollBarEnabled(false);
		rgCol = hkCol();
		rgCol.setPadding(hkDp(24), hkDp(16), hkDp(24), hkDp(28));
		rgCol.setGravity(Gravity.CENTER_HORIZONTAL);
		sc.addView(rgCol, new ViewGroup.LayoutParams(-1, -2));
		stage.addView(sc, new FrameLayout.LayoutParams(-1, -1));
		LinearLayout top = hkRow();
		top.addView(hkIconBtn("ic_arrow", HK_TEXT, HK_CARD2, HK_LINE, 42, new View.OnClickListener(){
				public void onClick(View v){ finish(); }}));
		rgCol.addView(top, hkLp(-1, -2));
		ImageView logo = new ImageView(this);
		int lid = getResources().getIdentifier("logo", "drawable", getPackageName());
		if (lid != 0) logo.setImageResource(lid);
		rgCol.addView(logo, hkLpM(hkDp(80), hkDp(80), 0, 10, 0, 0));
		rgCol.addView(hkText("ساخت حساب جدید", 25f, HK_TEXT, true), hkLpM(-2, -2, 0, 14, 0, 0));
		TextView sub = hkText("هر حساب تا ۵۰ فایل JSON و HTML می‌تواند داشته باشد", 13.5f, HK_MUTED, false);
		sub.setGravity(Gravity.CENTER);
		rgCol.addView(sub, hkLpM(-2, -2, 0, 6, 0, 22));
		LinearLayout card = hkCol();
		card.setBackground(hkGlass(26));
		card.setPadding(hkDp(18), hkDp(20), hkDp(18), hkDp(18));
		rgCol.addView(card, hkLp(-1, -2));
		rgUserF = hkField("نام کاربری (انگلیسی)", "ic_user", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		card.addView(rgUserF, hkLpM(-1, -2, 0, 0, 0, 12));
		rgPassF = hkField("رمز عبور", "ic_lock", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		hkAddEye(rgPassF);
		card.addView(rgPassF, hkLpM(-1, -2, 0, 0, 0, 12));
		rgPass2F = hkField("تکرار رمز عبور", "ic_shield", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		hkEt(rgPass2F).setImeOptions(EditorInfo.IME_ACTION_DONE);
		hkEt(rgPass2F).setOnEditorActionListener(new TextView.OnEditorActionListener(){
				// The keyboard's Done action also submits, but only while the button is enabled,
				// so it cannot start a second request while one is running.
				public boolean onEditorAction(TextView v, int a, KeyEvent e){ if (rgBtn.isEnabled()) rgDoRegister(); return true; }});
		card.addView(rgPass2F, hkLpM(-1, -2, 0, 0, 0, 18));
		rgBtn = hkButton("ساخت حساب", true);
		rgBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){ rgDoRegister(); }});
		card.addView(rgBtn, hkLp(-1, -2));
		LinearLayout foot = hkRow();
		foot.setGravity(Gravity.CENTER);
		foot.addView(hkText("قبلا ثبت‌نام کرده‌اید؟", 13.5f, HK_MUTED, false));
		TextView ln = hkText("ورود", 13.5f, HK_A1, true);
		ln.setPadding(hkDp(8), hkDp(10), hkDp(8), hkDp(10));
		ln.setClickable(true);
		ln.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){ finish(); }});
		foot.addView(ln);
		rgCol.addView(foot, hkLpM(-1, -2, 0, 18, 0, 0));
		TextView tg = hkText("", 11.5f, HK_MUTED, false);
		tg.setGravity(Gravity.CENTER);
		rgCol.addView(tg, hkLpM(-1, -2, 8, 6, 8, 0));
	}

	public void _playIntro(){
		// Animates each direct child of rgCol, so it must run after _buildUi has filled it. The
		// seven children start at 40 ms, each 65 ms after the previous one, with the last at 40 +
		// 6 × 65 = 430 ms.
		hkStagger(rgCol, 40, 65);
	}

	// === متغیرهای کنترل ===
	TextView rgBtn;
	/**
	 * Root container from the register layout; hkStage replaces all of its children.
	 */
	private LinearLayout linear1;
	/**
	 * Holds every visible element. It is shaken on server errors and animated by _playIntro.
	 */
	LinearLayout rgCol;
	/**
	 * Field rows from hkField; their EditTexts are reached through hkEt.
	 */
	LinearLayout rgUserF;
	LinearLayout rgPassF;
	LinearLayout rgPass2F;

	// === اجرای عمومی ===
	public void _kit(){
	}

	/**
	 * Order matters: the layout must be set before initialize looks up linear1, and
	 * initializeLogic then builds into it.
	 */
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.register);
		initialize(_savedInstanceState);
		initializeLogic();
	}

	private void initialize(Bundle _savedInstanceState) {
		linear1 = findViewById(R.id.linear1);
	}

	private void initializeLogic() {
		// hkCrash comes first, so an exception while building the UI already reaches the crash
		// screen. _playIntro needs the views that _buildUi creates.
		hkCrash(); hkSystemBars(); _buildUi(); _playIntro();
	}
}
