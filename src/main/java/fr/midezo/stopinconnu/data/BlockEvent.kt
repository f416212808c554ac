package fr.midezo.stopinconnu.data

/** One blocked call; timestamp is in epoch milliseconds. */
data class BlockEvent(
    val phone: String,
    val displayName: String?,
    val reason: String,
    val timestamp: Long
)
