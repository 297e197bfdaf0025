// Stand-in for the TapTap SDK's init callback.
package com.taptap.sdk.initializer.api

interface TapInitCallback {
    fun onInitSuccess()

    fun onInitFail(errorCode: Int, errorMsg: String)
}
