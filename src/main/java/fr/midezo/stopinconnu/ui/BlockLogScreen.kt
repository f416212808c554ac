/*
 * Compose screen for the blocked-call log. It collects a list of block events from the shared
 * repository as lifecycle-aware state and derives everything from that list: the title count, the
 * empty message or the scrolling rows. A "clear all" button opens a confirmation dialog, and only
 * its OK button deletes, in a coroutine tied to this composition.
 */
package fr.midezo.stopinconnu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.midezo.stopinconnu.data.BlockEvent
import fr.midezo.stopinconnu.data.BlockLogRepository
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

@Composable
fun BlockLogScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember keeps the one repository reference across recompositions instead of calling
    // getInstance on each one.
    val repository = remember { BlockLogRepository.getInstance(context) }
    // Collection runs only while the lifecycle is at least STARTED, and starts from an empty list,
    // so the empty message shows until the first emission; the title count is the size of whatever
    // list latestFlow(100) emits.
    val events by repository.latestFlow(100).collectAsStateWithLifecycle(initialValue = emptyList())
    // This scope is cancelled when the screen leaves composition, which also cancels a clearAll
    // still running in it.
    val scope = rememberCoroutineScope()

    // Held with remember, not rememberSaveable, so an open dialog is closed by a configuration
    // change.
    var showConfirmation by remember { mutableStateOf(false) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Barre : titre + bouton "tout effacer" aligné à droite
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Appels bloqués : ${events.size}",
                style = MaterialTheme.typography.titleMedium
            )

            // Clicks are ignored while the list is empty, so the dialog never opens with nothing
            // to delete.
            TextButton(
                onClick = { if (events.isNotEmpty()) showConfirmation = true }
            ) {
                Text(text = "Tout effacer")
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        if (events.isEmpty()) {
            Text(
                text = "Aucun appel bloqué pour le moment.",
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            LazyColumn {
                // No key is given, so rows are identified by their position in the list.
                items(events) { event ->
                    BlockedCallRow(event)
                }
            }
        }
    }

    // ---------------- POPUP DE CONFIRMATION ----------------
    if (showConfirmation) {
        // Tapping outside or pressing back closes the dialog without deleting anything.
        AlertDialog(
            onDismissRequest = { showConfirmation = false },
            title = { Text("Tout effacer ?") },
            text = {
                Text("Cette opération supprimera définitivement les journaux d'appels.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirmation = false
                        scope.launch {
                            // The list is not cleared here; it empties when the flow emits after
                            // the deletion.
                            repository.clearAll()
                        }
                    }
                ) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmation = false }) {
                    Text("Annuler")
                }
            }
        )
    }
}

@Composable
private fun BlockedCallRow(event: BlockEvent) {
    Column(
        modifier = Modifier.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null displayName falls back to the phone number.
        Text(text = event.displayName ?: event.phone, style = MaterialTheme.typography.bodyLarge)

        // Date reads the timestamp as epoch milliseconds; the formatter uses the default locale
        // and is created anew on each recomposition.
        Text(
            text = "${event.reason} — ${
                DateFormat.getDateTimeInstance().format(Date(event.timestamp))
            }",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
