// Stand-in for the TapTap SDK's activity lifecycle listener.
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity

interface TapActivityLifecycleCallbacks {
    fun onActivityResumed(activity: Activity) {}

    fun onActivityPaused(activity: Activity) {}
}
