/*
 * Holds a SQLite cache of records keyed by kind and id, plus an outbox queue of pending changes
 * ordered by insertion. Every payload is passed through vault.seal before it is written and
 * through vault.open after it is read. The session and pairing values live in shared preferences,
 * sealed the same way. Outbox entries are added by queue, read in order by pending, annotated by
 * wire or problem, and deleted by ack. clear wipes the tables first, then the preferences, and
 * calls vault.destroy last.
 */
package ru.selrira.mobile

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * The schema is version 1, and onUpgrade throws, so raising the version requires migration code.
 */
class LocalStore(context: Context) : SQLiteOpenHelper(context, "plano-private.db", null, 1) {
    val vault = Vault()
    private val preferences = context.getSharedPreferences("plano-session", Context.MODE_PRIVATE)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE cache(kind TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(kind,id))")
        // seq AUTOINCREMENT fixes queue order. id is the UNIQUE handle returned by queue. wire may
        // be NULL, and status starts as 'pending'.
        db.execSQL(
            "CREATE TABLE outbox(seq INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT NOT NULL UNIQUE," +
                "entity_key TEXT NOT NULL,type TEXT NOT NULL,payload TEXT NOT NULL,wire TEXT," +
                "status TEXT NOT NULL DEFAULT 'pending',problem TEXT NOT NULL DEFAULT '')",
        )
    }

    /**
     * error throws IllegalStateException, aborting the open.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = error("Unsupported database upgrade")

    /**
     * Returns null when nothing is stored; otherwise the stored string is opened by the vault and
     * then parsed.
     */
    fun session() = preferences.getString("session", null)?.let { JSONObject(vault.open(it)) }
    /**
     * commit writes synchronously, and check throws IllegalStateException if the write failed.
     */
    fun session(value: JSONObject) = check(
        preferences.edit().putString("session", vault.seal(value.toString())).commit(),
    )

    fun pairing() = preferences.getString("browser-login", null)?.let { JSONObject(vault.open(it)) }
    /**
     * Passing null deletes the stored pairing.
     */
    fun pairing(value: JSONObject?) {
        val editor = preferences.edit()
        if (value == null) editor.remove("browser-login") else editor.putString("browser-login", vault.seal(value.toString()))
        check(editor.commit())
    }

    fun records(kind: String) = readableDatabase.rawQuery(
        "SELECT id,payload FROM cache WHERE kind=? ORDER BY rowid",
        arrayOf(kind),
    ).use { cursor ->
        buildList {
            // The row id is added as "_key" to the parsed copy only, not to the stored payload.
            while (cursor.moveToNext()) add(JSONObject(vault.open(cursor.getString(1))).put("_key", cursor.getString(0)))
        }
    }

    fun record(kind: String, id: String) = readableDatabase.rawQuery(
        "SELECT payload FROM cache WHERE kind=? AND id=?",
        arrayOf(kind, id),
    ).use { cursor ->
        if (cursor.moveToFirst()) JSONObject(vault.open(cursor.getString(0))).put("_key", id) else null
    }

    /**
     * Updates first and inserts only when no row matched, inside one transaction. If insertOrThrow
     * throws, the transaction rolls back.
     */
    fun put(kind: String, id: String, data: JSONObject) = atomic {
        val values = ContentValues().apply { put("payload", vault.seal(data.toString())) }
        if (writableDatabase.update("cache", values, "kind=? AND id=?", arrayOf(kind, id)) == 0) {
            values.put("kind", kind)
            values.put("id", id)
            writableDatabase.insertOrThrow("cache", null, values)
        }
    }

    fun remove(kind: String, id: String) {
        writableDatabase.delete("cache", "kind=? AND id=?", arrayOf(kind, id))
    }

    /**
     * For example, if the cache holds a and b and data holds b and c, then a is removed, b is
     * updated and c is inserted, all in one transaction.
     */
    fun replace(kind: String, data: List<JSONObject>) = atomic {
        val serverIds = data.mapTo(mutableSetOf()) { it.text("id") }
        records(kind).map { it.text("_key") }
            .filterNot(serverIds::contains)
            .forEach { id -> remove(kind, id) }
        data.forEach { item -> put(kind, item.text("id"), item) }
    }

    /**
     * When calls are nested, as in replace calling put, the inner transactions join the outer one.
     * An inner failure rolls back the whole outer transaction.
     */
    fun atomic(block: () -> Unit) {
        writableDatabase.beginTransaction()
        try {
            // If block throws, setTransactionSuccessful is skipped, so endTransaction rolls the
            // changes back.
            block()
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * The returned id is the handle later passed to wire, problem and ack.
     */
    fun queue(key: String, type: String, payload: JSONObject): String {
        val id = newId()
        writableDatabase.insertOrThrow(
            "outbox",
            null,
            ContentValues().apply {
                put("id", id)
                put("entity_key", key)
                put("type", type)
                put("payload", vault.seal(payload.toString()))
            },
        )
        return id
    }

    /**
     * Returns every entry in seq order, including those marked as conflicts.
     */
    fun pending() = readableDatabase.rawQuery(
        "SELECT id,entity_key,type,payload,wire,status,problem FROM outbox ORDER BY seq",
        null,
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(
                Outbox(
                    id = cursor.getString(0),
                    key = cursor.getString(1),
                    type = cursor.getString(2),
                    payload = JSONObject(vault.open(cursor.getString(3))),
                    wire = if (cursor.isNull(4)) null else JSONObject(vault.open(cursor.getString(4))),
                    status = cursor.getString(5),
                    problem = cursor.getString(6),
                ),
            )
        }
    }

    fun wire(id: String, value: JSONObject?) {
        writableDatabase.update(
            "outbox",
            ContentValues().apply {
                // A null value stores SQL NULL, which pending reads back as a null wire.
                if (value == null) putNull("wire") else put("wire", vault.seal(value.toString()))
            },
            "id=?",
            arrayOf(id),
        )
    }

    /**
     * The entry stays in the queue with status conflict until ack deletes it.
     */
    fun problem(id: String, message: String) {
        writableDatabase.update(
            "outbox",
            ContentValues().apply {
                put("status", "conflict")
                put("problem", message)
            },
            "id=?",
            arrayOf(id),
        )
    }

    fun ack(id: String) {
        writableDatabase.delete("outbox", "id=?", arrayOf(id))
    }

    /**
     * If the preferences commit fails, check throws before vault.destroy runs, even though the
     * tables are already empty.
     */
    fun clear() {
        atomic {
            writableDatabase.delete("outbox", null, null)
            writableDatabase.delete("cache", null, null)
        }
        check(preferences.edit().clear().commit())
        vault.destroy()
    }
}
