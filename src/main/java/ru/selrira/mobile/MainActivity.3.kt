package ru.selrira.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

@Composable
private fun PlanoRoot(repository: PlanoRepository) {
    val state = rememberSaveable { mutableStateOf(AppState()) }
    val status = rememberSaveable { mutableStateOf("Подключение...") }
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }
    val selectedProject = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedTask = rememberSaveable { mutableStateOf<String?>(null) }
    val ownFilter = rememberSaveable { mutableStateOf("all") }
    val delegatedFilter = rememberSaveable { mutableStateOf("all") }
    val editingNoteId = rememberSaveable { mutableStateOf<String?>(null) }
    // The draft note is kept as a JSON string rather than a JSONObject, since the saved-state
    // bundle holds strings but not JSONObject.
    val editingNoteBody = rememberSaveable { mutableStateOf(JSONObject().toString()) }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                // Tab order must match the indices in the when below. A tab click clears the
                // selected project, so tab 1 always reopens on the project list.
                listOf("Мой день" to "☀", "Проекты" to "▦", "Записи" to "✎").forEachIndexed { index, item ->
                    NavigationBarItem(selected = selectedTab.intValue == index, onClick = {
                        selectedTab.intValue = index
                        selectedProject.value = null
                    }, icon = { Text(item.second) }, label = { Text(item.first) })
                }
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Tabs: 0 is the day, 1 the projects, anything else the notes.
            when (selectedTab.intValue) {
                // Opening a task from the day sets both ids before switching to tab 1, so the
                // project branch opens that task directly.
                0 -> DayScreen(
                    data = state.value,
                    onOpenTask = { projectId, taskId ->
                        selectedProject.value = projectId
                        selectedTask.value = taskId
                        selectedTab.intValue = 1
                    },
                    onOwnFilter = { ownFilter.value = it },
                    onDelegatedFilter = { delegatedFilter.value = it },
                )
                1 -> {
                    // A null or stale project id matches no project, so the list is shown instead
                    // of a detail screen.
                    val project = state.value.projects.firstOrNull { it.text("id") == selectedProject.value }
                    if (project == null) {
                        // Choosing a project clears any earlier task, so a task id from another
                        // project is never carried over.
                        ProjectsScreen(state.value) { selectedProject.value = it; selectedTask.value = null }
                    } else {
                        ProjectScreen(project, selectedTask.value) {
                            selectedProject.value = null
                            selectedTask.value = null
                        }
                    }
                }
                else -> NotesScreen(
                    data = state.value,
                    onSave = { note ->
                        status.value = "Сохраняем запись."
                        repository.saveNote(note).onSuccess {
                            status.value = it.message
                        }.onFailure {
                            status.value = "Не удалось сохранить запись: ${it.message}"
                        }
                    },
                    onNewNote = {
                        editingNoteId.value = null
                        editingNoteBody.value = JSONObject().noteBody().toString()
                    },
                    onOwnFilter = { ownFilter.value = it },
                    onDelegatedFilter = { delegatedFilter.value = it },
                )
            }
        }
    }
}
