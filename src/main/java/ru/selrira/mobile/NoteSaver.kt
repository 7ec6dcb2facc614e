package ru.selrira.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Saves a new note with the given title; on failure stores the error message and returns false.
internal class NoteSaver(
    private val repo: PlanoRepository,
    private val errorState: MutableState<String>
) {
    suspend operator fun invoke(title: String): Boolean {
        return try {
            val note = JSONObject().put("title", title)
            repo.saveNote(null, noteBody(note))
            true
        } catch (exception: Exception) {
            errorState.value = exception.message ?: "Не удалось сохранить"
            false
        }
    }
}
