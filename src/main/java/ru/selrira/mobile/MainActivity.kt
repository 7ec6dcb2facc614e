/*
 * Starts the app's Compose UI and holds the root screen that chooses between login, the three main
 * tabs and the overlays stacked above them. The activity hands the application's repository to
 * PlanoRoot, which collects the repository's state and renders again on every change. Navigation
 * and overlay choices are kept as ids or keys in saveable state, and each overlay looks its item
 * up in the current state, so it disappears once that item is gone. Most user actions run as
 * coroutines in the composition's scope, and a caught exception's message goes into the shared
 * error state, which opens an alert dialog.
 */
package ru.selrira.mobile

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The cast throws ClassCastException at startup if the application object is not a
    // PlanoApplication.
    val app = application as PlanoApplication
    setContent { MaterialTheme { PlanoRoot(app.repository) } }
  }
}

/**
 * Text that may be private: kept by plain remember, so it is never written to saved state.
 */
@Composable
fun privateTextState(initial: String = ""): MutableState<String> = remember { mutableStateOf(initial) }

// Small pieces that only show one of the singleton labels.
@Composable
fun RowScope.MoreButtonLabel() = `ComposableSingletons$MainActivityKt`.moreButton(this)

@Composable
fun LazyItemScope.DayEmptyState() = `ComposableSingletons$MainActivityKt`.dayEmptyCard(this)

@Composable
fun LazyItemScope.EmptyText() = `ComposableSingletons$MainActivityKt`.noNotesText(this)

/**
 * A missing or non-numeric key gives the fallback 0.0, which becomes 0f, so an absent value reads
 * the same as a real zero.
 */
fun JSONObject.num(key: String) = optDouble(key, 0.0).toFloat()

/**
 * An absent or non-array key is replaced by an empty JSONArray, so objects() is always called on
 * an array.
 */
fun JSONObject.array(key: String) = (optJSONArray(key) ?: JSONArray()).objects()

// A project member as a round badge with the first letter of the name.
@Composable
fun Avatar(member: JSONObject) {
  Box(Modifier.size(26.dp).background(Blue, CircleShape), contentAlignment = Alignment.Center) {
    // take(1) on an empty name gives an empty string, which leaves the badge blank.
    Text(member.text("name").take(1), color = Color.White, style = MaterialTheme.typography.labelMedium)
  }
}

fun timeLabel(value: Long): String {
  // A time of 0 means nothing has been loaded yet.
  if (value == 0L) return "Ещё не загружено"
  // The value is epoch milliseconds, shown in the device's default time zone as day.month and
  // 24-hour time with no year; a new formatter is built on each call.
  return SimpleDateFormat("dd.MM, HH:mm", Locale("ru")).format(Date(value))
}

/**
 * Unknown codes fall through the elvis and are shown raw, so "paused" stays "paused"; the map is
 * rebuilt on every call.
 */
