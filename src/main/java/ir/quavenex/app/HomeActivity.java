/*
 * Builds, entirely in code, a home screen that lists, filters, searches, creates, edits, shares
 * and deletes the user's JSON and HTML files on a remote server. It also holds the helpers the
 * rest of the screen depends on: preferences, HTTP calls, system notifications, guest support
 * tickets, dialogs and styled views. Every server call goes through hkApi, which posts form data
 * on a worker thread and hands a parsed JSON reply back on the UI thread. One SharedPreferences
 * file, reached through hkPrefs, holds the session, cursors and per-item "seen" markers. onCreate
 * installs the crash handler, builds the UI and plays the intro; onResume reloads the list and
 * starts the polls, and onPause stops only the 15 s live sync.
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
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
	
	private LinearLayout linear1;
	
	/**
	 * Used whenever the stored server address is missing or shorter than 8 characters. File links
	 * and API URLs are made by appending to the chosen base, so it has to end with a slash.
	 * HK_ADMIN_URL is always built on this default, even when another server is stored.
	 */
	final String HK_DEFAULT_BASE = "https://app-host.example/files/";
	final String HK_ADMIN_URL = HK_DEFAULT_BASE + "admin/";
	final int HK_BG = 0xFF0D0D12;     // مشکی
	final int HK_CARD = 0xFF16161D;     // کارت تیره
	final int HK_CARD2 = 0xFF1D1D27;     // کارت روشن‌تر
	final int HK_LINE = 0xFF2A2A36;     // خط
	final int HK_TEXT = 0xFFF4F4F8;     // متن روشن
	final int HK_MUTED = 0xFF8E8E9A;     // متن کم‌رنگ
	/**
	 * The two accent colours. hkGrad runs from HK_A1 at the top-left to HK_A2 at the bottom-right.
	 * HK_A1 on its own marks focused fields and unread tickets.
	 */
	final int HK_A1 = 0xFFFF5E3A;
	final int HK_A2 = 0xFFD6285A;
	final int HK_OK = 0xFF35D07F;
	final int HK_BAD = 0xFFFF5468;     // قرمز
	final int HK_WARN = 0xFFFFB020;     // طلایی
	
	public void _kit() {
	}
	
	/**
	 * Converts dp to whole pixels by adding 0.5 before the int cast, which truncates. At density
	 * 2.75, 16 dp gives 44.0 + 0.5 = 44.5, cast to 44. Truncation goes toward zero, so the
	 * negative margins used below round differently: at density 3, hkDp(-10) gives -30 + 0.5 =
	 * -29.5, cast to -29.
	 */
	int hkDp(float dp) {
		return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
	}
	
	// ================= Settings & HTTP =================
	
	SharedPreferences hkPrefs() {
		// Every preference access in this class passes through here, so the migration check runs
		// on each call. It only copies the session when the current file has neither a token nor a
		// user name and the older file still has one of them.
		SharedPreferences p = getSharedPreferences("na_prefs", MODE_PRIVATE);
		try {
			if (!p.contains("token") && !p.contains("user")) {
				SharedPreferences old = getSharedPreferences("hell_prefs", MODE_PRIVATE);
				if (old.contains("token") || old.contains("user")) {
					// The four session keys are copied as a group; missing values are written as
					// empty strings. Writing even an empty token makes contains("token") true, so
					// the migration condition fails on every later call. commit() is synchronous,
					// so the copied session is readable as soon as this method returns.
					p.edit().putString("token", old.getString("token", "")).putString("user", old.getString("user", "")).putString("pass", old.getString("pass", "")).putString("session_ip", old.getString("session_ip", "")).commit();
					old.edit().clear().commit();
				}
			}
		} catch (Throwable ignored) {
		}
		return p;
	}
	
	
	String hkBase() {
		// Any stored value shorter than 8 characters, including the empty default, falls back to
		// HK_DEFAULT_BASE. Otherwise all trailing slashes are stripped and exactly one is added
		// back, so values ending in "files", "files/" or "files//" all end in "files/".
		String s = hkPrefs().getString("server", ""); return s.length() < 8 ? HK_DEFAULT_BASE : s.replaceAll("/+$", "") + "/";
	}
	
	
	String hkToken() {
		return hkPrefs().getString("token", "");
	}
	
	// حالت مهمان (بدون ورود): شناسهٔ پایدار برای چت پشتیبانی
	String hkDeviceGuestId() {
		try {
			// شناسهٔ یکتای همین گوشی → فقط یک مهمان برای هر گوشی
			String aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// The platform identifier is used only when it is non-null, at least 8 characters long
			// and not equal to the single fixed value rejected here. In every other case the
			// method falls through and returns an empty string, and hkGuestId uses its stored
			// random id instead.
			if (aid != null && aid.length() >= 8 && !"9774d56d682e549c".equals(aid)) {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				// The identifier is hashed with a fixed text prefix, so requests carry only the
				// digest. Only the first 16 of the 32 SHA-256 bytes are kept, each written as two
				// lowercase hex digits. The result is "d" plus 32 hex characters, 33 characters in
				// all.
				byte[] d = md.digest(("na-server:" + aid).getBytes("UTF-8"));
				StringBuilder sb = new StringBuilder("d");
				for (int i = 0; i < 16; i++)
					sb.append(String.format(Locale.US, "%02x", d[i] & 0xff));
				return sb.toString();
			}
		} catch (Throwable ignored) {
		}
		return "";
	}
	String hkGuestId() {
		// When the device-derived id exists it is always returned, so the same phone gets the same
		// guest id whatever the preferences hold. A random id is created only when there is no
		// device id and the stored guest_id is shorter than 8 characters. That id is a UUID with
		// its dashes removed, which is 32 hex characters. It is committed at once, so later calls
		// reuse it.
		String dev = hkDeviceGuestId();
		if (dev.length() > 0) return dev;
		SharedPreferences p = hkPrefs();
		String gid = p.getString("guest_id", "");
		if (gid.length() < 8) {
			gid = UUID.randomUUID().toString().replace("-", "");
			if (gid.length() > 32) gid = gid.substring(0, 32);
			p.edit().putString("guest_id", gid).commit();
		}
		return gid;
	}
	void hkRefreshChatBadge(TextView badge) {
		try {
			if (badge == null) return;
			// Sends the guest id to "tickets" and adds up, across all tickets, the admin messages
			// that hkTicketNewMsgs counts as new. The badge shows 1 to 9 as digits and any higher
			// count as "9+". It is hidden at zero, which is also the result when the call fails or
			// the reply has no ticket list.
			hkApi("tickets", new String[]{"guest_id", hkGuestId()}, new HkCb() {
				public void done(boolean ok, JSONObject j, String m) {
					try {
						int unread = 0;
						if (ok && j != null) {
							JSONArray arr = j.optJSONArray("tickets");
							unread = hkCountUnreadTickets(arr);
						}
						if (unread > 0) {
							badge.setText(unread > 9 ? "9+" : String.valueOf(unread));
							badge.setVisibility(View.VISIBLE);
						} else {
							badge.setVisibility(View.GONE);
						}
					} catch (Throwable ignored) {
					}
				}
			});
		} catch (Throwable ignored) {
		}
	}
	String hkUser() {
		return hkPrefs().getString("user", "");
	}
	
	// ================= Chat unread helpers =================
	boolean hkTicketIsUnread(JSONObject t) {
		if (t == null) return false;
		int id = t.optInt("id");
		// Reads the two markers that hkTicketMarkRead writes for each ticket id. tseen_ holds the
		// newest admin time already seen, and tseen_n_ holds the number of admin messages seen, or
		// -1 if the ticket was never opened.
		long seenAt = hkPrefs().getLong("tseen_" + id, 0);
		int seenN = hkPrefs().getInt("tseen_n_" + id, -1);
		JSONArray msgs = t.optJSONArray("msgs");
		long lastAdmin = 0;
		int nAdmin = 0;
		if (msgs != null)
			for (int j = 0; j < msgs.length(); j++) {
				JSONObject m = msgs.optJSONObject(j);
				if (m != null && "admin".equals(m.optString("by"))) {
					nAdmin++;
					long ti = m.optLong("time");
					if (ti > lastAdmin) lastAdmin = ti;
				}
			}
		// unread only if there are admin messages newer than seen
		if (nAdmin == 0) return false;
		// A ticket that was opened before counts as read when no admin message was added and none
		// is newer than the seen time. Example: seenN 2, seenAt 500 and admin times 300 and 450
		// return false here. A third admin message at 600 makes nAdmin 3 and lastAdmin 600, so
		// this test fails and the last line returns 600 > 500, true.
		if (seenN >= 0 && nAdmin <= seenN && lastAdmin <= seenAt) return false;
		return lastAdmin != 0 && lastAdmin > seenAt;
	}
	void hkStartTicketBadgePoll(final TextView badge) {
		try {
			if (badge == null) return;
			hkRefreshChatBadge(badge);
			// Each run refreshes the badge, then calls this method again. That call refreshes once
			// more and posts the next run 6 seconds later. The chain therefore keeps itself going
			// until the activity is finishing; onPause does not stop it.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					try {
						if (isFinishing()) return;
						hkRefreshChatBadge(badge);
						hkStartTicketBadgePoll(badge);
					} catch (Throwable ignored) {
					}
				}
			}, 6000);
		} catch (Throwable ignored) {
		}
	}
	void hkTicketMarkRead(JSONObject t) {
		try {
			if (t == null) return;
			int id = t.optInt("id");
			// A missing id reads as 0. Skipping ids of 0 or below keeps such tickets from all
			// writing to the same tseen_0 keys.
			if (id <= 0) return;
			JSONArray msgs = t.optJSONArray("msgs");
			long lastAdmin = 0;
			int nAdmin = 0;
			if (msgs != null)
				for (int j = 0; j < msgs.length(); j++) {
					JSONObject m = msgs.optJSONObject(j);
					if (m != null && "admin".equals(m.optString("by"))) {
						nAdmin++;
						long ti = m.optLong("time");
						if (ti > lastAdmin) lastAdmin = ti;
					}
				}
			// Message times are compared in whole seconds, so the clock is divided down to match.
			// The stored seen time is the later of the newest admin message time and now. A reply
			// stamped up to this moment is therefore covered, and with no admin messages the
			// current time is stored. Example: newest admin time 1000 and now 1200 store 1200
			// together with the admin count.
			long now = System.currentTimeMillis() / 1000L;
			if (lastAdmin <= 0) lastAdmin = now;
			if (lastAdmin < now) lastAdmin = now;
			SharedPreferences.Editor ed = hkPrefs().edit();
			ed.putLong("tseen_" + id, lastAdmin);
			ed.putInt("tseen_n_" + id, nAdmin);
			ed.commit();
		} catch (Throwable ignored) {
		}
	}
	
	/**
	 * Counts admin messages newer than the seen time. For a never-opened ticket (seenN -1, seenAt
	 * 0), every admin message with a positive time counts. After the ticket is opened, new ones
	 * count only once the admin total has grown past seenN. Example: seenN 2, seenAt 100 and admin
	 * times 90, 120 and 130 give 2; with seenN 3 the same list gives 0.
	 */
	int hkTicketNewMsgs(JSONObject t) {
		if (t == null) return 0;
		int id = t.optInt("id");
		long seenAt = hkPrefs().getLong("tseen_" + id, 0);
		int seenN = hkPrefs().getInt("tseen_n_" + id, -1);
		JSONArray msgs = t.optJSONArray("msgs");
		int nAdmin = 0, unreadNew = 0;
		if (msgs != null)
			for (int j = 0; j < msgs.length(); j++) {
				JSONObject m = msgs.optJSONObject(j);
				if (m == null || !"admin".equals(m.optString("by"))) continue;
				nAdmin++;
				if (m.optLong("time") > seenAt) unreadNew++;
			}
		if (seenN < 0) return unreadNew;
		return (nAdmin > seenN) ? unreadNew : 0;
	}
	/**
	 * Adds up hkTicketNewMsgs over the array. Entries that are not objects come back as null and
	 * add 0; a null array gives 0.
	 */
	int hkCountUnreadTickets(JSONArray arr) {
		int u = 0;
		if (arr == null) return 0;
		for (int i = 0; i < arr.length(); i++)
			u += hkTicketNewMsgs(arr.optJSONObject(i));
		return u;
	}
	
	// ================= Notifications =================
	
	void hkRequestNotifyPermission() {
		try {
			// Runtime notification permission exists only from API 33 on. Older versions need no
			// prompt, so nothing is asked there. On 33 and above the prompt is raised only while
			// the permission is still missing.
			if (Build.VERSION.SDK_INT >= 33) {
				if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 9911);
				}
			}
		} catch (Throwable ignored) {
		}
	}
	
	
	void hkShowNotify(String title, String text) {   hkShowNotifyEx(title, text, "", ""); }

	static int hkNidSeq; // keeps ids of notices shown in the same millisecond apart
	// نوتیفیکیشن با قابلیت زنگ/ویبره، آیکن برند، لینک کلیک‌پذیر و تصویر بزرگ
	void hkShowNotifyEx(String title, String text, String link, String img) {
		try {
			// A blank title falls back to a fixed app label. Null text, link and image become
			// empty strings, so the length checks below never meet null.
			if (title == null || title.length() <= 0) title = "NA Server";
			final String txtF = (text != null) ? text : "";
			String link2 = (link != null) ? link.trim() : "";
			String img2 = (img != null) ? img.trim() : "";
			final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (nm == null) return;
			if (Build.VERSION.SDK_INT >= 26) {
				// Every notice is posted on this one high-importance channel. Creating it again on
				// each call keeps the same id, and the channel's sound and vibration settings
				// apply from API 26 on. The builder's priority, defaults and sound matter only on
				// older versions.
				String chId = "na_server_alerts";
				NotificationChannel ch = new NotificationChannel(chId, "اعلان NA Server", NotificationManager.IMPORTANCE_HIGH);
				ch.enableVibration(true);
				ch.enableLights(true);
				try {
					Uri snd = Settings.System.DEFAULT_NOTIFICATION_URI;
					AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
					ch.setSound(snd, aa);
				} catch (Throwable ignored) {
				}
				nm.createNotificationChannel(ch);
			}
			final Notification.Builder b = (Build.VERSION.SDK_INT >= 26) ? new Notification.Builder(this, "na_server_alerts") : new Notification.Builder(this);
			if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH);
			// The small icon is looked up by name at run time. It is a drawable named ic_notify if
			// one is packaged, otherwise the app's own icon, otherwise a platform info icon, so
			// setSmallIcon always gets a non-zero id.
			int icon = getResources().getIdentifier("ic_notify", "drawable", getPackageName());
			if (icon == 0) icon = getApplicationInfo().icon;
			if (icon == 0) icon = android.R.drawable.ic_dialog_info;
			b.setSmallIcon(icon);
			b.setContentTitle(title);
			b.setContentText(txtF);
			b.setAutoCancel(true);
			b.setDefaults(Notification.DEFAULT_ALL);
			try {
				b.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
			} catch (Throwable ignored) {
			}
			if (link2.length() > 0) {
				try {
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(link2));
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					int fl = PendingIntent.FLAG_UPDATE_CURRENT;
					if (Build.VERSION.SDK_INT >= 23) fl |= PendingIntent.FLAG_IMMUTABLE;
					// The request code is the low 16 bits of the clock, 0 to 65535. Links posted
					// at different milliseconds therefore usually get separate PendingIntents,
					// rather than FLAG_UPDATE_CURRENT rewriting one shared intent. Two notices
					// whose times differ by an exact multiple of 65536 ms would share one. The
					// same intent serves both the tap on the notice and its action button.
					PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), (int) (System.currentTimeMillis() & 0xFFFF), it, fl);
					b.setContentIntent(pi);
					if (Build.VERSION.SDK_INT >= 20) b.addAction(icon, "باز کردن لینک", pi);
				} catch (Throwable ignored) {
				}
			}
			// The id keeps the low 20 bits of clock plus counter, so it lies between 0 and
			// 1048575. A new notice replaces an older one only when both land on the same value.
			final int nid = (int) ((System.currentTimeMillis() + hkNidSeq++) & 0xFFFFF);
			final String fimg = img2;
			final Notification.Builder fb = b;
			final String fx = txtF;
			// With an image URL, the builder is finished on a new thread. The thread downloads the
			// picture with 4 s connect and read timeouts, then posts the notice on the UI thread.
			// A failed download or decode leaves the bitmap null and falls back to the big-text
			// style, so the notice is still shown without the picture.
			if (fimg.length() > 0) {
				new Thread(new Runnable() {
					public void run() {
						Bitmap bmp = null;
						try {
							HttpURLConnection c = (HttpURLConnection) new URL(fimg).openConnection();
							c.setConnectTimeout(4000);
							c.setReadTimeout(4000);
							c.connect();
							InputStream in = c.getInputStream();
							bmp = BitmapFactory.decodeStream(in);
							in.close();
						} catch (Throwable ignored) {
							bmp = null;
						}
						final Bitmap fbmp = bmp;
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									if (fbmp != null) {
										fb.setLargeIcon(fbmp);
										if (Build.VERSION.SDK_INT >= 16) {
											// The picture also becomes the large icon in the
											// collapsed view. Passing null to bigLargeIcon removes
											// that icon once the notice is expanded, so the image
											// does not appear twice.
											fb.setStyle(new Notification.BigPictureStyle().bigPicture(fbmp).setSummaryText(fx).bigLargeIcon((Bitmap) null));
										}
									} else {
										if (Build.VERSION.SDK_INT >= 16) fb.setStyle(new Notification.BigTextStyle().bigText(fx));
									}
									nm.notify(nid, fb.build());
								} catch (Throwable e) {
									try {
										nm.notify(nid, fb.build());
									} catch (Throwable ignored) {
									}
								}
							}
						});
					}
				}).start();
			} else {
				if (Build.VERSION.SDK_INT >= 16) b.setStyle(new Notification.BigTextStyle().bigText(txtF));
				nm.notify(nid, b.build());
			}
		} catch (Throwable ignored) {
		}
	}

	void hkCheckNotifications() {
		try {
			hkRequestNotifyPermission();
			// Server notifications belong to an account, so without a token nothing is fetched.
			// The permission prompt above is still raised first.
			if (hkToken() == null || hkToken().length() == 0) return;
			hkApi("notifications", new String[0], new HkCb() {
				public void done(boolean ok, JSONObject j, String m) {
					try {
						if (!ok || j == null) return;
						JSONArray arr = j.optJSONArray("notifications");
						if (arr == null || arr.length() == 0) return;
						for (int i = 0; i < arr.length(); i++) {
							JSONObject n = arr.optJSONObject(i);
							if (n == null || n.optBoolean("read", false)) continue;
							int id = n.optInt("id");
							String key = "nshown_" + id;
							// Each id is shown at most once on this device. The nshown_ marker is
							// committed before display, so the 5 second poll in hkNotifyPoll skips
							// the id even while the read report below is still in flight. Items
							// that the server already flags as read are skipped without being
							// marked.
							if (hkPrefs().getBoolean(key, false)) continue;
							String title = n.optString("title", "اعلان");
							String text = n.optString("text", "");
							String link = n.optString("link", "");
							String img = n.optString("image", "");
							// فقط یک‌بار نشان بده
							hkPrefs().edit().putBoolean(key, true).commit();
							hkShowNotifyEx(title, text, link, img);
							try {
								// The read report is sent without a callback. If it fails, the
								// server copy stays unread, but the local marker still keeps the
								// notice from showing again here.
								hkApi("notification_read", new String[]{"id", String.valueOf(id)}, null);
							} catch (Throwable ignored2) {
							}
						}
					} catch (Throwable ignored) {
					}
				}
			});
		} catch (Throwable ignored) {
		}
	}

	// فراخوانی جدول ads: هر تبلیغ جدید فقط یک‌بار (پیگیری با ads_after) به صورت اعلان نمایش داده می‌شود
	void hkCheckAds() {
		try {
			// ads_after acts as a cursor. The server is asked for ads after it, and ids at or
			// below it are skipped here as well. The highest id met in the loop is stored
			// afterwards. Example: cursor 7 and ids 8, 10 and 9 show three notices and store 10.
			// The adshown_ key is a second per-id guard on top of the cursor.
			final int after = hkPrefs().getInt("ads_after", 0);
			hkApi("ads", new String[]{"after_id", String.valueOf(after)}, new HkCb() {
				public void done(boolean ok, JSONObject j, String m) {
					try {
						if (!ok || j == null) return;
						JSONArray arr = j.optJSONArray("ads");
						if (arr == null) return;
						int maxId = after;
						for (int i = 0; i < arr.length(); i++) {
							JSONObject a = arr.optJSONObject(i);
							if (a == null) continue;
							int id = a.optInt("id", 0);
							if (id <= after) continue; // قبلاً به‌عنوان تبلیغ پردازش شده
							if (id > maxId) maxId = id;
							String key = "adshown_" + id;
							if (hkPrefs().getBoolean(key, false)) continue;
							hkPrefs().edit().putBoolean(key, true).commit();
							String title = a.optString("title", "تبلیغ");
							String text  = a.optString("text", "");
							String link  = a.optString("link", "");
							String img   = a.optString("image", "");
							hkShowNotifyEx(title, text, link, img);
						}
						if (maxId > after) hkPrefs().edit().putInt("ads_after", maxId).commit();
					} catch (Throwable ignored) {
					}
				}
			});
		} catch (Throwable ignored) {
		}
	}

	// درخواست حذف محدودیت صرفه‌جویی باتری
	void hkRequestBatteryUnrestricted() {
		try {
			// The exemption screen exists from API 23 on. When the package is already exempt, or
			// the power service is missing, nothing opens. Otherwise the system request for this
			// package is started.
			if (Build.VERSION.SDK_INT < 23) return;
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			String pkg = getPackageName();
			if (pm == null || pm.isIgnoringBatteryOptimizations(pkg)) return;
			Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			it.setData(Uri.parse("package:" + pkg));
			startActivity(it);
		} catch (Throwable ignored) {
		}
	}

	// اجرای سرویس پس‌زمینهٔ تبلیغات و زمان‌بندی اجرای بعدی آن با AlarmManager
	void hkScheduleAdAlarms() {
		try {
			// The service is started at once: as a foreground-service start on API 26 and above,
			// and as a plain start below. A failure here is swallowed, and the alarm below is
			// still scheduled.
			Intent si = new Intent(getApplicationContext(), AdsBgService.class);
			if (Build.VERSION.SDK_INT >= 26) getApplicationContext().startForegroundService(si);
			else getApplicationContext().startService(si);
		} catch (Throwable ignored) {
		}
		try {
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (am == null) return;
			int code = 44001;
			Intent it = new Intent(getApplicationContext(), AdsBgService.class);
			int fl = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 23) fl |= PendingIntent.FLAG_IMMUTABLE;
			// The fixed request code and the same service intent give the same PendingIntent on
			// every call. Each call therefore replaces the pending alarm instead of adding another
			// one. FLAG_IMMUTABLE is added from API 23 on.
			PendingIntent pi = PendingIntent.getService(getApplicationContext(), code, it, fl);
			long fire = System.currentTimeMillis() + 120000L; // ~۲ دقیقه دیگر
			try {
				if (Build.VERSION.SDK_INT >= 21) {
					// On API 21 and above the wake-up is booked as an alarm clock, which fires at
					// the set time even in idle. If setting it throws, a plain set() is used, and
					// the system may then deliver it late.
					am.setAlarmClock(new AlarmManager.AlarmClockInfo(fire, pi), pi);
				} else if (Build.VERSION.SDK_INT >= 23) {
					am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, pi);
				} else {
					am.setExact(AlarmManager.RTC_WAKEUP, fire, pi);
				}
			} catch (Throwable t) {
				am.set(AlarmManager.RTC_WAKEUP, fire, pi);
			}
		} catch (Throwable ignored) {
		}
	}

	// استعلام دوره‌ای اعلان‌ها/تبلیغ‌ها: هنگام اتصال اینترنت یک استعلام و سپس هر ~۵ ثانیه
	boolean hkPollSched = false;
	void hkNotifyPoll() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
			// Both checks run only when a network is connected. If the connectivity lookup itself
			// throws, they are run anyway.
			if (ni != null && ni.isConnected()) {
				hkCheckNotifications();
				hkCheckAds();
			}
		} catch (Throwable ignored) {
			try { hkCheckNotifications(); hkCheckAds(); } catch (Throwable ignored2) {}
		}
		// hkPollSched lets only one 5 s tick be pending, however many callers invoke this method
		// (resume, the refresh button, delete). The tick clears the flag before calling back in,
		// and that call books the next tick. The loop ends only once the activity is finishing;
		// pausing does not stop it.
		if (!hkPollSched) {
			hkPollSched = true;
			try {
				Handler hh = new Handler(Looper.getMainLooper());
				hh.postDelayed(new Runnable() {
					public void run() {
						hkPollSched = false;
						try {
							if (isFinishing()) return;
							hkNotifyPoll();
						} catch (Throwable ignored) {}
					}
				}, 5000L);
			} catch (Throwable ignored) { hkPollSched = false; }
		}
	}

	/**
	 * hkApi calls this on the UI thread. ok mirrors the reply's "ok" field, j is the parsed reply
	 * or null, and msg is the server's message or a local error text.
	 */
	interface HkCb {
		void done(boolean ok, JSONObject j, String msg);
	}
	
	
	/**
	 * Base, token and device fields are read on the calling thread before the worker starts, so a
	 * request already running is not affected by later preference changes. The body is the token
	 * (when present), then kv as name/value pairs, then the device pairs. Example: kv
	 * {"id","5","text",null} with a token gives token=…&id=5&text=&brand=…. A trailing odd kv
	 * element is ignored.
	 */
	void hkApi(final String api, final String[] kv, final HkCb cb) {
		final String base = hkBase();
		final String token = hkToken();
		final String[] dev = hkDeviceKv();
		new Thread(new Runnable() {
			public void run() {
				boolean good = false;
				String msg = "";
				JSONObject j = null;
				HttpURLConnection c = null;
				try {
					// Each API name becomes base + "api/" + name + ".php", and every call is a
					// form-encoded POST.
					URL u = new URL(base + "api/" + api + ".php");
					c = (HttpURLConnection) u.openConnection();
					c.setConnectTimeout(15000);
					c.setReadTimeout(20000);
					c.setRequestMethod("POST");
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					c.setRequestProperty("Accept", "application/json");
					StringBuilder sb = new StringBuilder();
					if (token.length() > 0)
						sb.append("token=").append(URLEncoder.encode(token, "UTF-8"));
					if (kv != null)
						for (int i = 0; i + 1 < kv.length; i += 2) {
							if (sb.length() > 0) sb.append('&');
							sb.append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
						}
					// اطلاعات دستگاه و نسخهٔ اپ همراه هر درخواست
					for (int i = 0; i + 1 < dev.length; i += 2) {
						// The device field names are fixed ASCII words, so only their values are
						// URL-encoded.
						sb.append('&').append(dev[i]).append('=').append(URLEncoder.encode(dev[i + 1], "UTF-8"));
					}
					byte[] body = sb.toString().getBytes("UTF-8");
					// The body is encoded to bytes first, so its exact length is known.
					// Fixed-length streaming then sends that length up front instead of buffering
					// the body inside the connection.
					c.setFixedLengthStreamingMode(body.length);
					OutputStream os = c.getOutputStream();
					os.write(body);
					os.close();
					// For status 400 and above the error stream is read instead. A JSON error body
					// from the server is therefore still parsed, and its message reaches the
					// caller.
					InputStream is = (c.getResponseCode() >= 400) ? c.getErrorStream() : c.getInputStream();
					StringBuilder resp = new StringBuilder();
					if (is != null) {
						BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						String ln;
						while ((ln = r.readLine()) != null)
							resp.append(ln).append('\n');
						r.close();
					}
					try {
						// The reply has to be one JSON object; any other body gives j = null and a
						// local "invalid response" message. A parsed reply without ok=true and
						// without a message gets a generic error text instead of an empty one.
						j = new JSONObject(resp.toString().trim());
						good = j.optBoolean("ok", false);
						msg = j.optString("message", "");
					} catch (Throwable e) {
						good = false;
						msg = "پاسخ سرور نامعتبر است.";
						j = null;
					}
					if (!good && msg.length() == 0) msg = "خطای نامشخص از سرور";
				} catch (IOException e) {
					j = null;
					good = false;
					msg = "اتصال به سرور برقرار نشد. اینترنت را بررسی کنید.";
				} catch (Throwable e) {
					j = null;
					good = false;
					msg = "خطا: " + e.getMessage();
				} finally {
					if (c != null) c.disconnect();
				}
				final boolean fOk = good;
				final JSONObject fJ = j;
				final String fMsg = msg;
				runOnUiThread(new Runnable() {
					public void run() {
						// Replies that arrive after the activity started finishing are dropped, so
						// no callback touches a closing screen.
						if (isFinishing()) return;
						// اگر نشست باطل شد، به صفحهٔ ورود برو
						if (!fOk && fJ != null && "auth".equals(fJ.optString("error"))) {
							hkLogout(false);
							return;
						}
						if (cb != null) cb.done(fOk, fJ, fMsg);
					}
				});
			}
		}).start();
	}
	
	
	
	void hkSaveSession(String token, String user) {
		hkSaveSession(token, user, null);
	}
	/**
	 * The password is written only when it is non-empty. The two-argument form therefore keeps
	 * whatever password was saved earlier.
	 */
	void hkSaveSession(String token, String user, String pass) {
		SharedPreferences.Editor ed = hkPrefs().edit();
		ed.putString("token", token).putString("user", user);
		if (pass != null && pass.length() > 0) ed.putString("pass", pass);
		ed.commit();
	}

	// خروج از حساب؛ رفتن به صفحهٔ ورود تمام مسیر تاریخچه را پاک می‌کند تا "بازگشت" ممکن نباشد
	void hkLogout(boolean callServer) {
		// The server logout still carries the token, because hkApi reads it before returning, even
		// though the next line removes it. The request has no callback, so local logout goes ahead
		// whatever the server answers.
		if (callServer && hkToken().length() > 0) hkApi("logout", null, null);
		hkPrefs().edit().remove("token").remove("user").remove("pass").commit();
		hkGo(LoginActivity.class, true);
		finish();
	}
	
	// ================= UI builders =================
	Typeface hkFontCache;
	boolean hkFontTried = false;
	/**
	 * The font asset is loaded at most once. hkFontTried also stops retries after a failure, and
	 * callers treat a null result as "use the system font".
	 */
	Typeface hkTf() {
		if (!hkFontTried) {
			hkFontTried = true;
			try {
				hkFontCache = Typeface.createFromAsset(getAssets(), "fonts/vazir.ttf");
			} catch (Throwable e) {
				hkFontCache = null;
			}
		}
		return hkFontCache;
	}
	void hkSystemBars() {
		try {
			getWindow().setStatusBarColor(HK_BG);
			getWindow().setNavigationBarColor(HK_BG);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} catch (Throwable ignored) {
		}
	}
	/**
	 * With asRoot the target starts a fresh task and the current task is cleared, so Back cannot
	 * return here. Without it the screen is pushed on top as usual. Both cases use a cross-fade.
	 */
	void hkGo(Class<?> c, boolean asRoot) {
		Intent i = new Intent(this, c);
		if (asRoot) i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	GradientDrawable hkRound(int color, float rDp) {
		GradientDrawable g = new GradientDrawable();
		g.setColor(color);
		g.setCornerRadius(hkDp(rDp));
		return g;
	}
	/**
	 * The border is always 1 dp. Radii are passed in dp and converted inside hkRound, so callers
	 * pass design values such as 14.
	 */
	GradientDrawable hkStroke(int fill, int stroke, float rDp) {
		GradientDrawable g = hkRound(fill, rDp);
		g.setStroke(hkDp(1), stroke);
		return g;
	}
	GradientDrawable hkGrad(float rDp) {
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{HK_A1, HK_A2});
		g.setCornerRadius(hkDp(rDp));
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
	 * Width and height are raw values: -1 means MATCH_PARENT and -2 means WRAP_CONTENT, as used
	 * throughout, while the four margins are given in dp.
	 */
	LinearLayout.LayoutParams hkLpM(int w, int h, float l, float t, float r, float b) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		lp.setMargins(hkDp(l), hkDp(t), hkDp(r), hkDp(b));
		return lp;
	}
	/**
	 * The size is in sp. Without the custom font, bold falls back to the default face in bold, and
	 * normal text keeps the default face untouched.
	 */
	TextView hkText(String t, float sp, int color, boolean bold) {
		TextView tv = new TextView(this);
		tv.setText(t);
		tv.setTextSize(sp);
		tv.setTextColor(color);
		Typeface tf = hkTf();
		if (tf != null) tv.setTypeface(tf, bold ? Typeface.BOLD : Typeface.NORMAL);
		else if (bold) tv.setTypeface(null, Typeface.BOLD);
		return tv;
	}
	ImageView hkIcon(String name, int tintColor, float sizeDp) {
		ImageView iv = new ImageView(this);
		// The drawable is found by name at run time. If it is missing, the view stays empty but is
		// still sized and tinted, so layouts do not shift.
		int id = getResources().getIdentifier(name, "drawable", getPackageName());
		if (id != 0) iv.setImageResource(id);
		iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int s = hkDp(sizeDp);
		iv.setLayoutParams(new LinearLayout.LayoutParams(s, s));
		return iv;
	}
	
	/**
	 * Returning false lets the touch carry on to normal click handling. The listener only shrinks
	 * the view to 95% on press and restores it on release or cancel.
	 */
	void hkPress(final View v) {
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View vv, MotionEvent e) {
				int a = e.getActionMasked();
				if (a == MotionEvent.ACTION_DOWN) {
					vv.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90).start();
				} else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
					vv.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
				}
				return false;
			}
		});
	}
	/**
	 * A stroke of 0 means no border. The icon is centred at half the button size: a 44 dp button
	 * holds a 22 dp icon. The LinearLayout params set at the end are replaced when a caller adds
	 * the button with its own params.
	 */
	FrameLayout hkIconBtn(String icon, int tint, int fill, int stroke, float sizeDp, View.OnClickListener oc) {
		final FrameLayout b = new FrameLayout(this);
		b.setBackground(stroke != 0 ? hkStroke(fill, stroke, 14) : hkRound(fill, 14));
		ImageView iv = hkIcon(icon, tint, sizeDp * 0.5f);
		b.addView(iv, new FrameLayout.LayoutParams(hkDp(sizeDp * 0.5f), hkDp(sizeDp * 0.5f), Gravity.CENTER));
		b.setClickable(true);
		b.setOnClickListener(oc);
		hkPress(b);
		b.setLayoutParams(new LinearLayout.LayoutParams(hkDp(sizeDp), hkDp(sizeDp)));
		return b;
	}
	TextView hkButton(String t, boolean primary) {
		TextView b = hkText(t, 15, Color.WHITE, true);
		b.setGravity(Gravity.CENTER);
		b.setPadding(hkDp(18), hkDp(14), hkDp(18), hkDp(14));
		b.setBackground(primary ? hkGrad(14) : hkStroke(HK_CARD2, HK_LINE, 14));
		b.setClickable(true);
		hkPress(b);
		return b;
	}
	/**
	 * Disables and dims the button while on. The caller has to pass the label to show in each
	 * state, because nothing remembers the previous one.
	 */
	void hkLoading(TextView b, boolean on, String label) {
		b.setEnabled(!on);
		b.setAlpha(on ? 0.65f : 1f);
		b.setText(label);
	}
	// فیلد ورودی کوچک
	LinearLayout hkField(String hint, String icon, int inputType) {
		// The EditText is stored as the row's tag so hkEt can reach it. hkEt therefore works only
		// on rows built here; any other tag fails the cast. Focus changes swap the border between
		// HK_LINE and HK_A1.
		LinearLayout row = hkRow();
		row.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
		row.setPadding(hkDp(14), 0, hkDp(8), 0);
		ImageView iv = hkIcon(icon, HK_MUTED, 20);
		row.addView(iv);
		EditText e = new EditText(this);
		e.setSingleLine(true);
		e.setInputType(inputType);
		e.setHint(hint);
		e.setHintTextColor(0xFF5E5E6C);
		e.setTextColor(HK_TEXT);
		e.setTextSize(15);
		e.setBackground(null);
		e.setPadding(hkDp(10), hkDp(14), hkDp(10), hkDp(14));
		Typeface tf = hkTf();
		if (tf != null) e.setTypeface(tf);
		row.addView(e, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		row.setTag(e);
		e.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean has) {
				row.setBackground(has ? hkStroke(HK_CARD2, HK_A1, 14) : hkStroke(HK_CARD2, HK_LINE, 14));
			}
		});
		return row;
	}
	EditText hkEt(View fieldRow) {
		return (EditText) fieldRow.getTag();
	}
	void hkAddEye(LinearLayout field) {
		// vis is a one-element array so the listener can flip it. Moving the selection to the end
		// puts the caret back after the change of transformation method.
		final EditText e = hkEt(field);
		ImageView eye = hkIcon("ic_eye", HK_MUTED, 20);
		eye.setPadding(hkDp(6), hkDp(6), hkDp(6), hkDp(6));
		eye.setLayoutParams(new LinearLayout.LayoutParams(hkDp(32), hkDp(32)));
		final boolean[] vis = new boolean[]{false};
		eye.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vis[0] = !vis[0];
				e.setTransformationMethod(vis[0] ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
				e.setSelection(e.getText().length());
				int id = getResources().getIdentifier(vis[0] ? "ic_eye_off" : "ic_eye", "drawable", getPackageName());
				if (id != 0) eye.setImageResource(id);
			}
		});
		field.addView(eye);
	}
	
	// ورود با محو شدن و لغزش به بالا
	void hkIn(final View v, int delay) {
		// The view starts invisible and 22 dp lower, then fades and slides into place over 420 ms
		// after the given delay.
		v.setAlpha(0f);
		v.setTranslationY(hkDp(22));
		v.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(420).setInterpolator(new DecelerateInterpolator()).start();
	}
	/**
	 * Each child starts one step later than the one before. For example, a start of 100 ms and a
	 * step of 60 ms give 100, 160 and 220 ms for three children.
	 */
	void hkStagger(ViewGroup parent, int startDelay, int step) {
		for (int i = 0; i < parent.getChildCount(); i++)
			hkIn(parent.getChildAt(i), startDelay + i * step);
	}
	void hkShake(View v) {
		// The view swings ±10, ±8 and ±4 dp and settles at 0 within 420 ms.
		ObjectAnimator o = ObjectAnimator.ofFloat(v, "translationX", 0, -hkDp(10), hkDp(10), -hkDp(8), hkDp(8), -hkDp(4), 0);
		o.setDuration(420);
		o.start();
	}
	
	// ================= Overlay toast =================
	FrameLayout hkOverlay;
	void hkEnsureOverlay() {
		// A new overlay is made when none exists or the old one has been detached. It covers
		// android.R.id.content with 60 dp of elevation, so toasts and the busy screen draw above
		// elevated views such as the 10 dp floating button.
		if (hkOverlay == null || hkOverlay.getParent() == null) {
			ViewGroup root = findViewById(android.R.id.content);
			hkOverlay = new FrameLayout(this);
			hkOverlay.setElevation(hkDp(60));
			root.addView(hkOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
	void hkToast(String msg, boolean ok) {
		try {
			// Each call adds its own label. Toasts that appear close together share the same top
			// position and overlap. Each one fades in for 260 ms, starts fading out 2600 ms after
			// it was posted, and is removed once that fade ends.
			hkEnsureOverlay();
			final TextView t = hkText(msg, 13.5f, Color.WHITE, true);
			t.setPadding(hkDp(16), hkDp(11), hkDp(16), hkDp(11));
			t.setBackground(hkStroke(0xF21F1F2A, ok ? HK_OK : HK_BAD, 14));
			t.setGravity(Gravity.CENTER);
			// The label can be at most the screen width minus 40 dp, so a long message wraps
			// instead of reaching the edges.
			t.setMaxWidth(getResources().getDisplayMetrics().widthPixels - hkDp(40));
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			lp.topMargin = hkDp(52);
			hkOverlay.addView(t, lp);
			t.setAlpha(0f);
			t.setTranslationY(-hkDp(20));
			t.animate().alpha(1f).translationY(0f).setDuration(260).start();
			t.postDelayed(new Runnable() {
				public void run() {
					t.animate().alpha(0f).translationY(-hkDp(14)).setDuration(260).withEndAction(new Runnable() {
						public void run() {
							try {
								hkOverlay.removeView(t);
							} catch (Throwable ignored) {
							}
						}
					}).start();
				}
			}, 2600);
		} catch (Throwable ignored) {
		}
	}
	
	// ================= Busy overlay: لوگوی اپ با انیمیشن تپش =================
	View hkBusyView;
	ObjectAnimator hkBusyAnim, hkBusyAnimY;
	void hkBusy(boolean on) {
		try {
			hkEnsureOverlay();
			if (on) {
				// A second "on" while the busy view exists is ignored, and a single "off" clears
				// it whatever number of "on" calls came before. The clickable backdrop swallows
				// touches meant for the screen beneath.
				if (hkBusyView != null) return;
				FrameLayout back = new FrameLayout(this);
				back.setBackgroundColor(0xCC000000);
				back.setClickable(true);
				LinearLayout card = new LinearLayout(this);
				card.setOrientation(LinearLayout.VERTICAL);
				card.setGravity(Gravity.CENTER);
				card.setBackground(hkRound(0xFF16161E, 18));
				card.setPadding(hkDp(22), hkDp(22), hkDp(22), hkDp(22));
				ImageView logo = new ImageView(this);
				try {
					int rid = getApplicationInfo().icon;
					if (rid != 0) logo.setImageResource(rid);
				} catch (Throwable ignored) {
				}
				logo.setScaleType(ImageView.ScaleType.FIT_XY);
				int ls = hkDp(56);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ls, ls);
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				card.addView(logo, lp);
				TextView lb = hkText("لطفا صبر کنید…", 13, HK_MUTED, false);
				card.addView(lb, hkLpM(-2, -2, 0, 12, 0, 0));
				FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
				back.addView(card, cp);
				// Both axes pulse between 92% and 105% over 650 ms, reversing forever, until "off"
				// cancels them.
				ObjectAnimator a1 = ObjectAnimator.ofFloat(card, "scaleX", 0.92f, 1.05f);
				ObjectAnimator a2 = ObjectAnimator.ofFloat(card, "scaleY", 0.92f, 1.05f);
				a1.setDuration(650);
				a2.setDuration(650);
				a1.setRepeatCount(ObjectAnimator.INFINITE);
				a2.setRepeatCount(ObjectAnimator.INFINITE);
				a1.setRepeatMode(ObjectAnimator.REVERSE);
				a2.setRepeatMode(ObjectAnimator.REVERSE);
				a1.start();
				a2.start();
				hkBusyAnim = a1;
				hkBusyAnimY = a2;
				hkOverlay.addView(back, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				hkBusyView = back;
			} else {
				if (hkBusyAnim != null) {
					try {
						hkBusyAnim.cancel();
					} catch (Throwable ignored) {
					}
					hkBusyAnim = null;
				}
				if (hkBusyAnimY != null) {
					try {
						hkBusyAnimY.cancel();
					} catch (Throwable ignored) {
					}
					hkBusyAnimY = null;
				}
				if (hkBusyView != null) {
					try {
						hkOverlay.removeView(hkBusyView);
					} catch (Throwable ignored) {
					}
					hkBusyView = null;
				}
			}
		} catch (Throwable ignored) {
		}
	}
	
	// ================= Modern dialogs =================
	Dialog hkMakeDialog(LinearLayout card) {
		// The dialog cannot be cancelled by Back or by tapping outside, so only the buttons the
		// caller adds can close it. The card is styled and laid out right-to-left here.
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setCancelable(false);
		d.setCanceledOnTouchOutside(false);
		card.setBackground(hkStroke(HK_CARD, HK_LINE, 24));
		card.setPadding(hkDp(22), hkDp(22), hkDp(22), hkDp(18));
		card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		d.setContentView(card);
		if (d.getWindow() != null) {
			d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// The width is 90% of the screen, capped at 380 dp. On a 1080 px screen at density 3
			// that is min(972, 1140), so 972 px.
			int w = (int) Math.min(getResources().getDisplayMetrics().widthPixels * 0.90f, hkDp(380));
			d.getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
			d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		return d;
	}
	void hkDialog(String title, String text, String okLabel, String noLabel, boolean danger, final Runnable ok, final Runnable no) {
		// danger swaps the confirm button's gradient for a red outline. A null noLabel leaves only
		// the confirm button. Each button dismisses before running its Runnable, so a Runnable
		// that opens another dialog does not stack it on this one.
		if (isFinishing()) return;
		try {
			LinearLayout card = hkCol();
			final Dialog d = hkMakeDialog(card);
			card.addView(hkText(title, 18, HK_TEXT, true));
			if (text != null && text.length() > 0) {
				TextView m = hkText(text, 13.5f, HK_MUTED, false);
				m.setLineSpacing(0, 1.25f);
				card.addView(m, hkLpM(-1, -2, 0, 8, 0, 0));
			}
			LinearLayout row = hkRow();
			TextView okB = hkButton(okLabel, !danger);
			if (danger) {
				okB.setBackground(hkStroke(0x33FF5468, HK_BAD, 14));
				okB.setTextColor(HK_BAD);
			}
			okB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						d.dismiss();
					} catch (Throwable ignored) {
					}
					if (ok != null) ok.run();
				}
			});
			row.addView(okB, hkLpM(0, -2, 6, 0, 0, 0));
			((LinearLayout.LayoutParams) okB.getLayoutParams()).weight = 1;
			if (noLabel != null) {
				TextView noB = hkButton(noLabel, false);
				noB.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							d.dismiss();
						} catch (Throwable ignored) {
						}
						if (no != null) no.run();
					}
				});
				row.addView(noB, hkLpM(0, -2, 0, 0, 0, 0));
				((LinearLayout.LayoutParams) noB.getLayoutParams()).weight = 1;
			}
			card.addView(row, hkLpM(-1, -2, 0, 18, 0, 0));
			d.show();
		} catch (Throwable ignored) {
		}
	}

	// ================= Env (device / app) for panel info =================
	String hkAppVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Throwable e) {
			return "";
		}
	}
	int hkAppVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Throwable e) {
			return 0;
		}
	}
	// جفت‌های kv برای ارسال به سرور: دستگاه + نسخهٔ اپ
	String[] hkDeviceKv() {
		// Name/value pairs at even and odd indices: brand (the manufacturer, or BRAND when that is
		// blank), model, Android release, SDK level and app version name. hkApi appends every pair
		// to each request. hkDeviceText reads indices 1, 3 and 5 by position, so the order
		// matters.
		String man = (Build.MANUFACTURER != null && Build.MANUFACTURER.trim().length() > 0) ? Build.MANUFACTURER : Build.BRAND;
		return new String[]{"brand", String.valueOf(man), "model", String.valueOf(Build.MODEL), "android", String.valueOf(Build.VERSION.RELEASE), "sdk", String.valueOf(Build.VERSION.SDK_INT), "app", hkAppVersionName()};
	}
	String hkDeviceText() {
		String[] d = hkDeviceKv();
		return String.valueOf(d[1]) + " " + d[3] + "  ·  Android " + d[5];
	}

	// ================= Forgot password via ticket (مهمان) =================
	void hkForgotTicket(String user) {
		// new boolean[2] makes both fields plain text, and the first field is filled in with the
		// user name passed in.
		hkForm("درخواست بازگشایی رمز", "نام کاربری و راه ارتباطی را بنویسید؛ پشتیبانی رمز موقت را در همین گفتگو برایتان می‌فرستد.", new String[]{"نام کاربری", "راه ارتباطی (اختیاری)"}, new String[]{user, ""}, new boolean[2], "ارسال به پشتیبانی", new HkVals() {
			public void run(String[] vals) {
				String u = (vals[0] != null) ? vals[0].trim() : "";
				// The trimmed user name must be at least 3 characters. Anything shorter only shows
				// a toast, and no request is sent.
				if (u.length() < 3) {
					hkToast("نام کاربری را درست وارد کنید", false);
					return;
				}
				String gid = "guest";
				try {
					gid = hkGuestId();
				} catch (Throwable ignored) {
				}
				hkBusy(true);
				hkApi("ticket", new String[]{"subject", "فراموشی رمز عبور", "message", "درخواست بازنشانی رمز عبور برای حساب: " + u, "contact", vals[1] != null ? vals[1].trim() : "", "guest_id", gid}, new HkCb() {
					public void done(boolean ok, JSONObject j, String msg) {
						hkBusy(false);
						if (ok) {
							hkToast("درخواست ثبت شد", true);
							JSONObject t = (j != null) ? j.optJSONObject("ticket") : null;
							// If the reply includes the created ticket, its conversation opens at
							// once; otherwise the guest's ticket list is shown.
							if (t != null) hkGuestChat(t, null);
							else hkTicketDialog(null);
						} else hkToast(msg == null ? "خطا" : msg, false);
					}
				});
			}
		});
	}
	
	// ================= Active sessions =================
	String hkUaShort(String ua) {
		// Keeps the bracketed part of a user-agent string, drops empty, "U" and "Linux" entries,
		// and joins the rest with " · ", capped at 46 characters. Example: "X/5.0 (Linux; U;
		// Android 9; Model-A) Y" gives "Android 9 · Model-A". Without brackets, or when nothing is
		// left, the raw string is cut to 40 characters.
		if (ua == null || ua.length() == 0) return "دستگاه ناشناس";
		// خلاصهٔ داخل پرانتز (مدل دستگاه: e.g. "Linux; Android 14; Pixel 8")
		int a = ua.indexOf("("), b = ua.indexOf(")");
		if (a >= 0 && b > a) {
			String inner = ua.substring(a + 1, b);
			String[] parts = inner.split(";");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				String p = parts[i].trim();
				if (p.length() <= 0 || p.equals("U") || p.equals("Linux")) continue;
				if (sb.length() > 0) sb.append(" · ");
				sb.append(p);
			}
			if (sb.length() > 0) return sb.length() > 46 ? sb.substring(0, 46) : sb.toString();
		}
		return ua.length() > 40 ? ua.substring(0, 40) : ua;
	}
	void hkSessionsDialog() {
		// Shows the busy overlay for the fetch. On success the sessions dialog opens; otherwise a
		// toast shows the error.
		hkBusy(true);
		hkApi("sessions", new String[0], new HkCb() {
			public void done(boolean ok, JSONObject j, String msg) {
				hkBusy(false);
				if (ok && j != null) hkShowSessions(j.optJSONArray("sessions"));
				else hkToast(msg == null ? "خطا" : msg, false);
			}
		});
	}
	void hkShowSessions(JSONArray arr) {
		if (isFinishing()) return;
		try {
			LinearLayout card = hkCol();
			final Dialog d = hkMakeDialog(card);
			card.addView(hkText("دستگاه‌های من", 18, HK_TEXT, true));
			card.addView(hkText("نشست‌های فعال حساب شما. دستگاه ناشناس را قطع کنید.", 12.5f, HK_MUTED, false), hkLpM(-1, -2, 0, 4, 0, 10));
			ScrollView sv = new ScrollView(this);
			LinearLayout list = hkCol();
			sv.addView(list);
			int n = (arr != null) ? arr.length() : 0;
			for (int i = 0; i < n; i++) {
				final JSONObject s = arr.optJSONObject(i);
				if (s == null) continue;
				LinearLayout row = hkRow();
				row.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
				row.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
				LinearLayout info = hkCol();
				boolean cur = s.optBoolean("current", false);
				String ua = hkUaShort(s.optString("ua", ""));
				// The session flagged current gets a "this device" prefix, and sessions whose
				// client is "web" get a "Web ·" label before the shortened user agent.
				String label = (cur ? "این دستگاه · " : "") + ("web".equals(s.optString("client", "")) ? "Web · " + ua : ua);
				info.addView(hkText(label, 13.5f, HK_TEXT, true));
				info.addView(hkText(s.optString("ip", "") + " · " + hkJalali(s.optLong("created", 0)), 11.5f, HK_MUTED, false), hkLpM(-2, -2, 0, 2, 0, 0));
				row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
				// The current session gets no revoke button, so this list cannot end the session
				// it runs in.
				if (!cur) {
					TextView rv = hkText("قطع", 13, 0xFFFF5470, true);
					rv.setPadding(hkDp(12), hkDp(8), hkDp(12), hkDp(8));
					rv.setClickable(true);
					rv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								d.dismiss();
							} catch (Throwable ignored) {
							}
							hkBusy(true);
							// After a revoke the list is fetched again and a new dialog opens,
							// because this one was already dismissed.
							hkApi("sessions", new String[]{"action", "revoke", "id", s.optString("id", "")}, new HkCb() {
								public void done(boolean ok, JSONObject j, String msg) {
									hkBusy(false);
									if (ok) {
										hkToast("دستگاه قطع شد", true);
										hkSessionsDialog();
									} else hkToast(msg == null ? "خطا" : msg, false);
								}
							});
						}
					});
					row.addView(rv);
				}
				list.addView(row, hkLpM(-1, -2, 0, 0, 0, 8));
			}
			if (n == 0) list.addView(hkText("نشستی پیدا نشد", 13, HK_MUTED, false));
			// The scroll area holds 64 dp per row, at least one and at most four rows: n = 0 gives
			// 64 dp and n = 6 gives 256 dp.
			card.addView(sv, new LinearLayout.LayoutParams(-1, hkDp(Math.min(Math.max(n, 1), 4) * 64)));
			TextView close = hkButton("بستن", false);
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						d.dismiss();
					} catch (Throwable ignored) {
					}
				}
			});
			card.addView(close, hkLpM(-1, -2, 0, 10, 0, 0));
			d.show();
		} catch (Throwable ignored) {
		}
	}
	
	// ================= Tickets (guest-capable) =================
	// لیست تیکت‌های مهمان + دکمهٔ تیکت جدید
	void hkTicketDialog(final Runnable after) {
		// The dialog shows at once with a loading line, and the list fills in when the guest's
		// tickets arrive. after is handed on to each next screen in the flow. On this path it runs
		// only from the close button on this list.
		if (isFinishing()) return;
		try {
			LinearLayout card = hkCol();
			final Dialog d = hkMakeDialog(card);
			card.addView(hkText("پشتیبانی", 18, HK_TEXT, true));
			final TextView status = hkText("در حال بارگذاری…", 13, HK_MUTED, false);
			card.addView(status, hkLpM(-1, -2, 0, 8, 0, 8));
			final LinearLayout list = hkCol();
			ScrollView sv = new ScrollView(this);
			sv.addView(list);
			card.addView(sv, new LinearLayout.LayoutParams(-1, hkDp(280)));
			TextView newB = hkButton("تیکت جدید", true);
			TextView closeB = hkButton("بستن", false);
			newB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						d.dismiss();
					} catch (Throwable ignored) {
					}
					hkGuestNewTicket(after);
				}
			});
			closeB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						d.dismiss();
					} catch (Throwable ignored) {
					}
					if (after != null) after.run();
				}
			});
			card.addView(newB, hkLpM(-1, -2, 0, 10, 0, 0));
			card.addView(closeB, hkLpM(-1, -2, 0, 8, 0, 0));
			d.show();
			String gid = "guest";
			try {
				gid = hkGuestId();
			} catch (Throwable ignored) {
			}
			hkApi("tickets", new String[]{"guest_id", gid}, new HkCb() {
				public void done(boolean ok, JSONObject j, String msg) {
					try {
						list.removeAllViews();
						if (!ok) {
							status.setText(msg == null ? "خطا در دریافت" : msg);
							return;
						}
						JSONArray arr = (j != null) ? j.optJSONArray("tickets") : null;
						// The status line uses the server's "unread" count, while row highlighting
						// uses the local seen markers, so the two can disagree.
						int unread = (j != null) ? j.optInt("unread", 0) : 0;
						if (arr == null || arr.length() == 0) {
							status.setText("هنوز تیکتی ندارید. «تیکت جدید» را بزنید.");
							return;
						}
						status.setText(unread > 0 ? unread + " پاسخ جدید" : arr.length() + " تیکت");
						for (int i = 0; i < arr.length(); i++) {
							final JSONObject t = arr.optJSONObject(i);
							if (t == null) continue;
							boolean un = hkTicketIsUnread(t);
							String subj = t.optString("subject", "بدون موضوع");
							if (un) subj = "● " + subj;
							TextView row = hkText("#" + t.optInt("id") + "  " + subj + "  (" + t.optString("status") + ")", 14, un ? HK_A1 : HK_TEXT, false);
							row.setPadding(hkDp(12), hkDp(14), hkDp(12), hkDp(14));
							row.setBackground(un ? hkStroke(0x33FF5E3A, HK_A1, 12) : hkStroke(HK_CARD2, HK_LINE, 12));
							Typeface tf = hkTf();
							if (tf != null) row.setTypeface(tf);
							row.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try {
										d.dismiss();
									} catch (Throwable ignored) {
									}
									hkGuestChat(t, after);
								}
							});
							list.addView(row, hkLpM(-1, -2, 0, 0, 0, 8));
						}
					} catch (Throwable e) {
						status.setText("خطا: " + e.getMessage());
					}
				}
			});
		} catch (Throwable e) {
			try {
				Toast.makeText(getApplicationContext(), "پشتیبانی: " + e.getMessage(), Toast.LENGTH_LONG).show();
			} catch (Throwable ignored) {
			}
		}
	}
	void hkGuestNewTicket(final Runnable after) {
		if (isFinishing()) return;
		try {
			LinearLayout card = hkCol();
			final Dialog d = hkMakeDialog(card);
			card.addView(hkText("تیکت جدید", 18, HK_TEXT, true));
			final LinearLayout fs = hkField("موضوع (اختیاری)", "ic_file", InputType.TYPE_CLASS_TEXT);
			card.addView(fs, hkLpM(-1, -2, 0, 12, 0, 0));
			final EditText msg = new EditText(this);
			msg.setHint("پیام شما (حداقل ۱۰ کاراکتر)");
			msg.setHintTextColor(0xFF5E5E6C);
			msg.setTextColor(HK_TEXT);
			msg.setTextSize(14.5f);
			msg.setMinLines(4);
			msg.setMaxLines(6);
			msg.setGravity(Gravity.TOP);
			msg.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			msg.setPadding(hkDp(14), hkDp(12), hkDp(14), hkDp(12));
			Typeface tf = hkTf();
			if (tf != null) msg.setTypeface(tf);
			card.addView(msg, hkLpM(-1, -2, 0, 10, 0, 0));
			final LinearLayout fc = hkField("راه ارتباطی (نام، ایمیل، آیدی)", "ic_user", InputType.TYPE_CLASS_TEXT);
			card.addView(fc, hkLpM(-1, -2, 0, 10, 0, 0));
			final TextView send = hkButton("ارسال", true);
			TextView cancel = hkButton("انصراف", false);
			send.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String text = msg.getText().toString().trim();
					// The message must be at least 10 characters after trimming. Subject and
					// contact may be empty, and the guest id ties the ticket to this device.
					if (text.length() < 10) {
						hkToast("متن پیام باید حداقل ۱۰ حرف باشد", false);
						return;
					}
					String gid = "guest";
					try {
						gid = hkGuestId();
					} catch (Throwable ignored) {
					}
					// The button shows "…" and is disabled until the reply arrives. It is restored
					// whether the call succeeds or fails.
					hkLoading(send, true, "…");
					hkApi("ticket", new String[]{"subject", hkEt(fs).getText().toString().trim(), "message", text, "contact", hkEt(fc).getText().toString().trim(), "guest_id", gid}, new HkCb() {
						public void done(boolean ok, JSONObject j, String m) {
							hkLoading(send, false, "ارسال");
							if (ok) {
								try {
									d.dismiss();
								} catch (Throwable ignored) {
								}
								JSONObject t = (j != null) ? j.optJSONObject("ticket") : null;
								// On success the created ticket's conversation opens when the
								// reply includes it; otherwise the list is shown again.
								if (t != null) hkGuestChat(t, after);
								else {
									hkToast("ارسال شد", true);
									hkTicketDialog(after);
								}
							} else hkToast(m == null ? "خطا" : m, false);
						}
					});
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						d.dismiss();
					} catch (Throwable ignored) {
					}
					// Cancel returns to the ticket list instead of simply closing, so the support
					// flow carries on.
					hkTicketDialog(after);
				}
			});
			LinearLayout row = hkRow();
			LinearLayout.LayoutParams sp = hkLpM(0, -2, 0, 0, 6, 0);
			sp.weight = 1;
			LinearLayout.LayoutParams cp = hkLpM(0, -2, 6, 0, 0, 0);
			cp.weight = 1;
			row.addView(cancel, cp);
			row.addView(send, sp);
			card.addView(row, hkLpM(-1, -2, 0, 12, 0, 0));
			d.show();
		} catch (Throwable e) {
			try {
				Toast.makeText(getApplicationContext(), "تیکت: " + e.getMessage(), Toast.LENGTH_LONG).show();
			} catch (Throwable ignored) {
			}
		}
	}
	// گفتگوی یک تیکت: پیام‌ها + پاسخ
	void hkGuestChat(final JSONObject t, final Runnable after) {
		if (isFinishing()) return;
		try {
			// A null ticket falls back to the list. The ticket is marked read before it is drawn,
			// so the next badge refresh no longer counts its admin replies.
			if (t == null) {
				hkTicketDialog(after);
				return;
			}
			hkTicketMarkRead(t);
			LinearLayout card = hkCol();
			final Dialog d = hkMakeDialog(card);
			final int id = t.optInt("id");
			card.addView(hkText("#" + id + "  " + t.optString("subject", ""), 16, HK_TEXT, true));
			LinearLayout list = hkCol();
			ScrollView sv = new ScrollView(this);
			sv.addView(list);
			card.addView(sv, new LinearLayout.LayoutParams(-1, hkDp(260)));
			Typeface tf = hkTf();
			JSONArray msgs = t.optJSONArray("msgs");
			if (msgs != null)
				for (int i = 0; i < msgs.length(); i++) {
					JSONObject m = msgs.optJSONObject(i);
					if (m == null) continue;
					boolean admin = "admin".equals(m.optString("by"));
					LinearLayout bubble = hkCol();
					TextView who = hkText(admin ? "پشتیبانی" : "شما", 11, HK_MUTED, false);
					if (tf != null) who.setTypeface(tf);
					bubble.addView(who);
					TextView body = hkText(m.optString("text"), 13.5f, HK_TEXT, false);
					body.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
					if (tf != null) body.setTypeface(tf);
					if (admin) {
						body.setBackground(hkStroke(0x33FF5E3A, HK_A1, 14));
						body.setTextColor(0xFFFFCCBC);
					} else {
						body.setBackground(hkRound(HK_CARD2, 14));
						body.setTextColor(HK_TEXT);
					}
					bubble.addView(body, hkLpM(-2, -2, 0, 3, 0, 0));
					LinearLayout.LayoutParams bp = hkLpM(-2, -2, 0, 0, 0, 10);
					// Admin bubbles sit at the left and the user's at the right. LEFT and RIGHT
					// are absolute gravities, so they do not flip with the dialog's RTL direction.
					bp.gravity = admin ? Gravity.LEFT : Gravity.RIGHT;
					list.addView(bubble, bp);
				}
			final EditText reply = new EditText(this);
			reply.setHint("پیام شما…");
			reply.setHintTextColor(0xFF5E5E6C);
			reply.setTextColor(HK_TEXT);
			reply.setMinLines(2);
			reply.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			reply.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
			if (tf != null) reply.setTypeface(tf);
			// A closed ticket gets neither a reply field nor a send button, only the back button.
			boolean closed = "closed".equals(t.optString("status"));
			if (!closed) card.addView(reply, hkLpM(-1, -2, 0, 8, 0, 0));
			LinearLayout row = hkRow();
			if (!closed) {
				final TextView send = hkButton("ارسال", true);
				send.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String text = reply.getText().toString().trim();
						if (text.length() == 0) {
							hkToast("پیام خالی است", false);
							return;
						}
						String gid = "guest";
						try {
							gid = hkGuestId();
						} catch (Throwable ignored) {
						}
						hkLoading(send, true, "…");
						// close "0" keeps the ticket open. On success the dialog is rebuilt from
						// the returned ticket so the new message appears, or the list is shown if
						// no ticket came back.
						hkApi("ticket_reply", new String[]{"id", String.valueOf(id), "text", text, "close", "0", "guest_id", gid}, new HkCb() {
							public void done(boolean ok, JSONObject j, String m) {
								hkLoading(send, false, "ارسال");
								if (ok) {
									try {
										d.dismiss();
									} catch (Throwable ignored) {
									}
									JSONObject nt = (j != null) ? j.optJSONObject("ticket") : null;
									if (nt != null) hkGuestChat(nt, after);
									else hkTicketDialog(after);
								} else hkToast(m == null ? "خطا" : m, false);
							}
						});
					}
				});
				LinearLayout.LayoutParams sp = hkLpM(0, -2, 0, 0, 6, 0);
				sp.weight = 1;
				row.addView(send, sp);
			}
			TextView back = hkButton("بازگشت", false);
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						d.dismiss();
					} catch (Throwable ignored) {
					}
					hkTicketDialog(after);
				}
			});
			LinearLayout.LayoutParams bkp = hkLpM(0, -2, 6, 0, 0, 0);
			bkp.weight = 1;
			row.addView(back, bkp);
			card.addView(row, hkLpM(-1, -2, 0, 10, 0, 0));
			d.show();
		} catch (Throwable e) {
			try {
				Toast.makeText(getApplicationContext(), "چت: " + e.getMessage(), Toast.LENGTH_LONG).show();
			} catch (Throwable ignored) {
			}
		}
	}
	// فرم تیکت برای کاربر واردشده
	void hkTicketFormLoggedIn(final Runnable after) {
		// Unlike the guest forms, no guest_id is sent, so the ticket is linked through the token
		// that hkApi adds. The contact field is filled in from the stored user name.
		if (isFinishing()) return;
		try {
			LinearLayout card = hkCol();
			final Dialog d = hkMakeDialog(card);
			card.addView(hkText("ارسال تیکت", 18, HK_TEXT, true));
			final LinearLayout fs = hkField("موضوع (اختیاری)", "ic_file", InputType.TYPE_CLASS_TEXT);
			card.addView(fs, hkLpM(-1, -2, 0, 12, 0, 0));
			final EditText msg = new EditText(this);
			msg.setHint("پیام شما (حداقل ۱۰ کاراکتر)");
			msg.setHintTextColor(0xFF5E5E6C);
			msg.setTextColor(HK_TEXT);
			msg.setTextSize(14.5f);
			msg.setMinLines(4);
			msg.setMaxLines(6);
			msg.setGravity(Gravity.TOP);
			msg.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			msg.setPadding(hkDp(14), hkDp(12), hkDp(14), hkDp(12));
			Typeface tf = hkTf();
			if (tf != null) msg.setTypeface(tf);
			card.addView(msg, hkLpM(-1, -2, 0, 10, 0, 0));
			final LinearLayout fc = hkField("راه ارتباطی (نام، ایمیل، آیدی)", "ic_user", InputType.TYPE_CLASS_TEXT);
			try {
				String un = hkPrefs().getString("user", "");
				if (un.length() == 0) un = hkUser();
				if (un != null && un.length() > 0) hkEt(fc).setText(un);
			} catch (Throwable ignored) {
			}
			card.addView(fc, hkLpM(-1, -2, 0, 10, 0, 0));
			final TextView send = hkButton("ارسال تیکت", true);
			TextView cancel = hkButton("انصراف", false);
			send.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String text = msg.getText().toString().trim();
					if (text.length() < 10) {
						hkToast("متن پیام باید حداقل ۱۰ حرف باشد", false);
						return;
					}
					hkLoading(send, true, "…");
					hkApi("ticket", new String[]{"subject", hkEt(fs).getText().toString().trim(), "message", text, "contact", hkEt(fc).getText().toString().trim()}, new HkCb() {
						public void done(boolean ok, JSONObject j, String m) {
							hkLoading(send, false, "ارسال تیکت");
							if (ok) {
								try {
									d.dismiss();
								} catch (Throwable ignored) {
								}
								hkToast("تیکت ارسال شد", true);
								// after runs only when the ticket is sent. Cancel just closes the
								// form.
								if (after != null) after.run();
							} else hkToast(m == null ? "خطا" : m, false);
						}
					});
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						d.dismiss();
					} catch (Throwable ignored) {
					}
				}
			});
			LinearLayout row = hkRow();
			LinearLayout.LayoutParams sp = hkLpM(0, -2, 0, 0, 6, 0);
			sp.weight = 1;
			LinearLayout.LayoutParams cp = hkLpM(0, -2, 6, 0, 0, 0);
			cp.weight = 1;
			row.addView(cancel, cp);
			row.addView(send, sp);
			card.addView(row, hkLpM(-1, -2, 0, 12, 0, 0));
			d.show();
		} catch (Throwable e) {
			hkToast("خطا", false);
		}
	}
	
	// ================= Remote app: maintenance + update =================
	boolean hkMaintShown, hkUpdateShown; // one of each per screen: the sync every 15 s hands the same answer on again
	void hkHandleRemote(JSONObject j) {
		try {
			// Maintenance takes precedence: while it is present, the update block in the same
			// reply is not looked at. At most one maintenance dialog appears per screen, and its
			// only button closes all activities in the task.
			JSONObject m = j.optJSONObject("maintenance");
			if (m != null) {
				if (hkMaintShown) return;
				hkMaintShown = true;
				hkDialog("سرویس در حال تعمیر است", m.optString("text", "کمی بعد دوباره امتحان کنید."), "خروج", null, false, new Runnable() {
					public void run() {
						finishAffinity();
					}
				}, null);
				return;
			}
			JSONObject u = j.optJSONObject("update");
			if (u != null) {
				int code = u.optInt("code", 0);
				// An update is offered when the server's version code is higher than the installed
				// one, and at most once per screen.
				if (code > hkAppVersionCode() && !hkUpdateShown) {
					hkUpdateShown = true;
					hkUpdateDialog(u);
				}
			}
		} catch (Throwable ignored) {
		}
	}
	void hkUpdateDialog(final JSONObject u) {
		// A forced update has no "later" button. After the URL opens, the same dialog is shown
		// again, so it keeps coming back for as long as the app is in use.
		boolean force = u.optBoolean("force", false);
		final String url = u.optString("url", "");
		hkDialog("نسخه‌ی جدید " + u.optString("name", ""), u.optString("note", "نسخه‌ی جدید برنامه آماده است."), "بروزرسانی", force ? null : "بعداً", false, new Runnable() {
			public void run() {
				try {
					if (url.length() > 0) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Throwable ignored) {
				}
				if (force) hkUpdateDialog(u); // اجبار: دیالوگ دوباره نمایش داده می‌شود
			}
		}, null);
	}
	
	// ================= Home UI =================
	LinearLayout hmList;
	LinearLayout hmBanner;
	TextView hmStatJson, hmStatHtml, hmStatTotal;
	View hmHeader, hmSearch, hmChipRow, hmFab;
	ImageView hmRefresh;
	ObjectAnimator hmSpin;
	JSONArray hmFiles = new JSONArray();
	String hmFilter = "all", hmQuery = "";
	boolean hmLoaded = false;
	ArrayList<TextView> hmChips = new ArrayList<>();
	
	/**
	 * Draws a radial glow from the colour at alpha 0x55 to fully transparent. For HK_A1 that runs
	 * from 0x55FF5E3A to 0x00FF5E3A over a radius of half the view size.
	 */
	View hkGlow(int color, float dp) {
		View v = new View(this);
		GradientDrawable g = new GradientDrawable();
		g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		g.setGradientRadius(hkDp(dp) / 2f);
		g.setColors(new int[]{(color & 0x00FFFFFF) | 0x55000000, (color & 0x00FFFFFF)});
		v.setBackground(g);
		v.setLayoutParams(new FrameLayout.LayoutParams(hkDp(dp), hkDp(dp)));
		return v;
	}
	GradientDrawable hkGlass(float r) {
		// A vertical dark gradient with a 1 dp border, shared by the file tiles and the file
		// cards.
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF1E1E2A, 0xFF15151D});
		g.setCornerRadius(hkDp(r));
		g.setStroke(hkDp(1), 0xFF2E2E3C);
		return g;
	}
	ImageView hkBadge(String name, float sizeDp) {
		ImageView iv = new ImageView(this);
		int id = getResources().getIdentifier(name, "drawable", getPackageName());
		if (id != 0) iv.setImageResource(id);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new LinearLayout.LayoutParams(hkDp(sizeDp), hkDp(sizeDp)));
		return iv;
	}
	FrameLayout hkStage(ViewGroup root) {
		// Clears the root and sets two large glows 120 dp past opposite corners, so only part of
		// each shows. The caller adds its content to the returned frame, on top of the glows.
		root.removeAllViews();
		root.setBackgroundColor(HK_BG);
		FrameLayout stage = new FrameLayout(this);
		root.addView(stage, new LinearLayout.LayoutParams(-1, -1));
		View g1 = hkGlow(HK_A1, 360);
		FrameLayout.LayoutParams l1 = new FrameLayout.LayoutParams(hkDp(360), hkDp(360), Gravity.TOP | Gravity.RIGHT);
		l1.setMargins(0, -hkDp(120), -hkDp(120), 0);
		stage.addView(g1, l1);
		View g2 = hkGlow(0xFF6B2CFF, 320);
		FrameLayout.LayoutParams l2 = new FrameLayout.LayoutParams(hkDp(320), hkDp(320), Gravity.BOTTOM | Gravity.LEFT);
		l2.setMargins(-hkDp(120), 0, 0, -hkDp(120));
		stage.addView(g2, l2);
		return stage;
	}
	
	public void _page() {
	}
	
	void hmStyleChips() {
		for (int i = 0; i < hmChips.size(); i++) {
			TextView c = hmChips.get(i);
			// Each chip's tag holds its filter key. The chip whose key equals hmFilter gets the
			// gradient and white text, and all others get the plain outline.
			boolean on = hmFilter.equals(c.getTag());
			c.setBackground(on ? hkGrad(12) : hkStroke(HK_CARD2, HK_LINE, 12));
			c.setTextColor(on ? Color.WHITE : HK_MUTED);
		}
	}
	TextView hmChip(String label, final String key) {
		TextView t = hkText(label, 13, HK_MUTED, true);
		t.setTag(key);
		t.setPadding(hkDp(16), hkDp(8), hkDp(16), hkDp(8));
		t.setClickable(true);
		t.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping a chip sets the filter, restyles every chip and redraws the list. The
				// chip is also recorded in hmChips for later restyling.
				hmFilter = key;
				hmStyleChips();
				hmRender();
			}
		});
		hkPress(t);
		hmChips.add(t);
		return t;
	}
	LinearLayout hmTile(String badge, String title, String sub, final String type) {
		LinearLayout t = hkRow();
		t.setBackground(hkGlass(20));
		t.setPadding(hkDp(12), hkDp(12), hkDp(12), hkDp(12));
		t.addView(hkBadge(badge, 44), hkLp(hkDp(44), hkDp(44)));
		LinearLayout txt = hkCol();
		txt.addView(hkText(title, 14.5f, HK_TEXT, true));
		txt.addView(hkText(sub, 11.5f, HK_MUTED, false), hkLpM(-2, -2, 0, 1, 0, 0));
		LinearLayout.LayoutParams txtLp = hkLpM(0, -2, 0, 0, 10, 0);
		txtLp.weight = 1;
		t.addView(txt, txtLp);
		t.setClickable(true);
		t.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the editor in create mode with this tile's type, json or html.
				Intent i = new Intent(HomeActivity.this, EditorActivity.class);
				i.putExtra("mode", "create");
				i.putExtra("type", type);
				startActivity(i);
			}
		});
		hkPress(t);
		return t;
	}
	void hmAddBtn(LinearLayout row, FrameLayout b) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(hkDp(42), hkDp(42));
		lp.leftMargin = hkDp(8);
		row.addView(b, lp);
	}
	LinearLayout hmStat(String label, TextView value, boolean withDot) {
		// Shows the value above its label on a translucent rounded box. The value view is passed
		// in, so hmRender can update it later.
		LinearLayout b = hkCol();
		b.setBackground(hkRound(0x26FFFFFF, 16));
		b.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
		b.addView(value);
		b.addView(hkText(label, 12, HK_TEXT, false));
		return b;
	}
	
	// ================= Live sync: همگام‌سازی دوره‌ای فهرست فایل‌ها =================
	Handler hmLiveH = new Handler(Looper.getMainLooper());
	String hmEtag = "";
	boolean hmLiveOn = false;
	TextView hmChatBadgeRef = null;
	
	Runnable hmLiveRun = new Runnable() {
		public void run() {
			// Reposts itself every 15 s while hmLiveOn is true and the screen is not finishing.
			// hmLiveStart refuses to post a second copy, and hmLiveStop removes the pending one.
			if (!hmLiveOn || isFinishing()) return;
			hmSync();
			hmLiveH.postDelayed(this, 15000);
		}
	};
	void hmLiveStart() {
		if (hmLiveOn) return;
		hmLiveOn = true;
		hmLiveH.postDelayed(hmLiveRun, 15000);
	}
	void hmLiveStop() {
		hmLiveOn = false;
		hmLiveH.removeCallbacks(hmLiveRun);
	}
	void hmSync() {
		// اِتَگ فایل‌ها فرستاده می‌شود تا فهرست فقط در صورت تغییر دوباره برگردد
		hkApi("sync", new String[]{"files_etag", hmEtag, "notif_seq", String.valueOf(Integer.MAX_VALUE), "ads_after", String.valueOf(Integer.MAX_VALUE)}, new HkCb() {
			public void done(boolean ok, JSONObject j, String msg) {
				if (!ok || j == null || isFinishing()) return;
				try {
					String newTag = j.optString("files_etag", "");
					boolean changed = j.optBoolean("files_changed", false);
					// The list is replaced only when the server reports a change and also sends
					// files. The tag is stored in either case, and the reply then goes through the
					// maintenance and update checks.
					if (changed) {
						JSONArray files = j.optJSONArray("files");
						if (files != null) {
							hmFiles = files;
							hmLoaded = true;
							hmRender();
						}
					}
					hmEtag = newTag;
					hkHandleRemote(j); // تعمیرات/بروزرسانی
				} catch (Throwable ignored) {
				}
			}
		});
	}
	void hmLoad() {
		// The spin animator is created once, the first time it is needed, and restarted only when
		// it is not already running. Both branches of the reply stop it.
		if (hmRefresh != null) {
			if (hmSpin == null) {
				hmSpin = ObjectAnimator.ofFloat(hmRefresh, "rotation", 0, 360);
				hmSpin.setDuration(800);
				hmSpin.setRepeatCount(ObjectAnimator.INFINITE);
				hmSpin.setInterpolator(new LinearInterpolator());
			}
			if (!hmSpin.isRunning()) hmSpin.start();
		}
		hkApi("list", null, new HkCb() {
			public void done(boolean ok, JSONObject j, String msg) {
				hmStopSpin();
				if (ok) {
					JSONArray a = j.optJSONArray("files");
					hmFiles = (a != null) ? a : new JSONArray();
					// ذخیرهٔ رمز هر فایل در تنظیمات
					try {
						for (int i = 0; i < hmFiles.length(); i++) {
							JSONObject f = hmFiles.optJSONObject(i);
							if (f == null) continue;
							String nm = f.optString("name", "");
							String pw = f.optString("pass", "");
							// Each password goes under "fpass_" plus the file name. A file without
							// one leaves any value stored earlier in place.
							if (nm.length() > 0 && pw != null && pw.length() > 0) {
								hkPrefs().edit().putString("fpass_" + nm, pw).commit();
							}
						}
					} catch (Throwable ignored) {}
					hmLoaded = true;
					hmRender();
				} else {
					hkToast(msg, false);
					// A failure on the very first load still marks the list loaded and renders it,
					// so the placeholders give way to the empty state. Later failures keep the
					// list already shown.
					if (!hmLoaded) {
						hmLoaded = true;
						hmRender();
					}
				}
			}
		});
	}
	void hmStopSpin() {
		if (hmSpin != null) hmSpin.cancel();
		// Resets the rotation, so the icon stops upright rather than mid-turn.
		if (hmRefresh != null) hmRefresh.setRotation(0);
	}
	View hmEmpty(boolean noFiles) {
		LinearLayout b = hkCol();
		b.setGravity(Gravity.CENTER_HORIZONTAL);
		b.setPadding(hkDp(10), hkDp(56), hkDp(10), hkDp(10));
		b.addView(hkBadge("bd_cloud", 96));
		b.addView(hkText(noFiles ? "هنوز فایلی نساخته‌اید" : "نتیجه‌ای پیدا نشد", 16, HK_TEXT, true), hkLpM(-2, -2, 0, 14, 0, 0));
		TextView s = hkText(noFiles ? "با دکمه‌ی «فایل جدید» اولین فایل JSON یا HTML را بسازید" : "عبارت جستجو یا فیلتر را عوض کنید", 12.5f, HK_MUTED, false);
		s.setGravity(Gravity.CENTER);
		b.addView(s, hkLpM(-2, -2, 0, 6, 0, 0));
		return b;
	}
	// ================= Editor open =================
	void hmEdit(JSONObject f) {
		// The editor receives the file's name, type and path as extras, with mode "edit".
		Intent i = new Intent(this, EditorActivity.class);
		i.putExtra("mode", "edit");
		i.putExtra("name", f.optString("name"));
		i.putExtra("type", f.optString("type"));
		i.putExtra("path", f.optString("path"));
		startActivity(i);
	}
	void hmDelete(final String name) {
		// Asks for confirmation first. After a delete the list is reloaded, and an extra
		// notification poll is run.
		hkDialog("حذف «" + name + "»؟", "این فایل برای همیشه پاک می‌شود و لینک آن از کار می‌افتد.", "حذف", "انصراف", true, new Runnable() {
			public void run() {
				hkBusy(true);
				hkApi("delete", new String[]{"name", name}, new HkCb() {
					public void done(boolean ok, JSONObject j, String msg) {
						hkBusy(false);
						if (ok) {
							hkToast("حذف شد", true);
							hmLoad();
							hkNotifyPoll();
						} else hkToast(msg, false);
					}
				});
			}
		}, null);
	}
	View hmCard( final JSONObject f) {
		final String name = f.optString("name");
		final String type = f.optString("type");
		// The link is built from the current base plus the file's path, so changing the stored
		// server changes every link shown.
		final String url = hkBase() + f.optString("path");
		final boolean isHtml = "html".equals(type);
		LinearLayout card = hkCol();
		card.setBackground(hkGlass(20));
		card.setPadding(hkDp(14), hkDp(14), hkDp(14), hkDp(12));
		card.setClickable(true);
		card.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hmEdit(f);
			}
		});
		hkPress(card);
		LinearLayout top = hkRow();
		top.addView(hkBadge(isHtml ? "bd_html" : "bd_json", 52), hkLp(hkDp(52), hkDp(52)));
		LinearLayout info = hkCol();
		TextView tn = hkText(name, 16, HK_TEXT, true);
		tn.setSingleLine(true);
		tn.setEllipsize(TextUtils.TruncateAt.END);
		info.addView(tn);
		// Only HTML files show a view count. Example meta: "HTML · 1.5 KB · views 12 · 1403/01/01
		// 10:30"; a JSON file shows the same without the views.
		String meta = "html".equalsIgnoreCase(type) ? (type.toUpperCase(Locale.US) + "  ·  " + hkSize(f.optLong("size")) + "  ·  بازدید " + f.optInt("views") + "  ·  " + hkJalali(f.optLong("updated"))) : (type.toUpperCase(Locale.US) + "  ·  " + hkSize(f.optLong("size")) + "  ·  " + hkJalali(f.optLong("updated")));
		info.addView(hkText(meta, 11.5f, HK_MUTED, false), hkLpM(-2, -2, 0, 2, 0, 0));
		LinearLayout.LayoutParams infoLp = hkLpM(0, -2, 0, 0, 12, 0);
		infoLp.weight = 1;
		top.addView(info, infoLp);
		card.addView(top, hkLp(-1, -2));
		TextView u = hkText(url, 11.5f, 0xFFC9C9D6, false);
		u.setSingleLine(true);
		u.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		u.setTextDirection(View.TEXT_DIRECTION_LTR);
		u.setGravity(Gravity.LEFT);
		u.setPadding(hkDp(10), hkDp(8), hkDp(10), hkDp(8));
		u.setBackground(hkRound(HK_CARD2, 12));
		card.addView(u, hkLpM(-1, -2, 0, 12, 0, 0));
		LinearLayout acts = hkRow();
		String[] icons = new String[]{"ic_copy", "ic_share", "ic_open", "ic_edit", "ic_delete"};
		// Button order is fixed: 0 copies the link, 1 shares it, 2 opens it in a browser, 3 edits
		// and 4 deletes; only delete is tinted red.
		for ( int ix = 0; ix < 5; ix++) {
			final int ix0 = ix;
			FrameLayout a = hkIconBtn(icons[ix0], ix0 == 4 ? HK_BAD : HK_TEXT, HK_CARD2, HK_LINE, 44, new View.OnClickListener() {
				public void onClick(View v) {
					if (ix0 == 0) hkCopy(url, "لینک کپی شد");
					else if (ix0 == 1) hkShare(url);
					else if (ix0 == 2) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (Throwable e) {
							hkToast("بازکردن لینک ممکن نیست", false);
						}
					} else if (ix0 == 3) hmEdit(f);
					else hmDelete(name);
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, hkDp(44), 1);
			// Each button but the last (delete) gets an 8 dp left margin; all five share the row
			// width equally.
			lp.leftMargin = (ix0 == 4) ? 0 : hkDp(8);
			acts.addView(a, lp);
		}
		card.addView(acts, hkLpM(-1, -2, 0, 12, 0, 0));
		return card;
	}
	void hmRender() {
		if (hmList == null) return;
		hmList.removeAllViews();
		int nJ = 0, nH = 0;
		// The counters cover every file, not only those the filter and search let through.
		for (int i = 0; i < hmFiles.length(); i++) {
			JSONObject f = hmFiles.optJSONObject(i);
			if (f == null) continue;
			if ("html".equals(f.optString("type"))) nH++;
			else nJ++;
		}
		hmStatJson.setText(String.valueOf(nJ));
		hmStatHtml.setText(String.valueOf(nH));
		// Capacity reads as count over the stored max_files value, 50 by default; three files show
		// "3/50".
		hmStatTotal.setText((nH + nJ) + "/" + hkPrefs().getInt("max_files", 50));
		// Before the first load finishes, three pulsing placeholders are drawn instead of cards,
		// each starting 150 ms after the one before.
		if (!hmLoaded) {
			for ( int i = 0; i < 3; i++) {
				View sk = new View(this);
				sk.setBackground(hkRound(HK_CARD, 20));
				hmList.addView(sk, hkLpM(-1, hkDp(120), 0, 0, 0, 12));
				ObjectAnimator o = ObjectAnimator.ofFloat(sk, "alpha", 0.35f, 1f);
				o.setDuration(800);
				o.setRepeatCount(ObjectAnimator.INFINITE);
				o.setRepeatMode(ObjectAnimator.REVERSE);
				o.setStartDelay(i * 150);
				o.start();
			}
			return;
		}
		// Search is a case-insensitive substring match on the file name, applied together with the
		// type filter.
		String q = hmQuery.toLowerCase(Locale.US);
		int shown = 0;
		for (int i = 0; i < hmFiles.length(); i++) {
			JSONObject f = hmFiles.optJSONObject(i);
			if (f == null) continue;
			String t = f.optString("type");
			if (!hmFilter.equals("all") && !hmFilter.equals(t)) continue;
			if (q.length() > 0 && f.optString("name").toLowerCase(Locale.US).indexOf(q) < 0) continue;
			View card = hmCard(f);
			hmList.addView(card, hkLpM(-1, -2, 0, 0, 0, 12));
			// The entry delay grows by 45 ms per card but stops at the tenth, so long lists never
			// wait more than 450 ms.
			hkIn(card, Math.min(shown, 10) * 45);
			shown++;
		}
		// If nothing is shown, the empty view tells apart having no files at all from having none
		// that match.
		if (shown == 0) hmList.addView(hmEmpty(hmFiles.length() == 0));
	}
	
	void hmShowAnnouncement(final JSONObject a) {
		if (hmBanner == null) return;
		final int id = a.optInt("id", 0);
		// Only the id of the last closed announcement is kept. A different id shows again, while a
		// closed one stays hidden even across restarts.
		int closed = hkPrefs().getInt("ann_closed", -1);
		if (closed == id) return;          // قبلاً بسته شده — دیگر نمایش نده
		boolean warn = "warn".equals(a.optString("type"));
		hmBanner.removeAllViews();
		FrameLayout card = new FrameLayout(getApplicationContext());
		int fill = warn ? 0x22FFB020 : 0x22FF5E3A;
		int stroke = warn ? HK_WARN : HK_A1;
		card.setBackground(hkStroke(fill, stroke, 16));
		card.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));

		// بدنهٔ پیام (متن + لینک)
		LinearLayout body = hkCol();
		body.setPadding(0, hkDp(2), hkDp(28), 0); // جا برای ضربدر

		// متن واقعی پیام (همیشه نمایش داده شود)
		String text = a.optString("text", "");
		String openUrl;
		String linkRaw = a.optString("link", "");
		String link = (linkRaw == null) ? "" : linkRaw.trim();
		if (link.length() >= 8) openUrl = link;                    // فیلد لینک جداگانه
		else {
			// اگر لینک داخل متن آمده بود، استخراجش کن
			openUrl = "";
			try {
				Matcher m = Pattern
						.compile("https?://[^ ]+").matcher(text == null ? "" : text);
				if (m.find()) openUrl = m.group();
			} catch (Throwable ignored) {}
		}

		TextView tv = hkText(text, 13, HK_TEXT, false);
		tv.setLineSpacing(0, 1.2f);
		body.addView(tv);

		if (openUrl != null && openUrl.length() > 8 && (openUrl.startsWith("http://") || openUrl.startsWith("https://"))) {
			TextView lk = new TextView(getApplicationContext());
			lk.setText(openUrl);
			lk.setTextSize(12.5f);
			lk.setTextColor(0xFF6EB5FF);          // رنگ لینک
			lk.setPadding(0, hkDp(4), 0, 0);
			lk.setPaintFlags(lk.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
			try { lk.setTypeface(tv.getTypeface()); } catch (Throwable ignored) {}
			lk.setClickable(true);
			lk.setFocusable(true);
			final String openUrl2 = openUrl;
			lk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v2) {
					try {
						Intent ii = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl2));
						ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(ii);
					} catch (Throwable ignored2) {
						hkToast("بازکردن لینک ممکن نیست", false);
					}
				}
			});
			body.addView(lk);

			// کل کارت هم کلیک‌پذیر (لمس آسان)
			card.setClickable(true);
			card.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v2) {
					try {
						Intent ii = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl2));
						ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(ii);
					} catch (Throwable ignored2) {}
				}
			});
		}
		card.addView(body, new FrameLayout.LayoutParams(-1, -2));
		// ضربدر برای بستن دائمی
		ImageView x = hkIcon("ic_close", HK_MUTED, 18);
		x.setPadding(hkDp(6), hkDp(6), hkDp(6), hkDp(6));
		x.setClickable(true);
		// Storing the id before clearing the banner means later calls to hmShowAnnouncement with
		// the same id return early.
		x.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hkPrefs().edit().putInt("ann_closed", id).commit();   // ثبت بستن دائمی
				hmBanner.removeAllViews();
			}
		});
		FrameLayout.LayoutParams xp = new FrameLayout.LayoutParams(hkDp(28), hkDp(28));
		xp.gravity = Gravity.END | Gravity.TOP;
		card.addView(x, xp);
		hmBanner.addView(card, hkLpM(-1, -2, 16, 12, 16, 0));
		hkIn(card, 150);
	}
	void hmRemote() {
		// Fetches the app-level info. A present announcement is shown in the banner, and the same
		// reply goes through the maintenance and update checks.
		hkApi("app", null, new HkCb() {
			public void done(boolean ok, JSONObject j, String msg) {
				if (ok && j != null) {
					JSONObject a = j.optJSONObject("announcement");
					if (a != null) hmShowAnnouncement(a);
					hkHandleRemote(j);   // تعمیرات/بروزرسانی
				}
			}
		});
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		// Order matters: the layout has to be set before initialize finds linear1, and
		// initializeLogic builds into it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		initialize(savedInstanceState);
		initializeLogic();
	}
	
	private void initialize( Bundle _savedInstanceState) {
		linear1 = findViewById(R.id.linear1);
	}
	
	private void initializeLogic() {
				// The crash handler goes in first, so failures in the later setup steps are
				// caught. _playIntro must follow _buildUi because it animates views that _buildUi
				// stores.
				hkCrash();
				// بررسی تبلیغ ورود
				try { EntryAdHelper.check(this); } catch (Throwable ignored) {}
				hkSystemBars();
				_buildUi();
				_playIntro();
	}
	
	
	// انیمیشن‌های ورود عناصر صفحهٔ خانه
	public void _playIntro() {
		// hmHeader, hmSearch, hmChipRow and hmFab are all set at the end of _buildUi; calling this
		// earlier would fail on null.
		hkIn(hmHeader, 0);
		hkIn(hmSearch, 120);
		hkIn(hmChipRow, 180);
		hmFab.setScaleX(0f);
		hmFab.setScaleY(0f);
		hmFab.animate().scaleX(1f).scaleY(1f).setStartDelay(450).setDuration(420).setInterpolator(new OvershootInterpolator(1.6f)).start();
	}
	
	// ساخت کامل محتوای صفحهٔ خانه در یک مکان (چیدمان، استایل و انیمیشن‌ها اینجا)
	public void _buildUi() {
		// Rebuilds everything from scratch in right-to-left direction, and stores the views that
		// the other methods update.
		linear1.removeAllViews();
		linear1.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		linear1.setBackgroundColor(HK_BG);
		// استیج اصلی: محتوا + دکمهٔ شناور
		FrameLayout stage = new FrameLayout(this);
		linear1.addView(stage, hkLp(-1, -1));
		LinearLayout root = hkCol();
		stage.addView(root, new FrameLayout.LayoutParams(-1, -1));

		// === سربرگ گرادیانی (هدر) ===
		LinearLayout hero = hkCol();
		GradientDrawable hg = hkGrad(0);
		float br = hkDp(28);
		// Radii run in pairs from top-left clockwise. The first four zeros square the top corners,
		// so only the bottom edge of the header is rounded.
		hg.setCornerRadii(new float[]{0, 0, 0, 0, br, br, br, br});
		FrameLayout header = new FrameLayout(this);
		header.setBackground(hg);
		View g1 = new View(this);
		GradientDrawable gd1 = new GradientDrawable();
		gd1.setShape(GradientDrawable.OVAL);
		gd1.setColor(0x18FFFFFF);
		g1.setBackground(gd1);
		FrameLayout.LayoutParams q1 = new FrameLayout.LayoutParams(hkDp(190), hkDp(190), Gravity.TOP | Gravity.LEFT);
		q1.setMargins(-hkDp(60), -hkDp(80), 0, 0);
		header.addView(g1, q1);
		View g2 = new View(this);
		GradientDrawable gd2 = new GradientDrawable();
		gd2.setShape(GradientDrawable.OVAL);
		gd2.setColor(0x14FFFFFF);
		g2.setBackground(gd2);
		FrameLayout.LayoutParams q2 = new FrameLayout.LayoutParams(hkDp(130), hkDp(130), Gravity.BOTTOM | Gravity.RIGHT);
		q2.setMargins(0, 0, -hkDp(40), -hkDp(50));
		header.addView(g2, q2);

		// محتوای هدر
		hero.setPadding(hkDp(20), hkDp(16), hkDp(20), hkDp(20));
		header.addView(hero, new FrameLayout.LayoutParams(-1, -2));
		root.addView(header, hkLp(-1, -2));

		// === بنر اطلاعیه (پایین هدر، بالای همهٔ کارت‌ها) ===
		hmBanner = hkCol();
		root.addView(hmBanner, hkLp(-1, -2));

		// === دو کارت: سرور JSON / HTML ===
		LinearLayout cards = hkRow();
		LinearLayout.LayoutParams ctJ = new LinearLayout.LayoutParams(0, -2, 1);
		ctJ.leftMargin = 0;
		LinearLayout.LayoutParams ctH = new LinearLayout.LayoutParams(0, -2, 1);
		ctH.leftMargin = hkDp(10);
		cards.addView(hmTile("bd_json", "سرور JSON", "داده‌ی اپلیکیشن شما", "json"), ctJ);
		cards.addView(hmTile("bd_html", "سرور HTML", "صفحه و وب‌سایت", "html"), ctH);
		root.addView(cards, hkLpM(-1, -2, 16, 16, 16, 0));

		// === هدر: نام کاربر + دکمه‌ها ===
		{
			LinearLayout top = hkRow();
			LinearLayout txt = hkCol();
			String un = hkUser();
			// Shows the stored user name, or a generic label when none is saved.
			TextView h1 = hkText((un.length() > 0 ? un : ("کاربر")), 20, 0xFFFFFFFF, true);
			txt.addView(h1);
			TextView sub = hkText("فایل‌های JSON و HTML شما", 12.5f, 0xCCFFFFFF, false);
			txt.addView(sub, hkLpM(-2, -2, 0, 2, 0, 0));
			top.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
			// دکمه‌های گرد ساده در هدر
			FrameLayout rfb = hkIconBtn("ic_refresh", 0xFFFFFFFF, 0x33FFFFFF, 0, 42, new View.OnClickListener() {
				public void onClick(View v) { hmLoad(); hkNotifyPoll(); } });
			// The refresh icon is child 0 of its button; hmLoad spins that ImageView while a list
			// request is running.
			hmRefresh = (ImageView) rfb.getChildAt(0);
			hmAddBtn(top, rfb);
			FrameLayout chb = hkIconBtn("ic_chat", 0xFFFFFFFF, 0x33FFFFFF, 0, 42, new View.OnClickListener() {
				public void onClick(View v) { hkGo(SupportActivity.class, false); } });
			// بَج قرمز تعداد پاسخ‌های خوانده‌نشدهٔ تیکت‌ها روی دکمهٔ پیام
			FrameLayout chWrap = new FrameLayout(this);
			chWrap.addView(chb, new FrameLayout.LayoutParams(hkDp(42), hkDp(42)));
			TextView badge = new TextView(this);
			badge.setTextSize(10);
			badge.setTextColor(Color.WHITE);
			badge.setGravity(Gravity.CENTER);
			GradientDrawable bgd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFFFF3B30, 0xFFFF3B30});
			bgd.setCornerRadius(hkDp(8));
			badge.setBackground(bgd);
			badge.setMinWidth(hkDp(16));
			badge.setMinHeight(hkDp(16));
			badge.setPadding(hkDp(3), 0, hkDp(3), 0);
			badge.setVisibility(View.GONE);
			// Kept so onResume can refresh the badge after returning from another screen.
			hmChatBadgeRef = badge;
			// فونت یکسان با متن‌های دیگر
			{
				Typeface _tfb = hkTf();
				if (_tfb != null) badge.setTypeface(_tfb);
			}
			FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			bp.gravity = Gravity.TOP | Gravity.RIGHT;
			chWrap.addView(badge, bp);
			hmAddBtn(top, chWrap);
			// بروزرسانی بَج از نو و استارت پولینگ خودکار
			hkRefreshChatBadge(badge);
			hkStartTicketBadgePoll(badge);
			hmAddBtn(top, hkIconBtn("ic_user", 0xFFFFFFFF, 0x33FFFFFF, 0, 42, new View.OnClickListener() {
				public void onClick(View v) { hkGo(AccountActivity.class, false); } }));
			hero.addView(top, hkLp(-1, -2));
		}
		// === آمار (داخل هدر) ===
		{
			hmStatJson = hkText("0", 22, 0xFFFFFFFF, true);
			hmStatHtml = hkText("0", 22, 0xFFFFFFFF, true);
			// "0/…" is a placeholder until hmRender writes the real counts and capacity.
			hmStatTotal = hkText("0/…", 22, 0xFFFFFFFF, true);
			LinearLayout sr = hkRow();
			LinearLayout s1 = hmStat("فایل JSON", hmStatJson, false);
			LinearLayout s2 = hmStat("صفحه HTML", hmStatHtml, false);
			LinearLayout s3 = hmStat("ظرفیت", hmStatTotal, true);
			LinearLayout.LayoutParams spJ = new LinearLayout.LayoutParams(0, -2, 1);
			spJ.leftMargin = 0;
			LinearLayout.LayoutParams spH = new LinearLayout.LayoutParams(0, -2, 1);
			spH.leftMargin = hkDp(8);
			LinearLayout.LayoutParams spT = new LinearLayout.LayoutParams(0, -2, 1);
			spT.leftMargin = hkDp(8);
			sr.addView(s1, spJ);
			sr.addView(s2, spH);
			sr.addView(s3, spT);
			hero.addView(sr, hkLpM(-1, -2, 0, 16, 0, 0));
		}
		// === جستجو ===
		LinearLayout searchF = hkField("جستجوی نام فایل…", "ic_search", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText se = hkEt(searchF);
		se.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged( CharSequence s, int st, int c, int a) {}
			public void onTextChanged( CharSequence s, int st, int b,  int c) {
				// Every keystroke stores the query and redraws the list; no request is made.
				hmQuery = s.toString();
				hmRender();
			}
			public void afterTextChanged( Editable s) {}
		});
		root.addView(searchF, hkLpM(-1, -2, 16, 16, 16, 0));
		// === فیلترها ===
		LinearLayout chips = hkRow();
		chips.addView(hmChip("همه", "all"), hkLpM(-2, -2, 0, 0, 8, 0));
		chips.addView(hmChip("JSON", "json"), hkLpM(-2, -2, 0, 0, 8, 0));
		chips.addView(hmChip("HTML", "html"), hkLpM(-2, -2, 0, 0, 0, 0));
		// hmFilter starts as "all", so the first chip is drawn as selected.
		hmStyleChips();
		root.addView(chips, hkLpM(-1, -2, 16, 12, 16, 4));
		// === لیست فایل‌ها ===
		final ScrollView sv = new ScrollView(this);
		sv.setVerticalScrollBarEnabled(false);
		hmList = hkCol();
		// The 96 dp bottom padding keeps the last card clear of the floating button, which is 56
		// dp tall and sits 20 dp above the bottom.
		hmList.setPadding(hkDp(16), hkDp(8), hkDp(16), hkDp(96));
		sv.addView(hmList, new ViewGroup.LayoutParams(-1, -2));
		// A height of 0 with weight 1 lets the scroll view fill whatever height the header, search
		// and chips leave.
		root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
		// === دکمه شناور «فایل جدید» ===
		LinearLayout fab = hkRow();
		fab.setBackground(hkGrad(30));
		fab.setPadding(hkDp(20), 0, hkDp(22), 0);
		fab.setElevation(hkDp(10));
		fab.setClickable(true);
		fab.addView(hkIcon("ic_add", 0xFFFFFFFF, 22));
		TextView fl = hkText("فایل جدید", 15, 0xFFFFFFFF, true);
		fl.setPadding(hkDp(8), 0, 0, 0);
		fab.addView(fl);
		fab.setOnClickListener(new View.OnClickListener() {
			// Unlike the two tiles, the floating button passes no type extra, only mode "create".
			public void onClick(View v) { Intent i = new Intent(HomeActivity.this, EditorActivity.class); i.putExtra("mode", "create"); startActivity(i); }
		});
		hkPress(fab);
		FrameLayout.LayoutParams fabLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, hkDp(56), Gravity.BOTTOM | Gravity.LEFT);
		// شناور در گوشهٔ پایین‌چپ صفحه
		fabLp.setMargins(hkDp(18), 0, 0, hkDp(20));
		stage.addView(fab, fabLp);
		// ذخیرهٔ رفرنس‌هایی که انیمیشن ورود بعداً استفاده می‌کند
		hmHeader = header;
		hmSearch = searchF;
		hmChipRow = chips;
		hmFab = fab;
		// رندر اولیه و فراخوانی اطلاعیه
		hmRender();
		hmRemote();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// وقتی از صفحه دیگر برگشتیم فوری همگام‌سازی کن و همگام‌سازی دوره‌ای را روشن نگه دار
		hmLoad();
		hkNotifyPoll();
		hmLiveStart();
		// بررسی تبلیغ ورود
		try { EntryAdHelper.check(this); } catch (Throwable ignored) {}
		try { if (hmChatBadgeRef != null) hkRefreshChatBadge(hmChatBadgeRef); } catch (Throwable ignored) {}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Only the live sync stops on pause; the notification poll and the badge poll keep running
		// until the activity is finishing.
		hmLiveStop();
	}

	// ================= Format helpers =================
	String hkSize(long b) {
		// Shows bytes below 1024 and kilobytes with one decimal otherwise: 1023 gives "1023 B" and
		// 1536 gives "1.5 KB".
		return b < 1024 ? b + " B" : String.format(Locale.US, "%.1f KB", b / 1024.0);
	}
	// تبدیل زمان یونیکس (ثانیه) به تاریخ و ساعت شمسی
	String hkJalali(long sec) {
		// Takes Unix seconds and uses the device's default time zone. Zero or negative input gives
		// a dash.
		if (sec <= 0) return "—";
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(sec * 1000L);
		int gy = c.get(Calendar.YEAR);
		int gm = c.get(Calendar.MONTH) + 1;
		int gd = c.get(Calendar.DAY_OF_MONTH);
		int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
		int gy2 = (gm > 2) ? gy + 1 : gy;
		// Worked case, 20 March 2024: gy2 = 2025, days = 355666 + 738760 + 507 - 21 + 6 + 20 + 59
		// = 1094997. Then 1094997 / 12053 = 90, so jy = -1595 + 2970 = 1375, leaving 10227. 10227
		// / 1461 = 7, so jy = 1403, leaving 0. Day 0 gives month 1, day 1: "1403/01/01".
		int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + gdm[gm - 1];
		int jy = -1595 + 33 * (days / 12053);
		days %= 12053;
		jy += 4 * (days / 1461);
		days %= 1461;
		if (days > 365) {
			jy += (days - 1) / 365;
			days = (days - 1) % 365;
		}
		// The first 186 days of the year fall in six 31-day months, and the rest in 30-day months
		// counted from month 7.
		int jm = (days < 186) ? 1 + days / 31 : 7 + (days - 186) / 30;
		int jd = 1 + ((days < 186) ? days % 31 : (days - 186) % 30);
		return String.format(Locale.US, "%d/%02d/%02d  %02d:%02d", jy, jm, jd, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	// ================= Stock actions (share/copy) =================
	void hkCopy(String text, String okMsg) {
		try {
			((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("na", text));
			hkToast(okMsg, true);
		} catch (Throwable e) {
			hkToast("کپی انجام نشد", false);
		}
	}
	void hkShare(String text) {
		try {
			// Sends plain text through the system chooser. If no target can be started, an error
			// toast is shown.
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(i, "اشتراک‌گذاری"));
		} catch (Throwable e) {
			hkToast("امکان اشتراک‌گذاری نیست", false);
		}
	}

	interface HkVals { void run(String[] vals); }
	// فرم مدال چندفیلدی با مقدار اولیه و فیلدهای رمز
	void hkForm(final String title, String note, final String[] labels,
	            final String[] hints, final boolean[] asPass,
	            final String okLabel, final HkVals cb) {
		// asPass must have at least as many entries as labels, and a non-null hints array must
		// too. Values reach cb untrimmed, after the dialog is dismissed, while cancel closes
		// without calling cb.
		if (isFinishing()) return;
		try {
			LinearLayout card = hkCol();
			final Dialog d = hkMakeDialog(card);
			card.addView(hkText(title, 18, HK_TEXT, true));
			if (note != null && note.length() > 0) {
				TextView nm = hkText(note, 13, HK_MUTED, false);
				nm.setLineSpacing(0, 1.25f);
				card.addView(nm, hkLpM(-1, -2, 0, 6, 0, 0));
			}
			final LinearLayout[] fields = new LinearLayout[labels.length];
			for (int i = 0; i < labels.length; i++) {
				boolean pass = asPass[i];
				int type = pass ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
				                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				// Password fields get a lock icon and an eye toggle; other fields get a link icon
				// and no suggestions.
				fields[i] = hkField(labels[i], pass ? "ic_lock" : "ic_link", type);
				if (pass) hkAddEye(fields[i]);
				if (hints != null && hints[i] != null) hkEt(fields[i]).setText(hints[i]);
				card.addView(fields[i], hkLpM(-1, -2, 0, 12, 0, 0));
			}
			LinearLayout row = hkRow();
			final TextView okB = hkButton(okLabel, true);
			TextView noB = hkButton("انصراف", false);
			okB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String[] vals = new String[fields.length];
					for (int i = 0; i < fields.length; i++) vals[i] = hkEt(fields[i]).getText().toString();
					try { d.dismiss(); } catch (Throwable ignored) {}
					cb.run(vals);
				}
			});
			noB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { try { d.dismiss(); } catch (Throwable ignored) {} }
			});
			LinearLayout.LayoutParams okp = hkLpM(0, -2, 6, 0, 0, 0); okp.weight = 1;
			LinearLayout.LayoutParams np = hkLpM(0, -2, 0, 0, 0, 0); np.weight = 1;
			row.addView(okB, okp); row.addView(noB, np);
			card.addView(row, hkLpM(-1, -2, 0, 18, 0, 0));
			d.show();
		} catch (Throwable ignored) {}
	}

	// ================= قالب‌های آمادهٔ HTML =================
	String hkTemplate(int kind) {
		// Kinds 1 to 4 give the four ready-made pages; any other value gives an empty RTL page
		// with the same head.
		String head = "<!DOCTYPE html>\n<html lang=\"fa\" dir=\"rtl\">\n<head>\n<meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n";
		if (kind == 1) {
			return head
					+ "<title>صفحه من</title>\n<style>\n*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0d0d12;color:#fff;font-family:sans-serif;text-align:center}\n"
					+ "h1{font-size:34px;margin:0 0 8px;background:linear-gradient(90deg,#ff5e3a,#d6285a);-webkit-background-clip:text;color:transparent}p{color:#9a9aa8;margin:0}\n</style>\n</head>\n<body>\n<div>\n<h1>صفحه من</h1>\n<p>این صفحه روی سرور شما ساخته شده است.</p>\n</div>\n</body>\n</html>\n";
		}
		if (kind == 2) {
			return head
					+ "<title>لندینگ</title>\n<style>\n*{box-sizing:border-box}body{margin:0;background:#0d0d12;color:#fff;font-family:sans-serif}\n"
					+ ".hero{padding:80px 20px;text-align:center;background:radial-gradient(circle at 50% 0,#3a1420,#0d0d12 70%)}.hero h1{font-size:38px;margin:0 0 12px}.hero p{color:#b0b0be;max-width:520px;margin:0 auto 24px;line-height:1.9}\n"
					+ ".btn{display:inline-block;padding:14px 32px;border-radius:14px;background:linear-gradient(135deg,#ff5e3a,#d6285a);color:#fff;text-decoration:none;font-weight:bold}\n"
					+ ".grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(220px,1fr));gap:14px;padding:20px;max-width:900px;margin:0 auto}.card{background:#16161d;border:1px solid #2a2a36;border-radius:20px;padding:22px}.card h3{margin:0 0 8px}.card p{margin:0;color:#9a9aa8;line-height:1.8}\n</style>\n</head>\n<body>\n"
					+ "<section class=\"hero\">\n<h1>محصول فوق‌العاده شما</h1>\n<p>توضیح کوتاه و جذاب درباره‌ی محصول یا خدمات شما در همین قسمت نوشته می‌شود.</p>\n<a class=\"btn\" href=\"#\">شروع کنید</a>\n</section>\n"
					+ "<section class=\"grid\">\n<div class=\"card\"><h3>سریع</h3><p>بدون پیچیدگی و در چند ثانیه آماده است.</p></div>\n<div class=\"card\"><h3>امن</h3><p>داده‌های شما محافظت می‌شود.</p></div>\n<div class=\"card\"><h3>انعطاف‌پذیر</h3><p>هر چیزی که بخواهید را اضافه کنید.</p></div>\n</section>\n</body>\n</html>\n";
		}
		if (kind == 3) {
			return head
					+ "<title>لینک‌های من</title>\n<style>\n*{box-sizing:border-box}body{margin:0;min-height:100vh;background:linear-gradient(160deg,#1a0f1f,#0d0d12);color:#fff;font-family:sans-serif;display:flex;justify-content:center;padding:40px 16px}\n"
					+ ".wrap{width:100%;max-width:420px;text-align:center}.av{width:96px;height:96px;border-radius:50%;margin:0 auto 14px;background:linear-gradient(135deg,#ff5e3a,#d6285a);display:flex;align-items:center;justify-content:center;font-size:40px;font-weight:bold}\n"
					+ "h2{margin:0 0 4px}p{margin:0 0 26px;color:#9a9aa8}a{display:block;padding:15px;margin-bottom:12px;border-radius:16px;background:#1d1d27;border:1px solid #2e2e3c;color:#fff;text-decoration:none;font-weight:bold}\n</style>\n</head>\n<body>\n"
					+ "<div class=\"wrap\">\n<div class=\"av\">N</div>\n<h2>نام شما</h2>\n<p>توضیح کوتاه درباره‌ی شما</p>\n<a href=\"#\">وب‌سایت</a>\n<a href=\"#\">اینستاگرام</a>\n<a href=\"#\">تلگرام</a>\n</div>\n</body>\n</html>\n";
		}
		if (kind == 4) {
			return head
					+ "<title>اطلاعیه</title>\n<style>\n*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0d0d12;color:#fff;font-family:sans-serif;padding:20px}\n"
					+ ".box{max-width:440px;text-align:center;background:#16161d;border:1px solid #2a2a36;border-radius:26px;padding:34px}.dot{width:14px;height:14px;border-radius:50%;background:#ffb020;margin:0 auto 18px;box-shadow:0 0 0 8px rgba(255,176,32,.18)}\n"
					+ "h1{margin:0 0 10px;font-size:24px}p{margin:0;color:#9a9aa8;line-height:1.9}\n</style>\n</head>\n<body>\n<div class=\"box\">\n<div class=\"dot\"></div>\n<h1>در حال بروزرسانی</h1>\n<p>به‌زودی با امکانات جدید برمی‌گردیم. از صبوری شما سپاسگزاریم.</p>\n</div>\n</body>\n</html>\n";
		}
		return head + "<title>صفحه</title>\n</head>\n<body>\n\n</body>\n</html>\n";
	}

	// پیش‌نمایش تمام‌صفحهٔ HTML یا JSON
	void hkPreview(final String kind, String src) {
		if (isFinishing()) return;
		try {
			// A full-screen dialog with only a close button; Back cannot dismiss it.
			final Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			d.setCancelable(false);
			LinearLayout panel = hkCol();
			panel.setBackgroundColor(HK_BG);
			panel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			LinearLayout bar = hkRow();
			bar.setPadding(hkDp(14), hkDp(34), hkDp(14), hkDp(10));
			FrameLayout close = hkIconBtn("ic_close", HK_TEXT, HK_CARD2, HK_LINE, 42, new View.OnClickListener() {
				public void onClick(View v) { try { d.dismiss(); } catch (Throwable ignored) {} }
			});
			bar.addView(close);
			TextView t = hkText("پیش‌نمایش", 17, HK_TEXT, true);
			t.setPadding(hkDp(12), 0, 0, 0);
			bar.addView(t);
			panel.addView(bar, hkLp(-1, -2));
			if ("html".equals(kind)) {
				WebView wv = new WebView(this);
				wv.setBackgroundColor(0xFFFFFFFF);
				// JavaScript is enabled so the page runs as it would when served, while file
				// access is off. A null base URL leaves relative links without an origin.
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setAllowFileAccess(false);
				wv.loadDataWithBaseURL(null, src, "text/html", "UTF-8", null);
				panel.addView(wv, new LinearLayout.LayoutParams(-1, 0, 1));
			} else {
				String txt = src;
				try {
					String t2 = src.trim();
					// Valid JSON is re-indented with 2 spaces, and the "\/" that org.json writes
					// is turned back into "/". Text that does not parse is shown as it came.
					if (t2.startsWith("{")) txt = new JSONObject(t2).toString(2).replace("\\/", "/");
					else if (t2.startsWith("[")) txt = new JSONArray(t2).toString(2).replace("\\/", "/");
				} catch (Throwable ignored) {
				}
				ScrollView sv = new ScrollView(this);
				TextView tv = new TextView(this);
				tv.setText(txt);
				tv.setTextSize(13);
				tv.setTextColor(0xFFFFB74D);
				tv.setTypeface(Typeface.MONOSPACE);
				tv.setTextIsSelectable(true);
				tv.setTextDirection(View.TEXT_DIRECTION_LTR);
				tv.setGravity(Gravity.LEFT);
				tv.setPadding(hkDp(16), hkDp(8), hkDp(16), hkDp(24));
				sv.addView(tv);
				panel.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
			}
			d.setContentView(panel);
			d.show();
		} catch (Throwable ignored) {}
	}

	// ================= Crash handler (یک‌بار، نصب‌شونده، بدون لوپ) =================
	void hkCrash() {
		try {
			// A system property marks the handler as installed, so it is set only once per
			// process, however many times this screen is created.
			if (System.getProperty("na.crash.handler") != null) return;
			System.setProperty("na.crash.handler", "1");
			final Context ctx = getApplicationContext();
			final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					try {
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						String err = sw.toString();
						if (err.length() > 8000) err = err.substring(0, 8000); // سقف امن اینتنت
						Intent i = new Intent(ctx, CrashActivity.class);
						i.putExtra("error", err);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						int fl = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
						PendingIntent pi = PendingIntent.getActivity(ctx, 7711, i, fl);
						AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
						am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600, pi); // ۰٫۶ث بعد صفحهٔ خطا
						// The crash screen is booked 600 ms ahead before the process is killed, so
						// it opens in a fresh process. System.exit is a second stop in case
						// killProcess returns.
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(2);
					} catch (Throwable x) {
						// If building or booking the crash screen throws, the exception goes to
						// the handler that was installed before, when there is one.
						if (prev != null) prev.uncaughtException(t, e);
					}
				}
			});
		} catch (Throwable ignored) {
		}
	}
}
