// Stand-in for the TapTap SDK's current anti-addiction user: built from the real-name record of the v2 token.
package com.taptap.sdk.compliance.model

import com.taptap.sdk.compliance.api.IdentityVerifyApi
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.UserInfo

object UserModel {
    @Volatile
    var currentUser: UserInfo? = null
        internal set

    fun updateIdentifyState(state: IdentityVerifyState) {
        currentUser = if (state.verifyState == "pass") IdentityVerifyApi.userInfo(state.accessToken) else null
    }

    fun unbindUser() {
        currentUser = null
    }
}
