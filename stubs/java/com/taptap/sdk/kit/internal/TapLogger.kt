// Stand-in for the TapTap SDK's logger: writes to android.util.Log under the tag "TapSDK/<tag>".
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    fun logi(tag: String, message: String?) {
        Log.i("TapSDK/$tag", message.orEmpty())
    }

    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        Log.e("TapSDK/$tag", message.orEmpty(), throwable)
    }
}

fun logInfo(message: String?) = TapLogger.logi("Compliance", message)
