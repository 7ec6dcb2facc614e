/*
 * Flips a note between the archive and inbox buckets and saves it.
 */
package ru.selrira.mobile

import org.json.JSONObject

suspend fun toggleArchiveBucket(repository: PlanoRepository, note: JSONObject) {
    val key = note.text("_key")
    // Only "archive" goes to "inbox"; any other bucket, e.g. "done", becomes "archive".
    val body = noteBody(note).put("bucket", if (note.text("bucket") == "archive") "inbox" else "archive")
    repository.saveNote(key, body)
}
