/*
 * Runs the anti-addiction compliance flow as a single process-wide object. A startup call fetches
 * the remote real-name config, then tries cached tokens, a TapTap OAuth token, a server lookup or
 * the authorization and real-name dialogs until a user is bound. Binding fetches the per-user anti
 * config and play state. notifyMessageInternal turns the outcome into numeric messages: it updates
 * the shared flags isRunning and canPlay, records tracker events and forwards the messages to
 * registered callbacks on the main thread. While a user is bound, a lifecycle callback starts play
 * timing on resume and stops it on pause.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.compliance.ComplianceAuthorizationCallback
import com.taptap.sdk.compliance.HealthReminderCallback
import com.taptap.sdk.compliance.RealNameVerifyCallback
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.api.ConfigApi
import com.taptap.sdk.compliance.api.IdentityVerifyApi
import com.taptap.sdk.compliance.api.PaymentApi
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.bean.UserInfo
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.TapLoginModel
import com.taptap.sdk.compliance.model.TimingModel
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.compliance.widget.dialog.HealthReminderDialog
import com.taptap.sdk.compliance.widget.dialog.RealNameVerifyDialog
import com.taptap.sdk.compliance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapGeneralException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement

internal object TapComplianceInternal {
    /**
     * Volatile because it is set on the calling thread in startupWithTapTap but cleared from API
     * callbacks and main-thread code, and each thread must see the latest value for the single-run
     * guard.
     */
    @Volatile
    private var isRunning: Boolean = false
    var clientId = ""
    var regionType: RegionType = RegionType.CN
    /**
     * Gate for play timing: enterGame and leaveGame only touch TimingModel while this is true. It
     * is set by message 500 and cleared by unbinding and by messages 1200, 1001, 1100 and 1000.
     */
    private var canPlay = false
    /**
     * Held weakly so the object does not keep a finished activity alive. showReminderDialog
     * silently does nothing once the activity has been collected.
     */
    private var gameActivity: WeakReference<Activity>? = null
    /**
     * Remind type of the last reminder dialog shown through showReminderDialog, or -1 if none has
     * been shown. Only showReminderDialog assigns it, so after the first reminder it never returns
     * to -1, and the delayed playable notice in notifyMessageInternal stops firing.
     */
    private var currentRemindType = -1
    var userId = ""
    /**
     * Set by handleLoginSuccess for users who are not adults, so that the 500 message to callbacks
     * is delayed. noticeGamePlayable consumes it and clears it.
     */
    private var noticeGameCanPlay = false
    var showSwitchAccount = false
    /**
     * When false, startup with verification enabled ends in 1200, and both age getters return -1.
     */
    var withUserAgeInfo = true
    /**
     * Only affects the identity_verify_type label sent with tracker events. goTapFastAuth resets
     * it and choosing the manual path sets it.
     */
    internal var isManuallyVerify = false
    internal val complianceCallbacks = mutableListOf<TapTapComplianceCallback>()
    private val openLogService: OpenLogService by ServiceManagerComponent.inject()
    /**
     * Created lazily so the same instance is registered at login and later unregistered. Resume
     * and pause make timing follow the app being in the foreground.
     */
    private val appLifecycleCallback by lazy {
        object : TapActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                enterGame()
            }

            override fun onActivityPaused(activity: Activity) {
                leaveGame()
            }
        }
    }
    internal var isFirstUseTapRealName = false

    /**
     * Starts timing only for a bound user who may play and is not already being timed, so repeated
     * resumes do not bind twice. skipFirstCheck is passed straight to TimingModel.bind.
     */
    private fun enterGame(skipFirstCheck: Boolean = false) {
        logInfo("enterGame: current user=${UserModel.currentUser}, is timing=${TimingModel.isTiming()}, can play=$canPlay")
        if (UserModel.currentUser != null && !TimingModel.isTiming() && canPlay) {
            TimingModel.bind(skipFirstCheck)
        }
    }

    /**
     * Unlike enterGame this does not check isTiming, so TimingModel.unbind may be called when no
     * timing is running.
     */
    fun leaveGame() {
        logInfo("leaveGame: current user=${UserModel.currentUser}, is timing=${TimingModel.isTiming()}, can play=$canPlay")
        if (UserModel.currentUser != null && canPlay) {
            TimingModel.unbind()
        }
    }

    /**
     * Calls made before the SDK is initialized are ignored and leave the previous value in place.
     */
    fun setUseAgeRange(useAgeRange: Boolean) {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        withUserAgeInfo = useAgeRange
    }

    @Synchronized
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        // Registering the same callback twice is a no-op, so each callback gets each message once.
        if (!complianceCallbacks.contains(callback)) {
            complianceCallbacks.add(callback)
        }
    }

    fun unregisterComplianceCallback(callback: TapTapComplianceCallback) {
        complianceCallbacks.remove(callback)
    }

    fun startupWithTapTap(activity: Activity, userIdentity: String) {
        // Only one startup check may run at a time. isRunning is cleared by messages 500, 1030,
        // 1095, 1200, 1001, 1100 and 9002.
        if (isRunning) {
            logInfo("try startup failed, cause another check is running")
            return
        }
        isRunning = true
        // A fresh session id for each startup attempt ties all tracker events of this attempt
        // together.
        currentSessionId = generateSessionId()
        ComplianceTracker.trackStart("startup", currentSessionId)

        gameActivity = WeakReference(activity)
        logInfo("startup check anti-addiction")
        userId = userIdentity

        // Start loading
        ComplianceUIHelper.showLoading(activity)

        // Decision path, for example: if verification is enabled, age info is used and userId is
        // non-empty, the flow goes to checkUserIdentification. With an empty userId it opens the
        // authorization dialog. Without age info it fails with 1200. INTL regions and disabled
        // verification both end in 1100.
        ConfigApi.fetchRealNameConfig(object : TapTapCallback<RealNameConfig> {
            override fun onSuccess(result: RealNameConfig) {
                //region check
                if (result.regionType == RegionType.INTL) {
                    notifyMessageInternal(1100)
                    ComplianceUIHelper.hideLoading()
                    return
                }
                //flow check
                if (result.verifyEnable) {
                    if (withUserAgeInfo) {
                        if (userId.isNotEmpty()) {
                            checkUserIdentification(activity)
                        } else {
                            goTapFastAuth(activity)
                        }
                    } else {
                        notifyMessageInternal(1200, mapOf("description" to "user must open TapTap"))
                    }
                } else {
                    //bypass check
                    notifyMessageInternal(1100)
                    ComplianceUIHelper.hideLoading()
                }
            }

            // A config fetch failure ends the attempt with 1200, which clears isRunning so startup
            // can be retried.
            override fun onFail(exception: TapGeneralException) {
                logInfo("check anti remote error: $exception")
                notifyMessageInternal(1200, mapOf("description" to exception.message.orEmpty()))
            }
        })
    }

    fun checkPayment(
        activity: Activity,
        amount: Int,
        callback: TapTapCallback<CheckPaymentResult>? = null
    ) {
        // With no bound user this returns without calling the callback.
        if (UserModel.currentUser == null) {
            return
        }
        PaymentApi.checkPayment(
            amount,
            object : TapTapCallback<CheckPaymentResult> {
                override fun onSuccess(result: CheckPaymentResult) {
                    // The toast is only shown when allowed is explicitly false. A null allowed
                    // shows nothing. If the server text is null or empty, a fixed built-in message
                    // is used.
                    runOnMain {
                        result.allowed?.let { allowed ->
                            if (!allowed) {
                                ComplianceUIHelper.showToast(
                                    activity,
                                    if (result.text?.decline.isNullOrEmpty()) {
                                        "当前用户未实名"
                                    } else {
                                        result.text?.decline.orEmpty()
                                    }
                                )
                            }
                        }
                    }
                    // Called directly, outside the runOnMain block, so it may run before the toast
                    // and on the API callback thread.
                    callback?.onSuccess(result)
                }

                override fun onFail(exception: TapGeneralException) {
                    callback?.onFail(exception)
                }
            }
        )
    }

    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement?>? = null) {
        // As in checkPayment, the callback is never called when no user is bound.
        if (UserModel.currentUser == null) {
            return
        }
        PaymentApi.submitPayment(amount, object : TapTapCallback<JsonElement?> {
            override fun onSuccess(result: JsonElement?) {
                logInfo(result?.toString())
                callback?.onSuccess(result)
            }

            override fun onFail(exception: TapGeneralException) {
                callback?.onFail(exception)
            }
        })
    }

    /**
     * Tries sources from cheapest to most expensive: a cached v2 token is treated as an immediate
     * pass, then a local v1 OAuth token is exchanged, then the server is asked. Both remote paths
     * fall back to the authorization dialog on failure.
     */
    private fun checkUserIdentification(activity: Activity) {
        val token = TapComplianceSettings.cachedAccessTokenV2
        if (token.isNotEmpty()) {
            logInfo("continue with cached access token v2")
            handleVerifyResult(activity, IdentityVerifyState("pass", token))
            return
        }


        // Check cached oauth token v1
        if (TapLoginModel.checkAccessTokenLocally(null)) {
            logInfo("has local oauth access token")
            verifyWithTapToken(activity)
        } else {
            logInfo("no local access token, fetch from server")
            verifyFromServer(activity)
        }
    }

    private fun verifyFromServer(activity: Activity) {
        IdentityVerifyApi.requestIdentityVerifyInfoRemotely(object :
            TapTapCallback<IdentityVerifyState> {
            override fun onSuccess(result: IdentityVerifyState) {
                handleVerifyResult(activity, result)
            }

            override fun onFail(exception: TapGeneralException) {
                handleVerifyError(activity)
            }
        })
    }

    /**
     * Exchanges the locally held TapTap OAuth token for an identity verify state. Any failure goes
     * to the authorization dialog, not to an error message.
     */
    private fun verifyWithTapToken(activity: Activity) {
        IdentityVerifyApi.getTokenWithTapToken(null, object : TapTapCallback<IdentityVerifyState> {
            override fun onSuccess(result: IdentityVerifyState) {
                handleVerifyResult(activity, result)
            }

            override fun onFail(exception: TapGeneralException) {
                handleVerifyError(activity)
            }
        })
    }

    /**
     * Only "pass" leads to binding. "waiting" shows reminder type 1002, whose neutral button sends
     * 1001. Any other state, including an unknown string, reopens the authorization dialog.
     */
    internal fun handleVerifyResult(activity: Activity, verifyState: IdentityVerifyState) {
        logInfo("handle verify result: result=$verifyState")
        when (verifyState.verifyState) {
            "pass" -> {
                bindUser(verifyState.accessToken)
            }
            "waiting" -> {
                showReminderDialog(1002, reminderHealthCallback = object : HealthReminderCallback {
                    override fun onPositive() {
                    }

                    override fun onNegative() {
                    }

                    override fun onNeutral() {
                        notifyMessageInternal(1001)
                    }
                })
            }
            else -> {
                goTapFastAuth(activity)
            }
        }
    }

    /**
     * Takes a copy of the callback list under the lock and then calls the callbacks on the main
     * thread. A callback that unregisters itself while being called therefore does not disturb the
     * loop.
     */
    private fun dispatchComplianceMessage(code: Int, extra: Map<String, Any?>? = null): Job {
        return runOnMain {
            synchronized(TapComplianceInternal) {
                complianceCallbacks.toList()
            }.forEach {
                it.onComplianceResult(code, extra)
            }
        }
    }

    private fun handleVerifyError(activity: Activity) {
        logInfo("handle verify error")
        goTapFastAuth(activity)
    }

    /**
     * The switch-account option appears only when the user is logged in to TapTap but no local
     * OAuth token exists. The manual option appears only when the cached real-name config enables
     * manual auth.
     */
    private fun goTapFastAuth(activity: Activity) {
        logInfo("go tap fast auth")
        isManuallyVerify = false
        val isShowSwitchAccount =
            TapLoginModel.isTapLoggedIn() && !TapLoginModel.checkAccessTokenLocally(null)
        val isShowPhone =
            (TapComplianceSettings.getRealNameConfig()?.manualAuthEnable == true)

        val dialog = TapAuthorizationDialog.newInstance(
            isShowSwitchAccount,
            isShowPhone, object : ComplianceAuthorizationCallback {
                override fun onSwitchAccount() {
                    notifyMessageInternal(9002)
                }

                override fun onTapAuthorize() {
                    ComplianceUIHelper.showLoading(activity)
                    // On failure the loading indicator is hidden and this dialog is shown again,
                    // so the user stays in the authorization step until one of its options
                    // succeeds.
                    TapLoginModel.getOAuthTokenV1(object : TapTapCallback<String> {
                        override fun onSuccess(result: String) {
                            verifyWithTapToken(activity)
                        }

                        override fun onFail(exception: TapGeneralException) {
                            ComplianceUIHelper.hideLoading()
                            goTapFastAuth(activity)
                        }
                    })
                }

                override fun onManualVerify() {
                    // Checked again here so the manual path cannot run when the option was not
                    // offered.
                    if (isShowPhone) {
                        isManuallyVerify = true
                        showRealNameDialog(activity)
                    }
                }
            })
        // A newly created dialog is normally not yet added. The check guards against calling show
        // twice on the same fragment.
        if (!dialog.isAdded) {
            dialog.show(activity.fragmentManager, "TapAuthorizationDialog")
        }
    }

    private fun showReminderDialog(
        remindType: Int,
        title: String = "",
        desc: String = "",
        negativeText: String = "",
        positiveText: String = "",
        reminderHealthCallback: HealthReminderCallback? = null
    ) {
        gameActivity?.get()?.also {
            val dialog = it.fragmentManager
                .findFragmentByTag("HealthReminderDialog") as? HealthReminderDialog
            // A reminder of the same type that is still visible is left as it is. Any other
            // reminder is dismissed before the new one is shown, so at most one dialog under this
            // tag is on screen.
            if (currentRemindType == remindType && dialog?.isVisible == true) {
                return
            }
            currentRemindType = remindType
            dialog?.dismissAllowingStateLoss()
            val remindDialog = HealthReminderDialog.newInstance(
                remindType,
                title,
                desc,
                positiveText,
                negativeText,
                reminderHealthCallback
            )
            if (!remindDialog.isAdded) {
                remindDialog.show(it.fragmentManager, "HealthReminderDialog")
            }
        }
    }

    private fun showRealNameDialog(activity: Activity) {
        val realNameDialog = RealNameVerifyDialog.newInstance(
            userId,
            callback = object : RealNameVerifyCallback {
                override fun onVerifyPass(userInfo: UserInfo?) {
                    // Binds with the token held by UserModel.currentUser, or an empty string when
                    // no user is set.
                    bindUser(getCurrentAccessToken())
                }

                override fun onBack() {
                    // Only records the flag. Nothing in this object reads it back.
                    showSwitchAccount = true
                }

                override fun onSwitchAccount() {
                    notifyMessageInternal(9002)
                }
            })
        if (!realNameDialog.isAdded) {
            realNameDialog.show(activity.fragmentManager, "RealNameVerifyDialog")
        }
    }

    /**
     * Uses its own tag and does not set currentRemindType, so showReminderDialog's duplicate check
     * does not see this dialog.
     */
    internal fun showUnderReviewDialog(activity: Activity) {
        val healthReminderDialog = HealthReminderDialog.newInstance(
            1002,
            callback = object : HealthReminderCallback {
                override fun onPositive() {
                }

                override fun onNegative() {
                }

                override fun onNeutral() {
                    notifyMessageInternal(1001)
                }
            }
        )
        if (!healthReminderDialog.isAdded) {
            healthReminderDialog.show(
                activity.fragmentManager,
                "UnderReviewDialog"
            )
        }
    }

    /**
     * User login
     */
    fun bindUser(accessToken: String, bindCallback: TapTapCallback<Any?>? = null) {
        // Silent unbind first stops timing, clears canPlay and removes the lifecycle callback, so
        // a rebind starts from a clean state without sending 1000.
        unbindUserWithoutNotification()
        val verifyState = IdentityVerifyState("pass", accessToken)
        // First update user info
        UserModel.updateIdentifyState(verifyState)
        // Cache the access token v2
        TapComplianceSettings.cacheAccessTokenV2(accessToken)

        // Fetch user anti config
        fetchUserAntiConfig(verifyState, object : TapTapCallback<IdentityVerifyState> {
            override fun onSuccess(result: IdentityVerifyState) {
                // Only after the anti config has set the play-log session id and the timing
                // interval is play state checked.
                checkPlayable(bindCallback)
            }

            override fun onFail(exception: TapGeneralException) {
                // A config failure ends the attempt with 1200 and also reports the error to the
                // bind callback.
                notifyMessageInternal(1200, mapOf("description" to exception.message.orEmpty()))
                bindCallback?.onFail(exception)
            }
        })
    }

    internal fun checkPlayable(bindCallback: TapTapCallback<Any?>?) {
        //check user state
        PlayLogModel.checkUserState(object : TapTapCallback<CheckPlayResult> {
            override fun onSuccess(result: CheckPlayResult) {
                logInfo("checkUserAnti success: $result ")
                // handleUnlimitedAge sends the play messages before the bind callback is posted to
                // the main thread.
                handleUnlimitedAge(result)
                // Call bind callback
                runOnMain {
                    bindCallback?.onSuccess(Any())
                }
            }

            override fun onFail(exception: TapGeneralException) {
                // May network error
                logInfo("checkUserAnti error: $exception")

                // Offline fallback based on the cached user: adults get 500. Age-limited users
                // with remainTime 600 get 500 and then 1095, and with remainTime 0 they get 1030.
                // A null user, or one that is neither adult nor age-limited, gets no message.
                runOnMain {
                    //2. checkUserState with last known time info
                    val userInfo = UserModel.currentUser
                    if (userInfo != null && userInfo.isAdult()) {
                        logInfo("checkUserAnti last STRATEGY to adult")
                        notifyMessageInternal(500)
                    } else if (userInfo?.isLimitedAge() == true) {
                        if (userInfo.remainTime > 0) {
                            logInfo("checkUserAnti last STRATEGY to child, remain time > 0")
                            notifyMessageInternal(500)
                            notifyMessageInternal(
                                1095,
                                TapComplianceSettings.generateAlertMessage(userInfo))
                        } else {
                            logInfo("checkUserAnti last STRATEGY to child, remain time <= 0")
                            notifyMessageInternal(
                                1030,
                                TapComplianceSettings.generateAlertMessage(userInfo))
                        }
                    }
                    // Call bind callback
                    bindCallback?.onFail(exception)
                }
            }
        })
    }

    /**
     * Any user who is not an adult, including a null user, is judged by the server's remainTime.
     * For example, 0 sends 1030 and blocks play. 600 sends 500 and then 1095 with the title and
     * description from the result.
     */
    private fun handleUnlimitedAge(result: CheckPlayResult) {
        val userInfo = UserModel.currentUser
        if (userInfo != null && userInfo.isAdult()) {
            //unlimited
            notifyMessageInternal(500)
        } else {
            if (result.remainTime <= 0) {
                notifyMessageInternal(1030,
                    TapComplianceSettings.generateAlertMessage(
                        result.remainTime,
                        result.title,
                        result.description))
            } else {
                notifyMessageInternal(500)
                notifyMessageInternal(1095, TapComplianceSettings.generateAlertMessage(
                    result.remainTime, result.title, result.description))
            }
        }
    }

    /**
     * fetch user anti config
     */
    private fun fetchUserAntiConfig(
        verifyState: IdentityVerifyState,
        callback: TapTapCallback<IdentityVerifyState>?
    ) {
        ConfigApi.fetchUserAntiConfig(object : TapTapCallback<UserAntiConfig> {
            override fun onSuccess(result: UserAntiConfig) {
                PlayLogModel.setSessionId(result.sessionId.orEmpty())
                // If converting the interval throws, the previous TimingModel.interval is kept and
                // binding still continues.
                runCatching { TimingModel.interval = result.interval.toLong() }

                callback?.onSuccess(verifyState)
            }

            override fun onFail(exception: TapGeneralException) {
                callback?.onFail(exception)
            }
        })
    }

    /**
     * Sends 1000 before clearing the user, so UserModel.currentUser is still set when its user id
     * is read to clear the cached tokens.
     */
    fun unbindUser() {
        notifyMessageInternal(1000)
        UserModel.currentUser?.userId?.let {
            TapComplianceSettings.clearAllCachedToken(it)
        }
        UserModel.unbindUser()
        TimingModel.unbind()
        canPlay = false
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallback)
    }

    fun unbindUserWithoutNotification() {
        UserModel.unbindUser()
        TimingModel.unbind()
        canPlay = false
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallback)
    }

    /**
     * Examples: no age info gives -1, no user gives -1, ageLimit 100 or 110 gives -1, and ageLimit
     * 8 gives 8.
     */
    fun getUserAgeRange(): Int {
        if (!withUserAgeInfo) {
            return -1
        }
        val user = UserModel.currentUser
        return when {
            user?.ageLimit == 100 -> -1
            user?.ageLimit == 110 -> -1
            else -> user?.ageLimit ?: -1
        }
    }

    fun notifyMessageInternal(type: Int, extra: Map<String, Any?>? = null) {
        val title = extra?.get("title") as? String ?: ""
        val description = extra?.get("description") as? String ?: ""
        // Each branch of this when handles one message code. Codes not listed skip the when but
        // still schedule the delayed check below.
        when (type) {
            500 -> {
                //1. user allowed to startup
                isRunning = false
                canPlay = true
                // For adults this sends 500 to the callbacks at once. For others it only sets
                // noticeGameCanPlay, and the delayed check below decides whether 500 is sent.
                handleLoginSuccess()
                ComplianceTracker.trackSuccess("startup", currentSessionId,
                    mapOf(
                        "identity_verify_type" to if (isManuallyVerify) "manual_verify" else "fast_verify"
                    )
                )
            }
            1030, 1095 -> {
                isRunning = false
                //2.user reminded remind/0 popup red dialog
                //user allowed to play with timing
                handleRemindType(type, extra, title,
                    description)
                ComplianceTracker.trackSuccess("startup", currentSessionId,
                    mapOf(
                        "identity_verify_type" to if (isManuallyVerify) "manual_verify" else "fast_verify"
                    )
                )
            }
            1200 -> {
                isRunning = false
                canPlay = false
                //try check anti failed, red dialog
                dispatchComplianceMessage(type, extra)
                ComplianceTracker.trackFail("startup", currentSessionId, mapOf(
                    "identity_verify_type" to if (isManuallyVerify) "manual_verify" else "fast_verify"
                ), type, "invalid client or network error")
            }
            1001 -> {
                //5. user like switch account
                isRunning = false
                canPlay = false

                // call the duration extra anyway.
                sendDurationExtra()
                dispatchComplianceMessage(type)
            }
            1100 -> {
                //6. Overseas user bypass
                isRunning = false
                canPlay = false

                dispatchComplianceMessage(type)
                ComplianceTracker.trackSuccess("startup", currentSessionId,
                    mapOf("identity_verify_type" to if (isManuallyVerify) "manual_verify" else "fast_verify")
                )
            }
            1000 -> {
                //7. user unbound by developer
                canPlay = false
                // userId and the play-log session id are cleared before sendDurationExtra runs, so
                // the extra params are sent with those reset values.
                userId = ""
                PlayLogModel.setSessionId("")

                // call the duration extra anyway.
                sendDurationExtra()
                dispatchComplianceMessage(type)
            }
            9001 -> {
                // unbindUser sends 1000 itself, so 9001 leads to the 1000 handling as well.
                unbindUser()
            }
            9002 -> {
                isRunning = false
                ComplianceTracker.trackCancel("startup", currentSessionId,
                    mapOf("identity_verify_type" to (if (isManuallyVerify) "manual_verify" else "fast_verify")))
                dispatchComplianceMessage(type)
            }
        }
        // handle the remind after 1 sec
        runOnMain {
            delay(1000)
            if (currentRemindType == -1) {
                noticeGamePlayable()
            }
        }
    }

    private fun handleRemindType(
        type: Int,
        extra: Map<String, Any?>?,
        title: String,
        description: String
    ) {
        // Maps 1030 to remind type 1003 and 1095 to 1004. Only 1030 is sent to the callbacks here.
        // 1095 reaches them only through a later 500.
        val remindType = if (type == 1030) 1003 else 1004
        val positiveStr = if (type == 1095) {
            "进入游戏"
        } else {
            dispatchComplianceMessage(type, extra)
            "退出游戏"
        }
        showReminderDialog(remindType, title, description, positiveText = positiveStr,
            reminderHealthCallback = if (type == 1095) object : HealthReminderCallback {
                override fun onPositive() {
                    // Accepting the 1095 reminder turns canPlay back on. enterGame needs it on the
                    // next resume.
                    canPlay = true
                }

                override fun onNegative() {
                }

                override fun onNeutral() {
                }
            } else {
                canPlay = false
                null
            })
    }

    /**
     * One-shot: the flag is cleared after the first run, so repeated messages do not send 500
     * twice. Timing is bound with skipFirstCheck true, as for adults in handleLoginSuccess.
     */
    internal fun noticeGamePlayable() {
        if (noticeGameCanPlay) {
            dispatchComplianceMessage(500)
            // call anyway.
            sendDurationExtra()

            if (UserModel.currentUser != null && !TimingModel.isTiming() && canPlay) {
                TimingModel.bind(true)
            }
            noticeGameCanPlay = false
        }
    }

    private fun handleLoginSuccess() {
        if (isAdult()) {
            dispatchComplianceMessage(500)
            sendDurationExtra()
            // Adults start timing right away, skipping the first check, because no reminder dialog
            // is involved.
            enterGame(true)
        } else {
            noticeGameCanPlay = true
        }

        UserModel.currentUser?.userId?.also {
            // The lifecycle callback is registered at every login, since unbinding removes it (the
            // tracker holds it once). Registration is posted to the main thread, while the flag
            // stored under this user id is written right away.
            runOnMain {
                TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(
                    appLifecycleCallback)
            }
            // Writes only when the stored flag for this user id is false, so later logins leave it
            // unchanged.
            if (!KVUtil.getBoolean(it)) {
                // mark this user as handled
                KVUtil.putBoolean(it, true)
            }
        }
    }

    /**
     * Silently unbinds the user and then sends 1001, which clears isRunning and canPlay and
     * notifies the callbacks.
     */
    fun switchAccount() {
        unbindUserWithoutNotification()
        notifyMessageInternal(1001)
    }

    fun getCurrentAccessToken(): String {
        return UserModel.currentUser?.accessToken ?: ""
    }

    fun getCurrentAgeLimit(): Int {
        if (!withUserAgeInfo) {
            return -1
        }
        val user = UserModel.currentUser
        return when {
            user?.ageLimit == 100 -> -1
            user?.ageLimit == 110 -> -1
            else -> user?.ageLimit ?: -1
        }
    }

    private fun isAdult() = UserModel.currentUser?.isAdult() == true

    /**
     * Returns 0 when no user is bound, the same value as a user with no time left.
     */
    fun getRemainingTime() = UserModel.currentUser?.remainTime ?: 0

    /**
     * Sends the current userId and play-log session id as extra duration parameters to the open
     * log service. It runs on 1001, 1000, adult login and the deferred playable notice.
     */
    private fun sendDurationExtra() {
        openLogService.setExtraAppDurationParams(
            mapOf(
                "anti_addict_user_identifier" to userId,
                "anti_addict_session_id" to PlayLogModel.sessionId
            )
        )
    }

    /**
     * Replaced at the start of each startupWithTapTap call. Every success, fail and cancel event
     * of that attempt uses it.
     */
    internal var currentSessionId: String = ""
}
