// Stand-in for the TapTap SDK's session id helper.
package com.taptap.sdk.kit.internal.extensions

import java.util.UUID

fun generateSessionId(): String = UUID.randomUUID().toString()
