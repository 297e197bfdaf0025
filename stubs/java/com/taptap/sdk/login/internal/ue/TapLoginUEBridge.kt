// Stand-in for the TapTap SDK's login engine bridge: sign-in through TapTapLogin, its outcome to the engine's callback.
package com.taptap.sdk.login.internal.ue

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.ASYNC
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.err
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.ok
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.reply
import com.taptap.sdk.kit.internal.enginebridge.EngineReply.send
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import org.json.JSONArray
import org.json.JSONObject

internal object TapLoginUEBridge {
    private fun json(a: TapTapAccount) =
        JSONObject().put("openId", a.openId).put("unionId", a.unionId).put("name", a.name).put("accessToken", a.accessToken)

    /** [scopesJson]: a JSON array of scope names. The account, a cancel or a failure go to [callback]. */
    fun loginWithScopes(activity: Activity, scopesJson: String, callback: EngineBridgeCallback): String {
        val scopes = try {
            JSONArray(scopesJson).let { a -> Array(a.length()) { a.getString(it) } }
        } catch (e: Exception) {
            return err("Scopes must be a JSON array of strings: ${e.message}")
        }
        if (scopes.isEmpty()) return err("Scopes must not be empty")
        TapTapLogin.loginWithScopes(activity, scopes, object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) = callback.send(ok(json(result)))

            override fun onCancel() = callback.send(JSONObject().put("success", false).put("cancel", true).put("message", "Login canceled").toString())

            override fun onFail(exception: TapTapException) = callback.send(err(exception.message, exception.code))
        })
        return ASYNC
    }

    fun logout() = reply { TapTapLogin.logout() }

    fun getCurrentAccount(): String = TapTapLogin.getCurrentTapAccount()?.let { ok(json(it)) } ?: err("No TapTap account is logged in")
}
