/*
 * Stored consent states; only GRANTED turns sending on.
 */
package fr.midezo.stopinconnu.analytics

enum class AnalyticsConsent {
    UNKNOWN,
    GRANTED,
    DENIED
}
