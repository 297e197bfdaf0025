// Stand-in for the TapTap SDK's event (analytics) options and their builder.
package com.taptap.sdk.core

import org.json.JSONObject

class TapTapEventOptions private constructor(
    val enableTapTapEvent: Boolean,
    val channel: String,
    val autoIAPEventEnabled: Boolean,
    val overrideBuiltInParameters: Boolean,
    val disableAutoLogDeviceLogin: Boolean,
    val oaidCert: String?,
    val disableReflectionOAID: Boolean,
    val properties: JSONObject,
) {
    class Builder {
        private var enableTapTapEvent = true
        private var channel = ""
        private var autoIAPEventEnabled = true
        private var overrideBuiltInParameters = false
        private var disableAutoLogDeviceLogin = false
        private var oaidCert: String? = null
        private var disableReflectionOAID = true
        private val properties = JSONObject()

        fun enableTapTapEvent(value: Boolean) = apply { enableTapTapEvent = value }
        fun channel(value: String) = apply { channel = value }
        fun autoIAPEventEnabled(value: Boolean) = apply { autoIAPEventEnabled = value }
        fun overrideBuiltInParameters(value: Boolean) = apply { overrideBuiltInParameters = value }
        fun disableAutoLogDeviceLogin(value: Boolean) = apply { disableAutoLogDeviceLogin = value }
        fun setOaidCert(value: String?) = apply { oaidCert = value }
        fun disableReflectionOAID(value: Boolean) = apply { disableReflectionOAID = value }

        /** Later calls add to the properties given before; a key given again takes the later value. */
        fun properties(value: JSONObject) = apply { value.keys().forEach { properties.put(it, value.get(it)) } }

        fun build() = TapTapEventOptions(enableTapTapEvent, channel, autoIAPEventEnabled, overrideBuiltInParameters,
            disableAutoLogDeviceLogin, oaidCert, disableReflectionOAID, properties)
    }

    companion object {
        fun builder() = Builder()
    }
}
