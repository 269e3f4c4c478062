/*
 * Checks MainActivity's routing: with no stored token it finishes and opens the login screen, and
 * once preferences hold a token it starts HomeActivity instead.
 */
package ir.quavenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startOpensLoginWithoutTokenAndHomeWithOne() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(m.isFinishing());
		LoginActivity login = Ui.next(m, LoginActivity.class);
		assertTrue(Ui.shows(login, "خوش آمدید"));

		// commit() writes synchronously, so the token is stored before the second MainActivity
		// reads it.
		AppTest.prefs().edit().putString("token", "t1").commit();
		MainActivity m2 = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(), shadowOf(m2).getNextStartedActivity().getComponent().getClassName());
	}
}
