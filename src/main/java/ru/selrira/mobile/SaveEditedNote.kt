/*
 * Saves the edited note under editKey, clearing the editor on success and showing failures in
 * error.
 */
package ru.selrira.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun saveEditedNote(
    repository: PlanoRepository,
    body: JSONObject,
    editKey: MutableState<String?>,
    editorText: MutableState<String>,
    error: MutableState<String>,
    savingNote: MutableState<Boolean>,
) {
    try {
        repository.saveNote(editKey.value, body)
        editorText.value = ""
    } catch (e: Exception) {
        // Uses a fixed fallback text when the exception has no message.
        error.value = e.message ?: "Не удалось сохранить"
    } finally {
        // Runs on success and failure alike, so savingNote is reset either way.
        savingNote.value = false
    }
}
