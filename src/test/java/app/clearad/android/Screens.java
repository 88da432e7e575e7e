/*
 * Test helpers that start MainActivity from a launcher intent and then touch it only through what
 * is visible: a view is found by the exact text or content description a person would see, tapped,
 * and the screen read back as text. After every step that can post work to the main thread, idle
 * drains the main looper, so callers always see the settled screen. find and collect walk the same
 * view tree depth first and skip any subtree that is not shown.
 */
package app.clearad.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does and finds what a person sees on its screen. */
public final class Screens {
    private Screens() {}

    public static ActivityController<MainActivity> launch(int tab) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("tab", tab);
        // setup() takes the activity through create, start and resume until it is visible, so the
        // returned controller already holds a screen that can be searched.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return c;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view whose text or content description is exactly this, or null. */
    public static View view(MainActivity a, String label) {
        return find(a.getWindow().getDecorView(), label);
    }

    public static void tap(MainActivity a, String label) {
        View v = view(a, label);
        // The failure message lists every visible text, so it shows what was on screen instead of
        // the label.
        if (v == null) throw new AssertionError("Not on screen: " + label + "\n" + texts(a));
        v.performClick();
        idle();
    }

    /** Every text shown, one a line. */
    public static String texts(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static View find(View v, String label) {
        // isShown is false when this view or any of its ancestors is hidden, so nothing under a
        // hidden container can match.
        if (!v.isShown()) return null;
        if (label.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())
                || v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The first match in tree order wins, so when two visible views carry the same
                // label, the one under the earlier child is returned.
                View hit = find(((ViewGroup) v).getChildAt(i), label);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
