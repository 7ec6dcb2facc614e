package ru.selrira.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import org.json.JSONObject

/**
 * Returns a click handler that makes the task the selected object.
 */
internal fun projectScreenSelect(task: JSONObject, selectedState: MutableState<JSONObject>): () -> Unit {
    var selected by selectedState
    return {
        selected = task
    }
}
