/*
 * Renders one row of a project tree as a card inside a lazy list, using the item at index i of
 * items. The indent comes from the item's depth in the full list, and child detection also scans
 * the full list. Tapping the card writes the item into the caller's selected state. The toggle
 * button adds or removes the item's id in the caller's collapsed set, and rows are redrawn when
 * either state changes.
 */
package ru.selrira.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * items is indexed by the row position, while all is searched for children and depth. Both states
 * are owned by the caller and written here.
 */
class ProjectItemContent(
    private val items: List<JSONObject>,
    private val selected: MutableState<JSONObject?>,
    private val all: List<JSONObject>,
    private val collapsed: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Each depth level adds 8 dp of start padding, so depth 3 gives 24 dp.
        val depth = projectScreenDepth(all, item)
        Card(
            Modifier
                .fillMaxWidth()
                .padding(start = (depth * 8).dp)
                .clickable(onClick = { selected.value = item }),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Column(
                Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only items that have children get a collapse toggle
                    if (all.any { it.text("parent") == item.text("id") }) {
                        TextButton(
                            onClick = {
                                val id = item.text("id")
                                collapsed.value = if (id in collapsed.value) collapsed.value - id else collapsed.value + id
                            },
                            contentPadding = PaddingValues(0.dp),
                        ) { Text(if (collapsed.value.contains(item.text("id"))) "▸" else "▾") }
                    }
                    Text(
                        item.text("name"),
                        Modifier.weight(1f),
                        fontWeight = if (item.optBoolean("summary")) FontWeight.Bold else FontWeight.Medium,
                    )
                }
                // optInt yields 0 when "progress" is absent or not numeric.
                Text("${item.text("start")} — ${item.text("end")} · ${item.optInt("progress")}%", color = Color(0xFF61728C), style = MaterialTheme.typography.bodySmall)
                // Clamping keeps the fraction in 0..1, so 150 draws as full and -5 as empty.
                LinearProgressIndicator({ item.optInt("progress").coerceIn(0, 100) / 100f }, Modifier.fillMaxWidth())
            }
        }
    }
}
