/*
 * Robolectric tests for the support and account screens, each starting from a HomeActivity that
 * AppTest logged in through the UI. The Ui helper drives the screens. Results are checked three
 * ways: against direct API calls made with post and the session token read back from na_prefs,
 * against the server's own state, and against the intents each activity starts. The support test
 * follows one ticket from creation through an admin reply and closing, and checks Home's unread
 * badge along the way. The account tests cover profile stats, copying login details, ending
 * sessions, changing the password, logout, deleting the account, and the notification and battery
 * prompt.
 */
package ir.quavenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J18-J23: support tickets of a user, and the account screen. */
public class AccountTest extends AppTest {

	/**
	 * Reads the app's current session token from the same prefs file the app uses, or "" when no
	 * one is logged in.
	 */
	String token() { return prefs().getString("token", ""); }

	/**
	 * Opens support from the first chat icon on Home and returns the activity that was started.
	 */
	SupportActivity support(HomeActivity h) {
		Ui.clickIcon(h, "ic_chat", 0);
		SupportActivity s = Ui.next(h, SupportActivity.class);
		return s;
	}

	/**
	 * Waits for the member-since text before returning, so callers can assert on loaded profile
	 * content.
	 */
	AccountActivity account(HomeActivity h) {
		Ui.clickIcon(h, "ic_user", 0);
		AccountActivity a = Ui.next(h, AccountActivity.class);
		Ui.waitFor(a, () -> Ui.shows(a, "عضو از"));
		return a;
	}

