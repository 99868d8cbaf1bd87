/*
 * Turns per-activity lifecycle events into app-level foreground transitions by keeping the set of
 * started activities. It calls started when that set goes from empty to one and stopped when the
 * last member leaves.
 */
package com.teltalia

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ForegroundSync(
    private val started: () -> Unit,
    private val stopped: () -> Unit,
) : Application.ActivityLifecycleCallbacks {
    private val visible = mutableSetOf<Activity>()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        val wasEmpty = visible.isEmpty()
        visible += activity
        if (wasEmpty) started()
    }

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) {
        if (visible.remove(activity) && visible.isEmpty()) stopped()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    /**
     * Destruction counts as stopping, and remove returning false for an absent activity keeps
     * stopped from firing twice.
     */
    override fun onActivityDestroyed(activity: Activity) = onActivityStopped(activity)
}
