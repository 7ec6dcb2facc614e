package ru.selrira.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ClearButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("Очистить") }
}

// Content of the bottom sheet that shows a single private note.
@Composable
fun ModalSheetContent(
    o: JSONObject, repo: PlanoRepository, editTitle: MutableState<String?>,
    editText: MutableState<String>, modalNoteKey: MutableState<String?>,
    convertPromptKey: MutableState<String?>,
    scope: CoroutineScope, message: MutableState<String>, state: State<AppState>
) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(22.dp).navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Личная запись · только вы", color = Blue, style = MaterialTheme.typography.labelMedium)
        Text(o.text("title"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The modified line is hidden when its label is blank.
        if (o.noteModifiedLabel().isNotBlank()) {
            Text(o.noteModifiedLabel(), color = Color(0xFF61728C), style = MaterialTheme.typography.bodySmall)
        }
        if (o.text("description").isNotBlank()) { Text(o.text("description")) }
        // With no checklist array nothing is drawn. optBoolean treats a missing "done" as
        // unchecked.
        val checklist = o.optJSONArray("checklist")?.objects()
        if (checklist != null) {
            checklist.forEach { item ->
                Text((if (item.optBoolean("done")) "☑ " else "☐ ") + item.text("text"))
            }
        }
        if (o.text("dueDate").isNotBlank()) { Text("Срок: " + o.text("dueDate")) }
        if (o.text("privateText").isNotBlank()) {
            Surface(shape = MaterialTheme.shapes.medium, color = Back) {
                privateNoteText(o)
            }
        }
        PendingText(state.value, o.text("_key"))
        // Opens the editor with this note's key and body and closes the sheet by clearing
        // modalNoteKey.
        Button({ selectNote(o, editTitle, editText, modalNoteKey) }, Modifier.fillMaxWidth(), content = `ComposableSingletons$MainActivityKt`.`lambda$_1803972276`)
        // The sheet closes before the assign dialog opens with this note's key. Assigning is
        // disabled for archived notes and for notes that already have an assignment.
        OutlinedButton({ modalNoteKey.value = null; convertPromptKey.value = o.text("_key") }, Modifier.fillMaxWidth(), enabled = o.text("bucket") != "archive" && o.optJSONObject("assignment") == null, content = `ComposableSingletons$MainActivityKt`.`lambda$993731278`)
        OutlinedButton({ launchTask(scope, message) { saveFocusDay(repo, o) } }, Modifier.fillMaxWidth(), content = `ComposableSingletons$MainActivityKt`.`lambda$1210865157`)
        OutlinedButton({ moveNoteToEntriesAction(repo, o, scope, message) }, Modifier.fillMaxWidth()) { doneButtonLabel(o) }
        TextButton({ if (o.text("bucket") == "archive") restoreNoteAction(repo, o, scope, message) else archiveNoteAction(repo, o, scope, message) }, Modifier.fillMaxWidth()) { archiveButtonLabel(o) }
        Text("Перенос в проект и работа с файлами доступны в веб-версии.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
}
