/*
 * Login screen activity that builds its whole interface in code, signs the user in against a
 * remote panel API, and hosts guest support tickets, notice and ad polling, and the view and
 * dialog helpers these share. A tap on the login button runs lgDoLogin. It reads the form rows and
 * calls hkApi, which posts form data on a worker thread and hands the parsed JSON back on the UI
 * thread through an HkCb. On success the token and user go into SharedPreferences and HomeActivity
 * replaces the task. Nearly all persistent state lives in the preferences returned by hkPrefs:
 * session, server, guest id, per-ticket read marks and shown-notice flags. Toasts and the busy
 * cover share one overlay FrameLayout. onCreate installs the crash handler before anything else,
 * and builds the UI before the intro animation that staggers its children.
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
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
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
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
	
	private LinearLayout linear1;
	
	/**
	 * Form views created in _buildUi and read by lgDoLogin and the editor action listener, so
	 * login can only run after _buildUi. lgUserF and lgPassF are rows from hkField, whose tag
	 * holds the EditText that hkEt returns.
	 */
	TextView lgBtn;
	LinearLayout lgCol;
	LinearLayout lgPassF;
	LinearLayout lgUserF;
	
	// ===== NA Server Panel =====
	final String HK_DEFAULT_BASE = "https://panel.example/servers/";
	
	final String HK_ADMIN_URL = "https://panel.example/servers/admin/";
	/**
	 * Theme palette as ARGB ints with a fully opaque 0xFF alpha byte, shared by every helper that
	 * builds backgrounds, borders and text colors.
	 */
	final int HK_BG     = 0xFF0D0D12;
	final int HK_CARD   = 0xFF16161D;
	final int HK_CARD2  = 0xFF1D1D27;
	final int HK_LINE   = 0xFF2A2A36;
	final int HK_TEXT   = 0xFFF4F4F8;
	final int HK_MUTED  = 0xFF8E8E9A;
	final int HK_A1     = 0xFFFF5E3A;     // سرخ
	final int HK_A2     = 0xFFD6285A;     // صورتی
	final int HK_OK     = 0xFF35D07F;
	final int HK_BAD    = 0xFFFF5468;
	final int HK_WARN   = 0xFFFFB020;
	
	/**
	 * Lazy font cache for hkTf. hkFontTried is set before the load is attempted, so a missing or
	 * broken font file is tried only once and null stays cached.
	 */
	Typeface hkFontCache;
	boolean hkFontTried = false;
	/**
	 * hkOverlay is the top layer holding in-app toasts and the busy cover. A non-null hkBusyView
	 * means the busy cover is showing. Both animators are kept so hkBusy(false) can cancel their
	 * infinite repeats.
	 */
	FrameLayout hkOverlay;
	View hkBusyView;
	ObjectAnimator hkBusyAnim, hkBusyAnimY;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.login);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	/**
	 * linear1 is the only view taken from XML; _buildUi clears it and uses it as the container for
	 * the whole screen, so this must run first.
	 */
	private void initialize(Bundle _savedInstanceState) {
		linear1 = findViewById(R.id.linear1);
	}
	
	/**
	 * The order matters. The crash handler is installed first so failures in later steps reach it.
	 * _playIntro animates the children of lgCol, which exist only after _buildUi.
	 */
	private void initializeLogic() {
		hkCrash();
		hkSystemBars();
		_buildUi();
		_playIntro();
	}
	
	public void _kit() {}
	
	/**
	 * Result callback that hkApi always invokes on the UI thread. j is null when the request
	 * failed or the body was not JSON. msg carries the server "message" or a local error text.
	 */
	interface HkCb { void done(boolean ok, JSONObject j, String msg); }
	
	/**
	 * Receives the field texts of hkForm in the same order as the labels passed to it.
	 */
	interface HkVals { void run(String[] vals); }
	
	/**
	 * Converts dp to pixels, rounding half up. For example, 14 dp at density 2.75 gives 38.5 + 0.5
	 * = 39 px.
	 */
	int hkDp(float d) { return (int) (d * getResources().getDisplayMetrics().density + 0.5f); }
	
	/**
	 * Returns the app's preference file, first migrating an older one. Migration runs only while
	 * the new file has neither "token" nor "user". It copies four keys, then clears the old file.
	 * Because the copy writes both keys even when empty, later calls skip migration. Any exception
	 * is swallowed and the new preferences are still returned. This runs on every preference read
	 * in the class.
	 */
	SharedPreferences hkPrefs() {
		SharedPreferences np = getSharedPreferences("na_prefs", MODE_PRIVATE);
		try {
			if (!np.contains("token") && !np.contains("user")) {
				SharedPreferences op = getSharedPreferences("hell_prefs", MODE_PRIVATE);
				if (op.contains("token") || op.contains("user")) {
					np.edit().putString("token", op.getString("token", ""))
					         .putString("user", op.getString("user", ""))
					         .putString("pass", op.getString("pass", ""))
					         .putString("session_ip", op.getString("session_ip", "")).commit();
					op.edit().clear().commit();
				}
			}
		} catch (Throwable __e) {}
		return np;
	}
	/**
	 * A stored server shorter than 8 characters, including the empty default, selects the built-in
	 * base. Otherwise trailing slashes are collapsed to exactly one: "host/path//" becomes
	 * "host/path/". hkApi appends "api/<endpoint>.php" to this.
	 */
	String hkBase() { String s = hkPrefs().getString("server", ""); return s.length() < 8 ? HK_DEFAULT_BASE : s.replaceAll("/+$", "") + "/"; }
	String hkToken() { return hkPrefs().getString("token", ""); }
	String hkUser() { return hkPrefs().getString("user", ""); }
	
	// شناسهٔ مهمان پایدار/یکتای هر دستگاه — روی ANDROID_ID هش میشه تا حتی
	// بعد از پاک شدن دادهٔ برنامه هم همون بماند و به تیکت‌های قبلی وصل بشه.
	// یک UUID تصادفی هم داریم که روی دیسک سیو میشه—فقط برای زمانی که ANDROID_ID معتبر نباشه.
	String hkDeviceGuestId() {
		try {
			String aid = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// A null id, an id shorter than 8 characters, or the one listed constant yields "",
			// which makes hkGuestId fall back to a stored random id.
			if (aid == null || aid.length() < 8 || "9774d56d682e549c".equals(aid)) return "";
			// Hashes the prefixed ANDROID_ID with SHA-256 and keeps the first 16 bytes as
			// lowercase hex after a "d". The result is always 33 characters, while the random
			// fallback is 32 hex characters with no prefix.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] b = md.digest(("na-server:" + aid).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			sb.append("d");
			for (int i = 0; i < 16; i++) sb.append(String.format(Locale.US, "%02x", b[i] & 0xff));
			return sb.toString();
		} catch (Throwable t) { return ""; }
	}
	/**
	 * Resolves the guest id used for support tickets. The device-derived id comes first. Otherwise
	 * the stored "guest_id" is used, and one is generated and committed when the stored value is
	 * shorter than 8 characters, which includes the empty default. The generated value is a random
	 * UUID with its hyphens removed.
	 */
	String hkGuestId() {
		String dg = hkDeviceGuestId();
		if (dg.length() > 0) return dg;
		String gid = hkPrefs().getString("guest_id", "");
		if (gid.length() < 8) {
			gid = UUID.randomUUID().toString().replace("-", "");
			if (gid.length() > 32) gid = gid.substring(0, 32);
			hkPrefs().edit().putString("guest_id", gid).commit();
		}
		return gid;
	}
	/**
	 * Fetches this guest's tickets and shows the summed unread count from hkCountUnreadTickets on
	 * the badge. Counts above 9 read "9+", so 12 shows "9+". A failed request counts as 0 and
	 * hides the badge.
	 */
	void hkRefreshChatBadge(final TextView badge) {
		if (badge == null) return;
		try {
			hkApi("tickets", new String[]{"guest_id", hkGuestId()}, new HkCb() { public void done(boolean ok, JSONObject j, String msg) {
				try {
					int unread = 0;
					if (ok) {
						JSONArray arr = j != null ? j.optJSONArray("tickets") : null;
						unread = hkCountUnreadTickets(arr);
					}
					if (unread > 0) { badge.setText(unread > 9 ? "9+" : String.valueOf(unread)); badge.setVisibility(View.VISIBLE); }
					else { badge.setVisibility(View.GONE); }
				} catch (Throwable __e) {}
			}});
		} catch (Throwable __e) {}
	}
	
	// آیا یک تیکت پاسخ ادمینی خوانده‌نشده/تازه دارد؟ مبنا = زمان تازه‌ترین پاسخ ادمین
	// در مقابل آخرین خوانده‌شدن همان تیکت (که در گفتگو علامت می‌خوره).
	boolean hkTicketIsUnread(JSONObject tk) {
		// Decides the highlight for a ticket row in hkTicketDialog from the local marks written by
		// hkTicketMarkRead. lastSeen defaults to 0 and lastN to -1, meaning never opened.
		if (tk == null) return false;
		int id = tk.optInt("id");
		long lastSeen = hkPrefs().getLong("tseen_" + id, 0);
		int lastN = hkPrefs().getInt("tseen_n_" + id, -1);
		// تعداد واقعی پیام‌های ادمین + تازه‌ترین زمانشون مستقیم از msgs خود تیکت
		JSONArray msgs = tk.optJSONArray("msgs");
		int adminCount = 0;
		long newest = 0;
		if (msgs != null) {
			for (int i = 0; i < msgs.length(); i++) {
				JSONObject m = msgs.optJSONObject(i);
				if (m != null && "admin".equals(m.optString("by"))) {
					adminCount++;
					long mt = m.optLong("time");
					if (mt > newest) newest = mt;
				}
			}
		}
		// A ticket without any admin message is never shown as new.
		if (adminCount == 0) return false;
		// اگر هرگز باز/خوانده نشده، شماره‌ای نداریم مقایسه کنیم → «جدید» شمرده می‌شود.
		if (lastN < 0 || adminCount > lastN || newest > lastSeen) {
			// Even when the admin count grew, the ticket is new only if the newest admin time is
			// nonzero and later than the stored mark. With lastN=2, lastSeen=1000 and three admin
			// messages whose newest is 900, the count grew but 900 < 1000, so the result is false.
			return newest != 0 && newest > lastSeen;
		}
		return false;
	}

	
	/**
	 * Refreshes the badge now, then re-arms itself every 6000 ms on the main looper. The chain
	 * stops once the activity is finishing, because the posted runnable checks isFinishing before
	 * recursing.
	 */
	void hkStartTicketBadgePoll(final TextView badge) {
		if (badge == null) return;
		try {
			hkRefreshChatBadge(badge);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
				try { if (!isFinishing()) { hkRefreshChatBadge(badge); hkStartTicketBadgePoll(badge); } } catch (Throwable __e) {}
			}}, 6000);
		} catch (Throwable __e) {}
	}
	
	// علامت‌گذاری «خوانده شده» با بزرگ‌ترین زمان بین «الان» و تازه‌ترین پاسخ ادمین
	// و ذخیرهٔ تعداد پاسخ‌های ادمین همان تیکت.
	void hkTicketMarkRead(JSONObject tk) {
		// Records that a ticket was opened by storing its admin reply count and a seen time under
		// keys derived from the ticket id. hkTicketIsUnread and hkTicketNewMsgs compare against
		// these.
		if (tk == null) return;
		try {
			int id = tk.optInt("id");
			// Tickets without a positive id are not recorded, so they keep the never-opened
			// defaults.
			if (id <= 0) return;
			JSONArray msgs = tk.optJSONArray("msgs");
			int adminCount = 0;
			long newest = 0;
			if (msgs != null) {
				for (int i = 0; i < msgs.length(); i++) {
					JSONObject m = msgs.optJSONObject(i);
					if (m != null && "admin".equals(m.optString("by"))) {
						adminCount++;
						long mt = m.optLong("time");
						if (mt > newest) newest = mt;
					}
				}
			}
			// Times are Unix seconds. The mark is the later of the newest admin reply and now. For
			// example, newest=5000 and now=4000 store 5000, and a ticket with no admin replies
			// stores now.
			long now = System.currentTimeMillis() / 1000;
			long seen = newest > 0 ? newest : now;
			if (seen < now) seen = now;
			// Both marks go into one synchronous commit, so a badge poll running right after this
			// sees them together.
			SharedPreferences.Editor ed = hkPrefs().edit();
			ed.putLong("tseen_" + id, seen);
			ed.putInt("tseen_n_" + id, adminCount);
			ed.commit();
		} catch (Throwable __e) {}
	}
	
	// مستقیم از msgs خودِ تیکت: پاسخ‌هایی که هنوز باز نکرده‌ایم
	int hkTicketNewMsgs(JSONObject tk) {
		// Counts admin messages newer than the stored mark, but returns 0 when the ticket was
		// opened before and its admin count has not grown. A never-opened ticket (lastN=-1) with
		// three admin messages at positive times gives 3. A ticket marked with lastN=3 that still
		// has 3 admin messages gives 0.
		if (tk == null) return 0;
		int id = tk.optInt("id");
		long lastSeen = hkPrefs().getLong("tseen_" + id, 0);
		int lastN = hkPrefs().getInt("tseen_n_" + id, -1);
		JSONArray msgs = tk.optJSONArray("msgs");
		int adminCount = 0, fresh = 0;
		if (msgs != null) {
			for (int i = 0; i < msgs.length(); i++) {
				JSONObject m = msgs.optJSONObject(i);
				if (m != null && "admin".equals(m.optString("by"))) {
					adminCount++;
					if (m.optLong("time") > lastSeen) fresh++;
				}
			}
		}
		if (lastN >= 0 && adminCount <= lastN) return 0;
		return fresh;
	}
	
	// مجموع پاسخ‌های خوانده‌نشده‌ی کل تیکت‌ها
	int hkCountUnreadTickets(JSONArray arr) {
		// A null array gives 0. Null entries add 0 because hkTicketNewMsgs returns 0 for null.
		if (arr == null) return 0;
		int n = 0;
		for (int i = 0; i < arr.length(); i++) { n += hkTicketNewMsgs(arr.optJSONObject(i)); }
		return n;
	}
	
	// ===== نوتیفکیشن: اعلان وضعیت بار + پاپ‌آپ =====
	void hkRequestNotifyPermission() {
		try {
			// POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
			// the request entirely.
			if (Build.VERSION.SDK_INT >= 33) {
				if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 9911);
				}
			}
		} catch (Throwable __e) {}
	}

	/**
	 * Plain notice with no link action and no banner image.
	 */
	void hkShowNotify(String title, String text) { hkShowNotifyEx(title, text, "", ""); }

	/**
	 * Added to the clock when forming a notice id, so two notices posted in the same millisecond
	 * still get different ids.
	 */
	static int hkNidSeq; // keeps ids of notices shown in the same millisecond apart
	void hkShowNotifyEx(final String title0, final String text0, final String link0, final String img0) {
		try {
			// A null or empty title becomes a fixed app title. Null text, link and image become
			// "", and link and image are trimmed, so the later length checks decide whether those
			// features are used.
			final String title = (title0 == null || title0.length() <= 0) ? "NA Server" : title0;
			final String text  = (text0 == null) ? "" : text0;
			final String link  = (link0 == null) ? "" : link0.trim();
			final String img   = (img0 == null) ? "" : img0.trim();
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (nm == null) return;
			// کانال اعلان (اندروید ۸+): صدا + لرزش + لایت
			if (Build.VERSION.SDK_INT >= 26) {
				// On API 26+ the channel is registered on every call. Registering an existing
				// channel id again is accepted by the platform, so repeat calls are harmless here.
				NotificationChannel ch = new NotificationChannel("na_server_alerts", "اعلان NA Server", NotificationManager.IMPORTANCE_HIGH);
				ch.enableVibration(true);
				ch.enableLights(true);
				try {
					ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
						new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
				} catch (Throwable __e) {}
				nm.createNotificationChannel(ch);
			}
			// ساخت نوتیف
			Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
				? new Notification.Builder(LoginActivity.this, "na_server_alerts")
				: new Notification.Builder(LoginActivity.this);
			if (Build.VERSION.SDK_INT < 26) { b.setPriority(Notification.PRIORITY_HIGH); }
			// Icon fallback: a drawable named "ic_notify" if it exists, else the app's launcher
			// icon, else a system info icon, so setSmallIcon never gets 0.
			int icon = getResources().getIdentifier("ic_notify", "drawable", getPackageName());
			if (icon == 0) icon = getApplicationInfo().icon;
			if (icon == 0) icon = android.R.drawable.ic_dialog_info;
			b.setSmallIcon(icon);
			b.setContentTitle(title);
			b.setContentText(text);
			b.setAutoCancel(true);
			b.setDefaults(Notification.DEFAULT_ALL);
			try { b.setSound(Settings.System.DEFAULT_NOTIFICATION_URI); } catch (Throwable __e) {}
			// لینک: با لمس نوتیف یا دکمهٔ اکشن باز می‌شود
			if (link.length() > 0) {
				try {
					Intent li = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// FLAG_IMMUTABLE is only defined from API 23.
					int flags = (Build.VERSION.SDK_INT >= 23) ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;
					// The request code comes from the low 16 bits of the clock, so links from
					// different notices usually get separate PendingIntents instead of
					// FLAG_UPDATE_CURRENT overwriting an earlier notice's link.
					PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), (int)(System.currentTimeMillis() & 0xFFFF), li, flags);
					b.setContentIntent(pi);
					if (Build.VERSION.SDK_INT >= 20) {
						b.addAction(icon, "باز کردن لینک", pi);
					}
				} catch (Throwable __e) {}
			}
			// The id is masked to 20 bits, so it ranges from 0 to 1048575. Posting again with an
			// equal id replaces that notice.
			final int nid = (int) ((System.currentTimeMillis() + hkNidSeq++) & 0xFFFFF);
			// عکس بنر: اگر آدرس عکسی هست، لود و روی نوتیف بزرگ نشون بده
			if (img.length() > 0) {
				final String fimg = img;
				final Notification.Builder fb = b;
				final String fx = text;
				// The banner is downloaded on a new thread with 4-second timeouts. The builder
				// captured above is finished later on the UI thread, so the notice appears only
				// after the download succeeds or fails.
				new Thread(new Runnable() { public void run() {
					Bitmap bmp = null;
					try {
						HttpURLConnection cn = (HttpURLConnection) new URL(fimg).openConnection();
						cn.setConnectTimeout(4000); cn.setReadTimeout(4000);
						cn.connect();
						InputStream is = cn.getInputStream();
						bmp = BitmapFactory.decodeStream(is);
						is.close();
					} catch (Throwable __e) {}
					final Bitmap fbmp = bmp;
					runOnUiThread(new Runnable() { public void run() {
						try {
							if (fbmp != null) {
								fb.setLargeIcon(fbmp);
								if (Build.VERSION.SDK_INT >= 16) {
									// Shows the picture in the expanded view. Passing a null large
									// icon hides the small thumbnail while expanded.
									fb.setStyle(new Notification.BigPictureStyle().bigPicture(fbmp).setSummaryText(fx).bigLargeIcon((Bitmap) null));
								}
							} else if (Build.VERSION.SDK_INT >= 16) {
								// A failed download falls back to expandable text, so the notice
								// is still posted without the image.
								fb.setStyle(new Notification.BigTextStyle().bigText(fx));
							}
							nm.notify(nid, fb.build());
						} catch (Throwable __e) {
							// If styling or building throws, the notice is built and posted again
							// once, still with the same id.
							try { nm.notify(nid, fb.build()); } catch (Throwable ___x) {}
						}
					}});
				}}).start();
			} else {
				if (Build.VERSION.SDK_INT >= 16) {
					b.setStyle(new Notification.BigTextStyle().bigText(text));
				}
				nm.notify(nid, b.build());
			}
		} catch (Throwable __e) {}
	}

	// واکشی نوتیف‌های خوانده‌نشده از سرور و نمایش به‌صورت پاپ‌آپ
	void hkCheckNotifications() {
		// Pulls server notices and shows each one once. Nothing is fetched without a saved token.
		try {
			hkRequestNotifyPermission();
			if (hkToken() == null || hkToken().length() == 0) return;
			hkApi("notifications", new String[]{}, new HkCb() { public void done(boolean ok, JSONObject j, String msg) {
				try {
					if (!ok || j == null) return;
					JSONArray arr = j.optJSONArray("notifications");
					if (arr == null || arr.length() == 0) return;
					for (int i = 0; i < arr.length(); i++) {
						JSONObject n = arr.optJSONObject(i);
						if (n == null) continue;
						if (n.optBoolean("read", false)) continue;
						final int nid = n.optInt("id");
						String shownKey = "nshown_" + nid;
						// The "nshown_<id>" flag is committed before the notice is shown, so each
						// id pops up at most once per install even if the later read call fails or
						// the server keeps returning it as unread.
						if (hkPrefs().getBoolean(shownKey, false)) continue;   // قبلاً نمایش داده شده
						String title = n.optString("title", "اعلان");
						String text  = n.optString("text", "");
						String link  = n.optString("link", "");
						String img   = n.optString("image", "");
						hkPrefs().edit().putBoolean(shownKey, true).commit();
						hkShowNotifyEx(title, text, link, img);
						// علامت‌گذاری خوانده شده
						try { hkApi("notification_read", new String[]{"id", String.valueOf(nid)}, null); } catch (Throwable e) {}
					}
				} catch (Throwable __e) {}
			}});
		} catch (Throwable __e) {}
	}
	
	// ===== تبلیغ: واکشی از سرور و نمایش نوتیف با لینک + بنر =====
	void hkCheckAds() {
		// Uses "ads_after" as a high-water mark sent to the server. Only ids above it are handled,
		// each is shown once thanks to an "adshown_<id>" flag, and the mark then moves to the
		// largest id seen. With after 5 and ids 6, 9, 4: 6 and 9 are shown, 4 is skipped, and 9 is
		// stored.
		try {
			final int afterId = hkPrefs().getInt("ads_after", 0);
			hkApi("ads", new String[]{"after_id", String.valueOf(afterId)}, new HkCb() { public void done(boolean ok, JSONObject j, String msg) {
				if (!ok || j == null) return;
				try {
					JSONArray arr = j.optJSONArray("ads");
					if (arr == null) return;
					int maxSeen = afterId;
					for (int i = 0; i < arr.length(); i++) {
						JSONObject a = arr.optJSONObject(i);
						if (a == null) continue;
						int aid = a.optInt("id", 0);
						if (aid > afterId) {
							// The mark advances before the shown-flag check, so ids already shown
							// still raise it.
							if (aid > maxSeen) maxSeen = aid;
							String key = "adshown_" + aid;
							if (hkPrefs().getBoolean(key, false)) continue;
							hkPrefs().edit().putBoolean(key, true).commit();
							hkShowNotifyEx(a.optString("title", "تبلیغ"), a.optString("text", ""), a.optString("link", ""), a.optString("image", ""));
						}
					}
					if (maxSeen > afterId) hkPrefs().edit().putInt("ads_after", maxSeen).commit();
				} catch (Throwable __e) {}
			}});
		} catch (Throwable __e) {}
	}

	// درخواست معافیت برنامه از بهینه‌سازی باتری
	void hkRequestBatteryUnrestricted() {
		// From API 23, opens the system prompt to exempt this package from battery optimization,
		// unless it is already exempt.
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				String pkg = getPackageName();
				if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg)) {
					Intent ii = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					ii.setData(Uri.parse("package:" + pkg));
					startActivity(ii);
				}
			}
		} catch (Throwable __e) {}
	}
	
	/**
	 * Starts AdsBgService now, using startForegroundService on API 26+, then sets an alarm to
	 * start it again 120000 ms (two minutes) later.
	 */
	void hkScheduleAdAlarms() {
		// سرویس foreground
		try {
			Intent svc = new Intent(getApplicationContext(), AdsBgService.class);
			if (Build.VERSION.SDK_INT >= 26) getApplicationContext().startForegroundService(svc);
			else getApplicationContext().startService(svc);
		} catch (Throwable __e) {}
		// آلارم AlarmManager برای اجرای دوبارهٔ سرویس دو دقیقه بعد
		AlarmManager am;
		PendingIntent pi;
		long trigger;
		try {
			am = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (am == null) return;
			Intent ai = new Intent(getApplicationContext(), AdsBgService.class);
			int flags = (Build.VERSION.SDK_INT >= 23) ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;
			// A fixed request code with FLAG_UPDATE_CURRENT makes later calls reuse the same
			// PendingIntent, so the new trigger time replaces the earlier alarm instead of adding
			// another.
			pi = PendingIntent.getService(getApplicationContext(), 44001, ai, flags);
			trigger = System.currentTimeMillis() + 120000;
		} catch (Throwable __e) {
			return;
		}
		try {
			if (Build.VERSION.SDK_INT >= 21) {
				am.setAlarmClock(new AlarmManager.AlarmClockInfo(trigger, pi), pi);
			} else if (Build.VERSION.SDK_INT >= 23) {
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
			} else {
				am.setExact(AlarmManager.RTC_WAKEUP, trigger, pi);
			}
		} catch (Throwable __e) {
			// If the exact alarm call throws, an inexact RTC_WAKEUP alarm with the same trigger
			// and intent is tried instead.
			try {
				am.set(AlarmManager.RTC_WAKEUP, trigger, pi);
			} catch (Throwable __x) {}
		}
	}

	// هم بار اول و هم دورهٔ زنده: وقتی شبکه هست نوتیف‌های جدید را از سرور می‌آورد و نمایش می‌دهد
	boolean hkPollSched = false;
	
	/**
	 * Polls notices and ads when a network is connected. When connectivity cannot be read at all,
	 * it assumes online and tries anyway.
	 */
	void hkNotifyPoll() {
		try {
			boolean online = false;
			try {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
				online = (ni != null && ni.isConnected());
			} catch (Throwable __ce) { online = true; }   // نمی‌شد وضعیت شبکه را دید → تست کن
			if (online) { hkCheckNotifications(); hkCheckAds(); }   // آفلاین → رد کن
		} catch (Throwable __e) {
			try { hkCheckNotifications(); hkCheckAds(); } catch (Throwable __e2) {}
		}
		// فقط یک زنجیرهٔ پالس هر ۵ ثانیه (بدون انباشت پست‌ها)
		if (!hkPollSched) {
			// The flag allows only one pending 5000 ms callback, so repeated calls do not stack
			// timers. The callback clears it before polling again, and it is reset if posting
			// throws.
			hkPollSched = true;
			try {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
					hkPollSched = false;
					try { if (!isFinishing()) hkNotifyPoll(); } catch (Throwable __e) {}
				}}, 5000);
			} catch (Throwable __e) { hkPollSched = false; }
		}
	}

	/**
	 * Saves a session without touching the stored password.
	 */
	void hkSaveSession(String token, String user) { hkSaveSession(token, user, null); }
	
	/**
	 * A null or empty password leaves any previously stored "pass" in place, while token and user
	 * are always overwritten.
	 */
	void hkSaveSession(String token, String user, String pass) {
		SharedPreferences.Editor ed = hkPrefs().edit().putString("token", token).putString("user", user);
		// فقط وقتی یک رمز واقعی به ما داده شده ذخیره کن؛ رمز خالی رمز قبلی را پاک نکند
		if (pass != null && pass.length() > 0) ed.putString("pass", pass);
		ed.commit();
	}
	
	/**
	 * Loads the bundled font once (see hkFontCache). Callers must handle a null return and fall
	 * back to the default typeface.
	 */
	Typeface hkTf() {
		if (!hkFontTried) { hkFontTried = true; try { hkFontCache = Typeface.createFromAsset(getAssets(), "fonts/vazir.ttf"); } catch (Throwable t) { hkFontCache = null; } }
		return hkFontCache;
	}
	
	/**
	 * Colors both system bars with the background and sets ADJUST_RESIZE, so the keyboard shrinks
	 * the window rather than covering the form. Failures, such as the color setters on very old
	 * API levels, are ignored.
	 */
	void hkSystemBars() {
		try {
			getWindow().setStatusBarColor(HK_BG);
			getWindow().setNavigationBarColor(HK_BG);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} catch (Throwable t) {}
	}
	
	/**
	 * With clear=true the target starts in a new task with the old task cleared, so Back cannot
	 * return to this screen; the register screen opens without clearing.
	 */
	void hkGo(Class<?> c, boolean clear) {
		Intent it = new Intent(this, c);
		if (clear) it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Rounded fill; the radius is in dp and converted with hkDp.
	 */
	GradientDrawable hkRound(int fill, float r) {
		GradientDrawable g = new GradientDrawable();
		g.setColor(fill); g.setCornerRadius(hkDp(r)); return g;
	}
	
	GradientDrawable hkStroke(int fill, int line, float r) {
		GradientDrawable g = hkRound(fill, r); g.setStroke(hkDp(1), line); return g;
	}
	
	/**
	 * Diagonal gradient from the first accent color to the second, used for primary buttons.
	 */
	GradientDrawable hkGrad(float r) {
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{HK_A1, HK_A2});
		g.setCornerRadius(hkDp(r)); return g;
	}
	
	LinearLayout hkCol() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
	
	LinearLayout hkRow() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
	
	LinearLayout.LayoutParams hkLp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }
	
	LinearLayout.LayoutParams hkLpM(int w, int h, float l, float t, float r, float b) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h); p.setMargins(hkDp(l), hkDp(t), hkDp(r), hkDp(b)); return p; }
	
	/**
	 * Applies the cached font when available. Without it, bold falls back to the default typeface
	 * with style 1, which is Typeface.BOLD.
	 */
	TextView hkText(String s, float sp, int color, boolean bold) {
		TextView t = new TextView(this);
		t.setText(s); t.setTextSize(sp); t.setTextColor(color);
		Typeface tf = hkTf();
		if (tf != null) t.setTypeface(tf, bold ? Typeface.BOLD : Typeface.NORMAL);
		else if (bold) t.setTypeface(null, 1);
		return t;
	}
	
	/**
	 * Looks up a drawable by name. When none exists the view stays empty but still gets its tint
	 * and dp size, so layouts keep their spacing.
	 */
	ImageView hkIcon(String name, int tint, float dp) {
		ImageView im = new ImageView(this);
		int id = getResources().getIdentifier(name, "drawable", getPackageName());
		if (id != 0) im.setImageResource(id);
		im.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		im.setScaleType(ImageView.ScaleType.FIT_CENTER);
		im.setLayoutParams(new LinearLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return im;
	}
	
	/**
	 * Scales the view to 95% on press and back on release or cancel. Returning false leaves the
	 * event unconsumed, so the view's click listener still fires.
	 */
	void hkPress(final View v) {
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent e) {
				if (e.getActionMasked() == MotionEvent.ACTION_DOWN) view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90).start();
				else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) view.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
				return false;
			}});
	}
	
	/**
	 * Square button of sizeDp whose icon is half that size, so 42 dp gives a 21 dp centered icon.
	 * A line color of 0 means no border.
	 */
	FrameLayout hkIconBtn(String icon, int tint, int fill, int line, float sizeDp, View.OnClickListener cl) {
		FrameLayout b = new FrameLayout(this);
		b.setBackground(line != 0 ? hkStroke(fill, line, 14) : hkRound(fill, 14));
		b.addView(hkIcon(icon, tint, sizeDp * 0.5f), new FrameLayout.LayoutParams(hkDp(sizeDp * 0.5f), hkDp(sizeDp * 0.5f), Gravity.CENTER));
		b.setClickable(true); b.setOnClickListener(cl); hkPress(b);
		b.setLayoutParams(new LinearLayout.LayoutParams(hkDp(sizeDp), hkDp(sizeDp)));
		return b;
	}
	
	/**
	 * Primary buttons get the accent gradient; the others get a bordered dark fill.
	 */
	TextView hkButton(String s, boolean primary) {
		TextView b = hkText(s, 15, 0xFFFFFFFF, true);
		b.setGravity(Gravity.CENTER); b.setPadding(hkDp(18), hkDp(14), hkDp(18), hkDp(14));
		b.setBackground(primary ? hkGrad(14) : hkStroke(HK_CARD2, HK_LINE, 14));
		b.setClickable(true); hkPress(b); return b;
	}
	
	/**
	 * Disables and dims the button while on. The label is replaced by `normal` in both states, so
	 * callers pass a placeholder when turning it on and the real label when turning it off.
	 */
	void hkLoading(TextView btn, boolean on, String normal) { btn.setEnabled(!on); btn.setAlpha(on ? 0.65f : 1f); btn.setText(normal); }
	
	// فیلد ورودی با Tag EditText + آیکن در ابتدای ردیف
	LinearLayout hkField(String hint, String icon, int inputType) {
		// Builds an icon plus EditText row. The EditText is stored as the row's tag, which hkEt
		// and hkAddEye depend on. Focus swaps the border to the accent color and back.
		final LinearLayout row = hkRow();
		row.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
		row.setPadding(hkDp(14), 0, hkDp(8), 0);
		row.addView(hkIcon(icon, HK_MUTED, 20));
		EditText et = new EditText(this);
		et.setSingleLine(true); et.setInputType(inputType); et.setHint(hint);
		et.setHintTextColor(0xFF5E5E6C); et.setTextColor(HK_TEXT); et.setTextSize(15);
		et.setBackground(null); et.setPadding(hkDp(10), hkDp(14), hkDp(10), hkDp(14));
		Typeface tf = hkTf(); if (tf != null) et.setTypeface(tf);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		row.addView(et, p);
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean f) { row.setBackground(f ? hkStroke(HK_CARD2, HK_A1, 14) : hkStroke(HK_CARD2, HK_LINE, 14)); } });
		row.setTag(et);
		return row;
	}
	
	/**
	 * Works only for rows built by hkField; any other view's tag fails the cast.
	 */
	EditText hkEt(View row) { return (EditText) row.getTag(); }
	
	// دکمهٔ چشم نمایش/پنهان رمز
	void hkAddEye(final LinearLayout row) {
		// Appends a show/hide toggle to a password row. The one-element array is a mutable flag
		// captured by the listener and starts hidden, to match the password input type. The cursor
		// is moved to the end because switching the transformation method resets the selection.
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
	
	/**
	 * Entry animation: the view starts transparent 22 dp lower and eases up into place over 420 ms
	 * after the given delay.
	 */
	void hkIn(View v, int delay) {
		v.setAlpha(0f); v.setTranslationY(hkDp(22));
		v.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(420).setInterpolator(new DecelerateInterpolator()).start();
	}
	
	/**
	 * Child i starts at firstDelay + i*step ms. With 40 and 70, the fourth child (index 3) starts
	 * at 250 ms.
	 */
	void hkStagger(ViewGroup root, int firstDelay, int step) {
		for (int i = 0; i < root.getChildCount(); i++) hkIn(root.getChildAt(i), firstDelay + i * step);
	}
	
	/**
	 * Horizontal shake with decaying offsets of 10, 8 and 4 dp, ending at 0, used to flag an
	 * invalid field or a failed login.
	 */
	void hkShake(View v) {
		ObjectAnimator a = ObjectAnimator.ofFloat(v, "translationX", 0, -hkDp(10), hkDp(10), -hkDp(8), hkDp(8), -hkDp(4), 0);
		a.setDuration(420); a.start();
	}
	
	// ===== فوق همه: overlay =====
	void hkEnsureOverlay() {
		// Rebuilds the overlay when it was never created or has been detached. The high elevation
		// draws it above the other children of the content view, so toasts and the busy cover sit
		// on top.
		if (hkOverlay != null && hkOverlay.getParent() != null) return;
		ViewGroup root = findViewById(android.R.id.content);
		hkOverlay = new FrameLayout(this);
		hkOverlay.setElevation(hkDp(60));
		root.addView(hkOverlay, new FrameLayout.LayoutParams(-1, -1));
	}
	
	/**
	 * In-app toast drawn on the overlay rather than a system Toast. The border is green for ok and
	 * red otherwise, and the width is capped at the screen minus 40 dp. It slides in, waits 2600
	 * ms, then fades out and removes itself. Toasts shown together share one position and overlap.
	 */
	void hkToast(String text, boolean ok) {
		try {
			hkEnsureOverlay();
			final TextView t = hkText(text, 13.5f, 0xFFFFFFFF, true);
			t.setPadding(hkDp(16), hkDp(11), hkDp(16), hkDp(11));
			t.setBackground(hkStroke(0xF21F1F2A, ok ? HK_OK : HK_BAD, 14));
			t.setGravity(Gravity.CENTER);
			int sw = getResources().getDisplayMetrics().widthPixels;
			t.setMaxWidth(sw - hkDp(40));
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			p.topMargin = hkDp(52);
			hkOverlay.addView(t, p);
			t.setAlpha(0f); t.setTranslationY(-hkDp(20));
			t.animate().alpha(1f).translationY(0f).setDuration(260).start();
			t.postDelayed(new Runnable() { public void run() {
				t.animate().alpha(0f).translationY(-hkDp(14)).setDuration(260).withEndAction(new Runnable() { public void run() { try { hkOverlay.removeView(t); } catch (Throwable e) {} } }).start();
			}}, 2600);
		} catch (Throwable th) {}
	}
	
	/**
	 * Shows or hides a full-screen dimmed cover with a pulsing logo box. Turning it on while
	 * already showing does nothing, so only one cover exists. Because the cover is clickable, it
	 * swallows touches meant for the views beneath it.
	 */
	void hkBusy(boolean on) {
		try {
			hkEnsureOverlay();
			if (on) {
				if (hkBusyView != null) return;
				FrameLayout ov = new FrameLayout(this);
				ov.setBackgroundColor(0xCC000000);
				ov.setClickable(true);
				LinearLayout box = new LinearLayout(this);
				box.setOrientation(LinearLayout.VERTICAL);
				box.setGravity(Gravity.CENTER);
				box.setBackground(hkRound(0xFF16161E, 18));
				box.setPadding(hkDp(22), hkDp(22), hkDp(22), hkDp(22));
				// تصویر لوگوی برنامه (آیکون لانچر) در مرکز پاپ‌آپ
				ImageView logo = new ImageView(this);
				try { int appIcon = getApplicationInfo().icon; if (appIcon != 0) logo.setImageResource(appIcon); } catch (Throwable te) {}
				logo.setScaleType(ImageView.ScaleType.FIT_XY);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(hkDp(56), hkDp(56));
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				box.addView(logo, lp);
				box.addView(hkText("لطفا صبر کنید…", 13, HK_MUTED, false), hkLpM(-2, -2, 0, 12, 0, 0));
				ov.addView(box, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
				// انیمیشن pulse وقتی انجام عملی میشه
				ObjectAnimator sx = ObjectAnimator.ofFloat(box, "scaleX", 0.92f, 1.05f);
				ObjectAnimator sy = ObjectAnimator.ofFloat(box, "scaleY", 0.92f, 1.05f);
				sx.setDuration(650); sy.setDuration(650);
				sx.setRepeatCount(ObjectAnimator.INFINITE); sy.setRepeatCount(ObjectAnimator.INFINITE);
				sx.setRepeatMode(ObjectAnimator.REVERSE); sy.setRepeatMode(ObjectAnimator.REVERSE);
				sx.start(); sy.start();
				hkBusyAnim = sx; hkBusyAnimY = sy;
				hkOverlay.addView(ov, new FrameLayout.LayoutParams(-1, -1));
				hkBusyView = ov;
			} else {
				// Hiding cancels both infinite animators before removing the view, and clears all
				// three fields so the next hkBusy(true) builds a fresh cover.
				if (hkBusyAnim != null) { try { hkBusyAnim.cancel(); } catch (Throwable te) {} hkBusyAnim = null; }
				if (hkBusyAnimY != null) { try { hkBusyAnimY.cancel(); } catch (Throwable te) {} hkBusyAnimY = null; }
				if (hkBusyView != null) { try { hkOverlay.removeView(hkBusyView); } catch (Throwable e) {} hkBusyView = null; }
			}
		} catch (Throwable th) {}
	}
	
	/**
	 * Shared dialog shell: untitled, not cancelable by Back or an outside tap, right-to-left, with
	 * the given root as content. The width is the smaller of 90% of the screen and 380 dp; on a
	 * 1080 px screen at density 3 that is min(972, 1140) = 972 px.
	 */
	Dialog hkMakeDialog(LinearLayout root) {
		Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setCancelable(false); d.setCanceledOnTouchOutside(false);
		root.setBackground(hkStroke(HK_CARD, HK_LINE, 24));
		root.setPadding(hkDp(22), hkDp(22), hkDp(22), hkDp(18));
		root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		d.setContentView(root);
		if (d.getWindow() != null) {
			d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			d.getWindow().setLayout((int) Math.min(getResources().getDisplayMetrics().widthPixels * 0.9f, hkDp(380)), -2);
			d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		return d;
	}
	
	// دیالوگ اعلان/تأیید عمومی
	void hkDialog(String title, String body, String okTxt, String cancelTxt, final boolean danger, final Runnable ok, final Runnable no) {
		// Message or confirm dialog. danger swaps the OK button's gradient for a red outline, and
		// a null cancelTxt leaves a single button. Each button dismisses the dialog before running
		// its runnable, and a null runnable just closes it.
		if (isFinishing()) return;
		try {
			LinearLayout root = hkCol();
			final Dialog d = hkMakeDialog(root);
			root.addView(hkText(title, 18, HK_TEXT, true));
			if (body != null && body.length() > 0) {
				TextView b = hkText(body, 13.5f, HK_MUTED, false);
				b.setLineSpacing(0f, 1.25f);
				root.addView(b, hkLpM(-1, -2, 0, 8, 0, 0));
			}
			LinearLayout row = hkRow();
			TextView bOk = hkButton(okTxt, !danger);
			if (danger) { bOk.setBackground(hkStroke(0x33FF5468, HK_BAD, 14)); bOk.setTextColor(HK_BAD); }
			bOk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable t) {} if (ok != null) ok.run(); } });
			row.addView(bOk, hkLpM(0, -2, 6, 0, 0, 0)); ((LinearLayout.LayoutParams) bOk.getLayoutParams()).weight = 1;
			if (cancelTxt != null) {
				TextView bNo = hkButton(cancelTxt, false);
				bNo.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable t) {} if (no != null) no.run(); } });
				row.addView(bNo, hkLpM(0, -2, 0, 0, 0, 0)); ((LinearLayout.LayoutParams) bNo.getLayoutParams()).weight = 1;
			}
			root.addView(row, hkLpM(-1, -2, 0, 18, 0, 0));
			d.show();
		} catch (Throwable th) {}
	}
	
	// فرم با n فیلد؛ submit(values) بعد از کلیک تأیید
	void hkForm(String title, String hint, String[] labels, String[] texts, boolean[] isPass, String okTxt, final HkVals submit) {
		// Dialog with one field per label. isPass must have at least as many entries as labels;
		// texts may be null. On OK the values are collected in label order and the dialog is
		// dismissed before submit runs. Cancel only dismisses.
		if (isFinishing()) return;
		try {
			LinearLayout root = hkCol();
			final Dialog d = hkMakeDialog(root);
			root.addView(hkText(title, 18, HK_TEXT, true));
			if (hint != null && hint.length() > 0) {
				TextView h = hkText(hint, 13, HK_MUTED, false);
				h.setLineSpacing(0f, 1.25f);
				root.addView(h, hkLpM(-1, -2, 0, 6, 0, 0));
			}
			final LinearLayout[] fields = new LinearLayout[labels.length];
			for (int i = 0; i < labels.length; i++) {
				int inType = isPass[i] ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				fields[i] = hkField(labels[i], isPass[i] ? "ic_lock" : "ic_link", inType);
				if (isPass[i]) hkAddEye(fields[i]);
				if (texts != null && texts[i] != null) hkEt(fields[i]).setText(texts[i]);
				root.addView(fields[i], hkLpM(-1, -2, 0, 12, 0, 0));
			}
			LinearLayout row = hkRow();
			TextView bOk = hkButton(okTxt, true);
			final TextView bCancel = hkButton("انصراف", false);
			bOk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String[] out = new String[fields.length];
				for (int i = 0; i < fields.length; i++) out[i] = hkEt(fields[i]).getText().toString();
				try { d.dismiss(); } catch (Throwable t) {}
				submit.run(out);
			}});
			bCancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable t) {} } });
			LinearLayout.LayoutParams cp = hkLpM(0, -2, 6, 0, 0, 0); cp.weight = 1;
			LinearLayout.LayoutParams op = hkLpM(0, -2, 0, 0, 0, 0); op.weight = 1;
			row.addView(bOk, cp);
			row.addView(bCancel, op);
			root.addView(row, hkLpM(-1, -2, 0, 18, 0, 0));
			d.show();
		} catch (Throwable th) {}
	}
	
	// ===== API =====
	
	String hkAppVersionName() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable t) { return ""; } }
	
	/**
	 * Uses the int versionCode field; 0 when the package info cannot be read, so any positive
	 * server update code counts as newer in hkHandleRemote.
	 */
	int hkAppVersionCode() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Throwable t) { return 0; } }
	
	/**
	 * Flat key/value array with keys at even indexes. hkApi posts every pair, and hkDeviceText
	 * reads indexes 1, 3 and 5. A blank manufacturer falls back to the brand.
	 */
	String[] hkDeviceKv() {
		return new String[]{"brand", String.valueOf(Build.MANUFACTURER != null && Build.MANUFACTURER.trim().length() > 0 ? Build.MANUFACTURER : Build.BRAND), "model", String.valueOf(Build.MODEL), "android", String.valueOf(Build.VERSION.RELEASE), "sdk", String.valueOf(Build.VERSION.SDK_INT), "app", hkAppVersionName()};
	}
	
	String hkDeviceText() { String[] d = hkDeviceKv(); return d[1] + " " + d[3] + "  ·  Android " + d[5]; }
	
	/**
	 * Base, token and device data are read on the calling thread before the worker starts. So a
	 * request made just before the token is cleared, as in hkLogout, still carries it.
	 */
	void hkApi(final String endpoint, final String[] kv, final HkCb cb) {
		final String base = hkBase(); final String tok = hkToken();
		final String[] dev = hkDeviceKv();
		new Thread(new Runnable() { public void run() {
			boolean ok = false; JSONObject j = null; String msg = "خطا";
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(base + "api/" + endpoint + ".php").openConnection();
				c.setConnectTimeout(15000); c.setReadTimeout(20000);
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				c.setRequestProperty("Accept", "application/json");
				StringBuilder sb = new StringBuilder();
				// The body is the token (when present), then the kv pairs, then the device pairs.
				// A trailing unpaired kv entry is ignored and a null value is sent as "". With
				// token "t" and kv {"a","1"} it begins "token=t&a=1&brand=".
				if (tok.length() > 0) sb.append("token=").append(URLEncoder.encode(tok, "UTF-8"));
				if (kv != null) for (int i = 0; i + 1 < kv.length; i += 2) {
					if (sb.length() > 0) sb.append('&');
					sb.append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i+1] == null ? "" : kv[i+1], "UTF-8"));
				}
				for (int i = 0; i + 1 < dev.length; i += 2) {
					sb.append('&').append(dev[i]).append('=').append(URLEncoder.encode(dev[i + 1], "UTF-8"));
				}
				byte[] body = sb.toString().getBytes("UTF-8");
				c.setFixedLengthStreamingMode(body.length);
				OutputStream os = c.getOutputStream(); os.write(body); os.close();
				// Status 400 and above reads the error stream, so JSON error bodies from the
				// server are still parsed for "ok", "message" and "error".
				InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
				StringBuilder resp = new StringBuilder();
				if (in != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String line; while ((line = br.readLine()) != null) resp.append(line).append('\n');
					br.close();
				}
				// Success depends only on the JSON "ok" field, so ok=true guarantees j is non-null
				// in the callback. A body that is not JSON gives a fixed invalid-response message.
				try { j = new JSONObject(resp.toString().trim()); ok = j.optBoolean("ok", false); msg = j.optString("message", ""); }
				catch (Throwable te) { ok = false; msg = "پاسخ سرور نامعتبر است."; }
				if (!ok && msg.length() == 0) msg = "خطای نامشخص از سرور";
			} catch (IOException e) {
				msg = "اتصال به سرور برقرار نشد. اینترنت را بررسی کنید.";
			} catch (Throwable t) {
				msg = "خطا: " + t.getMessage();
			} finally { if (c != null) c.disconnect(); }
			final boolean fOk = ok; final JSONObject fJson = j; final String fMsg = msg;
			runOnUiThread(new Runnable() { public void run() {
				// Results arriving after the activity finishes are dropped. An "auth" error logs
				// out locally without the server call and skips the callback.
				if (isFinishing()) return;
				if (!fOk && fJson != null && "auth".equals(fJson.optString("error"))) { hkLogout(false); return; }
				if (cb != null) cb.done(fOk, fJson, fMsg);
			}});
		}}).start();
	}
	
	// فراموشی رمز عبور: از طریق تیکت پشتیبانی
	void hkForgotTicket(final String prefillUser) {
		// Password reset goes through a guest support ticket. The username field is prefilled and
		// must have at least 3 characters after trimming. On success the returned ticket opens in
		// the chat view, or the ticket list opens when the response has none.
		hkForm("درخواست بازگشایی رمز", "نام کاربری و راه ارتباطی را بنویسید؛ پشتیبانی رمز موقت را در همین گفتگو برایتان می\u200cفرستد.",
			new String[]{"نام کاربری", "راه ارتباطی (اختیاری)"}, new String[]{prefillUser, ""}, new boolean[]{false, false},
			"ارسال به پشتیبانی", new HkVals() { public void run(String[] v) {
				final String u = v[0] != null ? v[0].trim() : "";
				if (u.length() < 3) { hkToast("نام کاربری را درست وارد کنید", false); return; }
				String gid2 = "guest"; try { gid2 = hkGuestId(); } catch (Throwable __e) {}
				hkBusy(true);
				hkApi("ticket", new String[]{"subject", "فراموشی رمز عبور", "message", "درخواست بازنشانی رمز عبور برای حساب: " + u, "contact", v[1] != null ? v[1].trim() : "", "guest_id", gid2}, new HkCb() { public void done(boolean ok, JSONObject j, String msg) {
					hkBusy(false);
					if (ok) {
						hkToast("درخواست ثبت شد", true);
						JSONObject nt = j != null ? j.optJSONObject("ticket") : null;
						if (nt != null) hkGuestChat(nt, null); else hkTicketDialog(null);
					} else hkToast(msg == null ? "خطا" : msg, false);
				}});
			}});
	}
	
	// ===== نشست‌های فعال / قطع وصل از دستگاه دیگر =====
	
	String hkUaShort(String ua) {
		// Shortens a user agent by taking the first parenthesised group, dropping empty, "U" and
		// "Linux" parts, and joining the rest with " · ", capped at 46 characters. "(Linux; U;
		// Android 10; X1)" becomes "Android 10 · X1". Without a usable group, the raw string is
		// cut to 40 characters.
		if (ua == null || ua.length() == 0) return "دستگاه ناشناس";
		int l = ua.indexOf("("), r = ua.indexOf(")");
		if (l >= 0 && r > l) {
			String[] parts = ua.substring(l + 1, r).split(";");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				String p = parts[i].trim();
				if (p.length() == 0 || p.equals("U") || p.equals("Linux")) continue;
				if (sb.length() > 0) sb.append(" · ");
				sb.append(p);
			}
			if (sb.length() > 0) return sb.length() > 46 ? sb.substring(0, 46) : sb.toString();
		}
		return ua.length() > 40 ? ua.substring(0, 40) : ua;
	}
	
	/**
	 * Loads sessions behind the busy cover. hkShowSessions also calls this again after a revoke to
	 * show the refreshed list.
	 */
	void hkSessionsDialog() {
		hkBusy(true);
		hkApi("sessions", new String[]{}, new HkCb() { public void done(boolean ok, JSONObject j, String msg) {
			hkBusy(false);
			if (ok && j != null) hkShowSessions(j.optJSONArray("sessions"));
			else hkToast(msg == null ? "خطا" : msg, false);
		}});
	}
	
	/**
	 * Lists sessions with a revoke action on every entry except the current one. Revoking
	 * dismisses this dialog first, then reopens a fresh list on success.
	 */
	void hkShowSessions(JSONArray arr) {
		if (isFinishing()) return;
		try {
			LinearLayout root = hkCol();
			final Dialog d = hkMakeDialog(root);
			root.addView(hkText("دستگاه\u200cهای من", 18, HK_TEXT, true));
			root.addView(hkText("نشست\u200cهای فعال حساب شما. دستگاه ناشناس را قطع کنید.", 12.5f, HK_MUTED, false), hkLpM(-1, -2, 0, 4, 0, 10));
			ScrollView sv = new ScrollView(this);
			final LinearLayout list = hkCol();
			sv.addView(list);
			int n = arr != null ? arr.length() : 0;
			for (int i = 0; i < n; i++) {
				final JSONObject s = arr.optJSONObject(i);
				if (s == null) continue;
				LinearLayout row = hkRow();
				row.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
				row.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
				LinearLayout info = hkCol();
				boolean cur = s.optBoolean("current", false);
				String head = (cur ? "این دستگاه · " : "") + ("web".equals(s.optString("client", "")) ? "Web · " + hkUaShort(s.optString("ua", "")) : hkUaShort(s.optString("ua", "")));
				info.addView(hkText(head, 13.5f, HK_TEXT, true));
				info.addView(hkText(s.optString("ip", "") + " · " + hkJalali(s.optLong("created", 0)), 11.5f, HK_MUTED, false), hkLpM(-2, -2, 0, 2, 0, 0));
				row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
				if (!cur) {
					TextView rv = hkText("قطع", 13, 0xFFFF5470, true);
					rv.setPadding(hkDp(12), hkDp(8), hkDp(12), hkDp(8));
					rv.setClickable(true);
					rv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
						try { d.dismiss(); } catch (Throwable e) {}
						hkBusy(true);
						hkApi("sessions", new String[]{"action", "revoke", "id", s.optString("id", "")}, new HkCb() { public void done(boolean ok2, JSONObject j2, String m2) {
							hkBusy(false);
							if (ok2) { hkToast("دستگاه قطع شد", true); hkSessionsDialog(); }
							else hkToast(m2 == null ? "خطا" : m2, false);
						}});
					}});
					row.addView(rv);
				}
				list.addView(row, hkLpM(-1, -2, 0, 0, 0, 8));
			}
			if (n == 0) list.addView(hkText("نشستی پیدا نشد", 13, HK_MUTED, false));
			// The list height is min(max(n,1),4) rows of 64 dp, so 0 sessions give 64 dp, 6
			// sessions give 256 dp, and longer lists scroll.
			root.addView(sv, new LinearLayout.LayoutParams(-1, hkDp(Math.min(Math.max(n, 1), 4) * 64)));
			TextView bClose = hkButton("بستن", false);
			bClose.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) {} } });
			root.addView(bClose, hkLpM(-1, -2, 0, 10, 0, 0));
			d.show();
		} catch (Throwable th) {}
	}
	
	/**
	 * The server logout is fire-and-forget and reads the token before the local keys are removed.
	 * Clearing token, user and pass then restarting this screen in a new cleared task leaves no
	 * signed-in activity behind.
	 */
	void hkLogout(boolean callServer) {
		if (callServer && hkToken().length() > 0) hkApi("logout", null, null);
		hkPrefs().edit().remove("token").remove("user").remove("pass").commit();
		hkGo(LoginActivity.class, true);
		finish();
	}
	
	// ===== ابزار =====
	
	String hkSize(long b) {
		// Only bytes and kilobytes: 1536 becomes "1.5 KB", and larger sizes stay in KB.
		if (b < 1024) return b + " B";
		return String.format(Locale.US, "%.1f KB", b / 1024.0);
	}
	
	/**
	 * Takes Unix seconds and formats the local date as a Solar Hijri date plus hour and minute; 0
	 * or a negative value gives a dash.
	 */
	String hkJalali(long ts) {
		if (ts <= 0) return "—";
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ts * 1000L);
		int gy = c.get(Calendar.YEAR);
		int gm = c.get(Calendar.MONTH) + 1;
		int gd = c.get(Calendar.DAY_OF_MONTH);
		// الگوریتم تبدیل میلادی به شمسی
		int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
		int gy2 = gm > 2 ? gy + 1 : gy;
		// The day count adds the days before the Gregorian month from gdm. The leap-day terms use
		// the next year once the month is past February.
		int days = 355666 + (365 * gy) + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400) + gd + gdm[gm - 1];
		int jy = -1595 + 33 * (days / 12053);
		days %= 12053;
		jy += 4 * (days / 1461);
		days %= 1461;
		int jm, jdd;
		// The remaining count is reduced to a day-of-year. Days 0 to 185 fall in six 31-day
		// months, and the rest in 30-day months. For example, 40 gives month 1+40/31=2 and day
		// 1+40%31=10, and 200 gives month 7+14/30=7 and day 15.
		if (days > 365) { jy += (days - 1) / 365; days = (days - 1) % 365; }
		if (days < 186) { jm = 1 + days / 31; jdd = 1 + days % 31; }
		else { jm = 7 + (days - 186) / 30; jdd = 1 + (days - 186) % 30; }
		return String.format(Locale.US, "%d/%02d/%02d  %02d:%02d", jy, jm, jdd, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}
	
	/**
	 * Any clipboard failure, including a null service, falls into the catch and shows the failure
	 * toast.
	 */
	void hkCopy(String text, String okMsg) {
		try {
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("na", text));
			hkToast(okMsg, true);
		} catch (Throwable t) { hkToast("کپی انجام نشد", false); }
	}
	
	/**
	 * Opens the system chooser for plain text; failures show an in-app toast.
	 */
	void hkShare(String text) {
		try {
			Intent it = new Intent(Intent.ACTION_SEND);
			it.setType("text/plain");
			it.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(it, "اشتراک\u200cگذاری"));
		} catch (Throwable t) { hkToast("امکان اشتراک\u200cگذاری نیست", false); }
	}
	
	// ===== پشتیبانی / تیکت =====
	
	// سیستم پشتیبانی بدون ورود (مهمان): تیکت‌ها با guest_id این دستگاه ثبت/نمایش میشن
	void hkTicketDialog(final Runnable ret) {
		// Support hub for guests. The dialog opens at once with a loading status, then fills from
		// the "tickets" call for this device's guest id. ret is handed on to the new-ticket and
		// chat dialogs, and runs only when Close is pressed.
		if (isFinishing()) return;
		try {
			final LinearLayout root = hkCol();
			final Dialog d = hkMakeDialog(root);
			root.addView(hkText("پشتیبانی", 18, HK_TEXT, true));
			final TextView status = hkText("در حال بارگذاری…", 13, HK_MUTED, false);
			root.addView(status, hkLpM(-1, -2, 0, 8, 0, 8));
			final LinearLayout list = hkCol();
			ScrollView sv = new ScrollView(this);
			sv.addView(list);
			root.addView(sv, new LinearLayout.LayoutParams(-1, hkDp(280)));
			TextView bNew = hkButton("تیکت جدید", true);
			TextView bClose = hkButton("بستن", false);
			bNew.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) {} hkGuestNewTicket(ret); } });
			bClose.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) {} if (ret != null) ret.run(); } });
			root.addView(bNew, hkLpM(-1, -2, 0, 10, 0, 0));
			root.addView(bClose, hkLpM(-1, -2, 0, 8, 0, 0));
			d.show();
			// Falls back to "guest" if building the id throws.
			String gid = "guest"; try { gid = hkGuestId(); } catch (Throwable __e) {}
			hkApi("tickets", new String[]{"guest_id", gid}, new HkCb() { public void done(boolean ok, JSONObject j, String msg) {
				try {
					list.removeAllViews();
					if (!ok) { status.setText(msg == null ? "خطا در دریافت" : msg); return; }
					JSONArray arr = j != null ? j.optJSONArray("tickets") : null;
					int unread = j != null ? j.optInt("unread", 0) : 0;
					if (arr == null || arr.length() == 0) { status.setText("هنوز تیکتی ندارید. «تیکت جدید» را بزنید."); return; }
					// The status line uses the server's "unread" count, while the per-row
					// highlight uses local read marks through hkTicketIsUnread, so the two can
					// differ.
					status.setText(unread > 0 ? (unread + " پاسخ جدید") : (arr.length() + " تیکت"));
					for (int i = 0; i < arr.length(); i++) {
						final JSONObject tk = arr.optJSONObject(i);
						if (tk == null) continue;
						boolean isNew = hkTicketIsUnread(tk);
						String subject = tk.optString("subject", "بدون موضوع");
						if (isNew) subject = "● " + subject;
						String label = "#" + tk.optInt("id") + "  " + subject + "  (" + tk.optString("status") + ")";
						TextView tv = hkText(label, 14, isNew ? HK_A1 : HK_TEXT, false);
						tv.setPadding(hkDp(12), hkDp(14), hkDp(12), hkDp(14));
						if (isNew) { tv.setBackground(hkStroke(0x33FF5E3A, HK_A1, 12)); }
						else { tv.setBackground(hkStroke(HK_CARD2, HK_LINE, 12)); }
						Typeface tf = hkTf(); if (tf != null) tv.setTypeface(tf);
						tv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
							try { d.dismiss(); } catch (Throwable e) {}
							hkGuestChat(tk, ret);
						}});
						list.addView(tv, hkLpM(-1, -2, 0, 0, 0, 8));
					}
				} catch (Throwable th) { status.setText("خطا: " + th.getMessage()); }
			}});
		} catch (Throwable t) { try { Toast.makeText(getApplicationContext(), "پشتیبانی: " + t.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable e) {} }
	}
	
	// فرم تیکت جدید برای مهمان
	void hkGuestNewTicket(final Runnable ret) {
		// The message must be at least 10 characters after trimming; subject and contact are
		// optional. On success the returned ticket opens in chat, or the list reloads when none is
		// returned. Cancel goes back to the list.
		if (isFinishing()) return;
		try {
			LinearLayout root = hkCol();
			final Dialog d = hkMakeDialog(root);
			root.addView(hkText("تیکت جدید", 18, HK_TEXT, true));
			final LinearLayout fSub = hkField("موضوع (اختیاری)", "ic_file", InputType.TYPE_CLASS_TEXT);
			root.addView(fSub, hkLpM(-1, -2, 0, 12, 0, 0));
			final EditText body = new EditText(this);
			body.setHint("پیام شما (حداقل ۱۰ کاراکتر)");
			body.setHintTextColor(0xFF5E5E6C);
			body.setTextColor(HK_TEXT); body.setTextSize(14.5f);
			body.setMinLines(4); body.setMaxLines(6); body.setGravity(Gravity.TOP);
			body.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			body.setPadding(hkDp(14), hkDp(12), hkDp(14), hkDp(12));
			Typeface tf = hkTf(); if (tf != null) body.setTypeface(tf);
			root.addView(body, hkLpM(-1, -2, 0, 10, 0, 0));
			final LinearLayout fC = hkField("راه ارتباطی (نام، ایمیل، آیدی)", "ic_user", InputType.TYPE_CLASS_TEXT);
			root.addView(fC, hkLpM(-1, -2, 0, 10, 0, 0));
			final TextView send = hkButton("ارسال", true);
			TextView bCancel = hkButton("انصراف", false);
			send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String msg = body.getText().toString().trim();
				if (msg.length() < 10) { hkToast("متن پیام باید حداقل ۱۰ حرف باشد", false); return; }
				String gid = "guest"; try { gid = hkGuestId(); } catch (Throwable __e) {}
				hkLoading(send, true, "…");
				hkApi("ticket", new String[]{"subject", hkEt(fSub).getText().toString().trim(), "message", msg, "contact", hkEt(fC).getText().toString().trim(), "guest_id", gid}, new HkCb() { public void done(boolean ok, JSONObject j, String m) {
					hkLoading(send, false, "ارسال");
					if (ok) { try { d.dismiss(); } catch (Throwable e) {}
						JSONObject nt = j != null ? j.optJSONObject("ticket") : null;
						if (nt != null) hkGuestChat(nt, ret); else { hkToast("ارسال شد", true); hkTicketDialog(ret); }
					} else hkToast(m == null ? "خطا" : m, false);
				}});
			}});
			bCancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) {} hkTicketDialog(ret); } });
			LinearLayout btns = hkRow();
			LinearLayout.LayoutParams cp = hkLpM(0, -2, 0, 0, 6, 0); cp.weight = 1;
			LinearLayout.LayoutParams op = hkLpM(0, -2, 6, 0, 0, 0); op.weight = 1;
			btns.addView(bCancel, op); btns.addView(send, cp);
			root.addView(btns, hkLpM(-1, -2, 0, 12, 0, 0));
			d.show();
		} catch (Throwable t) { try { Toast.makeText(getApplicationContext(), "تیکت: " + t.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable e) {} }
	}

	// گفتگوی زنده (چت) مهمان: حباب‌های پیام + ارسال پاسخ
	void hkGuestChat(final JSONObject tk, final Runnable ret) {
		// Marks the ticket read before building the view, so the badge and list stop counting its
		// replies. Admin bubbles sit on the left and the user's on the right. When status is
		// "closed" there is no reply box or send button, only Back.
		if (isFinishing()) return;
		try {
		if (tk == null) { hkTicketDialog(ret); return; }
		hkTicketMarkRead(tk);
		final LinearLayout root = hkCol();
		final Dialog d = hkMakeDialog(root);
		final int tid = tk.optInt("id");
		root.addView(hkText("#" + tid + "  " + tk.optString("subject", ""), 16, HK_TEXT, true));
		final LinearLayout thread = hkCol();
		ScrollView sv = new ScrollView(this);
		sv.addView(thread);
		root.addView(sv, new LinearLayout.LayoutParams(-1, hkDp(260)));
		Typeface tf2 = hkTf();
		JSONArray msgs = tk.optJSONArray("msgs");
		if (msgs != null) {
			for (int i = 0; i < msgs.length(); i++) {
				JSONObject m = msgs.optJSONObject(i);
				if (m == null) continue;
				boolean admin = "admin".equals(m.optString("by"));
				String who = admin ? "پشتیبانی" : "شما";
				LinearLayout bub = hkCol();
				TextView lbl = hkText(who, 11, HK_MUTED, false);
				if (tf2 != null) lbl.setTypeface(tf2);
				bub.addView(lbl);
				TextView txt = hkText(m.optString("text"), 13.5f, HK_TEXT, false);
				txt.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
				if (tf2 != null) txt.setTypeface(tf2);
				if (admin) { txt.setBackground(hkStroke(0x33FF5E3A, HK_A1, 14)); txt.setTextColor(0xFFFFCCBC); }
				else { txt.setBackground(hkRound(HK_CARD2, 14)); txt.setTextColor(HK_TEXT); }
				bub.addView(txt, hkLpM(-2, -2, 0, 3, 0, 0));
				LinearLayout.LayoutParams lp = hkLpM(-2, -2, 0, 0, 0, 10);
				lp.gravity = admin ? Gravity.LEFT : Gravity.RIGHT;
				thread.addView(bub, lp);
			}
		}
		final EditText reply = new EditText(this);
		reply.setHint("پیام شما…");
		reply.setHintTextColor(0xFF5E5E6C); reply.setTextColor(HK_TEXT);
		reply.setMinLines(2); reply.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
		reply.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
		if (tf2 != null) reply.setTypeface(tf2);
		if (!"closed".equals(tk.optString("status"))) root.addView(reply, hkLpM(-1, -2, 0, 8, 0, 0));
		LinearLayout btns = hkRow();
		if (!"closed".equals(tk.optString("status"))) {
			final TextView br = hkButton("ارسال", true);
			br.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String txt = reply.getText().toString().trim();
				if (txt.length() == 0) { hkToast("پیام خالی است", false); return; }
				String gid = "guest"; try { gid = hkGuestId(); } catch (Throwable __e) {}
				hkLoading(br, true, "…");
				// close is sent as "0". On success the dialog is rebuilt from the ticket in the
				// response, which shows the new message, or falls back to the list.
				hkApi("ticket_reply", new String[]{"id", String.valueOf(tid), "text", txt, "close", "0", "guest_id", gid}, new HkCb() { public void done(boolean ok, JSONObject j, String m) {
					hkLoading(br, false, "ارسال");
					if (ok) {
						try { d.dismiss(); } catch (Throwable e) {}
						JSONObject nt = j != null ? j.optJSONObject("ticket") : null;
						if (nt != null) hkGuestChat(nt, ret); else hkTicketDialog(ret);
					} else hkToast(m == null ? "خطا" : m, false);
				}});
			}});
			btns.addView(br, hkLpM(0, -2, 0, 0, 6, 0)); ((LinearLayout.LayoutParams) br.getLayoutParams()).weight = 1;
		}
		TextView back = hkButton("بازگشت", false);
		back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) {} hkTicketDialog(ret); } });
		btns.addView(back, hkLpM(0, -2, 6, 0, 0, 0)); ((LinearLayout.LayoutParams) back.getLayoutParams()).weight = 1;
		root.addView(btns, hkLpM(-1, -2, 0, 10, 0, 0));
		d.show();
		} catch (Throwable th) { try { Toast.makeText(getApplicationContext(), "چت: " + th.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable e) {} }
	}

	/**
	 * Ticket form for a signed-in user. It sends no guest_id, so hkApi's token identifies the
	 * sender. Contact is prefilled with the stored username, and ret runs only after a successful
	 * send.
	 */
	void hkTicketFormLoggedIn(final Runnable ret) {
		if (isFinishing()) return;
		try {
			LinearLayout root = hkCol();
			final Dialog d = hkMakeDialog(root);
			root.addView(hkText("ارسال تیکت", 18, HK_TEXT, true));

			final LinearLayout fSub = hkField("موضوع (اختیاری)", "ic_file", InputType.TYPE_CLASS_TEXT);
			root.addView(fSub, hkLpM(-1, -2, 0, 12, 0, 0));

			final EditText fMsg = new EditText(this);
			fMsg.setHint("پیام شما (حداقل ۱۰ کاراکتر)");
			fMsg.setHintTextColor(0xFF5E5E6C); fMsg.setTextColor(HK_TEXT); fMsg.setTextSize(14.5f);
			fMsg.setMinLines(4); fMsg.setMaxLines(6); fMsg.setGravity(Gravity.TOP);
			fMsg.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			fMsg.setPadding(hkDp(14), hkDp(12), hkDp(14), hkDp(12));
			Typeface tf = hkTf(); if (tf != null) fMsg.setTypeface(tf);
			root.addView(fMsg, hkLpM(-1, -2, 0, 10, 0, 0));

			final LinearLayout fC = hkField("راه ارتباطی (نام، ایمیل، آیدی)", "ic_user", InputType.TYPE_CLASS_TEXT);
			try { String suser = hkPrefs().getString("user", ""); if (suser.length() == 0) suser = hkUser(); if (suser != null && suser.length() > 0) hkEt(fC).setText(suser); } catch (Throwable __e) {}
			root.addView(fC, hkLpM(-1, -2, 0, 10, 0, 0));

			final TextView send = hkButton("ارسال تیکت", true);
			TextView cancel = hkButton("انصراف", false);
			send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String msg = fMsg.getText().toString().trim();
				if (msg.length() < 10) { hkToast("متن پیام باید حداقل ۱۰ حرف باشد", false); return; }
				hkLoading(send, true, "…");
				hkApi("ticket", new String[]{"subject", hkEt(fSub).getText().toString().trim(), "message", msg, "contact", hkEt(fC).getText().toString().trim()}, new HkCb() { public void done(boolean ok, JSONObject j, String m) {
					hkLoading(send, false, "ارسال تیکت");
					if (ok) { try { d.dismiss(); } catch (Throwable e) {} hkToast("تیکت ارسال شد", true); if (ret != null) ret.run(); }
					else hkToast(m == null ? "خطا" : m, false);
				}});
			}});
			cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) {} } });

			LinearLayout btns = hkRow();
			LinearLayout.LayoutParams cp = hkLpM(0, -2, 0, 0, 6, 0); cp.weight = 1;
			LinearLayout.LayoutParams op = hkLpM(0, -2, 6, 0, 0, 0); op.weight = 1;
			btns.addView(cancel, op); btns.addView(send, cp);
			root.addView(btns, hkLpM(-1, -2, 0, 12, 0, 0));
			d.show();
		} catch (Throwable t) { hkToast("خطا", false); }
	}
	
	// ===== هندل پاسخ سرور (تعمیر/آپدیت) =====
	
	void hkHandleRemote(JSONObject j) {
		// A "maintenance" object takes priority: a dialog whose only button exits all activities
		// is shown, and the update check is skipped. Otherwise an update dialog appears only when
		// the server's code is greater than the installed versionCode.
		try {
			JSONObject mt = j.optJSONObject("maintenance");
			if (mt != null) {
				hkDialog("سرویس در حال تعمیر است", mt.optString("text", "کمی بعد دوباره امتحان کنید."), "خروج", null, false, new Runnable() { public void run() { finishAffinity(); } }, null);
				return;
			}
			JSONObject up = j.optJSONObject("update");
			if (up != null && up.optInt("code", 0) > hkAppVersionCode()) hkUpdateDialog(up);
		} catch (Throwable __e) {}
	}
	
	void hkUpdateDialog(final JSONObject up) {
		// For a forced update there is no "later" button, and pressing update reopens the same
		// dialog after launching the URL, so it is back in place when the user returns.
		boolean force = up.optBoolean("force", false);
		final String url = up.optString("url", "");
		hkDialog("نسخه\u200cی جدید " + up.optString("name", ""), up.optString("note", "نسخه\u200cی جدید برنامه آماده است."), "بروزرسانی", force ? null : "بعداً", false, new Runnable() { public void run() {
			try { if (url.length() > 0) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable t) {}
			if (force) hkUpdateDialog(up); // اجباری: دوباره نشان بده تا انصرافی نیست
		}}, null);
	}
	
	// تصویر drawable با نام داده‌شده
	ImageView hkBadge(String name, float dp) {
		// Like hkIcon but without a tint, so the drawable keeps its own colors.
		ImageView im = new ImageView(this);
		int id = getResources().getIdentifier(name, "drawable", getPackageName());
		if (id != 0) im.setImageResource(id);
		im.setScaleType(ImageView.ScaleType.FIT_CENTER);
		im.setLayoutParams(new LinearLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return im;
	}
	
	// نقطهٔ نورانی رنگی با گرادیان رادیال (لکه رنگ پشت صحنه)
	View hkGlow(int color, float dp) {
		// The radial gradient runs from the color at alpha 0x55 in the center to fully
		// transparent. The radius is half the view size, so it fades out at the edges.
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
	 * Vertical dark gradient with a 1 dp border, used for the login card.
	 */
	GradientDrawable hkGlass(float r) {
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF1E1E2A, 0xFF15151D});
		g.setCornerRadius(hkDp(r)); g.setStroke(hkDp(1), 0xFF2E2E3C); return g;
	}
	
	// صحنهٔ هنری: پس‌زمینهٔ یکدست + دو لکهٔ نورانی نرم پشت صحنه
	FrameLayout hkStage(ViewGroup container) {
		// Clears the container, then places two glows pushed 120 dp past opposite corners so only
		// part of each shows. Content added to the returned stage later draws above them.
		container.removeAllViews();
		container.setBackgroundColor(HK_BG);
		FrameLayout stage = new FrameLayout(this);
		container.addView(stage, new LinearLayout.LayoutParams(-1, -1));
		// لکهٔ سرخ گوشهٔ بالا-راست، بنفش گوشهٔ پایین-چپ
		View g1 = hkGlow(HK_A1, 360);
		FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(hkDp(360), hkDp(360), Gravity.TOP | Gravity.RIGHT);
		p1.setMargins(0, -hkDp(120), -hkDp(120), 0);
		stage.addView(g1, p1);
		View g2 = hkGlow(0xFF6B2CFF, 320);
		FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(hkDp(320), hkDp(320), Gravity.BOTTOM | Gravity.LEFT);
		p2.setMargins(-hkDp(120), 0, 0, -hkDp(120));
		stage.addView(g2, p2);
		return stage;
	}
	
	// ===== قالب‌های HTML آماده =====

	String hkTemplate(int idx) {
		// Templates 1 to 4 return full pages; any other index returns an empty HTML skeleton.
		if (idx == 1) {
			return ""
			+ "<!DOCTYPE html>\n"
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
		if (idx == 2) {
			return ""
			+ "<!DOCTYPE html>\n"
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
			+ "<h1>محصول فوق\u200cالعاده شما</h1>\n"
			+ "<p>توضیح کوتاه و جذاب درباره\u200cی محصول یا خدمات شما در همین قسمت نوشته می\u200cشود.</p>\n"
			+ "<a class=\"btn\" href=\"#\">شروع کنید</a>\n"
			+ "</section>\n"
			+ "<section class=\"grid\">\n"
			+ "<div class=\"card\"><h3>سریع</h3><p>بدون پیچیدگی و در چند ثانیه آماده است.</p></div>\n"
			+ "<div class=\"card\"><h3>امن</h3><p>داده\u200cهای شما محافظت می\u200cشود.</p></div>\n"
			+ "<div class=\"card\"><h3>انعطاف\u200cپذیر</h3><p>هر چیزی که بخواهید را اضافه کنید.</p></div>\n"
			+ "</section>\n"
			+ "</body>\n"
			+ "</html>\n";
		}
		if (idx == 3) {
			return ""
			+ "<!DOCTYPE html>\n"
			+ "<html lang=\"fa\" dir=\"rtl\">\n"
			+ "<head>\n"
			+ "<meta charset=\"utf-8\">\n"
			+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
			+ "<title>لینک\u200cهای من</title>\n"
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
			+ "<p>توضیح کوتاه درباره\u200cی شما</p>\n"
			+ "<a href=\"#\">وب\u200cسایت</a>\n"
			+ "<a href=\"#\">اینستاگرام</a>\n"
			+ "<a href=\"#\">تلگرام</a>\n"
			+ "</div>\n"
			+ "</body>\n"
			+ "</html>\n";
		}
		if (idx == 4) {
			return ""
			+ "<!DOCTYPE html>\n"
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
			+ "<p>به\u200cزودی با امکانات جدید برمی\u200cگردیم. از صبوری شما سپاسگزاریم.</p>\n"
			+ "</div>\n"
			+ "</body>\n"
			+ "</html>\n";
		}
		return ""
		+ "<!DOCTYPE html>\n"
		+ "<html lang=\"fa\" dir=\"rtl\">\n"
		+ "<head>\n"
		+ "<meta charset=\"utf-8\">\n"
		+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
		+ "<title>صفحه</title>\n"
		+ "</head>\n"
		+ "<body>\n"
		+ "\n"
		+ "</body>\n"
		+ "</html>\n";
	}

	// پیش‌نمایش تمام‌صفحه: HTML در WebView، بقیه (با مرتب‌سازی JSON) به‌صورت متن
	void hkPreview(String kind, String content) {
		// Full-screen preview. "html" loads into a WebView with JavaScript enabled, file access
		// off and no base URL. Other content that starts with "{" or "[" is re-indented by 2 with
		// escaped slashes restored. If it fails to parse, the raw text is shown as is.
		if (isFinishing()) return;
		try {
			final Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			d.setCancelable(false);
			LinearLayout root = hkCol();
			root.setBackgroundColor(HK_BG);
			root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			LinearLayout top = hkRow();
			top.setPadding(hkDp(14), hkDp(34), hkDp(14), hkDp(10));
			top.addView(hkIconBtn("ic_close", HK_TEXT, HK_CARD2, HK_LINE, 42, new View.OnClickListener() { public void onClick(View v) { try { d.dismiss(); } catch (Throwable e) {} } }));
			TextView title = hkText("پیش\u200cنمایش", 17, HK_TEXT, true);
			title.setPadding(hkDp(12), 0, 0, 0);
			top.addView(title);
			root.addView(top, hkLp(-1, -2));
			if ("html".equals(kind)) {
				WebView wv = new WebView(this);
				wv.setBackgroundColor(0xFFFFFFFF);
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setAllowFileAccess(false);
				wv.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
				root.addView(wv, new LinearLayout.LayoutParams(-1, 0, 1));
			} else {
				try {
					String t = content.trim();
					if (t.startsWith("{")) content = new JSONObject(t).toString(2).replace("\\/", "/");
					else if (t.startsWith("[")) content = new JSONArray(t).toString(2).replace("\\/", "/");
				} catch (Throwable __e) {}
				ScrollView sv = new ScrollView(this);
				TextView tv = new TextView(this);
				tv.setText(content);
				tv.setTextSize(13);
				tv.setTextColor(0xFFFFB74D);
				tv.setTypeface(Typeface.MONOSPACE);
				tv.setTextIsSelectable(true);
				tv.setTextDirection(View.TEXT_DIRECTION_LTR);
				tv.setGravity(Gravity.LEFT);
				tv.setPadding(hkDp(16), hkDp(8), hkDp(16), hkDp(24));
				sv.addView(tv);
				root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
			}
			d.setContentView(root);
			d.show();
		} catch (Throwable th) {}
	}
	
	// ===== کرَش‌لاگر: هر خطای پیش‌بینی‌نشده → نمایش CrashActivity =====
	
	void hkCrash() {
		// A system property marks the handler as installed, so recreating this activity in the
		// same process does not wrap the handler again.
		try {
			if (System.getProperty("na.crash.handler") != null) return;
			System.setProperty("na.crash.handler", "1");
			final Context ctx = getApplicationContext();
			final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				// Records the stack trace, capped at 8000 characters. It schedules CrashActivity
				// through an alarm 600 ms ahead, because an activity cannot start after this
				// process is killed. Then it ends the process. The previous handler runs only if
				// these steps throw.
				public void uncaughtException(Thread t, Throwable e) {
					try {
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						String err = sw.toString();
						if (err.length() > 8000) err = err.substring(0, 8000);
						Intent it = new Intent(ctx, CrashActivity.class);
						it.putExtra("error", err);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						PendingIntent pi = PendingIntent.getActivity(ctx, 7711, it, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
						AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
						am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600, pi);
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(2);
					} catch (Throwable __ce) {
						if (prev != null) prev.uncaughtException(t, e);
					}
				}
			});
		} catch (Throwable __e) {}
	}
	
	public void _page() {}
	
	
	/**
	 * Validates before any request: username at least 3 characters after trimming, password at
	 * least 6 (not trimmed). The invalid row shakes. While the request runs, the button is
	 * disabled, which also gates the keyboard's Done action.
	 */
	void lgDoLogin() {
		final String u = hkEt(lgUserF).getText().toString().trim();
		final String p = hkEt(lgPassF).getText().toString();
		if (u.length() < 3) { hkShake(lgUserF); hkToast("نام کاربری را وارد کنید", false); return; }
		if (p.length() < 6) { hkShake(lgPassF); hkToast("رمز عبور حداقل ۶ کاراکتر است", false); return; }
		hkLoading(lgBtn, true, "در حال ورود…");
		hkApi("login", new String[]{"username", u, "password", p}, new HkCb() { public void done(boolean ok, JSONObject j, String msg) {
			if (ok) {
				String realUser = u;
				// Stores the server's canonical username when the response carries one, else what
				// was typed. Since ok implies j is non-null, reading the token here is safe.
				try { realUser = j.getJSONObject("user").optString("username", u); } catch (Throwable __e) {}
				hkSaveSession(j.optString("token"), realUser, p);
				hkGo(HomeActivity.class, true); finish();
			} else { hkLoading(lgBtn, false, "ورود"); hkShake(lgCol); hkToast(msg, false); }
		}});
	}
	
	/**
	 * Builds the screen inside linear1: glow stage, scroll column, a support button with an unread
	 * badge, logo and titles, the login card, and register and forgot-password links. Password
	 * Done triggers login only while the button is enabled, which prevents a second request while
	 * one is pending.
	 */
	public void _buildUi() {
		linear1.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		FrameLayout stage = hkStage(linear1);
		ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.setVerticalScrollBarEnabled(false);
		lgCol = hkCol(); lgCol.setPadding(hkDp(24), hkDp(16), hkDp(24), hkDp(28)); lgCol.setGravity(Gravity.CENTER_HORIZONTAL);
		sv.addView(lgCol, new ViewGroup.LayoutParams(-1, -2));
		stage.addView(sv, new FrameLayout.LayoutParams(-1, -1));

		// دکمهٔ پشتیبانی + نشان پیام‌های خوانده‌نشده
		LinearLayout topRow = hkRow(); topRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		FrameLayout chatWrap = new FrameLayout(this);
		chatWrap.addView(hkIconBtn("ic_chat", HK_TEXT, HK_CARD2, HK_LINE, 42, new View.OnClickListener() { public void onClick(View v) { hkTicketDialog(null); } }), new FrameLayout.LayoutParams(hkDp(42), hkDp(42)));
		final TextView hkBadge = new TextView(this);
		hkBadge.setTextSize(10); hkBadge.setTextColor(0xFFFFFFFF); hkBadge.setGravity(Gravity.CENTER);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xFFFF3B30); bg.setCornerRadius(hkDp(8));
		hkBadge.setBackground(bg);
		hkBadge.setMinWidth(hkDp(16)); hkBadge.setMinHeight(hkDp(16));
		hkBadge.setPadding(hkDp(3), 0, hkDp(3), 0);
		hkBadge.setVisibility(View.GONE);
		Typeface tfb = hkTf(); if (tfb != null) hkBadge.setTypeface(tfb);
		FrameLayout.LayoutParams bLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		bLp.gravity = Gravity.TOP | Gravity.RIGHT;
		bLp.setMargins(0, 0, 0, 0);
		chatWrap.addView(hkBadge, bLp);
		topRow.addView(chatWrap);
		// Starts the badge refresh and its 6-second poll immediately, so guest ticket replies show
		// before login.
		hkRefreshChatBadge(hkBadge);
		hkStartTicketBadgePoll(hkBadge);
		lgCol.addView(topRow, hkLp(-1, -2));
		// لوگوی رسمی
		ImageView logo = new ImageView(this);
		int lid = getResources().getIdentifier("logo", "drawable", getPackageName());
		if (lid != 0) logo.setImageResource(lid);
		lgCol.addView(logo, hkLpM(hkDp(88), hkDp(88), 0, 14, 0, 0));
		lgCol.addView(hkText("خوش آمدید", 26, HK_TEXT, true), hkLpM(-2, -2, 0, 16, 0, 0));
		TextView sub = hkText("برای مدیریت فایل\u200cهای JSON و HTML وارد حساب خود شوید", 13.5f, HK_MUTED, false);
		sub.setGravity(Gravity.CENTER);
		lgCol.addView(sub, hkLpM(-2, -2, 0, 6, 0, 22));
		LinearLayout card = hkCol();
		card.setBackground(hkGlass(26));
		card.setPadding(hkDp(18), hkDp(20), hkDp(18), hkDp(18));
		lgCol.addView(card, hkLp(-1, -2));
		lgUserF = hkField("نام کاربری", "ic_user", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		card.addView(lgUserF, hkLpM(-1, -2, 0, 0, 0, 12));
		lgPassF = hkField("رمز عبور", "ic_lock", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		hkAddEye(lgPassF);
		hkEt(lgPassF).setImeOptions(EditorInfo.IME_ACTION_DONE);
		hkEt(lgPassF).setOnEditorActionListener(new TextView.OnEditorActionListener() { public boolean onEditorAction(TextView v, int a, KeyEvent e) { if (lgBtn.isEnabled()) lgDoLogin(); return true; } });
		card.addView(lgPassF, hkLpM(-1, -2, 0, 0, 0, 18));
		lgBtn = hkButton("ورود", true);
		lgBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { lgDoLogin(); } });
		card.addView(lgBtn, hkLp(-1, -2));
		LinearLayout foot = hkRow(); foot.setGravity(Gravity.CENTER);
		foot.addView(hkText("حساب ندارید؟", 13.5f, HK_MUTED, false));
		TextView goReg = hkText("ثبت\u200cنام", 13.5f, HK_A1, true);
		goReg.setPadding(hkDp(8), hkDp(10), hkDp(8), hkDp(10)); goReg.setClickable(true);
		goReg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { hkGo(RegisterActivity.class, false); } });
		foot.addView(goReg);
		TextView goForgot = hkText("فراموشی رمز عبور؟", 13.5f, HK_A1, true);
		goForgot.setPadding(hkDp(10), hkDp(12), hkDp(10), hkDp(6)); goForgot.setClickable(true);
		goForgot.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			String pre = hkEt(lgUserF).getText().toString().trim();
			hkForgotTicket(pre);
		}});
		card.addView(goForgot, hkLpM(-2, -2, 0, 8, 0, 0));
		lgCol.addView(foot, hkLpM(-1, -2, 0, 18, 0, 0));
		TextView adminLink = hkText("", 11.5f, HK_MUTED, false); adminLink.setGravity(Gravity.CENTER);
		lgCol.addView(adminLink, hkLpM(-1, -2, 8, 6, 8, 0));
		
	}
	
	/**
	 * Fades in each direct child of the login column in turn, 70 ms apart after an initial 40 ms.
	 */
	public void _playIntro() {
		hkStagger(lgCol, 40, 70);
		
	}
	
}
