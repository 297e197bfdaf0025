// Stand-in for the TapTap SDK's compliance engine bridge: compliance results go to the engine's native side
// (TapComplianceUERouter.nativeOnComplianceEvent), payment results to the engine's callback.
package com.taptap.sdk.compliance.internal.ue

import android.app.Activity
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.ASYNC
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.err
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.ok
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.reply
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.requireInit
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.send
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

internal object TapComplianceUEBridge {
    private val engineCallback = object : TapTapComplianceCallback {
        override fun onComplianceResult(code: Int, extra: Map<String, *>?) {
            try {
                TapComplianceUERouter.nativeOnComplianceEvent(code, extra?.let { JSONObject(it).toString() })
            } catch (e: LinkageError) { // the engine's native side is not loaded
                TapLogger.loge("TapComplianceUEBridge", "compliance result $code not delivered", e)
            }
        }
    }

    private fun flag(params: String) = requireNotNull(params.trim().lowercase().toBooleanStrictOrNull()) { "Expected true or false: $params" }

    /** A positive whole amount (plain or {"amount":N}); a compliance session with a verified user. */
    private fun amount(params: String): Int {
        val text = if (params.trimStart().startsWith("{")) JSONObject(params).opt("amount")?.toString().orEmpty() else params.trim()
        val amount = requireNotNull(text.toIntOrNull()?.takeIf { it > 0 }) { "Invalid amount: $params" }
        checkNotNull(UserModel.currentUser) { "No compliance user: call startup first" }
        return amount
    }

    private fun <T> toEngine(callback: EngineBridgeCallback, data: (T) -> JsonElement?) = object : TapTapCallback<T> {
        override fun onSuccess(result: T) = callback.send(ok(data(result)))

        override fun onFail(exception: TapTapException) = callback.send(err(exception.message, exception.code))
    }

    fun registerComplianceCallback() = reply { TapTapCompliance.registerComplianceCallback(engineCallback) }

    fun unregisterComplianceCallback() = reply { TapTapCompliance.unregisterComplianceCallback(engineCallback) }

    fun setShowSwitchAccount(params: String) = reply { TapComplianceInternal.showSwitchAccount = flag(params) }

    fun setUseAgeRange(params: String) = reply {
        val use = flag(params)
        requireInit()
        TapComplianceInternal.setUseAgeRange(use)
    }

    /** [params]: the user identity, plain or {"userIdentifier":...}; the result goes to the native side. */
    fun startup(activity: Activity, params: String) = reply {
        val id = if (params.trimStart().startsWith("{")) JSONObject(params).optString("userIdentifier") else params
        require(id.isNotBlank()) { "userIdentifier is required" }
        requireInit()
        TapTapCompliance.startup(activity, id)
    }

    fun exit() = reply { TapTapCompliance.exit() }

    fun checkPaymentLimit(activity: Activity, params: String, callback: EngineBridgeCallback): String = reply {
        TapComplianceInternal.checkPayment(activity, amount(params), toEngine<CheckPaymentResult>(callback) {
            TapJson.json.encodeToJsonElement(CheckPaymentResult.serializer(), it)
        })
        return ASYNC
    }

    fun submitPayment(params: String, callback: EngineBridgeCallback): String = reply {
        TapComplianceInternal.submitPayment(amount(params), toEngine<JsonElement?>(callback) { it })
        return ASYNC
    }

    fun getAgeRange() = reply { TapComplianceInternal.getUserAgeRange() }

    fun getUserRemainTime() = reply { TapComplianceInternal.getRemainingTime() }

    fun getCurrentAccessToken() = reply { TapComplianceInternal.getCurrentAccessToken() }
}
