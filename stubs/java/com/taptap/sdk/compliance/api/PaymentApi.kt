// Stand-in for the TapTap SDK's payment-limit requests: its server is not rebuilt. Adults may pay, minors are
// declined with the reason; submitted amounts are added to the user's month total with KVUtil.
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.utils.KVUtil
import java.time.YearMonth
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PaymentApi {
    /**
     * The amount is ignored here and every minor is declined, whereas TapTap's service weighs the
     * amount against the user's limits.
     */
    fun checkPayment(amount: Int, callback: TapTapCallback<CheckPaymentResult>) {
        val user = UserModel.currentUser ?: return callback.onFail(TapTapException(-1, "no verified user"))
        callback.onSuccess(
            if (user.isAdult()) CheckPaymentResult(true)
            else CheckPaymentResult(false, CheckPaymentResult.Text("根据国家新闻出版署相关规定，未成年人暂不能在本游戏中充值。"))
        )
    }

    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement?>) {
        val user = UserModel.currentUser ?: return callback.onFail(TapTapException(-1, "no verified user"))
        val key = "compliance_paid_${user.userId}_${YearMonth.now()}"
        val total = (KVUtil.getString(key)?.toLongOrNull() ?: 0) + amount
        KVUtil.putString(key, total.toString())
        callback.onSuccess(buildJsonObject { put("amount", amount); put("month_total", total) })
    }
}
