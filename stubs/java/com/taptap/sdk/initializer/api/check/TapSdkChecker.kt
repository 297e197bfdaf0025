// Stand-in for the TapTap SDK's init check.
package com.taptap.sdk.initializer.api.check

import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.TapInitState

object TapSdkChecker {
    fun checkInitialize(): Boolean = TapTapSdk.initState == TapInitState.Success
}
