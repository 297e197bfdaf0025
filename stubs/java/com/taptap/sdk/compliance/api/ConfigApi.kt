// Stand-in for the TapTap SDK's anti-addiction config requests: its server is not rebuilt, the answers are computed
// on this device (the SDK's region, verification and manual verification on, a play-log session per user).
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId

object ConfigApi {
    fun fetchRealNameConfig(callback: TapTapCallback<RealNameConfig>) {
        if (TapComplianceInternal.clientId.isBlank()) {
            callback.onFail(TapTapException(1200, "invalid client id"))
            return
        }
        val config = RealNameConfig(TapComplianceInternal.regionType, verifyEnable = true, manualAuthEnable = true)
        TapComplianceSettings.config = config
        callback.onSuccess(config)
    }

    fun fetchUserAntiConfig(callback: TapTapCallback<UserAntiConfig>) {
        if (UserModel.currentUser == null) {
            callback.onFail(TapTapException(1200, "no verified user"))
        } else {
            callback.onSuccess(UserAntiConfig(generateSessionId(), 60))
        }
    }
}
