/*
 * Holds a serializable id; updatedAt is skipped when encoding.
 */
package com.taptap.sdk.gid.data.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * On decoding, updatedAt takes the current time via its default.
 */
@Serializable
data class Gid(
    val id: String,
    @Transient val updatedAt: Long = System.currentTimeMillis()
)
