// Stand-in for the TapTap SDK's anti-addiction entry point: hands the calls to TapComplianceInternal.
package com.taptap.sdk.compliance

import android.app.Activity
import com.taptap.sdk.compliance.internal.TapComplianceInternal

object TapTapCompliance {
    @JvmStatic
    fun startup(activity: Activity, userIdentifier: String) =
        TapComplianceInternal.startupWithTapTap(activity, userIdentifier)

    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) =
        TapComplianceInternal.registerComplianceCallback(callback)

    @JvmStatic
    fun unregisterComplianceCallback(callback: TapTapComplianceCallback) =
        TapComplianceInternal.unregisterComplianceCallback(callback)

    /** Ends the session silently (no callback): the gate calls it while handling 1000 and 1001. */
    @JvmStatic
    fun exit() = TapComplianceInternal.unbindUserWithoutNotification()
}
