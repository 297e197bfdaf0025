// Stand-in for the TapTap SDK's manual real-name dialog: name and resident ID number, checked by the real-name
// stand-in (IdentityVerifyApi); a refused entry keeps the dialog open with the error on its field.
package com.taptap.sdk.compliance.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import com.taptap.sdk.compliance.RealNameVerifyCallback
import com.taptap.sdk.compliance.api.IdentityVerifyApi
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.model.UserModel

class RealNameVerifyDialog : DialogFragment() {
    private var userId = ""
    private var callback: RealNameVerifyCallback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        val name = EditText(activity).apply { hint = "姓名"; setSingleLine() }
        val idNumber = EditText(activity).apply { hint = "身份证号"; setSingleLine() }
        val fields = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(name)
            addView(idNumber)
        }
        return AlertDialog.Builder(activity)
            .setTitle("实名认证")
            .setMessage("请填写本人真实身份信息，仅用于防沉迷实名认证。")
            .setView(fields)
            .setPositiveButton("提交", null)
            .setNegativeButton("返回") { _, _ -> callback?.onBack() }
            .create().apply {
                setOnShowListener { getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submit(name, idNumber) } }
            }
    }

    private fun submit(name: EditText, idNumber: EditText) {
        val fullName = name.text.toString().trim()
        if (fullName.isEmpty()) {
            name.error = "请输入姓名"
            return
        }
        val token = IdentityVerifyApi.verify(userId, fullName, idNumber.text.toString().trim())
        if (token == null) {
            idNumber.error = "身份证号无效，请核对后重新输入"
            return
        }
        UserModel.updateIdentifyState(IdentityVerifyState("pass", token))
        (fragmentManager?.findFragmentByTag(TapAuthorizationDialog.TAG) as? DialogFragment)?.dismissAllowingStateLoss()
        dismiss()
        callback?.onVerifyPass(UserModel.currentUser)
    }

    companion object {
        fun newInstance(userId: String, callback: RealNameVerifyCallback) =
            RealNameVerifyDialog().also {
                it.userId = userId
                it.callback = callback
            }
    }
}
