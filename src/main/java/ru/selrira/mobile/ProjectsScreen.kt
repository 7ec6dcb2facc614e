/*
 * Renders the projects screen and a pending-sync notice for outbox entries. ProjectsScreen keeps a
 * search query and filters state.projects by name on every recomposition. Each match becomes a
 * clickable card with a status badge, a progress bar and member avatars, and a tap passes the
 * project id to onSelect. PendingText picks one message for the outbox entries that share a key.
 * ItemCard is a simple card whose badge and meta lines are optional.
 */
package ru.selrira.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The badge and meta lines are left out when blank (empty or whitespace only), so a card can show
 * just the title.
 */
@Composable
private fun ItemCard(badge: String, title: String, meta: String) { Card(
    shape=RoundedCornerShape(13.dp),
    colors=CardDefaults.cardColors(containerColor=Color.White),
    modifier=Modifier.fillMaxWidth()
) {
    Column(
        modifier= Modifier
            .padding(17.dp),
        verticalArrangement=Arrangement.spacedBy(7.dp)
    ) {
        if (badge.isNotBlank()) Text(badge, color=Blue, style=MaterialTheme.typography.labelMedium)
        Text(title, style=MaterialTheme.typography.titleMedium, fontWeight=FontWeight.SemiBold)
        if (meta.isNotBlank()) Text(meta, color=Color(0xFF61728C), style=MaterialTheme.typography.bodySmall)
    }
}
}

/**
 * Shows nothing when no outbox entry matches the key; otherwise one line covers all matching
 * entries.
 */
@Composable
fun PendingText(state: AppState, key: String) { val entries=state.outbox.filter{it.key==key}
if(entries.isNotEmpty()) {
    val text = when {
        // Branch order sets priority: any conflict wins over a pending assign. For example, one
        // "assign" entry plus one "conflict" entry gives the conflict message.
        entries.any { it.status == "conflict" } -> "Есть конфликт. Откройте очередь синхронизации."
        entries.any { it.type == "assign" } -> "Поручение ещё не отправлено коллеге"
        else -> "Ожидает отправки"
    }
    Text(
        text,
        color = Color(0xFF9A6200),
        style = MaterialTheme.typography.bodySmall
    )
} }

@Composable
fun ProjectsScreen(state: AppState,onSelect:(String)->Unit) {
    // The query drives the filter below, so each edit recomposes the list with new results.
    var query by privateTextState()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            SectionTitle(
                "Планы команды","Проекты","Задачи, сроки и структура ваших проектов."
            )
            OutlinedTextField(
                query,
                { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Поиск проектов") },
                singleLine = true
            )
        }
        // The name match ignores case, so "alp" matches "Alpha". An empty query matches every name
        // because every string contains "". Keying by id lets animateItem track cards as the
        // filter changes. Ids must be unique, since LazyColumn rejects duplicate keys.
        items(
            state.projects.filter {
                it.text("name").contains(
                    query,
                    true
                )
            }, key = { project -> project.text("id") }) { project ->
            Card(
                Modifier
                    .fillMaxWidth()
                    .animateItem()
                    .clickable { onSelect(project.text("id")) },
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(
                    modifier = Modifier.padding(17.dp),
                    verticalArrangement = Arrangement.spacedBy(11.dp)
                ) {
                    // SpaceBetween plus weight(1f) on the name keeps the badge at the right edge
                    // while a long name takes the rest of the width.
                    Row(
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            project.text("name"),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        Badge(
                            containerColor = Color(0xFFE7F3E8),
                            contentColor = Color(0xFF247D43)
                        ) {
                            // The status is lowercased before the comparison, so "ARCHIVED" also
                            // counts as archived. Any other value, including empty, shows the
                            // active label.
                            Text(
                                if (project.text("status")
                                        .lowercase() == "archived"
                                ) "В архиве" else "Активен"
                            )
                        }
                    }
                    // Progress is read as a percent and scaled to a fraction, so 45 becomes 0.45.
                    LinearProgressIndicator(
                        { project.num("progress") / 100f },
                        Modifier.fillMaxWidth(),
                        color = Blue
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) { Text("Участники", color = Color(0xFF5B6274), style = MaterialTheme.typography.labelMedium)
                        // Draws one Avatar per element of the members array.
                        project.array("members").forEach { Avatar(it) } } } }
        }
        // Checks the unfiltered list, so this placeholder appears only when there are no projects
        // at all. A query with no matches leaves just the header and search field.
        if(state.projects.isEmpty()) item {Card{Text("Проекты появятся после первой синхронизации.",Modifier.padding(20.dp))}}
    }
}
