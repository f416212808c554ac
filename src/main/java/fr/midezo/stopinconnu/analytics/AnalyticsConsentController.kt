/*
 * Exposes the stored consent as a flow. On a user choice, it saves GRANTED or DENIED, then applies
 * it at once to the tracker opt-out and the global send flag.
 */
package fr.midezo.stopinconnu.analytics

import android.content.Context
import fr.midezo.stopinconnu.data.SettingsRepository
import kotlinx.coroutines.flow.Flow

class AnalyticsConsentController(
    private val appContext: Context,
    private val repo: SettingsRepository
) {
    val consentFlow: Flow<AnalyticsConsent> = repo.analyticsConsentFlow

    suspend fun setGranted(granted: Boolean) {
        val consent = if (granted) AnalyticsConsent.GRANTED else AnalyticsConsent.DENIED
        // Saving first means the next startup reads the choice applied now.
        repo.setAnalyticsConsent(consent)
        AnalyticsSdkBridge.applyConsent(appContext, granted)
    }
}
