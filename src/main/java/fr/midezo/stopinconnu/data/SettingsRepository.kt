/*
 * Keeps three user settings (filtering switch, analytics consent, country region) in the one
 * "user_settings" Preferences DataStore. Each setting is read as a Flow mapped from the shared
 * data stream, with a default when the key is unset. Setters write through edit, and every flow
 * then emits the new value.
 */
package fr.midezo.stopinconnu.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import fr.midezo.stopinconnu.analytics.AnalyticsConsent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Extension Context pour accéder au DataStore
val Context.userSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_settings")

class SettingsRepository(private val context: Context) {

    // These key strings are the stored identifiers, so renaming one loses the values already saved
    // under it.
    private object Keys {
        val FILTERING_ENABLED = booleanPreferencesKey("filtering_enabled")
        val ANALYTICS_CONSENT = stringPreferencesKey("analytics_consent")
        val COUNTRY_REGION    = stringPreferencesKey("country_region")
    }

    // A missing key means true, so filtering stays on until it is explicitly set to false.
    val filteringEnabledFlow: Flow<Boolean> = context.userSettingsDataStore.data
        .map { prefs -> prefs[Keys.FILTERING_ENABLED] ?: true }

    // Consent is stored as the enum name, and an absent or unrecognised string maps to UNKNOWN.
    val analyticsConsentFlow: Flow<AnalyticsConsent> = context.userSettingsDataStore.data
        .map { prefs ->
            when (prefs[Keys.ANALYTICS_CONSENT]) {
                AnalyticsConsent.GRANTED.name -> AnalyticsConsent.GRANTED
                AnalyticsConsent.DENIED.name  -> AnalyticsConsent.DENIED
                else -> AnalyticsConsent.UNKNOWN
            }
        }

    // Without a stored value this emits "FR". setCountryRegion stores whatever string it gets.
    val countryRegionFlow: Flow<String> = context.userSettingsDataStore.data
        .map { prefs -> prefs[Keys.COUNTRY_REGION] ?: "FR" }

    suspend fun setFilteringEnabled(enabled: Boolean) {
        context.userSettingsDataStore.edit { prefs ->
            prefs[Keys.FILTERING_ENABLED] = enabled
        }
    }

    // first() suspends until DataStore yields its current value, then returns that single
    // snapshot.
    suspend fun isFilteringEnabled(): Boolean = filteringEnabledFlow.first()

    // Writing UNKNOWN stores "UNKNOWN", which the else branch above reads back as UNKNOWN.
    suspend fun setAnalyticsConsent(consent: AnalyticsConsent) {
        context.userSettingsDataStore.edit { prefs ->
            prefs[Keys.ANALYTICS_CONSENT] = consent.name
        }
    }

    suspend fun setCountryRegion(region: String) {
        context.userSettingsDataStore.edit { prefs ->
            prefs[Keys.COUNTRY_REGION] = region
        }
    }
}
