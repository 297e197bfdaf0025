/*
 * Pairs the nativeClass and json strings in one serializable value.
 */
package com.taptap.sdk.core.internal.ue

import kotlinx.serialization.Serializable

/**
 * Both properties have defaults, so kotlinx.serialization treats them as optional when decoding.
 */
@Serializable
data class TapCoreUEModuleOption(
    val nativeClass: String = "",
    val json: String = "",
)
