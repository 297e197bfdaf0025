// Stand-in for the TapTap SDK's real-name requests: its server is not rebuilt. A user is verified once the real-name
// dialog took a name and a valid resident ID number; the record (birth date, issued v2 token) is kept with KVUtil.
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.UserInfo
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.TapLoginModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.utils.KVUtil
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.UUID

object IdentityVerifyApi {
    private const val RECORD = "compliance_record_" // + user id: "yyyyMMdd:token"
    private const val TOKEN = "compliance_owner_" // + token: user id

    fun requestIdentityVerifyInfoRemotely(callback: TapTapCallback<IdentityVerifyState>) =
        callback.onSuccess(stateOf(TapComplianceInternal.userId))

    fun getTokenWithTapToken(tapToken: String?, callback: TapTapCallback<IdentityVerifyState>) {
        if (tapToken == null && !TapLoginModel.checkAccessTokenLocally(null)) {
            callback.onFail(TapTapException(-1, "no TapTap access token"))
        } else {
            callback.onSuccess(stateOf(TapComplianceInternal.userId))
        }
    }

    private fun stateOf(userId: String): IdentityVerifyState =
        KVUtil.getString(RECORD + userId)?.let { IdentityVerifyState("pass", it.substringAfter(':')) }
            ?: IdentityVerifyState("unverified", "")

    /** Verifies [userId] by name and resident ID number; returns the issued v2 token, or null if refused. */
    fun verify(userId: String, name: String, idNumber: String): String? {
        if (userId.isEmpty() || name.isBlank()) return null
        val birth = birthDate(idNumber) ?: return null
        val token = "v2_" + UUID.randomUUID().toString().replace("-", "")
        KVUtil.putString(RECORD + userId, "${birth.format(DateTimeFormatter.BASIC_ISO_DATE)}:$token")
        KVUtil.putString(TOKEN + token, userId)
        return token
    }

    /** The birth date of an 18-digit resident ID number with a valid ISO 7064 MOD 11-2 check digit, else null. */
    fun birthDate(id: String): LocalDate? {
        if (!Regex("\\d{17}[\\dXx]").matches(id)) return null
        val sum = (0 until 17).sumOf { (id[it] - '0') * ((1 shl (17 - it)) % 11) }
        if ("10X98765432"[sum % 11] != id[17].uppercaseChar()) return null
        val birth = runCatching { LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull()
        return birth?.takeIf { it.year >= 1900 && !it.isAfter(LocalDate.now()) }
    }

    /** The user the v2 [token] was issued to, with age limit and today's remaining time; null if unknown. */
    fun userInfo(token: String): UserInfo? {
        val userId = KVUtil.getString(TOKEN + token) ?: return null
        val birth = KVUtil.getString(RECORD + userId)?.substringBefore(':') ?: return null
        val age = Period.between(LocalDate.parse(birth, DateTimeFormatter.BASIC_ISO_DATE), LocalDate.now()).years
        val ageLimit = when {
            age < 8 -> 0
            age < 16 -> 8
            age < 18 -> 16
            else -> 18
        }
        return UserInfo(userId, token, ageLimit, PlayLogModel.remainTime(userId, ageLimit))
    }
}
