/*
 * Holds one immutable snapshot of app state: the user, server origin, lock, connectivity and sync
 * flags, a message, cached JSON record lists and outbox entries.
 */
package ru.selrira.mobile

import org.json.JSONObject

/**
 * Every field has a default, so AppState() starts with no user, offline, not syncing and with
 * empty lists.
 */
data class AppState(
    val user: JSONObject? = null,
    val origin: String = "https://workspace.example",
    val locked: Boolean = false,
    val online: Boolean = false,
    val syncing: Boolean = false,
    val message: String = "",
    val lastSync: Long = 0L,
    val projects: List<JSONObject> = emptyList(),
    val notes: List<JSONObject> = emptyList(),
    val assignments: List<JSONObject> = emptyList(),
    val colleagues: List<JSONObject> = emptyList(),
    val focus: List<JSONObject> = emptyList(),
    val outbox: List<Outbox> = emptyList(),
    val browserLogin: JSONObject? = null,
    val syncError: Boolean = false,
)
