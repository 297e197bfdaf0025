// Stand-in for the TapTap SDK's health reminder dialog (1002 under review, 1003 time used up, 1004 time left):
// closing it with the positive button tells TapComplianceInternal that the game may be played.
package com.taptap.sdk.compliance.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.os.Bundle
import com.taptap.sdk.compliance.HealthReminderCallback
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.widget.ComplianceUIHelper

class HealthReminderDialog : DialogFragment() {
    private var type = 0
    private var title = ""
    private var description = ""
    private var positiveText = ""
    private var negativeText = ""
    private var callback: HealthReminderCallback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        val builder = AlertDialog.Builder(activity)
            .setTitle(title.ifEmpty { if (type == 1002) "实名信息审核中" else "健康游戏提示" })
            .setMessage(description.ifEmpty { if (type == 1002) "你的实名信息正在审核中，审核通过后即可进入游戏。" else "" })
            .setPositiveButton(positiveText.ifEmpty { "确定" }) { _, _ ->
                callback?.onPositive()
                dismiss()
                TapComplianceInternal.noticeGamePlayable()
            }
        if (negativeText.isNotEmpty()) builder.setNegativeButton(negativeText) { _, _ -> callback?.onNegative() }
        if (type == 1002) builder.setNeutralButton("切换账号") { _, _ -> callback?.onNeutral() }
        return builder.create()
    }

    /** A reminder during play shows on the screen in front; never on a destroyed one. */
    override fun show(manager: FragmentManager, tag: String?) {
        val target = ComplianceUIHelper.resumedActivity?.fragmentManager ?: manager
        if (!target.isDestroyed) super.show(target, tag)
    }

    companion object {
        fun newInstance(
            type: Int,
            title: String = "",
            description: String = "",
            positiveText: String = "",
            negativeText: String = "",
            callback: HealthReminderCallback? = null,
        ) = HealthReminderDialog().also {
            it.type = type
            it.title = title
            it.description = description
            it.positiveText = positiveText
            it.negativeText = negativeText
            it.callback = callback
        }
    }
}
