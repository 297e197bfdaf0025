// Stand-in for the TapTap SDK's entry point: keeps the init state and the application context, applies the
// module options and reports the result to the init callbacks on the main thread.
package com.taptap.sdk.core

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.initializer.api.TapInitCallback
import com.taptap.sdk.initializer.api.TapInitState
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapLogger

object TapTapSdk {
    lateinit var context: Context
        private set

    @Volatile
    var initState: TapInitState = TapInitState.Idle
        private set
    var options: TapTapSdkOptions? = null
        private set
    var eventOptions: TapTapEventOptions? = null
        private set
    private val initCallbacks = LinkedHashSet<TapInitCallback>()

    @JvmStatic
    @Synchronized
    fun addInitCallback(callback: TapInitCallback) {
        initCallbacks.add(callback)
    }

    @JvmStatic
    fun init(context: Context, options: TapTapSdkOptions, vararg moduleOptions: Any) {
        this.context = context.applicationContext ?: context
        initState = TapInitState.InProgress
        if (options.clientId.isBlank() || options.clientToken.isBlank()) {
            report(TapInitState.Failed(1000, "clientId and clientToken must not be blank"))
            return
        }
        this.options = options
        (this.context as? Application)?.let { TapActivityLifecycleTracker.init(it) }
        TapComplianceInternal.clientId = options.clientId
        TapComplianceInternal.regionType = if (options.region == 1) RegionType.INTL else RegionType.CN
        moduleOptions.forEach {
            when (it) {
                is TapTapComplianceOptions -> {
                    TapComplianceInternal.withUserAgeInfo = it.useAgeRange
                    TapComplianceInternal.showSwitchAccount = it.showSwitchAccount
                }
                is TapTapEventOptions -> eventOptions = it
            }
        }
        report(TapInitState.Success)
    }

    private fun report(state: TapInitState) {
        initState = state
        TapLogger.logi("TapTapSdk", "init: ${state as? TapInitState.Failed ?: state.javaClass.simpleName}")
        val callbacks = synchronized(this) { initCallbacks.toList() }
        Handler(Looper.getMainLooper()).post {
            callbacks.forEach {
                if (state is TapInitState.Failed) it.onInitFail(state.errorCode, state.errorMsg) else it.onInitSuccess()
            }
        }
    }
}
