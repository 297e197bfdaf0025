// Stand-in for the TapTap SDK's lifecycle tracker: registered with the Application by TapTapSdk.init and
// forwards resumed and paused activities to the registered listeners.
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private val listeners = CopyOnWriteArrayList<TapActivityLifecycleCallbacks>()
    private var application: Application? = null

    fun init(app: Application) {
        if (application === app) return
        application?.unregisterActivityLifecycleCallbacks(this)
        application = app
        app.registerActivityLifecycleCallbacks(this)
    }

    fun registerActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        listeners.addIfAbsent(callback)
    }

    fun unregisterActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        listeners.remove(callback)
    }

    override fun onActivityResumed(activity: Activity) = listeners.forEach { it.onActivityResumed(activity) }

    override fun onActivityPaused(activity: Activity) = listeners.forEach { it.onActivityPaused(activity) }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
