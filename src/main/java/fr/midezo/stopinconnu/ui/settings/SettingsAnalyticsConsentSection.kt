/*
 * Shows a settings card with the current analytics consent and lets the user change it through a
 * dialog. Consent is read from the controller's consentFlow and written only through setGranted in
 * a coroutine, so the status text changes when the flow emits, not when a button is pressed. The
 * dialog opens on its own while consent is UNKNOWN, and otherwise from the manage button.
 */
package fr.midezo.stopinconnu.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.midezo.stopinconnu.analytics.AnalyticsConsent
import fr.midezo.stopinconnu.analytics.AnalyticsConsentController
import kotlinx.coroutines.launch

/**
 * privacyPolicyUrl is parsed as a URI and passed unchanged to a VIEW intent.
 */
@Composable
fun AnalyticsConsentSection(
    controller: AnalyticsConsentController,
    modifier: Modifier = Modifier,
    privacyPolicyUrl: String = "https://privacy.example/politique-confidentialite"
) {
    // Launched setGranted calls are tied to this composition and are cancelled if the section
    // leaves it.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Null means the stored value has not loaded yet. It shows the loading status and does not
    // open the dialog.
    val consent by controller.consentFlow.collectAsStateWithLifecycle(initialValue = null)
    // This flag is kept only across recompositions. If the composition is rebuilt, the effect
    // below reopens the dialog while consent is still UNKNOWN.
    var showDialog by remember { mutableStateOf(false) }

    // Affiche la boîte de dialogue tant que l'utilisateur n'a pas encore fait de choix
    LaunchedEffect(consent) {
        // The effect reruns only when consent changes, and it only ever sets the flag. Dismissing
        // the dialog while consent is UNKNOWN therefore keeps it closed until the value changes.
        if (consent == AnalyticsConsent.UNKNOWN) showDialog = true
    }

    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Confidentialité & analytique", style = MaterialTheme.typography.titleMedium)
            // The branches cover each enum value plus null, with no else. A new AnalyticsConsent
            // value will not compile until it gets a status text here.
            val status = when (consent) {
                AnalyticsConsent.GRANTED -> "Statut : OPT\u2011IN (collecte activée)"
                AnalyticsConsent.DENIED  -> "Statut : OPT\u2011OUT (collecte désactivée)"
                AnalyticsConsent.UNKNOWN -> "Statut : à définir"
                null                     -> "Statut : chargement\u2026"
            }
            Text(status, style = MaterialTheme.typography.bodyMedium)

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = { showDialog = true }) { Text("Gérer") }
                OutlinedButton(onClick = {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl)))
                }) { Text("Politique de confidentialité") }
            }
        }
    }

    // Both buttons close the dialog without waiting for setGranted. Dismissing it any other way
    // leaves consent unchanged.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Activer\u00a0l'analyse anonyme ?") },
            text = {
                Text(
                    "Nous utilisons Firebase Analytics pour comprendre l\u2019usage de l\u2019application et améliorer ses performances. Aucune donnée personnelle ou GPS précis n'est envoyée."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { controller.setGranted(true) }
                    showDialog = false
                }) { Text("Activer") }
            },
            dismissButton = {
                TextButton(onClick = {
                    scope.launch { controller.setGranted(false) }
                    showDialog = false
                }) { Text("Ne pas activer") }
            }
        )
    }
}
