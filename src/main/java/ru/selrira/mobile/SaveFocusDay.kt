/*
 * Sets a note's focusDay to today() and saves it under its "_key".
 */
package ru.selrira.mobile

import org.json.JSONObject

suspend fun saveFocusDay(repository: PlanoRepository, note: JSONObject) {
    val key = note.text("_key")
    val body = noteBody(note).put("focusDay", today())
    repository.saveNote(key, body)
}
