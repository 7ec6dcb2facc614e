/*
 * Builds the per-row content for a lazy list of outbox entries, looking up each entry by index.
 * Each row shows a title taken from a matching note or assignment, a readable label for the entry
 * type, and either the conflict problem or a waiting message. Conflicted rows get buttons that
 * write the entry key and a Boolean into the shared selected state.
 */
package ru.selrira.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Rows read items[index], so the lazy list's item count must not exceed items.size.
 */
fun outboxSheetItemContent(
    items: List<Outbox>,
    state: AppState,
    selectedState: MutableState<Pair<String, Boolean>>,
): @Composable LazyItemScope.(Int) -> Unit {
    // Writes through this delegate inside onClick go straight to selectedState.
    var selected by selectedState
    return { index ->
        val outbox = items[index]
        Surface(shape = MaterialTheme.shapes.medium, color = Back) {
            Column(
                Modifier.padding(15.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The title comes first from a note whose "_key" equals the outbox key, then from
                // an assignment whose "id" equals it, and otherwise is the fixed fallback text.
                val note = state.notes.firstOrNull {
                    it.text("_key") == outbox.key
                }
                val title = note?.text("title")
                    ?: state.assignments.firstOrNull {
                        it.text("id") == outbox.key
                    }?.text("title")
                    ?: "Локальное изменение"
                Text(title, fontWeight = FontWeight.Bold)
                // A type missing from the map, such as "delete", is shown as its raw string.
                Text(
                    mapOf(
                        "create" to "Новая запись",
                        "update" to "Правка записи",
                        "assign" to "Поручение не доставлено",
                        "action" to "Действие с поручением",
                        "comment" to "Комментарий",
                    )[outbox.type] ?: outbox.type,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    if (outbox.status == "conflict") {
                        outbox.problem
                    } else {
                        "Ожидает связи и ответа сервера"
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // Only the "conflict" status gets actions, and the copy button (true) is offered
                // only for create and update.
                if (outbox.status == "conflict") {
                    if (outbox.type in listOf("create", "update")) {
                        OutlinedButton(
                            onClick = { selected = outbox.key to true },
                        ) { Text("Сохранить как копию") }
                    }
                    TextButton(
                        onClick = { selected = outbox.key to false },
                    ) { Text("Удалить локальное") }
                }
            }
        }
    }
}
