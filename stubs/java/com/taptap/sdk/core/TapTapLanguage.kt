// Stand-in for the TapTap SDK's language setting: the engine sends the ordinal.
package com.taptap.sdk.core

enum class TapTapLanguage {
    AUTO, ZH_HANS, EN, ZH_HANT, JA, KO, TH, ID;

    companion object {
        fun from(value: Int): TapTapLanguage = entries.getOrElse(value) { AUTO }
    }
}
