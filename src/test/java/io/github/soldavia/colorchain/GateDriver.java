/*
 * Drives the gate and the SDK's dialogs the way a player would: it finds visible buttons and
 * fields by their label or hint and idles the main looper after each click. Before building a
 * gate, start and signedIn use reflection to reset static state that outlives a test, so each test
 * begins from the same point. Lookups search the last showing dialog first, where the login,
 * real-name and reminder screens appear, then fall back to the activity's own views. idNumber and
 * born build ID numbers relative to today.
 */
package io.github.soldavia.colorchain;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.internal.TapComplianceInternal;
import com.taptap.sdk.login.TapTapLogin;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives GateActivity under Robolectric: consent, login dialog, SDK dialogs, gate texts. */
final class GateDriver {
    private GateDriver() {}

    /** Clears what a previous test left in static state, then starts a gate (consent stored or not). */
    static GateActivity start(boolean consent) throws Exception {
        reset();
        // commit writes the consent flag synchronously, so the gate built on the next line already
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("colorchain", Context.MODE_PRIVATE)
                .edit().putBoolean("cc_consent_v1", consent).commit();
        GateActivity gate = Robolectric.buildActivity(GateActivity.class).setup().get();
        idle();
        return gate;
    }

    /** Clears the static state of gates, the compliance check and the sign-in that a previous test left. */
    static void reset() throws Exception {
        set(GateActivity.class, "current", null);
        // Static fields keep their values from one test to the next in the same JVM, so they are
        // set back to null and false here.
        for (String f : new String[]{"sdkReady", "initInFlight", "initBroken", "complianceRegistered"}) set(GateActivity.class, f, false);
        set(TapComplianceInternal.class, "isRunning", false);
        ((List<?>) get(TapComplianceInternal.class, "complianceCallbacks")).clear();
        TapTapLogin.logout();
        TapTapCompliance.exit();
    }

    /** A started gate with consent, signed in as [name]: the compliance check has run as far as it goes alone. */
    static GateActivity signedIn(String name) throws Exception {
        GateActivity gate = start(true);
        signIn(gate, name);
        return gate;
    }

    /** The gate that the SDK's init callback reports to (a recreated gate is a new one). */
    static GateActivity current() throws Exception { return (GateActivity) get(GateActivity.class, "current"); }

    static void agree(Activity a) { click(a, a.getString(R.string.gate_consent_agree)); }

    static void signIn(Activity a, String name) {
        type(a, "TapTap 账号名", name);
        click(a, "登录");
    }

    /** A verified manual real-name entry from the authorization dialog. */
    static void verify(Activity a, String name, String idNumber) {
        click(a, "手动实名认证");
        type(a, "姓名", name);
        type(a, "身份证号", idNumber);
        click(a, "提交");
    }

    static void idle() { shadowOf(getMainLooper()).idle(); }

    static void idleFor(long seconds) { shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /** The last dialog still showing, or null. */
    static Dialog dialog(Activity a) {
        // Dialogs shown through fragments appear only once pending transactions run, so those run
        // first. The shown dialogs are then scanned from newest to oldest.
        a.getFragmentManager().executePendingTransactions();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    static String dialogText(Activity a) {
        return text(dialog(a).getWindow().getDecorView(), new StringBuilder()).toString();
    }

    /**
     * Needs a showing dialog with a visible EditText whose hint or text equals hint; otherwise
     * setText is called on null and throws a NullPointerException.
     */
    static void type(Activity a, String hint, String text) {
        ((EditText) find(dialog(a).getWindow().getDecorView(), hint, EditText.class)).setText(text);
    }

    /** Clicks the button labelled [label]: the showing dialog's first, else the activity's. */
    static void click(Activity a, String label) {
        Dialog d = dialog(a);
        View b = d == null ? null : find(d.getWindow().getDecorView(), label, Button.class);
        if (b == null) b = find(a.getWindow().getDecorView(), label, Button.class);
        // The failure names the label and lists the dialog's texts, or says activity when no
        // dialog is showing.
        if (b == null) throw new AssertionError("no button " + label + " in " + (d == null ? "activity" : dialogText(a)));
        b.performClick();
        idle();
    }

    static String status(Activity a) { return ((TextView) a.findViewById(R.id.gate_status)).getText().toString(); }

    /** The gate's last diagnostic lines (e.g. "compliance:start", "code:500"), one a line. */
    static String diag(Activity a) { return ((TextView) a.findViewById(R.id.gate_diag)).getText().toString(); }

    /** An 18-digit resident ID number born on [birth] (yyyyMMdd), with its ISO 7064 MOD 11-2 check digit. */
    static String idNumber(String birth) {
        String s = "110101" + birth + "123";
        int sum = 0;
        // The 17 digits are a fixed prefix, the birth date and a fixed suffix. Digit i is weighted
        // by 2^(17-i) mod 11, so the first weight is 2^17 mod 11 = 7 and the last is 2. The sum
        // mod 11 picks the check character, with 0 giving '1' and 2 giving 'X'.
        for (int i = 0; i < 17; i++) sum += (s.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        return s + "10X98765432".charAt(sum % 11);
    }

    /** The birth date (yyyyMMdd) of someone [years] old today, [days] earlier (negative: a date to come). */
    static String born(int years, int days) { return LocalDate.now().minusYears(years).minusDays(days).toString().replace("-", ""); }

    private static View find(View v, String key, Class<?> type) {
        // An invisible view hides its whole subtree. The first visible match in depth-first order
        // wins, compared against the view's text or its hint.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v) && (key.equals(((TextView) v).getText().toString())
                || key.equals(String.valueOf(((TextView) v).getHint())))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), key, type);
            if (found != null) return found;
        }
        return null;
    }

    private static StringBuilder text(View v, StringBuilder out) {
        // Every visible TextView, buttons and fields included, adds its text followed by '|'.
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Reads a static field by name through reflection, which reaches private fields too; set below
     * writes one the same way.
     */
    private static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
