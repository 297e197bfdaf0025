/*
 * Hosts the Capacitor web app and adds a JavaScript object named ColorChainNative so the page can
 * read a stored consent flag, log out, or clear local preferences. Logout and account deletion
 * both switch to the UI thread, end the TapTap login and compliance sessions, then start
 * GateActivity as a fresh task and finish this activity. The back key is first offered to the
 * page's window.__onBack, and the default back action runs only when that does not report true.
 */
package io.github.soldavia.colorchain;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.getcapacitor.BridgeActivity;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapLogin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 把原生能力暴露给 web
        try {
            // bridge is used only after super.onCreate has run; any failure is swallowed, so the
            // page then simply has no ColorChainNative object.
            bridge.getWebView().addJavascriptInterface(new NativeBridge(), "ColorChainNative");
        } catch (Throwable ignore) {}
    }

    private class NativeBridge {
        @JavascriptInterface
        public boolean available() { return true; }

        @JavascriptInterface
        public boolean consented() {
            try {
                // Returns false when the key is absent or reading throws; deleteAccount clears
                // this same "colorchain" file, so this reads false after deletion.
                return getSharedPreferences("colorchain", MODE_PRIVATE).getBoolean("cc_consent_v1", false);
            } catch (Throwable t) { return false; }
        }

        @JavascriptInterface
        public void logout() {
            // JavascriptInterface calls arrive off the UI thread, so the activity and intent work
            // is posted to it.
            runOnUiThread(new Runnable() { public void run() {
                // SDK failures are ignored so the return to the gate still happens.
                try {
                    TapTapLogin.logout();
                    TapTapCompliance.exit();
                } catch (Throwable ignored) {}
                // 回到闸门
                Intent i = new Intent(MainActivity.this, GateActivity.class);
                // CLEAR_TASK with NEW_TASK empties the current task, so back from the gate cannot
                // return here.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }});
        }

        @JavascriptInterface
        public void deleteAccount() {
            // 仅清理本地账号态 + 回闸门
            runOnUiThread(new Runnable() { public void run() {
                try {
                    TapTapLogin.logout();
                    TapTapCompliance.exit();
                } catch (Throwable ignored) {}
                try {
                    // commit writes synchronously, so the cleared state, including the consent
                    // key, is on disk before the gate starts.
                    getSharedPreferences("colorchain", MODE_PRIVATE).edit().clear().commit();
                } catch (Throwable ignored) {}
                Intent i = new Intent(MainActivity.this, GateActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }});
        }
    }

    /** 关键：Android 返回键 → 问 web 的状态机；web 返回 true 表示自己处理（退一层），否则走系统默认 */
    @Override
    public void onBackPressed() {
        try {
            // Script failures and a missing __onBack both yield "false".
            bridge.getWebView().evaluateJavascript(
                "(function(){try{return String(window.__onBack?window.__onBack():false)}catch(e){return 'false'}})()",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // The callback value is JSON-encoded, so a true result arrives as a quoted
                        // string; contains("true") matches it, and null or anything else counts as
                        // unhandled.
                        boolean handled = value != null && value.contains("true");
                        if (!handled) {
                            // web 不处理 → 走系统默认返回
                            runOnUiThread(new Runnable() {
                                // MainActivity.super is required here because this runs inside an
                                // anonymous class.
                                public void run() { MainActivity.super.onBackPressed(); }
                            });
                        }
                    }
                });
        } catch (Throwable t) {
            // If evaluation cannot start, the default back runs at once.
            super.onBackPressed();
        }
    }
}
