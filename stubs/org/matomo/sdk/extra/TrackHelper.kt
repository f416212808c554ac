// Stand-in for the Matomo Android SDK's TrackHelper: builds an event or screen hit and hands it
// to the Tracker, which logs it in place of sending it.
package org.matomo.sdk.extra

import org.matomo.sdk.Tracker

class TrackHelper private constructor() {
    companion object {
        fun track() = TrackHelper()
    }

    fun event(category: String, action: String) = Hit(mapOf("category" to category, "action" to action))

    fun screen(path: String) = Hit(mapOf("path" to path))

    class Hit(params: Map<String, String>) {
        private val params = params.toMutableMap()

        fun name(name: String) = apply { params["name"] = name }

        fun title(title: String) = apply { params["title"] = title }

        fun with(tracker: Tracker) = tracker.track(params)
    }
}
