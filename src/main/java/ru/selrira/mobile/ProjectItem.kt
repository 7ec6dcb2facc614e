/*
 * Shows the project at index as a clickable card that reports its id.
 */
package ru.selrira.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

@Composable
fun LazyItemScope.ProjectItem(index: Int, items: List<JSONObject>, onProject: (String) -> Unit) {
    val project = items[index]
    // A missing tasks array counts as 0 in the subtitle.
    ItemCard(project.text("name"), "${project.optJSONArray("tasks")?.length() ?: 0} задач · ${project.text("_organizationName")}") {
        onProject(project.text("id"))
    }
}
