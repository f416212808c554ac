/*
 * Stores each blocked call as a row in a SQLite table and exposes the newest rows as a Flow.
 * Writes (logBlocked, clearAll) run on the IO dispatcher and then bump the changes counter.
 * latestFlow maps each counter value to a fresh query, so collectors see the table again after
 * every write. The counter belongs to one object, so the shared instance from getInstance is what
 * lets a collector see writes made elsewhere; a second object would keep its own counter and miss
 * them.
 */
package fr.midezo.stopinconnu.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** The log of blocked calls, in a SQLite table on the device. */
class BlockLogRepository private constructor(context: Context) :
    SQLiteOpenHelper(context, "block_log.db", null, 1) {

    /** Bumped after each write, so that every latestFlow queries again. */
    private val changes = MutableStateFlow(0)

    /**
     * Runs only when the database file is first created; the AUTOINCREMENT id also orders rows
     * inserted in the same millisecond.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE block_events (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT NOT NULL, " +
                "display_name TEXT, reason TEXT NOT NULL, timestamp INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    suspend fun logBlocked(phone: String, displayName: String?, reason: String) {
        withContext(Dispatchers.IO) {
            val values = ContentValues().apply {
                put("phone", phone)
                put("display_name", displayName)
                put("reason", reason)
                // Stamped here at insert time in epoch milliseconds, the unit BlockEvent.timestamp
                // expects.
                put("timestamp", System.currentTimeMillis())
            }
            writableDatabase.insert("block_events", null, values)
        }
        // Bumped only after the insert has returned, so the query this triggers already sees the
        // new row.
        changes.update { it + 1 }
    }

    /** The newest [limit] events, newest first, emitted again after each change. */
    fun latestFlow(limit: Int): Flow<List<BlockEvent>> = changes.map {
        // A StateFlow hands a new collector its current value at once, so the first collection
        // runs one query without any write. DESC on timestamp, then id, puts the later of two
        // same-millisecond inserts first; the limit is bound as a string argument, for example
        // "100".
        readableDatabase.rawQuery(
            "SELECT phone, display_name, reason, timestamp FROM block_events " +
                "ORDER BY timestamp DESC, id DESC LIMIT ?",
            arrayOf(limit.toString())
        ).use { cursor ->
            List(cursor.count) {
                // List(cursor.count) calls this once per row, so each index moves one row forward.
                // Columns 0 to 3 follow the SELECT order, and a NULL display_name comes back as
                // null.
                cursor.moveToNext()
                BlockEvent(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3))
            }
        }
    }.flowOn(Dispatchers.IO)

    suspend fun clearAll() {
        // A null where clause deletes every row; the bump after it makes collectors query again
        // and get an empty list.
        withContext(Dispatchers.IO) { writableDatabase.delete("block_events", null, null) }
        changes.update { it + 1 }
    }

    companion object {
        @Volatile
        private var instance: BlockLogRepository? = null

        /**
         * Double-checked locking: the unlocked read serves later calls, and the second check
         * inside the lock stops two threads from each building an instance.
         */
        fun getInstance(context: Context): BlockLogRepository =
            instance ?: synchronized(this) {
                instance ?: BlockLogRepository(context.applicationContext).also { instance = it }
            }
    }
}
