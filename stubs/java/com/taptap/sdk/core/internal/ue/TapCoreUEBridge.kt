// Stand-in for the TapTap SDK's core engine bridge: SDK init from the engine's config, init callbacks, language,
// and the analytics calls, which go to the open-log stand-in (LocalOpenLogService).
package com.taptap.sdk.core.internal.ue

import android.app.Activity
import com.taptap.sdk.common.services.LocalOpenLogService
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.TapInitCallback
import com.taptap.sdk.initializer.api.TapInitState
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.err
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.ok
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.reply
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.requireInit
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.send
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.serializer

internal object TapCoreUEBridge {
    private val log = LocalOpenLogService
    private val pending = mutableListOf<EngineBridgeCallback>()
    private val sdkCallback = object : TapInitCallback {
        override fun onInitSuccess() = flush(ok())

        override fun onInitFail(errorCode: Int, errorMsg: String) = flush(err(errorMsg, errorCode))
    }

    /** The init result to the callbacks waiting now (posted, so after the reply of the call that concluded init). */
    private fun flush(result: String) = synchronized(pending) { pending.toList().also { pending.clear() } }.forEach { it.send(result) }

    /** A refused config is reported with 1000 (parameter error), to the reply and to the waiting init callbacks. */
    private fun refuse(message: String): String = err(message, 1000).also { flush(it) }

    fun init(activity: Activity, params: String): String = reply {
        val config = TapCoreUEConfig.fromJson(params) ?: return refuse("Invalid init config")
        config.validate()?.let { return refuse(it) }
        val modules = config.otherOptions.map { o ->
            try {
                TapJson.json.decodeFromString(serializer(Class.forName(o.nativeClass)), o.json.ifEmpty { "{}" })
            } catch (e: Exception) {
                return refuse("Invalid module option ${o.nativeClass}: ${e.javaClass.simpleName}: ${e.message?.substringBefore('\n')}")
            }
        }
        val events = config.toEventOptions()
        TapTapSdk.addInitCallback(sdkCallback)
        TapTapSdk.init(activity.applicationContext, config.toNativeConfig(), events, *modules.toTypedArray())
        log.applyOptions(events)
    }

    /** The init result goes to [callback] once: at once if init has concluded, else when it concludes. */
    fun addInitCallback(callback: EngineBridgeCallback) {
        TapTapSdk.addInitCallback(sdkCallback)
        when (val s = TapTapSdk.initState) {
            TapInitState.Success -> callback.send(ok())
            is TapInitState.Failed -> callback.send(err(s.errorMsg, s.errorCode))
            else -> synchronized(pending) { pending += callback }
        }
    }

    fun isInitialized() = TapSdkChecker.checkInitialize()

    fun updateLanguage(code: Int) = reply {
        val language = requireNotNull(TapTapLanguage.entries.getOrNull(code)) { "Invalid language code: $code" }
        TapTapSdk.options?.preferredLanguage = language
        language.name
    }

    fun setPlatformAndVersion(platform: String, version: String) = reply {
        require(platform.isNotBlank()) { "platform is required" }
        log.sdkInfo += mapOf("platform" to platform, "platform_version" to version)
    }

    fun setSDKArtifact(artifact: String) = reply {
        require(artifact.isNotBlank()) { "artifact is required" }
        log.sdkInfo["sdk_artifact"] = artifact
    }

    fun sendOpenLog(project: String, version: String, action: String, properties: String) = reply {
        require(project.isNotBlank() && action.isNotBlank()) { "project and action are required" }
        log.openLog(project, version, action, props(properties))
    }

    fun setUserId(userId: String, properties: String?) = reply {
        require(userId.isNotBlank()) { "userId is required" }
        val p = props(properties)
        log.userId = userId
        log.logEvent("user_login", p)
    }

    fun clearUser() = reply { log.userId = null }

    /** Generated once and kept on the device; throws before SDK init (the router makes that an error reply). */
    fun getDeviceId(): String = log.deviceId

    fun logEvent(name: String, properties: String?) = reply {
        require(name.isNotBlank()) { "eventName is required" }
        val p = props(properties)
        requireInit()
        log.logEvent(name, p)
    }
}