fun stateLabel(value: String): String =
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
  // The repository publishes from its IO threads; Dispatchers.Main applies each state on the main
  // thread even where the composition's effect dispatcher is unconfined (as under Compose tests).
  val state by repo.state.collectAsStateWithLifecycle(context = Dispatchers.Main)
  // The top bar and sheets receive this State object instead of a value, so they always read the
  // latest state without new lambdas being built.
  val appState = rememberUpdatedState(state)
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  // The saveable holders below keep only indexes, ids and keys, so they survive recreation while
  // the objects themselves are looked up again in the repository state.
  val selectedTab = rememberSaveable { mutableIntStateOf(0) }
  val selectedProject = rememberSaveable { mutableStateOf<String?>(null) }
  val selectedTask = rememberSaveable { mutableStateOf<String?>(null) }
  val noteDetailState = rememberSaveable { mutableStateOf<String?>(null) }
  var noteDetail by noteDetailState
  var assignmentDetail by rememberSaveable { mutableStateOf<String?>(null) }
  // Blank editor text means no note is being edited.
  val editorTextState = privateTextState()
  var editorText by editorTextState
  // The editor text is JSON for the note being edited and is parsed again on each recomposition;
  // blank text gives null, which hides the editor.
  val editingNote = editorText.ifBlank { null }?.let { JSONObject(it) }
  // Plain remember resets this flag to false after recreation, while the editor text it guards is
  // also not saved.
  val savingNoteState = remember { mutableStateOf(false) }
  var savingNote by savingNoteState
  // The key of the note in the editor; null while a new note is written.
  val editKeyState = rememberSaveable { mutableStateOf<String?>(null) }
  val assignKeyState = rememberSaveable { mutableStateOf<String?>(null) }
  var assignKey by assignKeyState
  val settingsState = rememberSaveable { mutableStateOf(false) }
  var settings by settingsState
  val problemsState = rememberSaveable { mutableStateOf(false) }
  var problems by problemsState
  val errorState = rememberSaveable { mutableStateOf("") }
  var error by errorState
  // Rebuilt only if repo changes; it gets the error holder so it can report its own failures.
  val noteSaver = remember(repo) { NoteSaver(repo, errorState) }
  // The Unit key runs the load once each time PlanoRoot enters the composition, not on every
  // recomposition.
  LaunchedEffect(Unit) { repo.load() }
  // Records which user the open screens belong to; because it is saveable, recreation with the
  // same user does not trigger the reset below.
  var uiUser by rememberSaveable { mutableStateOf<String?>(null) }
  // Drop the previous account's open screens when another user signs in.
  LaunchedEffect(state.user?.text("id")) {
    val currentId = state.user?.text("id")
    // A null id (signed out) leaves the screens untouched, so they are cleared only when a
    // different user id appears.
    if (currentId != null && currentId != uiUser) {
      selectedTab.intValue = 0
      selectedProject.value = null
      selectedTask.value = null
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
  // The early return below skips the Scaffold and every overlay, so the error is passed to
  // LoginScreen because the alert dialog further down is never reached.
  if (state.user == null || state.locked) {
    LoginScreen(
      state,
      error,
      { server ->
        scope.launch {
          try {
            startBrowserLogin(repo, server, context, errorState)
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
        // This runs directly in the callback rather than in a launched coroutine; a failure
        // without a message gets a fixed fallback text.
        try {
          repo.finishBrowserLogin()
        } catch (e: Exception) {
          error = e.message ?: "Не удалось проверить вход"
        }
      },
      {
        // The editor and detail overlays are cleared before the logout is launched, so they are
        // gone even if logout fails.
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
      { server, email, password ->
        scope.launch {
          try {
            loginPlano(repo, server, email, password, errorState)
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
    topBar = { PlanoTopBar(problemsState, context, settingsState, appState) },
    bottomBar = {
      NavigationBar(containerColor = Color.White) {
        // List order fixes the tab indexes the when below relies on; switching tab clears the
        // selected project so the projects tab opens on its list.
        listOf("Мой день" to "☀", "Проекты" to "▦", "Записи" to "✎").forEachIndexed { index, item ->
          NavigationBarItem(selected = selectedTab.intValue == index, onClick = {
            selectedTab.intValue = index
            selectedProject.value = null
          }, icon = { Text(item.second) }, label = { Text(item.first) })
        }
      }
    },
  ) { padding ->
    Box(Modifier.padding(padding).fillMaxSize()) {
      // Tabs: 0 is the day, 1 the projects, anything else the notes.
      when (selectedTab.intValue) {
        // A task tapped on the day screen sets both project and task, then switches to tab 1 so
        // ProjectScreen opens with that task.
        0 -> DayScreen(
          state,
          onTaskClick = { projectId, taskId ->
            selectedProject.value = projectId
            selectedTask.value = taskId
            selectedTab.intValue = 1
          },
          onNoteClick = { noteDetail = it },
          onAssignmentClick = { assignmentDetail = it },
        )
        1 -> {
          // If the saved id no longer matches any project, or is null, the list is shown and the
          // stale id stays in selectedProject.
          val project = state.projects.firstOrNull { it.text("id") == selectedProject.value }
          if (project == null) {
            // Choosing another project clears any task left selected from before.
            ProjectsScreen(state) { selectedProject.value = it; selectedTask.value = null }
          } else {
            ProjectScreen(project, selectedTask.value) {
              selectedProject.value = null
              selectedTask.value = null
            }
          }
        }
        else -> NotesScreen(
          state,
          onCreate = { noteSaver(it) },
          onDetailed = {
            editKeyState.value = null
            editorText = noteBody(JSONObject()).toString()
          },
          onNote = { noteDetail = it },
          onAssignment = { assignmentDetail = it },
        )
      }
    }
  }
  // Both dismissing the dialog and pressing its button clear the text, which is the only thing
  // that closes it.
  if (error.isNotBlank()) {
    AlertDialog(
      onDismissRequest = { error = "" },
      confirmButton = { TextButton(onClick = { error = "" }, content = `ComposableSingletons$MainActivityKt`.understoodButton) },
      title = `ComposableSingletons$MainActivityKt`.checkActionTitle,
      text = { Text(error) },
    )
  }
  // If the key no longer matches a note, the sheet simply is not shown, but noteDetail keeps the
  // key.
  val note = state.notes.firstOrNull { it.text("_key") == noteDetail }
  if (note != null) {
    ModalBottomSheet(onDismissRequest = { noteDetail = null }) {
      // The sheet receives the state holders rather than their values, so it can open the editor,
      // close itself, start an assignment or report an error.
      ModalSheetContent(note, repo, editKeyState, editorTextState, noteDetailState, assignKeyState, scope, errorState, appState)
    }
  }
  // The editor stays open as long as the text parses to a note; cancelling clears the text to
  // close it.
  editingNote?.let { edited ->
    NoteEditor(
      edited,
      savingNote,
      { editorText = "" },
      { updated ->
        scope.launch {
          // Set inside the coroutine; saveEditedNote resets it, so a failed save re-enables the
          // editor. The editor closes only when the save succeeds.
          savingNote = true
          saveEditedNote(repo, updated, editKeyState, editorTextState, errorState, savingNoteState)
        }
      },
    )
  }
  // The dialog stays open while assignKey is set; assignNote gets the holder so it can close the
  // dialog itself.
  assignKey?.let { key ->
    AssignDialog(
      state,
      { assignKey = null },
      { recipient, due, review ->
        scope.launch {
          try {
            assignNote(repo, key, recipient, due, review, assignKeyState)
          } catch (e: Exception) {
            error = e.message.orEmpty()
          }
        }
      },
    )
  }
  // Looked up by id in the current state, so the sheet closes on its own once the assignment
  // leaves the list.
  state.assignments.firstOrNull { it.text("id") == assignmentDetail }?.let { assignment ->
    AssignmentSheet(
      state,
      assignment,
      { assignmentDetail = null },
      { action, comment ->
        scope.launch {
          try {
            runAssignmentAction(repo, assignment, action, comment)
          } catch (e: Exception) {
            error = e.message.orEmpty()
          }
        }
      },
      { comment ->
        scope.launch {
          try {
            commentOnAssignment(repo, assignment, comment)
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
        // Overlays and the settings sheet are cleared before the logout coroutine starts, and
        // logoutAndClose receives settingsState as well.
        editorText = ""
        noteDetail = null
        assignmentDetail = null
        settings = false
        scope.launch {
          try {
            logoutAndClose(repo, settingsState)
          } catch (e: Exception) {
            error = e.message.orEmpty()
          }
        }
      },
      { Toast.makeText(context, timeLabel(state.lastSync), Toast.LENGTH_SHORT).show() },
    )
  }
  // Opens the outbox sheet, whose discard action and network-settings shortcut both act from this
  // root screen.
  if (problems) {
    OutboxSheet(
      state,
      { problems = false },
      { key, keepCopy ->
        scope.launch {
          try {
            discardPlanoDraft(repo, key, keepCopy)
          } catch (e: Exception) {
            error = e.message.orEmpty()
          }
        }
      },
      {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the composition's context is
        // not an Activity.
        context.startActivity(
          Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      },
    )
  }
}
