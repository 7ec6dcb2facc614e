/*
 * Builds the current user's to-do list for today from the shared app state and shows it in one
 * scrolling column. Today's focus entries become "projectId:taskId" keys, which admit a task that
 * has not started yet. Tasks, notes and assignments are filtered separately, then shown as a
 * header, three runs of rows and, if all three are empty, an empty state.
 */
package ru.selrira.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray

// The day screen: gathers today's focused tasks, notes and assignments of the current user
// and lays them out in a lazy list.
@Composable
fun DayScreen(
    state: AppState,
    onTaskClick: (String, String) -> Unit,
    onNoteClick: (String) -> Unit,
    onAssignmentClick: (String) -> Unit
) {
    val me = state.user
    // A missing user gives an empty userId rather than null.
    val userId = me?.text("id").orEmpty()
    val today = today()
    val focusKeys = state.focus
        .filter { it.text("_day") == today }
        .map { "${it.text("project_id")}:${it.text("task_id")}" }
        .toSet()
    // Keeps unfinished, non-summary tasks of this user that have started by today, compared as
    // text, or are focused today; each kept task is paired with its project.
    val tasks = state.projects.flatMap { project ->
        (project.optJSONArray("tasks") ?: JSONArray()).objects().filter { task ->
            !task.optBoolean("summary") &&
                task.text("responsibleUserId") == userId &&
                task.optInt("progress") < 100 &&
                task.text("status") !in listOf("done", "closed") &&
                task.optJSONObject("execution")?.text("state") != "done" &&
                (task.text("start") <= today || "${project.text("id")}:${task.text("id")}" in focusKeys)
        }.map { project to it }
    }
    val notes = state.notes.filter { it.text("focusDay") == today && it.text("bucket") !in listOf("done", "archive") }
    val assignments = state.assignments.filter { assignment ->
        assignment.text("recipient_id") == userId &&
            assignment.text("state") in listOf("accepted", "doing") &&
            ((assignment.text("due_date").take(10)).let { it.isNotBlank() && it <= today } || assignment.text("focus_day").take(10) == today)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            SectionTitle(
                eyebrow = "Личный рабочий день",
                title = "Мой день",
                subtitle = "${LocalDate.now().format(DateTimeFormatter.ofPattern("d MMMM", java.util.Locale("ru")))} · ${tasks.size + notes.size + assignments.size} дел"
            )
        }
        // Each row builder gets the whole list and is then called with the item scope and index.
        items(count = tasks.size, key = { i -> "${tasks[i].first.text("id")}${tasks[i].second.text("id")}" }) { i -> DayScreenProjectItem(tasks, onTaskClick)(this, i) }
        items(count = notes.size, key = { i -> "note:${notes[i].text("_key")}" }) { i -> DayScreenNoteItem(notes, onNoteClick)(this, i) }
        items(count = assignments.size, key = { i -> "assignment:${assignments[i].text("id")}" }) { i -> DayScreenAssignmentItem(assignments, onAssignmentClick)(this, i) }
        // Nothing planned for today
        if (tasks.isEmpty() && notes.isEmpty() && assignments.isEmpty()) {
            item { DayEmptyState() }
        }
    }
}
