/*
 * Click handler that passes the note's "_key" text to onNote when invoked.
 */
package ru.selrira.mobile

import org.json.JSONObject

internal class DayScreenNoteClick(
  private val onNote: Function1<String, Unit>,
  private val note: JSONObject,
) : Function0<Unit> {
  override fun invoke() {
    onNote(note.text("_key"))
  }
}
