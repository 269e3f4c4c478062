/*
 * Robolectric tests of getting into the app: log in, register, forgotten password, guest support,
 * and being logged out when the session is ended. Each test starts at LoginActivity through
 * AppTest's start or login and drives it with the Ui helper. Results are checked on screen, in
 * na_prefs, and against the local back end's users, tickets and sessions. Validation tests feed
 * one bad value at a time, so the order of the messages shows the order of the checks.
 */
package ir.quavenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** J2-J6: log in, register, forgotten password, guest support, forced logout. */
public class GettingInTest extends AppTest {

	@Test
	public void loginWithGoodPairSavesSessionAndOpensHome() throws Exception {
		HomeActivity h = login("sara", "secret1");
		// A good login stores the username and a non-empty token.
		assertEquals("sara", prefs().getString("user", ""));
		assertTrue(prefs().getString("token", "").length() > 0);
		Ui.waitText(h, "هنوز فایلی نساخته‌اید");
		assertTrue(Ui.shows(h, "sara"));
	}

	@Test
	public void loginRefusesShortNameShortPasswordAndWrongPair() throws Exception {
		addUser("sara", "secret1");
		LoginActivity a = start();
		// A two-character name is refused as if no name were given, before the password is looked
		// at.
		Ui.type(a, "نام کاربری", "sa");
		Ui.type(a, "رمز عبور", "secret1");
		Ui.click(a, "ورود");
		Ui.waitText(a, "نام کاربری را وارد کنید");
		Ui.type(a, "نام کاربری", "sara");
		// A five-character password falls short of the minimum of six.
		Ui.type(a, "رمز عبور", "12345");
		Ui.click(a, "ورود");
		Ui.waitText(a, "رمز عبور حداقل ۶ کاراکتر است");
		// A well-formed but wrong pair is refused by the server. The app stays on login and saves
		// no token.
		Ui.type(a, "رمز عبور", "secret2");
		Ui.click(a, "ورود");
		Ui.waitText(a, "نام کاربری یا رمز عبور اشتباه است");
		assertFalse(a.isFinishing());
		assertEquals("", prefs().getString("token", ""));
	}

	@Test
	public void registerFromLoginOpensHomeLoggedIn() throws Exception {
		LoginActivity a = start();
		// The label contains a zero-width non-joiner, which the text lookup must match exactly.
		Ui.click(a, "ثبت\u200cنام");
		RegisterActivity r = Ui.next(a, RegisterActivity.class);
		Ui.waitText(r, "ساخت حساب جدید");
		Ui.type(r, "نام کاربری (انگلیسی)", "new_user");
		Ui.type(r, "رمز عبور", "secret1");
		Ui.type(r, "تکرار رمز عبور", "secret1");
		Ui.click(r, "ساخت حساب");
		// Registering also logs in and goes straight to Home.
		HomeActivity h = then(r, HomeActivity.class);
		assertTrue(server.hasUser("new_user"));
		assertEquals("new_user", prefs().getString("user", ""));
		Ui.waitText(h, "هنوز فایلی نساخته‌اید");
	}

	@Test
	public void registerRefusesBadNameMismatchAndTakenNameAndGoesBack() throws Exception {
		addUser("taken", "secret1");
		LoginActivity a = start();
		Ui.click(a, "ثبت\u200cنام");
		RegisterActivity r = Ui.next(a, RegisterActivity.class);
		// A non-Latin name breaks the 3 to 24 character rule for English letters, digits and _.
		Ui.type(r, "نام کاربری (انگلیسی)", "نام");
		Ui.type(r, "رمز عبور", "secret1");
		Ui.type(r, "تکرار رمز عبور", "secret1");
		Ui.click(r, "ساخت حساب");
		Ui.waitText(r, "نام کاربری ۳ تا ۲۴ کاراکتر انگلیسی، عدد یا _ باشد");
		// A password mismatch is caught before the taken name is sent to the server.
		Ui.type(r, "نام کاربری (انگلیسی)", "taken");
		Ui.type(r, "تکرار رمز عبور", "secret2");
		Ui.click(r, "ساخت حساب");
		Ui.waitText(r, "تکرار رمز عبور برابر نیست");
		// Only with matching passwords does the request reach the server, which refuses the taken
		// name.
		Ui.type(r, "تکرار رمز عبور", "secret1");
		Ui.click(r, "ساخت حساب");
		Ui.waitText(r, "این نام کاربری قبلاً گرفته شده است");
		assertFalse(r.isFinishing());
		// The back arrow closes the register screen.
		Ui.clickIcon(r, "ic_arrow", 0);
		assertTrue(r.isFinishing());
	}

