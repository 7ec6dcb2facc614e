package ru.selrira.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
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
fun privateNoteText(note: JSONObject) {
    Text("Личная заметка\n${note.text("privateText")}", modifier = Modifier.padding(14.dp))
}

fun selectNote(note: JSONObject, noteKey: MutableState<String?>, draftBody: MutableState<String>, draftComment: MutableState<String?>) {
    noteKey.value = note.text("_key")
    draftBody.value = noteBody(note).toString()
    // Selecting another note drops any unsent comment so it cannot carry over to a different item.
    draftComment.value = null
}

private fun selectTask(task: JSONObject, selectedTaskKey: MutableState<String?>, draftComment: MutableState<String?>) {
    selectedTaskKey.value = task.text("_key")
    // Switching tasks drops the unsent comment for the same reason.
    draftComment.value = null
}

fun restoreNoteAction(repository: PlanoRepository, note: JSONObject, scope: CoroutineScope, message: MutableState<String>) {
    launchTask(scope, message) { toggleArchiveBucket(repository, note) }
}

fun moveNoteToEntriesAction(repository: PlanoRepository, note: JSONObject, scope: CoroutineScope, message: MutableState<String>) {
    launchTask(scope, message) { toggleDoneBucket(repository, note) }
}

@Composable
fun RowScope.doneButtonLabel(note: JSONObject) {
    // The same button undoes the action: a note already in "done" goes back to entries.
    Text(if (note.text("bucket") == "done") "Вернуть в записи" else "Выполнить самому")
}

fun archiveNoteAction(repository: PlanoRepository, note: JSONObject, scope: CoroutineScope, message: MutableState<String>) {
    launchTask(scope, message) { toggleArchiveBucket(repository, note) }
}

@Composable
fun RowScope.archiveButtonLabel(note: JSONObject) {
    // A note already in "archive" offers restore instead.
    Text(if (note.text("bucket") == "archive") "Восстановить из архива" else "В архив")
}

fun clearDraftBody(draftBody: MutableState<String>) { draftBody.value = "" }

// Ignores repeated submits while one is still running.
fun onNoteSubmit(scope: CoroutineScope, busy: MutableState<Boolean>, repository: PlanoRepository, draftTitle: MutableState<String?>, draftTimer: MutableState<String>, noteMessage: MutableState<String>, note: JSONObject) {
    // busy is set before launching, so a second tap that lands before the coroutine starts is
    // rejected too. saveEditedNote gets busy and must clear it, or every later submit is ignored.
    if (!busy.value) { busy.value = true; scope.launch { saveEditedNote(repository, note, draftTitle, draftTimer, noteMessage, busy) } }
}

private fun clearTaskKey(selectedTaskKey: MutableState<String?>) { selectedTaskKey.value = null }

fun delegateTaskAction(repository: PlanoRepository, taskKey: String, selectedTaskKey: MutableState<String?>, scope: CoroutineScope, message: MutableState<String>, recipient: String, due: String, notify: Boolean) {
    launchTask(scope, message) {
        // assignNote clears the key only after assign returns, so a failed delegation leaves it set.
        assignNote(repository, taskKey, recipient, due, notify, selectedTaskKey)
    }
}

private fun clearAction(action: MutableState<String?>) { action.value = null }

fun respondAction(repository: PlanoRepository, item: JSONObject, scope: CoroutineScope, message: MutableState<String>, action: String, comment: String) {
    launchTask(scope, message) { runAssignmentAction(repository, item, action, comment) }
}

fun commentAction(repository: PlanoRepository, item: JSONObject, scope: CoroutineScope, message: MutableState<String>, text: String) {
    launchTask(scope, message) { commentOnAssignment(repository, item, text) }
}

private fun closeSheet(sheetOpen: MutableState<Boolean>) { sheetOpen.value = false }

fun refreshAction(draftBody: MutableState<String>, draftComment: MutableState<String?>, action: MutableState<String?>, repository: PlanoRepository, refreshState: MutableState<Boolean>, scope: CoroutineScope, message: MutableState<String>) {
    // Drafts and the pending action are cleared at once, before the refresh runs, so they stay
    // cleared even if the refresh fails.
    draftBody.value = ""
    draftComment.value = null
    action.value = null
    launchTask(scope, message) { logoutAndClose(repository, refreshState) }
}

fun openHelp(context: Context, appState: State<AppState>) {
    // The help page opens from the current origin. startActivity throws ActivityNotFoundException
    // if nothing on the device handles ACTION_VIEW.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appState.value.origin + "/help.html#notebook")))
}

fun closeMenu(menuOpen: MutableState<Boolean>) { menuOpen.value = false }

private fun syncNow(context: Context) { scheduleSync(context, true) }
