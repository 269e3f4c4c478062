/*
 * Support screen for tickets. It fetches the user's tickets from the server, shows them as cards,
 * opens each one as a chat dialog, and lets the user send new tickets, reply and close them. It
 * also holds a shared kit of helpers for prefs, HTTP calls, status-bar notifications, views,
 * dialogs and animation. Every server call goes through hkApi, which posts form data on a worker
 * thread and passes the parsed JSON back to an HkCb on the UI thread. Read state for tickets is
 * kept in shared prefs as a seen time and a seen count per ticket. hkTicketMarkRead writes it when
 * a chat opens; the unread check and the badge counters read it. onCreate builds the page with
 * placeholder skeletons, and each onResume calls spLoad, whose result spRender turns into cards.
 */
package ir.quavenex.app;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportActivity extends AppCompatActivity {
	
	
	/**
	 * Root container from the support layout; _buildUi clears it and hangs the whole generated
	 * view tree under it.
	 */
	private LinearLayout linear1;
	
	// ---------- کتابخانه‌ی عمومی ----------
	final String HK_DEFAULT_BASE = "https://service.example/servers/";
	final String HK_ADMIN_URL = "https://service.example/servers/admin/";
	
	/**
	 * Palette of fully opaque ARGB colors shared by every view builder; HK_BG also paints the
	 * status and navigation bars in hkSystemBars and the page background in _buildUi and hkStage.
	 */
	final int HK_BG = 0xFF0D0D12;
	/**
	 * spLoad writes the unread count into this view only when the field is non-null, and hides it
	 * when the count is zero.
	 */
	TextView spChatBadge; // دات اعلان داشبورد برای پیام تیکت تازه
	final int HK_CARD = 0xFF16161D;
	final int HK_CARD2 = 0xFF1D1D27;
	final int HK_LINE = 0xFF2A2A36;
	final int HK_TEXT = 0xFFF4F4F8;
	final int HK_MUTED = 0xFF8E8E9A;
	/**
	 * HK_A1 and HK_A2 are the accent pair: hkGrad blends them diagonally, and HK_A1 alone marks
	 * focused fields, unread tickets and support chat bubbles.
	 */
	final int HK_A1 = 0xFFFF5E3A;
	final int HK_A2 = 0xFFD6285A;
	final int HK_OK = 0xFF35D07F;
	final int HK_BAD = 0xFFFF5468;
	final int HK_WARN = 0xFFFFB020;

	/**
	 * hkApi calls done on the UI thread with the ok flag from the response, the parsed JSON (null
	 * on network or parse failure) and a message. It skips the call when the activity is finishing
	 * or the server answers with an auth error.
	 */
	interface HkCb { void done(boolean ok, JSONObject r, String msg); }
	/**
	 * Receives the texts typed into an hkForm dialog, one entry per hint, in the same order as the
	 * hints array.
	 */
	interface HkVals { void run(String[] v); }

	/**
	 * Converts dp to whole pixels by rounding to the nearest value: 14dp at density 2.75 gives
	 * 38.5 + 0.5 = 39.0, which truncates to 39 px.
	 */
	int hkDp(float v) {
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	SharedPreferences hkPrefs() {
		SharedPreferences np = getSharedPreferences("na_prefs", MODE_PRIVATE);
		// مهاجرت در لحظه: جلسه‌ی قدیمی (hell_prefs) که هنوز در na_prefs نیست ← یک بار کپی
		try {
			// Migration runs on every call, but only while the new prefs hold neither token nor
			// user. Once copied, the old prefs are cleared, so a logout does not bring them back.
			if (!np.contains("token") && !np.contains("user")) {
				SharedPreferences old = getSharedPreferences("hell_prefs", MODE_PRIVATE);
				// Copies only when the old file holds a token or a user; the new file is left
				// untouched otherwise.
				if (old.contains("token") || old.contains("user")) {
					// Absent old keys are written as empty strings, so after one copy the new file
					// contains "token" even if only "user" existed, and the guard above stops any
					// further migration.
					np.edit()
						.putString("token", old.getString("token", ""))
						.putString("user", old.getString("user", ""))
						.putString("pass", old.getString("pass", ""))
						.putString("session_ip", old.getString("session_ip", "")).commit();
					old.edit().clear().commit();
				}
			}
		} catch (Throwable e) {}
		return np;
	}

	String hkBase() {
		// A stored server value shorter than 8 characters falls back to the default base.
		// Otherwise every trailing slash is stripped and exactly one is added back, so a value
		// ending in "//" or in no slash both end in a single slash, ready for hkApi to append
		// "api/".
		String s = hkPrefs().getString("server", ""); return s.length() < 8 ? HK_DEFAULT_BASE : s.replaceAll("/+$", "") + "/";
	}

	String hkToken() {
		// Empty string when there is no session; hkApi then omits the token field, and
		// hkCheckNotifications returns early.
		return hkPrefs().getString("token", "");
	}

	// شناسه‌ی پایدار مهمان: مشتق از android_id دستگاه (یکتا ولی حریم‌خصوصی‌محور).
	String hkDeviceGuestId() {
		// Builds a per-device guest id by hashing a fixed prefix plus ANDROID_ID with SHA-256 and
		// keeping the first 16 bytes. The result is "d" plus 32 hex digits, 33 characters. It
		// returns "" when the id is null, shorter than 8 characters, equal to the single listed
		// literal, or when any step throws.
		try {
			String aid = android.provider.Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
			if (aid == null || aid.length() < 8 || "9774d56d682e549c".equals(aid)) return "";
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
			byte[] d = md.digest(("na-server:" + aid).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder("d");
			// Masking with 0xFF stops sign extension, so a byte of -1 prints as "ff" rather than a
			// long negative hex string.
			for (int i = 0; i < 16; i++) sb.append(String.format(java.util.Locale.US, "%02x", d[i] & 0xFF));
			return sb.toString();
		} catch (Throwable e) { return ""; }
	}

	String hkGuestId() {
		// The device-derived id wins. The stored random id is only used or created when
		// hkDeviceGuestId returns "".
		String d = hkDeviceGuestId(); // ترجیح با شناسه‌ی دستگاه
		if (d.length() > 0) return d;
		String g = hkPrefs().getString("guest_id", "");
		// A missing or too-short stored id is replaced. A UUID string is 36 characters with 4
		// dashes, so removing the dashes leaves 32 hex digits, and the 32-character cut keeps all
		// of them.
		if (g.length() < 8) {
			g = UUID.randomUUID().toString().replace("-", "");
			if (g.length() > 32) g = g.substring(0, 32);
			hkPrefs().edit().putString("guest_id", g).commit();
		}
		return g;
	}


	// --- بج: تعداد پیام‌های خوانده‌نشده‌ی پشتیبانی در تیکت‌ها ---
	void hkRefreshChatBadge(final TextView badge) {
		// Asks the server for this guest's tickets and totals the new support messages with
		// hkCountUnreadTickets. Counts above 9 show as "9+". A failed call, a null response or a
		// zero count hides the badge.
		if (badge == null) return;
		try {
			hkApi("tickets", new String[]{"guest_id", hkGuestId()}, new HkCb() {
				public void done(boolean ok, JSONObject resp, String msg) {
					try {
						int n = 0;
						if (ok && resp != null) n = hkCountUnreadTickets(resp.optJSONArray("tickets"));
						if (n > 0) {
							badge.setText(n > 9 ? "9+" : String.valueOf(n));
							badge.setVisibility(android.view.View.VISIBLE);
						} else badge.setVisibility(android.view.View.GONE);
					} catch (Throwable e) {}
				}
			});
		} catch (Throwable e) {}
	}

	// --- حلقه‌ی تازه‌سازی شمارنده‌ی تیکت (هر ۶ ثانیه) ---
	void hkStartTicketBadgePoll(final TextView badge) {
		// Refreshes the badge now, then reposts itself every 6 seconds on the main looper until
		// the activity is finishing. Unlike hkNotifyPoll there is no flag guarding it, so each
		// call starts its own independent chain.
		if (badge == null) return;
		try {
			hkRefreshChatBadge(badge);
			new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					try {
						// Checked before each refresh so the chain ends, and stops holding the
						// badge, once the activity is going away.
						if (isFinishing()) return;
						hkRefreshChatBadge(badge);
						hkStartTicketBadgePoll(badge); // زنجیره‌ی بعدی
					} catch (Throwable e) {}
				}
			}, 6000);
		} catch (Throwable e) {}
	}

	String hkUser() {
		return hkPrefs().getString("user", "");
	}

	// --- خوانده‌نشده بودن تیکت: پیام پشتیبانی‌ای با زمان جدیدتر از آخرین بار دیدن ---
	boolean hkTicketIsUnread(JSONObject t) {
		// Unread means there is at least one support ("admin") message whose newest time is
		// nonzero and later than the stored seen time. Example: seen 1000 and support messages at
		// 900 and 1200 give supLast 1200 > 1000, so unread. After hkTicketMarkRead stores seen of
		// at least 1200, the result is false until a newer support message arrives.
		if (t == null) return false;
		int tid = t.optInt("id");
		// Per-ticket keys are "tseen_<id>" for the seen time in seconds and "tseen_n_<id>" for how
		// many support messages existed at that moment.
		long seen = hkPrefs().getLong("tseen_" + tid, 0);
		int seenN = hkPrefs().getInt("tseen_n_" + tid, -1); // -1 = تا به حال ندیده
		long supLast = 0; int supN = 0;
		JSONArray ms = t.optJSONArray("msgs");
		if (ms != null) {
			for (int i = 0; i < ms.length(); i++) {
				JSONObject mm = ms.optJSONObject(i);
				if (mm == null || !"admin".equals(mm.optString("by"))) continue;
				supN++;
				long tt = mm.optLong("time");
				if (tt > supLast) supLast = tt;
			}
		}
		if (supN == 0) return false;      // تا پشتیبان جواب نداده: حالت عادی
		return (seenN < 0 || supN > seenN || supLast > seen) && supLast != 0 && supLast > seen;
	}

	// --- یک بار که تیکت خوانده شد، زمان و تعداد پیام‌های پشتیبانی دیده‌شده ذخیره می‌شود ---
	void hkTicketMarkRead(JSONObject t) {
		// Stores the seen time and the support-message count for this ticket. Tickets without a
		// positive id are ignored, so nothing is stored under "tseen_0".
		try {
			if (t == null) return;
			int tid = t.optInt("id");
			if (tid <= 0) return;
			JSONArray ms = t.optJSONArray("msgs");
			long supLast = 0; int supN = 0;
			if (ms != null) {
				for (int i = 0; i < ms.length(); i++) {
					JSONObject mm = ms.optJSONObject(i);
					if (mm == null || !"admin".equals(mm.optString("by"))) continue;
					supN++;
					long tt = mm.optLong("time");
					if (tt > supLast) supLast = tt;
				}
			}
			// Server message times are compared in seconds, so the device clock is divided down to
			// match.
			long now = System.currentTimeMillis() / 1000L;
			// زمان دیدن: بیشینه‌ی ساعت گوشی و آخرین پیام پشتیبانی
			long seen = supLast > 0 ? (supLast >= now ? supLast : now) : now;
			// Example: now 5000 and the newest support message at 5200 store 5200; with no support
			// messages, 5000 is stored. Taking the larger value keeps a device clock that runs
			// behind the server from leaving the ticket unread.
			android.content.SharedPreferences.Editor ed = hkPrefs().edit();
			ed.putLong("tseen_" + tid, seen);
			ed.putInt("tseen_n_" + tid, supN);
			ed.commit();
		} catch (Throwable e) {}
	}

	// --- چند پیام جدید پشتیبانی از تیکت رسیده (برای نوشتن «N پیام جدید») ---
	int hkTicketNewMsgs(JSONObject t) {
		// Returns 0 when the ticket was opened before and the support-message count has not grown
		// since. Otherwise it counts support messages newer than the seen time. Example: seenN 2,
		// seen 1000, support messages at 900, 1100 and 1300 give supN 3 > 2 and newN 2. A ticket
		// never opened has seenN -1 and seen 0, so every support message with a positive time
		// counts.
		if (t == null) return 0;
		int tid = t.optInt("id");
		long seen = hkPrefs().getLong("tseen_" + tid, 0);
		int seenN = hkPrefs().getInt("tseen_n_" + tid, -1);
		int supN = 0, newN = 0;
		JSONArray ms = t.optJSONArray("msgs");
		if (ms != null) {
			for (int i = 0; i < ms.length(); i++) {
				JSONObject mm = ms.optJSONObject(i);
				if (mm == null || !"admin".equals(mm.optString("by"))) continue;
				supN++;
				if (mm.optLong("time") > seen) newN++;
			}
		}
		if (seenN >= 0 && supN <= seenN) return 0;
		return newN;
	}

	// --- جمع پیام‌های خوانده‌نشدهٔ همهٔ تیکت‌ها ---
	int hkCountUnreadTickets(JSONArray tickets) {
		// A null array gives 0. Null entries add 0 because hkTicketNewMsgs returns 0 for a null
		// ticket.
		if (tickets == null) return 0;
		int n = 0;
		for (int i = 0; i < tickets.length(); i++) n += hkTicketNewMsgs(tickets.optJSONObject(i));
		return n;
	}

	// --- درخواست مجوز اعلان (اندروید ۱۳+) ---
	void hkRequestNotifyPermission() {
		// POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions nothing
		// is asked; otherwise the system prompt appears only while the permission is not yet
		// granted, using request code 9911.
		try {
			if (Build.VERSION.SDK_INT >= 33) {
				if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
						!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 9911);
				}
			}
		} catch (Throwable e) {}
	}

	// نمایش اعلان در نوار وضعیت
	// --- ساده (بدون تصویر/لینک) ---
	void hkShowNotify(String title, String text) { hkShowNotifyEx(title, text, "", ""); }

	static int hkNidSeq; // keeps ids of notices shown in the same millisecond apart
	// --- نسخه پیشرفته: لینک (دکمه «باز کردن») + تصویر (بنر بزرگ) ---
	void hkShowNotifyEx(String title, String text, String link, String image) {
		// Shows one status-bar notification. A blank title is replaced by a fixed app label and a
		// null text becomes "". Link and image are trimmed, with null treated as empty. Every
		// exception is swallowed, so a failure simply shows nothing.
		try {
			if (title == null || title.length() <= 0) title = "NA Server";
			if (text == null) text = "";
			final String ntext = text;
			final String nlink = link == null ? "" : link.trim();
			final String nimage = image == null ? "" : image.trim();
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (nm == null) return;
			final NotificationManager fnm = nm;
			if (Build.VERSION.SDK_INT >= 26) {
				// On API 26+ the channel is created on each call. Creating a channel that already
				// exists with the same id keeps the importance and sound the user may have
				// changed, so only the first creation sets them.
				NotificationChannel ch = new NotificationChannel("na_server_alerts", "اعلان NA Server",
						NotificationManager.IMPORTANCE_HIGH);
				ch.enableVibration(true); ch.enableLights(true);
				try { android.media.AudioAttributes aa = new android.media.AudioAttributes.Builder()
					.setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION).build();
					ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, aa); } catch (Throwable e) {}
				nm.createNotificationChannel(ch);
			}
			// The channel-id constructor is required from API 26; older versions get high priority
			// on the builder instead of channel importance.
			android.app.Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
				? new android.app.Notification.Builder(this, "na_server_alerts")
				: new android.app.Notification.Builder(this);
			if (Build.VERSION.SDK_INT < 26) b.setPriority(android.app.Notification.PRIORITY_HIGH);
			// Icon lookup order is a drawable named ic_notify, then the app's own icon, then the
			// platform info icon, so the builder always gets a nonzero small icon.
			int icon = getResources().getIdentifier("ic_notify", "drawable", getPackageName());
			if (icon == 0) icon = getApplicationInfo().icon;
			if (icon == 0) icon = android.R.drawable.ic_dialog_info;
			b.setSmallIcon(icon).setContentTitle(title).setContentText(text).setAutoCancel(true)
			 .setDefaults(android.app.Notification.DEFAULT_ALL);
			try { b.setSound(Settings.System.DEFAULT_NOTIFICATION_URI); } catch (Throwable e) {}
			// لینک: کلیک روی اعلان یا دکمه «باز کردن»
			if (nlink.length() > 0) {
				try {
					android.content.Intent li = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(nlink));
					li.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
					// FLAG_IMMUTABLE exists from API 23, and newer Android versions refuse
					// PendingIntents that give no mutability flag.
					int flags = Build.VERSION.SDK_INT >= 23 ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;
					// The request code is the low 16 bits of the current time, so links posted at
					// different moments get separate PendingIntents instead of sharing one slot.
					android.app.PendingIntent pi = android.app.PendingIntent.getActivity(getApplicationContext(), (int)(System.currentTimeMillis() & 0xFFFF), li, flags);
					b.setContentIntent(pi);
					// The action button reuses the same PendingIntent, so tapping the body or the
					// button opens the same link.
					if (Build.VERSION.SDK_INT >= 20) b.addAction(icon, "باز کردن لینک", pi);
				} catch (Throwable e) {}
			}
			// The id is the low 20 bits of the clock in ms plus the count of notices shown (0 to
			// 1048575), so it repeats about every 17.5 minutes. Two notifications in the same
			// millisecond still get different ids.
			int nid = (int)((System.currentTimeMillis() + hkNidSeq++) & 0xFFFFF);
			// تصویر: دانلود و نمایش بنر بزرگ
			if (nimage.length() > 0) {
				// The image is fetched on a new thread with 4-second connect and read timeouts,
				// then the notification is finished on the UI thread. A failed download or decode
				// leaves fbmp null and falls back to the big-text style. If building with the
				// picture throws, the notification is posted again as built so far.
				new Thread(new Runnable() { public void run() {
					android.graphics.Bitmap bmp = null;
					try {
						java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(nimage).openConnection();
						c.setConnectTimeout(4000); c.setReadTimeout(4000); c.connect();
						java.io.InputStream in = c.getInputStream();
						bmp = android.graphics.BitmapFactory.decodeStream(in); in.close();
					} catch (Throwable e) { bmp = null; }
					final android.graphics.Bitmap fbmp = bmp;
					runOnUiThread(new Runnable() { public void run() {
						try {
							if (fbmp != null) {
								b.setLargeIcon(fbmp);
								if (Build.VERSION.SDK_INT >= 16)
									b.setStyle(new android.app.Notification.BigPictureStyle().bigPicture(fbmp).setSummaryText(ntext).bigLargeIcon((android.graphics.Bitmap) null));
							} else if (Build.VERSION.SDK_INT >= 16) b.setStyle(new android.app.Notification.BigTextStyle().bigText(ntext));
							fnm.notify(nid, b.build());
						} catch (Throwable e) { try { fnm.notify(nid, b.build()); } catch (Throwable e2) {} }
					}});
				}}).start();
			} else {
				// Without an image the notification is posted at once, with the full text
				// available when expanded.
				if (Build.VERSION.SDK_INT >= 16) b.setStyle(new android.app.Notification.BigTextStyle().bigText(text));
				nm.notify(nid, b.build());
			}
		} catch (Throwable e) {}
	}

	// دریافت اعلان‌های ادمین که هنوز نمایش داده نشده‌اند
	void hkCheckNotifications() {
		// Asks for the notification permission, then, for a signed-in user only, fetches the admin
		// notifications. Each unread one not yet shown on this device is displayed and then
		// reported as read to the server.
		try {
			hkRequestNotifyPermission();
			if (hkToken() == null || hkToken().length() == 0) return;
			hkApi("notifications", new String[]{}, new HkCb() {
				public void done(boolean ok, JSONObject resp, String msg) {
					if (!ok || resp == null) return;
					try {
						JSONArray n = resp.optJSONArray("notifications");
						if (n == null || n.length() == 0) return;
						for (int i = 0; i < n.length(); i++) {
							JSONObject x = n.optJSONObject(i);
							if (x == null) continue;
							if (x.optBoolean("read", false)) continue;
							final int nid0 = x.optInt("id");
							final String shownKey = "nshown_" + nid0;
							// The "nshown_<id>" flag stops the same notification from appearing
							// twice even when the server still lists it as unread.
							if (hkPrefs().getBoolean(shownKey, false)) { continue; }
							String t = x.optString("title", "اعلان");
							String tx = x.optString("text", "");
							String nlink = x.optString("link", "");
							String nimage = x.optString("image", "");
							// The flag is committed before the notification is shown, so a failure
							// while showing does not cause a repeat on the next poll.
							hkPrefs().edit().putBoolean(shownKey, true).commit();
							hkShowNotifyEx(t, tx, nlink, nimage);
							// Fire-and-forget: with a null callback hkApi only reacts to an auth
							// error, which still logs the user out.
							try { hkApi("notification_read", new String[]{"id", String.valueOf(nid0)}, null); } catch (Throwable e) {}
						}
					} catch (Throwable e) {}
				}
			});
		} catch (Throwable e) {}
	}

	// دریافت تبلیغات تازه (id > ads_after) و نمایش در نوار وضعیت مثل اعلان
	void hkCheckAds() {
		// ads_after is a cursor holding the highest ad id already handled; the server is asked
		// only for newer ads.
		try {
			final int afterId = hkPrefs().getInt("ads_after", 0);
			hkApi("ads", new String[]{"after_id", String.valueOf(afterId)}, new HkCb() {
				public void done(boolean ok, JSONObject r, String m) {
					if (!ok || r == null) return;
					try {
						JSONArray a = r.optJSONArray("ads");
						if (a == null) return;
						int newest = afterId;
						for (int i = 0; i < a.length(); i++) {
							JSONObject ad = a.optJSONObject(i);
							if (ad == null) continue;
							int aid = ad.optInt("id", 0);
							// Ads at or below the cursor are skipped even if the server sends
							// them. The largest id seen becomes the new cursor. Example: cursor 5
							// and ids 6, 8, 7 show all three and store 8.
							if (aid <= afterId) continue;
							if (aid > newest) newest = aid;
							final String shownKey = "adshown_" + aid;
							// The per-ad shown flag also blocks a repeat when the cursor could not
							// be saved.
							if (hkPrefs().getBoolean(shownKey, false)) continue;
							hkPrefs().edit().putBoolean(shownKey, true).commit();
							hkShowNotifyEx(ad.optString("title", "تبلیغ"), ad.optString("text", ""),
								ad.optString("link", ""), ad.optString("image", ""));
						}
						if (newest > afterId) hkPrefs().edit().putInt("ads_after", newest).commit();
					} catch (Throwable e) {}
				}
			});
		} catch (Throwable e) {}
	}

	// --- درخواست خروج برنامه از بهینه‌سازی مصرف باتری ---
	void hkRequestBatteryUnrestricted() {
		// Only on API 23+, and only while the app is still under battery optimization, it opens
		// the system prompt asking to exempt this package.
		try {
			if (Build.VERSION.SDK_INT < 23) return;
			android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
			String pkg = getPackageName();
			if (pm == null || pm.isIgnoringBatteryOptimizations(pkg)) return;
			android.content.Intent i = new android.content.Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			i.setData(android.net.Uri.parse("package:" + pkg));
			startActivity(i);
		} catch (Throwable e) {}
	}

	void hkScheduleAdAlarms() {
		// اجرای سرویس پس‌زمینه‌ی تبلیغات
		try {
			// Starts AdsBgService. From API 26 it must be started as a foreground service when the
			// app may be in the background.
			android.content.Intent svc = new android.content.Intent(getApplicationContext(), AdsBgService.class);
			if (Build.VERSION.SDK_INT >= 26) getApplicationContext().startForegroundService(svc);
			else getApplicationContext().startService(svc);
		} catch (Throwable e) {}
		// یک آلارم دقیق برای اجرای دوباره‌ی سرویس پس از ۲ دقیقه
		try {
			// Schedules the service to run again in 2 minutes. The fixed request code 44001 with
			// FLAG_UPDATE_CURRENT means repeated calls replace one pending alarm instead of piling
			// up.
			android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (am == null) return;
			android.content.Intent a = new android.content.Intent(getApplicationContext(), AdsBgService.class);
			int fl = Build.VERSION.SDK_INT >= 23 ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;
			android.app.PendingIntent pi = android.app.PendingIntent.getService(getApplicationContext(), 44001, a, fl);
			long trig = System.currentTimeMillis() + 2 * 60 * 1000L;
			try {
				// setAlarmClock is taken on API 21 and above. If exact scheduling throws, for
				// example when exact alarms are not allowed, the inexact am.set is tried instead.
				if (Build.VERSION.SDK_INT >= 21) am.setAlarmClock(new android.app.AlarmManager.AlarmClockInfo(trig, pi), pi);
				else if (Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, trig, pi);
				else am.setExact(android.app.AlarmManager.RTC_WAKEUP, trig, pi);
			} catch (Throwable e) { try { am.set(android.app.AlarmManager.RTC_WAKEUP, trig, pi); } catch (Throwable e2) {} }
		} catch (Throwable e) {}
	}

	// دریافت دوره‌ای اعلان + تبلیغ تا وقتی برنامه «در حال اجراست»
	boolean hkPollSched = false;
	/**
	 * Runs the notification and ad checks when a network is connected, or anyway if the
	 * connectivity lookup itself throws. It then schedules one repeat 5 seconds later. hkPollSched
	 * keeps extra calls from stacking more chains. The flag is cleared just before the repeat runs
	 * and reset if posting fails.
	 */
	void hkNotifyPoll() {
		try {
			android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			android.net.NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
			if (ni != null && ni.isConnected()) { hkCheckNotifications(); hkCheckAds(); }
		} catch (Throwable e) { try { hkCheckNotifications(); hkCheckAds(); } catch (Throwable e2) {} }
		if (hkPollSched) return;
		hkPollSched = true;
		try {
			new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
				hkPollSched = false;
				try { if (!isFinishing()) hkNotifyPoll(); } catch (Throwable e) {}
			}}, 5000);
		} catch (Throwable e) { hkPollSched = false; }
	}

	void hkSaveSession(String token, String user) { hkSaveSession(token, user, null); }
	/**
	 * Token and user are always overwritten. The password is written only when non-empty, so
	 * passing null or "" keeps the previously saved one. commit writes synchronously before
	 * returning.
	 */
	void hkSaveSession(String token, String user, String pass) {
		SharedPreferences.Editor e = hkPrefs().edit();
		e.putString("token", token).putString("user", user);
		if (pass != null && pass.length() > 0) e.putString("pass", pass);
		e.commit();
	}

	/**
	 * The font asset is loaded at most once. hkFontTried records the attempt, so a failed load
	 * caches null and is not retried, and callers fall back to the default typeface.
	 */
	Typeface hkFontCache;
	boolean hkFontTried = false;
	Typeface hkTf() {
		if (hkFontTried) return hkFontCache;
		hkFontTried = true;
		try { hkFontCache = Typeface.createFromAsset(getAssets(), "fonts/vazir.ttf"); } catch (Throwable e) { hkFontCache = null; }
		return hkFontCache;
	}

	/**
	 * Sets both system bars to the page background and makes the window resize for the keyboard so
	 * input fields stay visible.
	 */
	void hkSystemBars() {
		try {
			getWindow().setStatusBarColor(HK_BG);
			getWindow().setNavigationBarColor(HK_BG);
			getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} catch (Throwable e) {}
	}

	/**
	 * With finishThis the target starts in a cleared new task, leaving it as the only activity;
	 * otherwise it is stacked on top. Either way a fade replaces the default transition.
	 */
	void hkGo(Class<?> cls, boolean finishThis) {
		Intent i = new Intent(this, cls);
		if (finishThis) i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	// ---------- نقاشی ----------
	GradientDrawable hkRound(int color, float r) {
		GradientDrawable g = new GradientDrawable();
		g.setColor(color);
		g.setCornerRadius(hkDp(r));
		return g;
	}

	/**
	 * Same rounded fill as hkRound, with a 1dp border in the stroke color.
	 */
	GradientDrawable hkStroke(int color, int stroke, float r) {
		GradientDrawable g = hkRound(color, r);
		g.setStroke(hkDp(1), stroke);
		return g;
	}

	/**
	 * Accent gradient running from HK_A1 at top-left to HK_A2 at bottom-right, used for primary
	 * buttons and the header.
	 */
	GradientDrawable hkGrad(float r) {
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{HK_A1, HK_A2});
		g.setCornerRadius(hkDp(r));
		return g;
	}

	// ---------- ابزار ساخت View ----------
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

	/**
	 * Width and height here are raw pixels or the -1 and -2 match/wrap constants; they are not
	 * converted from dp.
	 */
	LinearLayout.LayoutParams hkLp(int w, int h) {
		return new LinearLayout.LayoutParams(w, h);
	}

	/**
	 * Margins are converted from dp but width and height stay raw, which is why callers pass
	 * hkDp(64) explicitly for fixed sizes.
	 */
	LinearLayout.LayoutParams hkLpM(int w, int h, float l, float t, float r, float b) {
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
		p.setMargins(hkDp(l), hkDp(t), hkDp(r), hkDp(b));
		return p;
	}

	/**
	 * Text size is in sp. With the custom font missing, bold still applies through the default
	 * typeface.
	 */
	TextView hkText(String s, float sp, int color, boolean bold) {
		TextView t = new TextView(this);
		t.setText(s);
		t.setTextSize(sp);
		t.setTextColor(color);
		Typeface f = hkTf();
		if (f != null) t.setTypeface(f, bold ? Typeface.BOLD : Typeface.NORMAL);
		else if (bold) t.setTypeface(null, Typeface.BOLD);
		return t;
	}

	// ImageView بر اساس نام drawable (ic_x یا bd_x) با رنگ‌گذاری؛ اگر فایل نباشد خالی می‌ماند.
	ImageView hkIcon(String name, int tint, float dp) {
		// An unknown drawable name leaves the image empty but still sized and tinted, so layouts
		// keep their spacing.
		ImageView img = new ImageView(this);
		int id = getResources().getIdentifier(name, "drawable", getPackageName());
		if (id != 0) img.setImageResource(id);
		img.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img.setLayoutParams(new LinearLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return img;
	}

	// فشرده شدن لمسی
	void hkPress(final View v) {
		// Returning false lets the view's click listener still receive the event; this listener
		// only adds the scale-down and scale-back animation.
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent e) {
				switch (e.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90).start();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						view.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
						break;
				}
				return false;
			}
		});
	}

	/**
	 * The icon is centred at half the button size: a 42dp button gets a 21dp icon. A border color
	 * of 0 means no stroke.
	 */
	FrameLayout hkIconBtn(String icon, int tint, int bg, int border, float dp, View.OnClickListener cl) {
		FrameLayout b = new FrameLayout(this);
		b.setBackground(border != 0 ? hkStroke(bg, border, 14) : hkRound(bg, 14));
		b.addView(hkIcon(icon, tint, dp * 0.5f), new FrameLayout.LayoutParams(hkDp(dp * 0.5f), hkDp(dp * 0.5f), Gravity.CENTER));
		b.setClickable(true);
		b.setOnClickListener(cl);
		hkPress(b);
		b.setLayoutParams(new LinearLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return b;
	}

	/**
	 * Primary buttons get the accent gradient, others an outlined card; both use white bold 15sp
	 * text and the press animation.
	 */
	TextView hkButton(String s, boolean primary) {
		TextView b = hkText(s, 15, 0xFFFFFFFF, true);
		b.setGravity(Gravity.CENTER);
		b.setPadding(hkDp(18), hkDp(14), hkDp(18), hkDp(14));
		b.setBackground(primary ? hkGrad(14) : hkStroke(HK_CARD2, HK_LINE, 14));
		b.setClickable(true);
		hkPress(b);
		return b;
	}

	/**
	 * The text is always set to idleText, so callers pass "…" while loading and the real label
	 * when done. Alpha 0.65 shows the disabled state.
	 */
	void hkLoading(TextView b, boolean loading, String idleText) {
		b.setEnabled(!loading);
		b.setAlpha(loading ? 0.65f : 1f);
		b.setText(idleText);
	}

	// فیلد متنی با آیکن، و تگ=EditText
	LinearLayout hkField(String hint, String icon, int extraType) {
		final LinearLayout row = hkRow();
		row.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
		row.setPadding(hkDp(14), 0, hkDp(8), 0);
		row.addView(hkIcon(icon, HK_MUTED, 20));
		final EditText et = new EditText(this);
		et.setSingleLine(true);
		et.setInputType(extraType);
		et.setHint(hint);
		et.setHintTextColor(0xFF5E5E6C);
		et.setTextColor(HK_TEXT);
		et.setTextSize(15);
		et.setBackground(null);
		et.setPadding(hkDp(10), hkDp(14), hkDp(10), hkDp(14));
		Typeface f = hkTf();
		if (f != null) et.setTypeface(f);
		row.addView(et, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				row.setBackground(hasFocus ? hkStroke(HK_CARD2, HK_A1, 14) : hkStroke(HK_CARD2, HK_LINE, 14));
			}
		});
		row.setTag(et);
		return row;
	}

	/**
	 * Works only on rows from hkField; any other view has no EditText tag, and the cast or later
	 * use fails.
	 */
	EditText hkEt(View field) { return (EditText) field.getTag(); }

	void hkAddEye(LinearLayout row) {
		// Adds a toggle that switches the field between password dots and plain text. The cursor
		// moves to the end after each switch. The flag lives in a one-element array because the
		// listener cannot reassign a captured local.
		final EditText et = hkEt(row);
		final ImageView eye = hkIcon("ic_eye", HK_MUTED, 20);
		eye.setPadding(hkDp(6), hkDp(6), hkDp(6), hkDp(6));
		eye.setLayoutParams(new LinearLayout.LayoutParams(hkDp(32), hkDp(32)));
		final boolean[] shown = new boolean[]{false};
		eye.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			shown[0] = !shown[0];
			et.setTransformationMethod(shown[0] ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
			et.setSelection(et.getText().length());
			int id = getResources().getIdentifier(shown[0] ? "ic_eye_off" : "ic_eye", "drawable", getPackageName());
			if (id != 0) eye.setImageResource(id);
		}});
		row.addView(eye);
	}

	// ---------- انیمیشن ----------
	void hkIn(View v, int delay) {
		// Starts the view invisible and 22dp lower, then fades and slides it into place over 420ms
		// after the given delay.
		v.setAlpha(0f);
		v.setTranslationY(hkDp(22));
		v.animate().alpha(1f).translationY(0).setStartDelay(delay).setDuration(420)
			.setInterpolator(new DecelerateInterpolator()).start();
	}

	void hkStagger(final ViewGroup parent, final int base, final int each) {
		// Child i starts after base + i * each ms: with base 100 and each 70, the third child
		// waits 240ms.
		for (int i = 0; i < parent.getChildCount(); i++) hkIn(parent.getChildAt(i), base + i * each);
	}

	void hkShake(View v) {
		// Moves left and right with shrinking amplitude, 10dp, then 8dp, then 4dp, and ends
		// centred; used to flag an empty reply.
		ObjectAnimator shake = ObjectAnimator.ofFloat(v, "translationX", 0, -hkDp(10), hkDp(10), -hkDp(8), hkDp(8), -hkDp(4), 0);
		shake.setDuration(420);
		shake.start();
	}

	// ---------- قاب پیام/پنجره ----------
	FrameLayout hkOverlay;

	void hkEnsureOverlay() {
		// The overlay is a full-size layer on the window content with 60dp elevation, so toasts
		// and the busy screen draw above the page. It is rebuilt when missing or detached from its
		// parent.
		if (hkOverlay == null || hkOverlay.getParent() == null) {
			ViewGroup content = findViewById(android.R.id.content);
			hkOverlay = new FrameLayout(this);
			hkOverlay.setElevation(hkDp(60));
			content.addView(hkOverlay, new FrameLayout.LayoutParams(-1, -1));
		}
	}

	void hkToast(String msg, boolean ok) {
		// Shows a custom toast near the top with a green or red border for success or error. It
		// stays for 2.6 seconds, then fades out and is removed. Each call adds its own view, so
		// toasts shown together sit at the same spot.
		try {
			hkEnsureOverlay();
			final TextView t = hkText(msg, 13.5f, 0xFFFFFFFF, true);
			t.setPadding(hkDp(16), hkDp(11), hkDp(16), hkDp(11));
			t.setBackground(hkStroke(0xF21F1F2A, ok ? HK_OK : HK_BAD, 14));
			t.setGravity(Gravity.CENTER);
			int maxW = getResources().getDisplayMetrics().widthPixels - hkDp(40);
			t.setMaxWidth(maxW);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			lp.topMargin = hkDp(52);
			hkOverlay.addView(t, lp);
			t.setAlpha(0f);
			t.setTranslationY(-hkDp(20));
			t.animate().alpha(1f).translationY(0).setDuration(260).start();
			t.postDelayed(new Runnable() { public void run() {
				t.animate().alpha(0f).translationY(-hkDp(14)).setDuration(260).withEndAction(new Runnable() { public void run() {
					try { hkOverlay.removeView(t); } catch (Throwable e) {}
				}}).start();
			}}, 2600);
		} catch (Throwable e) {}
	}

	View hkBusyView;
	ObjectAnimator hkBusyAnim, hkBusyAnimY;

	void hkBusy(boolean on) {
		// Showing adds a full-screen dim layer with a pulsing card, and the clickable root blocks
		// touches to the page. A second "on" does nothing while one is up, and a single "off"
		// removes it regardless of how many "on" calls came before.
		try {
			hkEnsureOverlay();
			if (on) {
				if (hkBusyView != null) return;
				// زمینهٔ مه‌دار پشت پنجره + کارت وسط
				FrameLayout root = new FrameLayout(this);
				root.setBackgroundColor(0xCC000000);
				root.setClickable(true); // پشت صفحه قفل
				LinearLayout card = new LinearLayout(this);
				card.setOrientation(LinearLayout.VERTICAL);
				card.setGravity(Gravity.CENTER);
				card.setBackground(hkRound(0xFF16161E, 18));
				card.setPadding(hkDp(22), hkDp(22), hkDp(22), hkDp(22));
				// آیکن واقعی خودِ اپ، وسط، تپّنده
				ImageView logo = new ImageView(this);
				try { int ic = getApplicationInfo().icon; if (ic != 0) logo.setImageResource(ic); } catch (Throwable ig) {}
				logo.setScaleType(ImageView.ScaleType.FIT_XY);
				int bs = hkDp(56);
				LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(bs, bs); blp.gravity = Gravity.CENTER_HORIZONTAL;
				card.addView(logo, blp);
				TextView tt = hkText("لطفا صبر کنید…", 13, HK_MUTED, false);
				card.addView(tt, hkLpM(-2, -2, 0, 12, 0, 0));
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
				root.addView(card, fl);
				// تپش کارت
				android.animation.ObjectAnimator sx = android.animation.ObjectAnimator.ofFloat(card, "scaleX", 0.92f, 1.05f);
				android.animation.ObjectAnimator sy = android.animation.ObjectAnimator.ofFloat(card, "scaleY", 0.92f, 1.05f);
				sx.setDuration(650); sy.setDuration(650);
				sx.setRepeatCount(android.animation.ObjectAnimator.INFINITE); sy.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
				sx.setRepeatMode(android.animation.ObjectAnimator.REVERSE); sy.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
				sx.start(); sy.start(); hkBusyAnim = sx; hkBusyAnimY = sy;
				hkOverlay.addView(root, new FrameLayout.LayoutParams(-1, -1));
				hkBusyView = root;
			} else {
				if (hkBusyAnim != null) { try { hkBusyAnim.cancel(); } catch (Throwable e) {} hkBusyAnim = null; }
				if (hkBusyAnimY != null) { try { hkBusyAnimY.cancel(); } catch (Throwable e) {} hkBusyAnimY = null; }
				if (hkBusyView != null) { try { hkOverlay.removeView(hkBusyView); } catch (Throwable e) {} hkBusyView = null; }
			}
		} catch (Throwable e) {}
	}

	// ساختن پایهٔ یک Dialog زیبا
	Dialog hkMakeDialog(LinearLayout body) {
		// Shared dialog shell: no title and not cancelable by back or outside touch, so only its
		// own buttons close it. The body is right-to-left, and the width is the smaller of 90% of
		// the screen and 380dp. Example: 1080px at density 3 gives 972 vs 1140, so 972.
		Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setCancelable(false);
		d.setCanceledOnTouchOutside(false);
		body.setBackground(hkStroke(HK_CARD, HK_LINE, 24));
		body.setPadding(hkDp(22), hkDp(22), hkDp(22), hkDp(18));
		body.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
		d.setContentView(body);
		if (d.getWindow() != null) {
			d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			int dw = (int) (getResources().getDisplayMetrics().widthPixels * 0.9f);
			d.getWindow().setLayout(Math.min(dw, hkDp(380)), -2);
			d.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		return d;
	}

	// پنجره‌ی تأیید با دو دکمه
	void hkDialog(String title, String text, String okText, String cancelText, boolean danger, final Runnable ok, final Runnable cancel) {
		// Confirmation dialog. danger turns the OK button into a red outlined one. A null
		// cancelText leaves a single button. Each button dismisses first and then runs its
		// Runnable, which may be null.
		if (isFinishing()) return;
		try {
			final LinearLayout col = hkCol();
			final Dialog d = hkMakeDialog(col);
			col.addView(hkText(title, 18, HK_TEXT, true));
			if (text != null && text.length() > 0) {
				TextView t = hkText(text, 13.5f, HK_MUTED, false);
				t.setLineSpacing(0, 1.25f);
				col.addView(t, hkLpM(-1, -2, 0, 8, 0, 0));
			}
			LinearLayout row = hkRow();
			TextView okB = hkButton(okText, !danger);
			if (danger) { okB.setBackground(hkStroke(0x33FF5468, HK_BAD, 14)); okB.setTextColor(HK_BAD); }
			okB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				try { d.dismiss(); } catch (Throwable e) {}
				if (ok != null) ok.run();
			}});
			row.addView(okB, hkLpM(0, -2, 6, 0, 0, 0)); ((LinearLayout.LayoutParams) okB.getLayoutParams()).weight = 1;
			if (cancelText != null) {
				TextView noB = hkButton(cancelText, false);
				noB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					try { d.dismiss(); } catch (Throwable e) {}
					if (cancel != null) cancel.run();
				}});
				row.addView(noB, hkLpM(0, -2, 0, 0, 0, 0)); ((LinearLayout.LayoutParams) noB.getLayoutParams()).weight = 1;
			}
			col.addView(row, hkLpM(-1, -2, 0, 18, 0, 0));
			d.show();
		} catch (Throwable e) {}
	}

	// پنجرهٔ فرم چندفیلده
	// hints[i] هر فیلد؛ vals اگر پر باشد به‌عنوان پیش‌مقدار
	void hkForm(String title, String sub, final String[] hints, final String[] vals, final boolean[] secure,
		String okText, final HkVals cb) {
		// hints, vals and secure are read by the same index, so secure must be at least as long as
		// hints, and vals too when it is non-null. The callback gets the texts unvalidated;
		// checking them is left to the caller.
		if (isFinishing()) return;
		try {
			final LinearLayout col = hkCol();
			final Dialog d = hkMakeDialog(col);
			col.addView(hkText(title, 18, HK_TEXT, true));
			if (sub != null && sub.length() > 0) { TextView t = hkText(sub, 13, HK_MUTED, false); t.setLineSpacing(0, 1.25f); col.addView(t, hkLpM(-1, -2, 0, 6, 0, 0)); }
			final LinearLayout[] fields = new LinearLayout[hints.length];
			for (int i = 0; i < hints.length; i++) {
				// Secure fields use the password variation (hidden text, lock icon, eye toggle);
				// others disable keyboard suggestions.
				int type = secure[i] ? (android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD) : (android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				fields[i] = hkField(hints[i], secure[i] ? "ic_lock" : "ic_link", type);
				if (secure[i]) hkAddEye(fields[i]);
				if (vals != null && vals[i] != null) hkEt(fields[i]).setText(vals[i]);
				col.addView(fields[i], hkLpM(-1, -2, 0, 12, 0, 0));
			}
			LinearLayout row = hkRow();
			TextView ok = hkButton(okText, true);
			TextView cancel = hkButton("انصراف", false);
			ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				// Values are copied out before dismissing, so the callback still receives them
				// after the dialog's views go away.
				String[] out = new String[fields.length];
				for (int i = 0; i < fields.length; i++) out[i] = hkEt(fields[i]).getText().toString();
				try { d.dismiss(); } catch (Throwable e) {}
				cb.run(out);
			}});
			cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) {} }});
			LinearLayout.LayoutParams wa = hkLpM(0, -2, 6, 0, 0, 0); wa.weight = 1;
			LinearLayout.LayoutParams wb = hkLpM(0, -2, 0, 0, 0, 0); wb.weight = 1;
			row.addView(ok, wa); row.addView(cancel, wb);
			col.addView(row, hkLpM(-1, -2, 0, 18, 0, 0));
			d.show();
		} catch (Throwable e) {}
	}

	// --- نسخه و دستگاه ---
	String hkAppVersionName() {
		// Returns "" when the package lookup fails.
		try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable e) { return ""; }
	}
	int hkAppVersionCode() {
		try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Throwable e) { return 0; }
	}

	// اطلاعات دستگاه که با هر درخواست API فرستاده می‌شود
	String[] hkDeviceKv() {
		// Falls back to BRAND when MANUFACTURER is null or blank. The array alternates keys and
		// values, and hkApi appends every pair to each request.
		String manu  = android.os.Build.MANUFACTURER;
		String maker = String.valueOf((manu != null && manu.trim().length() > 0) ? manu : android.os.Build.BRAND);
		return new String[]{
			"brand", maker,
			"model", "" + android.os.Build.MODEL,
			"android", "" + android.os.Build.VERSION.RELEASE,
			"sdk", "" + android.os.Build.VERSION.SDK_INT,
			"app", hkAppVersionName()
		};
	}
	String hkDeviceText() {
		// Reads the odd indices, which are values: brand, model and Android release, giving for
		// example "X Y  ·  Android 14".
		String[] kv = hkDeviceKv();
		return kv[1] + " " + kv[3] + "  ·  Android " + kv[5];
	}

	// ---------- فراخوانی API ----------
	void hkApi(final String endpoint, final String[] kv, final HkCb cb) {
		// Server URL, token and device fields are read on the calling thread before the worker
		// starts, so a later logout or server change does not affect a request already sent. The
		// request posts form data to base + "api/" + endpoint + ".php".
		final String base = hkBase();
		final String token = hkToken();
		final String[] devKv = hkDeviceKv();
		new Thread(new Runnable() { public void run() {
			boolean ok = false; String msg; JSONObject json = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(base + "api/" + endpoint + ".php");
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(20000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setRequestProperty("Accept", "application/json");
				StringBuilder body = new StringBuilder();
				// Body order is the token first when present, then the caller's key/value pairs,
				// then the device fields. A trailing unpaired kv element is skipped, and a null
				// value is sent as empty.
				if (token.length() > 0) body.append("token=").append(URLEncoder.encode(token, "UTF-8"));
				if (kv != null) for (int i = 0; i + 1 < kv.length; i += 2) {
					// A separator is added only when the body is non-empty, so with no token the
					// first caller pair has no leading '&'.
					if (body.length() > 0) body.append('&');
					body.append(URLEncoder.encode(kv[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
				}
				// اطلاعات دستگاه+نسخه روی «هر» درخواست
				for (int i = 0; i + 1 < devKv.length; i += 2) {
					// Device keys are fixed ASCII names and are appended unencoded; only their
					// values go through URLEncoder.
					body.append('&').append(devKv[i]).append('=')
						.append(URLEncoder.encode(devKv[i + 1], "UTF-8"));
				}
				byte[] data = body.toString().getBytes("UTF-8");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream os = conn.getOutputStream();
				os.write(data);
				os.close();
				// Status codes of 400 and above are read from the error stream, so JSON error
				// bodies such as an auth error are still parsed.
				InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
				StringBuilder sb = new StringBuilder();
				if (is != null) {
					BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String line; while ((line = r.readLine()) != null) sb.append(line).append('\n'); r.close();
				}
				try {
					json = new JSONObject(sb.toString().trim());
					// ok can only become true here, after parsing succeeded, so a true flag always
					// comes with a non-null JSON object.
					ok = json.optBoolean("ok", false);
					msg = json.optString("message", "");
				} catch (Throwable je) { msg = "پاسخ سرور نامعتبر است."; }
				// A failed call always carries a non-empty message for the toast shown by the
				// callers.
				if (!ok && msg.length() == 0) msg = "خطای نامشخص از سرور";
			} catch (java.io.IOException e) { msg = "اتصال به سرور برقرار نشد. اینترنت را بررسی کنید."; }
			catch (Throwable e) { msg = "خطا: " + e.getMessage(); }
			finally { if (conn != null) conn.disconnect(); }
			final boolean fOk = ok;
			final JSONObject fJson = json;
			final String fMsg = msg;
			runOnUiThread(new Runnable() { public void run() {
				// Results arriving after the activity started finishing are dropped and the
				// callback is not called.
				if (isFinishing()) return;
				// توکن نامعتبر/منقضی در هر پاسخ API ⇒ خروج تمیز و برگشت به ورود
				if (!fOk && fJson != null && "auth".equals(fJson.optString("error"))) { hkLogout(false); return; }
				// Reached only when the response is not an auth error, which instead logs out
				// through hkLogout(false) without calling back.
				if (cb != null) cb.done(fOk, fJson, fMsg);
			}});
		}}).start();
	}

	// ---------- فراموشی رمز: ارسال تیکت به پشتیبانی ----------
	void hkForgotTicket(String prefill) {
		// دو فیلد: نام کاربری + راه ارتباطی
		hkForm("درخواست بازگشایی رمز",
			"نام کاربری و راه ارتباطی را بنویسید؛ پشتیبانی رمز موقت را در همین گفتگو برایتان می‌فرستد.",
			new String[]{"نام کاربری", "راه ارتباطی (اختیاری)"}, new String[]{prefill, ""}, new boolean[]{false, false},
			"ارسال به پشتیبانی", new HkVals() { public void run(final String[] v) {
				// The account name is trimmed and must be at least 3 characters. The guest id
				// falls back to "guest" if reading it throws, so the ticket is still sent.
				String acc = v[0] == null ? "" : v[0].trim();
				if (acc.length() < 3) { hkToast("نام کاربری را درست وارد کنید", false); return; }
				String gid = "guest"; try { gid = hkGuestId(); } catch (Throwable eg) {}
				hkBusy(true);
				hkApi("ticket", new String[]{
					"subject", "فراموشی رمز عبور",
					"message", "درخواست بازنشانی رمز عبور برای حساب: " + acc,
					"contact", (v[1] == null ? "" : v[1].trim()),
					"guest_id", gid
				}, new HkCb() { public void done(boolean ok, JSONObject r, String msg) {
					hkBusy(false);
					if (ok) {
						hkToast("درخواست ثبت شد", true);
						// اگر تیکت برگشت گفتگو باز می‌شود، وگرنه فهرست تیکت‌ها
						final JSONObject tk = (r != null ? r.optJSONObject("ticket") : null);
						// When the server returns the new ticket its chat opens at once; otherwise
						// the ticket list is shown.
						if (tk != null) hkGuestChat(tk, null); else hkTicketDialog(null);
					} else hkToast(msg != null ? msg : "خطا", false);
				}});
			}});
	}

	// ---------- نمایش دستگاه خوانای کاربر‌پسند از UA ----------
	// فقط بخش دستگاه/سیستم‌عامل (داخل پرانتز) UA نگه داشته می‌شود
	String hkUaShort(String ua) {
		// Keeps only the parenthesised part of a user agent, split on ';'. Blank parts, "U" and
		// "Linux" are dropped and the rest are joined with " · ". Example: "(Linux; U; Android 10;
		// K)" gives "Android 10 · K". The result is cut to 46 characters; without usable
		// parentheses the first 40 characters of the whole string are used.
		if (ua == null || ua.length() == 0) return "دستگاه ناشناس";
		int a = ua.indexOf("("), b = ua.indexOf(")");
		if (a >= 0 && b > a) {
			String[] parts = ua.substring(a + 1, b).split(";"); StringBuilder sb = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				String s = parts[i].trim();
				if (s.length() == 0 || s.equals("U") || s.equals("Linux")) continue;
				if (sb.length() > 0) sb.append(" · "); sb.append(s);
			}
			if (sb.length() > 0) return sb.length() > 46 ? sb.substring(0, 46) : sb.toString();
		}
		return ua.length() > 40 ? ua.substring(0, 40) : ua;
	}

	// ---------- مدیریت نشست‌های حساب ----------
	void hkSessionsDialog() {
		// The busy screen stays up for the whole request; on success the returned array goes to
		// hkShowSessions.
		hkBusy(true);
		hkApi("sessions", new String[]{}, new HkCb() { public void done(boolean ok, JSONObject r, String msg) {
			hkBusy(false);
			if (ok && r != null) hkShowSessions(r.optJSONArray("sessions"));
			else hkToast(msg != null ? msg : "خطا", false);
		}});
	}

	void hkShowSessions(final JSONArray sessions) {
		// Lists active sessions; the current one is labelled and has no revoke button. The list
		// height is min(max(n,1),4) * 64dp, so 6 sessions give a 256dp scrolling area and an empty
		// list gives 64dp.
		if (isFinishing()) return;
		try {
			final LinearLayout col = hkCol();
			final Dialog d = hkMakeDialog(col);
			col.addView(hkText("دستگاه‌های من", 18, HK_TEXT, true));
			col.addView(hkText("نشست‌های فعال حساب شما. دستگاه ناشناس را قطع کنید.", 12.5f, HK_MUTED, false), hkLpM(-1, -2, 0, 4, 0, 10));
			ScrollView sc = new ScrollView(this);
			final LinearLayout list = hkCol();
			sc.addView(list);
			int n = sessions != null ? sessions.length() : 0;
			for (int i = 0; i < n; i++) {
				final JSONObject s = sessions.optJSONObject(i);
				if (s == null) continue;
				LinearLayout row = hkRow();
				row.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
				row.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
				LinearLayout info = hkCol();
				boolean current = s.optBoolean("current", false);
				String cname = "web".equals(s.optString("client", ""))
					? "Web · " + hkUaShort(s.optString("ua", ""))
					: hkUaShort(s.optString("ua", ""));
				info.addView(hkText((current ? "این دستگاه · " : "") + cname, 13.5f, HK_TEXT, true));
				info.addView(hkText(s.optString("ip", "") + " · " + hkJalali(s.optLong("created", 0)), 11.5f, HK_MUTED, false),
					hkLpM(-2, -2, 0, 2, 0, 0));
				row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
				if (!current) {
					TextView ko = hkText("قطع", 13, 0xFFFF5470, true);
					ko.setPadding(hkDp(12), hkDp(8), hkDp(12), hkDp(8)); ko.setClickable(true);
					ko.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
						// Revoking closes this dialog first. On success hkSessionsDialog fetches
						// the list again and reopens it, so the revoked session disappears.
						try { d.dismiss(); } catch (Throwable e) {}
						hkBusy(true);
						hkApi("sessions", new String[]{"action", "revoke", "id", s.optString("id", "")}, new HkCb() { public void done(boolean ok, JSONObject jr, String jm) {
							hkBusy(false);
							if (ok) { hkToast("دستگاه قطع شد", true); hkSessionsDialog(); }
							else hkToast(jm != null ? jm : "خطا", false);
						}});
					}});
					row.addView(ko);
				}
				list.addView(row, hkLpM(-1, -2, 0, 0, 0, 8));
			}
			if (n == 0) list.addView(hkText("نشستی پیدا نشد", 13, HK_MUTED, false));
			col.addView(sc, new LinearLayout.LayoutParams(-1, hkDp(Math.min(Math.max(n, 1), 4) * 64)));
			TextView close = hkButton("بستن", false);
			close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) {} }});
			col.addView(close, hkLpM(-1, -2, 0, 10, 0, 0));
			d.show();
		} catch (Throwable e) {}
	}

	// ---------- خروج کامل ----------
	void hkLogout(boolean fromApi) {
		// hkApi reads the token on the calling thread, so this logout request still carries it
		// even though the next line clears the prefs. Token, user and the saved pass are removed;
		// session_ip stays.
		if (fromApi && hkToken().length() > 0) hkApi("logout", null, null);
		hkPrefs().edit().remove("token").remove("user").remove("pass").commit();
		// The login screen opens in a cleared task and this activity also finishes, so back
		// navigation cannot return to signed-in screens.
		hkGo(LoginActivity.class, true);
		finish();
	}

	// ---------- قالب‌بندی اندازه ----------
	String hkSize(long b) {
		// Sizes below 1024 show as bytes; everything else shows as KB with one decimal, so 1536
		// becomes "1.5 KB" and even large sizes stay in KB.
		if (b < 1024) return b + " B";
		return String.format(java.util.Locale.US, "%.1f KB", b / 1024.0);
	}

	// تبدیل میلادی به شمسی (الگوریتم استاندارد خورشیدی) — برای زمان سرور
	String hkJalali(long ts) {
		// Takes a time in seconds and formats it in the device's default time zone as a Solar
		// Hijri date plus hour and minute; 0 or negative values give a dash. Days are counted from
		// a fixed epoch, then split into 33-year cycles of 12053 days and 4-year cycles of 1461
		// days.
		if (ts <= 0) return "—";
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(ts * 1000L);
		int gy = c.get(java.util.Calendar.YEAR);
		int gm = c.get(java.util.Calendar.MONTH) + 1;
		int gd = c.get(java.util.Calendar.DAY_OF_MONTH);
		int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
		int gy2 = (gm > 2) ? (gy + 1) : gy;
		// Worked example: 2024-03-20 gives days 1094997. Dividing by 12053 gives 90 cycles, so jy
		// = 1375 with remainder 10227. Six 1461-day blocks add 24, giving 1399 with remainder
		// 1461. That is over 365, so (1460)/365 adds 4 to reach 1403 and days becomes 0, which
		// yields 1403/01/01.
		long days = 355666 + 365L * gy + (long) ((gy2 + 3) / 4) - (long) ((gy2 + 99) / 100) + (long) ((gy2 + 399) / 400) + gd + gdm[gm - 1];
		int jy = -1595 + 33 * (int) (days / 12053);
		days %= 12053;
		jy += 4 * (int) (days / 1461);
		days %= 1461;
		if (days > 365) {
			jy += (int) ((days - 1) / 365);
			days = (days - 1) % 365;
		}
		int jm, jd;
		// The first six months have 31 days (186 days in total) and the rest 30, so day 186 is the
		// first day of month 7.
		if (days < 186) {
			jm = 1 + (int) (days / 31);
			jd = 1 + (int) (days % 31);
		} else {
			jm = 7 + (int) ((days - 186) / 30);
			jd = 1 + (int) ((days - 186) % 30);
		}
		return String.format(java.util.Locale.US, "%d/%02d/%02d  %02d:%02d", jy, jm, jd,
			c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE));
	}

	void hkCopy(String s, String doneMsg) {
		// Copies plain text with the label "na". Any failure, such as a missing clipboard service,
		// shows an error toast instead.
		try {
			((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("na", s));
			hkToast(doneMsg, true);
		} catch (Throwable e) { hkToast("کپی انجام نشد", false); }
	}

	void hkShare(String text) {
		// Opens the system chooser for plain text; an error toast appears if no activity can be
		// started.
		try {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(i, "اشتراک‌گذاری"));
		} catch (Throwable e) { hkToast("امکان اشتراک‌گذاری نیست", false); }
	}

	// ---------- تیکت مهمان: فهرست، تیکت جدید و گفتگو ----------
	void hkTicketDialog(final Runnable after) {
		// The dialog opens with a loading line and fills its list when the tickets arrive. The
		// status line shows the server's "unread" count when it is positive, otherwise the number
		// of tickets. after runs on close and is passed on to new-ticket and chat, so whichever
		// dialog closes last runs it.
		if (isFinishing()) return;
		try {
			final LinearLayout col = hkCol();
			final Dialog d = hkMakeDialog(col);
			col.addView(hkText("پشتیبانی", 18, HK_TEXT, true));
			final TextView status = hkText("در حال بارگذاری…", 13, HK_MUTED, false);
			col.addView(status, hkLpM(-1, -2, 0, 8, 0, 8));
			final LinearLayout list = hkCol();
			ScrollView sc = new ScrollView(this);
			sc.addView(list);
			col.addView(sc, new LinearLayout.LayoutParams(-1, hkDp(280)));
			TextView nw = hkButton("تیکت جدید", true);
			TextView close = hkButton("بستن", false);
			nw.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				try { d.dismiss(); } catch (Throwable e) {}
				hkGuestNewTicket(after);
			}});
			close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				try { d.dismiss(); } catch (Throwable e) {}
				if (after != null) after.run();
			}});
			col.addView(nw, hkLpM(-1, -2, 0, 10, 0, 0));
			col.addView(close, hkLpM(-1, -2, 0, 8, 0, 0));
			d.show();
			String gid = "guest"; try { gid = hkGuestId(); } catch (Throwable eg) {}
			hkApi("tickets", new String[]{"guest_id", gid}, new HkCb() { public void done(boolean ok, JSONObject r, String msg) {
				try {
					list.removeAllViews();
					if (!ok) { status.setText(msg == null ? "خطا در دریافت" : msg); return; }
					JSONArray arr = r != null ? r.optJSONArray("tickets") : null;
					int unread = r != null ? r.optInt("unread", 0) : 0;
					if (arr == null || arr.length() == 0) { status.setText("هنوز تیکتی ندارید. «تیکت جدید» را بزنید."); return; }
					status.setText(unread > 0 ? unread + " پاسخ جدید" : arr.length() + " تیکت");
					for (int i = 0; i < arr.length(); i++) {
						final JSONObject t = arr.optJSONObject(i);
						if (t == null) continue;
						// Unread tickets get a bullet, accent text and an accent border, based on
						// this device's stored seen state rather than the server's count.
						boolean un = hkTicketIsUnread(t);
						String subj = t.optString("subject", "بدون موضوع");
						if (un) subj = "● " + subj;
						TextView item = hkText("#" + t.optInt("id") + "  " + subj + "  (" + t.optString("status") + ")", 14,
							un ? HK_A1 : HK_TEXT, false);
						item.setPadding(hkDp(12), hkDp(14), hkDp(12), hkDp(14));
						item.setBackground(un ? hkStroke(0x33FF5E3A, HK_A1, 12) : hkStroke(HK_CARD2, HK_LINE, 12));
						Typeface f = hkTf(); if (f != null) item.setTypeface(f);
						item.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
							try { d.dismiss(); } catch (Throwable e) {}
							hkGuestChat(t, after);
						}});
						list.addView(item, hkLpM(-1, -2, 0, 0, 0, 8));
					}
				} catch (Throwable e) { status.setText("خطا: " + e.getMessage()); }
			}});
		} catch (Throwable e) {
			try { Toast.makeText(getApplicationContext(), "پشتیبانی: " + e.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable e2) {}
		}
	}

	void hkGuestNewTicket(final Runnable after) {
		// The message must be at least 10 characters after trimming; subject and contact may be
		// empty. On success the returned ticket's chat opens, or the list with a toast if none
		// came back. Cancel returns to the list.
		if (isFinishing()) return;
		try {
			final LinearLayout col = hkCol();
			final Dialog d = hkMakeDialog(col);
			col.addView(hkText("تیکت جدید", 18, HK_TEXT, true));
			// Input type 1 is InputType.TYPE_CLASS_TEXT, plain single-line text.
			final LinearLayout fs = hkField("موضوع (اختیاری)", "ic_file", 1);
			col.addView(fs, hkLpM(-1, -2, 0, 12, 0, 0));
			final EditText msg = new EditText(this);
			msg.setHint("پیام شما (حداقل ۱۰ کاراکتر)");
			msg.setHintTextColor(0xFF5E5E6C); msg.setTextColor(HK_TEXT); msg.setTextSize(14.5f);
			msg.setMinLines(4); msg.setMaxLines(6); msg.setGravity(Gravity.TOP);
			msg.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			msg.setPadding(hkDp(14), hkDp(12), hkDp(14), hkDp(12));
			Typeface f = hkTf(); if (f != null) msg.setTypeface(f);
			col.addView(msg, hkLpM(-1, -2, 0, 10, 0, 0));
			final LinearLayout fc = hkField("راه ارتباطی (نام، ایمیل، آیدی)", "ic_user", 1);
			col.addView(fc, hkLpM(-1, -2, 0, 10, 0, 0));
			final TextView send = hkButton("ارسال", true);
			TextView cancel = hkButton("انصراف", false);
			send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String txt = msg.getText().toString().trim();
				if (txt.length() < 10) { hkToast("متن پیام باید حداقل ۱۰ حرف باشد", false); return; }
				String gid = "guest"; try { gid = hkGuestId(); } catch (Throwable eg) {}
				hkLoading(send, true, "…");
				hkApi("ticket", new String[]{"subject", hkEt(fs).getText().toString().trim(), "message", txt,
					"contact", hkEt(fc).getText().toString().trim(), "guest_id", gid}, new HkCb() { public void done(boolean ok, JSONObject r, String m) {
					hkLoading(send, false, "ارسال");
					if (ok) {
						try { d.dismiss(); } catch (Throwable e) {}
						JSONObject tk = r != null ? r.optJSONObject("ticket") : null;
						if (tk != null) hkGuestChat(tk, after);
						else { hkToast("ارسال شد", true); hkTicketDialog(after); }
					} else hkToast(m == null ? "خطا" : m, false);
				}});
			}});
			cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				try { d.dismiss(); } catch (Throwable e) {}
				hkTicketDialog(after);
			}});
			LinearLayout row = hkRow();
			LinearLayout.LayoutParams wa = hkLpM(0, -2, 0, 0, 6, 0); wa.weight = 1;
			LinearLayout.LayoutParams wb = hkLpM(0, -2, 6, 0, 0, 0); wb.weight = 1;
			row.addView(cancel, wb); row.addView(send, wa);
			col.addView(row, hkLpM(-1, -2, 0, 12, 0, 0));
			d.show();
		} catch (Throwable e) {
			try { Toast.makeText(getApplicationContext(), "تیکت: " + e.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable e2) {}
		}
	}

	void hkGuestChat(final JSONObject t, final Runnable after) {
		// A null ticket falls back to the list. The ticket is marked read before drawing, so badge
		// counts drop as soon as the chat is shown. The reply box and send button appear only
		// while the status is not "closed".
		if (isFinishing()) return;
		try {
			if (t == null) { hkTicketDialog(after); return; }
			hkTicketMarkRead(t);
			final LinearLayout col = hkCol();
			final Dialog d = hkMakeDialog(col);
			final int id = t.optInt("id");
			col.addView(hkText("#" + id + "  " + t.optString("subject", ""), 16, HK_TEXT, true));
			LinearLayout list = hkCol();
			ScrollView sc = new ScrollView(this);
			sc.addView(list);
			col.addView(sc, new LinearLayout.LayoutParams(-1, hkDp(260)));
			Typeface f = hkTf();
			JSONArray ms = t.optJSONArray("msgs");
			if (ms != null) for (int i = 0; i < ms.length(); i++) {
				JSONObject m = ms.optJSONObject(i); if (m == null) continue;
				boolean isA = "admin".equals(m.optString("by"));
				LinearLayout bw = hkCol();
				TextView who = hkText(isA ? "پشتیبانی" : "شما", 11, HK_MUTED, false);
				if (f != null) who.setTypeface(f);
				bw.addView(who);
				TextView bb = hkText(m.optString("text"), 13.5f, HK_TEXT, false);
				bb.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
				if (f != null) bb.setTypeface(f);
				if (isA) { bb.setBackground(hkStroke(0x33FF5E3A, HK_A1, 14)); bb.setTextColor(0xFFFFCCBC); }
				else { bb.setBackground(hkRound(HK_CARD2, 14)); bb.setTextColor(HK_TEXT); }
				bw.addView(bb, hkLpM(-2, -2, 0, 3, 0, 0));
				LinearLayout.LayoutParams lp = hkLpM(-2, -2, 0, 0, 0, 10);
				// LEFT and RIGHT are absolute gravities, so support bubbles sit on the left and
				// the user's on the right even in the right-to-left dialog.
				lp.gravity = isA ? Gravity.LEFT : Gravity.RIGHT;
				list.addView(bw, lp);
			}
			final EditText reply = new EditText(this);
			reply.setHint("پیام شما…"); reply.setHintTextColor(0xFF5E5E6C); reply.setTextColor(HK_TEXT);
			reply.setMinLines(2);
			reply.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			reply.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
			if (f != null) reply.setTypeface(f);
			if (!"closed".equals(t.optString("status"))) col.addView(reply, hkLpM(-1, -2, 0, 8, 0, 0));
			LinearLayout row = hkRow();
			if (!"closed".equals(t.optString("status"))) {
				final TextView send = hkButton("ارسال", true);
				send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					String txt = reply.getText().toString().trim();
					if (txt.length() == 0) { hkToast("پیام خالی است", false); return; }
					String gid = "guest"; try { gid = hkGuestId(); } catch (Throwable eg) {}
					hkLoading(send, true, "…");
					hkApi("ticket_reply", new String[]{"id", String.valueOf(id), "text", txt, "close", "0", "guest_id", gid}, new HkCb() { public void done(boolean ok, JSONObject r, String msg) {
						hkLoading(send, false, "ارسال");
						if (ok) {
							try { d.dismiss(); } catch (Throwable e) {}
							JSONObject ut = r != null ? r.optJSONObject("ticket") : null;
							// A successful reply reopens the chat with the ticket the server
							// returned, so new messages appear; without one the list is shown.
							if (ut != null) hkGuestChat(ut, after); else hkTicketDialog(after);
						} else hkToast(msg == null ? "خطا" : msg, false);
					}});
				}});
				LinearLayout.LayoutParams lp = hkLpM(0, -2, 0, 0, 6, 0); lp.weight = 1; row.addView(send, lp);
			}
			TextView back = hkButton("بازگشت", false);
			back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				try { d.dismiss(); } catch (Throwable e) {}
				hkTicketDialog(after);
			}});
			LinearLayout.LayoutParams lp2 = hkLpM(0, -2, 6, 0, 0, 0); lp2.weight = 1; row.addView(back, lp2);
			col.addView(row, hkLpM(-1, -2, 0, 10, 0, 0));
			d.show();
		} catch (Throwable e) {
			try { Toast.makeText(getApplicationContext(), "چت: " + e.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable e2) {}
		}
	}

	// فرم تیکت برای کاربر واردشده
	void hkTicketFormLoggedIn(final Runnable after) {
		// Ticket form for a signed-in user: no guest_id is sent, so only the token in hkApi's body
		// links the ticket. The contact field is prefilled with the stored user name. after runs
		// only on success; cancel just closes.
		if (isFinishing()) return;
		try {
			final LinearLayout col = hkCol();
			final Dialog d = hkMakeDialog(col);
			col.addView(hkText("ارسال تیکت", 18, HK_TEXT, true));
			final LinearLayout fs = hkField("موضوع (اختیاری)", "ic_file", 1);
			col.addView(fs, hkLpM(-1, -2, 0, 12, 0, 0));
			final EditText msg = new EditText(this);
			msg.setHint("پیام شما (حداقل ۱۰ کاراکتر)");
			msg.setHintTextColor(0xFF5E5E6C); msg.setTextColor(HK_TEXT); msg.setTextSize(14.5f);
			msg.setMinLines(4); msg.setMaxLines(6); msg.setGravity(Gravity.TOP);
			msg.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			msg.setPadding(hkDp(14), hkDp(12), hkDp(14), hkDp(12));
			Typeface f = hkTf(); if (f != null) msg.setTypeface(f);
			col.addView(msg, hkLpM(-1, -2, 0, 10, 0, 0));
			final LinearLayout fc = hkField("راه ارتباطی (نام، ایمیل، آیدی)", "ic_user", 1);
			// پیش‌مقدار راه ارتباطی: نام کاربری حساب
			try {
				String u = hkPrefs().getString("user", "");
				if (u.length() == 0) u = hkUser();
				if (u != null && u.length() > 0) hkEt(fc).setText(u);
			} catch (Throwable e) {}
			col.addView(fc, hkLpM(-1, -2, 0, 10, 0, 0));
			final TextView send = hkButton("ارسال تیکت", true);
			TextView cancel = hkButton("انصراف", false);
			send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String txt = msg.getText().toString().trim();
				if (txt.length() < 10) { hkToast("متن پیام باید حداقل ۱۰ حرف باشد", false); return; }
				hkLoading(send, true, "…");
				hkApi("ticket", new String[]{"subject", hkEt(fs).getText().toString().trim(), "message", txt,
					"contact", hkEt(fc).getText().toString().trim()}, new HkCb() { public void done(boolean ok, JSONObject r, String m) {
					hkLoading(send, false, "ارسال تیکت");
					if (ok) {
						try { d.dismiss(); } catch (Throwable e) {}
						hkToast("تیکت ارسال شد", true);
						if (after != null) after.run();
					} else hkToast(m == null ? "خطا" : m, false);
				}});
			}});
			cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				try { d.dismiss(); } catch (Throwable e) {}
			}});
			LinearLayout row = hkRow();
			LinearLayout.LayoutParams wa = hkLpM(0, -2, 0, 0, 6, 0); wa.weight = 1;
			LinearLayout.LayoutParams wb = hkLpM(0, -2, 6, 0, 0, 0); wb.weight = 1;
			row.addView(cancel, wb); row.addView(send, wa);
			col.addView(row, hkLpM(-1, -2, 0, 12, 0, 0));
			d.show();
		} catch (Throwable e) {
			hkToast("خطا", false);
		}
	}

	// ---------- سیستم تیکت ----------
	LinearLayout spList;
	LinearLayout spBody;
	/**
	 * Last ticket list received, replaced on each successful load. spLoaded stays false until the
	 * first response, success or failure, and until then spRender shows skeleton placeholders.
	 */
	JSONArray spTickets = new JSONArray();
	boolean spLoaded = false;
	View spHeader;

	String spStatusText(String status) {
		// Maps server status codes to labels; any unknown or empty status reads as waiting for an
		// answer and is drawn in the warning color.
		if ("notice".equals(status)) return "پشتیبانی";
		if ("answered".equals(status)) return "پاسخ داده شد";
		if ("closed".equals(status)) return "بسته شد";
		return "در انتظار پاسخ";
	}

	int spStatusColor(String status) {
		if ("notice".equals(status)) return 0xFF8EC9FF;
		if ("answered".equals(status)) return HK_OK;
		if ("closed".equals(status)) return HK_MUTED;
		return HK_WARN;
	}

	void spLoad() {
		// On success the list is replaced, redrawn and counted for the badge. r is non-null here
		// because hkApi only reports ok with parsed JSON. On failure the old list stays; only the
		// very first failure ends the skeletons and shows the empty state.
		hkApi("tickets", new String[]{"guest_id", hkGuestId()}, new HkCb() { public void done(boolean ok, JSONObject r, String msg) {
			if (ok) {
				JSONArray t = r.optJSONArray("tickets"); spTickets = t == null ? new JSONArray() : t; spLoaded = true; spRender();
				// شمارنده‌ی پیام‌های خوانده‌نشده روی بج
				try { if (spChatBadge != null) { int n = hkCountUnreadTickets(spTickets);
					if (n > 0) { spChatBadge.setText(n > 9 ? "9+" : String.valueOf(n)); spChatBadge.setVisibility(android.view.View.VISIBLE); }
					else spChatBadge.setVisibility(android.view.View.GONE); } } catch (Throwable e) {}
			} else {
				hkToast(msg, false); if (!spLoaded) { spLoaded = true; spRender(); } }
		}});
	}

	// کارت شیشه‌ای هر تیکت — کلیک ⇒ باز کردن گفتگو
	View spCard(final JSONObject t) {
		// Card with the subject, a status chip, a two-line preview of the last message and a
		// footer of id and update time. Tickets of kind "notice" hide the id. Tapping opens spOpen
		// with this same JSON object.
		String st = t.optString("status");
		LinearLayout c = hkCol(); c.setBackground(hkGlass(18));
		c.setPadding(hkDp(14), hkDp(12), hkDp(14), hkDp(12));
		c.setClickable(true);
		c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { spOpen(t); } });
		hkPress(c);
		LinearLayout top = hkRow();
		TextView subj = hkText(t.optString("subject"), 15, HK_TEXT, true);
		subj.setSingleLine(true); subj.setEllipsize(android.text.TextUtils.TruncateAt.END);
		top.addView(subj, new LinearLayout.LayoutParams(0, -2, 1));
		TextView chip = hkText(spStatusText(st), 11.5f, spStatusColor(st), true);
		chip.setPadding(hkDp(10), hkDp(3), hkDp(10), hkDp(3));
		chip.setBackground(hkStroke(HK_CARD2, spStatusColor(st), 10));
		top.addView(chip); c.addView(top, hkLp(-1, -2));
		JSONArray ms = t.optJSONArray("msgs");
		String prev = "";
		if (ms != null && ms.length() > 0) { JSONObject m = ms.optJSONObject(ms.length() - 1); if (m != null) prev = m.optString("text"); }
		TextView pv = hkText(prev, 12.5f, HK_MUTED, false);
		pv.setMaxLines(2); pv.setEllipsize(android.text.TextUtils.TruncateAt.END);
		c.addView(pv, hkLpM(-1, -2, 0, 6, 0, 0));
		String km = "notice".equals(t.optString("kind")) ? "" : ("#" + t.optInt("id") + "  ·  ");
		TextView foot = hkText(km + hkJalali(t.optLong("updated")), 11, 0xFF636366, false);
		c.addView(foot, hkLpM(-2, -2, 0, 8, 0, 0));
		return c;
	}

	/**
	 * Keeps the running pulse animators of the skeleton placeholders so the next render can cancel
	 * them when it clears the list.
	 */
	java.util.ArrayList<android.animation.Animator> spSkelAnims = new java.util.ArrayList<>();
	/**
	 * Three states: skeletons before the first load, an empty-state message when the list is
	 * empty, otherwise one card per ticket with staggered entry.
	 */
	void spRender() {
		if (spList == null) return;
		spList.removeAllViews();
		for (android.animation.Animator x : spSkelAnims) x.cancel(); // the placeholders' pulse ends with them
		spSkelAnims.clear();
		if (!spLoaded) {
			// اسکلت شیمری تا رسیدن فهرست
			for (int i = 0; i < 2; i++) {
				View sk = new View(this); sk.setBackground(hkRound(HK_CARD, 18));
				spList.addView(sk, hkLpM(-1, hkDp(96), 0, 0, 0, 12));
				android.animation.ObjectAnimator a = android.animation.ObjectAnimator.ofFloat(sk, "alpha", 0.35f, 1f);
				a.setDuration(800); a.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
				a.setRepeatMode(android.animation.ObjectAnimator.REVERSE); a.start(); spSkelAnims.add(a);
			}
			return;
		}
		if (spTickets.length() == 0) {
			LinearLayout es = hkCol(); es.setGravity(Gravity.CENTER_HORIZONTAL);
			es.setPadding(hkDp(10), hkDp(40), hkDp(10), hkDp(10));
			es.addView(hkBadge("bd_chat", 96));
			es.addView(hkText("هنوز تیکتی نفرستاده‌اید", 16, HK_TEXT, true), hkLpM(-2, -2, 0, 14, 0, 0));
			TextView d = hkText("هر سوال یا مشکلی داشتید برای ما بنویسید؛ پاسخ را همین‌جا می‌بینید.", 12.5f, HK_MUTED, false);
			d.setGravity(Gravity.CENTER);
			es.addView(d, hkLpM(-2, -2, 0, 6, 0, 0));
			spList.addView(es);
			return;
		}
		for (int i = 0; i < spTickets.length(); i++) {
			JSONObject t = spTickets.optJSONObject(i);
			if (t == null) continue;
			View c = spCard(t);
			spList.addView(c, hkLpM(-1, -2, 0, 0, 0, 12));
			// The delay is capped at 8 * 45 = 360ms, so cards beyond the ninth all enter together
			// instead of waiting longer.
			hkIn(c, Math.min(i, 8) * 45);
		}
	}

	// باز کردن یک تیکت در گفتگوی کامل
	void spOpen(final JSONObject t0) {
		// Marks the ticket read, then shows its messages with sender and time. The scroll area is
		// 36% of the screen height and is scrolled to the newest message after layout. Reply, send
		// and close appear only for tickets that are neither closed nor notices. A successful send
		// closes the dialog, reloads the list and reopens the chat with the returned ticket.
		if (isFinishing()) return;
		try {
			hkTicketMarkRead(t0); // خوانده‌شد: hkTicketIsUnread تا پیام تازهٔ بعدی false برمی‌گرداند
			final LinearLayout col = hkCol();
			final Dialog d = hkMakeDialog(col);
			final int id = t0.optInt("id");
			String status = t0.optString("status");
			final boolean notice = "notice".equals(t0.optString("kind"));
			col.addView(hkText((notice ? "" : "#" + id + "  ") + t0.optString("subject"), 16, HK_TEXT, true));
			col.addView(hkText(spStatusText(status), 12, spStatusColor(status), true), hkLpM(-2, -2, 0, 2, 0, 8));
			final ScrollView sc = new ScrollView(this);
			final LinearLayout list = hkCol();
			sc.addView(list);
			JSONArray ms = t0.optJSONArray("msgs");
			if (ms != null) for (int i = 0; i < ms.length(); i++) {
				JSONObject m = ms.optJSONObject(i); if (m == null) continue;
				boolean isA = "admin".equals(m.optString("by"));
				// برچسب فرستنده و زمان بالای حباب پیام
				LinearLayout bw = hkCol();
				TextView who0 = hkText((isA ? "پشتیبانی" : "شما") + "  ·  " + hkJalali(m.optLong("time")), 10.5f, HK_MUTED, false);
				bw.addView(who0);
				TextView bb = hkText(m.optString("text"), 13.5f, HK_TEXT, false);
				bb.setLineSpacing(0, 1.2f); bb.setPadding(hkDp(12), hkDp(9), hkDp(12), hkDp(9));
				bb.setBackground(isA ? hkStroke(0x22FF5E3A, HK_A1, 14) : hkRound(HK_CARD2, 14));
				bw.addView(bb, hkLpM(-2, -2, 0, 3, 0, 0));
				LinearLayout.LayoutParams lp = hkLpM(-2, -2, 0, 0, 0, 10);
				lp.gravity = isA ? Gravity.LEFT : Gravity.RIGHT;
				list.addView(bw, lp);
			}
			int th = (int) (getResources().getDisplayMetrics().heightPixels * 0.36f);
			col.addView(sc, new LinearLayout.LayoutParams(-1, th));
			// با باز شدن همیشه از آخر (جدیدترین پیام) شروع کن — کاربر بالا می‌رود
			sc.post(new Runnable() { public void run() { sc.fullScroll(android.view.View.FOCUS_DOWN); } });
			final EditText reply = new EditText(this);
			if (!"closed".equals(status) && !notice) {
				reply.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				reply.setHint("پیام شما…"); reply.setHintTextColor(0xFF5E5E6C); reply.setTextColor(HK_TEXT);
				reply.setTextSize(14); reply.setMinLines(2); reply.setMaxLines(4); reply.setGravity(Gravity.TOP);
				reply.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
				reply.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
				Typeface f = hkTf(); if (f != null) reply.setTypeface(f);
				col.addView(reply, hkLpM(-1, -2, 0, 8, 0, 0));
			}
			LinearLayout row = hkRow();
			if (!"closed".equals(status) && !notice) {
				TextView send = hkButton("ارسال", true);
				send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					String txt = reply.getText().toString().trim();
					// An empty reply shakes the box and sends nothing.
					if (txt.length() == 0) { hkShake(reply); return; }
					hkLoading(send, true, "…");
					hkApi("ticket_reply", new String[]{"id", String.valueOf(id), "text", txt, "close", "0", "guest_id", hkGuestId()}, new HkCb() { public void done(boolean ok, JSONObject r, String msg) {
						hkLoading(send, false, "ارسال");
						if (ok) { try { d.dismiss(); } catch (Throwable e) {} hkToast("ارسال شد", true); spLoad();
							JSONObject ut = r.optJSONObject("ticket"); if (ut != null) spOpen(ut); }
						else hkToast(msg, false);
					}});
				}});
				LinearLayout.LayoutParams lp = hkLpM(0, -2, 6, 0, 0, 0); lp.weight = 1; row.addView(send, lp);
				TextView cls = hkButton("بستن تیکت", false);
				cls.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					// Closing posts an empty text with close set to 1, then reloads the list so
					// the card shows the closed status.
					hkApi("ticket_reply", new String[]{"id", String.valueOf(id), "text", "", "close", "1", "guest_id", hkGuestId()}, new HkCb() { public void done(boolean ok, JSONObject r, String msg) {
						if (ok) { try { d.dismiss(); } catch (Throwable e) {} hkToast("تیکت بسته شد", true); spLoad(); }
						else hkToast(msg, false);
					}});
				}});
				LinearLayout.LayoutParams lp2 = hkLpM(0, -2, 6, 0, 0, 0); lp2.weight = 1; row.addView(cls, lp2);
			}
			TextView back = hkButton("بازگشت", false);
			back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) {} }});
			LinearLayout.LayoutParams lp3 = hkLpM(0, -2, 0, 0, 0, 0); lp3.weight = 1; row.addView(back, lp3);
			col.addView(row, hkLpM(-1, -2, 0, 12, 0, 0));
			d.show();
		} catch (Throwable e) {}
	}

	// تازه‌سازی سبک هر بار که صفحه جلو می‌آید
	@Override protected void onResume() { super.onResume(); spLoad(); }

	// ---------- صفحه ----------
	public void _page() {}

	public void _kit() {}

	/**
	 * The layout is inflated before initialize, because initialize looks up linear1 inside it.
	 */
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.support);
		initialize(_savedInstanceState);
		initializeLogic();
	}

	private void initialize(Bundle _savedInstanceState) {
		linear1 = findViewById(R.id.linear1);
	}

	private void initializeLogic() {
		// The crash handler is installed first so failures in the later setup steps are also
		// caught. _buildUi must run before _playIntro, which animates spHeader and the children of
		// spBody that the build creates.
		hkCrash();
		hkSystemBars();
		_buildUi();
		_playIntro();
	}

	// --------- پشتیبانی
	public void _buildUi() {
		// Rebuilds the page from scratch: gradient header with back button and badge, then a
		// scroll body with the new-ticket button and the ticket list.
		linear1.removeAllViews();
		linear1.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
		linear1.setBackgroundColor(HK_BG);

		LinearLayout root = hkCol();
		linear1.addView(root, hkLp(-1, -1));

		// هدر
		LinearLayout head = hkCol();
		GradientDrawable hg = hkGrad(0);
		float hr = hkDp(28);
		// Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
		// bottom corners of the header are rounded.
		hg.setCornerRadii(new float[]{0, 0, 0, 0, hr, hr, hr, hr});
		head.setBackground(hg);
		head.setPadding(hkDp(16), hkDp(14), hkDp(16), hkDp(22));
		LinearLayout hr1 = hkRow();
		hr1.addView(hkIconBtn("ic_arrow", 0xFFFFFFFF, 0x33FFFFFF, 0, 42, new View.OnClickListener() { public void onClick(View v) { finish(); } }));
		TextView ht = hkText("پشتیبانی", 18, 0xFFFFFFFF, true);
		ht.setPadding(hkDp(12), 0, 0, 0);
		hr1.addView(ht);
		head.addView(hr1, hkLp(-1, -2));
		// hkLpM does not convert width and height, so the 64dp badge size is converted here
		// explicitly.
		head.addView(hkBadge("bd_chat", 64), hkLpM(hkDp(64), hkDp(64), 0, 14, 0, 0));
		head.addView(hkText("هر سوال یا مشکلی دارید بنویسید", 16, 0xFFFFFFFF, true), hkLpM(-2, -2, 0, 10, 0, 0));
		head.addView(hkText("پاسخ تیم پشتیبانی همین‌جا نمایش داده می‌شود", 12, 0xCCFFFFFF, false), hkLpM(-2, -2, 0, 2, 0, 0));
		// چیدمان وسط
		head.setGravity(Gravity.CENTER_HORIZONTAL);

		root.addView(head, hkLp(-1, -2));

		// بدنه
		ScrollView sv = new ScrollView(this); sv.setVerticalScrollBarEnabled(false);
		spBody = hkCol(); spBody.setPadding(hkDp(16), hkDp(16), hkDp(16), hkDp(24));
		sv.addView(spBody, new ViewGroup.LayoutParams(-1, -2));
		// Zero height with weight 1 makes the scroll body fill whatever space the header leaves.
		root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
		// تیکت جدید
		{
			TextView open = hkButton("تیکت جدید", true);
			open.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				// After a ticket is sent the list reloads from the server.
				hkTicketFormLoggedIn(new Runnable() { public void run() { spLoad(); } });
			}});
			spBody.addView(open, hkLpM(-1, -2, 0, 0, 0, 14));
		}
		// فهرست تیکت‌ها
		spList = hkCol();
		spBody.addView(spList, hkLp(-1, -2));
		spHeader = head;
		// The first render shows skeletons because nothing has loaded yet; onResume's spLoad
		// replaces them.
		spRender();
	}

	public void _playIntro() {
		// The header enters at once; the body children, the button and then the list, follow at
		// 100ms and 170ms.
		hkIn(spHeader, 0);
		hkStagger(spBody, 100, 70);
	}

	void hkHandleRemote(JSONObject r) {
		// Maintenance wins: its dialog has only an exit button that closes all of this task's
		// activities, and the update check is skipped. An update is offered only when the server's
		// code is greater than the installed version code.
		try {
			JSONObject mt = r.optJSONObject("maintenance");
			if (mt != null) {
				hkDialog("سرویس در حال تعمیر است", mt.optString("text", "کمی بعد دوباره امتحان کنید."), "خروج", null, false, new Runnable() { public void run() { finishAffinity(); } }, null);
				return;
			}
			JSONObject up = r.optJSONObject("update");
			if (up != null) {
				int cur = hkAppVersionCode();
				if (up.optInt("code", 0) > cur) hkUpdateDialog(up);
			}
		} catch (Throwable e) {}
	}

	void hkUpdateDialog(final JSONObject u) {
		// A forced update has no later button and reopens itself after each tap, so the dialog
		// cannot be dismissed; optional updates close after the link opens.
		boolean force = u.optBoolean("force", false);
		final String url = u.optString("url", "");
		hkDialog("نسخه‌ی جدید " + u.optString("name", ""), u.optString("note", "نسخه‌ی جدید برنامه آماده است."),
			"بروزرسانی", force ? null : "بعداً", false, new Runnable() { public void run() {
				try { if (url.length() > 0) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable e) {}
				if (force) hkUpdateDialog(u); // اجباری: تا وقتی به‌روز نشده، دوباره باز می‌شود
			}}, null);
	}


	// تصویر بج از drawable، بدون رنگ‌گذاری
	ImageView hkBadge(String name, float dp) {
		// Like hkIcon but without a color filter, so multicolor badge art keeps its own colors.
		ImageView img = new ImageView(this);
		int id = getResources().getIdentifier(name, "drawable", getPackageName());
		if (id != 0) img.setImageResource(id);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img.setLayoutParams(new LinearLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return img;
	}
	/**
	 * Radial glow that fades from the color at alpha 0x55 in the centre to fully transparent at
	 * the edge, with a radius of half the view size.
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
	 * Dark card fill with a vertical gradient and a 1dp border; the radius is in dp.
	 */
	GradientDrawable hkGlass(float radius) { // کارت شیشه‌ای تاریک مینیمال
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF1E1E2A, 0xFF15151D});
		g.setCornerRadius(hkDp(radius));
		g.setStroke(hkDp(1), 0xFF2E2E3C);
		return g;
	}
	/**
	 * Clears the parent and adds a full-size frame with two large glows. Negative 120dp margins
	 * push each glow partly off its corner, top-right and bottom-left, so only a soft arc shows.
	 */
	FrameLayout hkStage(ViewGroup parent) { // صحنه‌ی صفحه + گلوی رنگی پس‌زمینه
		parent.removeAllViews();
		parent.setBackgroundColor(HK_BG);
		FrameLayout fl = new FrameLayout(this);
		parent.addView(fl, new LinearLayout.LayoutParams(-1, -1));
		// دو گلوی رنگی در گوشه‌ها
		View g1 = hkGlow(HK_A1, 360);
		FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(hkDp(360), hkDp(360), Gravity.TOP | Gravity.RIGHT);
		p1.setMargins(0, -hkDp(120), -hkDp(120), 0);
		fl.addView(g1, p1);
		View g2 = hkGlow(0xFF6B2CFF, 320);
		FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(hkDp(320), hkDp(320), Gravity.BOTTOM | Gravity.LEFT);
		p2.setMargins(-hkDp(120), 0, 0, -hkDp(120));
		fl.addView(g2, p2);
		return fl;
	}


	// قالب‌های آماده‌ی HTML
	String hkTemplate(int kind) {
		// HTML starter pages for kinds 1 to 4; any other kind returns a minimal empty page.
		if (kind == 1) return "<!DOCTYPE html>\n<html lang=\"fa\" dir=\"rtl\">\n<head>\n<meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<title>صفحه من</title>\n<style>\n*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0d0d12;color:#fff;font-family:sans-serif;text-align:center}\nh1{font-size:34px;margin:0 0 8px;background:linear-gradient(90deg,#ff5e3a,#d6285a);-webkit-background-clip:text;color:transparent}p{color:#9a9aa8;margin:0}\n</style>\n</head>\n<body>\n<div>\n<h1>صفحه من</h1>\n<p>این صفحه روی سرور شما ساخته شده است.</p>\n</div>\n</body>\n</html>\n";
		if (kind == 2) return "<!DOCTYPE html>\n<html lang=\"fa\" dir=\"rtl\">\n<head>\n<meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<title>لندینگ</title>\n<style>\n*{box-sizing:border-box}body{margin:0;background:#0d0d12;color:#fff;font-family:sans-serif}\n.hero{padding:80px 20px;text-align:center;background:radial-gradient(circle at 50% 0,#3a1420,#0d0d12 70%)}.hero h1{font-size:38px;margin:0 0 12px}.hero p{color:#b0b0be;max-width:520px;margin:0 auto 24px;line-height:1.9}\n.btn{display:inline-block;padding:14px 32px;border-radius:14px;background:linear-gradient(135deg,#ff5e3a,#d6285a);color:#fff;text-decoration:none;font-weight:bold}\n.grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(220px,1fr));gap:14px;padding:20px;max-width:900px;margin:0 auto}.card{background:#16161d;border:1px solid #2a2a36;border-radius:20px;padding:22px}.card h3{margin:0 0 8px}.card p{margin:0;color:#9a9aa8;line-height:1.8}\n</style>\n</head>\n<body>\n<section class=\"hero\">\n<h1>محصول فوق‌العاده شما</h1>\n<p>توضیح کوتاه و جذاب درباره‌ی محصول یا خدمات شما در همین قسمت نوشته می‌شود.</p>\n<a class=\"btn\" href=\"#\">شروع کنید</a>\n</section>\n<section class=\"grid\">\n<div class=\"card\"><h3>سریع</h3><p>بدون پیچیدگی و در چند ثانیه آماده است.</p></div>\n<div class=\"card\"><h3>امن</h3><p>داده‌های شما محافظت می‌شود.</p></div>\n<div class=\"card\"><h3>انعطاف‌پذیر</h3><p>هر چیزی که بخواهید را اضافه کنید.</p></div>\n</section>\n</body>\n</html>\n";
		if (kind == 3) return "<!DOCTYPE html>\n<html lang=\"fa\" dir=\"rtl\">\n<head>\n<meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<title>لینک‌های من</title>\n<style>\n*{box-sizing:border-box}body{margin:0;min-height:100vh;background:linear-gradient(160deg,#1a0f1f,#0d0d12);color:#fff;font-family:sans-serif;display:flex;justify-content:center;padding:40px 16px}\n.wrap{width:100%;max-width:420px;text-align:center}.av{width:96px;height:96px;border-radius:50%;margin:0 auto 14px;background:linear-gradient(135deg,#ff5e3a,#d6285a);display:flex;align-items:center;justify-content:center;font-size:40px;font-weight:bold}\nh2{margin:0 0 4px}p{margin:0 0 26px;color:#9a9aa8}a{display:block;padding:15px;margin-bottom:12px;border-radius:16px;background:#1d1d27;border:1px solid #2e2e3c;color:#fff;text-decoration:none;font-weight:bold}\n</style>\n</head>\n<body>\n<div class=\"wrap\">\n<div class=\"av\">N</div>\n<h2>نام شما</h2>\n<p>توضیح کوتاه درباره‌ی شما</p>\n<a href=\"#\">وب‌سایت</a>\n<a href=\"#\">اینستاگرام</a>\n<a href=\"#\">تلگرام</a>\n</div>\n</body>\n</html>\n";
		if (kind == 4) return "<!DOCTYPE html>\n<html lang=\"fa\" dir=\"rtl\">\n<head>\n<meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<title>اطلاعیه</title>\n<style>\n*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0d0d12;color:#fff;font-family:sans-serif;padding:20px}\n.box{max-width:440px;text-align:center;background:#16161d;border:1px solid #2a2a36;border-radius:26px;padding:34px}.dot{width:14px;height:14px;border-radius:50%;background:#ffb020;margin:0 auto 18px;box-shadow:0 0 0 8px rgba(255,176,32,.18)}\nh1{margin:0 0 10px;font-size:24px}p{margin:0;color:#9a9aa8;line-height:1.9}\n</style>\n</head>\n<body>\n<div class=\"box\">\n<div class=\"dot\"></div>\n<h1>در حال بروزرسانی</h1>\n<p>به‌زودی با امکانات جدید برمی‌گردیم. از صبوری شما سپاسگزاریم.</p>\n</div>\n</body>\n</html>\n";
		return "<!DOCTYPE html>\n<html lang=\"fa\" dir=\"rtl\">\n<head>\n<meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<title>صفحه</title>\n</head>\n<body>\n\n</body>\n</html>\n";
	}

	void hkPreview(String kind, String content) {
		// Full-screen preview. For "html" the content loads into a WebView with JavaScript on,
		// file access off and no base URL. Anything else is shown as selectable monospace text,
		// pretty-printed with two-space indent when it parses as a JSON object or array, and
		// unchanged otherwise.
		if (isFinishing()) return;
		try {
			final Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			d.setCancelable(false);
			LinearLayout root = hkCol(); root.setBackgroundColor(HK_BG); root.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
			LinearLayout bar = hkRow(); bar.setPadding(hkDp(14), hkDp(34), hkDp(14), hkDp(10));
			bar.addView(hkIconBtn("ic_close", HK_TEXT, HK_CARD2, HK_LINE, 42, new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) {} } }));
			TextView t = hkText("پیش‌نمایش", 17, HK_TEXT, true); t.setPadding(hkDp(12), 0, 0, 0); bar.addView(t);
			root.addView(bar, hkLp(-1, -2));
			if ("html".equals(kind)) {
				android.webkit.WebView wv = new android.webkit.WebView(this);
				wv.setBackgroundColor(0xFFFFFFFF);
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setAllowFileAccess(false);
				wv.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
				root.addView(wv, new LinearLayout.LayoutParams(-1, 0, 1f));
			} else {
				String out = content;
				try {
					String c = out.trim();
					// JSON مرتب‌شده، با بازگردانی مسیرهای تمیز: a/b به‌جای a\/b
					if (c.startsWith("{")) out = new JSONObject(c).toString(2).replace("\\/", "/");
					else if (c.startsWith("[")) out = new JSONArray(c).toString(2).replace("\\/", "/");
				} catch (Throwable fe) {}
				ScrollView sc = new ScrollView(this);
				TextView code = new TextView(this);
				code.setText(out);
				code.setTextSize(13);
				code.setTextColor(0xFFFFB74D);
				code.setTypeface(android.graphics.Typeface.MONOSPACE);
				code.setTextIsSelectable(true);
				code.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
				code.setGravity(Gravity.LEFT);
				code.setPadding(hkDp(16), hkDp(8), hkDp(16), hkDp(24));
				sc.addView(code);
				root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1f));
			}
			d.setContentView(root);
			d.show();
		} catch (Throwable e) {}
	}

	// خطای کشنده: متن خطا ثبت و CrashActivity پس از بسته شدن برنامه باز می‌شود
	void hkCrash() {
		try {
			// The system property marks the handler as installed for the whole process, so opening
			// this or another activity again does not wrap it a second time.
			if (System.getProperty("na.crash.handler") != null) return;
			System.setProperty("na.crash.handler", "1");
			final android.content.Context ctx = getApplicationContext();
			final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					try {
						java.io.StringWriter sw = new java.io.StringWriter();
						e.printStackTrace(new java.io.PrintWriter(sw));
						String trace = sw.toString();
						// The trace is capped at 8000 characters so the Intent extra stays
						// bounded.
						if (trace.length() > 8000) trace = trace.substring(0, 8000);
						android.content.Intent i = new android.content.Intent(ctx, CrashActivity.class);
						i.putExtra("error", trace);
						i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
						android.app.PendingIntent pi = android.app.PendingIntent.getActivity(ctx, 7711, i,
							android.app.PendingIntent.FLAG_ONE_SHOT | android.app.PendingIntent.FLAG_IMMUTABLE);
						android.app.AlarmManager am = (android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
						// A one-shot alarm opens CrashActivity 600ms later in a new cleared task.
						// The process then kills itself; if any step throws, the previous handler
						// gets the exception instead.
						am.set(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600, pi);
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(2);
					} catch (Throwable eh) {
						if (prev != null) prev.uncaughtException(t, e);
					}
				}
			});
		} catch (Throwable e) {}
	}

}
