/*
 * Passes calls built with CallDetailsBuilder to the screening service and reads the response that
 * Robolectric's shadow recorded. Before each test, the cache holds Alice's number as
 * "+33612345678". The tests cover four cases: a contact is allowed; an unknown number is rejected,
 * silenced and logged; a hidden number or disabled filtering is allowed without a log entry; an
 * empty cache lets the call through and is refilled.
 */
package fr.midezo.stopinconnu

import android.net.Uri
import android.telecom.CallScreeningService.CallResponse
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import fr.midezo.stopinconnu.data.BlockLogRepository
import fr.midezo.stopinconnu.data.SettingsRepository
import fr.midezo.stopinconnu.screening.StopInconnuCallScreeningService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder

@RunWith(AndroidJUnit4::class)
class CallScreeningTest {
    private val app = ApplicationProvider.getApplicationContext<StopInconnuApp>()
    /**
     * setupService creates the service and runs its onCreate before any test uses it.
     */
    private val service = Robolectric.setupService(StopInconnuCallScreeningService::class.java)

    @Before
    fun fillContacts() {
        FakeContactsProvider.install("Alice" to "06 12 34 56 78")
        // init suspends until the contacts are loaded, so the cache is full before the first call.
        runBlocking { ContactsCache.init(app) }
    }

    @After
    fun clear() = clearStoredState(app)

    private fun screen(number: String?): CallResponse {
        // A null number gives a call with no handle, which is how a hidden caller arrives.
        service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(number?.let { Uri.fromParts("tel", it, null) }).build())
        // Read straight after onScreenCall, so the response must already have been given;
        // Optional.get throws if the service has not responded.
        return shadowOf(service).lastRespondToCallInput.get().callResponse
    }

    /**
     * first() takes the flow's first emission: one query of the current rows, at most 100.
     */
    private fun blocked() = runBlocking { BlockLogRepository.getInstance(app).latestFlow(100).first() }

    @Test
    fun contactIsAllowedAndUnknownNumberIsRejectedSilencedAndLogged() {
        assertFalse(screen("+33612345678").disallowCall)
        val response = screen("07 98 76 54 32")
        assertTrue(response.disallowCall && response.rejectCall && response.silenceCall)
        // The log entry is written asynchronously, so the check is polled. The phone is stored
        // normalised: "07 98 76 54 32" becomes "+33798765432".
        eventually { blocked().map { it.phone to it.reason } == listOf("+33798765432" to "blocked") }
    }

    @Test
    fun hiddenNumberAndFilteringOffAreAllowedWithoutLog() {
        assertFalse(screen(null).disallowCall)
        runBlocking { SettingsRepository(app).setFilteringEnabled(false) }
        assertFalse(screen("07 98 76 54 32").disallowCall)
        // An absence cannot be polled for, so a fixed wait gives any asynchronous write time to
        // land before the log is checked.
        Thread.sleep(200)
        assertEquals(emptyList<Any>(), blocked())
    }

    @Test
    fun emptyCacheAllowsTheCallAndFillsTheCache() {
        // Installing no rows and reloading empties the cache; Alice is put back in the provider
        // afterwards but not in the cache, so the screened call meets an empty cache.
        FakeContactsProvider.install()
        runBlocking { ContactsCache.init(app) }
        FakeContactsProvider.install("Alice" to "06 12 34 56 78")
        assertFalse(screen("07 98 76 54 32").disallowCall)
        // The call itself must trigger the reload that brings Alice's number back into the cache.
        eventually { ContactsCache.contains("+33612345678") }
        assertEquals(emptyList<Any>(), blocked())
    }
}
