// Stand-in for the TapTap SDK's key-value store: the app's SharedPreferences file "taptap_sdk".
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.content.SharedPreferences
import com.taptap.sdk.core.TapTapSdk

object KVUtil {
    private val prefs: SharedPreferences
        get() = TapTapSdk.context.getSharedPreferences("taptap_sdk", Context.MODE_PRIVATE)

    fun getBoolean(key: String, default: Boolean = false) = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()
}
