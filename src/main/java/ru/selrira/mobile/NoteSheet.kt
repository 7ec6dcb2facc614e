/*
 * Builds the bottom-sheet content for one private note held as a JSONObject, plus small helpers
 * behind its buttons and related screens. Each field is read from the JSON with text(...) and
 * drawn only when not blank. Buttons do one of two things. Some write to caller-owned MutableState
 * holders such as editKey, editorText, noteDetail and assignKey to switch the UI. Others hand
 * repository work to launchTask with the shared scope and message, and the sheet stays open while
 * that work runs.
 */
package ru.selrira.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun privateNoteText(note: JSONObject) {
    // The heading and the note's privateText are joined by a newline into one Text, so both share
    // the 14 dp padding inside the caller's Surface.
    Text("Личная заметка\n${note.text("privateText")}", modifier = Modifier.padding(14.dp))
}

private fun selectNote(note: JSONObject, editKey: MutableState<String?>, editorText: MutableState<String>, noteDetail: MutableState<String?>) {
    editKey.value = note.text("_key")
    // Whatever the editor held before is replaced by noteBody's result for this note, turned into
    // a string.
    editorText.value = noteBody(note).toString()
    // Clearing the open note's key closes its sheet.
    noteDetail.value = null
}

private fun selectTask(task: JSONObject, selectedTaskKey: MutableState<String?>, draftComment: MutableState<String?>) {
    selectedTaskKey.value = task.text("_key")
    // Switching tasks drops the unsent comment, so it cannot carry over to a different item.
    draftComment.value = null
}

private fun restoreNoteAction(repository: PlanoRepository, note: JSONObject, scope: CoroutineScope, message: MutableState<String>) {
    // This calls toggleArchiveBucket, the same call archiveNoteAction makes. The two helpers
    // differ only in which button branch picks them.
    launchTask(scope, message) { toggleArchiveBucket(repository, note) }
}

private fun doneNoteAction(repository: PlanoRepository, note: JSONObject, scope: CoroutineScope, message: MutableState<String>) {
    // The same action serves both directions of the done button. Only the label read from bucket
    // tells the user which way it goes.
    launchTask(scope, message) { toggleDoneBucket(repository, note) }
}

@Composable
private fun RowScope.doneButtonLabel(note: JSONObject) {
    // The label follows the current bucket. For bucket "done" it reads "Вернуть в записи" (back to
    // notes). Any other value, blank included, reads "Выполнить самому" (do it yourself).
    Text(if (note.text("bucket") == "done") "Вернуть в записи" else "Выполнить самому")
}

private fun archiveNoteAction(repository: PlanoRepository, note: JSONObject, scope: CoroutineScope, message: MutableState<String>) {
    launchTask(scope, message) { toggleArchiveBucket(repository, note) }
}

@Composable
private fun RowScope.archiveButtonLabel(note: JSONObject) {
    // Only bucket "archive" gives the restore label. Every other bucket shows "В архив" (to
    // archive).
    Text(if (note.text("bucket") == "archive") "Восстановить из архива" else "В архив")
}

private fun clearDraftBody(draftBody: MutableState<String>) { draftBody.value = "" }

// Ignores repeated submits while one is still running.
private fun onNoteSubmit(scope: CoroutineScope, busy: MutableState<Boolean>, repository: PlanoRepository, editKey: MutableState<String?>, editorText: MutableState<String>, noteMessage: MutableState<String>, note: JSONObject) {
    // busy is set before launching, so a second tap that lands before the coroutine starts is
    // rejected too. saveEditedNote gets busy and must clear it, or every later submit is ignored.
    if (!busy.value) { busy.value = true; scope.launch { saveEditedNote(repository, note, editKey, editorText, noteMessage, busy) } }
}

private fun clearTaskKey(selectedTaskKey: MutableState<String?>) { selectedTaskKey.value = null }

private fun delegateTaskAction(repository: PlanoRepository, key: String, assignKey: MutableState<String?>, scope: CoroutineScope, message: MutableState<String>, recipient: String, due: String, review: Boolean) {
    launchTask(scope, message) {
        // assignNote clears the key only after assign returns, so a failed delegation leaves it set.
        assignNote(repository, key, recipient, due, review, assignKey)
    }
}

private fun clearAction(action: MutableState<String?>) { action.value = null }

/**
 * The action name and comment pass through unchanged to runAssignmentAction along with the item
 * JSON.
 */
private fun respondAction(repository: PlanoRepository, item: JSONObject, scope: CoroutineScope, message: MutableState<String>, action: String, comment: String) {
    launchTask(scope, message) { runAssignmentAction(repository, item, action, comment) }
}

private fun commentAction(repository: PlanoRepository, item: JSONObject, scope: CoroutineScope, message: MutableState<String>, text: String) {
    launchTask(scope, message) { commentOnAssignment(repository, item, text) }
}

