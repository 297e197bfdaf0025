/*
 * Holds the user at a launch screen until a local privacy consent flag is set, the TapTap SDK is
 * initialised, a login succeeds and the compliance check returns its pass code; only then does it
 * open MainActivity. Control runs from onCreate to either the consent panel or startInit, then
 * through the static INIT_CALLBACK (forwarded to the live instance through current) to afterInit,
 * doLogin, startCompliance and complianceCallback, ending in handleComplianceCode. Each
 * asynchronous step posts a timeout Runnable on the main-thread handler that shows an error only
 * if the screen is still in CHECKING. The stage field decides what the primary action does. The
 * checking and entering flags stop a second compliance start or a second game launch. Static
 * volatile flags carry the init state across activity instances in one process.
 */
package io.github.soldavia.colorchain;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.ArrayDeque;
import java.util.Map;

/**
 * 原生启动门卫：进入游戏前完成隐私同意、TapTap SDK 初始化、登录与防沉迷校验。
 */
public class GateActivity extends AppCompatActivity {

    /**
     * Each wait is posted on handler when it starts and removed once its result arrives, so these
     * are upper bounds for the login, compliance and init steps.
     */
    private static final long LOGIN_TIMEOUT_MS = 20_000L;
    private static final long COMPLIANCE_TIMEOUT_MS = 25_000L;
    private static final long INIT_TIMEOUT_MS = 20_000L;
    private static final String SCOPE_BASIC_INFO = "basic_info";
    private static final String PREFS = "colorchain";
    /**
     * Written only by the agree button and read only by hasConsent; a missing key reads as false.
     */
    private static final String KEY_CONSENT = "cc_consent_v1"; // 用户已同意隐私协议（仅本地保存）

    /** 视图阶段 */
    private enum Stage { BOOT, LOGIN, CHECKING, BLOCKED, ERROR }

