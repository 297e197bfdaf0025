// Stand-in for the TapTap SDK's shared JSON setup: unknown keys ignored, a missing nullable field reads as null.
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

object TapJson {
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** Null for an empty string; malformed JSON throws, with a one-line message (callers put it in replies). */
    inline fun <reified T> decodeFromString(s: String): T? = if (s.isEmpty()) null else try {
        json.decodeFromString<T>(s)
    } catch (e: SerializationException) {
        throw SerializationException(e.message?.substringBefore('\n'), e)
    }
}
