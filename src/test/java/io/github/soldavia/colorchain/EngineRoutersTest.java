/*
 * Calls the core, login and compliance UE routers with JSON requests, as the game engine would. It
 * checks their synchronous replies, the results sent to the engine callback, and the compliance
 * events delivered to the native library. Each test starts with the native library loaded, its
 * event queue drained, and gate and sign-in state reset, so events and callbacks from earlier
 * tests don't show up. Asynchronous methods reply ASYNC at once and deliver their result into
 * results once the main looper is idled.
 */
package io.github.soldavia.colorchain;

import static io.github.soldavia.colorchain.GateDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import com.taptap.sdk.compliance.internal.ue.TapComplianceUERouter;
import com.taptap.sdk.core.internal.ue.TapCoreUERouter;
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback;
import com.taptap.sdk.login.internal.ue.TapLoginUERouter;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

/** The engine routers and their bridges; the one test class that loads the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EngineRoutersTest {
    private static final String OK = "{\"success\":true}", ASYNC = "{\"success\":true,\"async\":true}";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        EngineNative.load();
        EngineNative.takeComplianceEvents();
        reset();
    }

    /**
     * Any router name other than core or login goes to the compliance router.
     */
    private static String route(String router, Activity a, String request, EngineBridgeCallback c) {
        return router.equals("core") ? TapCoreUERouter.route(a, request, c)
                : router.equals("login") ? TapLoginUERouter.route(a, request, c) : TapComplianceUERouter.route(a, request, c);
    }

    private String call(String router, String method, String params) throws Exception {
        // Params travel as a JSON string inside the request. With null params org.json leaves the
        // key out, so the request carries only a method.
        return route(router, activity, new JSONObject().put("method", method).put("params", params).toString(), results::add);
    }

    private String init(String clientId) throws Exception {
        return call("core", "init", "{\"clientId\":\"" + clientId + "\",\"clientToken\":\"engine-token-01\"}");
    }

    @Test
    public void coreInitsAndLogsEventsWithCommonProperties() throws Exception {
        // A client id this short is refused synchronously with code 1000. The init callback
        // registered next receives exactly one result, from the successful init that follows.
        assertEquals("{\"success\":false,\"code\":1000,\"message\":\"ClientId is too short\"}", init("short"));
        assertEquals(ASYNC, call("core", "addInitCallback", null));
        assertEquals(OK, init("engine-client-01"));
        idle();
        assertEquals(List.of(OK), results);
        assertEquals(OK, call("core", "addCommonProperty", "{\"key\":\"level\",\"value\":\"3\"}"));
        assertEquals(OK, call("core", "logEvent", "{\"eventName\":\"level_up\",\"properties\":\"{\\\"score\\\":7}\"}"));
        // The logged event carries the common property level merged with the event's own score.
        assertTrue(ShadowLog.getLogsForTag("TapSDK/OpenLog").stream().anyMatch(l -> l.msg.matches("event level_up .*\"level\":\"3\",\"score\":7}")));
    }

    @Test
    public void loginReachesTheEngineCallback() throws Exception {
        init("engine-client-01");
        assertEquals(ASYNC, call("login", "loginWithScopes", "[\"public_profile\"]"));
        signIn(activity, "engine-player");
        assertTrue(results.get(0).contains("\"name\":\"engine-player\""));
        assertEquals(results.get(0), call("login", "getCurrentAccount", null));
        assertEquals(OK, call("login", "logout", null));
        assertEquals("{\"success\":false,\"message\":\"No TapTap account is logged in\"}", call("login", "getCurrentAccount", null));
    }

    @Test
    public void complianceResultsReachTheNativeSide() throws Exception {
        init("engine-client-01");
        assertEquals(OK, call("compliance", "registerComplianceCallback", null));
        assertEquals(OK, call("compliance", "startup", "{\"userIdentifier\":\"engine-adult\"}"));
        idle();
        verify(activity, "张三", idNumber(born(30, 0)));
        idleFor(2);
        // One event line reached the native side: code 500, with null as its extra JSON.
        assertEquals("500 null\n", EngineNative.takeComplianceEvents());
        assertEquals(ASYNC, call("compliance", "checkPaymentLimit", "600"));
        idle();
        assertEquals(List.of("{\"success\":true,\"data\":{\"allowed\":true}}"), results);
        assertEquals("{\"success\":true,\"data\":18}", call("compliance", "getAgeRange", null));
    }

    @Test
    public void routersRefuseBadRequests() throws Exception {
        String[] cases = { // router|request|message start
                "core|{'method':'nope'}|Unknown method: nope", "login|{'method':'Logout'}|Unknown method",
                "compliance|{'method':'nope'}|Unknown method", "core|{'method':'logEvent'}|Params is required",
                "login|{'method':'loginWithScopes','params':''}|Params is required", "compliance|{'method':'startup'}|Params",
                "core|{'method':'init','params':'{}'}|Activity is required", "compliance|{'method':'startup','params':'a'}|Activity",
                "core|{'method':'addInitCallback'}|Callback is required", "compliance|{'method':'submitPayment','params':'6'}|Callback",
                "core|{'method':|Failed to parse", "compliance|{'method':|Route error: ",
                "core|{'method':'logEvent','params':'{oops'}|Route error: ",
                "compliance|{'method':'no\\n\\\\'}|Unknown method: no\n\\"};
        for (String c : cases) {
            // Single quotes become double quotes before the row is split at '|', so the rows need
            // no escapes.
            String[] p = c.replace('\'', '"').split("\\|");
            // The activity is null only where the expected refusal is about a missing activity.
            // The callback is always null.
            String reply = route(p[0], p[2].startsWith("Activity") ? null : activity, p[1], null);
            // After JSON parsing, the last row's method holds a real newline and a backslash. The
            // message must start with them, yet the reply text must escape them, so it contains no
            // raw newline.
            assertTrue(reply, new JSONObject(reply).getString("message").startsWith(p[2]) && reply.contains("\"success\":false") && !reply.contains("\n"));
        }
    }
}
