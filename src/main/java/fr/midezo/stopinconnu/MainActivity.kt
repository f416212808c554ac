/*
 * Builds the app's entry screen. At startup it asks for the call-screening role when that role is
 * not held, then shows a set of tabs in Compose. Each tab switch is reported to analytics. The
 * Contacts tab sits behind a permission gate that shows the contact list only after READ_CONTACTS
 * is granted. Once access is granted, the gate asks FingerprintManager for contact fingerprints on
 * an IO thread while the contacts screen loads its own list from the repository.
 */
package fr.midezo.stopinconnu

import android.app.role.RoleManager
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import fr.midezo.stopinconnu.analytics.AnalyticsManager
import fr.midezo.stopinconnu.data.ContactPhone
import fr.midezo.stopinconnu.data.ContactsRepository
import fr.midezo.stopinconnu.ui.BlockLogScreen
import fr.midezo.stopinconnu.ui.ParamScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android binds the screening service only for the holder of the call-screening role.
        val roleManager = getSystemService(RoleManager::class.java)!!
        if (!roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
            // The launcher is registered during onCreate, before the activity starts, which the
            // Activity Result API requires. The result callback is empty, so the outcome of the
            // request is not read here; the role check simply runs again each time the activity is
            // created.
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
                .launch(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING))
        }
        // The cast throws ClassCastException unless the application object really is a
        // StopInconnuApp.
        val analytics = (application as StopInconnuApp).analytics
        setContent {
            MaterialTheme {
                HomeTabs(analytics = analytics)
            }
        }
    }
}

@Composable
private fun HomeTabs(
    modifier: Modifier = Modifier,
    analytics: AnalyticsManager
) {
    // The list is remembered so its order stays fixed across recompositions, because that order
    // sets both the tab positions and the index passed to TabRow.
    val tabs = remember { HomeTab.values().toList() }
    // rememberSaveable keeps the chosen tab across rotation and process recreation; enum values
    // are Serializable, so they fit in the saved state. The first launch opens on Settings.
    var selectedTab by rememberSaveable { mutableStateOf(HomeTab.Settings) }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // selectedTab always comes from the same enum values, so indexOf returns a valid index
        // here.
        TabRow(selectedTabIndex = tabs.indexOf(selectedTab)) {
            tabs.forEach { tab ->
                Tab(
                    selected = tab == selectedTab,
                    onClick = { selectedTab = tab },
                    text = { Text(tab.label) }
                )
            }
        }
        // Because the effect is keyed on selectedTab, a screen view is sent once at first
        // composition and once per tab change, not on every recomposition. A recreated activity
        // sends it again.
        LaunchedEffect(selectedTab) {
            analytics.trackScreen(selectedTab.analyticsPath, selectedTab.analyticsTitle)
        }

        val screenModifier = Modifier
            .fillMaxSize()
            .padding(16.dp)

        when (selectedTab) {
            HomeTab.Settings -> ParamScreen(screenModifier)
            HomeTab.Blocked -> BlockLogScreen(screenModifier)
            HomeTab.Contacts -> ContactsPermissionGate {
                ContactsScreen(screenModifier)
            }
        }
    }
}

@Composable
private fun ContactsPermissionGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Permission is checked only when this state is first created, so a change made outside the
    // app is seen only after the gate leaves composition and comes back, for example by switching
    // tabs.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        )
    }

    // A denial leaves hasPermission false, so the prompt stays on screen and the button can launch
    // the request again.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> hasPermission = granted }
    )

    if (hasPermission) {
        // This runs each time the granted branch enters composition. The returned fingerprints are
        // not used here, so the call matters only for its effect on the shared FingerprintManager
        // instance.
        LaunchedEffect(Unit) {
            withContext(Dispatchers.IO) {
                FingerprintManager.getInstance(context).getContactFingerprints()
            }
        }
        content()
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text("L’application a besoin d’accéder à vos contacts pour reconnaître les numéros.")
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = { permissionLauncher.launch(android.Manifest.permission.READ_CONTACTS) },
                content = { Text("Autoriser l’accès aux contacts") }
            )
        }
    }
}

@Composable
private fun ContactsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val repo = remember { ContactsRepository(context) }
    // Both values live only while this screen is composed, so leaving the tab and coming back
    // reloads every number from the repository.
    var contacts by remember { mutableStateOf<List<ContactPhone>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // While the load is running, the header reads a count of 0 and "Chargement…" is shown; the
    // list appears only after loading turns false.
    LaunchedEffect(Unit) {
        loading = true
        contacts = withContext(Dispatchers.IO) {
            repo.loadAllNumbers()
        }
        loading = false
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Contacts détectés : ${contacts.size}",
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(12.dp))
        if (loading) {
            Text("Chargement…")
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(contacts) { contact ->
                    Column {
                        Text(contact.name, style = MaterialTheme.typography.bodyLarge)
                        Text(contact.number, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
