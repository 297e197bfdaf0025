// Stand-in for the TapTap SDK's anti-addiction settings: the v2 token cached per user (KVUtil), the real-name config
// of the last fetch and the texts of the play-time alerts.
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserInfo
import com.taptap.sdk.kit.internal.utils.KVUtil

object TapComplianceSettings {
    private const val TOKEN_V2 = "compliance_cached_v2_"
    internal var config: RealNameConfig? = null

    val cachedAccessTokenV2: String
        get() = KVUtil.getString(TOKEN_V2 + TapComplianceInternal.userId).orEmpty()

    fun cacheAccessTokenV2(token: String) = KVUtil.putString(TOKEN_V2 + TapComplianceInternal.userId, token)

    fun clearAllCachedToken(userId: String) = KVUtil.remove(TOKEN_V2 + userId)

    fun getRealNameConfig() = config

    fun generateAlertMessage(userInfo: UserInfo) = generateAlertMessage(userInfo.remainTime, "", "")

    /** [remainTime] in seconds; a blank title or description gets the default text for that time. */
    fun generateAlertMessage(remainTime: Int, title: String, description: String): Map<String, Any?> = mapOf(
        "title" to title.ifBlank { if (remainTime > 0) "健康游戏提示" else "今日游戏时间已用完" },
        "description" to description.ifBlank {
            if (remainTime > 0) "你当前为未成年账号，今日剩余游戏时长 ${(remainTime + 59) / 60} 分钟，请合理安排游戏时间。"
            else "你当前为未成年账号，今日游戏时长已用完（剩余 0 分钟），请注意休息，明天再来。"
        },
        "remain_time" to remainTime,
    )
}
