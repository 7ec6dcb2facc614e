/*
 * Renders one project-task row of a lazy list: each entry pairs a project with a task, and the row
 * shows the task name, the project name with the task's end, and a progress percent, and a click
 * reports both ids through onTask.
 */
package ru.selrira.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.json.JSONObject

class DayScreenProjectItem(
  private val tasks: List<Pair<JSONObject, JSONObject>>,
  private val onTask: Function2<String, String, Unit>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // An index outside tasks throws.
    val (project, task) = tasks[index]
    val title = task.text("name")
    val subtitle = "${project.text("name")} · до ${task.text("end")}"
    // With org.json, optInt yields 0 when "progress" is missing or not numeric, so such a task
    // shows 0%.
    val meta = "Задача проекта · ${task.optInt("progress")}%"
    // Remembered click handler, recreated when the callback or the item changes.
    val onClick = remember(onTask, project, task) { DayScreenProjectClick(onTask, project, task) }
    ItemCard(
        title = title,
        subtitle = subtitle,
        meta = meta,
        onClick = onClick,
    )
  }
}
