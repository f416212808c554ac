package fr.midezo.stopinconnu.analytics

import android.content.Context
import fr.midezo.stopinconnu.StopInconnuApp

object AnalyticsSdkBridge {
    fun applyConsent(context: Context, enabled: Boolean) {
        val app = context.applicationContext
        
        // Contrôle SDK (opt-out)
        (app as? StopInconnuApp)?.analytics?.setOptOut(!enabled)

        // On n’envoie rien tant que pas enabled
        GlobalAnalyticsState.enabled = enabled
    }
}
