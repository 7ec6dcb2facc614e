/*
 * Draws one assignment of a lazy list by index: a card with title, a sender-or-recipient subtitle
 * and a state label, then the pending text for that assignment's id.
 */
package ru.selrira.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class AssignmentItemContent(
    private val items: List<JSONObject>,
    private val user: String,
    private val onAssignment: (String) -> Unit,
    private val state: AppState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val assignment = items[itemIndex]
        Column {
            val title = assignment.text("title")
            // When the current user is the sender, the row names the recipient ("Для …");
            // otherwise it names the sender ("От …").
            val subtitle = if (assignment.text("sender_id") == user) "Для ${assignment.text("recipient_name")}" else "От ${assignment.text("sender_name")}"
            // The click handler is kept across recompositions and rebuilt only when the callback
            // or the assignment changes.
            ItemCard(
                title = title,
                subtitle = subtitle,
                meta = stateLabel(assignment.text("state")),
                onClick = remember(onAssignment, assignment) { NotesScreenAssignmentClick(onAssignment = onAssignment, assignment = assignment) }
            )
            PendingText(state, assignment.text("id"))
        }
    }
}
