// Stand-in for the TapTap SDK's compliance module options, applied by TapTapSdk.init.
package com.taptap.sdk.compliance.option

import kotlinx.serialization.Serializable

@Serializable
class TapTapComplianceOptions @JvmOverloads constructor(
    val useAgeRange: Boolean = true,
    val showSwitchAccount: Boolean = false,
)