	@Test
	public void forgotPasswordSendsGuestTicketAndOpensItsChat() throws Exception {
		LoginActivity a = start();
		// The username typed on login is carried into the request text.
		Ui.type(a, "نام کاربری", "sara");
		Ui.click(a, "فراموشی رمز عبور؟");
		Ui.waitText(a, "درخواست بازگشایی رمز");
		Ui.click(a, "ارسال به پشتیبانی");
		Ui.waitText(a, "درخواست ثبت شد");
		// This guest ticket is the only one on the server, and its chat heading is "#" plus the
		// id, two spaces and the subject.
		int id = server.ticketIds().get(0);
		Ui.waitText(a, "#" + id + "  فراموشی رمز عبور");
		Ui.waitText(a, "درخواست بازنشانی رمز عبور برای حساب: sara");
	}

	@Test
	public void guestSupportListNewTicketChatReplyAndUnreadBadge() throws Exception {
		LoginActivity a = start();
		// Guest support opens from the chat icon on the login screen itself.
		Ui.clickIcon(a, "ic_chat", 0);
		Ui.waitText(a, "هنوز تیکتی ندارید");
		Ui.click(a, "تیکت جدید");
		Ui.type(a, "موضوع (اختیاری)", "سوال");
		Ui.type(a, "پیام شما (حداقل ۱۰ کاراکتر)", "کوتاه");
		Ui.click(a, "ارسال");
		Ui.waitText(a, "متن پیام باید حداقل ۱۰ حرف باشد");
		Ui.type(a, "پیام شما (حداقل ۱۰ کاراکتر)", "سلام، چطور فایل بسازم؟");
		Ui.click(a, "ارسال");
		// The ticket is sent in the background, so the test waits on the server before reading its
		// id.
		Ui.waitFor(a, () -> !server.ticketIds().isEmpty());
		int id = server.ticketIds().get(0);
		Ui.waitText(a, "#" + id + "  سوال");
		// Sending with an empty box is refused.
		Ui.click(a, "ارسال");
		Ui.waitText(a, "پیام خالی است");
		Ui.type(a, "پیام شما…", "یک پیام دیگر");
		Ui.click(a, "ارسال");
		Ui.waitText(a, "یک پیام دیگر");

		Thread.sleep(1100); // the app compares reply times in whole seconds with the time it marked the chat read
		server.adminReply(id, "با دکمهٔ فایل جدید");
		TextView badge = Ui.badge(a, "ic_chat");
		// Moves main-looper time 7 s ahead so the screen's periodic unread check runs while the
		// chat is still open.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
		Ui.waitFor(a, () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		Ui.click(a, "بازگشت");
		// A ticket with an unread reply is listed with a bullet before its subject.
		Ui.waitText(a, "● سوال");
		Ui.click(a, "● سوال");
		Ui.waitText(a, "با دکمهٔ فایل جدید");
		Ui.click(a, "بازگشت");
		Ui.waitText(a, "#" + id + "  سوال");
		// Once the chat is read, the bullet is gone.
		assertFalse(Ui.shows(a, "● سوال"));
	}

	@Test
	public void endedSessionDropsTokenAndShowsLogin() throws Exception {
		HomeActivity h = login("sara", "secret1");
		// The second session revokes every session except its own, including the app's.
		String other = post("login", "username", "sara", "password", "secret1").getString("token");
		JSONArray ss = post("sessions", "token", other).getJSONArray("sessions");
		for (int i = 0; i < ss.length(); i++) {
			JSONObject s = ss.getJSONObject(i);
			if (!s.getBoolean("current")) assertTrue(post("sessions", "token", other, "action", "revoke", "id", s.getString("id")).getBoolean("ok"));
		}
		// The next refresh with the revoked token sends the app to login and clears its token.
		Ui.clickIcon(h, "ic_refresh", 0);
		then(h, LoginActivity.class);
		assertEquals("", prefs().getString("token", ""));
	}
}
