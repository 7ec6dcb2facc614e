package ru.selrira.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun NotesScreen(state: AppState, onCreate: suspend (String) -> Boolean, onDetailed: () -> Unit, onNote: (String) -> Unit, onAssignment: (String) -> Unit) {
    // These labels are compared literally in both filters and must match the chip list below.
    // rememberSaveable keeps the chosen chip across configuration changes.
    var filter by rememberSaveable { mutableStateOf("Все") }
    val search = privateTextState()
    val quick = privateTextState()
    val myId = state.user?.text("id")
    val scope = rememberCoroutineScope()
    val creating = remember { mutableStateOf(false) }
    // Notes linked to an assignment are hidden under "Все"; archived notes show only under "Архив".
    val notes = state.notes.filter {
        (filter != "Все" || it.optJSONObject("assignment") == null) &&
        (filter in listOf("Все", "Мои", "Архив")) &&
        ((if (filter == "Архив") it.text("bucket") == "archive" else it.text("bucket") != "archive")) &&
        (it.text("title").contains(search.value, true) || it.text("description").contains(search.value, true))
    }
    // Under "Мои" and "Архив" no assignment matches. Under "Мне" and "От меня" the note filter
    // above matches nothing, so each chip shows only one kind of item.
    val assignments = state.assignments.filter {
        (filter == "Все" || (filter == "Мне" && it.text("recipient_id") == myId) || (filter == "От меня" && it.text("sender_id") == myId))
        && it.text("title").contains(search.value, true)
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text("Задачи", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = AppColors.Text)
            // The same query filters both lists and ignores case. An empty query matches
            // everything, because contains("") is always true.
            OutlinedTextField(search.value, { search.value = it }, placeholder = { Text("Поиск") }, leadingIcon = { Icon(Icons.Default.Search, null) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(AppColors.Radius), colors = fieldColors())
            OutlinedButton(onClick = onDetailed, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp), shape = RoundedCornerShape(AppColors.Radius), colors = ButtonDefaults.outlinedButtonColors(contentColor = AppColors.Text)) { Text("Детализированное создание") }
            val quickSubmit = {
                if(!creating.value && quick.value.isNotBlank()) {
                    val title = quick.value
                    // Set before launch so that a second Send tapped before the coroutine runs
                    // hits the guard above and cannot create a duplicate.
                    creating.value = true
                    scope.launch {
                        // Clear the field only if creation succeeded and the text still equals
                        // what was sent. The finally block resets the flag even when onCreate
                        // throws or the scope is cancelled.
                        try { if (onCreate(title) && quick.value == title) quick.value = "" } finally { creating.value = false }
                    }
                }
            }
            // The field is disabled while a creation is running, so the text cannot change until
            // it ends.
            OutlinedTextField(
                quick.value, { quick.value = it },
                placeholder = { Text("Быстро создать: название") },
                singleLine = true,
                enabled = !creating.value,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { quickSubmit() }),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(AppColors.Radius),
                colors = fieldColors()
            )
            ChipScroller(listOf("Все", "Мои", "Мне", "От меня", "Архив"), filter) { filter = it }
        }
        // LazyColumn keys must be unique across the whole list, so a note and an assignment must
        // never share an id.
        items(notes, key = { it.text("id") }) { note ->
            Card(onClick = { onNote(note.text("id")) }, modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = AppColors.Card), shape = RoundedCornerShape(AppColors.Radius)) {
                Column(Modifier.padding(14.dp)) {
                    Text(note.text("title"), fontWeight = FontWeight.SemiBold, fontSize = 17.sp, color = AppColors.Text)
                    Spacer(Modifier.height(2.dp))
                    // Falls back to "Без проекта" when no loaded project has this id.
                    val p = state.projects.find { it.text("id") == note.text("project_id") }
                    Text("${p?.text("title") ?: "Без проекта"} • ${categoryName(note.text("category"))}", fontSize = 13.sp, color = AppColors.Muted)
                }
            }
        }
        items(assignments, key = { it.text("id") }) { task ->
            Card(onClick = { onAssignment(task.text("id")) }, modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = AppColors.Card), shape = RoundedCornerShape(AppColors.Radius)) {
                Column(Modifier.padding(14.dp)) {
                    Text(task.text("title"), fontWeight = FontWeight.SemiBold, fontSize = 17.sp, color = AppColors.Text)
                    // Falls back to "?" when the user is not among the members or has no profiles
                    // object.
                    val sender = state.members.find { it.text("user_id") == task.text("sender_id") }?.optJSONObject("profiles")
                    val recipient = state.members.find { it.text("user_id") == task.text("recipient_id") }?.optJSONObject("profiles")
                    Text("${sender?.name() ?: "?"} → ${recipient?.name() ?: "?"} • ${displayDeadlineType(task.text("deadline_type"))} • ${statusName(task.text("status"))}", fontSize = 12.sp, color = AppColors.Muted)
                }
            }
        }
        // The empty state appears only when both filtered lists are empty.
        if (notes.isEmpty() && assignments.isEmpty()) item { EmptyText() }
    }
}
