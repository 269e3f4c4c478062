package ir.quavenex.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: finds views by their text, hint or icon across the activity and its dialogs, and waits for answers. */
final class Ui {
	private Ui() {}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static List<View> roots(Activity a) {
		List<View> r = new ArrayList<>();
		List<Dialog> ds = ShadowDialog.getShownDialogs();
		for (int i = ds.size() - 1; i >= 0; i--) if (ds.get(i).isShowing() && owner(ds.get(i)) == a) r.add(ds.get(i).getWindow().getDecorView());
		r.add(a.getWindow().getDecorView());
		return r;
	}

	static android.content.Context owner(Dialog d) {
		android.content.Context c = d.getContext();
		while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
		return c;
	}

	static void collect(View v, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	static List<View> all(Activity a) {
		List<View> out = new ArrayList<>();
		for (View r : roots(a)) collect(r, out);
		return out;
	}

	/** The topmost view whose text equals or contains s (equal wins), or null. */
	static TextView find(Activity a, String s) {
		TextView part = null;
		for (View v : all(a)) {
			if (!(v instanceof TextView) || v instanceof EditText) continue;
			String t = ((TextView) v).getText().toString();
			if (t.equals(s)) return (TextView) v;
			if (part == null && t.contains(s)) part = (TextView) v;
		}
		return part;
	}

	static boolean shows(Activity a, String s) { return find(a, s) != null; }

	static boolean showsExactly(Activity a, String s) { TextView t = find(a, s); return t != null && t.getText().toString().equals(s); }

	static TextView waitText(Activity a, String s) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			TextView t = find(a, s);
			if (t != null) return t;
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		throw new AssertionError("not shown: " + s + "\n" + texts(a));
	}

	static void waitFor(Activity a, java.util.function.BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (cond.getAsBoolean()) return;
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		throw new AssertionError("timed out\n" + texts(a));
	}

	static String texts(Activity a) {
		StringBuilder sb = new StringBuilder();
		for (View v : all(a)) if (v instanceof TextView) sb.append('[').append(((TextView) v).getText()).append("] ");
		return sb.toString();
	}

	static void click(Activity a, String s) {
		View v = waitText(a, s);
		for (View c : all(a)) if (c instanceof TextView && c.isClickable() && ((TextView) c).getText().toString().equals(s)) { v = c; break; }
		while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
		assertNotNull("not clickable: " + s, v);
		v.performClick();
		idle();
	}

	/** The view that shows the named drawable; the nth one, counting from 0. */
	static ImageView icon(Activity a, String drawable, int nth) {
		int id = a.getResources().getIdentifier(drawable, "drawable", a.getPackageName());
		int n = 0;
		for (View v : all(a)) if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == id && n++ == nth) return (ImageView) v;
		throw new AssertionError("no icon " + drawable);
	}

	/** The unread badge beside an icon button (its sibling in the same frame). */
	static TextView badge(Activity a, String drawable) {
		return (TextView) ((ViewGroup) icon(a, drawable, 0).getParent().getParent()).getChildAt(1);
	}

	/** Clicks the button (or image) that shows the named drawable; the nth one, counting from 0. */
	static void clickIcon(Activity a, String drawable, int nth) {
		View c = icon(a, drawable, nth);
		while (c != null && !c.isClickable()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
		assertNotNull("icon not clickable: " + drawable, c);
		c.performClick();
		idle();
	}

	static EditText field(Activity a, String hint) {
		for (View v : all(a)) if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
		throw new AssertionError("no field " + hint + "\n" + texts(a));
	}

	static void type(Activity a, String hint, String value) { field(a, hint).setText(value); idle(); }

	/** Builds the activity that a started next, as the system would. */
	static <T extends Activity> T next(Activity a, Class<T> c) {
		Intent it = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", it);
		org.junit.Assert.assertEquals(c.getName(), it.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<T> ctl = Robolectric.buildActivity(c, it).setup();
		CONTROLLERS.put(ctl.get(), ctl);
		idle();
		return ctl.get();
	}

	static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> CONTROLLERS = new java.util.HashMap<>();

	/** The system ends an activity that finished (onPause, onStop, onDestroy). */
	static void destroy(Activity a) { org.junit.Assert.assertTrue(a.isFinishing()); CONTROLLERS.get(a).pause().stop().destroy(); idle(); }

	/** The system brings a back to the front (its onPause, onResume), as when the screen above it finishes. */
	static void resume(Activity a) { CONTROLLERS.get(a).pause().resume(); idle(); }
}
