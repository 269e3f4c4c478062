/*
 * Builds the account screen entirely in code and backs it with a toolkit of view factories, themed
 * dialogs, an in-window toast and busy overlay, and a form-encoded POST client for the app's
 * server. onCreate builds the UI through _buildUi, which ends by calling acLoad to fetch the
 * profile and fill the stat cards; _playIntro then animates the header and body that _buildUi
 * stored in fields. Every network call goes through hkApi, which reads the base URL and token on
 * the calling thread, posts from a worker thread and delivers the result on the UI thread. Session
 * data, guest identity, per-ticket read markers and shown-notification flags all live in one
 * preferences file that hkPrefs migrates from an older file. Support tickets and session
 * management are chains of dialogs that reopen one another from hkApi callbacks, while
 * notification and badge polling repost themselves on the main-thread Handler.
 */
package ir.quavenex.app;

import android.animation.ObjectAnimator;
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
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each activity instance owns its own overlay, font cache and poll flag; the account view fields
 * stay null until _buildUi has run.
 */
public class AccountActivity extends AppCompatActivity {

	/**
	 * Root container from R.layout.account; _buildUi clears it and fills it with views created in
	 * code, so any children declared in the layout are discarded.
	 */
	private LinearLayout linear1;
	
	@
	Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.account);
		// initialize must run before initializeLogic because _buildUi dereferences linear1.
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		linear1 = findViewById(R.id.linear1);
	}
	
	private void initializeLogic() {
		// Installed first so that an exception thrown while the UI is being built is already
		// routed to the crash screen.
		hkCrash();
		hkSystemBars();
		// _buildUi assigns acHeader and acBody, which _playIntro animates, so these two calls
		// cannot be swapped.
		_buildUi();
		_playIntro();
	}
	
	// لوازم مشترک
		final String HK_DEFAULT_BASE = "https://app-server.example/servers/";
		final String HK_ADMIN_URL = "https://app-server.example/servers/admin/";
		/**
		 * ARGB theme colors; HK_A1 and HK_A2 are the two ends of the hkGrad accent gradient, and
		 * HK_OK and HK_BAD pick the toast border color in hkToast and the danger styling of
		 * buttons and rows.
		 */
		final int HK_BG = 0xFF0D0D12;
		final int HK_CARD = 0xFF16161D;
		final int HK_CARD2 = 0xFF1D1D27;
		final int HK_LINE = 0xFF2A2A36;
		final int HK_TEXT = 0xFFF4F4F8;
		final int HK_MUTED = 0xFF8E8E9A;
		final int HK_A1 = 0xFFFF5E3A;
		final int HK_A2 = 0xFFD6285A;
		final int HK_OK = 0xFF35D07F;
		final int HK_BAD = 0xFFFF5468;
		final int HK_WARN = 0xFFFFB020;
		/**
		 * Loaded lazily by hkTf; hkFontTried makes the asset load happen once per activity, so a
		 * missing font file leaves the cache null and is not retried.
		 */
		Typeface hkFontCache;
		boolean hkFontTried = false;
		/**
		 * Result of hkApi, delivered on the UI thread: ok is the server's boolean ok field, data
		 * the parsed reply (null when the body was not JSON or the request failed) and message the
		 * server message or a local error text. ok true implies data is non-null, because ok is
		 * only ever read from a parsed reply.
		 */
		interface HkCb {
			void done(boolean ok, JSONObject data, String message);
		}
		/**
		 * Receives hkForm's field texts in the same order as its labels array; it is called only
		 * when the confirm button is pressed.
		 */
		interface HkVals {
			void run(String[] values);
		}
		/**
		 * Lazily adds a full-size FrameLayout above the content view for toasts and the busy
		 * layer; it is rebuilt when it was never made or has been detached from its parent. The
		 * 60dp elevation keeps it drawn over the content view's other children.
		 */
		void hkEnsureOverlay() {
			if (hkOverlay == null || hkOverlay.getParent() == null) {
				ViewGroup root = findViewById(android.R.id.content);
				hkOverlay = new FrameLayout(this);
				hkOverlay.setElevation(hkDp(60));
				root.addView(hkOverlay, new FrameLayout.LayoutParams(-1, -1));
			}
		}
		/**
		 * Shows a pill-shaped message near the top of the overlay instead of a system Toast: it
		 * slides and fades in over 260ms, stays about 2.6s, then fades out and removes itself.
		 * Every failure is swallowed, so callers can invoke it freely from UI callbacks. Toasts
		 * shown close together share the same position and draw over each other.
		 */
		void hkToast(String msg, boolean good) {
			try {
				hkEnsureOverlay();
				final TextView t = hkText(msg, 13.5f, Color.WHITE, true);
				t.setPadding(hkDp(16), hkDp(11), hkDp(16), hkDp(11));
				t.setBackground(hkStroke(0xF21F1F2A,
					good ? HK_OK : HK_BAD, 14));
				t.setGravity(Gravity.CENTER);
				// Caps the width at screen width minus 40dp so long messages wrap; a 1080px screen
				// at density 3 gives 1080 - 120 = 960px.
				t.setMaxWidth(getResources().getDisplayMetrics().widthPixels - hkDp(40));
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				lp.topMargin = hkDp(52);
				hkOverlay.addView(t, lp);
				t.setAlpha(0f);
				t.setTranslationY(-hkDp(20));
				t.animate().alpha(1f).translationY(0).setDuration(260).start();
				t.postDelayed(new Runnable() {
					public void run() {
						t.animate().alpha(0f).translationY(-hkDp(14)).setDuration(260)
							.withEndAction(new Runnable() {
								public void run() {
									try {
										hkOverlay.removeView(t);
									} catch (Throwable ig) {}
								}
							}).start();
					}
				}, 2600);
			} catch (Throwable ig) {}
		}
		/**
		 * The busy layer and its two pulse animators; null means no busy layer is shown.
		 * hkBusy(true) while one is shown does nothing, so calls do not stack and a single
		 * hkBusy(false) clears it.
		 */
		View hkBusyView;
		ObjectAnimator hkBusyAnim, hkBusyAnimY;
		/**
		 * Turning on builds a dimmed full-screen layer with the app icon and a wait label that
		 * pulses between 92% and 105% scale every 650ms; the layer is clickable, so it swallows
		 * touches meant for the screen below. Turning off cancels both infinite animators before
		 * removing the view so they do not keep running on a detached view.
		 */
		void hkBusy(boolean on) {
			try {
				hkEnsureOverlay();
				if (on) {
					if (hkBusyView == null) {
						FrameLayout layer = new FrameLayout(this);
						layer.setBackgroundColor(0xCC000000);
						layer.setClickable(true);
						LinearLayout box = new LinearLayout(this);
						box.setOrientation(LinearLayout.VERTICAL);
						box.setGravity(Gravity.CENTER);
						box.setBackground(hkRound(0xFF16161E, 18));
						box.setPadding(hkDp(22), hkDp(22), hkDp(22), hkDp(22));
						ImageView logo = new ImageView(this);
						try {
							// The application icon id is 0 when no icon is declared;
							// setImageResource is skipped then and the logo stays blank.
							int ic = getApplicationInfo().icon;
							if (ic != 0) logo.setImageResource(ic);
						} catch (Throwable ig) {}
						logo.setScaleType(ImageView.ScaleType.FIT_XY);
						int sz = hkDp(56);
						LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(sz, sz);
						ll.gravity = Gravity.CENTER_HORIZONTAL;
						box.addView(logo, ll);
						box.addView(hkText("لطفا صبر کنید…", 13, HK_MUTED, false),
							hkLpM(-2, -2, 0, 12, 0, 0));
						layer.addView(box, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
						ObjectAnimator sx = ObjectAnimator.ofFloat(box, "scaleX", 0.92f, 1.05f);
						ObjectAnimator sy = ObjectAnimator.ofFloat(box, "scaleY", 0.92f, 1.05f);
						sx.setDuration(650);
						sy.setDuration(650);
						sx.setRepeatCount(ObjectAnimator.INFINITE);
						sy.setRepeatCount(ObjectAnimator.INFINITE);
						sx.setRepeatMode(ObjectAnimator.REVERSE);
						sy.setRepeatMode(ObjectAnimator.REVERSE);
						sx.start();
						sy.start();
						hkBusyAnim = sx;
						hkBusyAnimY = sy;
						hkOverlay.addView(layer, new FrameLayout.LayoutParams(-1, -1));
						hkBusyView = layer;
					}
				} else {
					if (hkBusyAnim != null) {
						try {
							hkBusyAnim.cancel();
						} catch (Throwable ig) {}
						hkBusyAnim = null;
					}
					if (hkBusyAnimY != null) {
						try {
							hkBusyAnimY.cancel();
						} catch (Throwable ig) {}
						hkBusyAnimY = null;
					}
					if (hkBusyView != null) {
						try {
							hkOverlay.removeView(hkBusyView);
						} catch (Throwable ig) {}
						hkBusyView = null;
					}
				}
			} catch (Throwable ig) {}
		}
		/**
		 * Wraps the given column in a titleless, non-cancelable dialog with a rounded card
		 * background and RTL layout, and returns it unshown so callers can add views and wire
		 * buttons first. Because back presses and outside taps are disabled, each dialog built on
		 * it must dismiss itself from one of its own buttons.
		 */
		Dialog hkMakeDialog(LinearLayout box) {
			final Dialog d = new Dialog(this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setCancelable(false);
			d.setCanceledOnTouchOutside(false);
			box.setBackground(hkStroke(HK_CARD, HK_LINE, 24));
			box.setPadding(hkDp(22), hkDp(22), hkDp(22), hkDp(18));
			box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			d.setContentView(box);
			if (d.getWindow() != null) {
				d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// Width is 90% of the screen capped at 380dp: on a 1080px screen at density 3 that
				// is min(972, 1140) = 972px.
				int w = (int) Math.min(getResources().getDisplayMetrics().widthPixels * 0.90f, hkDp(380));
				d.getWindow().setLayout(w, -2);
				// ADJUST_RESIZE lets the soft keyboard shrink the dialog window so form fields
				// stay visible above it.
				d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
			return d;
		}
		/**
		 * Generic confirm dialog. A null cancelTxt gives a single full-width button, and danger
		 * turns the confirm button into a red-outlined one. Each button dismisses first and then
		 * runs its callback, so a callback may open another dialog; either Runnable may be null.
		 * Nothing is shown once the activity is finishing.
		 */
		void hkDialog(String title, String message, String okTxt, String cancelTxt, boolean danger, final Runnable onOk, final Runnable onCancel) {
			if (isFinishing()) return;
			try {
				LinearLayout box = hkCol();
				final Dialog d = hkMakeDialog(box);
				box.addView(hkText(title, 18, HK_TEXT, true));
				if (message != null && message.length() > 0) {
					TextView m = hkText(message, 13.5f, HK_MUTED, false);
					m.setLineSpacing(0, 1.25f);
					box.addView(m, hkLpM(-1, -2, 0, 8, 0, 0));
				}
				LinearLayout row = hkRow();
				// A non-danger confirm gets the gradient primary style; for danger the style is
				// replaced just below.
				TextView bOk = hkButton(okTxt, !danger);
				if (danger) {
					bOk.setBackground(hkStroke(0x33FF5468, HK_BAD, 14));
					bOk.setTextColor(HK_BAD);
				}
				bOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							d.dismiss();
						} catch (Throwable ig) {}
						if (onOk != null) onOk.run();
					}
				});
				// Width 0 with weight 1 splits the row evenly between the buttons; the weight is
				// set after addView through the params object that was just attached.
				row.addView(bOk, hkLpM(0, -2, 6, 0, 0, 0));
				((LinearLayout.LayoutParams) bOk.getLayoutParams()).weight = 1;
				if (cancelTxt != null) {
					TextView bNo = hkButton(cancelTxt, false);
					bNo.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								d.dismiss();
							} catch (Throwable ig) {}
							if (onCancel != null) onCancel.run();
						}
					});
					row.addView(bNo, hkLpM(0, -2, 0, 0, 0, 0));
					((LinearLayout.LayoutParams) bNo.getLayoutParams()).weight = 1;
				}
				box.addView(row, hkLpM(-1, -2, 0, 18, 0, 0));
				d.show();
			} catch (Throwable ig) {}
		}
		/**
		 * Builds one labeled single-line field per label. password must have at least as many
		 * entries as labels because it is indexed for every label, while defaults may be null or
		 * hold null entries. The confirm button reads every field's text, dismisses and passes the
		 * array to cb, which must be non-null; cancel only dismisses and cb is not called.
		 */
		void hkForm(String title, String message, String[] labels, String[] defaults, boolean[] password, String okTxt, final HkVals cb) {
			if (isFinishing()) return;
			try {
				LinearLayout box = hkCol();
				final Dialog d = hkMakeDialog(box);
				box.addView(hkText(title, 18, HK_TEXT, true));
				if (message != null && message.length() > 0) {
					TextView m = hkText(message, 13, HK_MUTED, false);
					m.setLineSpacing(0, 1.25f);
					box.addView(m, hkLpM(-1, -2, 0, 6, 0, 0));
				}
				final LinearLayout[] boxes = new LinearLayout[labels.length];
				for (int idx = 0; idx < labels.length; idx++) {
					// Masked fields use the password variation; other fields turn off suggestions.
					// The leading icon follows the same flag.
					int it = password[idx] ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					boxes[idx] = hkField(labels[idx], password[idx] ? "ic_lock" : "ic_link", it);
					// Only masked fields get the show/hide eye toggle.
					if (password[idx]) hkAddEye(boxes[idx]);
					if (defaults != null && defaults[idx] != null)
						hkEt(boxes[idx]).setText(defaults[idx]);
					box.addView(boxes[idx], hkLpM(-1, -2, 0, 12, 0, 0));
				}
				LinearLayout row = hkRow();
				final TextView bOk = hkButton(okTxt, true);
				TextView bNo = hkButton("انصراف", false);
				bOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String[] out = new String[boxes.length];
						for (int j = 0; j < boxes.length; j++)
							out[j] = hkEt(boxes[j]).getText().toString();
						try {
							d.dismiss();
						} catch (Throwable ig) {}
						cb.run(out);
					}
				});
				bNo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							d.dismiss();
						} catch (Throwable ig) {}
					}
				});
				LinearLayout.LayoutParams l1 = hkLpM(0, -2, 6, 0, 0, 0);
				l1.weight = 1;
				LinearLayout.LayoutParams l2 = hkLpM(0, -2, 0, 0, 0, 0);
				l2.weight = 1;
				row.addView(bOk, l1);
				row.addView(bNo, l2);
				box.addView(row, hkLpM(-1, -2, 0, 18, 0, 0));
				d.show();
			} catch (Throwable ig) {}
		}
		/**
		 * Returns an empty string when the package info cannot be read.
		 */
		String hkAppVersionName() {
			try {
				return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Throwable t) {
				return "";
			}
		}
		/**
		 * Returns 0 when the package info cannot be read, so hkHandleRemote then treats any
		 * positive remote code as newer.
		 */
		int hkAppVersionCode() {
			try {
				return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (Throwable t) {
				return 0;
			}
		}
		/**
		 * Flat key/value array sent with every hkApi request: even indices are parameter names,
		 * odd indices their values. The vendor falls back to Build.BRAND when MANUFACTURER is
		 * blank.
		 */
		String[] hkDeviceKv() {
			String vendor = (Build.MANUFACTURER != null && Build.MANUFACTURER.trim().length() > 0) ? Build.MANUFACTURER : Build.BRAND;
			return new String[]{
				"brand", String.valueOf(vendor),
				"model", String.valueOf(Build.MODEL),
				"android", String.valueOf(Build.VERSION.RELEASE),
				"sdk", String.valueOf(Build.VERSION.SDK_INT),
				"app", hkAppVersionName()
			};
		}
		/**
		 * Picks values by position (1 = vendor, 3 = model, 5 = Android release), so reordering
		 * hkDeviceKv changes this text; vendor Acme, model X1 and release 13 give "Acme X1  ·
		 * Android 13".
		 */
		String hkDeviceText() {
			String[] k = hkDeviceKv();
			return k[1] + " " + k[3] + "  ·  Android " + k[5];
		}
		/**
		 * Posts a form-encoded request to <base>api/<endpoint>.php on a new thread and hands ok,
		 * data and message to cb on the UI thread. fields is a flat name/value array like
		 * hkDeviceKv; an odd trailing name is ignored and a null value is sent as empty. Base URL,
		 * token and device data are read on the calling thread before the thread starts, so
		 * clearing the token right after the call does not change this request. cb may be null for
		 * fire-and-forget calls.
		 */
		void hkApi(final String endpoint, final String[] fields, final HkCb cb) {
			final String B = hkBase();
			final String T = hkToken();
			final String[] DEV = hkDeviceKv();
			new Thread(new Runnable() {
				public void run() {
					boolean ok = false;
					String msg = "";
					JSONObject data = null;
					HttpURLConnection c = null;
					try {
						URL u = new URL(B + "api/" + endpoint + ".php");
						c = (HttpURLConnection) u.openConnection();
						// 15s to connect and 20s per read; a timeout surfaces as an IOException
						// and gets the connectivity message below.
						c.setConnectTimeout(15000);
						c.setReadTimeout(20000);
						c.setRequestMethod("POST");
						c.setDoOutput(true);
						c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						c.setRequestProperty("Accept", "application/json");
						StringBuilder body = new StringBuilder();
						// The token goes first when present and each further pair is joined with
						// '&'; with token t and fields {"id","5"} the body starts token=t&id=5 and
						// then receives the device pairs.
						if (T.length() > 0)
							body.append("token=").append(URLEncoder.encode(T, "UTF-8"));
						if (fields != null) {
							for (int f = 0; f + 1 < fields.length; f += 2) {
								if (body.length() > 0) body.append('&');
								body.append(URLEncoder.encode(fields[f], "UTF-8"))
									.append('=')
									.append(URLEncoder.encode(fields[f + 1] == null ? "" : fields[f + 1], "UTF-8"));
							}
						}
						// Device keys are fixed ASCII names and are appended unencoded; only their
						// values are URL-encoded.
						for (int g = 0; g + 1 < DEV.length; g += 2) {
							body.append('&')
								.append(DEV[g])
								.append('=')
								.append(URLEncoder.encode(DEV[g + 1], "UTF-8"));
						}
						byte[] out = body.toString().getBytes("UTF-8");
						// Fixed-length streaming sends the exact byte count as Content-Length
						// instead of buffering the whole body inside the connection first.
						c.setFixedLengthStreamingMode(out.length);
						OutputStream os = c.getOutputStream();
						os.write(out);
						os.close();
						int st = c.getResponseCode();
						// Statuses of 400 and above are read from the error stream so a JSON error
						// body still reaches the parser; the status code is not used beyond this
						// choice.
						InputStream is = (st >= 400) ? c.getErrorStream() : c.getInputStream();
						StringBuilder sb = new StringBuilder();
						if (is != null) {
							BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
							String ln;
							while ((ln = br.readLine()) != null) sb.append(ln).append('\n');
							br.close();
						}
						try {
							// The reply must be one JSON object; ok defaults to false when the
							// field is absent, so a reply without it counts as a failure.
							data = new JSONObject(sb.toString().trim());
							ok = data.optBoolean("ok", false);
							msg = data.optString("message", "");
						} catch (Throwable je) {
							msg = "پاسخ سرور نامعتبر است.";
						}
						// Guarantees a non-empty message on each failure so callers can toast it
						// directly.
						if (!ok && msg.length() == 0) msg = "خطای نامشخص از سرور";
					} catch (IOException ioe) {
						// Connection failures and timeouts are IOExceptions and get the
						// connectivity message; any other exception reports its own message.
						msg = "اتصال به سرور برقرار نشد. اینترنت را بررسی کنید.";
					} catch (Throwable t) {
						msg = "خطا: " + t.getMessage();
					} finally {
						// Disconnect runs on every path, including after errors.
						if (c != null) c.disconnect();
					}
					final boolean fOk = ok;
					final JSONObject fData = data;
					final String fMsg = msg;
					runOnUiThread(new Runnable() {
						public void run() {
							// Replies that arrive after the activity began finishing are dropped
							// and cb is not called.
							if (isFinishing()) return;
							// A failed reply whose error field is "auth" logs out locally without
							// notifying the server, and cb is skipped, so the caller's result
							// handling does not run.
							if (!fOk && fData != null && "auth".equals(fData.optString("error"))) {
								hkLogout(false);
								return;
							}
							if (cb != null) cb.done(fOk, fData, fMsg);
						}
					});
				}
			}).start();
		}
		/**
		 * Opens a two-field form and files a password-reset ticket under the device's guest id. A
		 * username under 3 characters after trimming is rejected with a toast and nothing is sent.
		 * On success it opens the chat for the returned ticket, or the ticket list when the reply
		 * carries none.
		 */
		void hkForgotTicket(String preUser) {
			hkForm("درخواست بازگشایی رمز", "نام کاربری و راه ارتباطی را بنویسید؛ پشتیبانی رمز موقت را در همین گفتگو برایتان می‌فرستد.", new String[]{"نام کاربری", "راه ارتباطی (اختیاری)"}, new String[]{preUser, ""}, new boolean[]{false, false}, "ارسال به پشتیبانی", new HkVals() {
				public void run(String[] v) {
					String user = (v[0] != null) ? v[0].trim() : "";
					if (user.length() < 3) {
						hkToast("نام کاربری را درست وارد کنید", false);
						return;
					}
					// Stays at the literal "guest" if hkGuestId throws.
					String gid = "guest";
					try {
						gid = hkGuestId();
					} catch (Throwable ig) {}
					hkBusy(true);
					hkApi("ticket", new String[]{
							"subject", "فراموشی رمز عبور",
							"message", "درخواست بازنشانی رمز عبور برای حساب: " + user,
							"contact", (v[1] != null ? v[1].trim() : ""),
							"guest_id", gid
						}, new HkCb() {
							public void done(boolean ok, JSONObject data, String message) {
								hkBusy(false);
								if (ok) {
									hkToast("درخواست ثبت شد", true);
									JSONObject tk = (data != null) ? data.optJSONObject("ticket") : null;
									if (tk != null)
										hkGuestChat(tk, null);
									else hkTicketDialog(null);
								} else hkToast(message == null ? "خطا" : message, false);
							}
						});
				}
			});
		}
		/**
		 * Condenses a user-agent string for the session list: it takes the text inside the first
		 * parentheses, drops empty parts and the tokens U and Linux, joins the rest with " · " and
		 * cuts at 46 characters. "Mozilla/5.0 (Linux; U; Android 10; ModelX) ..." gives "Android
		 * 10 · ModelX". Without a usable parenthesized part the raw string is cut to 40
		 * characters.
		 */
		String hkUaShort(String ua) {
			if (ua == null || ua.length() == 0) return "دستگاه ناشناس";
			int a = ua.indexOf("(");
			int b = ua.indexOf(")");
			if (a >= 0 && b > a) {
				String inner = ua.substring(a + 1, b);
				String[] p = inner.split(";");
				StringBuilder keep = new StringBuilder();
				for (int i = 0; i < p.length; i++) {
					String s = p[i].trim();
					if (s.length() == 0 || s.equals("U") || s.equals("Linux")) continue;
					if (keep.length() > 0) keep.append(" · ");
					keep.append(s);
				}
				if (keep.length() > 0) return (keep.length() > 46) ? keep.substring(0, 46) : keep.toString();
			}
			return (ua.length() > 40) ? ua.substring(0, 40) : ua;
		}
		/**
		 * Shows the busy layer while fetching the session list, then opens the list dialog; a
		 * failure only toasts.
		 */
		void hkSessionsDialog() {
			hkBusy(true);
			hkApi("sessions", new String[]{}, new HkCb() {
				public void done(boolean ok, JSONObject data, String message) {
					hkBusy(false);
					if (!ok || data == null) {
						hkToast(message == null ? "خطا" : message, false);
						return;
					}
					hkShowSessions(data.optJSONArray("sessions"));
				}
			});
		}
		/**
		 * One card per session object in arr; entries that are not objects are skipped. The
		 * current session gets a prefix and no revoke button. Revoking dismisses this dialog,
		 * calls the sessions endpoint with action=revoke and the session id, and on success
		 * reloads the whole list through hkSessionsDialog.
		 */
		void hkShowSessions(final JSONArray arr) {
			if (isFinishing()) return;
			try {
				LinearLayout box = hkCol();
				final Dialog d = hkMakeDialog(box);
				box.addView(hkText("دستگاه‌های من", 18, HK_TEXT, true));
				box.addView(hkText("نشست‌های فعال حساب شما. دستگاه ناشناس را قطع کنید.", 12.5f, HK_MUTED, false), hkLpM(-1, -2, 0, 4, 0, 10));
				ScrollView sv = new ScrollView(this);
				LinearLayout col = hkCol();
				sv.addView(col);
				int n = (arr != null) ? arr.length() : 0;
				for (int i = 0; i < n; i++) {
					final JSONObject s = arr.optJSONObject(i);
					if (s == null) continue;
					LinearLayout row = hkRow();
					row.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
					row.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
					LinearLayout info = hkCol();
					boolean cur = s.optBoolean("current", false);
					// Sessions whose client is web get a Web prefix before the shortened user
					// agent.
					info.addView(hkText((cur ? "این دستگاه · " : "") + ("web".equals(s.optString("client", "")) ? "Web · " + hkUaShort(s.optString("ua", "")) : hkUaShort(s.optString("ua", ""))), 13.5f, HK_TEXT, true));
					// created is in Unix seconds; 0 or a missing value shows a dash through
					// hkJalali.
					String when = hkJalali(s.optLong("created", 0));
					info.addView(hkText(s.optString("ip", "") + " · " + when, 11.5f, HK_MUTED, false), hkLpM(-2, -2, 0, 2, 0, 0));
					row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
					if (!cur) {
						TextView kill = hkText("قطع", 13, 0xFFFF5470, true);
						kill.setPadding(hkDp(12), hkDp(8), hkDp(12), hkDp(8));
						kill.setClickable(true);
						kill.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try {
									d.dismiss();
								} catch (Throwable ig) {}
								hkBusy(true);
								hkApi("sessions", new String[]{"action", "revoke", "id", s.optString("id", "")}, new HkCb() {
									public void done(boolean ok, JSONObject data, String message) {
										hkBusy(false);
										if (ok) {
											hkToast("دستگاه قطع شد", true);
											hkSessionsDialog();
										} else hkToast(message == null ? "خطا" : message, false);
									}
								});
							}
						});
						row.addView(kill);
					}
					col.addView(row, hkLpM(-1, -2, 0, 0, 0, 8));
				}
				if (n == 0) col.addView(hkText("نشستی پیدا نشد", 13, HK_MUTED, false));
				// The scroll area grows 64dp per session from 1 up to 4 rows: n = 0 gives 64dp, n
				// = 2 gives 128dp, and n = 7 stays at 256dp and scrolls.
				LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, hkDp(Math.min(Math.max(n, 1), 4) * 64));
				box.addView(sv, sp);
				TextView bClose = hkButton("بستن", false);
				bClose.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							d.dismiss();
						} catch (Throwable ig) {}
					}
				});
				box.addView(bClose, hkLpM(-1, -2, 0, 10, 0, 0));
				d.show();
			} catch (Throwable ig) {}
		}
		/**
		 * With notifyServer, a logout request is sent only when a token exists, and its result is
		 * ignored. The stored token, user and pass are removed right after in any case; hkApi has
		 * already captured the token on this thread, so the request still carries it. Then
		 * LoginActivity starts in a cleared task and this activity finishes.
		 */
		void hkLogout(boolean notifyServer) {
			if (notifyServer && hkToken().length() > 0) {
				hkApi("logout", null, null);
			}
			// commit is synchronous, so the keys are gone before the next activity starts.
			hkPrefs().edit().remove("token").remove("user").remove("pass").commit();
			hkGo(LoginActivity.class, true);
			finish();
		}
		/**
		 * Bytes below 1024 print as "<n> B" and larger values as kilobytes with one decimal: 1536
		 * gives "1.5 KB" and 1023 gives "1023 B". Locale.US keeps the decimal separator a dot.
		 */
		String hkSize(long b) {
			if (b < 1024) return b + " B";
			return String.format(java.util.Locale.US, "%.1f KB", b / 1024.0);
		}
		// تبدیل زمان یونیکس (ثانیه) به تاریخ و ساعت شمسی
		String hkJalali(long unix) {
			// Zero or negative input returns a dash; otherwise the date is taken in the device's
			// default time zone.
			if (unix <= 0) return "—";
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.setTimeInMillis(unix * 1000L);
			int gy = c.get(java.util.Calendar.YEAR);
			int gm = c.get(java.util.Calendar.MONTH) + 1;
			int gd = c.get(java.util.Calendar.DAY_OF_MONTH);
			int[] gdm = {
				0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334
			};
			// The Gregorian date becomes a day count, split into 33-year blocks of 12053 days,
			// then 4-year blocks of 1461 days, then single years. For 21 March 2021 the count is
			// 1093902: 90 blocks leave 9132 and give year 1375, six 4-year blocks leave 366 and
			// give 1399, and the year step gives 1400 with day 0, so 1400/01/01.
			int gy2 = (gm > 2) ? (gy + 1) : gy;
			int days = 355666 + (365 * gy) + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400) + gd + gdm[gm - 1];
			int jy = -1595 + (33 * (days / 12053));
			days %= 12053;
			jy += 4 * (days / 1461);
			days %= 1461;
			if (days > 365) {
				jy += ((days - 1) / 365);
				days = (days - 1) % 365;
			}
			// Days 0 to 185 fall in the first six 31-day months (6 × 31 = 186), and later days in
			// 30-day months; day 200 gives month 7 + 14 / 30 = 7 and day 1 + 14 = 15.
			int jm = (days < 186) ? 1 + (days / 31) : 7 + ((days - 186) / 30);
			int jd = 1 + ((days < 186) ? (days % 31) : ((days - 186) % 30));
			return String.format(java.util.Locale.US, "%d/%02d/%02d  %02d:%02d", jy, jm, jd, c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE));
		}
		/**
		 * Puts plain text on the clipboard and confirms with okMsg; any failure shows an error
		 * toast instead.
		 */
		void hkCopy(String txt, String okMsg) {
			try {
				android.content.ClipboardManager cb = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				cb.setPrimaryClip(android.content.ClipData.newPlainText("na", txt));
				hkToast(okMsg, true);
			} catch (Throwable t) {
				hkToast("کپی انجام نشد", false);
			}
		}
		/**
		 * Opens the system chooser for a plain-text share; a failure to start it is reported as a
		 * toast.
		 */
		void hkShare(String txt) {
			try {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, txt);
				startActivity(Intent.createChooser(i, "اشتراک‌گذاری"));
			} catch (Throwable t) {
				hkToast("امکان اشتراک‌گذاری نیست", false);
			}
		}
		/**
		 * Lists the guest's tickets. The dialog is shown first with a loading line and filled in
		 * place when the tickets request returns. New ticket and each row dismiss it and open the
		 * next screen with the same after Runnable; only Close runs after. Errors while building
		 * fall back to a system Toast.
		 */
		void hkTicketDialog(final Runnable after) {
			if (isFinishing()) return;
			try {
				LinearLayout box = hkCol();
				final Dialog d = hkMakeDialog(box);
				box.addView(hkText("پشتیبانی", 18, HK_TEXT, true));
				final TextView info = hkText("در حال بارگذاری…", 13, HK_MUTED, false);
				box.addView(info, hkLpM(-1, -2, 0, 8, 0, 8));
				final LinearLayout list = hkCol();
				ScrollView sv = new ScrollView(this);
				sv.addView(list);
				box.addView(sv, new LinearLayout.LayoutParams(-1, hkDp(280)));
				TextView bNew = hkButton("تیکت جدید", true);
				TextView bClose = hkButton("بستن", false);
				bNew.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							d.dismiss();
						} catch (Throwable ig) {}
						hkGuestNewTicket(after);
					}
				});
				bClose.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							d.dismiss();
						} catch (Throwable ig) {}
						if (after != null) after.run();
					}
				});
				box.addView(bNew, hkLpM(-1, -2, 0, 10, 0, 0));
				box.addView(bClose, hkLpM(-1, -2, 0, 8, 0, 0));
				d.show();
				String gid = "guest";
				try {
					gid = hkGuestId();
				} catch (Throwable ig) {}
				hkApi("tickets", new String[]{"guest_id", gid}, new HkCb() {
					public void done(boolean ok, JSONObject data, String message) {
						try {
							list.removeAllViews();
							if (!ok) {
								info.setText(message == null ? "خطا در دریافت" : message);
								return;
							}
							JSONArray arr = (data != null) ? data.optJSONArray("tickets") : null;
							// unread is the server's count and only picks the header text; row
							// highlighting uses the local read markers through hkTicketIsUnread.
							int unr = (data != null) ? data.optInt("unread", 0) : 0;
							if (arr == null || arr.length() == 0) {
								info.setText("هنوز تیکتی ندارید. «تیکت جدید» را بزنید.");
								return;
							}
							info.setText(unr > 0 ? (unr + " پاسخ جدید") : (arr.length() + " تیکت"));
							for (int i = 0; i < arr.length(); i++) {
								final JSONObject t = arr.optJSONObject(i);
								if (t == null) continue;
								boolean unread = hkTicketIsUnread(t);
								String title = t.optString("subject", "بدون موضوع");
								if (unread) title = "● " + title;
								TextView rowT = hkText("#" + t.optInt("id") + "  " + title + "  (" + t.optString("status") + ")", 14, unread ? HK_A1 : HK_TEXT, false);
								rowT.setPadding(hkDp(12), hkDp(14), hkDp(12), hkDp(14));
								rowT.setBackground(unread ? hkStroke(0x33FF5E3A, HK_A1, 12) : hkStroke(HK_CARD2, HK_LINE, 12));
								Typeface tf = hkTf();
								if (tf != null) rowT.setTypeface(tf);
								rowT.setOnClickListener(new View.OnClickListener() {
									public void onClick(View vv) {
										try {
											d.dismiss();
										} catch (Throwable ig) {}
										hkGuestChat(t, after);
									}
								});
								list.addView(rowT, hkLpM(-1, -2, 0, 0, 0, 8));
							}
						} catch (Throwable tt) {
							info.setText("خطا: " + tt.getMessage());
						}
					}
				});
			} catch (Throwable t) {
				try {
					Toast.makeText(getApplicationContext(), "پشتیبانی: " + t.getMessage(), Toast.LENGTH_LONG).show();
				} catch (Throwable x) {}
			}
		}
		/**
		 * Composes a ticket as a guest: optional subject, a message of at least 10 trimmed
		 * characters and optional contact, sent with the guest id. On success it opens the
		 * returned ticket's chat, or the list when none is returned; Cancel returns to the list.
		 */
		void hkGuestNewTicket(final Runnable after) {
			if (isFinishing()) return;
			try {
				LinearLayout box = hkCol();
				final Dialog d = hkMakeDialog(box);
				box.addView(hkText("تیکت جدید", 18, HK_TEXT, true));
				final LinearLayout bSub = hkField("موضوع (اختیاری)", "ic_file", InputType.TYPE_CLASS_TEXT);
				box.addView(bSub, hkLpM(-1, -2, 0, 12, 0, 0));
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
				box.addView(msg, hkLpM(-1, -2, 0, 10, 0, 0));
				final LinearLayout bCon = hkField("راه ارتباطی (نام، ایمیل، آیدی)", "ic_user", InputType.TYPE_CLASS_TEXT);
				box.addView(bCon, hkLpM(-1, -2, 0, 10, 0, 0));
				final TextView bSend = hkButton("ارسال", true);
				TextView bBack = hkButton("انصراف", false);
				bSend.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String text = msg.getText().toString().trim();
						if (text.length() < 10) {
							hkToast("متن پیام باید حداقل ۱۰ حرف باشد", false);
							return;
						}
						String gid = "guest";
						try {
							gid = hkGuestId();
						} catch (Throwable ig) {}
						// Disables the send button while the request is in flight so repeated taps
						// do not file duplicate tickets; the callback re-enables it.
						hkLoading(bSend, true, "…");
						hkApi("ticket", new String[]{
								"subject", hkEt(bSub).getText().toString().trim(),
								"message", text,
								"contact", hkEt(bCon).getText().toString().trim(),
								"guest_id", gid
							}, new HkCb() {
								public void done(boolean ok, JSONObject data, String message) {
									hkLoading(bSend, false, "ارسال");
									if (ok) {
										try {
											d.dismiss();
										} catch (Throwable ig) {}
										JSONObject tk = (data != null) ? data.optJSONObject("ticket") : null;
										if (tk != null)
											hkGuestChat(tk, after);
										else {
											hkToast("ارسال شد", true);
											hkTicketDialog(after);
										}
									} else hkToast(message == null ? "خطا" : message, false);
								}
							});
					}
				});
				bBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							d.dismiss();
						} catch (Throwable ig) {}
						hkTicketDialog(after);
					}
				});
				LinearLayout row = hkRow();
				LinearLayout.LayoutParams l1 = hkLpM(0, -2, 0, 0, 6, 0);
				l1.weight = 1;
				LinearLayout.LayoutParams l2 = hkLpM(0, -2, 6, 0, 0, 0);
				l2.weight = 1;
				// Cancel is added before Send, which in the inherited RTL direction puts Cancel on
				// the right.
				row.addView(bBack, l2);
				row.addView(bSend, l1);
				box.addView(row, hkLpM(-1, -2, 0, 12, 0, 0));
				d.show();
			} catch (Throwable t) {
				try {
					Toast.makeText(getApplicationContext(), "تیکت: " + t.getMessage(), Toast.LENGTH_LONG).show();
				} catch (Throwable x) {}
			}
		}
		/**
		 * Shows a ticket's message thread; a null ticket opens the list instead. The ticket is
		 * marked read before drawing, so its unread state clears as soon as it is opened. A reply
		 * is sent with close=0, and on success the chat is reopened from the ticket the server
		 * returns.
		 */
		void hkGuestChat(JSONObject ticket, final Runnable after) {
			if (isFinishing()) return;
			try {
				if (ticket == null) {
					hkTicketDialog(after);
					return;
				}
				hkTicketMarkRead(ticket);
				LinearLayout box = hkCol();
				final Dialog d = hkMakeDialog(box);
				final int id = ticket.optInt("id");
				box.addView(hkText("#" + id + "  " + ticket.optString("subject", ""), 16, HK_TEXT, true));
				LinearLayout col = hkCol();
				ScrollView sv = new ScrollView(this);
				sv.addView(col);
				box.addView(sv, new LinearLayout.LayoutParams(-1, hkDp(260)));
				Typeface cTf = hkTf();
				JSONArray msgs = ticket.optJSONArray("msgs");
				if (msgs != null) {
					for (int i = 0; i < msgs.length(); i++) {
						JSONObject mm = msgs.optJSONObject(i);
						if (mm == null) continue;
						// Messages whose by field is admin are support replies, drawn as accent
						// bubbles aligned left; all others are the user's, aligned right.
						boolean adm = "admin".equals(mm.optString("by"));
						LinearLayout bn = hkCol();
						TextView l = hkText(adm ? "پشتیبانی" : "شما", 11, HK_MUTED, false);
						if (cTf != null) l.setTypeface(cTf);
						bn.addView(l);
						TextView c = hkText(mm.optString("text"), 13.5f, HK_TEXT, false);
						c.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
						if (cTf != null) c.setTypeface(cTf);
						if (adm) {
							c.setBackground(hkStroke(0x33FF5E3A, HK_A1, 14));
							c.setTextColor(0xFFFFCCBC);
						} else {
							c.setBackground(hkRound(HK_CARD2, 14));
							c.setTextColor(HK_TEXT);
						}
						bn.addView(c, hkLpM(-2, -2, 0, 3, 0, 0));
						LinearLayout.LayoutParams rl = hkLpM(-2, -2, 0, 0, 0, 10);
						rl.gravity = adm ? Gravity.LEFT : Gravity.RIGHT;
						col.addView(bn, rl);
					}
				}
				final EditText rep = new EditText(this);
				rep.setHint("پیام شما…");
				rep.setHintTextColor(0xFF5E5E6C);
				rep.setTextColor(HK_TEXT);
				rep.setMinLines(2);
				rep.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
				rep.setPadding(hkDp(12), hkDp(10), hkDp(12), hkDp(10));
				if (cTf != null) rep.setTypeface(cTf);
				// Closed tickets get neither the reply box nor the send button, only the back
				// button.
				if (!"closed".equals(ticket.optString("status")))
					box.addView(rep, hkLpM(-1, -2, 0, 8, 0, 0));
				LinearLayout row = hkRow();
				if (!"closed".equals(ticket.optString("status"))) {
					final TextView bSend = hkButton("ارسال", true);
					bSend.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String text = rep.getText().toString().trim();
							if (text.length() == 0) {
								hkToast("پیام خالی است", false);
								return;
							}
							String gid2 = "guest";
							try {
								gid2 = hkGuestId();
							} catch (Throwable ig) {}
							hkLoading(bSend, true, "…");
							hkApi("ticket_reply", new String[]{"id", String.valueOf(id), "text", text, "close", "0", "guest_id", gid2}, new HkCb() {
								public void done(boolean ok, JSONObject data, String message) {
									hkLoading(bSend, false, "ارسال");
									if (ok) {
										try {
											d.dismiss();
										} catch (Throwable ig) {}
										JSONObject tk = (data != null) ? data.optJSONObject("ticket") : null;
										if (tk != null)
											hkGuestChat(tk, after);
										else hkTicketDialog(after);
									} else hkToast(message == null ? "خطا" : message, false);
								}
							});
						}
					});
					LinearLayout.LayoutParams l1 = hkLpM(0, -2, 0, 0, 6, 0);
					l1.weight = 1;
					row.addView(bSend, l1);
				}
				TextView bBack = hkButton("بازگشت", false);
				bBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							d.dismiss();
						} catch (Throwable ig) {}
						hkTicketDialog(after);
					}
				});
				LinearLayout.LayoutParams l2 = hkLpM(0, -2, 6, 0, 0, 0);
				l2.weight = 1;
				row.addView(bBack, l2);
				box.addView(row, hkLpM(-1, -2, 0, 10, 0, 0));
				d.show();
			} catch (Throwable t) {
				try {
					Toast.makeText(getApplicationContext(), "چت: " + t.getMessage(), Toast.LENGTH_LONG).show();
				} catch (Throwable x) {}
			}
		}
		/**
		 * Ticket form for a signed-in user: the same fields as the guest form, but no guest id is
		 * sent, so the token in hkApi identifies the sender. The contact field is prefilled with
		 * the stored username. On success it toasts and runs after instead of opening the chat.
		 */
		void hkTicketFormLoggedIn(final Runnable after) {
			if (isFinishing()) return;
			try {
				LinearLayout box = hkCol();
				final Dialog d = hkMakeDialog(box);
				box.addView(hkText("ارسال تیکت", 18, HK_TEXT, true));
				final LinearLayout bSub = hkField("موضوع (اختیاری)", "ic_file", InputType.TYPE_CLASS_TEXT);
				box.addView(bSub, hkLpM(-1, -2, 0, 12, 0, 0));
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
				box.addView(msg, hkLpM(-1, -2, 0, 10, 0, 0));
				final LinearLayout bCon = hkField("راه ارتباطی (نام، ایمیل، آیدی)", "ic_user", InputType.TYPE_CLASS_TEXT);
				try {
					String pu = hkPrefs().getString("user", "");
					if (pu.length() == 0) pu = hkUser();
					if (pu != null && pu.length() > 0)
						hkEt(bCon).setText(pu);
				} catch (Throwable ig) {}
				box.addView(bCon, hkLpM(-1, -2, 0, 10, 0, 0));
				final TextView bSend = hkButton("ارسال تیکت", true);
				TextView bBack = hkButton("انصراف", false);
				bSend.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String text = msg.getText().toString().trim();
						if (text.length() < 10) {
							hkToast("متن پیام باید حداقل ۱۰ حرف باشد", false);
							return;
						}
						hkLoading(bSend, true, "…");
						hkApi("ticket", new String[]{
								"subject", hkEt(bSub).getText().toString().trim(),
								"message", text,
								"contact", hkEt(bCon).getText().toString().trim()
							}, new HkCb() {
								public void done(boolean ok, JSONObject data, String message) {
									hkLoading(bSend, false, "ارسال تیکت");
									if (ok) {
										try {
											d.dismiss();
										} catch (Throwable ig) {}
										hkToast("تیکت ارسال شد", true);
										if (after != null) after.run();
									} else hkToast(message == null ? "خطا" : message, false);
								}
							});
					}
				});
				bBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							d.dismiss();
						} catch (Throwable ig) {}
					}
				});
				LinearLayout row = hkRow();
				LinearLayout.LayoutParams l1 = hkLpM(0, -2, 0, 0, 6, 0);
				l1.weight = 1;
				LinearLayout.LayoutParams l2 = hkLpM(0, -2, 6, 0, 0, 0);
				l2.weight = 1;
				row.addView(bBack, l2);
				row.addView(bSend, l1);
				box.addView(row, hkLpM(-1, -2, 0, 12, 0, 0));
				d.show();
			} catch (Throwable t) {
				hkToast("خطا", false);
			}
		}
		/**
		 * Reacts to a remote config object: a maintenance object takes precedence and shows a
		 * single-button dialog that closes the whole task; otherwise an update object is offered
		 * when its code is greater than the installed versionCode. Malformed input is ignored.
		 */
		void hkHandleRemote(JSONObject remote) {
			try {
				JSONObject mt = remote.optJSONObject("maintenance");
				if (mt != null) {
					hkDialog("سرویس در حال تعمیر است", mt.optString("text", "کمی بعد دوباره امتحان کنید."), "خروج", null, false, new Runnable() {
						public void run() {
							finishAffinity();
						}
					}, null);
					return;
				}
				final JSONObject ui = remote.optJSONObject("update");
				if (ui != null) {
					int code = ui.optInt("code", 0);
					if (code > hkAppVersionCode()) hkUpdateDialog(ui);
				}
			} catch (Throwable ig) {}
		}
		/**
		 * A forced update has no cancel button, and after the update button opens the URL the same
		 * dialog is shown again, so the prompt keeps returning. An empty url only re-shows the
		 * dialog for forced updates.
		 */
		void hkUpdateDialog(final JSONObject u) {
			final boolean force = u.optBoolean("force", false);
			final String url = u.optString("url", "");
			hkDialog("نسخه‌ی جدید " + u.optString("name", ""), u.optString("note", "نسخه‌ی جدید برنامه آماده است."), "بروزرسانی", force ? null : "بعداً", false, new Runnable() {
				public void run() {
					try {
						if (url.length() > 0)
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Throwable ig) {}
					if (force) hkUpdateDialog(u);
				}
			}, null);
		}
		/**
		 * Checks notifications and ads when a network is connected, or unconditionally if the
		 * connectivity check throws, then schedules itself again in 5 seconds; the chain stops
		 * once the activity is finishing.
		 */
		void hkNotifyPoll() {
			try {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				android.net.NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
				if (ni != null && ni.isConnected()) {
					hkCheckNotifications();
					hkCheckAds();
				}
			} catch (Throwable t) {
				try {
					hkCheckNotifications();
					hkCheckAds();
				} catch (Throwable x) {}
			}
			// Returns here when a repost is already pending, so repeated calls keep a single
			// 5-second chain instead of multiplying it.
			if (hkPollSched) return;
			hkPollSched = true;
			try {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					public void run() {
						hkPollSched = false;
						try {
							if (!isFinishing()) hkNotifyPoll();
						} catch (Throwable ig) {}
					}
				}, 5000);
			} catch (Throwable t) {
				hkPollSched = false;
			}
		}
		/**
		 * Loads a drawable by name without tinting, unlike hkIcon; a name with no matching
		 * drawable leaves an empty view of the requested size.
		 */
		ImageView hkBadge(String name, float dpSize) {
			ImageView iv = new ImageView(this);
			int resId = getResources().getIdentifier(name, "drawable", getPackageName());
			if (resId != 0) iv.setImageResource(resId);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setLayoutParams(new LinearLayout.LayoutParams(hkDp(dpSize), hkDp(dpSize)));
			return iv;
		}
		/**
		 * Radial gradient from the color at alpha 0x55 in the center to fully transparent at the
		 * edge, with radius half the size; the input's own alpha is discarded, so 0xFFFF5E3A
		 * becomes 0x55FF5E3A fading to 0x00FF5E3A.
		 */
		View hkGlow(int color, float dpSize) {
			View v = new View(this);
			GradientDrawable gd = new GradientDrawable();
			gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
			gd.setGradientRadius(hkDp(dpSize) / 2f);
			gd.setColors(new int[]{
				(color & 0x00FFFFFF) | 0x55000000, (color & 0x00FFFFFF)
			});
			v.setBackground(gd);
			v.setLayoutParams(new FrameLayout.LayoutParams(hkDp(dpSize), hkDp(dpSize)));
			return v;
		}
		/**
		 * Top-to-bottom dark gradient with a 1dp border, used as the card background of rows.
		 */
		GradientDrawable hkGlass(float r) {
			GradientDrawable gg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
				0xFF1E1E2A, 0xFF15151D
			});
			gg.setCornerRadius(hkDp(r));
			gg.setStroke(hkDp(1), 0xFF2E2E3C);
			return gg;
		}
		/**
		 * Clears host, paints it with the base background and adds a full-size frame with two
		 * large glows pushed 120dp past the top-right and bottom-left corners, so only their soft
		 * edges show. Returns the frame for the caller to add content on top.
		 */
		FrameLayout hkStage(ViewGroup host) {
			host.removeAllViews();
			host.setBackgroundColor(HK_BG);
			FrameLayout st = new FrameLayout(this);
			host.addView(st, new LinearLayout.LayoutParams(-1, -1));
			View o1 = hkGlow(HK_A1, 360);
			FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(hkDp(360), hkDp(360), Gravity.TOP | Gravity.RIGHT);
			p1.setMargins(0, -hkDp(120), -hkDp(120), 0);
			st.addView(o1, p1);
			View o2 = hkGlow(0xFF6B2CFF, 320);
			FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(hkDp(320), hkDp(320), Gravity.BOTTOM | Gravity.LEFT);
			p2.setMargins(-hkDp(120), 0, 0, -hkDp(120));
			st.addView(o2, p2);
			return st;
		}
		/**
		 * Returns a starter HTML page for kinds 1 to 4; any other value returns an empty RTL page
		 * skeleton.
		 */
		String hkTemplate(int kind) {
			if (kind == 1) return "<!DOCTYPE html>\n" + "<html lang=\"fa\" dir=\"rtl\">\n" + "<head>\n" + "<meta charset=\"utf-8\">\n" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" + "<title>صفحه من</title>\n" + "<style>\n*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0d0d12;color:#fff;font-family:sans-serif;text-align:center}\n" + "h1{font-size:34px;margin:0 0 8px;background:linear-gradient(90deg,#ff5e3a,#d6285a);-webkit-background-clip:text;color:transparent}p{color:#9a9aa8;margin:0}\n</style>\n" + "</head>\n" + "<body>\n" + "<div>\n" + "<h1>صفحه من</h1>\n" + "<p>این صفحه روی سرور شما ساخته شده است.</p>\n" + "</div>\n" + "</body>\n" + "</html>\n";
			if (kind == 2) return "<!DOCTYPE html>\n" + "<html lang=\"fa\" dir=\"rtl\">\n" + "<head>\n" + "<meta charset=\"utf-8\">\n" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" + "<title>لندینگ</title>\n" + "<style>\n*{box-sizing:border-box}body{margin:0;background:#0d0d12;color:#fff;font-family:sans-serif}\n" + ".hero{padding:80px 20px;text-align:center;background:radial-gradient(circle at 50% 0,#3a1420,#0d0d12 70%)}.hero h1{font-size:38px;margin:0 0 12px}.hero p{color:#b0b0be;max-width:520px;margin:0 auto 24px;line-height:1.9}\n" + ".btn{display:inline-block;padding:14px 32px;border-radius:14px;background:linear-gradient(135deg,#ff5e3a,#d6285a);color:#fff;text-decoration:none;font-weight:bold}\n" + ".grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(220px,1fr));gap:14px;padding:20px;max-width:900px;margin:0 auto}.card{background:#16161d;border:1px solid #2a2a36;border-radius:20px;padding:22px}.card h3{margin:0 0 8px}.card p{margin:0;color:#9a9aa8;line-height:1.8}\n" + "</style>\n" + "</head>\n" + "<body>\n" + "<section class=\"hero\">\n" + "<h1>محصول فوق‌العاده شما</h1>\n" + "<p>توضیح کوتاه و جذاب درباره‌ی محصول یا خدمات شما در همین قسمت نوشته می‌شود.</p>\n" + "<a class=\"btn\" href=\"#\">شروع کنید</a>\n" + "</section>\n" + "<section class=\"grid\">\n" + "<div class=\"card\"><h3>سریع</h3><p>بدون پیچیدگی و در چند ثانیه آماده است.</p></div>\n" + "<div class=\"card\"><h3>امن</h3><p>داده‌های شما محافظت می‌شود.</p></div>\n" + "<div class=\"card\"><h3>انعطاف‌پذیر</h3><p>هر چیزی که بخواهید را اضافه کنید.</p></div>\n" + "</section>\n" + "</body>\n" + "</html>\n";
			if (kind == 3) return "<!DOCTYPE html>\n" + "<html lang=\"fa\" dir=\"rtl\">\n" + "<head>\n" + "<meta charset=\"utf-8\">\n" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" + "<title>لینک‌های من</title>\n" + "<style>\n*{box-sizing:border-box}body{margin:0;min-height:100vh;background:linear-gradient(160deg,#1a0f1f,#0d0d12);color:#fff;font-family:sans-serif;display:flex;justify-content:center;padding:40px 16px}\n" + ".wrap{width:100%;max-width:420px;text-align:center}.av{width:96px;height:96px;border-radius:50%;margin:0 auto 14px;background:linear-gradient(135deg,#ff5e3a,#d6285a);display:flex;align-items:center;justify-content:center;font-size:40px;font-weight:bold}\n" + "h2{margin:0 0 4px}p{margin:0 0 26px;color:#9a9aa8}a{display:block;padding:15px;margin-bottom:12px;border-radius:16px;background:#1d1d27;border:1px solid #2e2e3c;color:#fff;text-decoration:none;font-weight:bold}\n</style>\n" + "</head>\n" + "<body>\n" + "<div class=\"wrap\">\n" + "<div class=\"av\">N</div>\n" + "<h2>نام شما</h2>\n" + "<p>توضیح کوتاه درباره‌ی شما</p>\n" + "<a href=\"#\">وب‌سایت</a>\n" + "<a href=\"#\">اینستاگرام</a>\n" + "<a href=\"#\">تلگرام</a>\n" + "</div>\n" + "</body>\n" + "</html>\n";
			if (kind == 4) return "<!DOCTYPE html>\n" + "<html lang=\"fa\" dir=\"rtl\">\n" + "<head>\n" + "<meta charset=\"utf-8\">\n" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" + "<title>اطلاعیه</title>\n" + "<style>\n*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0d0d12;color:#fff;font-family:sans-serif;padding:20px}\n" + ".box{max-width:440px;text-align:center;background:#16161d;border:1px solid #2a2a36;border-radius:26px;padding:34px}.dot{width:14px;height:14px;border-radius:50%;background:#ffb020;margin:0 auto 18px;box-shadow:0 0 0 8px rgba(255,176,32,.18)}\n" + "h1{margin:0 0 10px;font-size:24px}p{margin:0;color:#9a9aa8;line-height:1.9}\n</style>\n" + "</head>\n" + "<body>\n" + "<div class=\"box\">\n" + "<div class=\"dot\"></div>\n" + "<h1>در حال بروزرسانی</h1>\n" + "<p>به‌زودی با امکانات جدید برمی‌گردیم. از صبوری شما سپاسگزاریم.</p>\n" + "</div>\n" + "</body>\n" + "</html>\n";
			return "<!DOCTYPE html>\n<html lang=\"fa\" dir=\"rtl\">\n<head>\n<meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<title>صفحه</title>\n</head>\n<body>\n\n</body>\n</html>\n";
		}
		/**
		 * Full-screen preview: lang html renders content in a WebView with JavaScript on and file
		 * access off; any other lang shows the text in a selectable monospace view.
		 */
		void hkPreview(String lang, String content) {
			if (isFinishing()) return;
			try {
				final Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				d.setCancelable(false);
				LinearLayout col = hkCol();
				col.setBackgroundColor(HK_BG);
				col.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
				LinearLayout top = hkRow();
				top.setPadding(hkDp(14), hkDp(34), hkDp(14), hkDp(10));
				top.addView(hkIconBtn("ic_close", HK_TEXT, HK_CARD2, HK_LINE, 42, new View.OnClickListener() {
					public void onClick(View v) {
						try {
							d.dismiss();
						} catch (Throwable ig) {}
					}
				}));
				TextView ttl = hkText("پیش‌نمایش", 17, HK_TEXT, true);
				ttl.setPadding(hkDp(12), 0, 0, 0);
				top.addView(ttl);
				col.addView(top, hkLp(-1, -2));
				if ("html".equals(lang)) {
					WebView wv = new WebView(this);
					wv.setBackgroundColor(0xFFFFFFFF);
					wv.getSettings().setJavaScriptEnabled(true);
					wv.getSettings().setAllowFileAccess(false);
					wv.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
					col.addView(wv, new LinearLayout.LayoutParams(-1, 0, 1));
				} else {
					// Content starting with { or [ is reparsed and indented by 2 spaces with
					// escaped slashes restored; if parsing fails the raw text is shown unchanged.
					try {
						String trim = content.trim();
						if (trim.startsWith("{")) {
							content = new JSONObject(trim).toString(2).replace("\\/", "/");
						} else if (trim.startsWith("[")) {
							content = new JSONArray(trim).toString(2).replace("\\/", "/");
						}
					} catch (Throwable ig) {}
					ScrollView sv = new ScrollView(this);
					TextView code = new TextView(this);
					code.setText(content);
					code.setTextSize(13);
					code.setTextColor(0xFFFFB74D);
					code.setTypeface(Typeface.MONOSPACE);
					code.setTextIsSelectable(true);
					code.setTextDirection(View.TEXT_DIRECTION_LTR);
					code.setGravity(Gravity.LEFT);
					code.setPadding(hkDp(16), hkDp(8), hkDp(16), hkDp(24));
					sv.addView(code);
					col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
				}
				d.setContentView(col);
				d.show();
			} catch (Throwable ig) {}
		}
		/**
		 * Fetches the profile to get the current session IP; on success it is cached, on failure
		 * the last cached IP is shown, and a dash when none is cached.
		 */
		void acShowDeviceInfo() {
			hkBusy(true);
			hkApi("me", null, new HkCb() {
				@
				Override
				public void done(boolean ok, JSONObject data, String m) {
					hkBusy(false);
					String ip = "—";
					if (ok && data != null) {
						try {
							String sip = data.optString("session_ip", "");
							if (sip != null && sip.length() > 0) {
								ip = sip;
								hkPrefs().edit().putString("session_ip", sip).commit();
							}
						} catch (Throwable ig) {}
					} else {
						String s = hkPrefs().getString("session_ip", "");
						if (s != null && s.length() > 0) ip = s;
					}
					String body = "IP: " + ip + "\n\n" + hkDeviceText();
					hkDialog("دستگاه", body, "باشه", null, false, null, null);
				}
			});
		}
		/**
		 * Builds the same text from the cached IP only, without a request.
		 */
		String acDeviceSub() {
			String ip = hkPrefs().getString("session_ip", "");
			if (ip == null || ip.length() == 0) ip = "—";
			return "IP: " + ip + "\n" + hkDeviceText();
		}
		/**
		 * Reports true below API 24, when the manager is unavailable or when the check throws,
		 * since the enabled state cannot be read then.
		 */
		boolean acNotifEnabled() {
			try {
				if (Build.VERSION.SDK_INT >= 24) {
					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					if (nm != null) return nm.areNotificationsEnabled();
				}
			} catch (Throwable t) {}
			return true;
		}
		/**
		 * Checks two things in order: notifications off leads to the notification settings;
		 * otherwise battery optimization still applied leads to the exemption request; otherwise a
		 * plain confirmation. Battery state counts as fine below API 23, when the manager is
		 * missing, or when the check throws.
		 */
		void acNotifDialog() {
			final boolean nOn = acNotifEnabled();
			boolean bOn = true;
			try {
				if (Build.VERSION.SDK_INT >= 23) {
					PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
					bOn = (pm == null) || pm.isIgnoringBatteryOptimizations(getPackageName());
				}
			} catch (Throwable ig) {}
			if (!nOn) {
				// API 26 and up has a per-app notification screen keyed by EXTRA_APP_PACKAGE;
				// older versions open the app details screen with a package: URI.
				final String act = (Build.VERSION.SDK_INT >= 26) ? "android.settings.APP_NOTIFICATION_SETTINGS" : "android.settings.APPLICATION_DETAILS_SETTINGS";
				hkDialog("اعلان برنامه غیرفعال است", "برای دریافت اطلاعیه و بروزرسانی‌ها باید اعلان برنامه فعال باشد.\nاز دکمه تنظیمات، اعلان‌های برنامه را روشن کنید.", "تنظیمات", "بستن", false, new Runnable() {
					public void run() {
						try {
							Intent i = new Intent();
							if (Build.VERSION.SDK_INT >= 26) {
								i.setAction(act);
								i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
							} else {
								i.setAction(act);
								i.setData(Uri.parse("package:" + getPackageName()));
							}
							startActivity(i);
						} catch (Throwable t) {
							// If the first screen cannot be opened, the app details screen is
							// tried before giving up with a toast.
							try {
								Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
								i.setData(Uri.parse("package:" + getPackageName()));
								startActivity(i);
							} catch (Throwable ig) {
								hkToast("باز کردن تنظیمات ممکن نیست", false);
							}
						}
					}
				}, null);
			} else if (!bOn) {
				hkDialog("مجوز باتری", "اعلان برنامه فعال است، اما برای دریافت پایدار اطلاعیه و بروزرسانی‌ها در پس‌زمینه، به برنامه اجازه مصرف باتری بدون محدودیت بدهید.\nاز دکمه تنظیمات، بهینه‌سازی باتری را برای این برنامه خاموش کنید.", "تنظیمات", "بستن", false, new Runnable() {
					public void run() {
						try {
							// Tries the direct exemption request first, then the general battery
							// optimization list, then app details, stopping at the first that
							// starts.
							if (Build.VERSION.SDK_INT >= 23) {
								Intent i = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
								i.setData(Uri.parse("package:" + getPackageName()));
								startActivity(i);
								return;
							}
						} catch (Throwable ig) {}
						try {
							startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
						} catch (Throwable ig2) {
							try {
								Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
								i.setData(Uri.parse("package:" + getPackageName()));
								startActivity(i);
							} catch (Throwable x) {
								hkToast("باز کردن تنظیمات ممکن نیست", false);
							}
						}
					}
				}, null);
			} else {
				hkDialog("اعلان برنامه", "اعلان برنامه فعال است.\nاطلاعیه و بروزرسانی‌ها برای شما نمایش داده می‌شود.", "باشه", null, false, null, null);
			}
		}
		/**
		 * Reads the cached session IP once when built, so the row and its dialog keep showing that
		 * value until the row is rebuilt.
		 */
		View acDeviceRow() {
			LinearLayout row = hkRow();
			row.setBackground(hkGlass(18));
			row.setPadding(hkDp(14), hkDp(12), hkDp(14), hkDp(12));
			row.setClickable(true);
			hkPress(row);
			row.addView(hkBadge("bd_phone", 46), hkLp(hkDp(46), hkDp(46)));
			LinearLayout col = hkCol();
			col.addView(hkText("دستگاه شما", 15, HK_TEXT, true));
			String ipS = hkPrefs().getString("session_ip", "");
			if (ipS == null || ipS.length() == 0) ipS = "—";
			final String ipFinal = ipS;
			TextView ipTv = hkText("IP: " + ipFinal, 12, HK_MUTED, false);
			ipTv.setPadding(0, hkDp(3), 0, 0);
			col.addView(ipTv);
			TextView dev = hkText(hkDeviceText(), 11.5f, HK_MUTED, false);
			dev.setPadding(0, hkDp(2), 0, 0);
			col.addView(dev);
			LinearLayout.LayoutParams lt = hkLpM(0, -2, 0, 0, 12, 0);
			lt.weight = 1;
			row.addView(col, lt);
			row.addView(hkIcon("ic_chevron", HK_MUTED, 18), hkLp(hkDp(18), hkDp(18)));
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hkDialog("دستگاه", "IP: " + ipFinal + "\n\n" + hkDeviceText(), "باشه", null, false, null, null);
				}
			});
			return row;
		}
		/**
		 * acCredSlot holds either this collapsed row or the credential card; each swap clears the
		 * slot first, so only one is shown. Both methods do nothing before _buildUi creates the
		 * slot.
		 */
		void acShowCredBtn() {
			if (acCredSlot == null) return;
			acCredSlot.removeAllViews();
			View btn = acRow("bd_user", "اطلاعات ورود", "نام و رمز و توکن", false, new View.OnClickListener() {
				public void onClick(View v) {
					acShowCredDetail();
				}
			});
			acCredSlot.addView(btn, hkLp(-1, -2));
		}
		void acShowCredDetail() {
			if (acCredSlot == null) return;
			acCredSlot.removeAllViews();
			acCredSlot.addView(acCredCard(), hkLp(-1, -2));
		}
		/**
		 * Shows the stored username, password and token, and the close button collapses back to
		 * the row. Display text differs from the copied value: a missing password shows a note,
		 * and a token longer than 22 characters shows its first 12 and last 6 characters around an
		 * ellipsis, so a 40-character token displays as 19 characters while copying still gives
		 * all 40.
		 */
		LinearLayout acCredCard() {
			LinearLayout card = hkCol();
			card.setBackground(hkGlass(20));
			card.setPadding(hkDp(14), hkDp(14), hkDp(14), hkDp(12));
			LinearLayout top = hkRow();
			top.setGravity(Gravity.CENTER_VERTICAL);
			top.addView(hkIconBtn("ic_close", HK_TEXT, HK_CARD2, HK_LINE, 36, new View.OnClickListener() {
				public void onClick(View v) {
					acShowCredBtn();
				}
			}));
			TextView ttl = hkText("اطلاعات ورود", 14, HK_TEXT, true);
			ttl.setPadding(hkDp(10), 0, 0, 0);
			LinearLayout.LayoutParams tl = hkLpM(0, -2, 0, 0, 0, 0);
			tl.weight = 1;
			top.addView(ttl, tl);
			card.addView(top, hkLpM(-1, -2, 0, 0, 0, 10));
			SharedPreferences sp = hkPrefs();
			final String uP = sp.getString("user", "");
			final String pP = sp.getString("pass", "");
			final String tP = (hkToken() != null) ? hkToken() : "";
			String nd = (uP.length() > 0) ? uP : "—";
			String pd = (pP.length() > 0) ? pP : "— (بعد از ورود بعدی ذخیره می‌شود)";
			String td = (tP.length() > 22) ? (tP.substring(0, 12) + "…" + tP.substring(tP.length() - 6)) : tP;
			if (td.length() <= 0) td = "—";
			card.addView(acCredBtn("نام کاربری", nd, uP, HK_CARD2), hkLpM(-1, -2, 0, 0, 0, 8));
			card.addView(acCredBtn("رمز عبور", pd, pP, HK_CARD2), hkLpM(-1, -2, 0, 0, 0, 8));
			card.addView(acCredBtn("توکن", td, tP, HK_CARD2), hkLpM(-1, -2, 0, 0, 0, 0));
			return card;
		}
		/**
		 * Tapping the row or its copy icon copies copyVal, not the displayed value; an empty or
		 * null copyVal only toasts. The value text stays on one line and is ellipsized in the
		 * middle.
		 */
		LinearLayout acCredBtn(final String label, String value, final String copyVal, int bg) {
			LinearLayout b = hkRow();
			b.setGravity(Gravity.CENTER_VERTICAL);
			b.setPadding(hkDp(12), hkDp(12), hkDp(12), hkDp(12));
			b.setBackground(hkRound(bg, 14));
			b.setClickable(true);
			hkPress(b);
			LinearLayout vc = hkCol();
			vc.addView(hkText(label, 11.5f, HK_MUTED, false));
			TextView v = hkText(value, 13.5f, HK_TEXT, true);
			v.setSingleLine(true);
			v.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			vc.addView(v);
			LinearLayout.LayoutParams l1 = hkLpM(0, -2, 0, 0, 0, 0);
			l1.weight = 1;
			b.addView(vc, l1);
			b.addView(hkIconBtn("ic_copy", HK_TEXT, 0, 0, 36, new View.OnClickListener() {
				public void onClick(View x) {
					if (copyVal != null && copyVal.length() != 0) hkCopy(copyVal, label + " کپی شد");
					else hkToast("مقداری برای کپی نیست", false);
				}
			}));
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View x) {
					if (copyVal != null && copyVal.length() != 0) hkCopy(copyVal, label + " کپی شد");
					else hkToast("مقداری برای کپی نیست", false);
				}
			});
			return b;
		}
		/**
		 * numTv is created by the caller so acLoad can update the number after the card is built.
		 */
		LinearLayout acStatCard(String label, TextView numTv) {
			LinearLayout c = hkCol();
			c.setBackground(hkStroke(HK_CARD, HK_LINE, 18));
			c.setPadding(hkDp(12), hkDp(12), hkDp(12), hkDp(12));
			c.setGravity(Gravity.CENTER_HORIZONTAL);
			c.addView(numTv);
			c.addView(hkText(label, 12, HK_TEXT, false));
			return c;
		}
		/**
		 * Icons with the bd_ prefix are drawn as full-color badges; others are tinted and placed
		 * in a tinted square, red for danger. sub is forced left-to-right and right-aligned so
		 * values such as IPs or model names read correctly inside the RTL layout. The trailing
		 * arrow is mirrored with scaleX -1.
		 */
		View acRow(String icon, String title, String sub, boolean danger, View.OnClickListener go) {
			LinearLayout r = hkRow();
			r.setBackground(danger ? hkStroke(HK_CARD, 0x66FF5468, 18) : hkGlass(18));
			r.setPadding(hkDp(14), hkDp(12), hkDp(14), hkDp(12));
			r.setClickable(true);
			r.setOnClickListener(go);
			hkPress(r);
			if (icon.startsWith("bd_")) {
				r.addView(hkBadge(icon, 46), hkLp(hkDp(46), hkDp(46)));
			} else {
				FrameLayout box = new FrameLayout(this);
				box.setBackground(hkRound(danger ? 0x22FF5468 : 0x22FF5E3A, 14));
				box.addView(hkIcon(icon, danger ? HK_BAD : HK_A1, 24), new FrameLayout.LayoutParams(hkDp(24), hkDp(24), Gravity.CENTER));
				r.addView(box, hkLp(hkDp(46), hkDp(46)));
			}
			LinearLayout c = hkCol();
			c.addView(hkText(title, 15, danger ? HK_BAD : HK_TEXT, true));
			if (sub != null) {
				TextView s = hkText(sub, 11.5f, HK_MUTED, false);
				s.setSingleLine(true);
				s.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				s.setTextDirection(View.TEXT_DIRECTION_LTR);
				s.setGravity(Gravity.RIGHT);
				c.addView(s, hkLpM(-2, -2, 0, 2, 0, 0));
			}
			LinearLayout.LayoutParams l1 = hkLpM(0, -2, 0, 0, 12, 0);
			l1.weight = 1;
			r.addView(c, l1);
			ImageView ar = hkIcon("ic_arrow", HK_MUTED, 18);
			ar.setScaleX(-1);
			r.addView(ar);
			return r;
		}
		/**
		 * A new password under 6 characters is rejected locally. On success the new password
		 * replaces the stored one, so the credential card shows the current value; on failure the
		 * server message is toasted.
		 */
		void acChangePass() {
			hkForm("تغییر رمز عبور", "رمز فعلی و رمز جدید را وارد کنید. بعد از تغییر، دستگاه‌های دیگر خارج می‌شوند.", new String[]{"رمز فعلی", "رمز جدید (حداقل ۶ کاراکتر)"}, null, new boolean[]{true, true}, "تغییر رمز", new HkVals() {
				public void run(String[] v) {
					// The array follows the labels: index 0 is the current password, index 1 the
					// new one.
					if (v[1].length() < 6) {
						hkToast("رمز جدید حداقل ۶ کاراکتر است", false);
						return;
					}
					final String nw = v[1];
					hkBusy(true);
					hkApi("change_password", new String[]{"old", v[0], "new", nw}, new HkCb() {
						public void done(boolean ok, JSONObject dd, String m) {
							hkBusy(false);
							if (ok) {
								try {
									hkPrefs().edit().putString("pass", nw).commit();
								} catch (Throwable ig) {}
							}
							hkToast(ok ? "رمز عبور تغییر کرد" : m, ok);
						}
					});
				}
			});
		}
		/**
		 * Sends the typed password for confirmation with no local length check; on success local
		 * credentials are cleared and the login screen starts in a fresh task.
		 */
		void acDeleteAccount() {
			hkForm("حذف دائمی حساب", "همه‌ی فایل‌های شما هم پاک می‌شود و قابل بازگشت نیست. برای تایید رمز عبور را وارد کنید.", new String[]{"رمز عبور"}, null, new boolean[]{true}, "حذف حساب", new HkVals() {
				public void run(String[] v) {
					hkBusy(true);
					hkApi("delete_account", new String[]{"password", v[0]}, new HkCb() {
						public void done(boolean ok, JSONObject dd, String m) {
							hkBusy(false);
							if (ok) {
								hkPrefs().edit().remove("token").remove("user").remove("pass").commit();
								hkGo(LoginActivity.class, true);
								finish();
							} else hkToast(m, false);
						}
					});
				}
			});
		}
		/**
		 * Fills the stat cards, the admin row, the cached session IP and the member-since line
		 * from the me endpoint. When ok is true data is non-null, since hkApi only sets ok from a
		 * parsed reply.
		 */
		void acLoad() {
			hkApi("me", null, new HkCb() {
				public void done(boolean ok, JSONObject d, String m) {
					if (!ok) {
						hkToast(m, false);
						return;
					}
					JSONObject st = d.optJSONObject("stats");
					if (st != null) {
						acJson.setText(String.valueOf(st.optInt("json")));
						acHtml.setText(String.valueOf(st.optInt("html")));
						JSONObject lim = d.optJSONObject("limits");
						// Capacity defaults to 50, and files wins over max_files when both are
						// present; the result is also stored under max_files.
						int tot = 50;
						if (lim != null) {
							if (lim.has("files")) tot = lim.optInt("files", 50);
							else if (lim.has("max_files")) tot = lim.optInt("max_files", 50);
						}
						hkPrefs().edit().putInt("max_files", tot).commit();
						// 12 files with a limit of 50 shows 12/50.
						acTotal.setText(st.optInt("total") + "/" + tot);
					}
					JSONObject user = d.optJSONObject("user");
					// The admin row is added at most once: a non-empty slot means an earlier load
					// already added it.
					if (user != null && user.optBoolean("admin", false) && acAdminSlot != null && acAdminSlot.getChildCount() == 0) {
						View ab = acRow("bd_shield", "پنل مدیر (وب)", "تیکت‌ها، کاربران و تنظیمات اپ", false, new View.OnClickListener() {
							public void onClick(View v) {
								try {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-server.example/servers/admin/")));
								} catch (Throwable t) {
									hkToast("بازکردن لینک ممکن نیست", false);
								}
							}
						});
						acAdminSlot.addView(ab, hkLpM(-1, -2, 0, 0, 0, 10));
					}
					try {
						String sip = d.optString("session_ip", "");
						if (sip != null && sip.length() > 0)
							hkPrefs().edit().putString("session_ip", sip).commit();
					} catch (Throwable ig) {}
					if (user != null) {
						long ts = user.optLong("created");
						String cc = hkJalali(ts);
						// The first 10 characters of hkJalali's output are the date part, such as
						// 1400/01/01; a dash stays as it is.
						acSince.setText("عضو از " + (cc.length() >= 10 ? cc.substring(0, 10) : cc));
					}
				}
			});
		}
		/**
		 * Rebuilds the whole screen inside linear1: a gradient header with back and bell buttons,
		 * avatar, username and member-since line, then a scrolling body with stat cards,
		 * credential slot, action rows, privacy link and version line. The stat and since views
		 * start as placeholders, and the final acLoad call fills them asynchronously.
		 */
		public void _buildUi() {
			linear1.removeAllViews();
			linear1.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			linear1.setBackgroundColor(HK_BG);
			LinearLayout col = hkCol();
			linear1.addView(col, hkLp(-1, -1));
			LinearLayout header = hkCol();
			header.setGravity(Gravity.CENTER_HORIZONTAL);
			GradientDrawable hg = hkGrad(0);
			float rr = hkDp(28);
			// Corner radii are four x/y pairs clockwise from top-left, so only the two bottom
			// corners are rounded by 28dp.
			hg.setCornerRadii(new float[]{
				0, 0, 0, 0, rr, rr, rr, rr
			});
			header.setBackground(hg);
			header.setPadding(hkDp(16), hkDp(14), hkDp(16), hkDp(22));
			LinearLayout top = hkRow();
			top.setGravity(Gravity.CENTER_VERTICAL);
			top.addView(hkIconBtn("ic_arrow", 0xFFFFFFFF, 0x33FFFFFF, 0, 42, new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			}));
			TextView ttl = hkText("حساب من", 18, 0xFFFFFFFF, true);
			ttl.setPadding(hkDp(12), 0, 0, 0);
			top.addView(ttl);
			View sp2 = new View(this);
			// A zero-width weighted spacer pushes the bell button to the far end of the row.
			LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(0, 1);
			l1.weight = 1;
			top.addView(sp2, l1);
			top.addView(hkIconBtn("ic_bell", 0xFFFFFFFF, 0x33FFFFFF, 0, 42, new View.OnClickListener() {
				public void onClick(View v) {
					acNotifDialog();
				}
			}));
			header.addView(top, hkLp(-1, -2));
			String un = hkUser();
			// The avatar shows the username's first character in upper case, or H when no username
			// is stored.
			TextView av = hkText((un.length() > 0) ? un.substring(0, 1).toUpperCase(java.util.Locale.US) : "H", 32, HK_A2, true);
			av.setGravity(Gravity.CENTER);
			GradientDrawable ad = new GradientDrawable();
			ad.setShape(GradientDrawable.OVAL);
			ad.setColor(0xF2FFFFFF);
			av.setBackground(ad);
			header.addView(av, hkLpM(hkDp(84), hkDp(84), 0, 10, 0, 0));
			header.addView(hkText((un.length() > 0) ? un : "کاربر", 20, 0xFFFFFFFF, true), hkLpM(-2, -2, 0, 12, 0, 0));
			acSince = hkText("", 12.5f, 0xCCFFFFFF, false);
			header.addView(acSince, hkLpM(-2, -2, 0, 2, 0, 0));
			col.addView(header, hkLp(-1, -2));
			ScrollView sv = new ScrollView(this);
			sv.setVerticalScrollBarEnabled(false);
			acBody = hkCol();
			acBody.setPadding(hkDp(16), hkDp(16), hkDp(16), hkDp(24));
			// The body wraps its content height inside the ScrollView, which itself takes the
			// remaining screen height through weight 1.
			sv.addView(acBody, new ViewGroup.LayoutParams(-1, -2));
			col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
			acJson = hkText("0", 22, HK_TEXT, true);
			acHtml = hkText("0", 22, HK_TEXT, true);
			acTotal = hkText("0/…", 22, HK_TEXT, true);
			LinearLayout stats = hkRow();
			// Three equal-weight cards; the second and third get an 8dp left margin as gaps.
			LinearLayout.LayoutParams sA = new LinearLayout.LayoutParams(0, -2, 1);
			sA.leftMargin = 0;
			LinearLayout.LayoutParams sB = new LinearLayout.LayoutParams(0, -2, 1);
			sB.leftMargin = hkDp(8);
			LinearLayout.LayoutParams sC = new LinearLayout.LayoutParams(0, -2, 1);
			sC.leftMargin = hkDp(8);
			stats.addView(acStatCard("فایل JSON", acJson), sA);
			stats.addView(acStatCard("صفحه HTML", acHtml), sB);
			stats.addView(acStatCard("ظرفیت", acTotal), sC);
			acBody.addView(stats, hkLpM(-1, -2, 0, 0, 0, 14));
			acCredSlot = hkCol();
			acBody.addView(acCredSlot, hkLpM(-1, -2, 0, 0, 0, 10));
			acShowCredBtn();
			acBody.addView(acRow("bd_chat", "پشتیبانی و تیکت‌ها", "ارسال پیام و دیدن پاسخ‌ها", false, new View.OnClickListener() {
				public void onClick(View v) {
					hkGo(SupportActivity.class, false);
				}
			}), hkLpM(-1, -2, 0, 0, 0, 10));
			acBody.addView(acRow("bd_phone", "دستگاه شما", hkDeviceText(), false, new View.OnClickListener() {
				public void onClick(View v) {
					acShowDeviceInfo();
				}
			}), hkLpM(-1, -2, 0, 0, 0, 10));
			// Stays empty unless acLoad finds the user marked as admin; its fixed position places
			// that row between the device and sessions rows.
			acAdminSlot = hkCol();
			acBody.addView(acAdminSlot, hkLp(-1, -2));
			acBody.addView(acRow("bd_devices", "دستگاه‌های من", "نشست‌های فعال و قطع دستگاه ناشناس", false, new View.OnClickListener() {
				public void onClick(View v) {
					hkSessionsDialog();
				}
			}), hkLpM(-1, -2, 0, 0, 0, 10));
			acBody.addView(acRow("bd_key", "تغییر رمز عبور", null, false, new View.OnClickListener() {
				public void onClick(View v) {
					acChangePass();
				}
			}), hkLpM(-1, -2, 0, 0, 0, 10));
			acBody.addView(acRow("ic_logout", "خروج از حساب", null, false, new View.OnClickListener() {
				public void onClick(View v) {
					hkDialog("خروج از حساب", "برای ورود دوباره به نام کاربری و رمز عبور نیاز دارید.", "خروج", "انصراف", false, new Runnable() {
						public void run() {
							hkLogout(true);
						}
					}, null);
				}
			}), hkLpM(-1, -2, 0, 0, 0, 10));
			acBody.addView(acRow("ic_delete", "حذف حساب", null, true, new View.OnClickListener() {
				public void onClick(View v) {
					acDeleteAccount();
				}
			}), hkLpM(-1, -2, 0, 0, 0, 10));
			// لینک سیاست حریم خصوصی
			TextView pv = hkText("سیاست و حریم خصوصی NA Server", 13, HK_A1, true);
			pv.setGravity(Gravity.CENTER);
			pv.setPadding(0, hkDp(16), 0, hkDp(4));
			pv.setPaintFlags(pv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			try {
				Typeface pf = Typeface.createFromAsset(getAssets(), "fonts/vazir.ttf");
				pv.setTypeface(pf);
			} catch (Throwable ig) {}
			try {
				Typeface pf = Typeface.createFromAsset(getAssets(), "fonts/vazir.ttf");
				pv.setTypeface(pf);
			} catch (Throwable igv) {}
			pv.setClickable(true);
			hkPress(pv);
			pv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-server.example/servers/privacy.html")));
					} catch (Throwable t) {
						hkToast("بازکردن لینک ممکن نیست", false);
					}
				}
			});
			acBody.addView(pv, hkLpM(-1, -2, 0, 0, 0, 0));
			// شماره نسخه (زیر لینک)
			String vn = "";
			try {
				vn = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Throwable ig) {}
			// Shows 1.0 when the version name cannot be read.
			TextView vt = hkText("NA Server " + ((vn.length() > 0) ? vn : "1.0"), 11.5f, 0xFF636366, false);
			vt.setGravity(Gravity.CENTER);
			try {
				vt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/vazir.ttf"));
			} catch (Throwable igF) {}
			acBody.addView(vt, hkLpM(-1, -2, 0, 4, 0, 8));
			// Stored for _playIntro, which runs after this method returns.
			acHeader = header;
			acLoad();
		}
		/**
		 * Views created by _buildUi and updated later by acLoad and the credential toggles; all
		 * are null until _buildUi runs.
		 */
		View acHeader;
		LinearLayout acBody, acCredSlot, acAdminSlot;
		TextView acJson, acHtml, acTotal, acSince;
		/**
		 * The header fades in at once; each body child follows 70ms after the previous one,
		 * starting at 100ms.
		 */
		public void _playIntro() {
			hkIn(acHeader, 0);
			hkStagger(acBody, 100, 70);
		}
		public void _kit() {
		}
		public void _page() {
		}
		/**
		 * Matches the status and navigation bars to the screen background and lets the keyboard
		 * resize the window.
		 */
		void hkSystemBars() {
			try {
				getWindow().setStatusBarColor(HK_BG);
				getWindow().setNavigationBarColor(HK_BG);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			} catch (Throwable ig) {}
		}
		// یک‌بار در هر پردازش: خطای مهارنشده را با CrashActivity نمایش می‌دهد
		void hkCrash() {
			// A system property marks the handler as installed, so it is set once per process even
			// when several activities call this. On an uncaught exception the stack trace, capped
			// at 8000 characters, goes to CrashActivity through a one-shot alarm 600ms ahead, and
			// then the process is killed, so the alarm starts the crash screen afterwards. If any
			// step throws, the previously installed handler gets the exception.
			try {
				if (System.getProperty("na.crash.handler") != null) return;
				System.setProperty("na.crash.handler", "1");
				final Context ctx = getApplicationContext();
				final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread th, Throwable ex) {
						try {
							StringWriter sw = new StringWriter();
							ex.printStackTrace(new PrintWriter(sw));
							String trace = sw.toString();
							if (trace.length() > 8000) trace = trace.substring(0, 8000);
							Intent i = new Intent(ctx, CrashActivity.class);
							i.putExtra("error", trace);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							// Android 12 and later require a mutability flag on PendingIntents;
							// the fixed request code 7711 identifies this intent.
							PendingIntent pi = PendingIntent.getActivity(ctx, 7711, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
							((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600L, pi);
							android.os.Process.killProcess(android.os.Process.myPid());
							System.exit(2);
						} catch (Throwable t) {
							if (prev != null) prev.uncaughtException(th, ex);
						}
					}
				});
			} catch (Throwable ig) {}
		}
		/**
		 * With clear, the target starts a new task and the old task is cleared, so back does not
		 * return here; a fade replaces the default transition.
		 */
		void hkGo(Class<?> c, boolean clear) {
			Intent i = new Intent(this, c);
			if (clear) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		/**
		 * Converts dp to pixels rounded to the nearest pixel: at density 2.75, 16dp gives 44 +
		 * 0.5, truncated to 44px; at density 1.5, 3dp gives 4.5 + 0.5 = 5px.
		 */
		int hkDp(float v) {
			return (int)(getResources().getDisplayMetrics().density * v + 0.5f);
		}
		GradientDrawable hkRound(int color, float r) {
			GradientDrawable g = new GradientDrawable();
			g.setColor(color);
			g.setCornerRadius(hkDp(r));
			return g;
		}
		/**
		 * Same as hkRound plus a 1dp border in the stroke color.
		 */
		GradientDrawable hkStroke(int color, int stroke, float r) {
			GradientDrawable g = hkRound(color, r);
			g.setStroke(hkDp(1), stroke);
			return g;
		}
		GradientDrawable hkGrad(float r) {
			GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
				HK_A1, HK_A2
			});
			g.setCornerRadius(hkDp(r));
			return g;
		}
		/**
		 * Every stored value lives in na_prefs. On each call, if it has neither token nor user but
		 * the older hell_prefs file does, token, user, pass and session_ip are copied and the old
		 * file is cleared, so the move happens once and other keys of the old file are dropped.
		 */
		SharedPreferences hkPrefs() {
			SharedPreferences sp = getSharedPreferences("na_prefs", 0);
			try {
				if (!sp.contains("token") && !sp.contains("user")) {
					SharedPreferences old = getSharedPreferences("hell_prefs", 0);
					if (old.contains("token") || old.contains("user")) {
						sp.edit().putString("token", old.getString("token", ""))
							.putString("user", old.getString("user", ""))
							.putString("pass", old.getString("pass", ""))
							.putString("session_ip", old.getString("session_ip", "")).commit();
						old.edit().clear().commit();
					}
				}
			} catch (Throwable ig) {}
			return sp;
		}
		String hkBase() {
			String s = hkPrefs().getString("server", ""); return s.length() < 8 ? HK_DEFAULT_BASE : s.replaceAll("/+$", "") + "/";
		}
		String hkToken() {
			return hkPrefs().getString("token", "");
		}
		String hkUser() {
			return hkPrefs().getString("user", "");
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
		 * Margins are given in dp and converted, while width and height are raw values, so -1 and
		 * -2 mean match_parent and wrap_content.
		 */
		LinearLayout.LayoutParams hkLpM(int w, int h, float l, float t, float r, float b) {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
			p.setMargins(hkDp(l), hkDp(t), hkDp(r), hkDp(b));
			return p;
		}
		Typeface hkTf() {
			if (!hkFontTried) {
				hkFontTried = true;
				try {
					hkFontCache = Typeface.createFromAsset(getAssets(), "fonts/vazir.ttf");
				} catch (Throwable ig) {
					hkFontCache = null;
				}
			}
			return hkFontCache;
		}
		/**
		 * Applies the shared font when it loaded; without it, bold text falls back to the default
		 * typeface in bold.
		 */
		TextView hkText(String s, float sp, int color, boolean bold) {
			TextView t = new TextView(this);
			t.setText(s);
			t.setTextSize(sp);
			t.setTextColor(color);
			Typeface tf = hkTf();
			if (tf != null) t.setTypeface(tf, bold ? Typeface.BOLD : Typeface.NORMAL);
			else if (bold) t.setTypeface(null, Typeface.BOLD);
			return t;
		}
		/**
		 * Looks up the drawable by name at runtime, so a missing name leaves the view empty
		 * instead of failing; SRC_IN tinting keeps only the icon's shape in the given color.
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
		 * Scales the view to 95% on press and back on release or cancel; returning false lets
		 * normal click handling still run.
		 */
		void hkPress(final View v) {
			v.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View vw, MotionEvent ev) {
					switch (ev.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:vw.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90).start();
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:vw.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
							break;
					}
					return false;
				}
			});
		}
		/**
		 * Square button dp wide with the icon at half that size centered; stroke 0 means no border
		 * and bg 0 gives a transparent fill.
		 */
		FrameLayout hkIconBtn(String iconName, int color, int bg, int stroke, float dp, android.view.View.OnClickListener click) {
			FrameLayout b = new FrameLayout(this);
			b.setBackground(stroke != 0 ? hkStroke(bg, stroke, 14) : hkRound(bg, 14));
			ImageView ic = hkIcon(iconName, color, dp * 0.5f);
			b.addView(ic, new FrameLayout.LayoutParams(hkDp(dp * 0.5f), hkDp(dp * 0.5f), Gravity.CENTER));
			b.setClickable(true);
			b.setOnClickListener(click);
			hkPress(b);
			b.setLayoutParams(new LinearLayout.LayoutParams(hkDp(dp), hkDp(dp)));
			return b;
		}
		/**
		 * Primary buttons get the accent gradient, others the bordered card style; both use white
		 * bold text and the press animation.
		 */
		TextView hkButton(String label, boolean primary) {
			TextView b = hkText(label, 15, 0xFFFFFFFF, true);
			b.setGravity(Gravity.CENTER);
			b.setPadding(hkDp(18), hkDp(14), hkDp(18), hkDp(14));
			b.setBackground(primary ? hkGrad(14) : hkStroke(HK_CARD2, HK_LINE, 14));
			b.setClickable(true);
			hkPress(b);
			return b;
		}
		/**
		 * While on, the button is disabled and dimmed to 65% opacity; the label is set to
		 * idleLabel in both states, so callers pass the text they want shown.
		 */
		void hkLoading(TextView b, boolean on, String idleLabel) {
			b.setEnabled(!on);
			b.setAlpha(on ? 0.65f : 1f);
			b.setText(idleLabel);
		}
		/**
		 * Returns the row, not the EditText; the EditText is stored as the row's tag for hkEt. The
		 * border switches to the accent color while the field has focus.
		 */
		LinearLayout hkField(String hint, String icon, int inputType) {
			final LinearLayout box = hkRow();
			box.setBackground(hkStroke(HK_CARD2, HK_LINE, 14));
			box.setPadding(hkDp(14), 0, hkDp(8), 0);
			box.addView(hkIcon(icon, HK_MUTED, 20));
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
			box.addView(et, new LinearLayout.LayoutParams(0, -2, 1));
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean f) {
					box.setBackground(f ? hkStroke(HK_CARD2, HK_A1, 14) : hkStroke(HK_CARD2, HK_LINE, 14));
				}
			});
			box.setTag(et);
			return box;
		}
		/**
		 * Only valid for rows whose tag is an EditText, as set by hkField; any other view fails
		 * the cast or returns null.
		 */
		EditText hkEt(View box) {
			return (EditText) box.getTag();
		}
		/**
		 * Appends a toggle that switches the field between masked and plain text and swaps its
		 * icon; the cursor is put back at the end after each switch.
		 */
		void hkAddEye(final LinearLayout box) {
			final EditText et = hkEt(box);
			final ImageView eye = hkIcon("ic_eye", HK_MUTED, 20);
			eye.setPadding(hkDp(6), hkDp(6), hkDp(6), hkDp(6));
			eye.setLayoutParams(new LinearLayout.LayoutParams(hkDp(32), hkDp(32)));
			final boolean[] show = {
				false
			};
			eye.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					show[0] = !show[0];
					et.setTransformationMethod(show[0] ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
					et.setSelection(et.getText().length());
					int id = getResources().getIdentifier(show[0] ? "ic_eye_off" : "ic_eye", "drawable", getPackageName());
					if (id != 0) eye.setImageResource(id);
				}
			});
			box.addView(eye);
		}
		/**
		 * Starts the view transparent and 22dp lower, then animates it into place over 420ms after
		 * delay ms.
		 */
		void hkIn(View v, int delay) {
			v.setAlpha(0f);
			v.setTranslationY(hkDp(22));
			v.animate().alpha(1f).translationY(0).setStartDelay(delay).setDuration(420).setInterpolator(new DecelerateInterpolator()).start();
		}
		/**
		 * Child i starts at base + i × step ms; with 100 and 70 the third child starts at 240ms.
		 */
		void hkStagger(ViewGroup parent, int base, int step) {
			for (int i = 0; i < parent.getChildCount(); i++)
				hkIn(parent.getChildAt(i), base + (i * step));
		}
		/**
		 * Shakes sideways through -10, 10, -8, 8 and -4 dp and back to 0 over 420ms.
		 */
		void hkShake(View v) {
			ObjectAnimator a = ObjectAnimator.ofFloat(v, "translationX", 0, -hkDp(10), hkDp(10), -hkDp(8), hkDp(8), -hkDp(4), 0);
			a.setDuration(420);
			a.start();
		}
		/**
		 * True while an hkNotifyPoll repost is pending; it is only read and written on the main
		 * thread.
		 */
		boolean hkPollSched = false;
		void hkSaveSession(String token, String user) {
			hkSaveSession(token, user, null);
		}
		/**
		 * The password is written only when non-empty, so saving a session without one, as the
		 * two-argument form does, keeps the previously stored password.
		 */
		void hkSaveSession(String token, String user, String pass) {
			SharedPreferences.Editor ed = hkPrefs().edit();
			ed.putString("token", token).putString("user", user);
			if (pass != null && pass.length() > 0) ed.putString("pass", pass);
			ed.commit();
		}
		/**
		 * Created by hkEnsureOverlay; holds toasts and the busy layer.
		 */
		FrameLayout hkOverlay;
		// شناسه یکتای مهمان (برای تیکت بدون ورود)
		String hkDeviceGuestId() {
			// Derives a stable id from ANDROID_ID: ids shorter than 8 characters or equal to one
			// fixed value are rejected, otherwise a prefixed form is hashed with SHA-256 and the
			// first 16 bytes become hex after a leading d, 33 characters in all. Returns an empty
			// string on rejection or error.
			try {
				String aid = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				if (aid == null || aid.length() < 8 || "9774d56d682e549c".equals(aid)) return "";
				java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
				byte[] d = md.digest(("na-server:" + aid).getBytes("UTF-8"));
				StringBuilder sb = new StringBuilder("d");
				for (int i = 0; i < 16; i++)
					sb.append(String.format(java.util.Locale.US, "%02x", d[i] & 0xFF));
				return sb.toString();
			} catch (Throwable t) {
				return "";
			}
		}
		/**
		 * Prefers the device-derived id; otherwise uses a random id stored under guest_id, created
		 * on first use and recreated when the stored value is shorter than 8 characters.
		 */
		String hkGuestId() {
			String g = hkDeviceGuestId();
			if (g.length() > 0) return g;
			g = hkPrefs().getString("guest_id", "");
			if (g.length() < 8) {
				// A UUID without dashes is exactly 32 hex characters, so the cut only bounds the
				// length.
				g = java.util.UUID.randomUUID().toString().replace("-", "");
				if (g.length() > 32) g = g.substring(0, 32);
				hkPrefs().edit().putString("guest_id", g).commit();
			}
			return g;
		}
		/**
		 * Shows the number of new support replies on badge, written as 9+ above 9, and hides it
		 * when there are none or the request fails.
		 */
		void hkRefreshChatBadge(final TextView badge) {
			if (badge == null) return;
			try {
				hkApi("tickets", new String[]{
						"guest_id", hkGuestId()
					}, new HkCb() {
						public void done(boolean ok, JSONObject data, String msg) {
							int unr = 0;
							try {
								if (ok && data != null) {
									JSONArray ta = data.optJSONArray("tickets");
									unr = hkCountUnreadTickets(ta);
								}
								if (unr > 0) {
									badge.setText(unr > 9 ? "9+" : String.valueOf(unr));
									badge.setVisibility(View.VISIBLE);
								} else badge.setVisibility(View.GONE);
							} catch (Throwable ig) {}
						}
					});
			} catch (Throwable ig) {}
		}
		/**
		 * A ticket is unread when it has at least one support message and its newest support
		 * message time is later than the seen time stored by hkTicketMarkRead, which is 0 for a
		 * ticket never opened. Message times are compared with values stored in seconds.
		 */
		boolean hkTicketIsUnread(JSONObject tk) {
			if (tk == null) return false;
			int id = tk.optInt("id");
			long seen = hkPrefs().getLong("tseen_" + id, 0L);
			int seenN = hkPrefs().getInt("tseen_n_" + id, -1);
			JSONArray msgs = tk.optJSONArray("msgs");
			long lastAdm = 0L;
			int admCnt = 0;
			if (msgs != null) {
				for (int i = 0; i < msgs.length(); i++) {
					JSONObject mm = msgs.optJSONObject(i);
					if (mm == null) continue;
					if ("admin".equals(mm.optString("by"))) {
						admCnt++;
						long mt = mm.optLong("time");
						if (mt > lastAdm) lastAdm = mt;
					}
				}
			}
			if (admCnt == 0) return false;
			if (seenN < 0) {
				if (lastAdm == 0L) return false;
				return lastAdm > seen;
			}
			if (lastAdm == 0) return false;
			return lastAdm > seen;
		}
		/**
		 * Refreshes the badge now and then every 6 seconds by reposting itself on the main looper;
		 * the chain stops once the activity is finishing. Each call starts its own chain, so
		 * calling it twice polls twice as often.
		 */
		void hkStartTicketBadgePoll(final TextView badge) {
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
					}
				}, 6000);
			} catch (Throwable ig) {}
		}
		/**
		 * Stores the seen time as the later of the newest support message time and now, together
		 * with the count of support messages, under tseen_<id> and tseen_n_<id>; ids of 0 or less
		 * are not stored. Taking the later value means a future-dated message still counts as
		 * seen.
		 */
		void hkTicketMarkRead(JSONObject tk) {
			if (tk == null) return;
			try {
				int id = tk.optInt("id");
				if (id <= 0) return;
				JSONArray msgs = tk.optJSONArray("msgs");
				long lastAdm = 0L;
				int admCnt = 0;
				if (msgs != null) {
					for (int i = 0; i < msgs.length(); i++) {
						JSONObject mm = msgs.optJSONObject(i);
						if (mm == null) continue;
						if ("admin".equals(mm.optString("by"))) {
							admCnt++;
							long mt = mm.optLong("time");
							if (mt > lastAdm) lastAdm = mt;
						}
					}
				}
				long nowS = System.currentTimeMillis() / 1000L;
				if (lastAdm <= 0)
					lastAdm = nowS;
				long newSeen = (lastAdm >= nowS) ? lastAdm : nowS;
				SharedPreferences.Editor ed = hkPrefs().edit();
				ed.putLong("tseen_" + id, newSeen);
				ed.putInt("tseen_n_" + id, admCnt);
				ed.commit();
			} catch (Throwable ig) {}
		}
		/**
		 * Counts support messages newer than the stored seen time. For a ticket never opened every
		 * such message counts; for an opened one they count only when the support-message total
		 * has grown since. Seen count 2 with 3 support messages, one after the seen time, gives 1;
		 * with still 2 messages it gives 0.
		 */
		int hkTicketNewMsgs(JSONObject tk) {
			if (tk == null) return 0;
			int id = tk.optInt("id");
			long seen = hkPrefs().getLong("tseen_" + id, 0L);
			int seenN = hkPrefs().getInt("tseen_n_" + id, -1);
			JSONArray msgs = tk.optJSONArray("msgs");
			int admCnt = 0;
			int newN = 0;
			if (msgs != null) {
				for (int i = 0; i < msgs.length(); i++) {
					JSONObject mm = msgs.optJSONObject(i);
					if (mm == null) continue;
					if ("admin".equals(mm.optString("by"))) {
						admCnt++;
						long mt = mm.optLong("time");
						if (mt > seen) newN++;
					}
				}
			}
			if (seenN < 0) return newN;
			return (admCnt > seenN) ? newN : 0;
		}
		/**
		 * Sums per-ticket new-message counts, so the badge counts replies rather than tickets;
		 * non-object entries count 0.
		 */
		int hkCountUnreadTickets(JSONArray tickets) {
			int total = 0;
			if (tickets == null) return 0;
			for (int i = 0; i < tickets.length(); i++) {
				total += hkTicketNewMsgs(tickets.optJSONObject(i));
			}
			return total;
		}
		/**
		 * The runtime notification permission exists from API 33; a check result other than 0
		 * (granted) triggers the request with code 9911.
		 */
		void hkRequestNotifyPermission() {
			try {
				if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
					requestPermissions(new String[]{
							"android.permission.POST_NOTIFICATIONS"
					}, 9911);
				}
			} catch (Throwable ig) {}
		}
		void hkShowNotify(String title, String text) {
			hkShowNotifyEx(title, text, "", "");
		}
		static int hkNidSeq; // keeps ids of notices shown in the same millisecond apart
		/**
		 * Posts a high-priority notification with an optional link and image. A missing title
		 * falls back to a fixed app title, and the small icon falls back from ic_notify to the app
		 * icon to a system info icon. With an image, the notification is built after a background
		 * download and posted on the UI thread, as a big picture when the download worked and as
		 * big text otherwise.
		 */
		void hkShowNotifyEx(String title, String text, String link, String image) {
			try {
				String t = (title != null && title.length() > 0) ? title : "NA Server";
				String x = (text != null) ? text : "";
				String lnk = (link != null) ? link.trim() : "";
				String img = (image != null) ? image.trim() : "";
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if (nm == null) return;
				Notification.Builder b;
				if (Build.VERSION.SDK_INT >= 26) {
					String cid = "na_server_alerts";
					// Creating a channel whose id already exists does not reset it, so calling
					// this for each notification keeps any sound or importance the user changed.
					NotificationChannel ch = new NotificationChannel(cid, "اعلان NA Server", NotificationManager.IMPORTANCE_HIGH);
					ch.enableVibration(true);
					ch.enableLights(true);
					try {
						ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION).build());
					} catch (Throwable is) {}
					nm.createNotificationChannel(ch);
					b = new Notification.Builder(this, cid);
				} else {
					b = new Notification.Builder(this);
					b.setPriority(Notification.PRIORITY_HIGH);
				}
				int ico = getResources().getIdentifier("ic_notify", "drawable", getPackageName());
				if (ico == 0) ico = getApplicationInfo().icon;
				if (ico == 0) ico = android.R.drawable.ic_dialog_info;
				b.setSmallIcon(ico).setContentTitle(t).setContentText(x).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
				try {
					b.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
				} catch (Throwable is) {}
				if (lnk.length() > 0) {
					try {
						Intent vi = new Intent(Intent.ACTION_VIEW, Uri.parse(lnk));
						vi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						int fl = PendingIntent.FLAG_UPDATE_CURRENT;
						if (Build.VERSION.SDK_INT >= 23) fl |= PendingIntent.FLAG_IMMUTABLE;
						// The request code is the low 16 bits of the current time, so links posted
						// at different moments usually get separate PendingIntents instead of
						// FLAG_UPDATE_CURRENT replacing an earlier link.
						PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), (int)(System.currentTimeMillis() & 0xFFFF), vi, fl);
						b.setContentIntent(pi);
						if (Build.VERSION.SDK_INT >= 20) {
							b.addAction(ico, "باز کردن لینک", pi);
						}
					} catch (Throwable ig) {}
				}
				// The id is masked to 20 bits, so it lies between 0 and 1048575.
				final int nid = (int)((System.currentTimeMillis() + hkNidSeq++) & 0xFFFFF);
				if (img.length() > 0) {
					final String fimg = img;
					final Notification.Builder fb = b;
					final NotificationManager fnm = nm;
					final String fx = x;
					new Thread(new Runnable() {
						public void run() {
							Bitmap bmp = null;
							try {
								HttpURLConnection c = (HttpURLConnection) new URL(fimg).openConnection();
								// 4-second timeouts bound how long a slow image can delay the
								// notification.
								c.setConnectTimeout(4000);
								c.setReadTimeout(4000);
								c.connect();
								InputStream is = c.getInputStream();
								bmp = BitmapFactory.decodeStream(is);
								is.close();
							} catch (Throwable ig) {
								bmp = null;
							}
							final Bitmap fbmp = bmp;
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										if (fbmp != null) {
											fb.setLargeIcon(fbmp);
											if (Build.VERSION.SDK_INT >= 16) {
												// Passing null to bigLargeIcon hides the large icon
												// while the big picture is expanded.
												fb.setStyle(new Notification.BigPictureStyle()
													.bigPicture(fbmp)
													.setSummaryText(fx)
													.bigLargeIcon((android.graphics.Bitmap) null));
											}
										} else {
											if (Build.VERSION.SDK_INT >= 16) {
												fb.setStyle(new Notification.BigTextStyle().bigText(fx));
											}
										}
										fnm.notify(nid, fb.build());
									} catch (Throwable x2) {
										// If styling fails, the notification is still posted with
										// whatever the builder already holds.
										try {
											fnm.notify(nid, fb.build());
										} catch (Throwable ig) {}
									}
								}
							});
						}
					}).start();
				} else {
					if (Build.VERSION.SDK_INT >= 16) {
						b.setStyle(new Notification.BigTextStyle().bigText(x));
					}
					nm.notify(nid, b.build());
				}
			} catch (Throwable t) {}
		}
		/**
		 * Requires a token. Each unread notification is shown once: its nshown_<id> flag is set
		 * before showing, and the server is told it was read with a fire-and-forget call. Entries
		 * the server marks read or that were already shown locally are skipped.
		 */
		void hkCheckNotifications() {
			try {
				hkRequestNotifyPermission();
				if (hkToken() == null || hkToken().length() == 0) return;
				hkApi("notifications", new String[]{}, new HkCb() {
					public void done(boolean ok, JSONObject data, String msg) {
						try {
							if (!ok || data == null) return;
							JSONArray arr = data.optJSONArray("notifications");
							if (arr == null || arr.length() == 0) return;
							for (int i = 0; i < arr.length(); i++) {
								JSONObject no = arr.optJSONObject(i);
								if (no == null) continue;
								if (no.optBoolean("read", false)) continue;
								int id = no.optInt("id");
								String key = "nshown_" + id;
								if (hkPrefs().getBoolean(key, false)) continue;
								String title = no.optString("title", "اعلان");
								String text = no.optString("text", "");
								String ln = no.optString("link", "");
								String img = no.optString("image", "");
								hkPrefs().edit().putBoolean(key, true).commit();
								hkShowNotifyEx(title, text, ln, img);
								try {
									hkApi("notification_read", new String[]{
											"id", String.valueOf(id)
										}, null);
								} catch (Throwable ig) {}
							}
						} catch (Throwable ig) {}
					}
				});
			} catch (Throwable t) {}
		}
		/**
		 * Asks for ads newer than the stored ads_after id and shows each new one once as a
		 * notification. Returned ids at or below the watermark are skipped, adshown_<id> guards
		 * against repeats, and the highest id seen becomes the new watermark: with ads_after 4 and
		 * ids 3, 5, 7, 7 it shows 5 and 7 once and stores 7.
		 */
		void hkCheckAds() {
			try {
				final int after = hkPrefs().getInt("ads_after", 0);
				hkApi("ads", new String[]{
						"after_id", String.valueOf(after)
					}, new HkCb() {
						public void done(boolean ok, JSONObject data, String msg) {
							try {
								if (!ok || data == null) return;
								JSONArray arr = data.optJSONArray("ads");
								if (arr == null) return;
								int newest = after;
								for (int i = 0; i < arr.length(); i++) {
									JSONObject ad = arr.optJSONObject(i);
									if (ad == null) continue;
									int id = ad.optInt("id", 0);
									if (id <= after) continue;
									if (id > newest) newest = id;
									// فقط اگر نمایش داده نشده
									String key = "adshown_" + id;
									if (hkPrefs().getBoolean(key, false)) continue;
									hkPrefs().edit().putBoolean(key, true).commit();
									String title = ad.optString("title", "تبلیغ");
									String text = ad.optString("text", "");
									String ln = ad.optString("link", "");
									String img = ad.optString("image", "");
									hkShowNotifyEx(title, text, ln, img);
								}
								if (newest > after) {
									hkPrefs().edit().putInt("ads_after", newest).commit();
								}
							} catch (Throwable ig) {}
						}
					});
			} catch (Throwable ig) {}
		}
		// اگر ممکن باشد، کاربر را برای بی‌استثنا کردن مصرف باتری راهنمایی می‌کند
		void hkRequestBatteryUnrestricted() {
			// Opens the system exemption prompt only on API 23 and up, and only when the app is
			// not already exempt.
			try {
				if (Build.VERSION.SDK_INT < 23) return;
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				String pkg = getPackageName();
				if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg)) {
					Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					i.setData(Uri.parse("package:" + pkg));
					startActivity(i);
				}
			} catch (Throwable ig) {}
		}
		// زمان‌بندی دریافت تبلیغ‌ها در پس‌زمینه با سرویس و AlarmManager
		void hkScheduleAdAlarms() {
			// ۱) استارت سرویس پس‌زمینه
			try {
				// On API 26 and up a service started from here must use startForegroundService.
				Intent si = new Intent(getApplicationContext(), AdsBgService.class);
				if (Build.VERSION.SDK_INT >= 26) {
					getApplicationContext().startForegroundService(si);
				} else {
					getApplicationContext().startService(si);
				}
			} catch (Throwable ig) {}
			// ۲) آلارم پشتیبان: دو دقیقه بعد سرویس دوباره اجرا می‌شود
			try {
				// The alarm targets the same service with fixed request code 44001 and
				// FLAG_UPDATE_CURRENT, so scheduling again replaces the pending alarm instead of
				// adding another. On API 21 and up it uses setAlarmClock, which fires exactly even
				// in idle; if that throws it falls back to an inexact set.
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				if (am == null) return;
				Intent i = new Intent(getApplicationContext(), AdsBgService.class);
				int flags = PendingIntent.FLAG_UPDATE_CURRENT;
				if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
				PendingIntent pi = PendingIntent.getService(getApplicationContext(), 44001, i, flags);
				long at = System.currentTimeMillis() + 120000L;
				try {
					if (Build.VERSION.SDK_INT >= 21) {
						am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, pi), pi);
					} else if (Build.VERSION.SDK_INT >= 23) {
						am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
					} else {
						am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
					}
				} catch (Throwable e) {
					try { am.set(AlarmManager.RTC_WAKEUP, at, pi); } catch (Throwable ig2) {}
				}
			} catch (Throwable ig) {}
		}
	}
