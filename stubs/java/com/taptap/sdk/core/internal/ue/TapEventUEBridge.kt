// Stand-in for the TapTap SDK's analytics engine bridge: parses the engine's params and hands them to the
// open-log stand-in (LocalOpenLogService), which keeps the properties and logs the events.
package com.taptap.sdk.core.internal.ue

import com.taptap.sdk.common.services.LocalOpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.reply
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.requireInit
import org.json.JSONArray
import org.json.JSONObject

/** A JSON object's text as a map (empty for null or blank); malformed text throws. */
internal fun props(json: String?): Map<String, Any?> =
    if (json.isNullOrBlank()) emptyMap() else JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.opt(it) } }

internal object TapEventUEBridge {
    private val log = LocalOpenLogService

    /** A purchase: the params' fields, with its "properties" object (or its JSON text) merged in. */
    fun logPurchasedEvent(params: String?) = reply {
        val p = props(params)
        requireInit()
        log.logEvent("purchase", p - "properties" + props(p["properties"]?.toString()))
    }

    private fun properties(kind: String, op: String, params: String?) = reply { log.setProperties(kind, op, props(params)) }

    fun deviceInitialize(params: String?) = properties("device", "initialize", params)

    fun deviceUpdate(params: String?) = properties("device", "update", params)

    fun deviceAdd(params: String?) = properties("device", "add", params)

    fun userInitialize(params: String?) = properties("user", "initialize", params)

    fun userUpdate(params: String?) = properties("user", "update", params)

    fun userAdd(params: String?) = properties("user", "add", params)

    fun addCommonProperty(key: String, value: String) = reply {
        require(key.isNotBlank()) { "key is required" }
        log.commonProperties[key] = value
    }

    fun addCommonProperties(params: String?) = reply { log.commonProperties += props(params) }

    fun clearCommonProperty(key: String) = reply {
        require(key.isNotBlank()) { "key is required" }
        log.commonProperties -= key
    }

    /** [keys]: a JSON array of names. */
    fun clearCommonProperties(keys: String) = reply { JSONArray(keys).let { a -> repeat(a.length()) { log.commonProperties -= a.getString(it) } } }

    fun clearAllCommonProperties() = reply { log.commonProperties.clear() }

    fun setOAID(oaid: String) = reply {
        require(oaid.isNotBlank()) { "oaid is required" }
        log.sdkInfo["oaid"] = oaid
    }

    fun logDeviceLoginEvent() = reply {
        requireInit()
        log.logEvent("device_login")
    }

    /** The engine supplies its dynamic properties natively; this stand-in has no such hook, so it only records the call. */
    fun registerDynamicProperties() = reply { TapLogger.logi("OpenLog", "dynamic properties registered (none supplied here)") }
}
