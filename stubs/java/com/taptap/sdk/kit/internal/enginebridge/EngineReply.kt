// Stand-in for the TapTap SDK's engine-bridge replies: {"success":true[,"data":...]} or
// {"success":false[,"code":N],"message":...}, built with org.json so values are escaped.
package com.taptap.sdk.kit.internal.enginebridge

import android.os.Handler
import android.os.Looper
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject
import org.json.JSONTokener

internal object EngineReply {
    /** The reply of a call whose result follows through the engine's callback. */
    const val ASYNC = """{"success":true,"async":true}"""

    fun ok(data: Any? = Unit): String = JSONObject().put("success", true).apply {
        if (data != Unit) put("data", if (data is JsonElement) JSONTokener(data.toString()).nextValue() else data ?: JSONObject.NULL)
    }.toString()

    fun err(message: String?, code: Int? = null): String =
        JSONObject().put("success", false).apply { code?.let { put("code", it) } }.put("message", message ?: "unknown error").toString()

    fun requireInit() = check(TapSdkChecker.checkInitialize()) { "TapTapSdk is not initialized" }

    /** Sends an async [result] to the engine on the main thread, after the reply of the call that started it. */
    fun EngineBridgeCallback.send(result: String) {
        Handler(Looper.getMainLooper()).post { onResult(result) }
    }

    /** Runs [block]; its value (Unit: none) is the reply's data, and an exception becomes an error reply with its message. */
    inline fun reply(block: () -> Any?): String = try {
        ok(block())
    } catch (e: Exception) {
        err(e.message ?: e.toString())
    }
}
