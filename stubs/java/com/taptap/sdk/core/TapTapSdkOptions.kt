// Stand-in for the TapTap SDK's init options.
package com.taptap.sdk.core

class TapTapSdkOptions @JvmOverloads constructor(
    val clientId: String,
    val clientToken: String,
    val region: Int,
    var gameVersion: String = "",
    var enableLog: Boolean = false,
    var preferredLanguage: TapTapLanguage = TapTapLanguage.AUTO,
    var screenOrientation: Int = 1,
)
