/*
 * Starts the application: it builds the analytics tracker, then a container holding the consent
 * controller, and launches two independent background coroutines. One reads the first stored
 * consent value, applies it to the tracker opt-out and the global send flag, then records a
 * startup event. The other fills the contacts cache only when contact access is already granted.
 * analytics must be assigned before the first coroutine runs, because the bridge reaches it
 * through this application object.
 */
package fr.midezo.stopinconnu

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import fr.midezo.stopinconnu.analytics.AnalyticsConsent
import fr.midezo.stopinconnu.analytics.AnalyticsConsentController
import fr.midezo.stopinconnu.analytics.AnalyticsManager
import fr.midezo.stopinconnu.analytics.AnalyticsSdkBridge
import fr.midezo.stopinconnu.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class StopInconnuApp : Application() {
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the other.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var container: AppContainer
        private set

    class AppContainer(context: Context) {
        private val repository = SettingsRepository(context)
        val analyticsController: AnalyticsConsentController = AnalyticsConsentController(context, repository)
    }
    lateinit var analytics: AnalyticsManager
        private set

    override fun onCreate() {
        super.onCreate()

        analytics = AnalyticsManager(this)
        container = AppContainer(applicationContext)

        // The stored consent is applied off the main thread, then the startup is tracked under it.
        appScope.launch {
            val consent = container.analyticsController.consentFlow.first()
            // UNKNOWN is handled like DENIED here, so sending stays off until the user grants
            // consent.
            AnalyticsSdkBridge.applyConsent(this@StopInconnuApp, consent == AnalyticsConsent.GRANTED)
            // Runs after applyConsent, so the enabled flag already reflects stored consent and
            // trackEvent drops the hit when it is off.
            analytics.trackStartup(Build.VERSION.SDK_INT)
        }

        appScope.launch {
            val hasPermission =
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED

            // Permission is checked once at startup, so without it the cache is not filled here.
            if (hasPermission) {
                ContactsCache.init(applicationContext)
            }
        }

    }
}
