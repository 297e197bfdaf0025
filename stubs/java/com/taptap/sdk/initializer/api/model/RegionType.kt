// Stand-in for the TapTap SDK's region: options region 0 is CN, 1 is INTL.
package com.taptap.sdk.initializer.api.model

enum class RegionType { CN, INTL }
