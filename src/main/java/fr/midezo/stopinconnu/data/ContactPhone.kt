/*
 * A contact's display name paired with one of its numbers.
 */
package fr.midezo.stopinconnu.data

data class ContactPhone(val name: String, val number: String)
