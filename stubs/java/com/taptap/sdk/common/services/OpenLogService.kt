// Stand-in for the TapTap SDK's open-log (analytics) service. Its server is not rebuilt: LocalOpenLogService
// writes each event, with the common properties then in force, to the log through TapLogger. The device id and
// the user id are kept on the device (KVUtil); common, device and user properties are kept in memory.
package com.taptap.sdk.common.services

import com.taptap.sdk.core.TapTapEventOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.requireInit
import com.taptap.sdk.kit.internal.utils.KVUtil
import org.json.JSONObject
import java.util.UUID

interface OpenLogService {
    fun setExtraAppDurationParams(params: Map<String, Any?>)

    fun logEvent(name: String, properties: Map<String, Any?>? = null)
}

internal object LocalOpenLogService : OpenLogService {
    private const val DEVICE_ID = "openlog_device_id"
    private const val USER_ID = "openlog_user_id"
    val commonProperties = linkedMapOf<String, Any?>()
    private val durationParams = linkedMapOf<String, Any?>()
    private val deviceProperties = linkedMapOf<String, Any?>()
    private val userProperties = linkedMapOf<String, Any?>()

    /** Set by the engine bridge (setPlatformAndVersion, setSDKArtifact, setOAID); sent with open logs and events. */
    val sdkInfo = linkedMapOf<String, Any?>()

    val deviceId: String
        get() = requireInit().let { KVUtil.getString(DEVICE_ID) ?: UUID.randomUUID().toString().also { KVUtil.putString(DEVICE_ID, it) } }

    var userId: String?
        get() = if (TapSdkChecker.checkInitialize()) KVUtil.getString(USER_ID) else null
        set(value) {
            requireInit()
            if (value == null) KVUtil.remove(USER_ID) else KVUtil.putString(USER_ID, value)
        }

    /** At SDK init: the event options' properties become common properties. */
    fun applyOptions(options: TapTapEventOptions) {
        options.properties.keys().forEach { commonProperties[it] = options.properties.get(it) }
        if (options.channel.isNotEmpty()) sdkInfo["channel"] = options.channel
        if (!options.disableAutoLogDeviceLogin) logEvent("device_login")
    }

    override fun setExtraAppDurationParams(params: Map<String, Any?>) {
        durationParams.putAll(params)
        TapLogger.logi("OpenLog", "duration params ${JSONObject(durationParams)}")
    }

    override fun logEvent(name: String, properties: Map<String, Any?>?) {
        if (TapTapSdk.eventOptions?.enableTapTapEvent == false) {
            TapLogger.logi("OpenLog", "event $name dropped: TapTap events are disabled")
            return
        }
        val all = linkedMapOf<String, Any?>("device_id" to runCatching { deviceId }.getOrNull(), "user_id" to userId)
        all.putAll(sdkInfo)
        all.putAll(commonProperties)
        all.putAll(properties.orEmpty())
        TapLogger.logi("OpenLog", "event $name ${JSONObject(all.filterValues { it != null })}")
    }

    fun openLog(project: String, version: String, action: String, properties: Map<String, Any?>) {
        val all = LinkedHashMap(sdkInfo).apply { putAll(properties) }
        TapLogger.logi("OpenLog", "open log $project/$version $action ${JSONObject(all)}")
    }

    /** kind "device" or "user"; op "initialize" (keep what is set), "update" (overwrite) or "add" (add numbers). */
    fun setProperties(kind: String, op: String, properties: Map<String, Any?>) {
        val target = if (kind == "device") deviceProperties else userProperties
        requireInit()
        if (kind == "user") checkNotNull(userId) { "No user: call setUserId first" }
        if (op == "add") properties.forEach { (k, v) -> require(v is Number) { "$kind $op needs a number for $k" } }
        properties.forEach { (k, v) ->
            when (op) {
                "initialize" -> target.putIfAbsent(k, v)
                "update" -> target[k] = v
                else -> {
                    val sum = (target[k] as? Number ?: 0).toDouble() + (v as Number).toDouble()
                    target[k] = if (sum % 1 == 0.0) sum.toLong() else sum
                }
            }
        }
        logEvent("${kind}_$op", properties)
        TapLogger.logi("OpenLog", "$kind properties ${JSONObject(target)}")
    }
}