    private TextView statusView;
    private TextView detailView;
    private TextView footerView;
    private TextView diagView;
    private ProgressBar progressView;
    private Button primaryBtn;
    private ImageView loginImg;
    private Button secondaryBtn;
    private Button quitBtn;
    /**
     * Tied to the main looper, so the timeouts and the delayed game launch always run on the UI
     * thread. onDestroy, retryFromScratch and enterGame clear every pending post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the show* methods and by onPrimaryAction on refresh. onPrimaryAction and all three
     * timeouts branch on it.
     */
    private Stage stage = Stage.BOOT;
    /**
     * True from startCompliance until a result, a timeout, a block or an error arrives, so
     * repeated callbacks cannot start a second compliance check.
     */
    private boolean checking = false;
    /**
     * Set once by enterGame. It blocks further compliance starts and keeps a late login timeout
     * from covering the ready screen.
     */
    private boolean entering = false;
    /**
     * Holds the most recent diag lines; diag trims it to five.
     */
    private final ArrayDeque<String> diagLines = new ArrayDeque<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gate);

        statusView = findViewById(R.id.gate_status);
        detailView = findViewById(R.id.gate_detail);
        footerView = findViewById(R.id.gate_footer);
        diagView = findViewById(R.id.gate_diag);
        progressView = findViewById(R.id.gate_progress);
        primaryBtn = findViewById(R.id.gate_primary);
        loginImg = findViewById(R.id.gate_login_img);
        secondaryBtn = findViewById(R.id.gate_secondary);
        quitBtn = findViewById(R.id.gate_quit);
        footerView.setText(getString(R.string.gate_footer, getString(R.string.gate_game_version)));
        // Runs after diagView is found, so this first line already appears on screen as well as in
        // logcat.
        diag("boot");

        primaryBtn.setOnClickListener(v -> onPrimaryAction());
        // Tapping the login image behaves exactly like the primary button, so it follows the same
        // stage rules.
        loginImg.setOnClickListener(v -> onPrimaryAction());  // 登录图标，点图即触发
        secondaryBtn.setOnClickListener(v -> switchAccount());
        quitBtn.setOnClickListener(v -> finishAffinity());

        // Must be set before startInit, because INIT_CALLBACK delivers results only to current. A
        // result that arrives while current is null is kept only in the static flags.
        current = this;

        // 首次运行须用户同意隐私协议，才初始化 SDK
        consentPanel = findViewById(R.id.gate_consent_panel);
        consentAgreeBtn = findViewById(R.id.gate_consent_agree);
        consentPrivacyBtn = findViewById(R.id.gate_consent_privacy);
        consentDenyBtn = findViewById(R.id.gate_consent_deny);
        // Stores the flag with apply, which writes in the background, then hides the panel and
        // starts init, so later launches skip the panel.
        consentAgreeBtn.setOnClickListener(v -> {
            getSharedPreferences(PREFS, MODE_PRIVATE)
                    .edit().putBoolean(KEY_CONSENT, true).apply();
            consentPanel.setVisibility(View.GONE);
            startInit();
        });
        consentPrivacyBtn.setOnClickListener(v ->
                startActivity(new Intent(this, PrivacyActivity.class)));
        consentDenyBtn.setOnClickListener(v -> finishAffinity());

        // Nothing calls the SDK until consent exists.
        if (!hasConsent()) {
            showConsent();
        } else {
            startInit();
        }
    }

    /**
     * Consent panel controls, assigned in onCreate and used only there and in showConsent.
     */
    private Button consentAgreeBtn;
    private Button consentPrivacyBtn;
    private Button consentDenyBtn;
    private View consentPanel;

    private boolean hasConsent() {
        try {
            // Any exception while reading preferences counts as no consent, so the panel is shown
            // again and nothing is lost.
            return getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getBoolean(KEY_CONSENT, false);
        } catch (Throwable t) {
            return false; // 读不到则当作未同意
        }
    }

    private void showConsent() {
        // In BOOT the primary action does nothing; with every gate control hidden, only the
        // consent buttons can be used.
        stage = Stage.BOOT;
        diag("consent:ask");
        progressView.setVisibility(View.GONE);
        statusView.setText(R.string.gate_status_init);
        detailView.setText(R.string.gate_detail_init);
        detailView.setVisibility(View.GONE);
        primaryBtn.setVisibility(View.GONE);
        secondaryBtn.setVisibility(View.GONE);
        quitBtn.setVisibility(View.GONE);
        loginImg.setVisibility(View.GONE);
        consentPanel.setVisibility(View.VISIBLE);
    }

    /** 用户已同意后执行：读凭证 → SDK init。 */
    private void startInit() {
        // Credentials come from string resources and are trimmed, so blank or whitespace-only
        // values take the error path. Retry then recreates the activity and fails the same way.
        final String clientId = getString(R.string.taptap_client_id).trim();
        final String clientToken = getString(R.string.taptap_client_token).trim();
        if (clientId.isEmpty() || clientToken.isEmpty()) {
            showError(getString(R.string.gate_status_missing),
                    getString(R.string.gate_detail_missing));
            return;
        }

        // When an earlier instance in this process has already finished init, the SDK is not
        // initialised again. This instance only registers the compliance callback, which onDestroy
        // or enterGame may have unregistered, and goes straight to login.
        if (sdkReady) { ensureComplianceRegistered(); afterInit(); return; }

        showChecking(getString(R.string.gate_status_init),
                getString(R.string.gate_detail_init));
        // INIT_CALLBACK reads current when it fires, so a recreated instance still receives the
        // result of an init that its predecessor started.
        if (initInFlight) {
            // 之前发起的初始化仍在进行中：只重新挂超时，继续等它回调。
            handler.postDelayed(initTimeout, INIT_TIMEOUT_MS);
            return;
        }
        // Set before the init call, so a re-entry only waits and never calls init twice.
        initInFlight = true;

        // init 的结果经进程级回调转发给 current。
        handler.postDelayed(initTimeout, INIT_TIMEOUT_MS);
        TapTapSdk.addInitCallback(INIT_CALLBACK);

        TapTapSdkOptions options = new TapTapSdkOptions(clientId, clientToken,
                0, getString(R.string.gate_game_version));
        options.setScreenOrientation(0);
        // DEBUG is a compile-time false here, so SDK logging stays off.
        options.setEnableLog(BuildConfig.DEBUG);
        TapTapComplianceOptions complianceOptions =
                new TapTapComplianceOptions(true, false);
        diag("init:start");
        try {
            // Passes the application context rather than the activity.
            TapTapSdk.init(getApplicationContext(), options, complianceOptions);
        } catch (Throwable t) {
            // init 同步抛出时：释放 in-flight 标志，显示可重试的错误态。
            sdkReady = false;
            initInFlight = false;
            initBroken = true;
            // The error is already showing, so the pending timeout must not replace it with a
            // timeout message.
            handler.removeCallbacks(initTimeout);
            showError(getString(R.string.gate_status_internal), t.toString());
        }
    }

    private void ensureComplianceRegistered() {
        // The static flag limits registration to once until onDestroy or enterGame unregisters the
        // callback.
        if (complianceRegistered) return;
        complianceRegistered = true;
        TapTapCompliance.registerComplianceCallback(complianceCallback);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending timeouts and the delayed game launch so none of them runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (complianceRegistered) {
            complianceRegistered = false;
            TapTapCompliance.unregisterComplianceCallback(complianceCallback);
        }
        // Leaves current unchanged if another instance has already taken it over.
        if (current == this) current = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the whole task instead of returning to an earlier screen.
        finishAffinity();
    }

    /** SDK 初始化成功后：先静默 logout 清残留态，再触发登录 UI。 */
    private void afterInit() {
        handler.removeCallbacks(initTimeout);
        // onPrimaryAction sets stage to LOGIN before calling this method, so a refresh from the
        // blocked screen passes this guard. An init success that arrives while the blocked screen
        // is showing does not.
        if (isFinishing() || stage == Stage.BLOCKED) return;
        // A failed logout is ignored so the login still starts.
        try { TapTapLogin.logout(); } catch (Throwable ignore) { }
        doLogin();
    }

    private void onInitFailed(int errorCode) {
        handler.removeCallbacks(initTimeout);
        // Codes 1000, 1001 and 1002 each select their own message pair; any other code falls to
        // the internal-error text.
        if (errorCode == 1000) {
            showError(getString(R.string.gate_status_param),
                    getString(R.string.gate_detail_param));
        } else if (errorCode == 1001) {
            showError(getString(R.string.gate_status_config),
                    getString(R.string.gate_detail_config));
        } else if (errorCode == 1002) {
            showError(getString(R.string.gate_status_network),
                    getString(R.string.gate_detail_network));
        } else {
            showError(getString(R.string.gate_status_internal),
                    getString(R.string.gate_detail_internal));
        }
    }

    // ---------- 状态机 ----------

    private void onPrimaryAction() {
        // Nothing happens in BOOT or CHECKING, so taps during waits and during the ready screen
        // are ignored.
        if (stage == Stage.LOGIN) {
            doLogin();
        } else if (stage == Stage.BLOCKED) {
            // 被防沉迷拦截后「刷新」：重新登录并再校验一次
            stage = Stage.LOGIN; afterInit();
        } else if (stage == Stage.ERROR) {
            retryFromScratch();
        }
    }

    /**
     * Clears the static init flags only while the SDK is not ready, so the recreated instance
     * either starts a fresh init or reuses the finished one.
     */
    private void retryFromScratch() {
        // SDK 未就绪时才释放上次的初始化标志，允许重新初始化。
        if (!sdkReady) {
            initInFlight = false;
            initBroken = false;
        }
        checking = false;
        entering = false;
        // Cancels the pending timeouts so they cannot fire on this instance while recreate
        // replaces it.
        handler.removeCallbacksAndMessages(null);
        recreate();
    }

    /** 触发登录 UI（SDK 已初始化）。 */
    private void doLogin() {
        // The login wait uses the CHECKING stage, which loginTimeout requires before it acts.
        showChecking(getString(R.string.gate_status_compliance),
                getString(R.string.gate_detail_compliance));
        diag("login:start");

        // Removing before posting keeps a repeated login from stacking two timeouts.
        handler.removeCallbacks(loginTimeout);
        handler.postDelayed(loginTimeout, LOGIN_TIMEOUT_MS);

        TapTapLogin.loginWithScopes(this, new String[]{SCOPE_BASIC_INFO}, new TapTapCallback<TapTapAccount>() {
            @Override
            public void onSuccess(final TapTapAccount account) {
                // SDK 可能在工作线程回调结果；UI 方法必须在主线程执行。
                runOnUiThread(() -> {
                    handler.removeCallbacks(loginTimeout);
                    // A null account or a null or empty openId is shown as a network error and
                    // does not go on to the compliance check.
                    String openId = account == null ? null : account.getOpenId();
                    diag("login:ok " + (openId == null ? "null" : openId));
                    if (openId == null || openId.isEmpty()) {
                        showError(getString(R.string.gate_status_network),
                                getString(R.string.gate_detail_network));
                        return;
                    }
                    // The openId is the only value passed on from login to compliance.
                    startCompliance(openId);
                });
            }

            @Override
            public void onCancel() {
                runOnUiThread(() -> {
                    handler.removeCallbacks(loginTimeout);
                    diag("login:cancel");
                    // showCancelled sets LOGIN, so tapping the login image calls doLogin again.
                    showCancelled();
                });
            }

            @Override
            public void onFail(final TapTapException error) {
                runOnUiThread(() -> {
                    handler.removeCallbacks(loginTimeout);
                    diag("login:fail " + error);
                    showError(getString(R.string.gate_status_network),
                            getString(R.string.gate_detail_network));
                });
            }
        });
    }

    private void startCompliance(String openId) {
        // Returns without effect while a check is running or the game is opening, so duplicate
        // login results cannot start a second check.
        if (checking || entering) return;
        checking = true;
        showChecking(getString(R.string.gate_status_compliance),
                getString(R.string.gate_detail_compliance));
        diag("compliance:start");

        handler.removeCallbacks(complianceTimeout);
        handler.postDelayed(complianceTimeout, COMPLIANCE_TIMEOUT_MS);

        // The result does not come back here. It arrives through complianceCallback, which was
        // registered earlier by ensureComplianceRegistered.
        TapTapCompliance.startup(this, openId);
    }

    // ---------- 回调 ----------

    private final Runnable loginTimeout = new Runnable() {
        @Override
        public void run() {
            // Acts only if the screen is still waiting; every login callback removes this Runnable
            // first.
            if (stage == Stage.CHECKING && !entering) {
                diag("login:timeout");
                showError(getString(R.string.gate_status_timeout),
                        getString(R.string.gate_detail_timeout));
            }
        }
    };

    private final Runnable complianceTimeout = new Runnable() {
        @Override
        public void run() {
            if (stage == Stage.CHECKING) {
                // Clearing checking lets the Retry path start compliance again.
                checking = false;
                showError(getString(R.string.gate_status_timeout),
                        getString(R.string.gate_detail_timeout));
            }
        }
    };

    private final Runnable initTimeout = new Runnable() {
        @Override
        public void run() {
            // Does nothing if init finished meanwhile or the screen has already moved on.
            // Otherwise it clears initInFlight so that Retry calls init again instead of only
            // waiting.
            if (sdkReady || stage != Stage.CHECKING) return;
            initBroken = true;
            initInFlight = false;
            showError(getString(R.string.gate_status_timeout),
                    getString(R.string.gate_detail_init_timeout));
        }
    };

    private final TapTapComplianceCallback complianceCallback = new TapTapComplianceCallback() {
        @Override
        public void onComplianceResult(final int code, final Map<String, ?> extraData) {
            // The SDK may report the result on another thread, so the code is handled on the UI
            // thread. extraData is not used.
            runOnUiThread(() -> handleComplianceCode(code));
        }
    };

    private void handleComplianceCode(int code) {
        // Clears checking and the timeout before the switch, so every code, including unknown
        // ones, ends the current check.
        checking = false;
        handler.removeCallbacks(complianceTimeout);
        diag("code:" + code);

        switch (code) {
            // Only 500 leads to the game. 1030, 1050 and 1100 show the blocked screen with
            // different text, and 1200 shows the network error.
            case 500:
                // 校验通过
                enterGame();
                break;
            case 1030:
                showBlocked(getString(R.string.gate_status_blocked),
                        getString(R.string.gate_detail_blocked));
                break;
            case 1050:
                showBlocked(getString(R.string.gate_status_duration),
                        getString(R.string.gate_detail_duration));
                break;
            case 1100:
                showBlocked(getString(R.string.gate_status_age),
                        getString(R.string.gate_detail_age));
                break;
            case 1200:
                showError(getString(R.string.gate_status_network),
                        getString(R.string.gate_detail_network));
                break;
            case 1000:
            case 1001:
            // Unlike the default branch, these codes also log out and exit the compliance session
            // before showing the login screen.
            case 9001:
                // 清掉当前 session，回到登录重新拿
                TapTapLogin.logout();
                TapTapCompliance.exit();
                showLogin();
                break;
            default:
                showLogin();
                break;
        }
    }

    private void enterGame() {
        // Guards against a second launch when duplicate pass results arrive.
        if (entering) return;
        entering = true;
        // Clears the pending timeouts before the launch is posted, so the launch itself is kept.
        // onDestroy would still remove it if the activity is destroyed within the 700 ms.
        handler.removeCallbacksAndMessages(null);
        // Unregistering here means later compliance results no longer reach this activity.
        if (complianceRegistered) {
            complianceRegistered = false;
            TapTapCompliance.unregisterComplianceCallback(complianceCallback);
        }
        showReady();
        // 短暂展示就绪态后进入游戏
        handler.postDelayed(() -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }, 700L);
    }

    // ---------- 动作 ----------

    private void switchAccount() {
        // 切换账号：登出并退出防沉迷会话，回到登录界面。
        TapTapLogin.logout();
        // Ends the compliance session as well, so the next login starts a fresh check.
        TapTapCompliance.exit();
        showLogin();
    }

    // ---------- 视图 ----------

    /** 写入 logcat（adb logcat -s ColorChainGate），并在页面上保留最近 5 行诊断信息。 */
    private void diag(String line) {
        // A logging failure is swallowed so that diagnostics never break the flow.
        try { Log.i("ColorChainGate", line); } catch (Throwable ignore) { }
        // Calls made before onCreate finds diagView are logged to logcat but not kept on screen.
        if (diagView == null) return;
        diagLines.addLast(line);
        while (diagLines.size() > 5) diagLines.removeFirst();
        StringBuilder sb = new StringBuilder();
        for (String s : diagLines) {
            // A newline is added only between lines. With five lines held, a sixth drops the
            // oldest and the view shows lines two to six.
            if (sb.length() > 0) sb.append('\n');
            sb.append(s);
        }
        diagView.setText(sb.toString());
    }

    private void showLogin() {
        stage = Stage.LOGIN;
        progressView.setVisibility(View.GONE);
        statusView.setText(R.string.gate_status_login);
        detailView.setText(R.string.gate_detail_login);
        detailView.setVisibility(View.VISIBLE);
        loginImg.setVisibility(View.VISIBLE);       // 登录图标，点击触发 SDK 登录 UI
        primaryBtn.setVisibility(View.GONE);

        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        // The switch-account button appears only when the SDK reports a current account with a
        // non-empty openId.
        boolean candidate = account != null && account.getOpenId() != null && !account.getOpenId().isEmpty();
        secondaryBtn.setText(R.string.gate_btn_switch);
        secondaryBtn.setVisibility(candidate ? View.VISIBLE : View.GONE);
        quitBtn.setVisibility(View.VISIBLE);
    }

    private void showCancelled() {
        stage = Stage.LOGIN;
        progressView.setVisibility(View.GONE);
        statusView.setText(R.string.gate_status_cancel);
        detailView.setText(R.string.gate_detail_cancel);
        detailView.setVisibility(View.VISIBLE);
        loginImg.setVisibility(View.VISIBLE);
        // Retrying after a cancel is done through the login image.
        primaryBtn.setVisibility(View.GONE);          // 点登录图标重试
        secondaryBtn.setVisibility(View.GONE);
        quitBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every button and the login image, so the user cannot start anything while a step is in
     * flight.
     */
    private void showChecking(CharSequence status, CharSequence detail) {
        stage = Stage.CHECKING;
        progressView.setVisibility(View.VISIBLE);
        statusView.setText(status);
        detailView.setText(detail);
        detailView.setVisibility(View.VISIBLE);
        loginImg.setVisibility(View.GONE);
        primaryBtn.setVisibility(View.GONE);
        secondaryBtn.setVisibility(View.GONE);
        quitBtn.setVisibility(View.GONE);
    }

    /** 登录已通过但防沉迷拦截。提供「刷新」复查 + 「切换账号」。 */
    private void showBlocked(CharSequence status, CharSequence detail) {
        stage = Stage.BLOCKED;
        // Stops the compliance timeout here too, so it cannot replace the blocked screen with a
        // timeout error.
        checking = false;
        handler.removeCallbacks(complianceTimeout);
        progressView.setVisibility(View.GONE);
        statusView.setText(status);
        detailView.setText(detail);
        detailView.setVisibility(View.VISIBLE);
        // Reuses the primary button as Refresh; onPrimaryAction in BLOCKED logs in again and
        // repeats the check.
        primaryBtn.setText(R.string.gate_btn_refresh);
        loginImg.setVisibility(View.GONE);
        primaryBtn.setVisibility(View.VISIBLE);
        secondaryBtn.setText(R.string.gate_btn_switch);
        secondaryBtn.setVisibility(View.VISIBLE);
        quitBtn.setVisibility(View.VISIBLE);
    }

    private void showError(CharSequence status, CharSequence detail) {
        stage = Stage.ERROR;
        checking = false;
        handler.removeCallbacks(complianceTimeout);
        progressView.setVisibility(View.GONE);
        statusView.setText(status);
        detailView.setText(detail);
        detailView.setVisibility(View.VISIBLE);
        // In ERROR, Retry runs retryFromScratch, which recreates the activity.
        primaryBtn.setText(R.string.gate_btn_retry);
        loginImg.setVisibility(View.GONE);
        primaryBtn.setVisibility(View.VISIBLE);
        secondaryBtn.setVisibility(View.GONE);
        quitBtn.setVisibility(View.VISIBLE);
    }

    private void showReady() {
        // Uses CHECKING so taps do nothing during the short delay before MainActivity opens.
        stage = Stage.CHECKING;
        progressView.setVisibility(View.GONE);
        statusView.setText(R.string.gate_status_ready);
        detailView.setText(R.string.gate_detail_ready);
        detailView.setVisibility(View.VISIBLE);
        primaryBtn.setVisibility(View.GONE);
        secondaryBtn.setVisibility(View.GONE);
        quitBtn.setVisibility(View.GONE);
    }

    /**
     * Static, so it holds no instance. Process flags are updated on the thread the SDK calls from,
     * then the result is forwarded to current on the UI thread. If no instance is live, sdkReady
     * alone records success for the next startInit.
     */
    private static final TapInitCallback INIT_CALLBACK = new TapInitCallback() {
        @Override
        public void onInitSuccess() {
            sdkReady = true;
            initInFlight = false;
            GateActivity activity = current;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.diag("init:ok");
                        activity.ensureComplianceRegistered();
                        activity.afterInit();
                    }
                });
            }
        }

        @Override
        public void onInitFail(final int errorCode, final String message) {
            // 注：失败时不清除 sdkReady。
            initInFlight = false;
            GateActivity activity = current;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.diag("init:fail " + errorCode);
                        activity.onInitFailed(errorCode);
                    }
                });
            }
        }
    };

    /** init 回调转发的目标 activity（进程级）。 */
    private static volatile GateActivity current;

    /** SDK 已初始化成功（进程级，跨 activity 实例保留；已就绪时新门卫直接复用）。 */
    private static volatile boolean sdkReady;
    /** init 已调用、回调尚未返回（进程级）。 */
    private static volatile boolean initInFlight;
    /** 本进程初始化曾超时或抛出异常。 */
    private static volatile boolean initBroken;
    /** Compliance 回调是否已注册。 */
    private static volatile boolean complianceRegistered;
}
