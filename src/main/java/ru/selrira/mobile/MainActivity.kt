package ru.selrira.mobile

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

private val Blue = Color(0xFF3C63F4)
private val Ink = Color(0xFF172844)
private val Back = Color(0xFFF5F7FC)

private fun timeLabel(value: Long): String {
  // A loadedAt of 0 means nothing has been loaded yet.
  if (value == 0L) return "Ещё не загружено"
  return SimpleDateFormat("dd.MM, HH:mm", Locale("ru")).format(Date(value))
}

/**
 * Unknown status codes are shown as the raw value.
 */
private fun stateLabel(value: String): String =
  mapOf(
    "sent" to "Ожидает принятия",
    "accepted" to "Принято",
    "doing" to "В работе",
    "review" to "На проверке",
    "done" to "Выполнено",
    "declined" to "Отказ",
    "cancelled" to "Отменено",
    "transferred" to "В проекте",
    "ready" to "Готова к работе",
    "blocked" to "Заблокирована",
  )[value] ?: value

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlanoRoot(repo: PlanoRepository) {
  val state by repo.state.collectAsStateWithLifecycle()
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  var tab by rememberSaveable { mutableIntStateOf(0) }
  var selectedProject by rememberSaveable { mutableStateOf<String?>(null) }
  var taskToOpen by rememberSaveable { mutableStateOf<String?>(null) }
  var noteDetail by rememberSaveable { mutableStateOf<String?>(null) }
  var assignmentDetail by rememberSaveable { mutableStateOf<String?>(null) }
  // Blank editor text means no note is being edited.
  var editorText by privateTextState()
  // An empty object serializes to "{}", which is not blank, so creating a note still opens the
  // editor. Only clearing editorText to "" closes it.
  val editingNote = editorText.ifBlank { null }?.let { JSONObject(it) }
  // This uses plain remember, so recreation resets it to false.
  var savingNote by remember { mutableStateOf(false) }
  var editorLibrary by rememberSaveable { mutableStateOf<String?>(null) }
  var assignKey by rememberSaveable { mutableStateOf<String?>(null) }
  var settings by rememberSaveable { mutableStateOf(false) }
  var problems by rememberSaveable { mutableStateOf(false) }
  var error by rememberSaveable { mutableStateOf("") }
  LaunchedEffect(Unit) { repo.load() }
  var uiUser by rememberSaveable { mutableStateOf<String?>(null) }
  // Drop the previous account's open screens when another user signs in.
  LaunchedEffect(state.user?.text("id")) {
    val currentId = state.user?.text("id")
    if (currentId != null && currentId != uiUser) {
      tab = 0
      selectedProject = null
      taskToOpen = null
      noteDetail = null
      assignmentDetail = null
      editorText = ""
      assignKey = null
      settings = false
      problems = false
      error = ""
      uiUser = currentId
    }
  }
  // A locked session also shows the login screen. The early return means none of the sheets or
  // dialogs below are composed meanwhile, and errors reach the user only through LoginScreen.
  if (state.user == null || state.locked) {
    LoginScreen(
      state,
      error,
      { server ->
        scope.launch {
          try {
            repo.startBrowserLogin(context, server)
          } catch (e: Exception) {
            error = e.message.orEmpty()
          }
        }
      },
      {
        scope.launch {
          try {
            repo.cancelBrowserLogin()
          } catch (e: Exception) {
            error = e.message.orEmpty()
          }
        }
      },
      {
        // Runs directly instead of in a coroutine. This is the only handler with a fallback text
        // when the exception has no message.
        try {
          repo.finishBrowserLogin()
        } catch (e: Exception) {
          error = e.message ?: "Не удалось проверить вход"
        }
      },
      {
        // UI state is cleared before logout is launched, so it is gone even if logout throws.
        editorText = ""
        noteDetail = null
        assignmentDetail = null
        scope.launch {
          try {
            repo.logout()
          } catch (e: Exception) {
            error = e.message.orEmpty()
          }
        }
      },
      { server, token, keyB64 ->
        scope.launch {
          try {
            repo.completeBrowserLogin(server, token, keyB64)
          } catch (e: Exception) {
            error = e.message.orEmpty()
          }
        }
      },
    )
    return
  }
  Scaffold(
    containerColor = Back,
    topBar = {
      TopAppBar(
        title = { Text(timeLabel(state.loadedAt), color = Ink) },
        actions = {
          IconButton(onClick = { problems = true }) {
            Icon(Icons.Default.Warning, contentDescription = null, tint = Blue)
          }
          IconButton(onClick = { settings = true }) {
            Icon(Icons.Default.Settings, contentDescription = null, tint = Ink)
          }
        },
      )
    },
    bottomBar = {
      NavigationBar {
        NavigationBarItem(
          selected = tab == 0,
          onClick = { tab = 0; selectedProject = null },
          icon = { Icon(Icons.Default.Home, contentDescription = null) },
        )
        NavigationBarItem(
          selected = tab == 1,
          onClick = { tab = 1 },
          icon = { Icon(Icons.Default.Edit, contentDescription = null) },
        )
        NavigationBarItem(
          selected = tab == 2,
          onClick = { tab = 2 },
          icon = { Icon(Icons.Default.List, contentDescription = null) },
        )
      }
    },
  ) { padding ->
    Box(Modifier.padding(padding)) {
      when (tab) {
        0 -> ProjectsScreen(
          state,
          selectedProject,
          taskToOpen,
          onProject = { selectedProject = it },
          onTaskOpened = { taskToOpen = null },
        )
        1 -> NotesScreen(
          state,
          onOpen = { noteDetail = it },
          onCreate = { library ->
            editorLibrary = library
            editorText = JSONObject().toString()
          },
        )
        else -> AssignmentsScreen(
          state,
          repo,
          onOpen = { assignmentDetail = it },
          onError = { error = it },
        )
      }
    }
  }
  if (error.isNotBlank()) {
    AlertDialog(
      onDismissRequest = { error = "" },
      confirmButton = { TextButton(onClick = { error = "" }) { Text("OK") } },
      title = { Text("Ошибка") },
      text = { Text(error) },
    )
  }
  // The sheet is looked up in the current notes list. If the note disappears from state, the sheet
  // closes even though noteDetail keeps its key.
  val note = state.notes.firstOrNull { it.text("_key") == noteDetail }
  if (note != null) {
    ModalBottomSheet(onDismissRequest = { noteDetail = null }) {
      NoteDetail(
        state,
        note,
        onEdit = {
          editorLibrary = note.text("lib")
          editorText = note.toString()
          noteDetail = null
        },
        onAssign = {
          assignKey = note.text("_key")
          noteDetail = null
        },
        onDelete = {
          scope.launch {
            try {
              repo.deleteNote(note)
              // Cleared only on success, so a failed delete leaves the sheet open behind the
              // error.
              noteDetail = null
            } catch (e: Exception) {
              error = e.message.orEmpty()
            }
          }
        },
      )
    }
  }
  editingNote?.let { edited ->
    NoteEditor(
      edited,
      savingNote,
      { editorText = "" },
      { updated ->
        scope.launch {
          // Set inside the coroutine and reset in finally, so a failed save re-enables the editor.
          // The editor closes only when the save succeeds.
          savingNote = true
          try {
            // editorLibrary comes from the note's "lib" when editing and from the chosen library
            // when creating.
            repo.saveNote(updated, editorLibrary)
            editorText = ""
          } catch (e: Exception) {
            error = e.message.orEmpty()
          } finally {
            savingNote = false
          }
        }
      },
    )
  }
  assignKey?.let { key ->
    AssignDialog(
      state,
      { assignKey = null },
      { recipient, comment, urgent ->
        scope.launch {
          try {
            repo.assign(key, recipient, comment, urgent)
            // The dialog stays open on failure so the input is not lost.
            assignKey = null
          } catch (e: Exception) {
            error = e.message.orEmpty()
          }
        }
      },
    )
  }
  // As with notes, the sheet exists only while the assignment is still in state.assignments.
  state.assignments.firstOrNull { it.text("id") == assignmentDetail }?.let { assignment ->
    AssignmentSheet(
      state,
      assignment,
      { assignmentDetail = null },
      { status, comment ->
        scope.launch {
          try {
            repo.updateAssignment(assignment, status, comment)
          } catch (e: Exception) {
            error = e.message.orEmpty()
          }
        }
      },
      { comment ->
        scope.launch {
          try {
            repo.commentAssignment(assignment, comment)
          } catch (e: Exception) {
            error = e.message.orEmpty()
          }
        }
      },
    )
  }
  if (settings) {
    SettingsSheet(
      state,
      { settings = false },
      {
        // Same clearing as the login-screen logout, done before the call so it happens regardless
        // of the result.
        editorText = ""
        noteDetail = null
        assignmentDetail = null
        settings = false
        scope.launch {
          try {
            repo.logout()
          } catch (e: Exception) {
            error = e.message.orEmpty()
          }
        }
      },
      { Toast.makeText(context, timeLabel(state.loadedAt), Toast.LENGTH_SHORT).show() },
    )
  }
  if (problems) {
    OutboxSheet(
      state,
      { problems = false },
      { key, discard ->
        scope.launch {
          try {
            repo.resolveOutbox(key, discard)
          } catch (e: Exception) {
            error = e.message.orEmpty()
          }
        }
      },
      {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
        context.startActivity(
          Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      },
    )
  }
}
