/*
 * Checks the game screen's web page bridge and the privacy page. MainActivity loads the bundled
 * index page and exposes ColorChainNative, whose methods the tests call by reflection as the page
 * would. Logout and account deletion both send the player back to a new gate on a fresh task, and
 * only deletion clears the stored consent. Back presses are handed to the page's script, and its
 * answer decides whether the activity finishes.
 */
package io.github.soldavia.colorchain;

import static io.github.soldavia.colorchain.GateDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.taptap.sdk.login.TapTapLogin;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    @Test
    public void logoutKeepsConsentAndDeleteAccountClearsIt() throws Exception {
        signedIn("carol");
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView(game)).getLastLoadedUrl());
        assertEquals(true, js(game, "available"));
        assertEquals(true, js(game, "consented"));
        js(game, "logout");
        assertNull(TapTapLogin.getCurrentTapAccount());
        GateActivity gate = gateFrom(game);
        // With consent still stored, the new gate keeps its consent panel hidden and shows a
        // dialog straight away.
        assertEquals(View.GONE, gate.findViewById(R.id.gate_consent_panel).getVisibility());
        assertNotNull(dialog(gate));

        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        js(game, "deleteAccount");
        assertEquals(false, js(game, "consented"));
        assertEquals(View.VISIBLE, gateFrom(game).findViewById(R.id.gate_consent_panel).getVisibility());
    }

    @Test
    public void backAsksThePage() {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(webView(game));
        game.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.__onBack"));
        // evaluateJavascript hands back JSON text, so the page's answer arrives quoted. true keeps
        // the game open; false lets it finish.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        idle();
        assertFalse(game.isFinishing());
        game.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"false\"");
        idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void privacyPageShowsTheBundledPolicyAndBackCloses() throws Exception {
        GateActivity gate = start(false);
        click(gate, gate.getString(R.string.gate_consent_privacy));
        Intent next = shadowOf(gate).getNextStartedActivity();
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, next).setup().get();
        WebView web = webView(page);
        assertEquals("file:///android_asset/public/privacy.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getJavaScriptEnabled());
        // read() returns -1 at the end of a stream, so a result above zero shows the bundled
        // policy is present and not empty.
        assertTrue(page.getAssets().open("public/privacy.html").read() > 0);
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(View.VISIBLE, gate.findViewById(R.id.gate_consent_panel).getVisibility());
    }

    private static WebView webView(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Makes the call that the page makes on ColorChainNative, then lets the posted work run. */
    private static Object js(Activity a, String name) throws Exception {
        Object bridge = shadowOf(webView(a)).getJavascriptInterface("ColorChainNative");
        Method m = bridge.getClass().getMethod(name);
        // setAccessible lets the reflective call go through even when the bridge's class is not
        // public.
        m.setAccessible(true);
        Object result = m.invoke(bridge);
        // Bridge methods can post work to the main looper; idling runs that work before the caller
        // checks its effects.
        idle();
        return result;
    }

    /** The gate that the game screen opened, on a task of its own, with the game screen finished. */
    private static GateActivity gateFrom(Activity game) {
        Intent next = shadowOf(game).getNextStartedActivity();
        assertTrue(game.isFinishing());
        // The gate must start on a new task with the old task cleared, so going back from the gate
        // cannot reach the finished game screen.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        GateActivity gate = Robolectric.buildActivity(GateActivity.class, next).setup().get();
        idle();
        return gate;
    }
}
