// Stand-ins for the TapTap SDK's anti-addiction callbacks: the game's result callback and the SDK dialogs' callbacks.
package com.taptap.sdk.compliance

import com.taptap.sdk.compliance.bean.UserInfo

interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, *>?)
}

interface ComplianceAuthorizationCallback {
    fun onSwitchAccount()

    fun onTapAuthorize()

    fun onManualVerify()
}

interface HealthReminderCallback {
    fun onPositive()

    fun onNegative()

    fun onNeutral()
}

interface RealNameVerifyCallback {
    fun onVerifyPass(userInfo: UserInfo?)

    fun onBack()

    fun onSwitchAccount()
}
