// Stand-in for the TapTap SDK's error type; TapGeneralException is the same class under its other name.
package com.taptap.sdk.kit.internal.exception

open class TapTapException(val code: Int, message: String?) : Exception(message) {
    override fun toString() = "TapTapException(code=$code, message=$message)"
}

typealias TapGeneralException = TapTapException
