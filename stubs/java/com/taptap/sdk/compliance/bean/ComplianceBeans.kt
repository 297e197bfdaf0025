// Stand-ins for the TapTap SDK's anti-addiction beans (the answers of its real-name and anti-addiction service).
package com.taptap.sdk.compliance.bean

import com.taptap.sdk.initializer.api.model.RegionType
import kotlinx.serialization.Serializable

@Serializable
data class IdentityVerifyState(val verifyState: String, val accessToken: String)

@Serializable
data class CheckPaymentResult(val allowed: Boolean?, val text: Text? = null) {
    @Serializable
    data class Text(val decline: String? = null)
}

/** [remainTime] in seconds; -1 for an adult (no limit). */
data class CheckPlayResult(val remainTime: Int, val title: String, val description: String)

data class RealNameConfig(val regionType: RegionType, val verifyEnable: Boolean, val manualAuthEnable: Boolean)

/** [interval] in seconds: how often timing reports play time. */
data class UserAntiConfig(val sessionId: String?, val interval: Int)

/** [ageLimit] 0, 8, 16 or 18 (lower bound of the age range); [remainTime] in seconds, -1 for an adult. */
data class UserInfo(val userId: String, val accessToken: String, val ageLimit: Int, val remainTime: Int) {
    fun isAdult() = ageLimit >= 18

    fun isLimitedAge() = ageLimit in 0..17
}
