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

val Blue = Color(0xFF3C63F4)
val Back = Color(0xFFF5F7FC)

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
    scope: CoroutineScope, busy: MutableState<Boolean>, state: State<AppState>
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
                Text(o.text("privateText"), Modifier.padding(14.dp))
            }
        }
        PendingText(state.value, o.text("_key"))
        // Copies title and description into the edit fields and closes the sheet by clearing
        // modalNoteKey.
        Button({
            editTitle.value = o.text("title")
            editText.value = o.text("description")
            modalNoteKey.value = null
        }, Modifier.fillMaxWidth()) { Text("Редактировать") }
        // The sheet closes before the convert prompt opens with this note's key. Converting is
        // disabled for archived notes and for notes that already have an assignment.
        OutlinedButton({ modalNoteKey.value = null; convertPromptKey.value = o.text("_key") }, Modifier.fillMaxWidth(), enabled = o.text("bucket") != "archive" && o.optJSONObject("assignment") == null) { Text("Сделать проектом") }
        // busy stays true while the suspend call runs and is cleared only after it returns.
        OutlinedButton({ scope.launch { busy.value = true; repo.deleteNote(o.text("_key")); busy.value = false } }, Modifier.fillMaxWidth()) { Text("Удалить") }
        // Shown only when the note has neither an assignment nor a link. The label switches to
        // "move" once a projectRef exists.
        if (o.optJSONObject("assignment") == null && o.optJSONObject("link") == null) {
            OutlinedButton({ scope.launch { busy.value = true; repo.assignToProject(o.text("_key")); busy.value = false } }, Modifier.fillMaxWidth()) { Text(if (o.optJSONObject("projectRef") == null) "↳ Назначить в проект" else "↳ Перевести в другой проект") }
        }
        // The count comes from the note's own attachments array and is 0 when the array is absent.
        TextButton({ scope.launch { busy.value = true; repo.loadAttachments(o.text("_key")); busy.value = false } }, Modifier.fillMaxWidth()) { Text("Файлы (${o.optJSONArray("attachments")?.length() ?: 0})") }
        Text("Перенос в проект и работа с файлами доступны в веб-версии.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
}
