/*
 * Draws one note of a lazy list by index as a card, followed by the pending text for the note's
 * "_key" value.
 */
package ru.selrira.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class NotesListItemContent(
    private val items: List<JSONObject>,
    private val onNote: (String) -> Unit,
    private val state: AppState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val note = items[itemIndex]
        Column {
            val title = note.text("title")
            // The description is cut to its first 130 characters and joined to the modified label
            // by a newline, with blank parts dropped, so an empty description leaves only the
            // label.
            val subtitle = note.text("description").take(130)
            ItemCard(
                title = title,
                subtitle = listOf(subtitle, noteModifiedLabel(note)).filter { it.isNotBlank() }.joinToString("\n"),
                meta = if (note.text("bucket") == "done") "Выполнено" else "Личная запись",
                onClick = remember(onNote, note) { NotesScreenNoteClick(onNote = onNote, note = note) }
            )
            PendingText(state, note.text("_key"))
        }
    }
}
