/*
 * Process-wide send flag, false until consent is applied.
 */
package fr.midezo.stopinconnu.analytics

object GlobalAnalyticsState {
    @Volatile
    var enabled: Boolean = false
}
