// Stand-in for the Matomo Android SDK, which no registry reached here serves: only the members
// that StopInconnu calls. Nothing goes over the network; a hit is written to the Android log
// under the tag "Matomo" where the SDK would send it.
package org.matomo.sdk

import android.content.Context
import android.util.Log

class Matomo private constructor(private val context: Context) {
    companion object {
        @Volatile private var instance: Matomo? = null

        @Synchronized
        fun getInstance(context: Context): Matomo =
            instance ?: Matomo(context.applicationContext).also { instance = it }
    }
}

class TrackerBuilder private constructor(private val apiUrl: String, private val siteId: Int) {
    companion object {
        fun createDefault(apiUrl: String, siteId: Int) = TrackerBuilder(apiUrl, siteId)
    }

    /**
     * The matomo argument is ignored here, while the SDK's tracker is bound to it.
     */
    fun build(matomo: Matomo) = Tracker(apiUrl, siteId)
}

class Tracker internal constructor(private val apiUrl: String, private val siteId: Int) {
    @Volatile private var optOut = false

    fun setOptOut(optOut: Boolean) {
        this.optOut = optOut
    }

    /** Sends one hit, given as its parameters; dropped while opted out. */
    internal fun track(hit: Map<String, String?>) {
        if (optOut) return
        Log.i("Matomo", "site=$siteId url=$apiUrl " + hit.entries.joinToString(" "))
    }
}