private fun closeSheet(sheetOpen: MutableState<Boolean>) { sheetOpen.value = false }

private fun refreshAction(draftBody: MutableState<String>, draftComment: MutableState<String?>, action: MutableState<String?>, repository: PlanoRepository, refreshState: MutableState<Boolean?>, scope: CoroutineScope, message: MutableState<String>) {
    // The draft body, draft comment and pending action are cleared before the sync starts, so they
    // are gone even if the sync later fails.
    draftBody.value = ""
    draftComment.value = null
    action.value = null
    // refreshState changes only when sync returns. If sync throws, the assignment is skipped and
    // the previous value stays.
    launchTask(scope, message) { refreshState.value = repository.sync() }
}

fun openHelp(context: Context, appState: State<AppState>) {
    // The URL is the current origin with "/help.html#notebook" appended. Origin is read at the
    // moment of the click, not when the screen was built.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appState.value.origin + "/help.html#notebook")))
}

private fun closeMenu(menuOpen: MutableState<Boolean>) { menuOpen.value = false }

private fun syncNow(context: Context) { scheduleSync(context, true) }

// Content of the bottom sheet that shows a single private note.
@Composable
fun ModalSheetContent(
    note: JSONObject, repo: PlanoRepository, editKey: MutableState<String?>,
    editorText: MutableState<String>, noteDetail: MutableState<String?>,
    assignKey: MutableState<String?>,
    scope: CoroutineScope, message: MutableState<String>, state: State<AppState>
) {
    // Padding comes after verticalScroll, so the 22 dp margin and the navigation-bar inset belong
    // to the scrolled content. The last buttons can then scroll clear of the system bar.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(22.dp).navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Личная запись · только вы", color = Blue, style = MaterialTheme.typography.labelMedium)
        Text(note.text("title"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // noteModifiedLabel is called once for the check and again for the text. The line appears
        // only when the label is not blank.
        if (noteModifiedLabel(note).isNotBlank()) {
            Text(noteModifiedLabel(note), color = Color(0xFF61728C), style = MaterialTheme.typography.bodySmall)
        }
        if (note.text("description").isNotBlank()) { Text(note.text("description")) }
        // A missing or non-array "checklist" makes optJSONArray return null, so no checklist rows
        // are drawn.
        val checklist = note.optJSONArray("checklist")?.objects()
        if (checklist != null) {
            checklist.forEach { item ->
                Text((if (item.optBoolean("done")) "☑ " else "☐ ") + item.text("text"))
            }
        }
        // The due date is shown exactly as stored, after the "Срок: " (due) prefix, with no
        // parsing or formatting.
        if (note.text("dueDate").isNotBlank()) { Text("Срок: " + note.text("dueDate")) }
        // The private text is drawn on a Back-coloured Surface so it stands apart from the shared
        // fields above.
        if (note.text("privateText").isNotBlank()) {
            Surface(shape = MaterialTheme.shapes.medium, color = Back) {
                privateNoteText(note)
            }
        }
        PendingText(state.value, note.text("_key"))
        // Opens the editor with this note's key and body and closes the sheet by clearing
        // noteDetail.
        Button({
            selectNote(note, editKey, editorText, noteDetail)
        }, Modifier.fillMaxWidth()) { Text("Редактировать") }
        // The sheet closes before the assign dialog opens with this note's key. Assigning is
        // disabled for archived notes and for notes that already have an assignment.
        OutlinedButton({ noteDetail.value = null; assignKey.value = note.text("_key") }, Modifier.fillMaxWidth(), enabled = note.text("bucket") != "archive" && note.optJSONObject("assignment") == null, content = `ComposableSingletons$MainActivityKt`.assignButton)
        // Unlike the edit and assign buttons, this one leaves noteDetail set, so the sheet stays
        // open while saveFocusDay runs.
        OutlinedButton({ launchTask(scope, message) { saveFocusDay(repo, note) } }, Modifier.fillMaxWidth(), content = `ComposableSingletons$MainActivityKt`.myDayButton)
        OutlinedButton({ doneNoteAction(repo, note, scope, message) }, Modifier.fillMaxWidth()) { doneButtonLabel(note) }
        // Both branches end in toggleArchiveBucket. Checking bucket only decides which helper is
        // called, and the label below reads the same field.
        TextButton({ if (note.text("bucket") == "archive") restoreNoteAction(repo, note, scope, message) else archiveNoteAction(repo, note, scope, message) }, Modifier.fillMaxWidth()) { archiveButtonLabel(note) }
        // This is a fixed notice: moving a note to a project and working with files are available
        // only in the web version.
        Text("Перенос в проект и работа с файлами доступны в веб-версии.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
}
