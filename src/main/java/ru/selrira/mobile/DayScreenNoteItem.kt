package ru.selrira.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.json.JSONObject

class DayScreenNoteItem(
  private val notes: List<JSONObject>,
  private val onNote: Function1<String, Unit>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // An index outside notes throws.
    val note = notes[index]
    val title = note.text("title")
    // Remembered click handler, recreated when the callback or the item changes.
    val onClick = remember(onNote, note) { DayScreenNoteClick(onNote, note) }
    ItemCard(
        title = title,
        subtitle = "Личная запись",
        meta = "На сегодня",
        onClick = onClick,
    )
  }
}
