package fr.midezo.stopinconnu

import android.content.Context
import fr.midezo.stopinconnu.data.ContactsRepository
import fr.midezo.stopinconnu.data.SettingsRepository
import fr.midezo.stopinconnu.utils.PhoneNormalizer
import kotlinx.coroutines.flow.first

/**
 * Holds the contacts' numbers normalised as the screening service normalises an incoming number:
 * E.164 under the stored country region, or the raw number when it does not normalise.
 */
class FingerprintManager private constructor(context: Context) {
    private val contacts = ContactsRepository(context)
    private val settings = SettingsRepository(context)

    @Volatile
    var fingerprints: Set<String> = emptySet()
        private set

    /** Loads the contacts again, keeps their fingerprints and returns them. */
    suspend fun getContactFingerprints(): Set<String> {
        // Only the region current at load time is used; a later region change shows only after the
        // next load.
        val region = settings.countryRegionFlow.first()
        val loaded = contacts.loadAllNumbers()
            .map { PhoneNormalizer.normalize(it.number, region) ?: it.number }
            .toSet()
        // The whole set is swapped in one volatile write, so readers see the old set or the new
        // one, never a partial one.
        fingerprints = loaded
        return loaded
    }

    companion object {
        @Volatile
        var instance: FingerprintManager? = null
            private set

        fun getInstance(context: Context): FingerprintManager =
            instance ?: synchronized(this) {
                // The application context is kept, as this instance outlives any activity.
                instance ?: FingerprintManager(context.applicationContext).also { instance = it }
            }
    }
}
