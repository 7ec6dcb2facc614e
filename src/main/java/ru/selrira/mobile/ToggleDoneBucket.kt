/*
 * Flips a note between the done and inbox buckets and saves it.
 */
package ru.selrira.mobile

import org.json.JSONObject

suspend fun toggleDoneBucket(repository: PlanoRepository, note: JSONObject) {
    val key = note.text("_key")
    // Only "done" goes to "inbox"; any other bucket, e.g. "archive", becomes "done".
    val body = noteBody(note).put("bucket", if (note.text("bucket") == "done") "inbox" else "done")
    repository.saveNote(key, body)
}
