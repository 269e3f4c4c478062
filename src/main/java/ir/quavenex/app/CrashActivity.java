/*
 * Renders a crash screen that shows the stack trace passed in the "error" extra and offers retry,
 * copy and exit. It also carries a shared toolkit that other screens can use as well. onCreate
 * runs initialize, then initializeLogic, which colours the system bars, builds the screen into
 * linear1 and then animates its first child. The toolkit covers preference-backed session state,
 * form-encoded POST calls to the server that report back on the UI thread, support tickets with
 * local read tracking, notifications and ad polling, dialogs and view builders. hkOverlay,
 * hkBusyView and the font cache are shared between the overlay, loading and text helpers. hkCrash
 * installs a process-wide handler that relaunches this activity with the trace.
 */
package ir.quavenex.app;

import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashActivity extends AppCompatActivity {
	
	
	/**
	 * Root container from the crash layout; _buildUi empties it and rebuilds the whole screen in
	 * code, so views declared in the XML do not survive.
	 */
	private LinearLayout linear1;
	
	// ================= نَ سِرور — کیت مشترک =================
	final String HK_DEFAULT_BASE = "https://app-host.example/servers/";
	/**
	 * Built from the same host as HK_DEFAULT_BASE, but nothing in this activity reads it; hkBase
	 * only falls back to the default base.
	 */
	final String HK_ADMIN_URL    = "https://app-host.example/servers/admin/";
	// پالت
	final int HK_BG    = 0xFF0D0D12; // پس‌زمینه
	final int HK_CARD  = 0xFF16161D; // سطح کارت
	final int HK_CARD2 = 0xFF1D1D27; // سطح ورودی
	final int HK_LINE  = 0xFF2A2A36; // خطِ کادر
	final int HK_TEXT  = 0xFFF4F4F8;
	final int HK_MUTED = 0xFF8E8E9A;
	final int HK_A1    = 0xFFFF5E3A; // شروع گرادیان
	final int HK_A2    = 0xFFD6285A; // پایان گرادیان
	final int HK_OK    = 0xFF35D07F;
	final int HK_BAD   = 0xFFFF5468;
	final int HK_WARN  = 0xFFFFB020;
	
	/**
	 * Holds the loaded typeface, or null when loading failed; hkFontTried makes sure the asset is
	 * read at most once per activity instance.
	 */
	Typeface hkFontCache;
	boolean hkFontTried = false;
	/**
	 * Full-screen layer attached to android.R.id.content that hosts toasts and the busy panel;
	 * hkEnsureOverlay recreates it when it is null or has been detached.
	 */
	FrameLayout hkOverlay;
	/**
	 * Non-null exactly while the busy panel is on screen, which is what makes repeated
	 * hkBusy(true) calls no-ops.
	 */
	View hkBusyView;
	/**
	 * Pulse animators of the busy box, kept so hkBusy(false) can cancel them instead of leaving
	 * infinite animations running.
	 */
	ObjectAnimator hkBusyAnim, hkBusyAnimY;

	/**
	 * Standard setup order: the layout must be set before initialize looks up linear1, and
	 * initializeLogic needs linear1 to be non-null.
	 */
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.crash);
		initialize(_savedInstanceState);
		initializeLogic();
	}

	/**
	 * Only binds linear1; all other views are created in code by _buildUi.
	 */
	private void initialize(Bundle _savedInstanceState) {
		linear1 = findViewById(R.id.linear1);
	}

	/**
	 * _playIntro animates linear1's first child, so it must run after _buildUi has filled linear1;
	 * calling it first would find no child.
	 */
	private void initializeLogic() {
		hkSystemBars();
		_buildUi();
		_playIntro();
	}

	public void _kit() {
	}

	/**
	 * Converts dp to pixels and rounds to nearest by adding 0.5 before truncating. For example, 3
	 * dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
	 */
	int hkDp(float v) {
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Every read of session data goes through here, so the one-time copy below runs before any
	 * caller sees the preferences.
	 */
	SharedPreferences hkPrefs() {
		SharedPreferences np = getSharedPreferences("na_prefs", MODE_PRIVATE);
		try {
			// Copies session keys from hell_prefs only when na_prefs has neither token nor user;
			// once either key exists in na_prefs, this block is skipped on every later call.
			if (!np.contains("token") && !np.contains("user")) {
				SharedPreferences hp = getSharedPreferences("hell_prefs", MODE_PRIVATE);
				if (hp.contains("token") || hp.contains("user")) {
					np.edit()
						.putString("token", hp.getString("token", ""))
						.putString("user", hp.getString("user", ""))
						.putString("pass", hp.getString("pass", ""))
						.putString("session_ip", hp.getString("session_ip", ""))
						.commit();
					// The source file is cleared after the copy, so a later call finds nothing to
					// migrate even if na_prefs is emptied again.
					hp.edit().clear().commit();
				}
			}
		} catch (Throwable ignore) {}
		// Any failure during the copy is swallowed, and na_prefs is still returned.
		return np;
	}

	/**
	 * A stored server shorter than 8 characters, including the empty default, means the built-in
	 * base. Otherwise trailing slashes are collapsed to exactly one, so "abc/def///" becomes
	 * "abc/def/" and hkApi can append "api/..." directly.
	 */
	String hkBase() {
		String s = hkPrefs().getString("server", ""); return s.length() < 8 ? HK_DEFAULT_BASE : s.replaceAll("/+$", "") + "/";
	}

	/**
	 * Returns an empty string rather than null when there is no session; callers test length() to
	 * decide whether to send a token.
	 */
	String hkToken() {
		return hkPrefs().getString("token", "");
	}

	/**
	 * Derives a stable id from the device's ANDROID_ID. The result is "d" followed by the first 16
	 * bytes of a SHA-256 digest in lowercase hex, 33 characters in all. Any failure yields an
	 * empty string so that hkGuestId falls back.
	 */
	String hkDeviceGuestId() {
		try {
			String aid = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			// Null ids, ids shorter than 8 characters and the one listed literal value are treated
			// as unusable and give an empty result.
			if (aid == null || aid.length() < 8 || "9774d56d682e549c".equals(aid)) return "";
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
			// The fixed "na-server:" prefix is hashed together with the id, so the sent value is
			// not the raw ANDROID_ID.
			byte[] d = md.digest(("na-server:" + aid).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder("d");
			// Only 16 of the digest's 32 bytes are formatted, each as two hex digits with
			// Locale.US so digits stay ASCII.
			for (int i = 0; i < 16; i++) sb.append(String.format(java.util.Locale.US, "%02x", d[i] & 0xff));
			return sb.toString();
		} catch (Throwable e) { return ""; }
	}

	// شناسهٔ میهمان پایدار برای تیکت‌های بدون-نَ
	String hkGuestId() {
		// The device-derived id wins whenever it is non-empty; the stored random id is only
		// consulted on devices where hkDeviceGuestId returns "".
		String id = hkDeviceGuestId();
		if (id.length() > 0) return id;
		SharedPreferences np = hkPrefs();
		String g = np.getString("guest_id", "");
		// A missing or too-short stored id is replaced by a UUID without dashes, 32 hex
		// characters, and committed synchronously so concurrent callers see the same id
		// afterwards.
		if (g.length() < 8) {
			g = java.util.UUID.randomUUID().toString().replace("-", "");
			if (g.length() > 32) g = g.substring(0, 32);
			np.edit().putString("guest_id", g).commit();
		}
		return g;
	}

	// بج تعداد پیام‌های جدید تیکت‌ها
	void hkRefreshChatBadge(final TextView bd) {
		// Nothing is fetched without a badge view to update.
		if (bd == null) return;
		try {
			// Runs asynchronously via hkApi; done executes on the UI thread, so touching the
			// TextView there is allowed.
			hkApi("tickets", new String[]{"guest_id", hkGuestId()}, new HkCb() {
				public void done(boolean ok, JSONObject j, String err) {
					try {
						int unread = 0;
						// A failed request counts as zero unread, which hides the badge rather
						// than keeping a stale number.
						if (ok && j != null) unread = hkCountUnreadTickets(j.optJSONArray("tickets"));
						if (unread > 0) {
							// Counts are capped for display: 12 unread shows "9+", 4 shows "4".
							bd.setText(unread > 9 ? "9+" : String.valueOf(unread));
							bd.setVisibility(android.view.View.VISIBLE);
						} else {
							bd.setVisibility(android.view.View.GONE);
						}
					} catch (Throwable ignore) {}
				}
			});
		} catch (Throwable ignore) {}
	}

	/**
	 * Same empty-string default as hkToken.
	 */
	String hkUser() {
		return hkPrefs().getString("user", "");
	}

	// آیا در این تیکت پیام جدیدِ ادمین هست که هنوز دیده/پاسخ ندادیم؟
	boolean hkTicketIsUnread(JSONObject t) {
		if (t == null) return false;
		int id = t.optInt("id");
		// Read state is stored per ticket id under two keys: tseen_<id> holds the last seen admin
		// time in seconds, and tseen_n_<id> holds how many admin messages were seen, with -1
		// meaning never opened.
		long seen = hkPrefs().getLong("tseen_" + id, 0);
		int seenN = hkPrefs().getInt("tseen_n_" + id, -1);
		int adminN = 0;
		long last = 0;
		JSONArray msgs = t.optJSONArray("msgs");
		if (msgs != null) {
			for (int i = 0; i < msgs.length(); i++) {
				JSONObject m = msgs.optJSONObject(i);
				if (m != null && "admin".equals(m.optString("by"))) {
					adminN++;
					long ts = m.optLong("time");
					if (ts > last) last = ts;
				}
			}
		}
		// Tickets without any admin message are never flagged, whatever is stored.
		if (adminN == 0) return false;
		// اگر پیش از این چیزی ندیده‌ایم یا تعداد/زمانِ دیده‌شده عوض شده → جدید
		if (seenN < 0 || adminN > seenN || last > seen) {
			// Example: never opened (seenN = -1), admin times 100 and 200, seen 0: last = 200 > 0,
			// so unread. After hkTicketMarkRead stores seen ≥ 200 and a count of 2, the same data
			// makes the last > seen check fail.
			return last != 0 && last > seen;
		}
		return false;
	}

	// تایمر تقریباً زنده: تا وقتی صفحه زنده است بِج را آپدیت می‌کند
	void hkStartTicketBadgePoll(final TextView bd) {
		// Without a badge there is nothing to poll for, and no timer is scheduled.
		if (bd == null) return;
		try {
			hkRefreshChatBadge(bd);
			// Self-rescheduling chain on the main looper: each run posts the next one 6000 ms
			// later, so only one delayed callback is pending per call chain.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					try {
						// The chain ends once the activity is finishing; without this check,
						// callbacks would keep firing against a closed screen.
						if (isFinishing()) return;
						hkRefreshChatBadge(bd);
						hkStartTicketBadgePoll(bd);
					} catch (Throwable ignore) {}
				}
			}, 6000);
		} catch (Throwable ignore) {}
	}

	// علامت‌گذاری تیکت به‌عنوان دیده‌شده
	void hkTicketMarkRead(JSONObject t) {
		// Writes the same two keys that hkTicketIsUnread and hkTicketNewMsgs read, so opening a
		// ticket clears both its highlight and its badge contribution.
		try {
			if (t == null) return;
			int id = t.optInt("id");
			// Ids of zero or below are ignored; optInt returns 0 when "id" is missing, so such
			// tickets are never marked.
			if (id <= 0) return;
			int adminN = 0;
			long last = 0;
			JSONArray msgs = t.optJSONArray("msgs");
			if (msgs != null) {
				for (int i = 0; i < msgs.length(); i++) {
					JSONObject m = msgs.optJSONObject(i);
					if (m != null && "admin".equals(m.optString("by"))) {
						adminN++;
						long ts = m.optLong("time");
						if (ts > last) last = ts;
					}
				}
			}
			// دست‌کم زمانِ فعلی ذخیره می‌شود تا «جدید» برنگردد
			long now = System.currentTimeMillis() / 1000L;
			// Example: the newest admin message is at 500 and now is 900, so 900 is stored. If
			// there are no admin messages, now is used. Either way the stored time is never
			// earlier than the current second.
			long seen = last > 0 ? last : now;
			// now is in seconds (milliseconds / 1000), so message "time" values are compared in
			// the same unit.
			if (seen < now) seen = now;
			android.content.SharedPreferences.Editor ed = hkPrefs().edit();
			ed.putLong("tseen_" + id, seen);
			ed.putInt("tseen_n_" + id, adminN);
			ed.commit(); // همگام نوشتن
		} catch (Throwable ignore) {}
	}

	// تعداد پیام‌های جدیدِ ادمین این تیکت
	int hkTicketNewMsgs(JSONObject t) {
		// Per-ticket count of unread admin messages, feeding the badge total in
		// hkCountUnreadTickets.
		if (t == null) return 0;
		int id = t.optInt("id");
		long seen = hkPrefs().getLong("tseen_" + id, 0);
		// -1 marks a ticket that was never opened; then every admin message newer than seen (0 by
		// default) counts.
		int seenN = hkPrefs().getInt("tseen_n_" + id, -1);
		int adminN = 0, newN = 0;
		JSONArray msgs = t.optJSONArray("msgs");
		if (msgs != null) {
			for (int i = 0; i < msgs.length(); i++) {
				JSONObject m = msgs.optJSONObject(i);
				if (m != null && "admin".equals(m.optString("by"))) {
					adminN++;
					if (m.optLong("time") > seen) newN++;
				}
			}
		}
		// Counts only when more admin messages exist than were seen. Example: seenN = 2, three
		// admin messages, one newer than seen, gives 1; if the count is still 2, it gives 0 even
		// when times differ.
		if (seenN < 0 || adminN > seenN) return newN;
		return 0;
	}

	// مجموع پیام‌های جدید روی همهٔ تیکت‌ها
	int hkCountUnreadTickets(JSONArray arr) {
		// A missing tickets array counts as zero; null entries contribute 0 because
		// hkTicketNewMsgs returns 0 for null.
		if (arr == null) return 0;
		int total = 0;
		// Sums messages rather than tickets, so two tickets with 3 and 2 new replies give 5.
		for (int i = 0; i < arr.length(); i++) total += hkTicketNewMsgs(arr.optJSONObject(i));
		return total;
	}

	// اجازهٔ اعلان
	void hkRequestNotifyPermission() {
		try {
			// Runtime notification permission exists only from API 33; on older versions posting
			// needs no request.
			if (android.os.Build.VERSION.SDK_INT >= 33) {
				if (checkSelfPermission("android.permission.POST_NOTIFICATIONS")
				    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
					// 9911 is just the request code; the result callback is not handled in this
					// activity.
					requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 9911);
				}
			}
		} catch (Throwable ignore) {}
	}

	// نمایش یک نوتیف (متن ساده، با لینک و/یا تصویر بنر)
	void hkShowNotify(String title, String text) {
		// Convenience form with no link and no image; the text then goes into a BigTextStyle.
		hkShowNotifyEx(title, text, "", "");
	}
	static int hkNidSeq; // keeps ids of notices shown in the same millisecond apart
	/**
	 * Builds and posts one notification. With an image URL, the bitmap is downloaded on a
	 * background thread and the notification is posted from the UI thread afterwards; without one,
	 * it is posted immediately. Every failure is swallowed, so callers get no error.
	 */
	void hkShowNotifyEx(String title, String text, String linkUrl, String imageUrl) {
		try {
			// An empty or null title is replaced by a fixed app label, and a null text becomes "".
			if (title == null || title.length() <= 0) title = "NA Server";
			String body = (text != null) ? text : "";
			final String paintUrl = (imageUrl != null) ? imageUrl.trim() : "";
			final String lnk = (linkUrl != null) ? linkUrl.trim() : "";
			final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm == null) return;
			// From API 26 posting needs a channel; creating one with an existing id updates it, so
			// this call is repeated on every notification.
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				NotificationChannel ch = new NotificationChannel("na_server_alerts", "اعلان NA Server",
					NotificationManager.IMPORTANCE_HIGH);
				ch.enableVibration(true);
				ch.enableLights(true);
				try {
					android.net.Uri su = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
					ch.setSound(su, new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.build());
				} catch (Throwable ig) {}
				nm.createNotificationChannel(ch);
			}
			final Notification.Builder b;
			// The channel-based builder is only available from API 26; before that, priority is
			// set on the builder itself to get the same high importance.
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				b = new Notification.Builder(this, "na_server_alerts");
			} else {
				b = new Notification.Builder(this);
				b.setPriority(Notification.PRIORITY_HIGH);
			}
			// آیکون مخصوص نوتیف؛ وگرنه آیکون برنامه
			int icoRes = getResources().getIdentifier("ic_notify", "drawable", getPackageName());
			if (icoRes == 0) icoRes = getApplicationInfo().icon;
			if (icoRes == 0) icoRes = android.R.drawable.ic_dialog_info;
			b.setSmallIcon(icoRes);
			b.setContentTitle(title);
			b.setContentText(body);
			b.setAutoCancel(true);
			b.setDefaults(Notification.DEFAULT_ALL);
			try { b.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI); } catch (Throwable ig) {}
			// لینک: ضربه یا دکمه → مرورگر
			if (lnk.length() > 0) {
				try {
					Intent vi = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(lnk));
					vi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// FLAG_IMMUTABLE is only added from API 23, where it is available.
					int pf = android.os.Build.VERSION.SDK_INT >= 23
						? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;
					// The request code is the low 16 bits of the clock, 0..65535, so links posted
					// at different moments usually get distinct PendingIntents instead of
					// overwriting each other through FLAG_UPDATE_CURRENT.
					final PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
						(int)(System.currentTimeMillis() & 0xFFFF), vi, pf);
					b.setContentIntent(pi);
					if (android.os.Build.VERSION.SDK_INT >= 20) {
						b.addAction(icoRes, "باز کردن لینک", pi);
					}
				} catch (Throwable ig) {}
			}
			// Adds the static counter to the clock and keeps the low 20 bits (0..1048575). Two
			// notices in the same millisecond at 1000 get 1000 and 1001, so the second does not
			// replace the first.
			final int nid = (int)((System.currentTimeMillis() + hkNidSeq++) & 0xFFFFF);
			// Network I/O cannot run on the main thread, so the image path hands off to a worker.
			// The builder is mutated again on the UI thread only after the download ends.
			if (paintUrl.length() > 0) {
				final Notification.Builder fb = b;
				final String sumTxt = body;
				// The fetch has 4000 ms connect and read timeouts. If it fails, bmp stays null and
				// the notification is still posted with text only.
				new Thread(new Runnable() { public void run() {
					Bitmap bmp = null;
					try {
						java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(paintUrl).openConnection();
						c.setConnectTimeout(4000); c.setReadTimeout(4000);
						c.connect();
						java.io.InputStream in = c.getInputStream();
						bmp = BitmapFactory.decodeStream(in);
						in.close();
					} catch (Throwable ig) {}
					final Bitmap bmpF = bmp;
					runOnUiThread(new Runnable() { public void run() {
						// نمای بنری با متن؛ بدون تصویر فقط متن بلند
						try {
							// With a bitmap, it shows as the large icon and as an expanded big
							// picture whose collapsed large icon is cleared; otherwise the
							// long-text style is used.
							if (bmpF != null) {
								fb.setLargeIcon(bmpF);
								if (android.os.Build.VERSION.SDK_INT >= 16) {
									fb.setStyle(new Notification.BigPictureStyle()
										.bigPicture(bmpF).setSummaryText(sumTxt).bigLargeIcon((Bitmap) null));
								}
							} else if (android.os.Build.VERSION.SDK_INT >= 16) {
								fb.setStyle(new Notification.BigTextStyle().bigText(sumTxt));
							}
							nm.notify(nid, fb.build());
						} catch (Throwable ig) {
							// If applying a style throws, posting is tried once more with whatever
							// the builder already holds.
							try { nm.notify(nid, fb.build()); } catch (Throwable ig2) {}
						}
					}});
				}}).start();
			} else {
				// Expanded long-text style for the no-image path; the style classes exist only
				// from API 16.
				if (android.os.Build.VERSION.SDK_INT >= 16) {
					b.setStyle(new Notification.BigTextStyle().bigText(body));
				}
				nm.notify(nid, b.build());
			}
		} catch (Throwable ig) {}
	}
	// نوتیف/بنر یک‌بارِ دائمی: نمایش بعد، به‌سرور «خوانده» می‌زنیم؛ گوشی حذف کند هم تکرار نمی‌شود
	void hkCheckNotifications() {
		try {
			hkRequestNotifyPermission();
			// Requests the permission on every poll. Without a stored token the server is not
			// asked at all, since notifications are per account here.
			if (hkToken() == null || hkToken().length() == 0) return;
			// new String[0] sends only the token and device fields.
			hkApi("notifications", new String[0], new HkCb() {
				public void done(boolean ok, JSONObject j, String err) {
					if (!ok || j == null) return;
					try {
						JSONArray arr = j.optJSONArray("notifications");
						if (arr == null || arr.length() == 0) return;
						for (int i = 0; i < arr.length(); i++) {
							JSONObject o = arr.optJSONObject(i);
							if (o == null) continue;
							// Entries the server already marks read are skipped entirely.
							if (o.optBoolean("read", false)) continue; // قبلاً خوانده شده
							int nid = o.optInt("id");
							String shownKey = "nshown_" + nid;
							// nshown_<id> is checked and committed before showing, so a second
							// poll that arrives before the server learns of the read does not show
							// the notice twice.
							if (hkPrefs().getBoolean(shownKey, false)) continue; // قبلاً ساخته شده
							String nTitle = o.optString("title", "اعلان");
							String nText = o.optString("text", "");
							String nLink = o.optString("link", "");
							String nImg = o.optString("image", "");
							// همگام نوشتن تا دو بار نمایش داده نشود
							hkPrefs().edit().putBoolean(shownKey, true).commit();
							hkShowNotifyEx(nTitle, nText, nLink, nImg);
							// خوانده‌شدن روی سِرور → دیگر هرگز ظاهر نمی‌شود
							try {
								// Fire-and-forget: a null callback means the outcome is ignored,
								// and auth errors still trigger hkApi's logout path.
								hkApi("notification_read", new String[]{"id", String.valueOf(nid)}, null);
							} catch (Throwable ig) {}
						}
					} catch (Throwable ig) {}
				}
			});
		} catch (Throwable ig) {}
	}

	// تبلیغات: جدیدترین‌ها بعدِ «ads_after» را يک‌بار نمايش، بعد seen
	void hkCheckAds() {
		try {
			// ads_after is a cursor holding the highest ad id already handled; the server is asked
			// only for ids after it. Unlike notifications, this runs without checking for a token.
			final int after = hkPrefs().getInt("ads_after", 0);
			hkApi("ads", new String[]{"after_id", String.valueOf(after)}, new HkCb() {
				public void done(boolean ok, JSONObject j, String err) {
					if (!ok || j == null) return;
					try {
						JSONArray arr = j.optJSONArray("ads");
						if (arr == null) return;
						// Example: cursor 5 and returned ids 6, 8 and 4. Id 4 is skipped by the
						// next check, 6 and 8 are shown, and the cursor becomes 8.
						int maxId = after;
						for (int i = 0; i < arr.length(); i++) {
							JSONObject o = arr.optJSONObject(i);
							if (o == null) continue;
							int nid = o.optInt("id", 0);
							// Ids at or below the cursor are ignored even if the server returns
							// them.
							if (nid <= after) continue;
							if (nid > maxId) maxId = nid;
							String shownKey = "adshown_" + nid;
							if (hkPrefs().getBoolean(shownKey, false)) continue;
							hkPrefs().edit().putBoolean(shownKey, true).commit();
							hkShowNotifyEx(o.optString("title", "تبلیغ"), o.optString("text", ""),
								o.optString("link", ""), o.optString("image", ""));
						}
						// The cursor only moves forward and is written once after the loop;
						// adshown_<id> still guards against showing an ad twice if the loop was
						// interrupted before this write.
						if (maxId > after) hkPrefs().edit().putInt("ads_after", maxId).commit();
					} catch (Throwable ig) {}
				}
			});
		} catch (Throwable ig) {}
	}

	// اجازهٔ «بدون محدودیت باتری»
	void hkRequestBatteryUnrestricted() {
		try {
			// The exemption exists only from API 23. The system settings request is opened only
			// while the app is not yet exempt, so repeated calls do nothing once it is granted.
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
				String pkg = getPackageName();
				if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg)) {
					Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					i.setData(android.net.Uri.parse("package:" + pkg));
					startActivity(i);
				}
			}
		} catch (Throwable ig) {}
	}

	// زمان‌بندی‌ها: سرویس پیش‌زمینه + زنگ دقیق
	void hkScheduleAdAlarms() {
		try {
			// Starts AdsBgService directly; from API 26 a background start must use
			// startForegroundService.
			Intent si = new Intent(getApplicationContext(), AdsBgService.class);
			if (android.os.Build.VERSION.SDK_INT >= 26) getApplicationContext().startForegroundService(si);
			else getApplicationContext().startService(si);
		} catch (Throwable ig) {}
		try {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (am == null) return;
			Intent ai = new Intent(getApplicationContext(), AdsBgService.class);
			int pf = android.os.Build.VERSION.SDK_INT >= 23
				? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;
			// The fixed request code 44001 with FLAG_UPDATE_CURRENT means each call replaces the
			// previously scheduled alarm instead of adding another.
			PendingIntent ap = PendingIntent.getService(getApplicationContext(), 44001, ai, pf);
			// Fires 120000 ms (two minutes) after the call, in wall-clock time.
			long when = System.currentTimeMillis() + 120000; // ۲ دقیقه بعد
			try {
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					am.setAlarmClock(
						new AlarmManager.AlarmClockInfo(when, ap), ap);
				} else if (android.os.Build.VERSION.SDK_INT >= 23) {
					am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, ap);
				} else {
					am.setExact(AlarmManager.RTC_WAKEUP, when, ap);
				}
			} catch (Throwable e1) {
				// If the exact-alarm call throws, for example when exact alarms are not permitted,
				// it falls back to an inexact alarm for the same time.
				try { am.set(AlarmManager.RTC_WAKEUP, when, ap); } catch (Throwable ig2) {}
			}
		} catch (Throwable ig) {}
	}

	// چک فوری — فقط وقتی واقعاً آنلاین است
	boolean hkPollSched = false;
	/**
	 * Polls notifications and ads when connected and keeps itself going every 5000 ms while the
	 * activity is alive.
	 */
	void hkNotifyPoll() {
		// Defaults to online when the connectivity check itself fails, so an error in the check
		// does not stop polling.
		boolean online = true;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
			online = (ni != null && ni.isConnected());
		} catch (Throwable ig) {}
		// Offline ticks skip both network checks but still schedule the next tick.
		if (online) { hkCheckNotifications(); hkCheckAds(); }
		// تا وقتی صفحه باز است هر ۵ ثانیه تکرار می‌شود
		if (!hkPollSched) {
			// hkPollSched ensures at most one pending callback: calling hkNotifyPoll again while
			// one is queued runs the checks but does not start a second chain.
			hkPollSched = true;
			try {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
					// The flag is cleared before the recursive call so that call is allowed to
					// schedule the following tick.
					hkPollSched = false;
					try { if (!isFinishing()) hkNotifyPoll(); } catch (Throwable ig) {}
				}}, 5000);
			} catch (Throwable ig) { hkPollSched = false; }
		}
	}

	/**
	 * Two-argument form that leaves any stored password untouched.
	 */
	void hkSaveSession(String token, String user) {
		hkSaveSession(token, user, null);
	}
	/**
	 * Writes synchronously with commit, so a screen started right after this call already sees the
	 * new token.
	 */
	void hkSaveSession(String token, String user, String pass) {
		SharedPreferences.Editor ed = hkPrefs().edit().putString("token", token).putString("user", user);
		// Null or empty passwords are not written, so an earlier stored pass survives a token
		// refresh.
		if (pass != null && pass.length() > 0) ed.putString("pass", pass);
		ed.commit(); // همگام نوشتن
	}

	Typeface hkTf() {
		// The flag is set before the attempt, so a missing or broken font file costs one failed
		// load, and later calls return null straight away.
		if (!hkFontTried) {
			hkFontTried = true;
			try { hkFontCache = Typeface.createFromAsset(getAssets(), "fonts/vazir.ttf"); }
			catch (Throwable e) { hkFontCache = null; }
		}
		return hkFontCache;
	}

	void hkSystemBars() {
		try {
			getWindow().setStatusBarColor(HK_BG);
			getWindow().setNavigationBarColor(HK_BG);
			// ADJUST_RESIZE shrinks the window when the keyboard opens, so inputs near the bottom
			// stay visible.
			getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} catch (Throwable ignore) {}
	}

	void hkGo(Class<?> cls, boolean clearTop) {
		Intent it = new Intent(this, cls);
		// CLEAR_TASK must be combined with NEW_TASK to take effect; together they drop the whole
		// back stack, as logout needs.
		if (clearTop) it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
		// Replaces the default transition with a fade; it has to follow startActivity to apply.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Radius is given in dp and converted, so hkRound(c, 14) gives 14 dp corners at any density.
	 */
	GradientDrawable hkRound(int color, float r) {
		GradientDrawable g = new GradientDrawable();
		g.setColor(color);
		g.setCornerRadius(hkDp(r));
		return g;
	}

	/**
	 * The outline is always 1 dp wide, drawn on top of a hkRound fill.
	 */
	GradientDrawable hkStroke(int fill, int stroke, float r) {
		GradientDrawable g = hkRound(fill, r);
		g.setStroke(hkDp(1), stroke);
		return g;
	}

	/**
	 * Diagonal gradient from HK_A1 to HK_A2; used for primary buttons.
	 */
	GradientDrawable hkGrad(float r) {
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{HK_A1, HK_A2});
		g.setCornerRadius(hkDp(r));
		return g;
	}

	/**
	 * Vertical stack without padding; callers set margins through hkLpM.
	 */
	LinearLayout hkCol() {
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		return l;
	}

	/**
	 * Children are centred vertically so icons and text of different heights line up.
	 */
	LinearLayout hkRow() {
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.setGravity(Gravity.CENTER_VERTICAL);
		return l;
	}

	/**
	 * Sizes are raw: -1 and -2 are MATCH_PARENT and WRAP_CONTENT, other values are pixels.
	 */
	LinearLayout.LayoutParams hkLp(int w, int h) {
		return new LinearLayout.LayoutParams(w, h);
	}

	/**
	 * Unlike the sizes, the four margins are dp and are converted here.
	 */
	LinearLayout.LayoutParams hkLpM(int w, int h, float ml, float mt, float mr, float mb) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		lp.setMargins(hkDp(ml), hkDp(mt), hkDp(mr), hkDp(mb));
		return lp;
	}

	/**
	 * Size is in sp through setTextSize(float).
	 */
	TextView hkText(String s, float sp, int color, boolean bold) {
		TextView t = new TextView(this);
		t.setText(s);
		t.setTextSize(sp);
		t.setTextColor(color);
		Typeface tf = hkTf();
		// With the custom font, bold is applied as a style of that font; without it, bold uses the
		// default font, and plain text keeps the default.
		if (tf != null) t.setTypeface(tf, bold ? Typeface.BOLD : Typeface.NORMAL);
		else if (bold) t.setTypeface(null, Typeface.BOLD);
		return t;
	}

	/**
	 * Resolves the drawable by name at runtime. An unknown name leaves the view without an image
	 * but still sized and tinted, so layouts do not shift.
	 */
	ImageView hkIcon(String drawableName, int color, float dp) {
		ImageView iv = new ImageView(this);
		int res = getResources().getIdentifier(drawableName, "drawable", getPackageName());
		// getIdentifier returns 0 for an unknown name, and passing 0 to setImageResource is
		// avoided.
		if (res != 0) iv.setImageResource(res);
		iv.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new LinearLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return iv;
	}

	/**
	 * Scales the view to 95% on press and back on release or cancel.
	 */
	void hkPress(final View v) {
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View vv, MotionEvent e) {
				int a = e.getActionMasked();
				if (a == MotionEvent.ACTION_DOWN) vv.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90).start();
				else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL)
					vv.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
				// Returns false so the touch continues to normal handling and click listeners
				// still fire.
				return false;
			}
		});
	}

	// دکمه با آیکون وکتور
	FrameLayout hkIconBtn(String drawableName, int iconColor, int bg, int border, float sizeDp,
	                      View.OnClickListener oc) {
		// Border 0 means no outline. The background uses a 14 dp corner radius.
		FrameLayout fr = new FrameLayout(this);
		fr.setBackground(border != 0 ? hkStroke(bg, border, 14) : hkRound(bg, 14));
		// The icon takes half the button's size and is centred; a 42 dp button holds a 21 dp icon.
		fr.addView(hkIcon(drawableName, iconColor, sizeDp * 0.5f),
			new FrameLayout.LayoutParams(hkDp(sizeDp * 0.5f), hkDp(sizeDp * 0.5f), Gravity.CENTER));
		fr.setClickable(true);
		fr.setOnClickListener(oc);
		hkPress(fr);
		fr.setLayoutParams(new LinearLayout.LayoutParams(hkDp(sizeDp), hkDp(sizeDp)));
		return fr;
	}

	/**
	 * Primary buttons use the gradient and secondary ones the outlined card colour. The text is
	 * always white, bold and 15 sp.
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
	 * Disables and dims the button while a request runs, so a second tap cannot send a duplicate;
	 * the caller passes the label to restore afterwards.
	 */
	void hkLoading(TextView b, boolean on, String s) {
		b.setEnabled(!on);
		b.setAlpha(on ? 0.65f : 1f);
		b.setText(s);
	}

	// EditText ای که با فوکوس خط کنار ورودی روشن می‌شود
	LinearLayout hkField(String hint, String iconDrawable, int inputType) {
		// Returns the row, not the EditText; callers reach the input through hkEt, which relies on
		// the tag set below.
		final LinearLayout row = hkRow();
		row.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
		row.setPadding(hkDp(14), 0, hkDp(8), 0);
		row.addView(hkIcon(iconDrawable, HK_MUTED, 20));
		EditText et = new EditText(this);
		et.setSingleLine(true);
		et.setInputType(inputType);
		et.setHint(hint);
		et.setHintTextColor(0xFF5E5E6C);
		et.setTextColor(HK_TEXT);
		et.setTextSize(15);
		et.setBackground(null);
		et.setPadding(hkDp(10), hkDp(14), hkDp(10), hkDp(14));
		Typeface tf = hkTf();
		if (tf != null) et.setTypeface(tf);
		// Weight 1 with width 0 lets the input fill the space between the leading icon and any
		// trailing view such as the eye toggle.
		row.addView(et, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		// The outline switches to the accent colour while the input has focus and back to the line
		// colour when focus leaves.
		et.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
			public void onFocusChange(android.view.View v, boolean f) {
				row.setBackground(f ? hkStroke(HK_CARD2, HK_A1, 14) : hkStroke(HK_CARD2, HK_LINE, 14));
			}
		});
		// The row's tag holds the EditText; hkEt and hkAddEye depend on it, so the tag must not be
		// reused for anything else.
		row.setTag(et); // دسترسی به EditText
		return row;
	}

	/**
	 * Only valid for rows built by hkField: a row without a tag returns null, and a tag of another
	 * type throws ClassCastException.
	 */
	EditText hkEt(View row) {
		return (EditText) row.getTag();
	}

	// دکمه چشم برای فیلد رمز
	void hkAddEye(final LinearLayout row) {
		// Must be called on a hkField row, since the EditText comes from the row's tag.
		final EditText et = hkEt(row);
		final ImageView eye = hkIcon("ic_eye", HK_MUTED, 20);
		eye.setPadding(hkDp(6), hkDp(6), hkDp(6), hkDp(6));
		eye.setLayoutParams(new LinearLayout.LayoutParams(hkDp(32), hkDp(32)));
		// A one-element array keeps the visibility state mutable inside the anonymous listener.
		final boolean[] shown = {false};
		eye.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shown[0] = !shown[0];
				et.setTransformationMethod(shown[0]
				    ? android.text.method.HideReturnsTransformationMethod.getInstance()
				    : android.text.method.PasswordTransformationMethod.getInstance());
				// Moves the caret to the end after switching between hidden and plain text.
				et.setSelection(et.getText().length());
				int res = getResources().getIdentifier(shown[0] ? "ic_eye_off" : "ic_eye", "drawable", getPackageName());
				if (res != 0) eye.setImageResource(res);
			}
		});
		row.addView(eye);
	}

	// کارت‌ها/المان‌ها با تأخیر بالاآمدن
	void hkIn(final View v, int delay) {
		// Starts invisible and 22 dp lower, then fades and slides up over 420 ms after the given
		// delay in milliseconds.
		v.setAlpha(0f);
		v.setTranslationY(hkDp(22));
		v.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(420)
			.setInterpolator(new DecelerateInterpolator()).start();
	}

	/**
	 * Staggers the children's entry animations: base 100 and step 60 start the third child (index
	 * 2) at 220 ms.
	 */
	void hkStagger(final ViewGroup root, int base, int step) {
		for (int i = 0; i < root.getChildCount(); i++) hkIn(root.getChildAt(i), base + i * step);
	}

	/**
	 * Horizontal wobble with shrinking amplitude that ends back at 0, so the view returns to its
	 * original position.
	 */
	void hkShake(View v) {
		ObjectAnimator a = ObjectAnimator.ofFloat(v, "translationX",
			0, -hkDp(10), hkDp(10), -hkDp(8), hkDp(8), -hkDp(4), 0);
		a.setDuration(420);
		a.start();
	}

	void hkEnsureOverlay() {
		// A null overlay or one that lost its parent is replaced by a new one; the old instance is
		// not reused.
		if (hkOverlay == null || hkOverlay.getParent() == null) {
			ViewGroup root = findViewById(android.R.id.content);
			hkOverlay = new FrameLayout(this);
			// The high elevation keeps the overlay above the content views in the same container.
			hkOverlay.setElevation(hkDp(60));
			root.addView(hkOverlay, new FrameLayout.LayoutParams(-1, -1));
		}
	}

	// اعلان موقت بالای صفحه
	void hkToast(String msg, boolean good) {
		try {
			// Toasts live in the overlay rather than the system toast, so they get themed colours
			// and are placed 52 dp from the top.
			hkEnsureOverlay();
			TextView t = hkText(msg, 13.5f, 0xFFFFFFFF, true);
			t.setPadding(hkDp(16), hkDp(11), hkDp(16), hkDp(11));
			t.setBackground(hkStroke(0xF21F1F2A, good ? HK_OK : HK_BAD, 14));
			t.setGravity(Gravity.CENTER);
			t.setMaxWidth(getResources().getDisplayMetrics().widthPixels - hkDp(40));
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			lp.topMargin = hkDp(52);
			// Several toasts at once are added to the same spot and overlap; each one removes
			// itself independently.
			hkOverlay.addView(t, lp);
			t.setAlpha(0f);
			t.setTranslationY(-hkDp(20));
			t.animate().alpha(1f).translationY(0f).setDuration(260).start();
			final TextView tv = t;
			// The message stays 2600 ms, fades out over 260 ms and is then removed from the
			// overlay, so toasts do not pile up.
			t.postDelayed(new Runnable() {
				public void run() {
					tv.animate().alpha(0f).translationY(-hkDp(14)).setDuration(260)
						.withEndAction(new Runnable() { public void run() {
							try { hkOverlay.removeView(tv); } catch (Throwable ig) {}
						}}).start();
				}
			}, 2600);
		} catch (Throwable e) {}
	}

	// لایهٔ بارگذاری با لوگوی تپنده
	void hkBusy(boolean show) {
		try {
			hkEnsureOverlay();
			if (show) {
				// Only one busy panel can exist; a second show is ignored, and a single hide
				// clears it.
				if (hkBusyView != null) return;
				FrameLayout fr = new FrameLayout(this);
				fr.setBackgroundColor(0xCC000000);
				// A clickable full-screen backdrop absorbs touches, so the content behind cannot
				// be used while busy.
				fr.setClickable(true); // لمس بیرونی پشت نرود
				LinearLayout box = hkCol();
				box.setGravity(Gravity.CENTER);
				box.setBackground(hkRound(0xFF16161E, 18));
				box.setPadding(hkDp(22), hkDp(22), hkDp(22), hkDp(22));
				ImageView logo = new ImageView(this);
				try {
					int ic = getApplicationInfo().icon;
					if (ic != 0) logo.setImageResource(ic);
				} catch (Throwable ig) {}
				logo.setScaleType(ImageView.ScaleType.FIT_XY);
				int sz = hkDp(56);
				LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(sz, sz);
				ilp.gravity = Gravity.CENTER_HORIZONTAL;
				box.addView(logo, ilp);
				box.addView(hkText("لطفا صبر کنید…", 13, HK_MUTED, false), hkLpM(-2, -2, 0, 12, 0, 0));
				fr.addView(box, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
				// تپش نرم کادر
				ObjectAnimator sx = ObjectAnimator.ofFloat(box, "scaleX", 0.92f, 1.05f);
				ObjectAnimator sy = ObjectAnimator.ofFloat(box, "scaleY", 0.92f, 1.05f);
				sx.setDuration(650); sy.setDuration(650);
				sx.setRepeatCount(ObjectAnimator.INFINITE); sy.setRepeatCount(ObjectAnimator.INFINITE);
				sx.setRepeatMode(ObjectAnimator.REVERSE); sy.setRepeatMode(ObjectAnimator.REVERSE);
				sx.start(); sy.start();
				hkBusyAnim = sx; hkBusyAnimY = sy;
				// Added to the overlay, so it shares the high elevation and covers any open
				// toasts.
				hkOverlay.addView(fr, new FrameLayout.LayoutParams(-1, -1));
				hkBusyView = fr;
			} else {
				// Animators are cancelled before the view is removed, because they repeat forever.
				if (hkBusyAnim != null) { try { hkBusyAnim.cancel(); } catch (Throwable ig) {} hkBusyAnim = null; }
				if (hkBusyAnimY != null) { try { hkBusyAnimY.cancel(); } catch (Throwable ig) {} hkBusyAnimY = null; }
				if (hkBusyView != null) {
					try { hkOverlay.removeView(hkBusyView); } catch (Throwable ig) {}
					hkBusyView = null;
				}
			}
		} catch (Throwable e) {}
	}

	Dialog hkMakeDialog(LinearLayout card) {
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setCancelable(false) also blocks the back key, so each dialog built here needs its own
		// close button.
		d.setCancelable(false); // فقط دکمهٔ خود پنجره می‌بندد، با لمس بیرون/دکمهٔ عقب نه
		d.setCanceledOnTouchOutside(false);
		card.setBackground(hkStroke(HK_CARD, HK_LINE, 24));
		card.setPadding(hkDp(22), hkDp(22), hkDp(22), hkDp(18));
		card.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
		d.setContentView(card);
		if (d.getWindow() != null) {
			d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Width is 90% of the screen, capped at 380 dp. At 1080 px and density 3 this gives
			// min(972, 1140) = 972 px.
			int w = (int) Math.min(getResources().getDisplayMetrics().widthPixels * 0.9f, hkDp(380));
			d.getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
			d.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		return d;
	}

	// پنجرهٔ تایید
	void hkDialog(String title, String body, String okTxt, String cancelTxt, boolean danger,
	              final Runnable ok, final Runnable cancel) {
		// Does nothing on a finishing activity, where showing a dialog would fail.
		if (isFinishing()) return;
		try {
			LinearLayout card = hkCol();
			final Dialog d = hkMakeDialog(card);
			card.addView(hkText(title, 18, HK_TEXT, true));
			if (body != null && body.length() > 0) {
				TextView b = hkText(body, 13.5f, HK_MUTED, false);
				b.setLineSpacing(0, 1.25f);
				card.addView(b, hkLpM(-1, -2, 0, 8, 0, 0));
			}
			LinearLayout row = hkRow();
			// A dangerous action gets a secondary button that is then restyled with a red outline
			// and text; a normal one gets the gradient.
			TextView ob = hkButton(okTxt, !danger);
			if (danger) { ob.setBackground(hkStroke(0x33FF5468, HK_BAD, 14)); ob.setTextColor(HK_BAD); }
			ob.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				// The dialog is dismissed before the callback, so a callback can open another
				// dialog without stacking.
				try { d.dismiss(); } catch (Throwable ig) {} if (ok != null) ok.run();
			}});
			row.addView(ob, hkLpM(0, -2, 6, 0, 0, 0));
			((LinearLayout.LayoutParams) ob.getLayoutParams()).weight = 1;
			// A null cancelTxt gives a single full-width button; the cancel callback is then
			// unreachable.
			if (cancelTxt != null) {
				TextView cb = hkButton(cancelTxt, false);
				cb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					try { d.dismiss(); } catch (Throwable ig) {} if (cancel != null) cancel.run();
				}});
				row.addView(cb, hkLpM(0, -2, 0, 0, 0, 0));
				((LinearLayout.LayoutParams) cb.getLayoutParams()).weight = 1;
			}
			card.addView(row, hkLpM(-1, -2, 0, 18, 0, 0));
			d.show();
		} catch (Throwable e) {}
	}

	// پنجرهٔ فرم (چند فیلد با دکمهٔ ارسال و انصراف)
	void hkForm(String title, String subtitle, String[] hints, String[] preset, boolean[] pwd,
	            String submitTxt, final HkVals cb) {
		if (isFinishing()) return;
		try {
			LinearLayout card = hkCol();
			final Dialog d = hkMakeDialog(card);
			card.addView(hkText(title, 18, HK_TEXT, true));
			if (subtitle != null && subtitle.length() > 0) {
				TextView s = hkText(subtitle, 13, HK_MUTED, false);
				s.setLineSpacing(0, 1.25f);
				card.addView(s, hkLpM(-1, -2, 0, 6, 0, 0));
			}
			// hints, pwd and a non-null preset are indexed in step, so pwd and preset must be at
			// least as long as hints.
			final LinearLayout[] rows = new LinearLayout[hints.length];
			for (int i = 0; i < hints.length; i++) {
				// Password fields get the password variation plus an eye toggle; the others turn
				// off suggestions so typed values are not altered.
				int it = pwd[i] ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
				                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				rows[i] = hkField(hints[i], pwd[i] ? "ic_lock" : "ic_link", it);
				if (pwd[i]) hkAddEye(rows[i]);
				// A null preset array or a null entry leaves that field empty.
				if (preset != null && preset[i] != null) hkEt(rows[i]).setText(preset[i]);
				card.addView(rows[i], hkLpM(-1, -2, 0, 12, 0, 0));
			}
			LinearLayout row = hkRow();
			TextView sub = hkButton(submitTxt, true);
			TextView can = hkButton("انصراف", false);
			sub.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				// Values come back in the same order as hints, untrimmed, and the dialog is
				// dismissed before the callback runs.
				String[] out = new String[rows.length];
				for (int i = 0; i < rows.length; i++) out[i] = hkEt(rows[i]).getText().toString();
				try { d.dismiss(); } catch (Throwable ig) {}
				cb.run(out);
			}});
			// Cancel only closes the dialog; cb is not called, so callers get no notice of
			// cancellation.
			can.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				try { d.dismiss(); } catch (Throwable ig) {}
			}});
			LinearLayout.LayoutParams p1 = hkLpM(0, -2, 6, 0, 0, 0); p1.weight = 1;
			LinearLayout.LayoutParams p2 = hkLpM(0, -2, 0, 0, 0, 0); p2.weight = 1;
			row.addView(sub, p1); row.addView(can, p2);
			card.addView(row, hkLpM(-1, -2, 0, 18, 0, 0));
			d.show();
		} catch (Throwable e) {}
	}

	// اطلاعات دستگاه برای نمایش و ارسال همراه درخواست‌ها
	String hkAppVersionName() {
		// Returns "" when the package info cannot be read.
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Throwable e) { return ""; }
	}
	/**
	 * Compared against the server's "code" in hkHandleRemote; 0 on failure, so any positive code
	 * then counts as newer.
	 */
	int hkAppVersionCode() {
		try {
			android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			return pi.versionCode;
		} catch (Throwable e) { return 0; }
	}
	/**
	 * Flat key/value array: even indexes are keys and odd indexes are values. hkApi sends every
	 * pair with each request, and hkDeviceText reads fixed positions.
	 */
	String[] hkDeviceKv() {
		String brand = (android.os.Build.MANUFACTURER != null && android.os.Build.MANUFACTURER.trim().length() > 0)
			? android.os.Build.MANUFACTURER : android.os.Build.BRAND;
		return new String[]{
			"brand", String.valueOf(brand),
			"model", String.valueOf(android.os.Build.MODEL),
			"android", String.valueOf(android.os.Build.VERSION.RELEASE),
			"sdk", String.valueOf(android.os.Build.VERSION.SDK_INT),
			"app", hkAppVersionName()
		};
	}
	String hkDeviceText() {
		String[] d = hkDeviceKv();
		// Indexes 1, 3 and 5 are the brand, model and Android release values, giving text like
		// "Brand Model  ·  Android 13".
		return d[1] + " " + d[3] + "  ·  Android " + d[5];
	}

	/**
	 * Result callback for hkApi. ok is the server's "ok" flag, j is the parsed body or null, and
	 * err is the server's "message" or a local error text. It always runs on the UI thread.
	 */
	interface HkCb { void done(boolean ok, JSONObject j, String err); }
	/**
	 * Receives hkForm's field values in field order.
	 */
	interface HkVals { void run(String[] vals); }

	// فراخوانی api با توکنِ ثبت‌شده + اطلاعات دستگاه
	void hkApi(final String action, final String[] kv, final HkCb cb) {
		// Base, token and device data are read on the calling thread before the worker starts, so
		// later preference changes, such as a logout that follows immediately, do not affect this
		// request.
		final String base = hkBase();
		final String token = hkToken();
		final String[] dev = hkDeviceKv();
		new Thread(new Runnable() { public void run() {
			boolean ok = false; JSONObject j = null; String err = "";
			HttpURLConnection conn = null;
			try {
				// Every action maps to a PHP endpoint under the base, for example base +
				// "api/tickets.php".
				conn = (HttpURLConnection) new URL(base + "api/" + action + ".php").openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(20000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setRequestProperty("Accept", "application/json");
				StringBuilder sb = new StringBuilder();
				// The token goes first when present. The kv pairs follow, joined with '&', each
				// key and value URL-encoded, with null values sent as "".
				if (token.length() > 0) sb.append("token=").append(URLEncoder.encode(token, "UTF-8"));
				// kv is read as key/value pairs; a trailing key without a value is dropped, and a
				// null kv adds nothing.
				for (int i = 0; kv != null && i + 1 < kv.length; i += 2) {
					if (sb.length() > 0) sb.append('&');
					sb.append(URLEncoder.encode(kv[i], "UTF-8")).append('=')
					  .append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
				}
				// مشخصات دستگاه
				for (int i = 0; i + 1 < dev.length; i += 2) {
					// Device keys are appended as they are, since they are fixed ASCII words; only
					// their values are encoded.
					sb.append('&').append(dev[i]).append('=').append(URLEncoder.encode(dev[i + 1], "UTF-8"));
				}
				byte[] body = sb.toString().getBytes("UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
				// Status codes of 400 and above are read from the error stream, so the server's
				// JSON error body still reaches the callback.
				InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
				StringBuilder rb = new StringBuilder();
				if (in != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String line;
					while ((line = br.readLine()) != null) rb.append(line).append('\n');
					br.close();
				}
				try {
					j = new JSONObject(rb.toString().trim());
					// Success depends on the body's "ok" field, not the HTTP status; a missing
					// field counts as failure.
					ok = j.optBoolean("ok", false);
					err = j.optString("message", "");
				} catch (Throwable pe) { err = "پاسخ سرور نامعتبر است."; j = null; }
				// Guarantees a failed call always carries a non-empty message for the toast that
				// callers show.
				if (!ok && err.length() == 0) err = "خطای نامشخص از سرور";
			} catch (IOException io) {
				// Network failures become a fixed connection message with j null, so callers
				// cannot tell timeouts from refused connections.
				err = "اتصال به سرور برقرار نشد. اینترنت را بررسی کنید.";
				j = null;
			} catch (Throwable e) {
				err = "خطا: " + e.getMessage();
				j = null;
			} finally {
				if (conn != null) conn.disconnect();
			}
			final boolean fok = ok; final JSONObject fj = j; final String ferr = err;
			// Results are delivered on the UI thread and dropped once the activity is finishing,
			// so callbacks may touch views without checks.
			runOnUiThread(new Runnable() { public void run() {
				if (isFinishing()) return;
				// A failed response with error "auth" logs out locally and skips the callback, so
				// callers never see this case.
				if (!fok && fj != null && "auth".equals(fj.optString("error"))) {
					hkLogout(false);
					return;
				}
				if (cb != null) cb.done(fok, fj, ferr);
			}});
		}}).start();
	}

	// فرم درخواست بازیابی رمز؛ یک تیکت پشتیبانی می‌سازد و گفتگوی آن را باز می‌کند
	void hkForgotTicket(final String prefillUser) {
		// Two fields, user name and optional contact; the user name is prefilled from the
		// argument.
		hkForm("درخواست بازگشایی رمز",
			"نام کاربری و راه ارتباطی را بنویسید؛ پشتیبانی رمز موقت را در همین گفتگو برایتان می‌فرستد.",
			new String[]{"نام کاربری", "راه ارتباطی (اختیاری)"},
			new String[]{prefillUser, ""},
			new boolean[]{false, false},
			"ارسال به پشتیبانی",
			new HkVals() { public void run(final String[] v) {
				final String userName = (v[0] != null) ? v[0].trim() : "";
				// Names shorter than 3 characters after trimming are rejected before any request
				// is made.
				if (userName.length() < 3) {
					hkToast("نام کاربری را درست وارد کنید", false);
					return;
				}
				// "guest" is used only if hkGuestId throws.
				String gid = "guest";
				try { gid = hkGuestId(); } catch (Throwable ig) {}
				hkBusy(true);
				hkApi("ticket", new String[] {
					"subject", "فراموشی رمز عبور",
					"message", "درخواست بازنشانی رمز عبور برای حساب: " + userName,
					"contact", (v[1] != null) ? v[1].trim() : "",
					"guest_id", gid
				}, new HkCb() {
					public void done(boolean ok, JSONObject j, String err) {
						hkBusy(false);
						if (ok) {
							hkToast("درخواست ثبت شد", true);
							JSONObject t = (j != null) ? j.optJSONObject("ticket") : null;
							// Opens the chat for the ticket the server returns; without one, it
							// falls back to the ticket list.
							if (t != null) hkGuestChat(t, null);
							else hkTicketDialog(null);
						} else {
							hkToast((err != null) ? err : "خطا", false);
						}
					}
				});
			}}
		);
	}

	// خلاصهٔ خوانای UA نشست
	String hkUaShort(String ua) {
		// Turns a user agent into a short label from the part in the first parentheses. For
		// example, "X/1 (Linux; U; Android 12; K9)" becomes "Android 12 · K9".
		if (ua == null || ua.length() == 0) return "دستگاه ناشناس";
		// The parenthesised part is used only when a ')' follows a '('; otherwise the raw string
		// is shortened.
		int a = ua.indexOf("("), b = ua.indexOf(")");
		if (a >= 0 && b > a) {
			String inside = ua.substring(a + 1, b);
			String[] parts = inside.split(";");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				String t = parts[i].trim();
				// Empty tokens and the placeholders "U" and "Linux" are dropped as uninformative.
				if (t.length() == 0 || t.equals("U") || t.equals("Linux")) continue;
				if (sb.length() > 0) sb.append(" · ");
				sb.append(t);
			}
			// The label is capped at 46 characters, and the raw fallback at 40.
			if (sb.length() > 0) return sb.length() > 46 ? sb.substring(0, 46) : sb.toString();
		}
		return ua.length() > 40 ? ua.substring(0, 40) : ua;
	}

	/**
	 * The busy panel covers the fetch and is always cleared in the callback before the result or
	 * error is shown.
	 */
	void hkSessionsDialog() {
		hkBusy(true);
		hkApi("sessions", new String[0], new HkCb() {
			public void done(boolean ok, JSONObject j, String err) {
				hkBusy(false);
				if (!ok || j == null) { hkToast(err != null ? err : "خطا", false); return; }
				hkShowSessions(j.optJSONArray("sessions"));
			}
		});
	}

	/**
	 * Lists sessions with a revoke action for every session except the current one.
	 */
	void hkShowSessions(JSONArray arr) {
		if (isFinishing()) return;
		try {
			LinearLayout card = hkCol();
			final Dialog d = hkMakeDialog(card);
			card.addView(hkText("دستگاه‌های من", 18, HK_TEXT, true));
			card.addView(hkText("نشست‌های فعال حساب شما. دستگاه ناشناس را قطع کنید.", 12.5f, HK_MUTED, false),
				hkLpM(-1, -2, 0, 4, 0, 10));
			ScrollView sv = new ScrollView(this);
			LinearLayout list = hkCol();
			sv.addView(list);
			// A null array is treated as empty and shows the "not found" line.
			int n = (arr != null) ? arr.length() : 0;
			for (int i = 0; i < n; i++) {
				final JSONObject s = arr.optJSONObject(i);
				if (s == null) continue;
				LinearLayout r = hkRow();
				r.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
				r.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
				LinearLayout inf = hkCol();
				// The current session is labelled and gets no revoke button, so this device cannot
				// cut itself off from this list.
				boolean cur = s.optBoolean("current", false);
				inf.addView(hkText((cur ? "این دستگاه · " : "") +
					("web".equals(s.optString("client", "")) ? "Web · " : "") +
					hkUaShort(s.optString("ua", "")), 13.5f, HK_TEXT, true));
				inf.addView(hkText(s.optString("ip", "") + " · " + hkJalali(s.optLong("created", 0)),
					11.5f, HK_MUTED, false), hkLpM(-2, -2, 0, 2, 0, 0));
				r.addView(inf, new LinearLayout.LayoutParams(0, -2, 1));
				// Only sessions with "current" false get a revoke link.
				if (!cur) {
					TextView bk = hkText("قطع", 13, 0xFFFF5470, true);
					bk.setPadding(hkDp(12), hkDp(8), hkDp(12), hkDp(8));
					bk.setClickable(true);
					bk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
						// Revoking closes this dialog, and on success reopens a fresh list through
						// hkSessionsDialog, so the list shown always comes from the server.
						try { d.dismiss(); } catch (Throwable ig) {}
						hkBusy(true);
						hkApi("sessions", new String[]{"action","revoke","id",s.optString("id","")}, new HkCb() {
							public void done(boolean ok, JSONObject j, String err) {
								hkBusy(false);
								if (ok) { hkToast("دستگاه قطع شد", true); hkSessionsDialog(); }
								else hkToast((err != null ? err : "خطا"), false);
							}
						});
					}});
					r.addView(bk);
				}
				list.addView(r, hkLpM(-1, -2, 0, 0, 0, 8));
			}
			if (n == 0) list.addView(hkText("نشستی پیدا نشد", 13, HK_MUTED, false));
			// The list height is 64 dp per session, clamped between 1 and 4 rows: 0 sessions gives
			// 64 dp and 7 give 256 dp, with scrolling beyond that.
			card.addView(sv, new LinearLayout.LayoutParams(-1, hkDp(64 * Math.min(Math.max(n, 1), 4))));
			TextView cl = hkButton("بستن", false);
			cl.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				try { d.dismiss(); } catch (Throwable ig) {}
			}});
			card.addView(cl, hkLpM(-1, -2, 0, 10, 0, 0));
			d.show();
		} catch (Throwable e) {}
	}

	// خروج؛ با remote=true نشست روی سرور هم باطل می‌شود
	void hkLogout(boolean remote) {
		// The server call is made before the token is removed below; hkApi reads the token
		// synchronously, so the request still carries it.
		if (remote && hkToken().length() > 0) hkApi("logout", null, null);
		// server and guest_id are kept, so logging back in uses the same server and guest tickets
		// stay linked.
		hkPrefs().edit().remove("token").remove("user").remove("pass").commit();
		hkGo(LoginActivity.class, true);
		finish();
	}

	/**
	 * Sizes below 1024 are shown in bytes; larger ones in KB with one decimal, so 1536 becomes
	 * "1.5 KB". There is no MB step.
	 */
	String hkSize(long b) {
		if (b < 1024) return b + " B";
		return String.format(java.util.Locale.US, "%.1f KB", b / 1024.0);
	}

	// تاریخ شمسی ساده از زمان یونیکس (ثانیه)
	String hkJalali(long sec) {
		// Zero or negative timestamps show a dash instead of a date. The input is in seconds.
		if (sec <= 0) return "—";
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(sec * 1000L);
		// The Gregorian fields come from the default Calendar, so the device time zone decides the
		// day and time.
		int gy = c.get(java.util.Calendar.YEAR), gm = c.get(java.util.Calendar.MONTH) + 1, gd = c.get(java.util.Calendar.DAY_OF_MONTH);
		// For dates after February the following year is used in the leap-day terms, so February
		// 29 is counted only once the year has passed it.
		long gy2 = (gm > 2) ? (gy + 1) : gy;
		long days = 355666 + (365 * (long) gy) + ((gy2 + 3) / 4) - ((gy2 + 99) / 100)
			+ ((gy2 + 399) / 400) + gd
			+ new long[]{0,31,59,90,120,151,181,212,243,273,304,334}[gm - 1];
		// The day count is reduced in successive cycles, leaving a day index within the year in
		// days.
		long jy = -1595 + 33 * (days / 12053);
		days %= 12053;
		jy += 4 * (days / 1461);
		days %= 1461;
		if (days > 365) { jy += ((days - 1) / 365); days = (days - 1) % 365; }
		int jm, jd;
		// The first six months have 31 days and the rest 30. Day index 40 gives month 1 + 40/31 =
		// 2 and day 1 + 9 = 10; index 200 gives month 7 + 14/30 = 7 and day 15.
		if (days < 186) { jm = (int)(1 + days / 31); jd = (int)(1 + (days % 31)); }
		else { jm = (int)(7 + (days - 186) / 30); jd = (int)(1 + ((days - 186) % 30)); }
		return String.format(java.util.Locale.US, "%d/%02d/%02d  %02d:%02d", jy, jm, jd,
			c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE));
	}

	/**
	 * Copies and confirms with a green toast; any failure shows a red toast instead.
	 */
	void hkCopy(final String text, final String msg) {
		try {
			ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			cb.setPrimaryClip(ClipData.newPlainText("na", text));
			hkToast(msg, true);
		} catch (Throwable e) { hkToast("کپی انجام نشد", false); }
	}

	/**
	 * Always wraps the intent in a chooser; if no app can handle it, the exception becomes a
	 * toast.
	 */
	void hkShare(String text) {
		try {
			Intent it = new Intent(Intent.ACTION_SEND);
			it.setType("text/plain");
			it.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(it, "اشتراک‌گذاری"));
		} catch (Throwable e) {
			hkToast("امکان اشتراک‌گذاری نیست", false);
		}
	}

	// فهرست تیکت‌های پشتیبانی این دستگاه
	void hkTicketDialog(final Runnable after) {
		// Opens the ticket list right away with a placeholder status; the list fills in when the
		// request returns.
		if (isFinishing()) return;
		try {
			final LinearLayout card = hkCol();
			final Dialog d = hkMakeDialog(card);
			card.addView(hkText("پشتیبانی", 18, HK_TEXT, true));
			final TextView st = hkText("در حال بارگذاری…", 13, HK_MUTED, false);
			card.addView(st, hkLpM(-1, -2, 0, 8, 0, 8));
			final LinearLayout list = hkCol();
			ScrollView sv2 = new ScrollView(this); sv2.addView(list);
			card.addView(sv2, new LinearLayout.LayoutParams(-1, hkDp(280)));
			TextView newBtn = hkButton("تیکت جدید", true);
			TextView clsBtn = hkButton("بستن", false);
			// Each exit path passes after on: a new ticket, a chat and its back button all end up
			// calling after or returning here with it.
			newBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				try { d.dismiss(); } catch (Throwable ig) {}
				hkGuestNewTicket(after);
			}});
			// Closing the list is the point where after runs for a plain dismiss.
			clsBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				try { d.dismiss(); } catch (Throwable ig) {}
				if (after != null) after.run();
			}});
			card.addView(newBtn, hkLpM(-1, -2, 0, 10, 0, 0));
			card.addView(clsBtn, hkLpM(-1, -2, 0, 8, 0, 0));
			// The dialog is shown before the fetch starts, so the loading text is visible while
			// the request runs.
			d.show();
			// دریافت تیکت‌های مهمان با شناسهٔ پایدار
			String gid = "guest";
			try { gid = hkGuestId(); } catch (Throwable ig) {}
			// Tickets are fetched by guest id, the same one hkGuestId gives everywhere else, so
			// guest tickets follow the device.
			hkApi("tickets", new String[]{"guest_id", gid}, new HkCb() { public void done(boolean ok, JSONObject j, String err) {
				try { list.removeAllViews();
					if (!ok) { st.setText((err != null) ? err : "خطا در دریافت"); return; }
					JSONArray arr = (j != null) ? j.optJSONArray("tickets") : null;
					// The header count uses the server's "unread" field, while row highlighting
					// uses local read state, so the two can differ.
					final int unread = (j != null) ? j.optInt("unread", 0) : 0;
					if (arr == null || arr.length() == 0) { st.setText("هنوز تیکتی ندارید. «تیکت جدید» را بزنید."); return; }
					st.setText(unread > 0 ? (unread + " پاسخ جدید") : (arr.length() + " تیکت"));
					for (int i = 0; i < arr.length(); i++) {
						final JSONObject t = arr.optJSONObject(i); if (t == null) continue;
						// New rows get a dot prefix, accent text and an accent outline.
						boolean isNew = hkTicketIsUnread(t);
						String btxt = t.optString("subject", "بدون موضوع");
						if (isNew) btxt = "● " + btxt;
						TextView row = hkText("#" + t.optInt("id") + "  " + btxt + "  (" + t.optString("status") + ")", 14, isNew ? HK_A1 : HK_TEXT, false);
						row.setPadding(hkDp(12), hkDp(14), hkDp(12), hkDp(14));
						row.setBackground(isNew ? hkStroke(0x33FF5E3A, HK_A1, 12) : hkStroke(HK_CARD2, HK_LINE, 12));
						Typeface ftf = hkTf();
						if (ftf != null) row.setTypeface(ftf);
						row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
							try { d.dismiss(); } catch (Throwable ig) {}
							hkGuestChat(t, after);
						}});
						list.addView(row, hkLpM(-1, -2, 0, 0, 0, 8));
					}
				} catch (Throwable ue) { st.setText("خطا: " + ue.getMessage()); }
			}});
		} catch (Throwable e) { try { Toast.makeText(getApplicationContext(), "پشتیبانی: " + e.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable ig) {} }
	}
	// تیکت تازهٔ مهمان
	void hkGuestNewTicket(final Runnable after) {
		// A separate multi-line EditText is used for the message, because hkField builds
		// single-line inputs.
		if (isFinishing()) return;
		try {
			final LinearLayout card = hkCol();
			final Dialog d = hkMakeDialog(card);
			card.addView(hkText("تیکت جدید", 18, HK_TEXT, true));
			// Subject and contact are optional and sent trimmed, possibly empty.
			final LinearLayout subjF = hkField("موضوع (اختیاری)", "ic_file", InputType.TYPE_CLASS_TEXT);
			card.addView(subjF, hkLpM(-1, -2, 0, 12, 0, 0));
			final EditText msg = new EditText(this);
			msg.setHint("پیام شما (حداقل ۱۰ کاراکتر)");
			msg.setHintTextColor(0xFF5E5E6C); msg.setTextColor(HK_TEXT); msg.setTextSize(14.5f);
			msg.setMinLines(4); msg.setMaxLines(6); msg.setGravity(Gravity.TOP);
			msg.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			msg.setPadding(hkDp(14), hkDp(12), hkDp(14), hkDp(12));
			Typeface tf = hkTf(); if (tf != null) msg.setTypeface(tf);
			card.addView(msg, hkLpM(-1, -2, 0, 10, 0, 0));
			final LinearLayout contF = hkField("راه ارتباطی (نام، ایمیل، آیدی)", "ic_user", InputType.TYPE_CLASS_TEXT);
			card.addView(contF, hkLpM(-1, -2, 0, 10, 0, 0));
			final TextView sendB = hkButton("ارسال", true);
			TextView cancelB = hkButton("انصراف", false);
			sendB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				final String text = msg.getText().toString().trim();
				// Messages under 10 characters after trimming are rejected locally without a
				// request.
				if (text.length() < 10) { hkToast("متن پیام باید حداقل ۱۰ حرف باشد", false); return; }
				String gid = "guest";
				try { gid = hkGuestId(); } catch (Throwable ig) {}
				// The send button is disabled while waiting and reset in the callback whether or
				// not the call succeeded.
				hkLoading(sendB, true, "…");
				hkApi("ticket", new String[]{"subject", hkEt(subjF).getText().toString().trim(),
					"message", text, "contact", hkEt(contF).getText().toString().trim(), "guest_id", gid},
					new HkCb() {
						public void done(boolean ok, JSONObject j, String err) {
							hkLoading(sendB, false, "ارسال");
							if (ok) {
								try { d.dismiss(); } catch (Throwable ig) {}
								JSONObject t = (j != null) ? j.optJSONObject("ticket") : null;
								// On success, goes straight into the new ticket's chat if the
								// server returned it; otherwise it shows a toast and the list.
								if (t != null) hkGuestChat(t, after);
								else { hkToast("ارسال شد", true); hkTicketDialog(after); }
							} else hkToast((err != null) ? err : "خطا", false);
						}
					});
			}});
			cancelB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				try { d.dismiss(); } catch (Throwable ig) {}
				hkTicketDialog(after);
			}});
			LinearLayout row = hkRow();
			LinearLayout.LayoutParams p1 = hkLpM(0, -2, 0, 0, 6, 0); p1.weight = 1;
			LinearLayout.LayoutParams p2 = hkLpM(0, -2, 6, 0, 0, 0); p2.weight = 1;
			row.addView(cancelB, p2); row.addView(sendB, p1);
			card.addView(row, hkLpM(-1, -2, 0, 12, 0, 0));
			d.show();
		} catch (Throwable e) { try { Toast.makeText(getApplicationContext(), "تیکت: " + e.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable ig) {} }
	}
	// تیکتِ مهمان: چت دوطرفه + پاسخ/بازگشت
	void hkGuestChat(final JSONObject t, final Runnable after) {
		// Shows one ticket's messages and, unless it is closed, a reply box.
		if (isFinishing()) return;
		try {
			// A null ticket shows the list instead of an empty chat.
			if (t == null) { hkTicketDialog(after); return; }
			// باز کردن گفت‌وگو یعنی خوانده شد
			hkTicketMarkRead(t);
			LinearLayout card = hkCol();
			final Dialog d = hkMakeDialog(card);
			// tid is captured for replies; optInt gives 0 if the ticket has no id.
			final int tid = t.optInt("id");
			card.addView(hkText("#" + tid + "  " + t.optString("subject", ""), 16, HK_TEXT, true));
			final LinearLayout thread = hkCol();
			ScrollView sv = new ScrollView(this); sv.addView(thread);
			card.addView(sv, new LinearLayout.LayoutParams(-1, hkDp(260)));
			Typeface tf = hkTf();
			JSONArray ms = t.optJSONArray("msgs");
			if (ms != null) for (int i = 0; i < ms.length(); i++) {
				JSONObject m = ms.optJSONObject(i); if (m == null) continue;
				// Admin messages are aligned left with an accent bubble, the user's own right;
				// anything not marked "admin" counts as the user's.
				boolean adm = "admin".equals(m.optString("by"));
				LinearLayout bub = hkCol();
				TextView who = hkText(adm ? "پشتیبانی" : "شما", 11, HK_MUTED, false);
				if (tf != null) who.setTypeface(tf);
				bub.addView(who);
				TextView bt = hkText(m.optString("text"), 13.5f, HK_TEXT, false);
				bt.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
				if (tf != null) bt.setTypeface(tf);
				if (adm) { bt.setBackground(hkStroke(0x33FF5E3A, HK_A1, 14)); bt.setTextColor(0xFFFFCCBC); }
				else { bt.setBackground(hkRound(HK_CARD2, 14)); bt.setTextColor(HK_TEXT); }
				bub.addView(bt, hkLpM(-2, -2, 0, 3, 0, 0));
				// Gravity is set on each bubble's own layout params, so it moves inside the
				// vertical thread.
				LinearLayout.LayoutParams bp = hkLpM(-2, -2, 0, 0, 0, 10); bp.gravity = adm ? Gravity.LEFT : Gravity.RIGHT;
				thread.addView(bub, bp);
			}
			final EditText inp = new EditText(this);
			inp.setHint("پیام شما…"); inp.setHintTextColor(0xFF5E5E6C); inp.setTextColor(HK_TEXT);
			inp.setMinLines(2); inp.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			inp.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
			if (tf != null) inp.setTypeface(tf);
			// Closed tickets show no input and no send button, only "back".
			if (!"closed".equals(t.optString("status"))) card.addView(inp, hkLpM(-1, -2, 0, 8, 0, 0));
			LinearLayout row = hkRow();
			if (!"closed".equals(t.optString("status"))) {
				final TextView rb = hkButton("ارسال", true);
				rb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					final String text = inp.getText().toString().trim();
					if (text.length() == 0) { hkToast("پیام خالی است", false); return; }
					String gid = "guest";
					try { gid = hkGuestId(); } catch (Throwable ig) {}
					hkLoading(rb, true, "…");
					// Sends "close"=0 so a reply keeps the ticket open.
					hkApi("ticket_reply", new String[]{"id", String.valueOf(tid), "text", text, "close", "0", "guest_id", gid},
						new HkCb() { public void done(boolean ok, JSONObject j, String err) {
							hkLoading(rb, false, "ارسال");
							if (ok) {
								try { d.dismiss(); } catch (Throwable ig) {}
								JSONObject u = (j != null) ? j.optJSONObject("ticket") : null;
								// After a reply, the chat reopens with the server's updated
								// ticket, which marks it read again and shows the new message.
								if (u != null) hkGuestChat(u, after); else hkTicketDialog(after);
							} else hkToast((err != null) ? err : "خطا", false);
						}});
				}});
				LinearLayout.LayoutParams rp = hkLpM(0, -2, 0, 0, 6, 0); rp.weight = 1; row.addView(rb, rp);
			}
			TextView backB = hkButton("بازگشت", false);
			backB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable ig) {} hkTicketDialog(after); }});
			LinearLayout.LayoutParams bp2 = hkLpM(0, -2, 6, 0, 0, 0); bp2.weight = 1; row.addView(backB, bp2);
			card.addView(row, hkLpM(-1, -2, 0, 10, 0, 0));
			d.show();
		} catch (Throwable e) { try { Toast.makeText(getApplicationContext(), "چت: " + e.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable ig) {} }
	}
	/**
	 * Ticket form for a logged-in user: the token identifies the sender, so no guest_id is sent,
	 * and after runs only on success.
	 */
	void hkTicketFormLoggedIn(final Runnable after) {
		if (isFinishing()) return;
		try {
			LinearLayout card = hkCol();
			final Dialog d = hkMakeDialog(card);
			card.addView(hkText("ارسال تیکت", 18, HK_TEXT, true));
			final LinearLayout subjF = hkField("موضوع (اختیاری)", "ic_file", InputType.TYPE_CLASS_TEXT);
			card.addView(subjF, hkLpM(-1, -2, 0, 12, 0, 0));
			final EditText msg = new EditText(this);
			msg.setHint("پیام شما (حداقل ۱۰ کاراکتر)");
			msg.setHintTextColor(0xFF5E5E6C); msg.setTextColor(HK_TEXT); msg.setTextSize(14.5f);
			msg.setMinLines(4); msg.setMaxLines(6); msg.setGravity(Gravity.TOP);
			msg.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			msg.setPadding(hkDp(14), hkDp(12), hkDp(14), hkDp(12));
			Typeface tf = hkTf(); if (tf != null) msg.setTypeface(tf);
			card.addView(msg, hkLpM(-1, -2, 0, 10, 0, 0));
			final LinearLayout contF = hkField("راه ارتباطی (نام، ایمیل، آیدی)", "ic_user", InputType.TYPE_CLASS_TEXT);
			// The contact field is prefilled with the stored user name when one exists; the user
			// can edit it.
			try { String em = hkPrefs().getString("user", ""); if (em.length() == 0) em = hkUser(); if (em != null && em.length() > 0) hkEt(contF).setText(em); } catch (Throwable ig) {}
			card.addView(contF, hkLpM(-1, -2, 0, 10, 0, 0));
			final TextView sendB = hkButton("ارسال تیکت", true);
			TextView cancelB = hkButton("انصراف", false);
			sendB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				final String text = msg.getText().toString().trim();
				if (text.length() < 10) { hkToast("متن پیام باید حداقل ۱۰ حرف باشد", false); return; }
				hkLoading(sendB, true, "…");
				// Same 10-character minimum as the guest form, with the button disabled while the
				// request runs.
				hkApi("ticket", new String[]{"subject", hkEt(subjF).getText().toString().trim(),
					"message", text, "contact", hkEt(contF).getText().toString().trim()},
					new HkCb() {
						public void done(boolean ok, JSONObject j, String err) {
							hkLoading(sendB, false, "ارسال تیکت");
							if (ok) { try { d.dismiss(); } catch (Throwable ig) {} hkToast("تیکت ارسال شد", true); if (after != null) after.run(); }
							else hkToast((err != null) ? err : "خطا", false);
						}
					});
			}});
			cancelB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable ig) {} }});
			LinearLayout row = hkRow();
			LinearLayout.LayoutParams p1 = hkLpM(0, -2, 0, 0, 6, 0); p1.weight = 1;
			LinearLayout.LayoutParams p2 = hkLpM(0, -2, 6, 0, 0, 0); p2.weight = 1;
			row.addView(cancelB, p2); row.addView(sendB, p1);
			card.addView(row, hkLpM(-1, -2, 0, 12, 0, 0));
			d.show();
		} catch (Throwable e) { hkToast("خطا", false); }
	}

	// اعمال پاسخ سرور: تعمیر و آپدیت
	void hkHandleRemote(JSONObject j) {
		try {
			// Maintenance wins over updates: when present, only the maintenance dialog is shown,
			// and its one button closes every activity of the task.
			JSONObject mt = j.optJSONObject("maintenance");
			if (mt != null) {
				hkDialog("سرویس در حال تعمیر است",
					mt.optString("text", "کمی بعد دوباره امتحان کنید."),
					"خروج", null, false, new Runnable() { public void run() { finishAffinity(); } }, null);
				return;
			}
			JSONObject up = j.optJSONObject("update");
			// The update dialog appears only when the server's "code" is greater than the
			// installed version code; a missing code counts as 0 and never triggers it.
			if (up != null && up.optInt("code", 0) > hkAppVersionCode()) hkUpdateDialog(up);
		} catch (Throwable ignore) {}
	}

	/**
	 * A forced update has no "later" button, and the dialog reappears after the update button, so
	 * it cannot be dismissed for good.
	 */
	void hkUpdateDialog(final JSONObject up) {
		final boolean force = up.optBoolean("force", false);
		final String url = up.optString("url", "");
		// The update button opens the given URL in a viewer when the URL is non-empty, then
		// re-shows itself if the update is forced.
		hkDialog("نسخه‌ی جدید " + up.optString("name", ""),
			up.optString("note", "نسخه‌ی جدید برنامه آماده است."),
			"بروزرسانی", force ? null : "بعداً", false,
			new Runnable() { public void run() {
				try {
					if (url.length() > 0) startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
				} catch (Throwable e) {}
				// اجباری: پنجره دوباره بیاید تا بدون نصب بسته نشود
				if (force) hkUpdateDialog(up);
			}}, null);
	}

	// تصویر رنگی بدون فیلتر رنگ
	ImageView hkBadge(String name, float dp) {
		// Like hkIcon but without a colour filter, so multi-colour drawables keep their own
		// colours.
		ImageView iv = new ImageView(this);
		int res = getResources().getIdentifier(name, "drawable", getPackageName());
		if (res != 0) iv.setImageResource(res);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new LinearLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return iv;
	}

	// کره نورانی شعاعی (حس بوکه)
	View hkGlow(final int color, float dp) {
		// The radial gradient radius is half the view size, so the glow fades out right at the
		// view's edges.
		View v = new View(this);
		GradientDrawable g = new GradientDrawable();
		g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		g.setGradientRadius(hkDp(dp) / 2f);
		// The centre colour is the given RGB at alpha 0x55 and the edge is the same RGB fully
		// transparent, which gives a soft halo whatever the input alpha.
		g.setColors(new int[]{(color & 0x00FFFFFF) | 0x55000000, color & 0x00FFFFFF});
		v.setBackground(g);
		v.setLayoutParams(new FrameLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return v;
	}

	// سطح شیشه‌ای
	GradientDrawable hkGlass(float r) {
		// Top-to-bottom dark gradient with a 1 dp outline; the corner radius is in dp.
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[]{0xFF1E1E2A, 0xFF15151D});
		g.setCornerRadius(hkDp(r));
		g.setStroke(hkDp(1), 0xFF2E2E3C);
		return g;
	}

	// پس‌زمینهٔ صحنه: رنگ تیره + دو کرهٔ نورانی
	FrameLayout hkStage(ViewGroup content) {
		// Clears the container, paints HK_BG, and returns a FrameLayout sitting above two
		// decorative glows; callers add their content to the returned frame.
		content.removeAllViews();
		content.setBackgroundColor(HK_BG);
		FrameLayout fr = new FrameLayout(this);
		content.addView(fr, new LinearLayout.LayoutParams(-1, -1));
		View a = hkGlow(HK_A1, 360);
		FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(hkDp(360), hkDp(360), Gravity.TOP | Gravity.RIGHT);
		// Negative margins push each glow 120 dp past its corner, so only part of each circle is
		// visible.
		ap.setMargins(0, -hkDp(120), -hkDp(120), 0);
		fr.addView(a, ap);
		View b = hkGlow(0xFF6B2CFF, 320);
		FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(hkDp(320), hkDp(320), Gravity.BOTTOM | Gravity.LEFT);
		bp.setMargins(-hkDp(120), 0, 0, -hkDp(120));
		fr.addView(b, bp);
		return fr;
	}

	/**
	 * Returns a complete right-to-left HTML page for kinds 1 to 4, and any other value returns a
	 * blank skeleton page.
	 */
	String hkTemplate(int kind) {
		if (kind == 1) { // صفحهٔ ساده
			return "<!DOCTYPE html>\n"
				+ "<html lang=\"fa\" dir=\"rtl\">\n"
				+ "<head>\n"
				+ "<meta charset=\"utf-8\">\n"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
				+ "<title>صفحه من</title>\n"
				+ "<style>\n"
				+ "*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0d0d12;color:#fff;font-family:sans-serif;text-align:center}\n"
				+ "h1{font-size:34px;margin:0 0 8px;background:linear-gradient(90deg,#ff5e3a,#d6285a);-webkit-background-clip:text;color:transparent}p{color:#9a9aa8;margin:0}\n"
				+ "</style>\n"
				+ "</head>\n"
				+ "<body>\n"
				+ "<div>\n"
				+ "<h1>صفحه من</h1>\n"
				+ "<p>این صفحه روی سرور شما ساخته شده است.</p>\n"
				+ "</div>\n"
				+ "</body>\n"
				+ "</html>\n";
		}
		if (kind == 2) { // لندینگ
			return "<!DOCTYPE html>\n"
				+ "<html lang=\"fa\" dir=\"rtl\">\n"
				+ "<head>\n"
				+ "<meta charset=\"utf-8\">\n"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
				+ "<title>لندینگ</title>\n"
				+ "<style>\n"
				+ "*{box-sizing:border-box}body{margin:0;background:#0d0d12;color:#fff;font-family:sans-serif}\n"
				+ ".hero{padding:80px 20px;text-align:center;background:radial-gradient(circle at 50% 0,#3a1420,#0d0d12 70%)}.hero h1{font-size:38px;margin:0 0 12px}.hero p{color:#b0b0be;max-width:520px;margin:0 auto 24px;line-height:1.9}\n"
				+ ".btn{display:inline-block;padding:14px 32px;border-radius:14px;background:linear-gradient(135deg,#ff5e3a,#d6285a);color:#fff;text-decoration:none;font-weight:bold}\n"
				+ ".grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(220px,1fr));gap:14px;padding:20px;max-width:900px;margin:0 auto}.card{background:#16161d;border:1px solid #2a2a36;border-radius:20px;padding:22px}.card h3{margin:0 0 8px}.card p{margin:0;color:#9a9aa8;line-height:1.8}\n"
				+ "</style>\n"
				+ "</head>\n"
				+ "<body>\n"
				+ "<section class=\"hero\">\n"
				+ "<h1>محصول فوق‌العاده شما</h1>\n"
				+ "<p>توضیح کوتاه و جذاب درباره‌ی محصول یا خدمات شما در همین قسمت نوشته می‌شود.</p>\n"
				+ "<a class=\"btn\" href=\"#\">شروع کنید</a>\n"
				+ "</section>\n"
				+ "<section class=\"grid\">\n"
				+ "<div class=\"card\"><h3>سریع</h3><p>بدون پیچیدگی و در چند ثانیه آماده است.</p></div>\n"
				+ "<div class=\"card\"><h3>امن</h3><p>داده‌های شما محافظت می‌شود.</p></div>\n"
				+ "<div class=\"card\"><h3>انعطاف‌پذیر</h3><p>هر چیزی که بخواهید را اضافه کنید.</p></div>\n"
				+ "</section>\n"
				+ "</body>\n"
				+ "</html>\n";
		}
		if (kind == 3) { // لینک‌های من
			return "<!DOCTYPE html>\n"
				+ "<html lang=\"fa\" dir=\"rtl\">\n"
				+ "<head>\n"
				+ "<meta charset=\"utf-8\">\n"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
				+ "<title>لینک‌های من</title>\n"
				+ "<style>\n"
				+ "*{box-sizing:border-box}body{margin:0;min-height:100vh;background:linear-gradient(160deg,#1a0f1f,#0d0d12);color:#fff;font-family:sans-serif;display:flex;justify-content:center;padding:40px 16px}\n"
				+ ".wrap{width:100%;max-width:420px;text-align:center}.av{width:96px;height:96px;border-radius:50%;margin:0 auto 14px;background:linear-gradient(135deg,#ff5e3a,#d6285a);display:flex;align-items:center;justify-content:center;font-size:40px;font-weight:bold}\n"
				+ "h2{margin:0 0 4px}p{margin:0 0 26px;color:#9a9aa8}a{display:block;padding:15px;margin-bottom:12px;border-radius:16px;background:#1d1d27;border:1px solid #2e2e3c;color:#fff;text-decoration:none;font-weight:bold}\n"
				+ "</style>\n"
				+ "</head>\n"
				+ "<body>\n"
				+ "<div class=\"wrap\">\n"
				+ "<div class=\"av\">N</div>\n"
				+ "<h2>نام شما</h2>\n"
				+ "<p>توضیح کوتاه درباره‌ی شما</p>\n"
				+ "<a href=\"#\">وب‌سایت</a>\n"
				+ "<a href=\"#\">اینستاگرام</a>\n"
				+ "<a href=\"#\">تلگرام</a>\n"
				+ "</div>\n"
				+ "</body>\n"
				+ "</html>\n";
		}
		if (kind == 4) { // به‌زودی (در دست ساخت)
			return "<!DOCTYPE html>\n"
				+ "<html lang=\"fa\" dir=\"rtl\">\n"
				+ "<head>\n"
				+ "<meta charset=\"utf-8\">\n"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
				+ "<title>اطلاعیه</title>\n"
				+ "<style>\n"
				+ "*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0d0d12;color:#fff;font-family:sans-serif;padding:20px}\n"
				+ ".box{max-width:440px;text-align:center;background:#16161d;border:1px solid #2a2a36;border-radius:26px;padding:34px}.dot{width:14px;height:14px;border-radius:50%;background:#ffb020;margin:0 auto 18px;box-shadow:0 0 0 8px rgba(255,176,32,.18)}\n"
				+ "h1{margin:0 0 10px;font-size:24px}p{margin:0;color:#9a9aa8;line-height:1.9}\n"
				+ "</style>\n"
				+ "</head>\n"
				+ "<body>\n"
				+ "<div class=\"box\">\n"
				+ "<div class=\"dot\"></div>\n"
				+ "<h1>در حال بروزرسانی</h1>\n"
				+ "<p>به‌زودی با امکانات جدید برمی‌گردیم. از صبوری شما سپاسگزاریم.</p>\n"
				+ "</div>\n"
				+ "</body>\n"
				+ "</html>\n";
		}
		return "<!DOCTYPE html>\n<html lang=\"fa\" dir=\"rtl\">\n<head>\n<meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<title>صفحه</title>\n</head>\n<body>\n\n</body>\n</html>\n";
	}

	// پیش‌نمایش تمام‌صفحه: html → WebView ، بقیه → متن کد (JSON مرتب‌شده)
	void hkPreview(String kind, String content) {
		// Full-screen preview with its own close button, since the dialog cannot be cancelled with
		// back.
		if (isFinishing()) return;
		try {
			// Uses the platform full-screen black theme rather than hkMakeDialog, so the card
			// styling and width cap do not apply.
			final Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			d.setCancelable(false);
			LinearLayout root = hkCol();
			root.setBackgroundColor(HK_BG);
			root.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
			LinearLayout head = hkRow();
			head.setPadding(hkDp(14), hkDp(34), hkDp(14), hkDp(10));
			head.addView(hkIconBtn("ic_close", HK_TEXT, HK_CARD2, HK_LINE, 42,
				new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable ig) {} } }));
			TextView ttl = hkText("پیش‌نمایش", 17, HK_TEXT, true);
			ttl.setPadding(hkDp(12), 0, 0, 0);
			head.addView(ttl);
			root.addView(head, hkLp(-1, -2));
			// Only kind "html" is rendered; every other kind is shown as monospace, selectable
			// text.
			if ("html".equals(kind)) {
				WebView wv = new WebView(this);
				wv.setBackgroundColor(0xFFFFFFFF);
				// JavaScript is on so previewed pages behave as they would live, while file access
				// is off. A null base URL loads the markup with no origin to resolve relative
				// links against.
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setAllowFileAccess(false);
				wv.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
				root.addView(wv, new LinearLayout.LayoutParams(-1, 0, 1));
			} else {
				String txt = content;
				try {
					String tr = txt.trim();
					// Text starting with '{' or '[' is re-indented by two spaces and "\/" escapes
					// are turned back into '/'. If parsing fails, the raw content is shown as it
					// is.
					if (tr.startsWith("{")) txt = new JSONObject(tr).toString(2).replace("\\/", "/");
					else if (tr.startsWith("[")) txt = new JSONArray(tr).toString(2).replace("\\/", "/");
				} catch (Throwable e) {}
				ScrollView sw = new ScrollView(this);
				TextView code = new TextView(this);
				code.setText(txt);
				code.setTextSize(13);
				code.setTextColor(0xFFFFB74D);
				code.setTypeface(android.graphics.Typeface.MONOSPACE);
				code.setTextIsSelectable(true);
				code.setTextDirection(View.TEXT_DIRECTION_LTR);
				code.setGravity(Gravity.LEFT);
				code.setPadding(hkDp(16), hkDp(8), hkDp(16), hkDp(24));
				sw.addView(code);
				root.addView(sw, new LinearLayout.LayoutParams(-1, 0, 1));
			}
			d.setContentView(root);
			d.show();
		} catch (Throwable e) {}
	}

	// نمایش صفحهٔ خطا پس از کرش
	void hkCrash() {
		// Installs a process-wide handler that relaunches this activity with the stack trace after
		// any uncaught exception.
		try {
			// The system property marks the handler as installed, so repeated calls from other
			// screens in the same process do nothing.
			if (System.getProperty("na.crash.handler") != null) return;
			System.setProperty("na.crash.handler", "1");
			final android.content.Context ctx = getApplicationContext();
			final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread th, Throwable ex) {
					try {
						java.io.StringWriter sw = new java.io.StringWriter();
						ex.printStackTrace(new java.io.PrintWriter(sw));
						String trace = sw.toString();
						// The trace is cut to 8000 characters to keep the intent extra small.
						if (trace.length() > 8000) trace = trace.substring(0, 8000);
						Intent it = new Intent(ctx, CrashActivity.class);
						it.putExtra("error", trace);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						// FLAG_ONE_SHOT with the fixed request code 7711 means the relaunch can
						// fire at most once per scheduled alarm.
						PendingIntent pi = PendingIntent.getActivity(ctx, 7711, it,
							PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
						AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
						// The activity is started by an alarm 600 ms later, because the process is
						// killed right after; the alarm survives the process.
						am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600, pi);
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(2);
					} catch (Throwable ign) {
						// If building or scheduling the relaunch throws, the exception goes to the
						// previously installed handler instead of being lost.
						if (prev != null) prev.uncaughtException(th, ex);
					}
				}
			});
		} catch (Throwable ign) {}
	}

	public void _page() {
	}

	@Override
	public void onBackPressed() {
		// Back leaves the app entirely instead of returning to a screen that may be in a broken
		// state.
		finishAffinity();
	}

	// صفحهٔ خطا: متن خطا + تلاش مجدد / کپی / خروج
	public void _buildUi() {
		// Builds the screen in code from scratch; calling it again replaces the content rather
		// than adding to it.
		linear1.removeAllViews();
		linear1.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
		linear1.setBackgroundColor(HK_BG);
		linear1.setOrientation(LinearLayout.VERTICAL);
		linear1.setPadding(hkDp(20), hkDp(36), hkDp(20), hkDp(16));
		// Shows "Unknown error" when the activity is opened without an "error" extra, for example
		// from somewhere other than hkCrash's relaunch.
		final String err = (getIntent() != null && getIntent().getStringExtra("error") != null)
			? getIntent().getStringExtra("error") : "Unknown error";
		ImageView ic = hkIcon("ic_warning", HK_WARN, 56);
		linear1.addView(ic, hkLpM(hkDp(56), hkDp(56), 0, 0, 0, 0));
		((LinearLayout.LayoutParams) ic.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
		TextView ttl = hkText("مشکلی در برنامه پیش آمد", 20, HK_TEXT, true);
		ttl.setGravity(Gravity.CENTER);
		linear1.addView(ttl, hkLpM(-1, -2, 0, 14, 0, 0));
		TextView sub = hkText("برای راه‌اندازی دوباره روی «تلاش مجدد» بزنید. اگر مشکل تکرار شد، کد خطای زیر را برای پشتیبانی بفرستید.",
			13, HK_MUTED, false);
		sub.setGravity(Gravity.CENTER);
		linear1.addView(sub, hkLpM(-1, -2, 0, 6, 0, 12));
		ScrollView sv = new ScrollView(this);
		sv.setBackground(hkRound(HK_CARD, 16));
		TextView code = new TextView(this);
		code.setText(err);
		code.setTextSize(11);
		code.setTextColor(0xFFFFB74D);
		code.setTypeface(Typeface.MONOSPACE);
		code.setTextIsSelectable(true);
		code.setTextDirection(View.TEXT_DIRECTION_LTR);
		code.setGravity(Gravity.LEFT);
		code.setPadding(hkDp(12), hkDp(12), hkDp(12), hkDp(12));
		sv.addView(code);
		// The trace panel gets weight 1 with height 0, so it takes all the height the fixed
		// elements leave and scrolls within it.
		linear1.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
		TextView retryB = hkButton("تلاش مجدد", true);
		// Retry starts MainActivity in a fresh task and closes every activity of this one; if
		// starting fails, the task is still closed.
		retryB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			try {
				Intent it = new Intent(CrashActivity.this, MainActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(it);
				finishAffinity();
			} catch (Throwable e) {
				finishAffinity();
			}
		}});
		linear1.addView(retryB, hkLpM(-1, -2, 0, 14, 0, 0));
		TextView copyB = hkButton("کپی کد خطا", false);
		// Copies the full trace text, including the "Unknown error" fallback.
		copyB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			hkCopy(err, "کپی شد");
		}});
		linear1.addView(copyB, hkLpM(-1, -2, 0, 10, 0, 0));
		TextView exitB = hkText("خروج", 14, HK_MUTED, true);
		exitB.setGravity(Gravity.CENTER);
		exitB.setPadding(0, hkDp(12), 0, hkDp(4));
		exitB.setClickable(true);
		exitB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			finishAffinity();
		}});
		linear1.addView(exitB, hkLp(-1, -2));
	}

	public void _playIntro() {
		// Only the first child, the warning icon, gets the entry animation; the rest appears
		// without one.
		hkIn(linear1.getChildAt(0), 0);
	}

}
