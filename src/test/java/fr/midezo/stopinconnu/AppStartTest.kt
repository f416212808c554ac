/*
 * Restarts the app by calling StopInconnuApp.onCreate over state stored or granted beforehand,
 * then polls with eventually, since start-up work finishes after onCreate returns. One test
 * expects a startup hit in the log under the tag "Matomo" and analytics switched on; the other
 * expects the contacts cache filled with normalised numbers. clearStoredState runs after each
 * test.
 */
package fr.midezo.stopinconnu

import android.Manifest.permission.READ_CONTACTS
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import fr.midezo.stopinconnu.analytics.AnalyticsConsent
import fr.midezo.stopinconnu.analytics.GlobalAnalyticsState
import fr.midezo.stopinconnu.data.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** A fresh start of the app (StopInconnuApp.onCreate) over what is already stored or granted. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    private val app = ApplicationProvider.getApplicationContext<StopInconnuApp>()

    @After
    fun clear() = clearStoredState(app)

    @Test
    fun startWithConsentGrantedTracksTheStartup() {
        // Stored before onCreate, so the start-up code finds consent already granted.
        runBlocking { SettingsRepository(app).setAnalyticsConsent(AnalyticsConsent.GRANTED) }
        app.onCreate()
        eventually {
            ShadowLog.getLogsForTag("Matomo").any {
                // Tracker.track writes the hit's entries as key=value pairs joined by spaces, in
                // insertion order, so name comes last and the action is the device's SDK level.
                it.msg.endsWith("category=Android API action=${Build.VERSION.SDK_INT} name=StopInconnu startup")
            }
        }
        eventually { GlobalAnalyticsState.enabled }
    }

    @Test
    fun startWithContactsPermissionFillsTheCache() {
        // Numbers no other test loads, as the cache outlives a test.
        FakeContactsProvider.install("Denis" to "06 55 44 33 22", "Emma" to "07 66 55 44 33")
        // Granted before onCreate, so start-up is allowed to read the contacts.
        shadowOf(app).grantPermissions(READ_CONTACTS)
        app.onCreate()
        // Each number, normalised under the default France region, gains +33 and loses its leading
        // 0: "06 55 44 33 22" becomes "+33655443322".
        eventually { ContactsCache.contains("+33655443322") && ContactsCache.contains("+33766554433") }
    }
}
