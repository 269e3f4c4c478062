/*
 * Robolectric tests of Home's file list and of EditorActivity, run against AppTest's local back
 * end. Most files are created through post with a fresh login token for the same user. Home only
 * learns of these files through its refresh button, its periodic sync or a resume, and the tests
 * trigger each of these before checking. Outcomes are verified on screen through the Ui helper, in
 * the server's stored content and file records, and on the clipboard through clip. The editor
 * tests cover the order of validation, formatting, checking and preview, the unsaved-changes
 * prompt, deleting, duplicating and file passwords.
 */
package ir.quavenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J7-J14: the user's files on Home and in the editor. */
public class FilesTest extends AppTest {

	/**
	 * The token of the app's own session, as saved in na_prefs.
	 */
	String token() { return prefs().getString("token", ""); }

	/** A file made by another session of the same user. */
	void createElsewhere(String name, String type, String content) throws Exception {
		// Each call logs in again and gets a new session. The fixed password means it only works
		// after login("sara", "secret1").
		String other = post("login", "username", "sara", "password", "secret1").getString("token");
		assertTrue(post("create", "token", other, "name", name, "type", type, "content", content, "pass", "pass1").getBoolean("ok"));
	}

	static String clip() {
		// Expects something to be on the clipboard already, and returns the text of its first
		// item.
		return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	EditorActivity open(HomeActivity h, String name) {
		Ui.click(h, name);
		EditorActivity e = Ui.next(h, EditorActivity.class);
		// Returns only after the editor's loading message is gone and the content has arrived.
		Ui.waitFor(e, () -> !Ui.shows(e, "لطفا صبر کنید…"));
		return e;
	}

	/** Logged in, a file made elsewhere, Home refreshed, its card opened in the editor. */
	EditorActivity openNew(String name, String type, String content) throws Exception {
		HomeActivity h = login("sara", "secret1");
		createElsewhere(name, type, content);
		// The file was made by another session, so Home is refreshed by hand before its card is
		// looked for.
		Ui.clickIcon(h, "ic_refresh", 0);
		Ui.waitText(h, name);
		return open(h, name);
	}

	@Test
	public void homeListsFilesWithCountersRefreshesAndSyncsEvery15Seconds() throws Exception {
		HomeActivity h = login("sara", "secret1");
		Ui.waitText(h, "هنوز فایلی نساخته‌اید");
		// The counter reads used files out of the limit of 50.
		assertEquals("0/50", Ui.find(h, "0/50").getText().toString());
		createElsewhere("data", "json", "[1]");
		createElsewhere("page", "html", "<p>hi</p>");
		Ui.clickIcon(h, "ic_refresh", 0);
		Ui.waitText(h, "2/50");
		assertTrue(Ui.shows(h, "data") && Ui.shows(h, "page"));
		createElsewhere("later", "json", "{}");
		// Advancing main-looper time by 15 s runs Home's periodic sync, which picks up the file
		// created elsewhere without a refresh click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		Ui.waitText(h, "3/50");
		Ui.waitText(h, "later");
		// nothing changed: the next sync keeps the list as it is
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		// The real sleep lets the sync's network call finish. Ui.idle then runs the UI work it
		// posted before the assertion.
		Thread.sleep(300);
		Ui.idle();
		assertTrue(Ui.shows(h, "later") && Ui.shows(h, "3/50"));
	}

	@Test
	public void searchAndTypeChipsFilterTheList() throws Exception {
		HomeActivity h = login("sara", "secret1");
		createElsewhere("users", "json", "[]");
		createElsewhere("landing", "html", "<p/>");
		Ui.clickIcon(h, "ic_refresh", 0);
		Ui.waitText(h, "landing");
		// "USE" still matches "users", so the search ignores case.
		Ui.type(h, "جستجوی نام فایل…", "USE");
		assertTrue(Ui.shows(h, "users"));
		assertFalse(Ui.shows(h, "landing"));
		Ui.type(h, "جستجوی نام فایل…", "");
		// With the search cleared, the HTML chip alone leaves only html files.
		Ui.click(h, "HTML");
		assertTrue(Ui.shows(h, "landing"));
		assertFalse(Ui.shows(h, "users"));
		// The search and the chip filter together, so an html-only list searched for "users" is
		// empty.
		Ui.type(h, "جستجوی نام فایل…", "users");
		assertTrue(Ui.shows(h, "نتیجه‌ای پیدا نشد"));
		// The all chip drops the type filter but keeps the search text.
		Ui.click(h, "همه");
		assertTrue(Ui.shows(h, "users"));
	}

	/** From Home's button or tile: the editor, a name, a password, a quick-start template, "ذخیره". */
	EditorActivity create(HomeActivity h, String from, String name, String template) {
		Ui.click(h, from);
		EditorActivity e = Ui.next(h, EditorActivity.class);
		// Fills the name and password fields, picks a template and saves. The helper then waits
		// for the created message.
		Ui.type(e, "نام فایل", name);
		Ui.type(e, "رمز فایل", "pass1");
		Ui.click(e, template);
		Ui.click(e, "ذخیره");
		Ui.waitText(e, "فایل ساخته شد");
		return e;
	}

	@Test
	public void createFromNewFileButtonShowsTheFileOnHome() throws Exception {
		HomeActivity h = login("sara", "secret1");
		EditorActivity e = create(h, "فایل جدید", "items", "نمونه لیست");
		// After a successful create, the editor finishes itself.
		assertTrue(e.isFinishing());
		assertTrue(server.content("sara", "items").contains("\"title\": \"نمونه\""));
		// The app remembers each file's password locally under fpass_ plus the file name.
		assertEquals("pass1", prefs().getString("fpass_items", ""));
		// Home is resumed so it reloads and shows the new file.
		Ui.resume(h);
		Ui.waitText(h, "items");
		Ui.waitText(h, "1/50");
	}

	@Test
	public void htmlTileCreatesAnHtmlFileFromATemplate() throws Exception {
		create(login("sara", "secret1"), "سرور HTML", "site", "لندینگ");
		assertTrue(server.content("sara", "site").contains("<section class=\"hero\">"));
		// Confirms through the API that the HTML tile sets the file type to html.
		assertEquals("html", post("get", "token", token(), "name", "site").getJSONObject("file").getString("type"));
	}

	@Test
	public void editorChecksRunInOrderAndServerRefusesTakenNameAndFullQuota() throws Exception {
		HomeActivity h = login("sara", "secret1");
		createElsewhere("taken", "json", "[]");
		Ui.click(h, "فایل جدید");
		EditorActivity e = Ui.next(h, EditorActivity.class);
		// Broken JSON is reported first, before the name is even checked.
		Ui.type(e, "[ ]   یا   { }", "{broken");
		Ui.click(e, "ذخیره");
		Ui.waitText(e, "اول ساختار JSON را درست کنید");
		Ui.type(e, "[ ]   یا   { }", "{}");
		Ui.click(e, "ذخیره");
		Ui.waitText(e, "نام فایل را وارد کنید");
		// A name with a space is refused, because only letters, digits, - and _ are allowed.
		Ui.type(e, "نام فایل", "bad name");
		Ui.click(e, "ذخیره");
		Ui.waitText(e, "نام فایل فقط حروف انگلیسی، عدد، - و _ باشد");
		Ui.type(e, "نام فایل", "taken");
		// Three characters is below the 4 to 64 range for file passwords.
		Ui.type(e, "رمز فایل", "abc");
		Ui.click(e, "ذخیره");
		Ui.waitText(e, "رمز فایل را وارد کنید (۴ تا ۶۴ کاراکتر)");
		// Every local check passes here, so the refusal comes from the server, which reports that
		// the name is taken.
		Ui.type(e, "رمز فایل", "abcd");
		Ui.click(e, "ذخیره");
		Ui.waitText(e, "فایلی با این نام وجود دارد");
		// The 49 new files plus "taken" make 50, which fills the quota while the same editor is
		// still open.
		for (int i = 1; i < 50; i++) createElsewhere("f" + i, "json", "[]");
		Ui.type(e, "نام فایل", "one_more");
		Ui.click(e, "ذخیره");
		Ui.waitText(e, "ظرفیت فایل‌های شما پر است (۵۰ فایل)");
		// After the quota refusal the editor stays open and the server stores nothing.
		assertFalse(e.isFinishing());
		assertNull(server.content("sara", "one_more"));
	}

	@Test
	public void openEditSaveFormatCheckPreviewAndAskBeforeLeaving() throws Exception {
		EditorActivity e = openNew("data", "json", "{\"a\":1}");
		// The editor loads the server's content exactly as stored.
		assertEquals("{\"a\":1}", Ui.field(e, "[ ]   یا   { }").getText().toString());
		Ui.type(e, "[ ]   یا   { }", "{\"a\":2,\"b\":[1]}");
		// Formatting re-indents the JSON with two spaces.
		Ui.click(e, "مرتب‌سازی");
		Ui.waitText(e, "مرتب شد");
		assertTrue(Ui.field(e, "[ ]   یا   { }").getText().toString().contains("\n  \"a\": 2"));
		Ui.click(e, "بررسی");
		Ui.waitText(e, "ساختار درست است");
		Ui.click(e, "پیش‌نمایش");
		Ui.waitText(e, "پیش\u200cنمایش");
		assertTrue(Ui.shows(e, "\"b\": ["));
		// After the preview is closed, going back with unsaved edits brings up the prompt.
		Ui.clickIcon(e, "ic_close", 0);
		Ui.clickIcon(e, "ic_arrow", 0);
		Ui.waitText(e, "تغییرات ذخیره نشده");
		Ui.click(e, "ادامه ویرایش");
		Ui.click(e, "ذخیره");
		Ui.waitText(e, "ذخیره شد");
		// The saved text is exactly the formatted version, with arrays expanded one item per line.
		assertEquals("{\n  \"a\": 2,\n  \"b\": [\n    1\n  ]\n}", post("get", "token", token(), "name", "data").getString("content"));
		// Once saved, going back finishes the editor without a prompt.
		Ui.clickIcon(e, "ic_arrow", 0);
		assertTrue(e.isFinishing());
	}

	@Test
	public void htmlPreviewIsAWebView() throws Exception {
		EditorActivity e = openNew("page", "html", "<h1>سلام</h1>");
		Ui.click(e, "پیش‌نمایش");
		boolean web = false;
		// The test passes if any view in the hierarchy is a WebView.
		for (android.view.View v : Ui.all(e)) web |= v instanceof WebView;
		assertTrue(web);
	}

	@Test
	public void cardLinkCopiesSharesOpensAndServesTheFileCountingHtmlViews() throws Exception {
		HomeActivity h = login("sara", "secret1");
		createElsewhere("page", "html", "<h1>سلام</h1>");
		Ui.clickIcon(h, "ic_refresh", 0);
		// A newly created html file starts with 0 views.
		Ui.waitText(h, "بازدید 0");
		// A file's public address is the base followed by files/<user>/<name>.html.
		String url = server.base() + "files/sara/page.html";
		Ui.clickIcon(h, "ic_copy", 0);
		assertEquals(url, clip());
		Ui.clickIcon(h, "ic_share", 0);
		Intent chooser = shadowOf(h).getNextStartedActivity();
		// Share wraps its intent in a chooser, and the inner intent's EXTRA_TEXT carries the
		// address.
		assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		Ui.clickIcon(h, "ic_open", 0);
		assertEquals(url, shadowOf(h).getNextStartedActivity().getDataString());
		// A direct fetch returns the raw content and counts as one view. The open intent above was
		// only recorded, not followed.
		assertEquals("<h1>سلام</h1>", get(url));
		// After a refresh, the single fetch shows up as 1 view.
		Ui.clickIcon(h, "ic_refresh", 0);
		Ui.waitText(h, "بازدید 1");
	}

	@Test
	public void deleteFromHomeAndFromTheEditorAfterConfirm() throws Exception {
		HomeActivity h = login("sara", "secret1");
		createElsewhere("one", "json", "[]");
		createElsewhere("two", "json", "[]");
		Ui.clickIcon(h, "ic_refresh", 0);
		Ui.waitText(h, "two");
		Ui.clickIcon(h, "ic_delete", 0);
		// Home's card order is not fixed, so the test reads which file the confirm dialog names
		// and deletes the other one from the editor.
		String first = Ui.waitText(h, "حذف «").getText().toString().contains("one") ? "one" : "two", second = first.equals("one") ? "two" : "one";
		Ui.click(h, "حذف");
		Ui.waitText(h, "حذف شد");
		Ui.waitFor(h, () -> !Ui.shows(h, first));
		assertNull(server.content("sara", first));
		EditorActivity e = open(h, second);
		Ui.click(e, "حذف");
		// The editor's confirm dialog names the file in the same quoted form.
		Ui.waitText(e, "حذف «" + second + "»؟");
		Ui.click(e, "حذف");
		// A confirmed delete finishes the editor.
		Ui.waitFor(e, e::isFinishing);
		assertNull(server.content("sara", second));
	}

	@Test
	public void duplicateMakesACopyWithANewPassword() throws Exception {
		EditorActivity e = openNew("data", "json", "[7]");
		Ui.click(e, "کپی فایل");
		Ui.type(e, "نام فایل جدید", "data_copy");
		Ui.click(e, "ساخت کپی");
		Ui.waitText(e, "کپی ساخته شد");
		Ui.waitText(e, "نام و رمز فایل");
		// The copy gets a password generated on the server. It differs from the original's and is
		// shown in the name and password dialog.
		String pass = post("get", "token", token(), "name", "data_copy").getJSONObject("file").getString("pass");
		assertTrue(Ui.shows(e, pass));
		assertFalse(pass.equals("pass1"));
		// The content is copied unchanged.
		assertEquals("[7]", server.content("sara", "data_copy"));
	}

	@Test
	public void filePasswordShowsCopiesAndChanges() throws Exception {
		EditorActivity e = openNew("data", "json", "[]");
		Ui.click(e, "رمز فایل");
		Ui.waitText(e, "نام و رمز فایل");
		assertTrue(Ui.shows(e, "pass1"));
		Ui.click(e, "کپی رمز");
		assertEquals("pass1", clip());
		Ui.click(e, "کپی نام");
		assertEquals("data", clip());
		Ui.click(e, "تغییر رمز");
		// A three-character password is refused before it is saved.
		Ui.type(e, "رمز جدید", "abc");
		Ui.click(e, "ذخیره رمز");
		Ui.waitText(e, "رمز باید بین ۴ تا ۶۴ کاراکتر باشد");
		// The dialog is opened again for a valid change.
		Ui.click(e, "رمز فایل");
		Ui.click(e, "تغییر رمز");
		Ui.type(e, "رمز جدید", "newpass");
		Ui.click(e, "ذخیره رمز");
		Ui.waitText(e, "رمز فایل تغییر کرد");
		// The new password is read back from the server's file record.
		assertEquals("newpass", post("get", "token", token(), "name", "data").getJSONObject("file").getString("pass"));
	}
}
