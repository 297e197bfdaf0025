package io.github.soldavia.colorchain;

import static io.github.soldavia.colorchain.GateDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.util.Log;
import com.taptap.sdk.compliance.internal.TapComplianceInternal;
import com.taptap.sdk.compliance.internal.ue.TapComplianceUERouter;
import com.taptap.sdk.core.internal.ue.TapCoreUERouter;
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback;
import com.taptap.sdk.login.internal.ue.TapLoginUERouter;
import java.lang.reflect.Field;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

/** The engine routers through their bridges; the one class that loads the engine's native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EngineRoutersTest {
    private static final String OK = "{\"success\":true}", ASYNC = "{\"success\":true,\"async\":true}";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> results = new ArrayList<>();
    private final EngineBridgeCallback callback = results::add;

    @Before
    public void setUp() throws Exception {
        EngineNative.load();
        EngineNative.takeComplianceEvents();
        Field running = TapComplianceInternal.class.getDeclaredField("isRunning");
        running.setAccessible(true);
        running.set(null, false);
    }

    private static String request(String method, String params) throws Exception {
        return new JSONObject().put("method", method).put("params", params).toString();
    }

    private String core(String method, String params) throws Exception {
        return TapCoreUERouter.route(activity, request(method, params), callback);
    }

    private String config(String clientId) throws Exception {
        return new JSONObject().put("clientId", clientId).put("clientToken", "engine-token-01").toString();
    }

    private void init() throws Exception { assertEquals(OK, core("init", config("engine-client-01"))); }

    @Test
    public void coreInitsAndLogsEventsWithCommonProperties() throws Exception {
        assertEquals("{\"success\":false,\"code\":1000,\"message\":\"ClientId is too short\"}", core("init", config("short")));
        assertEquals(ASYNC, core("addInitCallback", null));
        init();
        idle();
        assertEquals(List.of(OK), results);
        assertEquals("{\"success\":true,\"data\":\"true\"}", core("isInitialized", null));
        assertEquals(OK, core("addCommonProperty", "{\"key\":\"level\",\"value\":\"3\"}"));
        assertEquals(OK, core("logEvent", "{\"eventName\":\"level_up\",\"properties\":\"{\\\"score\\\":7}\"}"));
        String event = ShadowLog.getLogsForTag("TapSDK/OpenLog").stream().map(l -> l.msg).filter(m -> m.startsWith("event level_up"))
                .findFirst().orElse("");
        assertTrue(event, event.contains("\"level\":\"3\",\"score\":7}"));
    }

    @Test
    public void loginReachesTheEngineCallback() throws Exception {
        init();
        assertEquals(ASYNC, TapLoginUERouter.route(activity, request("loginWithScopes", "[\"public_profile\"]"), callback));
        signIn(activity, "engine-player");
        JSONObject account = new JSONObject(results.get(0)).getJSONObject("data");
        assertEquals("engine-player", account.getString("name"));
        String current = TapLoginUERouter.route(null, request("getCurrentAccount", null), null);
        assertEquals(account.toString(), new JSONObject(current).getJSONObject("data").toString());
        assertEquals(OK, TapLoginUERouter.route(null, request("logout", null), null));
        assertFalse(TapLoginUERouter.route(null, request("getCurrentAccount", null), null).contains("true"));
    }

    private String compliance(String method, String params) throws Exception {
        return TapComplianceUERouter.route(activity, request(method, params), callback);
    }

    @Test
    public void complianceResultsReachTheNativeSide() throws Exception {
        init();
        assertEquals(OK, compliance("registerComplianceCallback", null));
        assertEquals(OK, compliance("startup", "{\"userIdentifier\":\"engine-adult\"}"));
        verify(activity, "张三", idNumber(born(30, 0)));
        idleFor(2);
        assertEquals("500 null\n", EngineNative.takeComplianceEvents());
        assertEquals(ASYNC, compliance("checkPaymentLimit", "600"));
        idle();
        assertEquals(List.of("{\"success\":true,\"data\":{\"allowed\":true}}"), results);
        assertEquals("{\"success\":true,\"data\":18}", compliance("getAgeRange", null));
        assertEquals(OK, compliance("unregisterComplianceCallback", null));
        assertEquals(OK, compliance("exit", null));
    }

    @Test
    public void routersRefuseBadRequests() throws Exception {
        String[][] cases = {
                {"core", "{\"method\":\"nope\"}", "Unknown method: nope"},
                {"login", "{\"method\":\"Logout\"}", "Unknown method: Logout"},
                {"compliance", "{\"method\":\"nope\"}", "Unknown method: nope"},
                {"core", "{\"method\":\"logEvent\"}", "Params is required for logEvent method"},
                {"login", "{\"method\":\"loginWithScopes\",\"params\":\"\"}", "Params is required for loginWithScopes method"},
                {"compliance", "{\"method\":\"startup\"}", "Params is required for startup"},
                {"core", "{\"method\":\"init\",\"params\":\"{}\"}", "Activity is required for init method"},
                {"compliance", "{\"method\":\"startup\",\"params\":\"a\"}", "Activity is required for startup"},
                {"core", "{\"method\":\"addInitCallback\"}", "Callback is required for async method: addInitCallback"},
                {"compliance", "{\"method\":\"submitPayment\",\"params\":\"6\"}", "Callback is required for async method: submitPayment"},
                {"core", "{\"method\":", "Failed to parse route request"},
                {"login", "[1]", "Failed to parse route request"},
                {"compliance", "{\"method\":", "Route error: Unexpected JSON token at offset 10: Expected beginning of the string, but had EOF instead at path: $"},
                {"core", "{\"method\":\"logEvent\",\"params\":\"{oops\"}", "Route error: "},
                {"core", "{\"method\":\"updateLanguage\",\"params\":\"en\"}", "Invalid language code: en"},
        };
        for (String[] c : cases) {
            String reply = c[0].equals("core") ? TapCoreUERouter.route(null, c[1], null)
                    : c[0].equals("login") ? TapLoginUERouter.route(null, c[1], null) : TapComplianceUERouter.route(null, c[1], null);
            JSONObject o = new JSONObject(reply);
            assertFalse(reply, o.getBoolean("success"));
            assertTrue(reply, o.getString("message").startsWith(c[2]));
        }
    }
}
