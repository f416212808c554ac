/*
 * Reads every phone row of the device's contacts and turns each into a name–number pair, in the
 * provider's order.
 */
package fr.midezo.stopinconnu.data

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone

class ContactsRepository(private val context: Context) {

    /** Every phone number of the device's contacts, one entry per number. */
    fun loadAllNumbers(): List<ContactPhone> {
        val numbers = mutableListOf<ContactPhone>()
        // With no selection or sort, all phone rows come back. A null cursor gives an empty list,
        // and null columns become empty strings.
        context.contentResolver.query(
            Phone.CONTENT_URI,
            arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER),
            null,
            null,
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                numbers += ContactPhone(cursor.getString(0).orEmpty(), cursor.getString(1).orEmpty())
            }
        }
        return numbers
    }
}
