// Stand-in for TapTap sign-in: its server is not rebuilt. A plain dialog asks for an account name; the openId is
// derived from the name (same name, same openId) and each sign-in gets a new access token.
package com.taptap.sdk.login

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import java.util.UUID

object TapTapLogin {
    /**
     * The account is kept only in memory, so it is gone once the process ends; the real SDK keeps
     * the signed-in account across launches.
     */
    @Volatile
    private var account: TapTapAccount? = null

    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        if (!TapSdkChecker.checkInitialize()) {
            callback.onFail(TapTapException(-1, "TapTapSdk is not initialized"))
            return
        }
        TapLogger.logi("TapTapLogin", "login with scopes ${scopes.joinToString()}")
        // The scopes are only logged here; the real sign-in asks TapTap to authorize them.
        LoginDialog().also { it.callback = callback }.show(activity.fragmentManager, "TapTapLoginDialog")
    }

    internal fun signIn(name: String): TapTapAccount {
        val openId = UUID.nameUUIDFromBytes("openid:$name".toByteArray()).toString().replace("-", "")
        val unionId = UUID.nameUUIDFromBytes("unionid:$name".toByteArray()).toString().replace("-", "")
        return TapTapAccount(openId, unionId, name, UUID.randomUUID().toString()).also { account = it }
    }

    @JvmStatic
    fun logout() {
        account = null
    }

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = account
}

class LoginDialog : DialogFragment() {
    internal var callback: TapTapCallback<TapTapAccount>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val name = EditText(activity).apply { hint = "TapTap 账号名"; setSingleLine() }
        return AlertDialog.Builder(activity)
            .setTitle("TapTap 登录")
            .setView(name)
            .setPositiveButton("登录") { _, _ ->
                val text = name.text.toString().trim()
                if (text.isEmpty()) {
                    callback?.onFail(TapTapException(-2, "account name is empty"))
                } else {
                    callback?.onSuccess(TapTapLogin.signIn(text))
                }
            }
            .setNegativeButton("取消") { _, _ -> callback?.onCancel() }
            .create().apply { setCanceledOnTouchOutside(false) }
    }

    /** The back key cancels like the Cancel button. */
    override fun onCancel(dialog: DialogInterface?) {
        callback?.onCancel()
    }
}
