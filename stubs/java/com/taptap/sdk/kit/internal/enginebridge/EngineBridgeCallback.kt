// Stand-in for the TapTap SDK's engine callback: the game engine's side, which takes each async result as a JSON string.
package com.taptap.sdk.kit.internal.enginebridge

fun interface EngineBridgeCallback {
    fun onResult(result: String)
}
