/*
 * Walks the gate through consent, SDK init, sign-in and the start of the compliance check. The
 * gate's status text and diagnostic lines serve as evidence of each step. The tests cover refusing
 * consent, agreeing and storing it, cancelling or failing sign-in and retrying, and an init
 * failure.
 */
package io.github.soldavia.colorchain;

import static io.github.soldavia.colorchain.GateDriver.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.login.TapTapLogin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GateFlowTest {
    @Test
    public void consentComesFirstDenyEndsAndAgreeIsStored() throws Exception {
        GateActivity gate = start(false);
        assertEquals(View.VISIBLE, gate.findViewById(R.id.gate_consent_panel).getVisibility());
        // With no stored consent, the gate stops at asking for it, before any init or login
        // dialog.
        assertEquals("boot\nconsent:ask", diag(gate));
        assertNull(dialog(gate));
        click(gate, gate.getString(R.string.gate_consent_deny));
        assertTrue(gate.isFinishing());

        gate = start(false);
        agree(gate);
        assertTrue(gate.getSharedPreferences("colorchain", Context.MODE_PRIVATE).getBoolean("cc_consent_v1", false));
        assertEquals(View.GONE, gate.findViewById(R.id.gate_consent_panel).getVisibility());
        // Agreeing is enough for init to finish and sign-in to begin.
        assertTrue(diag(gate), diag(gate).contains("init:start\ninit:ok\nlogin:start"));
    }

    @Test
    public void signedInAccountStartsTheCheck() throws Exception {
        GateActivity gate = start(false);
        agree(gate);
        signIn(gate, "alice");
        String openId = TapTapLogin.getCurrentTapAccount().getOpenId();
        assertTrue(diag(gate), diag(gate).contains("login:ok " + openId + "\ncompliance:start"));
        assertEquals(gate.getString(R.string.gate_status_compliance), status(gate));
    }

    @Test
    public void cancelAndFailureLeadBackToLogin() throws Exception {
        GateActivity gate = start(true);
        click(gate, "取消");
        assertEquals(gate.getString(R.string.gate_status_cancel), status(gate));
        gate.findViewById(R.id.gate_login_img).performClick();
        idle();
        // An empty account name gives the network status, whose screen offers the retry button.
        signIn(gate, "");
        assertEquals(gate.getString(R.string.gate_status_network), status(gate));
        click(gate, gate.getString(R.string.gate_btn_retry));
        // Retry replaces the gate with a new instance, which current() reports, and sign-in
        // continues on that instance.
        GateActivity again = current();
        assertNotSame(gate, again);
        signIn(again, "bob");
        assertTrue(diag(again), diag(again).endsWith("compliance:start"));
    }

    @Test
    public void initFailureShowsItsError() throws Exception {
        GateActivity gate = start(true);
        click(gate, "取消");
        // Init called with a blank client id while the gate is up still lands in the gate's status
        // and detail texts.
        TapTapSdk.init(gate, new TapTapSdkOptions(" ", "token", 0, "1"));
        idle();
        assertEquals(gate.getString(R.string.gate_status_param), status(gate));
        assertEquals(gate.getString(R.string.gate_detail_param),
                ((TextView) gate.findViewById(R.id.gate_detail)).getText().toString());
    }
}
