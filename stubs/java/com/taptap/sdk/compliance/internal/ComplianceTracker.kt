// Stand-in for the TapTap SDK's anti-addiction tracker: each event goes to the analytics log (OpenLogService).
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

object ComplianceTracker {
    private val openLogService: OpenLogService by ServiceManagerComponent.inject()

    fun trackStart(action: String, sessionId: String) = track("start", action, sessionId, null)

    fun trackSuccess(action: String, sessionId: String, extra: Map<String, Any?>) =
        track("success", action, sessionId, extra)

    fun trackFail(action: String, sessionId: String, extra: Map<String, Any?>, code: Int, reason: String) =
        track("fail", action, sessionId, extra + mapOf("error_code" to code, "error_msg" to reason))

    fun trackCancel(action: String, sessionId: String, extra: Map<String, Any?>) =
        track("cancel", action, sessionId, extra)

    private fun track(event: String, action: String, sessionId: String, extra: Map<String, Any?>?) =
        openLogService.logEvent("compliance_$event", mapOf("action" to action, "session_id" to sessionId) + extra.orEmpty())
}
