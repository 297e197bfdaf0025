/*
 * Replays a script of engine requests against the three UE routers. For each request it prints the
 * reply, callbacks, native compliance events, new TapSDK/OpenLog lines and the showing dialog's
 * contents, so a session reads as a transcript. Each request is followed by two seconds on the
 * main looper and by pending fragment transactions, which let asynchronous callbacks and dialogs
 * appear before printing. Lines starting with ui: fill in or tap a dialog view instead of calling
 * a router.
 */
package io.github.soldavia.colorchain;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.view.*;
import android.widget.*;
import com.taptap.sdk.compliance.internal.ue.TapComplianceUERouter;
import com.taptap.sdk.core.internal.ue.TapCoreUERouter;
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback;
import com.taptap.sdk.login.internal.ue.TapLoginUERouter;
import java.nio.file.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Plays the game engine's part: README "Engine example" (not a test). */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    /**
     * How many OpenLog entries have already been printed, so each request prints only the ones it
     * added.
     */
    private int logs;

    @Test
    public void run() throws Exception {
        EngineNative.load();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String line : Files.readAllLines(Path.of(System.getProperty("requests", "src/test/engine-requests.txt")))) {
            if ((line = line.trim()).isEmpty() || line.startsWith("#")) continue;
            p("> " + line);
            String router = line.split(" ")[0], request = line.substring(router.length()).trim();
            Activity a = activity;
            EngineBridgeCallback c = r -> p("  callback " + r);
            // A JSON line names its router under a router key. activity:false or callback:false
            // make the call with a null activity or callback, and non-string params are sent as
            // their JSON text.
            if (line.startsWith("{")) {
                JSONObject o = new JSONObject(line);
                router = String.valueOf(o.remove("router"));
                if (Boolean.FALSE.equals(o.remove("activity"))) a = null;
                if (Boolean.FALSE.equals(o.remove("callback"))) c = null;
                if (o.has("params") && !(o.get("params") instanceof String)) o.put("params", o.get("params").toString());
                request = o.toString();
            }
            if (line.startsWith("ui:")) ui(line.substring(3));
            else p("  reply " + switch (router) {
                case "core" -> TapCoreUERouter.route(a, request, c);
                case "login" -> TapLoginUERouter.route(a, request, c);
                case "compliance" -> TapComplianceUERouter.route(a, request, c);
                default -> "(no router " + router;
            });
            shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            activity.getFragmentManager().executePendingTransactions();
            for (String e : EngineNative.takeComplianceEvents().split("\n")) if (!e.isEmpty()) p("  native " + e);
            List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag("TapSDK/OpenLog");
            // subList reads the old count before the assignment stores the new size, so only
            // entries added since the last request are printed.
            l.subList(logs, logs = l.size()).forEach(i -> p("  log " + i.msg));
            for (View v : views()) p("  dialog| " + (v instanceof EditText e ? "field " + e.getHint() + " = \""
                    + text(v) + "\"" : v instanceof Button ? "[" + text(v) + "]" : text(v)));
        }
    }

    private static List<View> views() {
        List<View> out = new ArrayList<>();
        // out is replaced for each showing dialog, so only the views of the last showing dialog
        // are returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) add(d.getWindow().getDecorView(), out = new ArrayList<>());
        return out;
    }

    private static void add(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText || !text(v).isEmpty()) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) add(((ViewGroup) v).getChildAt(i), out);
    }

    private static void p(String s) { System.out.println(s); }

    private static String text(View v) { return v instanceof TextView t ? t.getText().toString() : ""; }

    /**
     * 'hint=text' types into the field with that hint. Any other step taps the first clickable
     * view whose text is exactly the step. If nothing matches, a note is printed.
     */
    private static void ui(String step) {
        int eq = step.indexOf('=');
        for (View v : views()) {
            if (eq > 0 && v instanceof EditText e && step.substring(0, eq).equals(String.valueOf(e.getHint()))) {
                e.setText(step.substring(eq + 1)); return; }
            if (eq < 0 && v.isClickable() && step.equals(text(v))) { v.performClick(); return; }
        }
        p("  (no " + step + ")");
    }
}
