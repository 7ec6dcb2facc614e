package ru.selrira.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun NotesScreen(state: AppState, onCreate: suspend (String) -> Boolean, onDetailed: () -> Unit, onNote: (String) -> Unit, onAssignment: (String) -> Unit) {
    // These labels are compared literally in both filters and must match the chip list in NotesHeader.
    // rememberSaveable keeps the chosen chip across configuration changes.
    val filterState = rememberSaveable { mutableStateOf("Все") }
    var filter by filterState
    val search = privateTextState()
    val quick = privateTextState()
    val myId = state.user?.text("id")
    val scope = rememberCoroutineScope()
    val creating = remember { mutableStateOf(false) }
    // The same query filters both lists and ignores case. An empty query matches
    // everything, because contains("") is always true.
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
        item { NotesHeader(onDetailed, search, quick, scope, onCreate, creating, filterState) }
        // LazyColumn keys must be unique across the whole list, so a note and an assignment must
        // never share an id: noteItemKey and actionItemKey prefix them apart.
        items(count = notes.size, key = { noteItemKey(notes[it]) }) { NotesListItemContent(notes, onNote, state)(this, it) }
        items(count = assignments.size, key = { actionItemKey(assignments[it]) }) { AssignmentItemContent(assignments, myId.orEmpty(), onAssignment, state)(this, it) }
        // The empty state appears only when both filtered lists are empty.
        if (notes.isEmpty() && assignments.isEmpty()) item { EmptyText() }
    }
}
