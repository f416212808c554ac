package fr.midezo.stopinconnu.screening

import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import fr.midezo.stopinconnu.ContactsCache
import fr.midezo.stopinconnu.StopInconnuApp
import fr.midezo.stopinconnu.data.BlockLogRepository
import fr.midezo.stopinconnu.data.SettingsRepository
import fr.midezo.stopinconnu.utils.PhoneNormalizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * StopInconnuCallScreeningService est le service principal de filtrage
 * des appels entrants pour l'application StopInconnu.
 *
 * Il utilise l'API CallScreeningService d'Android.
 */
class StopInconnuCallScreeningService : CallScreeningService() {

    /**
     * SupervisorJob keeps one failed log write or cache load from cancelling the other coroutines
     * in this scope. IO suits the database and contacts work.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val settingsRepository by lazy { SettingsRepository(applicationContext) }

    /**
     * Point d'entrée principal appelé par Android à chaque appel entrant.
     * @param details Informations sur l'appel (numéro, type, etc.)
     */
    override fun onScreenCall(details: Call.Details) {
        val phoneNumber = extractNumber(details.handle)

        // Calls without a usable number, such as hidden callers, are never blocked.
        if (phoneNumber == null) {
            // Pas de numéro identifiable → laisser passer par défaut
            allow(details)
            return
        }

        // Récupérer le code région depuis DataStore
        val countryRegion = runBlocking(Dispatchers.IO) {
            // onScreenCall must answer synchronously, so the stored region is read by blocking on
            // the first value the flow emits.
            settingsRepository.countryRegionFlow.first()
        }

        // Normaliser le numéro après récupération de la région
        val normalized = PhoneNormalizer.normalize(phoneNumber, countryRegion) ?: phoneNumber
        val analytics = (application as StopInconnuApp).analytics
        analytics.trackEvent(category = "calls", action = "new_call", label = "incoming")

        // Vérifier si le filtrage est activé
        val isEnabled = runBlocking(Dispatchers.IO) {
            settingsRepository.isFilteringEnabled()
        }

        if (!isEnabled) {
            // Le filtrage global est désactivé → laisser passer
            allow(details)
            return
        }

        // Vérifier si le cache est alimenté
        if (ContactsCache.size() == 0) {
            // Cache vide au démarrage à froid : laisser passer et initialiser le cache
            serviceScope.launch {
                // While the cache is empty every call is allowed and the cache is filled in the
                // background. A phone with no contacts at all therefore never gets a call blocked.
                ContactsCache.init(applicationContext)
            }
            allow(details)
            return
        }

        // Vérifier si le numéro est dans les contacts
        val isInContacts = ContactsCache.contains(normalized)

        if (isInContacts) {
            // Contact connu → laisser passer
            allow(details)
        } else {
            // Numéro inconnu → bloquer et logger
            serviceScope.launch {
                BlockLogRepository.getInstance(applicationContext).logBlocked(normalized, displayName = null, reason = "blocked")
            }
            analytics.trackEvent(category = "calls", action = "blocked", label = "contacts_only")
            // The call is rejected and silenced, but it still appears in the call log and still
            // shows a notification.
            val response = CallResponse.Builder()
                .setDisallowCall(true)
                .setRejectCall(true)
                .setSilenceCall(true)
                .setSkipCallLog(false)
                .setSkipNotification(false)
                .build()

            respondToCall(details, response)
        }
    }

    /**
     * Extrait le numéro de téléphone depuis l'URI de l'appel entrant.
     * @param handle URI contenant le numéro
     * @return Numéro au format texte, ou null si non identifiable.
     */
    private fun extractNumber(handle: Uri?): String? {
        if (handle == null) return null
        // Only "tel" handles yield a number. Any other scheme counts as unidentified and is
        // allowed.
        return if (handle.scheme == "tel") {
            handle.schemeSpecificPart
        } else {
            null
        }
    }

    /**
     * Laisse passer l'appel normalement (aucune restriction).
     */
    private fun allow(callDetails: Call.Details) {
        val response = CallResponse.Builder()
            .setDisallowCall(false)
            .build()
        respondToCall(callDetails, response)
    }

    override fun onDestroy() {
        // Cancelling the scope can drop a log write or cache load that has not finished.
        serviceScope.cancel()
        super.onDestroy()
    }
}
