package ru.selrira.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import org.json.JSONObject

internal fun projectScreenToggle(task: JSONObject, collapsedState: MutableState<Set<String>>): () -> Unit {
    var collapsed by collapsedState
    return {
        val id = task.text("id")
        // Each call flips whether the task's id is in the collapsed set.
        collapsed = if (id in collapsed) collapsed - id else collapsed + id
    }
}
