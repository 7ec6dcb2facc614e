/*
 * Renders one assignment row of a lazy list: it reads the assignment at the given index, builds
 * the title, a sender line and a state line with fixed prefixes, and hands them to ItemCard with a
 * remembered click handler that reports the assignment's "id" text.
 */
package ru.selrira.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.json.JSONObject

class DayScreenAssignmentItem(
  private val assignments: List<JSONObject>,
  private val onAssignment: Function1<String, Unit>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // An index outside assignments throws.
    val assignment = assignments[index]
    val title = assignment.text("title")
    val subtitle = "От ${assignment.text("sender_name")}"
    // The raw "state" text goes through stateLabel before it is shown.
    val meta = "Поручение · ${stateLabel(assignment.text("state"))}"
    // Remembered click handler, recreated when the callback or the item changes.
    val onClick = remember(onAssignment, assignment) { DayScreenAssignmentClick(onAssignment, assignment) }
    ItemCard(
        title = title,
        subtitle = subtitle,
        meta = meta,
        onClick = onClick,
    )
  }
}
