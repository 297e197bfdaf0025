// Stand-in for the TapTap SDK's real-name authorization dialog: TapTap authorization, manual verification (stays
// open beneath the real-name dialog, so its Back returns here) and, when offered, switching account.
package com.taptap.sdk.compliance.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import com.taptap.sdk.compliance.ComplianceAuthorizationCallback

class TapAuthorizationDialog : DialogFragment() {
    private var showSwitchAccount = false
    private var showPhone = false
    private var callback: ComplianceAuthorizationCallback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        val builder = AlertDialog.Builder(activity)
            .setTitle("实名认证")
            .setMessage("根据国家相关规定，游戏用户需完成实名认证后方可进入游戏。")
            .setPositiveButton("TapTap 授权") { _, _ -> callback?.onTapAuthorize() }
        if (showPhone) builder.setNeutralButton("手动实名认证", null)
        if (showSwitchAccount) builder.setNegativeButton("切换账号") { _, _ -> callback?.onSwitchAccount() }
        return builder.create().apply {
            setOnShowListener {
                getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener { callback?.onManualVerify() }
            }
        }
    }

    companion object {
        const val TAG = "TapAuthorizationDialog"

        fun newInstance(isShowSwitchAccount: Boolean, isShowPhone: Boolean, callback: ComplianceAuthorizationCallback) =
            TapAuthorizationDialog().also {
                it.showSwitchAccount = isShowSwitchAccount
                it.showPhone = isShowPhone
                it.callback = callback
            }
    }
}
