/*
 * Builds the header of a notes list: a single-line quick-entry field with a create button, a link
 * to a detailed form, filter chips and a search field. All input lives in MutableState objects
 * owned by the caller, and the header reads and writes them through small private accessors, so
 * each change recomposes whoever observes them. Creating a note goes through notesScreenCreate,
 * which raises the sending flag, runs the suspend submit in the caller's scope and clears the
 * field after a success.
 */
package ru.selrira.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun LazyItemScope.NotesHeader(
    onDetailed: () -> Unit,
    searchQuery: MutableState<String>,
    noteText: MutableState<String>,
    scope: CoroutineScope,
    submit: suspend (String) -> Boolean,
    sending: MutableState<Boolean>,
    selectedFilter: MutableState<String>,
) {
    SectionTitle("Идеи и совместная работа", "Записи и поручения", "Сначала сохраните мысль. Решение о проекте или поручении можно принять позже.")
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An edit that would push the text past 300 characters is rejected whole, not truncated:
        // pasting 10 characters into 295 keeps the old text. The field is disabled while a send is
        // in flight.
        OutlinedTextField(
            value = readNoteText(noteText),
            onValueChange = { if (it.length <= 300) writeNoteText(noteText, it) },
            modifier = Modifier.weight(1f),
            enabled = !readSending(sending),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { notesScreenCreate(scope, sending, noteText, submit) }),
            label = { Text("Коротко: мысль, решение или поручение") },
        )
        Spacer(Modifier.width(8.dp))
        // The button and the keyboard Done action both call notesScreenCreate, which also
        // requires non-blank text.
        FilledTonalButton(
            onClick = { notesScreenCreate(scope, sending, noteText, submit) },
            enabled = readNoteText(noteText).isNotBlank() && !readSending(sending),
        ) { Text(if (readSending(sending)) "…" else "＋") }
    }
    TextButton(onClick = onDetailed, content = `ComposableSingletons$MainActivityKt`.detailedButton)
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The chip labels double as the stored filter value, compared by exact string equality, so
        // the caller must test for these same labels. Tapping the already selected chip writes the
        // same value again, so it stays selected.
        listOf("Все", "Мои", "Мне", "От меня", "Архив").forEach { filter -> FilterChip(selected = readSelectedFilter(selectedFilter) == filter, onClick = { writeSelectedFilter(selectedFilter, filter) }, label = { Text(filter) }) }
    }
    // Every keystroke is written to the search state unchanged, with no length limit.
    OutlinedTextField(value = readSearchQuery(searchQuery), onValueChange = { writeSearchQuery(searchQuery, it) }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Найти") })
}

/**
 * NotesScreen's quick create: sends the short text once and clears the field after a success.
 */
fun notesScreenCreate(scope: CoroutineScope, creating: MutableState<Boolean>, quick: MutableState<String>, onCreate: suspend (String) -> Boolean) {
    // Ignored while a send is running or the text is blank, so a double tap or Done followed by
    // the button cannot send the same text twice.
    if(!creating.value && quick.value.isNotBlank()) {
        // The text is captured before launching so the suspend call receives exactly what was
        // shown at the time of the tap.
        val title = quick.value
        creating.value = true
        scope.launch {
            // The field is cleared only if submit returns true and the text still equals what was
            // sent, so newer text is never wiped. The finally block lowers the flag even if submit
            // throws or the coroutine is cancelled.
            try { if (onCreate(title) && quick.value == title) quick.value = "" } finally { creating.value = false }
        }
    }
}

/**
 * The "n:" and "a:" prefixes keep note and assignment keys distinct even when the underlying
 * values are equal.
 */
fun noteItemKey(note: JSONObject) = "n:${note.text("_key")}"

fun actionItemKey(assignment: JSONObject) = "a:${assignment.text("id")}"

/**
 * Reading value inside a composable subscribes it to later writes.
 */
private fun readNoteText(state: MutableState<String>): String = state.value
private fun writeNoteText(state: MutableState<String>, value: String) { state.value = value }
private fun readSending(state: MutableState<Boolean>): Boolean = state.value
private fun readSelectedFilter(state: MutableState<String>): String = state.value
private fun writeSelectedFilter(state: MutableState<String>, value: String) { state.value = value }
private fun readSearchQuery(state: MutableState<String>): String = state.value
private fun writeSearchQuery(state: MutableState<String>, value: String) { state.value = value }
private fun appStateValue(state: State<AppState>): AppState = state.value
private fun setIntState(state: MutableIntState, value: Int) { state.intValue = value }
private fun setStringState(state: MutableState<String>, value: String) { state.value = value }
