// Stand-in for the TapTap SDK's play timing: while bound, reports the played seconds every interval; a minor whose
// time runs out is told 1030 and timing stops. Adults are timed too but never blocked.
package com.taptap.sdk.compliance.model

import android.os.SystemClock
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

object TimingModel {
    /** Seconds between two reports. */
    var interval = 60L
    private var job: Job? = null
    private var userId = ""
    private var since = 0L

    fun isTiming() = job != null

    fun bind(skipFirstCheck: Boolean) {
        if (job != null) return
        userId = UserModel.currentUser?.userId ?: return
        since = SystemClock.elapsedRealtime()
        job = runOnMain {
            if (!skipFirstCheck) check()
            while (true) {
                delay(interval.coerceAtLeast(1) * 1000)
                check()
            }
        }
    }

    fun unbind() {
        val running = job ?: return
        job = null
        running.cancel()
        report()
    }

    private fun report() {
        val played = ((SystemClock.elapsedRealtime() - since) / 1000).toInt()
        since += played * 1000L
        PlayLogModel.reportPlayTime(userId, played)
    }

    private fun check() {
        report()
        val user = UserModel.currentUser ?: return
        if (user.isLimitedAge() && user.remainTime <= 0) {
            unbind()
            TapComplianceInternal.notifyMessageInternal(1030, TapComplianceSettings.generateAlertMessage(user))
        }
    }
}
