package ru.selrira.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.json.JSONObject

class DayScreenProjectItem(
  private val projects: List<Pair<JSONObject, JSONObject>>,
  private val onProject: Function2<String, String, Unit>,
) {
  @Composable
  operator fun invoke(
    p1: LazyItemScope,
    p2: Int,
  ) {
    // p2 is the list index; an index outside projects throws.
    val (project, task) = projects[p2]
    val title = task.text("name")
    val subtitle = "${project.text("name")} · до ${task.text("end")}"
    // optInt gives 0 when "progress" is missing or not a number, showing "0%".
    val meta = "Задача проекта · ${task.optInt("progress")}%"
    // Remembered click handler, recreated when the callback or the item changes.
    val onClick = remember(onProject, project, task) { DayScreenProjectClick(onProject, project, task) }
    ItemCard(
        title = title,
        subtitle = subtitle,
        meta = meta,
        onClick = onClick,
    )
  }
}
