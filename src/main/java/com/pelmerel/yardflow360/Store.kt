/*
 * On-device SQLite storage: the bootstrap cache by key, and the offline outbox of requests that
 * are replayed in the order they were queued.
 */
package com.pelmerel.yardflow360

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The database file opens on the first readableDatabase or writableDatabase call, and onCreate
 * makes both tables then.
 */
class Store(context: Context) : SQLiteOpenHelper(context, "yardflow360.db", null, 1) {
    /**
     * The id is the outbox row id; a replayed item is removed by passing it to delete.
     */
    data class Item(val id: Long, val method: String, val path: String, val body: String)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE cache (key TEXT PRIMARY KEY, raw TEXT NOT NULL)")
        db.execSQL("CREATE TABLE outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, method TEXT NOT NULL, path TEXT NOT NULL, body TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Returns null when nothing has been saved under the key.
     */
    fun loadCache(key: String): String? =
        readableDatabase.rawQuery("SELECT raw FROM cache WHERE key = ?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }

    fun saveCache(key: String, raw: String) {
        // CONFLICT_REPLACE overwrites an existing row, so each key holds only the latest raw text.
        writableDatabase.insertWithOnConflict("cache", null, ContentValues().apply { put("key", key); put("raw", raw) }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun enqueue(method: String, path: String, body: String) {
        // AUTOINCREMENT never reuses an id, even after rows are deleted, so id order is the order
        // of queueing.
        writableDatabase.insert("outbox", null, ContentValues().apply { put("method", method); put("path", path); put("body", body) })
    }

    /**
     * moveToNext returns false after the last row, which ends the sequence with null; toList reads
     * every row before use closes the cursor.
     */
    fun queued(): List<Item> =
        readableDatabase.rawQuery("SELECT id, method, path, body FROM outbox ORDER BY id", null).use { c ->
            generateSequence { if (c.moveToNext()) Item(c.getLong(0), c.getString(1), c.getString(2), c.getString(3)) else null }.toList()
        }

    /**
     * An id that is no longer in the table deletes nothing.
     */
    fun delete(id: Long) { writableDatabase.delete("outbox", "id = ?", arrayOf(id.toString())) }

    /**
     * The number of requests still waiting to be replayed.
     */
    fun count(): Int = DatabaseUtils.queryNumEntries(readableDatabase, "outbox").toInt()
}
