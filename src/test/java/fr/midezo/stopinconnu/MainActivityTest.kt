/*
 * Drives MainActivity through Compose UI tests on each tab: Settings (screening-role request,
 * country picker, filtering switch, analytics consent, privacy link), Blocked (list order, dates,
 * clear with confirmation) and Contacts (permission request, listing, cache reload). Choices are
 * read back from SettingsRepository, and analytics hits are read from the log lines under the tag
 * "Matomo". Asynchronous effects are awaited with waitUntil, which uses a 5 s limit.
 * clearStoredState runs after each test.
 */
package fr.midezo.stopinconnu

import android.Manifest.permission.READ_CONTACTS
import android.app.role.RoleManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import fr.midezo.stopinconnu.analytics.AnalyticsConsent
import fr.midezo.stopinconnu.analytics.GlobalAnalyticsState
import fr.midezo.stopinconnu.data.BlockLogRepository
import fr.midezo.stopinconnu.data.SettingsRepository
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, because the rule creates a new activity for each test.
     */
    private val app get() = compose.activity.application as StopInconnuApp
    private val settings get() = SettingsRepository(app)

    @After
    fun clear() = clearStoredState(app)

    /**
     * waitUntil takes a plain lambda, so runBlocking bridges it to suspending DataStore reads;
     * each poll reads the stored value again.
     */
    private fun waitFor(condition: suspend () -> Boolean) = compose.waitUntil(5_000) { runBlocking { condition() } }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * isSelectable restricts the match to the tab, even when another node shows the same label.
     */
    private fun clickTab(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()

    /**
     * Keeps what follows " path=" in each Matomo line. Event hits have no path and map to "", so
     * they still count. For example, "site=1 url=u path=/blocked title=Appels bloqués" gives
     * "/blocked title=Appels bloqués".
     */
    private fun screenHits() = ShadowLog.getLogsForTag("Matomo").map { it.msg.substringAfter(" path=", "") }

    @Test
    fun startShowsSettingsFirstAndAsksForTheScreeningRole() {
        compose.onNode(hasText("Paramètres") and isSelectable()).assertIsSelected()
        compose.onNodeWithText("Pays des contacts").assertIsDisplayed()
        // The role request is started for a result when the activity opens;
        // nextStartedActivityForResult takes that intent.
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.action)
        assertEquals(RoleManager.ROLE_CALL_SCREENING, request.getStringExtra(Intent.EXTRA_ROLE_NAME))
    }

    @Test
    fun pickingACountryStoresItAndShowsIt() {
        compose.onNodeWithText("France +33").performClick()
        // Opening the menu lists every country; performScrollTo brings Belgium into view before it
        // is clicked.
        compose.onNodeWithText("Belgium +32").performScrollTo().performClick()
        waitFor { settings.countryRegionFlow.first() == "BE" }
        // Exactly one "Belgium +32" node means the menu has closed and only the selected value
        // remains.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Belgium +32").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("France +33").assertDoesNotExist()
    }

    @Test
    fun filteringSwitchStoresTheChoice() {
        // onNode needs a single match, and the filtering switch is the screen's only toggleable
        // node.
        compose.onNode(isToggleable()).performClick()
        waitFor { !settings.isFilteringEnabled() }
        waitForText("Filtrage des appels : DÉSACTIVÉ")
        compose.onNode(isToggleable()).performClick()
        waitFor { settings.isFilteringEnabled() }
        waitForText("Filtrage des appels : ACTIVÉ")
    }

    @Test
    fun analyticsFollowTheConsentChoice() {
        compose.onNodeWithText("Statut : à définir").assertIsDisplayed()
        // Consent starts undefined after clearStoredState; "Activer" grants it, and the test waits
        // for the tracker to be enabled before any screen is tracked.
        compose.onNodeWithText("Activer").performClick()
        waitFor { settings.analyticsConsentFlow.first() == AnalyticsConsent.GRANTED }
        waitForText("Statut : OPT\u2011IN (collecte activée)")
        compose.waitUntil(5_000) { GlobalAnalyticsState.enabled }
        clickTab("Appels bloqués")
        compose.waitForIdle()
        // The list must contain only the Blocked tab's screen view, with path and title from
        // HomeTab.Blocked; any other Matomo line would add an entry.
        assertEquals(listOf("/blocked title=Appels bloqués"), screenHits())

        clickTab("Paramètres")
        compose.onNodeWithText("Gérer").performClick()
        compose.onNodeWithText("Ne pas activer").performClick()
        waitFor { settings.analyticsConsentFlow.first() == AnalyticsConsent.DENIED }
        compose.waitUntil(5_000) { !GlobalAnalyticsState.enabled }
        // Snapshot taken after the tracker is off; the Contacts tab switch must add nothing to it.
        val hits = screenHits()
        clickTab("Contacts")
        compose.waitForIdle()
        assertEquals(hits, screenHits())

        clickTab("Paramètres")
        compose.onNodeWithText("Politique de confidentialité").performClick()
        // The privacy-policy link must open the page through an ACTION_VIEW intent.
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://privacy.example/politique-confidentialite", view.dataString)
    }

    @Test
    fun blockedTabListsNewestFirstAndClearsOnConfirmation() {
        clickTab("Appels bloqués")
        compose.onNodeWithText("Aucun appel bloqué pour le moment.").assertIsDisplayed()
        val log = BlockLogRepository.getInstance(app)
        runBlocking {
            // Two entries a few milliseconds apart; the second has the later timestamp or, on a
            // tie, the higher id, so it is listed first.
            log.logBlocked("+33611111111", displayName = null, reason = "blocked")
            log.logBlocked("+33622222222", displayName = null, reason = "blocked")
        }
        waitForText("Appels bloqués : 2")
        // Returns the text of every node containing part, in the order the semantics tree holds
        // them.
        fun texts(part: String) = compose.onAllNodesWithText(part, substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(listOf("+33622222222", "+33611111111"), texts("+336"))
        // Each row's second line is the reason, a dash and the timestamp in the default date-time
        // format; the expected lines are rebuilt from the stored timestamps.
        val dates = runBlocking { log.latestFlow(100).first() }
            .map { "blocked — " + DateFormat.getDateTimeInstance().format(Date(it.timestamp)) }
        assertEquals(dates, texts("blocked — "))

        compose.onNodeWithText("Tout effacer").performClick()
        // Cancelling the dialog must leave both entries in place.
        compose.onNodeWithText("Annuler").performClick()
        compose.onNodeWithText("Appels bloqués : 2").assertIsDisplayed()
        compose.onNodeWithText("Tout effacer").performClick()
        compose.onNodeWithText("OK").performClick()
        waitForText("Aucun appel bloqué pour le moment.")
    }

    @Test
    fun contactsTabAsksForThePermissionThenListsTheContacts() {
        FakeContactsProvider.install("Alice" to "06 12 34 56 78", "Bruno" to "07 98 76 54 32")
        clickTab("Contacts")
        compose.onNodeWithText("Autoriser l’accès aux contacts").performClick()
        // The tab's button requests exactly the READ_CONTACTS permission.
        assertArrayEquals(arrayOf(READ_CONTACTS), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(READ_CONTACTS)
        // Leaving the tab and coming back makes it check the permission again and load the
        // contacts.
        clickTab("Paramètres")
        clickTab("Contacts")
        waitForText("Contacts détectés : 2")
        compose.onNodeWithText("Alice").assertIsDisplayed()
        // The number is shown as stored in the contacts, not normalised.
        compose.onNodeWithText("07 98 76 54 32").assertIsDisplayed()

        // New provider rows; revisiting the tab must reload the shared cache, so Chloé's number
        // appears there normalised.
        FakeContactsProvider.install("Alice" to "06 12 34 56 78", "Chloé" to "06 11 22 33 44")
        clickTab("Paramètres")
        clickTab("Contacts")
        compose.waitUntil(5_000) { ContactsCache.contains("+33611223344") }
    }
}
