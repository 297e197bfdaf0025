/*
 * Runs the app as a user would, keeping a stack of activity controllers that mirrors the task's
 * back stack. Each started intent is built and pushed; each finished activity is popped and
 * destroyed, and the one below is resumed. After launch and after every step from the taps
 * property, settle lets time pass and follows starts and finishes until nothing moves. It then
 * prints new TapSDK log lines, the top activity's visible views and those of the showing dialog.
 * Steps are matched against the dialog first and the activity second.
 */
package io.github.soldavia.colorchain;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/**
 * Starts the app's launcher activity under Robolectric and prints each screen and TapSDK log lines
 * (not a test: surefire's default includes skip this name). Run:
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dtaps='step|step|...'
 * Steps, separated by '|':
 *   LABEL or ID_NAME  tap the view with that text, description or id name (a showing dialog first)
 *   field=text        type text into the EditText with that id name or hint
 *   back              the back key (the showing dialog's, else the activity's)
 *   js:NAME           call ColorChainNative.NAME() as the web page does; prints the result
 *   jsback:VALUE      answer the page's last evaluateJavascript (window.__onBack) with VALUE
 *   wait:N            let N seconds pass
 * After each step two seconds pass on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The top entry is the visible activity. Controllers stay here until their activity finishes,
     * so lifecycle calls can be driven in order.
     */
    private final Deque<ActivityController<?>> stack = new ArrayDeque<>();
    /**
     * How many log entries have already been printed, so each settle prints only new ones.
     */
    private int logs;

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        stack.push(build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup());
        settle("start");
        // An empty taps property yields one blank step, which is skipped. Once the last activity
        // has ended, the remaining steps are skipped too.
        for (String step : System.getProperty("taps", "").split("\\|")) {
            if (step.isBlank() || stack.isEmpty()) continue;
            System.out.println("> " + step.trim());
            run(step.trim());
            settle(step.trim());
        }
    }

    private Activity top() { return stack.peek().get(); }

    private static ActivityController<?> build(Intent i) throws Exception {
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
    }

    private void settle(String step) throws Exception {
        // Loops because a started or resumed activity can itself start or finish another once the
        // looper runs.
        for (boolean moved = true; moved && !stack.isEmpty(); ) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            ActivityController<?> c = stack.peek();
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            moved = next != null || c.get().isFinishing();
            if (next != null) {
                // With CLEAR_TASK every activity on the stack is finished. The cleanup pass below
                // removes and destroys them after the new one has been pushed.
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) stack.forEach(o -> o.get().finish());
                ActivityController<?> n = build(next);
                // The order is: pause the old activity, create and resume the new one, then stop
                // the old one, as Android does on an ordinary start.
                c.pause();
                stack.push(n.setup());
                c.stop();
            } else if (moved) {
                stack.pop().pause().stop().destroy();
                // The activity beneath returns through restart and resume, as it would when the
                // one above it ends.
                if (!stack.isEmpty()) stack.peek().restart().resume();
            }
            // This also catches activities that finished while not on top, such as those cleared
            // above. Iterating over a copy lets the stack be changed inside the loop.
            for (ActivityController<?> o : new ArrayList<>(stack)) if (o.get().isFinishing()) { stack.remove(o); o.destroy(); }
        }
        List<ShadowLog.LogItem> all = ShadowLog.getLogs();
        for (ShadowLog.LogItem l : all.subList(logs, logs = all.size()))
            if (l.tag.startsWith("TapSDK")) System.out.println("  log " + l.tag + ": " + l.msg);
        if (stack.isEmpty()) { System.out.println("[app ended]"); return; }
        System.out.println("== " + top().getClass().getSimpleName() + " (after " + step + ")");
        print(views(top().getWindow()), "  ");
        Dialog d = dialog();
        if (d != null) print(views(d.getWindow()), "  dialog| ");
    }

    private Dialog dialog() {
        top().getFragmentManager().executePendingTransactions();
        // Returns the last dialog still showing, since the newest dialog is the one on top.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).reduce((a, b) -> b).orElse(null);
    }

    private static List<View> views(Window w) { return views(w.getDecorView(), new ArrayList<>()); }

    private static List<View> views(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        out.add(v);
        // A WebView's children are not listed; the WebView is printed as its loaded URL instead.
        for (int i = 0; v instanceof ViewGroup && !(v instanceof WebView) && i < ((ViewGroup) v).getChildCount(); i++)
            views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static String name(View v) {
        // Views without an id print no name, and an id the resources cannot name also gives an
        // empty string.
        try { return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return ""; }
    }

    private static String text(View v) {
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    private static void print(List<View> views, String in) {
        for (View v : views) {
            String s = v instanceof EditText ? "field " + (name(v).isEmpty() ? ((EditText) v).getHint() : name(v)) + " = \"" + text(v) + "\""
                    : v instanceof Button ? "[" + text(v) + "]"
                    : v instanceof TextView ? text(v)
                    : v instanceof ImageView && (v.isClickable() || v.getContentDescription() != null)
                        ? "<" + (v.getContentDescription() != null ? v.getContentDescription() : name(v)) + ">"
                    : v instanceof WebView ? "web " + shadowOf((WebView) v).getLastLoadedUrl() : "";
            // Multi-line texts repeat the prefix on every line, so every line of a dialog keeps
            // its marker.
            if (!s.isEmpty()) System.out.println(in + s.replace("\n", "\n" + in));
        }
    }

    private View find(String key, boolean field) {
        Dialog d = dialog();
        List<View> all = d == null ? new ArrayList<>() : views(d.getWindow());
        // Dialog views are listed first and the activity's views are appended to the same list, so
        // a dialog view wins over an activity view with the same key.
        for (View v : views(top().getWindow().getDecorView(), all))
            if ((field ? v instanceof EditText : v.isClickable()) && (key.equals(name(v)) || key.equals(text(v))
                    || key.equals("" + v.getContentDescription())
                    || v instanceof TextView && key.equals("" + ((TextView) v).getHint()))) return v;
        return null;
    }

    private void run(String step) throws Exception {
        int eq = step.indexOf('=');
        // A step with '=' after its first character is typed only when a field matches. Otherwise
        // it falls through and is tried as a tap label.
        View field = eq > 0 ? find(step.substring(0, eq), true) : null;
        WebView web = (WebView) views(top().getWindow()).stream()
                .filter(v -> v instanceof WebView).findFirst().orElse(null);
        if (field != null) ((EditText) field).setText(step.substring(eq + 1));
        else if (step.equals("back")) { if (dialog() != null) dialog().onBackPressed(); else top().onBackPressed(); }
        else if (step.startsWith("wait:")) shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(step.substring(5))));
        else if (step.startsWith("jsback:")) shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(step.substring(7));
        else if (step.startsWith("js:")) {
            Object bridge = shadowOf(web).getJavascriptInterface("ColorChainNative");
            java.lang.reflect.Method m = bridge.getClass().getMethod(step.substring(3));
            m.setAccessible(true);
            System.out.println("  js " + step.substring(3) + " -> " + m.invoke(bridge));
        } else {
            View v = find(step, false);
            if (v != null) v.performClick(); else System.out.println("  (nothing to tap named " + step + ")");
        }
    }
}
