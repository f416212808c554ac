/*
 * Builds the settings screen as one column: a contact-country picker, a call-filtering switch, the
 * analytics consent section, and a centred version footer pushed to the bottom. The country and
 * filtering values are read from SettingsRepository flows, collected with lifecycle awareness.
 * Changes are written back through coroutines launched from scopes tied to the composition. The
 * screen keeps no local copy of either setting, so each shown value changes only after the
 * repository's flow emits the stored value.
 */
package fr.midezo.stopinconnu.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.i18n.phonenumbers.PhoneNumberUtil
import fr.midezo.stopinconnu.StopInconnuApp
import fr.midezo.stopinconnu.data.SettingsRepository
import fr.midezo.stopinconnu.ui.settings.AnalyticsConsentSection
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun ParamScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a StopInconnuApp; the
    // app's container supplies the analytics controller below.
    val app = context.applicationContext as StopInconnuApp

    val scope = rememberCoroutineScope()
    // Keyed on context, so a new repository is created only when the context changes, not on every
    // recomposition.
    val settings = remember(context) { SettingsRepository(context) }
    // The switch shows enabled until the flow's first emission arrives.
    val filteringEnabled by settings.filteringEnabledFlow.collectAsStateWithLifecycle(initialValue = true)

    Column(modifier = modifier) {
        Text("Paramètres", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        CountryPicker(settings = settings)
        Spacer(Modifier.height(16.dp))
        HorizontalDivider()
        Text(if (filteringEnabled) "Filtrage des appels : ACTIVÉ" else "Filtrage des appels : DÉSACTIVÉ")
        // The switch is driven by the flow, not by local state, so a tap moves it only once
        // setFilteringEnabled has stored the value and the flow emits it.
        Switch(
            checked = filteringEnabled,
            onCheckedChange = { enabled ->
                scope.launch(Dispatchers.IO) { paramScreenFilterUpdate(settings, enabled) }
            },
            colors = SwitchDefaults.colors()
        )
        Spacer(Modifier.height(16.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))
        AnalyticsConsentSection(controller = app.container.analyticsController)
        Spacer(Modifier.height(16.dp))
        HorizontalDivider()

        // Spacer flexible qui s'étire pour pousser tout le contenu vers le bas
        Spacer(modifier = Modifier.weight(1f))

        // À la fin, afficher la version et le copyright centré
        Text(
            text = "v1.00.00\n© 2025 StopInconnu",
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
fun CountryPicker(settings: SettingsRepository) {
    val scope = rememberCoroutineScope()
    // "FR" is shown until the stored region is emitted.
    val selectedRegion by settings.countryRegionFlow.collectAsStateWithLifecycle(initialValue = "FR")

    val phoneUtil = remember { PhoneNumberUtil.getInstance() }
    // Computed once and kept across recompositions. It is sorted by region code, not by display
    // name. For example, "DE" gives its country name in the default locale plus "+49", paired with
    // "DE".
    val regions = remember {
        phoneUtil.supportedRegions
            .sorted()
            .map { region ->
                val name = Locale("", region).displayCountry
                val prefix = "+${phoneUtil.getCountryCodeForRegion(region)}"
                Pair("$name $prefix", region)
            }
    }

    val expanded = remember { mutableStateOf(false) }

    Column {
        Text("Pays des contacts", style = MaterialTheme.typography.titleSmall)

        ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
            // This label is used when the stored region matches no supported region, including
            // before the list has a match.
            val selected = regions.firstOrNull { it.second == selectedRegion }?.first ?: "France +33"

            // The field is read-only and ignores typed input, so the menu is the only way to
            // change the value.
            OutlinedTextField(
                value = selected,
                onValueChange = {},
                readOnly = true,
                label = { CountryFieldLabel() },
                trailingIcon = { CountryPickerTrailing(expanded = expanded) },
                modifier = Modifier.menuAnchor().fillMaxWidth()
            )

            // Dismissing the menu only closes it; the stored region stays unchanged.
            ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                CountryMenuItems(
                    regions = regions,
                    scope = scope,
                    settings = settings,
                    expanded = expanded
                )
            }
        }
    }
}

/**
 * A suspending wrapper with no dispatcher of its own; the caller decides where it runs.
 */
suspend fun paramScreenFilterUpdate(settings: SettingsRepository, enabled: Boolean) {
    settings.setFilteringEnabled(enabled)
}

@Composable
fun CountryFieldLabel() {
    Text("Pays")
}

@Composable
fun CountryPickerTrailing(expanded: MutableState<Boolean>) {
    // Reads expanded.value so the arrow icon flips as the menu opens and closes.
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
}

/** One item per ("<country> +<code>", region code) pair; a click stores the region and closes the menu. */
@Composable
fun CountryMenuItems(
    regions: List<Pair<String, String>>,
    scope: CoroutineScope,
    settings: SettingsRepository,
    expanded: MutableState<Boolean>
) {
    // Each click launches the save on the picker's scope without changing dispatcher. It closes
    // the menu at once, without waiting for the write to finish.
    regions.forEach { (label, region) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                scope.launch { settings.setCountryRegion(region) }
                expanded.value = false
            }
        )
    }
}
