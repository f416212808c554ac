package fr.midezo.stopinconnu

import android.content.Context

/**
 * What the screening service asks about the contacts: it answers from the fingerprints that
 * FingerprintManager holds, so any load of them also refreshes this cache.
 */
object ContactsCache {
    /**
     * Null until FingerprintManager is first created, so every query then sees an empty set.
     */
    private val fingerprints: Set<String>
        get() = FingerprintManager.instance?.fingerprints.orEmpty()

    suspend fun init(context: Context) {
        FingerprintManager.getInstance(context).getContactFingerprints()
    }

    fun size(): Int = fingerprints.size

    fun contains(number: String): Boolean = number in fingerprints
}
