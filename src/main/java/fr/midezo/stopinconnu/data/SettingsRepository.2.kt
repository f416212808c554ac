package fr.midezo.stopinconnu.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Extension Context pour accéder au DataStore
val Context.userSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_settings")
