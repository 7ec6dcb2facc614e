/*
 * Draws the app's top bar from the current AppState. A header row holds the logo, the title, a
 * sync button and a settings button. A status strip shows online state, last sync time and the
 * pending outbox count. An error line appears below them when sync failed. The bar never changes
 * AppState itself: it only starts a sync through scheduleSync or sets the caller's showSettings
 * and showProblems flags, and the caller reacts to those flags.
 */
package ru.selrira.mobile

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Reads appState.value on every recomposition, so a new AppState redraws the button label, the
 * strip colour and the counts.
 */
@Composable
fun PlanoTopBar(
    showProblems: MutableState<Boolean>,
    context: Context,
    showSettings: MutableState<Boolean>,
    appState: State<AppState>
) {
    Column(Modifier.background(Color.White)) {
        // The weighted Spacer takes all free width, which pushes both buttons to the right edge.
        // The click lambdas are remembered per key so recompositions keep the same instance. The
        // refresh button is disabled while syncing, and its label switches at the same time, so a
        // second sync can't be started from here mid-exchange.
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 18.dp, vertical = 10.dp), Arrangement.Start, Alignment.CenterVertically) { Image(painterResource(R.drawable.plano_logo), "Плано", Modifier.size(34.dp)); Spacer(Modifier.width(9.dp)); Text("Плано", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold); Spacer(Modifier.weight(1f)); TextButton(onClick = remember(context) { { scheduleSync(context, true) } }, enabled = !appState.value.syncing) { Text(if (appState.value.syncing) "Обмен…" else "↻ Обновить") }; TextButton(onClick = remember(showSettings) { { showSettings.value = true } }) { MoreButtonLabel() } }
        // Clicking anywhere in the strip opens the problems view. The pending count appears only
        // when the outbox is non-empty, for example three queued items show "Ожидают отправки: 3".
        Row(Modifier.fillMaxWidth().background(if (appState.value.online) Color(0xFFF2F6FF) else Color(0xFFFFF4D8)).clickable(onClick = remember(showProblems) { { showProblems.value = true } }).padding(horizontal = 18.dp, vertical = 8.dp), Arrangement.SpaceBetween, Alignment.Top) { Text((if (appState.value.online) "Обновлено: " else "Нет сети · ") + timeLabel(appState.value.lastSync), style = MaterialTheme.typography.labelMedium); if (appState.value.outbox.isNotEmpty()) Text("Ожидают отправки: ${appState.value.outbox.size}", color = Blue, style = MaterialTheme.typography.labelMedium) }
        // Both conditions are required: a sync error with a blank message shows nothing.
        if (appState.value.syncError && appState.value.message.isNotBlank()) Text(appState.value.message, Modifier.padding(horizontal = 18.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
