/*
 * Test helpers shared by the test classes. FakeContactsProvider registers under the contacts
 * authority and answers every query with the rows last installed. clearStoredState empties the
 * settings, the block log and the analytics flag after each test. eventually polls a condition on
 * the calling thread for up to 5 s.
 */
package fr.midezo.stopinconnu

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.datastore.preferences.core.edit
import fr.midezo.stopinconnu.analytics.GlobalAnalyticsState
import fr.midezo.stopinconnu.data.BlockLogRepository
import fr.midezo.stopinconnu.data.userSettingsDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric

/** Stands in for the device's contacts provider (Android's, not the app's): name and number rows. */
class FakeContactsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            // Selection, arguments and sort are ignored. Each projected column gets the row's
            // number for Phone.NUMBER and the name for any other column, so the DISPLAY_NAME and
            // NUMBER projection yields name, number.
            contacts.forEach { (name, number) -> addRow(projection!!.map { if (it == Phone.NUMBER) number else name }) }
        }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        @Volatile
        var contacts: List<Pair<String, String>> = emptyList()

        fun install(vararg rows: Pair<String, String>) {
            contacts = rows.toList()
            // Registers the provider again under ContactsContract.AUTHORITY, so queries from the
            // app's resolver reach it.
            Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY)
        }
    }
}

/** Robolectric keeps static state across the tests of a run: each test clears what it stored. */
fun clearStoredState(context: Context) = runBlocking {
    // Clearing the DataStore resets consent, country and filtering to their defaults for the next
    // test.
    context.userSettingsDataStore.edit { it.clear() }
    // clearAll also bumps the change counter, so any collector still running sees an empty list.
    BlockLogRepository.getInstance(context).clearAll()
    GlobalAnalyticsState.enabled = false
}

fun eventually(check: () -> Boolean) {
    // 100 tries at 50 ms each make the 5 s named in the failure message; the check runs on the
    // calling thread.
    repeat(100) {
        if (check()) return
        Thread.sleep(50)
    }
    fail("condition not met in 5 s")
}
