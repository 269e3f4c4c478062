/*
 * Each test first sets state on the test server, then logs in or builds an activity and checks
 * what the app shows, posts, stores in preferences or starts next. Replies arrive off the main
 * thread, so waits pair Ui.idle, which runs the main looper, with short real sleeps that let the
 * network answer land. Every check that something is absent comes only after such a pause, or it
 * would pass before any reply arrived. Robolectric shadows record notifications, started
 * activities, dialogs, alarms and the video player, and the tests read that recorded state. The
 * preference keys ann_closed, ads_after, page_ad_seen and entry_ad_seen carry state from one
 * activity or service run to the next.
 */
package ir.quavenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import java.security.Permission;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** J15-J17 and J24: announcement, maintenance and update; notifications and ads; the entry ad; the crash screen. */
public class NoticesTest extends AppTest {

	/**
	 * Every notification posted so far in this test, read from Robolectric's shadow of the system
	 * NotificationManager; the list only grows across polls, so tests compare its size.
	 */
	List<Notification> posted() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void announcementBannerShowsWarnColourOpensLinkAndStaysClosed() throws Exception {
		server.setAnnouncement(new JSONObject().put("id", 4).put("type", "warn").put("text", "قطعی برنامه‌ریزی‌شده").put("link", "https://status.example/now"));
		HomeActivity h = login("sara", "secret1");
		// The banner is taken as the text's grandparent, so this cast depends on the text sitting
		// two levels below the view that carries the background.
		View banner = (View) Ui.waitText(h, "قطعی برنامه‌ریزی‌شده").getParent().getParent();
		// A "warn" announcement gets this exact fill colour; the next test expects a different one
		// for any other type.
		assertEquals(0x22FFB020, ((GradientDrawable) banner.getBackground()).getColor().getDefaultColor());
		Ui.click(h, "https://status.example/now");
		// Clicking the link text starts an activity whose data is the URL itself.
		assertEquals("https://status.example/now", shadowOf(h).getNextStartedActivity().getDataString());
		Ui.clickIcon(h, "ic_close", 0);
		assertFalse(Ui.shows(h, "قطعی برنامه‌ریزی‌شده"));
		// Closing stores the announcement's id, 4, in preferences, and a fresh home screen must
		// then keep it hidden.
		assertEquals(4, prefs().getInt("ann_closed", -1));
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Ui.waitFor(again, () -> Ui.shows(again, "هنوز فایلی نساخته‌اید"));
		// The announcement is fetched asynchronously; without this pause and idle the absence
		// check below could pass before any reply came back.
		Thread.sleep(200);
		Ui.idle();
		assertFalse(Ui.shows(again, "قطعی برنامه‌ریزی‌شده"));
	}

