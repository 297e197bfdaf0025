// Stand-in for the TapTap SDK's play log and play-state check: its server is not rebuilt. Play time that timing
// reports is kept per user per day with KVUtil; a minor has 60 minutes a day less that time, adults no limit.
package com.taptap.sdk.compliance.model

import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.utils.KVUtil
import java.time.LocalDate

object PlayLogModel {
    private const val MINOR_DAILY_SECONDS = 60 * 60
    private var session = ""
    val sessionId: String get() = session

    fun setSessionId(sessionId: String) {
        session = sessionId
    }

    private fun key(userId: String) = "compliance_played_${userId}_${LocalDate.now()}"

    private fun playedToday(userId: String) = KVUtil.getString(key(userId))?.toIntOrNull() ?: 0

    /** Seconds left today: -1 (no limit) for an adult. */
    fun remainTime(userId: String, ageLimit: Int) =
        if (ageLimit >= 18) -1 else (MINOR_DAILY_SECONDS - playedToday(userId)).coerceAtLeast(0)

    /** Adds [seconds] to today's play time of [userId] and refreshes the current user's remaining time. */
    fun reportPlayTime(userId: String, seconds: Int) {
        if (userId.isEmpty() || seconds <= 0) return
        KVUtil.putString(key(userId), (playedToday(userId) + seconds).toString())
        UserModel.currentUser?.takeIf { it.userId == userId }?.let {
            UserModel.currentUser = it.copy(remainTime = remainTime(userId, it.ageLimit))
        }
    }

    fun checkUserState(callback: TapTapCallback<CheckPlayResult>) {
        val user = UserModel.currentUser ?: return callback.onFail(TapTapException(-1, "no verified user"))
        val remain = remainTime(user.userId, user.ageLimit)
        UserModel.currentUser = user.copy(remainTime = remain)
        val text = if (remain < 0) emptyMap() else TapComplianceSettings.generateAlertMessage(remain, "", "")
        callback.onSuccess(CheckPlayResult(remain, text["title"] as? String ?: "", text["description"] as? String ?: ""))
    }
}
