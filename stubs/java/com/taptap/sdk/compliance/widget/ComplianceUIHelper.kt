// Stand-in for the TapTap SDK's anti-addiction UI helper: loading is a short toast (never covers the caller's screen),
// and it keeps the resumed activity so that a reminder during play shows on the screen in front.
package com.taptap.sdk.compliance.widget

import android.app.Activity
import android.widget.Toast
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import java.lang.ref.WeakReference

object ComplianceUIHelper : TapActivityLifecycleCallbacks {
    private var loading: Toast? = null
    private var resumed: WeakReference<Activity>? = null

    init {
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(this)
    }

    /** The activity in front, if one is resumed and not finishing. */
    internal val resumedActivity: Activity? get() = resumed?.get()?.takeUnless { it.isFinishing || it.isDestroyed }

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (resumed?.get() === activity) resumed = null
    }

    fun showLoading(activity: Activity) {
        hideLoading()
        loading = Toast.makeText(activity, "加载中…", Toast.LENGTH_SHORT).apply { show() }
    }

    fun hideLoading() {
        loading?.cancel()
        loading = null
    }

    fun showToast(activity: Activity, text: String) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
}
