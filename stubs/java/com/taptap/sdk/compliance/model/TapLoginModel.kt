// Stand-in for the TapTap SDK's view of the TapTap sign-in: reads the login stand-in's account and token.
package com.taptap.sdk.compliance.model

import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapLogin

object TapLoginModel {
    /** True when a TapTap account with an access token is signed in. */
    fun checkAccessTokenLocally(scopes: Any?) = !TapTapLogin.getCurrentTapAccount()?.accessToken.isNullOrEmpty()

    fun isTapLoggedIn() = TapTapLogin.getCurrentTapAccount() != null

    fun getOAuthTokenV1(callback: TapTapCallback<String>) {
        val token = TapTapLogin.getCurrentTapAccount()?.accessToken
        if (token.isNullOrEmpty()) callback.onFail(TapTapException(-1, "not signed in to TapTap")) else callback.onSuccess(token)
    }
}
