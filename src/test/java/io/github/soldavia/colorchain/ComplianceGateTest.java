/*
 * Runs the compliance gate end to end under Robolectric. Each test signs a player in through
 * GateDriver, then works the SDK's real-name and reminder dialogs, payment checks and play timing.
 * It asserts on the gate's status text, its diagnostic lines and TimingModel. Every test begins
 * with start or signedIn, which first clear the static gate, compliance and sign-in state, so the
 * order the tests run in doesn't matter. Time moves only through idle and idleFor on the main
 * looper, which is how a one-hour limit is reached inside one test.
 */
package io.github.soldavia.colorchain;

import static io.github.soldavia.colorchain.GateDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import com.taptap.sdk.compliance.bean.CheckPaymentResult;
import com.taptap.sdk.compliance.internal.TapComplianceInternal;
import com.taptap.sdk.compliance.model.TimingModel;
import com.taptap.sdk.initializer.api.model.RegionType;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComplianceGateTest {
    private static final TapComplianceInternal SDK = TapComplianceInternal.INSTANCE;

    @Test
    public void adultVerifiesManuallyEntersGameAndPassesNextTime() throws Exception {
        GateActivity gate = signedIn("adult");
        assertTrue(dialogText(gate).contains("TapTap 授权|") && dialogText(gate).contains("手动实名认证|"));
        // born(30, 0) gives the date exactly 30 years before today, so the ID number is an adult's
        // on whatever day the test runs.
        verify(gate, "张三", idNumber(born(30, 0)));
        assertEquals(gate.getString(R.string.gate_status_ready), status(gate));
        assertTrue(checkPayment(gate).getAllowed());
        idleFor(1);
        assertEquals(MainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        gate = signedIn("adult");
        // A fresh gate signed in under the same name reaches code 500 without the real-name step
        // being repeated, and play timing starts.
        assertTrue(diag(gate).endsWith("code:500") && TimingModel.INSTANCE.isTiming());
        new Instrumentation().callActivityOnPause(gate);
        assertFalse(TimingModel.INSTANCE.isTiming());
    }

    @Test
    public void minorIsRemindedPlaysUntilTimeRunsOutThenIsBlocked() throws Exception {
        GateActivity gate = signedIn("minor");
        verify(gate, "李四", idNumber(born(12, 0)));
        assertTrue(dialogText(gate), dialogText(gate).contains("60 分钟"));
        assertEquals(gate.getString(R.string.gate_status_compliance), status(gate));
        click(gate, "进入游戏");
        assertTrue(diag(gate).endsWith("code:500"));
        CheckPaymentResult pay = checkPayment(gate);
        assertFalse(pay.getAllowed());
        assertEquals(pay.getText().getDecline(), ShadowToast.getTextOfLatestToast());
        assertTrue(TimingModel.INSTANCE.isTiming());
        // 3601 seconds is one second past the 60 minutes the reminder named. After it, timing has
        // stopped and the dialog shows the exit label.
        idleFor(3601);
        assertFalse(TimingModel.INSTANCE.isTiming());
        assertTrue(dialogText(gate), dialogText(gate).contains("退出游戏"));
        gate = signedIn("minor");
        assertEquals(gate.getString(R.string.gate_status_blocked), status(gate));
        click(gate, gate.getString(R.string.gate_btn_refresh));
        signIn(gate, "minor");
        assertTrue(diag(gate), diag(gate).endsWith("compliance:start\ncode:1030"));
    }

    @Test
    public void overseasRegionBypassesAndNoAgeInfoFails() throws Exception {
        GateActivity gate = start(true);
        SDK.setRegionType(RegionType.INTL);
        signIn(gate, "overseas");
        assertTrue(diag(gate).endsWith("code:1100"));
        click(gate, gate.getString(R.string.gate_btn_switch));
        SDK.setRegionType(RegionType.CN);
        SDK.setWithUserAgeInfo(false);
        gate.findViewById(R.id.gate_login_img).performClick();
        idle();
        signIn(gate, "overseas");
        assertTrue(diag(gate).endsWith("code:1200"));
    }

    @Test
    public void blankClientIdFails() throws Exception {
        GateActivity gate = start(true);
        SDK.setClientId("");
        signIn(gate, "someone");
        assertTrue(diag(gate).endsWith("code:1200"));
        assertNull(dialog(gate));
    }

    @Test
    public void realNameDialogRefusesBadEntriesAndStaysOpen() throws Exception {
        GateActivity gate = signedIn("careless");
        String good = idNumber(born(30, 0));
        // Each row holds a name and an ID number: an empty name; a valid number whose last
        // character is swapped between '0' and '1', so the check digit no longer fits; a number
        // with a February 30 birth date; and a birth date of tomorrow, from born(0, -1).
        String[][] bad = {{"", good}, {"王五", good.substring(0, 17) + (good.endsWith("0") ? "1" : "0")},
                {"王五", idNumber("19900230")}, {"王五", idNumber(born(0, -1))}};
        click(gate, "手动实名认证");
        for (String[] entry : bad) {
            type(gate, "姓名", entry[0]);
            type(gate, "身份证号", entry[1]);
            click(gate, "提交");
            assertTrue(entry[1], dialogText(gate).contains("提交"));
        }
        assertEquals("", SDK.getCurrentAccessToken());
    }

    /**
     * Runs a 600 payment check and drains the main looper so the callback has run. The one-element
     * array carries the result out of the anonymous callback, and out[0] stays null if neither
     * callback fires.
     */
    private static CheckPaymentResult checkPayment(Activity a) {
        CheckPaymentResult[] out = new CheckPaymentResult[1];
        SDK.checkPayment(a, 600, new TapTapCallback<CheckPaymentResult>() {
            @Override public void onSuccess(CheckPaymentResult result) { out[0] = result; }
            @Override public void onFail(TapTapException e) { throw new AssertionError(e); }
        });
        idle();
        return out[0];
    }
}