	@Test
	public void otherAnnouncementTypeUsesTheAccentColour() throws Exception {
		server.setAnnouncement(new JSONObject().put("id", 5).put("type", "info").put("text", "خبر تازه").put("link", ""));
		HomeActivity h = login("sara", "secret1");
		View banner = (View) Ui.waitText(h, "خبر تازه").getParent().getParent();
		assertEquals(0x22FF5E3A, ((GradientDrawable) banner.getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void maintenanceDialogExitClosesTheApp() throws Exception {
		addUser("sara", "secret1");
		server.setMaintenance("تا ساعت ۱۰ در دسترس نیست");
		HomeActivity h = login("sara", "secret1");
		Ui.waitText(h, "سرویس در حال تعمیر است");
		assertTrue(Ui.shows(h, "تا ساعت ۱۰ در دسترس نیست"));
		Ui.click(h, "خروج");
		assertTrue(h.isFinishing());
	}

	@Test
	public void updateDialogOffersLaterOnlyWhenNotForced() throws Exception {
		server.setUpdate(new JSONObject().put("code", 2).put("name", "2.0").put("note", "رفع اشکال").put("url", "https://dl.example/app.apk").put("force", false));
		HomeActivity h = login("sara", "secret1");
		Ui.waitText(h, "نسخه\u200cی جدید 2.0");
		// With force false the dialog also offers the later button.
		assertTrue(Ui.shows(h, "بعداً"));
		// the sync every 15 s hands the update on again; the open dialog stays the only one
		for (int i = 0; i < 2; i++) {
			// Advances the main looper's clock 15 s so the scheduled sync runs; the sleep lets its
			// HTTP reply arrive, and idle runs the callback that handles it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
			Thread.sleep(300);
			Ui.idle();
		}
		int open = 0;
		// ShadowDialog keeps every dialog ever shown, so only those still showing are counted.
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d.isShowing()) open++;
		assertEquals(1, open);
		Ui.click(h, "بروزرسانی");
		// The update button opens the download URL as the started activity's data.
		assertEquals("https://dl.example/app.apk", shadowOf(h).getNextStartedActivity().getDataString());

		server.setUpdate(new JSONObject().put("code", 3).put("name", "3.0").put("note", "اجباری").put("url", "https://dl.example/app.apk").put("force", true));
		HomeActivity f = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Ui.waitText(f, "نسخه\u200cی جدید 3.0");
		// A forced update has no later button.
		assertFalse(Ui.shows(f, "بعداً"));
		Ui.click(f, "بروزرسانی");
		// After clicking update the forced dialog's title is still on screen, so the user cannot
		// get past it.
		Ui.waitText(f, "نسخه\u200cی جدید 3.0");

		server.setUpdate(new JSONObject().put("code", 1).put("name", "1.0").put("force", true));
		// Code 1, even with force true, is expected to bring up no dialog at all on this fresh
		// home screen.
		HomeActivity same = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Ui.waitText(same, "هنوز فایلی نساخته‌اید");
		// The empty-list text can appear before the update reply, so the check waits a little
		// longer.
		Thread.sleep(200);
		Ui.idle();
		assertFalse(Ui.shows(same, "نسخه\u200cی جدید"));
	}

	@Test
	public void homePollPostsUnreadNotificationsAndNewAdsOnce() throws Exception {
		addUser("sara", "secret1");
		// A null user addresses the notification to every user; the next one is for sara alone.
		int nid = server.addNotification(null, "پیام مدیر", "متن اعلان", "https://news.example/1", "");
		int read = server.addNotification("sara", "خوانده‌شده", "قبلاً دیده شده", "", "");
		int ad = server.addAd("تبلیغ تازه", "متن تبلیغ", "https://ad.example", "");
		// a notification that this user read on another device is not posted
		String other = post("login", "username", "sara", "password", "secret1").getString("token");
		post("notification_read", "token", other, "id", String.valueOf(read));
		HomeActivity h = login("sara", "secret1");
		// Two posts are expected, the unread broadcast notification and the ad, with the read one
		// skipped; the app must also report nid as read to the server.
		Ui.waitFor(h, () -> posted().size() == 2 && server.notificationRead(nid, "sara"));
		// Post order is not fixed, so the notification is picked by its title.
		Notification n = posted().get(0).extras.getString(Notification.EXTRA_TITLE).equals("پیام مدیر") ? posted().get(0) : posted().get(1);
		assertEquals("na_server_alerts", n.getChannelId());
		assertEquals("متن اعلان", n.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens the link: the content PendingIntent's saved intent
		// carries it as data.
		assertEquals("https://news.example/1", shadowOf(n.contentIntent).getSavedIntent().getDataString());
		assertEquals("باز کردن لینک", n.actions[0].title.toString());
		// ads_after holds the id of the newest ad posted so far.
		assertEquals(ad, prefs().getInt("ads_after", 0));
		int ad2 = server.addAd("دومی", "", "", "");
		// Five seconds on the looper clock trigger the next poll, which finds ad2 and posts a
		// third notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Ui.waitFor(h, () -> posted().size() == 3);
		// One more poll finds nothing newer than ad2, so the count must stay 3 and ads_after must
		// now equal ad2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Thread.sleep(300);
		Ui.idle();
		assertEquals(3, posted().size());
		assertEquals(ad2, prefs().getInt("ads_after", 0));
	}

	@Test
	public void backgroundServicePostsNewAdsOnceAndStops() throws Exception {
		int ad = server.addAd("تبلیغ پس‌زمینه", "متن", "https://ad.example", "");
		// startCommand(0, 1) delivers one start with flags 0 and start id 1.
		org.robolectric.android.controller.ServiceController<AdsBgService> svc = Robolectric.buildService(AdsBgService.class).create().startCommand(0, 1);
		// The service stops itself once it is done; waitFor uses the activity only to list screen
		// texts if it times out.
		Ui.waitFor(start(), () -> shadowOf(svc.get()).isStoppedBySelf());
		assertEquals(ad, prefs().getInt("ads_after", 0));
		assertEquals(2, posted().size()); // its foreground notice and the ad
		// A second start finds ads_after already at ad, so no second ad notification is posted.
		svc.startCommand(0, 2);
		Thread.sleep(300);
		assertEquals(2, posted().size());
	}

	/**
	 * A page ad with every field filled in; callers change type, text or enabled to reach each
	 * branch.
	 */
	JSONObject ad(int id, String type) throws Exception {
		return new JSONObject().put("enabled", true).put("id", id).put("type", type).put("image", "http://127.0.0.1:9/ad.png")
			.put("video", "http://127.0.0.1:9/ad.mp4").put("text", "تخفیف ویژه").put("button", "خرید").put("link", "https://shop.example/x").put("sound", false);
	}

	EntryAdActivity entryAd(HomeActivity h) {
		return then(h, EntryAdActivity.class);
	}

	@Test
	public void entryAdShowsOnceButtonOpensLinkAndANewIdShowsAgain() throws Exception {
		server.setPageAd(ad(7, "text"));
		HomeActivity h = login("sara", "secret1");
		EntryAdActivity e = entryAd(h);
		assertTrue(Ui.shows(e, "تخفیف ویژه"));
		Ui.click(e, "خرید");
		assertEquals("https://shop.example/x", shadowOf(e).getNextStartedActivity().getDataString());
		assertTrue(e.isFinishing());
		// Acting on the ad through its button stores its id, 7, under page_ad_seen.
		assertEquals(7, prefs().getInt("page_ad_seen", 0));
		Ui.destroy(e);
		// Ui.destroy drives the finished activity through pause, stop and destroy, after which
		// showing must be false again.
		assertFalse(EntryAdHelper.showing);

		newProcess();
		HomeActivity seen = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Half a second of real time plus idle leaves room for the ad request; no started activity
		// then means id 7, already seen, is not shown again.
		Thread.sleep(500);
		Ui.idle();
		assertNull(shadowOf(seen).getNextStartedActivity());

		// A new id, 8, is shown even though 7 was seen.
		server.setPageAd(ad(8, "text"));
		newProcess();
		HomeActivity fresh = Robolectric.buildActivity(HomeActivity.class).setup().get();
		EntryAdActivity e2 = entryAd(fresh);
		Ui.clickIcon(e2, "ic_close", 0);
		assertTrue(e2.isFinishing());
		// Closing through the icon records the id under entry_ad_seen, a different key from the
		// one the button path wrote above.
		assertEquals(8, prefs().getInt("entry_ad_seen", 0));
	}

	@Test
	public void entryAdTypesImageVideoAndDisabled() throws Exception {
		server.setPageAd(ad(11, "image"));
		HomeActivity h = login("sara", "secret1");
		Intent it = then(h, EntryAdActivity.class).getIntent();
		// An image ad reaches EntryAdActivity with its type and image URL as intent extras.
		assertEquals("image", it.getStringExtra("type"));
		assertEquals("http://127.0.0.1:9/ad.png", it.getStringExtra("image"));

		// Built by hand rather than from HomeActivity, so the video branch runs without a server
		// round trip.
		Intent video = new Intent(RuntimeEnvironment.getApplication(), EntryAdActivity.class).putExtra("type", "video").putExtra("video", "http://127.0.0.1:9/ad.mp4").putExtra("ad_id", 12);
		org.robolectric.android.controller.ActivityController<EntryAdActivity> vc = Robolectric.buildActivity(EntryAdActivity.class, video).setup();
		EntryAdActivity v = vc.get();
		VideoView vv = null;
		for (View x : Ui.all(v)) if (x instanceof VideoView) vv = (VideoView) x;
		// Robolectric's VideoView never prepares media by itself, so the test fires the stored
		// OnPreparedListener with a bare MediaPlayer.
		shadowOf(vv).getOnPreparedListener().onPrepared(new MediaPlayer());
		// START is the state the shadow records after start(), so preparing begins playback.
		assertEquals(ShadowVideoView.START, shadowOf(vv).getCurrentVideoState());
		// Clicking the sound-off icon switches sound on, which the new player's volume of 1 below
		// confirms.
		Ui.clickIcon(v, "ic_sound_off", 0);
		// paused in the background, the view prepares a new player when it is shown again: it stays paused, with sound
		vc.pause();
		MediaPlayer next = new MediaPlayer();
		shadowOf(vv).getOnPreparedListener().onPrepared(next);
		assertEquals(ShadowVideoView.PAUSE, shadowOf(vv).getCurrentVideoState());
		// A left volume of 1 shows the sound setting was applied to the newly prepared player.
		assertEquals(1f, shadowOf(next).getLeftVolume(), 0f);

		// a text ad without text, and a disabled ad, show nothing
		for (JSONObject off : new JSONObject[]{ad(13, "text").put("text", ""), ad(14, "image").put("enabled", false)}) {
			server.setPageAd(off);
			newProcess();
			HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
			Thread.sleep(500);
			Ui.idle();
			// Neither the text ad without text nor the disabled ad starts any activity.
			assertNull(shadowOf(again).getNextStartedActivity());
		}
	}

	@Test
	public void uncaughtExceptionSchedulesCrashScreenWhichCopiesRetriesAndExits() throws Exception {
		System.clearProperty("na.crash.handler");
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] passedOn = new Throwable[1];
		// The recorder is in place before start(), and the assertion after the try checks that the
		// error reaches it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
		SecurityManager sm = System.getSecurityManager();
		try {
			start();
			Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
			// Allows everything except exit, so the handler's exit throws SecurityException
			// instead of stopping the test JVM.
			System.setSecurityManager(new SecurityManager() {
				@Override public void checkPermission(Permission p) {}
				@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
			});
			h.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} finally {
			// Restored in finally so later tests get normal exit handling and the original handler
			// even if the call above throws.
			System.setSecurityManager(sm);
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertNotNull(passedOn[0]); // the exit was refused here, so the handler handed the error on
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// The crash screen is scheduled as an AlarmManager PendingIntent; its saved intent names
		// CrashActivity and carries the error text in "error".
		Intent crash = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
		assertTrue(crash.getStringExtra("error").contains("IllegalStateException: boom"));

		CrashActivity c = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
		assertTrue(Ui.shows(c, "IllegalStateException: boom"));
		Ui.click(c, "کپی کد خطا");
		// The copy button puts the error text on the clipboard.
		assertTrue(((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString().contains("boom"));
		Ui.click(c, "تلاش مجدد");
		Intent restart = shadowOf(c).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// Retry starts MainActivity with FLAG_ACTIVITY_CLEAR_TASK, so no earlier activity is left
		// below it.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(c.isFinishing());
		// A second instance from the same intent checks the exit button.
		CrashActivity c2 = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
		Ui.click(c2, "خروج");
		assertTrue(c2.isFinishing());
	}
}
