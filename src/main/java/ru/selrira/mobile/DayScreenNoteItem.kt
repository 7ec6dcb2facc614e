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
    p1: LazyItemScope,
    p2: Int,
  ) {
    // p2 is the list index; an index outside notes throws.
    val note = notes[p2]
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