	@Test
	public void supportListsNewTicketRepliesClosesAndShowsAdminAnswerOnHomeBadge() throws Exception {
		HomeActivity h = login("sara", "secret1");
		SupportActivity s = support(h);
		// A newly added user has no tickets, so the empty-list message comes first.
		Ui.waitText(s, "هنوز تیکتی نفرستاده‌اید");
		Ui.click(s, "تیکت جدید");
		Ui.type(s, "موضوع (اختیاری)", "مشکل ذخیره");
		// The contact field is prefilled with the logged-in username.
		assertEquals("sara", Ui.field(s, "راه ارتباطی (نام، ایمیل، آیدی)").getText().toString());
		// A body shorter than ten characters is refused in the app, and nothing reaches the
		// server.
		Ui.type(s, "پیام شما (حداقل ۱۰ کاراکتر)", "کوتاه");
		Ui.click(s, "ارسال تیکت");
		Ui.waitText(s, "متن پیام باید حداقل ۱۰ حرف باشد");
		Ui.type(s, "پیام شما (حداقل ۱۰ کاراکتر)", "فایل من ذخیره نمی‌شود");
		Ui.click(s, "ارسال تیکت");
		Ui.waitText(s, "تیکت ارسال شد");
		Ui.waitText(s, "مشکل ذخیره");
		assertTrue(Ui.shows(s, "در انتظار پاسخ") && Ui.shows(s, "فایل من ذخیره نمی‌شود"));
		// Asks the server directly with the same token, and expects exactly the one ticket just
		// sent.
		JSONArray mine = post("tickets", "token", token()).getJSONArray("tickets");
		assertEquals(1, mine.length()); // tied to the user, with no guest_id
		int id = mine.getJSONObject(0).getInt("id");

		// Opening the ticket by its subject shows its chat, where a reply is added.
		Ui.click(s, "مشکل ذخیره");
		Ui.type(s, "پیام شما…", "هنوز هم همین‌طور است");
		Ui.click(s, "ارسال");
		Ui.waitText(s, "ارسال شد");
		Ui.waitText(s, "هنوز هم همین‌طور است");
		Ui.click(s, "بازگشت");

		Thread.sleep(1100); // the app compares reply times in whole seconds with the time it marked the ticket read
		// The admin reply is injected on the server side, so only a refresh can show it in the
		// app.
		server.adminReply(id, "درست شد، دوباره امتحان کنید");
		// The support screen is left and destroyed, and Home is resumed. The test then waits for
		// Home's chat badge to read 1 for the one answered ticket.
		Ui.clickIcon(s, "ic_arrow", 0);
		Ui.destroy(s);
		Ui.resume(h);
		TextView badge = Ui.badge(h, "ic_chat");
		Ui.waitFor(h, () -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
		SupportActivity s2 = support(h);
		Ui.waitText(s2, "پاسخ داده شد");
		Ui.click(s2, "مشکل ذخیره");
		Ui.waitText(s2, "درست شد، دوباره امتحان کنید");
		Ui.click(s2, "بستن تیکت");
		Ui.waitText(s2, "تیکت بسته شد");
		// An exact match separates the status label from the toast, which also contains these
		// words.
		Ui.waitFor(s2, () -> Ui.showsExactly(s2, "بسته شد"));
		Ui.click(s2, "مشکل ذخیره");
		// A closed ticket's chat must offer no send button. The exact match ignores longer labels
		// that contain the same word.
		assertFalse(Ui.showsExactly(s2, "ارسال"));
		Ui.click(s2, "بازگشت");
		Ui.clickIcon(s2, "ic_arrow", 0);
		Ui.destroy(s2);
		Ui.resume(h);
		// After the reply has been read and the ticket closed, Home hides the badge.
		Ui.waitFor(h, () -> badge.getVisibility() == View.GONE);
	}

	@Test
	public void accountShowsProfileStatsLoginDetailsDeviceAndPrivacy() throws Exception {
		HomeActivity h = login("sara", "secret1");
		// Two files are created straight through the API, so the account stats should read 2 of
		// the 50 allowed.
		post("create", "token", token(), "name", "a", "type", "json", "content", "[]", "pass", "pass1");
		post("create", "token", token(), "name", "b", "type", "html", "content", "<p/>", "pass", "pass1");
		AccountActivity a = account(h);
		assertTrue(Ui.shows(a, "sara"));
		Ui.waitText(a, "2/50");
		// The member-since label must hold a date in yyyy/mm/dd form with a year in the 1400s.
		assertTrue(Ui.find(a, "عضو از ").getText().toString().matches("عضو از 14\\d\\d/\\d\\d/\\d\\d"));
		// A non-admin user does not get the admin panel row.
		assertFalse(Ui.shows(a, "پنل مدیر (وب)"));
		Ui.click(a, "اطلاعات ورود");
		// Each login-detail row copies its value. The clipboard is read back with FilesTest.clip.
		Ui.click(a, "نام کاربری");
		Ui.waitText(a, "نام کاربری کپی شد");
		assertEquals("sara", FilesTest.clip());
		Ui.click(a, "توکن");
		assertEquals(token(), FilesTest.clip());
		Ui.click(a, "دستگاه شما");
		// The device dialog shows the client address as the local test server sees it, which is
		// loopback.
		Ui.waitText(a, "IP: 127.0.0.1");
		Ui.click(a, "باشه");
		Ui.click(a, "سیاست و حریم خصوصی NA Server");
		// Only the started VIEW intent is inspected. Robolectric does not launch it.
		assertEquals("https://app-server.example/servers/privacy.html", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void adminSeesThePanelRowAndAnEmptyValueIsNotCopied() throws Exception {
		HomeActivity h = login("boss", "secret1");
		// The admin flag is set after login, so the account screen must learn it from the server
		// when it opens.
		server.setAdmin("boss", true);
		// Removing the saved password leaves its row empty, which leads to the nothing-to-copy
		// message.
		prefs().edit().remove("pass").commit();
		AccountActivity a = account(h);
		// Clicks the row by the exact text that was rendered.
		Ui.click(a, Ui.waitText(a, "پنل مدیر (وب)").getText().toString());
		assertEquals("https://app-server.example/servers/admin/", shadowOf(a).getNextStartedActivity().getDataString());
		Ui.click(a, "اطلاعات ورود");
		Ui.click(a, "رمز عبور");
		Ui.waitText(a, "مقداری برای کپی نیست");
	}

	@Test
	public void sessionsListMarksThisDeviceAndEndsAnother() throws Exception {
		HomeActivity h = login("sara", "secret1");
		// A second login through the API stands in for another device.
		String other = post("login", "username", "sara", "password", "secret1").getString("token");
		AccountActivity a = account(h);
		Ui.click(a, "دستگاه‌های من");
		Ui.waitText(a, "این دستگاه · ");
		// The asserts below show that the session ended was the other one, while this device's
		// session still works.
		Ui.click(a, "قطع");
		Ui.waitText(a, "دستگاه قطع شد");
		assertEquals("auth", post("list", "token", other).getString("error"));
		assertTrue(post("list", "token", token()).getBoolean("ok"));
	}

	/** "تغییر رمز عبور": the form's two fields and its button. */
	static void changePassword(AccountActivity a, String old, String nw) {
		// Opens the form, fills both fields by their hints and submits.
		Ui.click(a, "تغییر رمز عبور");
		Ui.type(a, "رمز فعلی", old);
		Ui.type(a, "رمز جدید (حداقل ۶ کاراکتر)", nw);
		Ui.click(a, "تغییر رمز");
	}

	@Test
	public void changePasswordKeepsThisSessionEndsOthersAndRefusesShortOrWrongOld() throws Exception {
		HomeActivity h = login("sara", "secret1");
		String other = post("login", "username", "sara", "password", "secret1").getString("token");
		AccountActivity a = account(h);
		// A short new password is refused even though the old one is correct. A wrong old password
		// with a valid new one gets its own message.
		changePassword(a, "secret1", "short");
		Ui.waitText(a, "رمز جدید حداقل ۶ کاراکتر است");
		changePassword(a, "wrong12", "secret2");
		Ui.waitText(a, "رمز فعلی اشتباه است");
		changePassword(a, "secret1", "secret2");
		Ui.waitText(a, "رمز عبور تغییر کرد");
		// The app replaces its saved password with the new one.
		assertEquals("secret2", prefs().getString("pass", ""));
		// This session survives the change, while the other token is ended.
		assertTrue(post("me", "token", token()).getBoolean("ok"));
		assertEquals("auth", post("me", "token", other).getString("error"));
		assertTrue(post("login", "username", "sara", "password", "secret2").getBoolean("ok"));
		assertFalse(post("login", "username", "sara", "password", "secret1").getBoolean("ok"));
	}

	@Test
	public void logoutEndsTheServerSessionAndShowsLogin() throws Exception {
		HomeActivity h = login("sara", "secret1");
		String tok = token();
		AccountActivity a = account(h);
		Ui.click(a, "خروج از حساب");
		Ui.click(a, "خروج");
		then(a, LoginActivity.class);
		assertEquals("", prefs().getString("token", ""));
		assertFalse(prefs().contains("pass")); // the next account's login details do not show it
		// The server may end the session after the login screen appears, so this polls. The
		// checked exception is wrapped because the lambda cannot throw it.
		Ui.waitFor(a, () -> { try { return "auth".equals(post("me", "token", tok).optString("error")); } catch (Exception e) { throw new RuntimeException(e); } });
	}

	@Test
	public void logoutOfASessionFromTheOldSettingsFileLasts() throws Exception {
		addUser("sara", "secret1");
		String tok = post("login", "username", "sara", "password", "secret1").getString("token");
		// The session is stored only in the older hell_prefs file, not in na_prefs.
		RuntimeEnvironment.getApplication().getSharedPreferences("hell_prefs", Context.MODE_PRIVATE).edit().putString("token", tok).putString("user", "sara").putString("pass", "secret1").commit();
		// HomeActivity is built directly because MainActivity reads its token only from na_prefs.
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Ui.waitText(h, "هنوز فایلی نساخته‌اید");
		AccountActivity a = account(h);
		Ui.click(a, "خروج از حساب");
		Ui.click(a, "خروج");
		LoginActivity l = then(a, LoginActivity.class);
		// After logout, LoginActivity sees no token, so the session from the old file is gone as
		// well.
		assertEquals("", l.hkToken());
		// A fresh launch through MainActivity goes to login, so the logout still holds after a
		// restart.
		assertEquals(LoginActivity.class.getName(), shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deleteAccountNeedsThePasswordThenRemovesUserAndFiles() throws Exception {
		HomeActivity h = login("sara", "secret1");
		// One file is created so that its removal can be checked afterwards.
		post("create", "token", token(), "name", "a", "type", "json", "content", "[]", "pass", "pass1");
		AccountActivity a = account(h);
		Ui.click(a, "حذف حساب");
		// A wrong password leaves both the user and the file in place on the server.
		Ui.type(a, "رمز عبور", "wrong12");
		Ui.click(a, "حذف حساب");
		Ui.waitText(a, "رمز عبور اشتباه است");
		assertTrue(server.hasUser("sara"));
		assertEquals("[]", server.content("sara", "a"));
		// The dialog is opened again and the right password is typed.
		Ui.click(a, "حذف حساب");
		Ui.type(a, "رمز عبور", "secret1");
		Ui.click(a, "حذف حساب");
		then(a, LoginActivity.class);
		assertFalse(prefs().contains("pass"));
		assertFalse(server.hasUser("sara"));
		// Registering the same name again gives an empty file list, so the old files were removed
		// with the user.
		addUser("sara", "again12");
		assertEquals(0, post("list", "token", post("login", "username", "sara", "password", "again12").getString("token")).getJSONArray("files").length());
	}

	@Test
	public void bellDialogFitsNotificationAndBatteryState() throws Exception {
		HomeActivity h = login("sara", "secret1");
		Context app = RuntimeEnvironment.getApplication();
		AccountActivity a = account(h);
		// With notifications off, the bell dialog says so, and its settings button targets the
		// app's notification settings for this package.
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		Ui.clickIcon(a, "ic_bell", 0);
		Ui.waitText(a, "اعلان برنامه غیرفعال است");
		Ui.click(a, "تنظیمات");
		Intent n = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, n.getAction());
		assertEquals(app.getPackageName(), n.getStringExtra(Settings.EXTRA_APP_PACKAGE));

		// With notifications on but no battery exemption, the dialog asks for the battery
		// permission. Its button requests the exemption with a package: URI.
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
		Ui.clickIcon(a, "ic_bell", 0);
		Ui.waitText(a, "مجوز باتری");
		Ui.click(a, "تنظیمات");
		Intent b = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, b.getAction());
		assertEquals("package:" + app.getPackageName(), b.getDataString());

		// Once both are granted, the dialog reports that notifications are active.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		Ui.clickIcon(a, "ic_bell", 0);
		Ui.waitText(a, "اعلان برنامه فعال است.");
	}
}
