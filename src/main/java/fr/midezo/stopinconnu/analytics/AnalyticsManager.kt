/*
 * Wraps one Matomo tracker and sends events and screen views through it. Each track call first
 * checks the global send flag, so nothing is sent while consent is off. Blank labels or titles are
 * left out of the hit.
 */
package fr.midezo.stopinconnu.analytics

import android.app.Application
import org.matomo.sdk.Matomo
import org.matomo.sdk.Tracker
import org.matomo.sdk.TrackerBuilder
import org.matomo.sdk.extra.TrackHelper

class AnalyticsManager(app: Application) {

    private val tracker: Tracker = TrackerBuilder.createDefault(
        "https://stats.example/matomo.php",
        3
    ).build(Matomo.getInstance(app))

    /**
     * Called by the consent bridge; it is separate from the send flag that the track methods
     * check.
     */
    fun setOptOut(optOut: Boolean) {
        tracker.setOptOut(optOut)
    }

    fun trackEvent(category: String, action: String, label: String? = null) {
        if (!GlobalAnalyticsState.enabled) return

        val b = TrackHelper.track().event(category, action)
        if (!label.isNullOrBlank()) b.name(label)
        b.with(tracker)
    }

    fun trackScreen(path: String, title: String? = null) {
        if (!GlobalAnalyticsState.enabled) return

        val b = TrackHelper.track().screen(path)
        if (!title.isNullOrBlank()) b.title(title)
        b.with(tracker)
    }

    fun trackStartup(apiLevel: Int) {
        // Example: on API 34 this sends category "Android API" and action "34".
        trackEvent("Android API", apiLevel.toString(), "StopInconnu startup")
    }
}
