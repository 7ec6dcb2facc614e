/*
 * Assigns a note through the repository, then clears assignKey.
 */
package ru.selrira.mobile

import androidx.compose.runtime.MutableState

suspend fun assignNote(
    repository: PlanoRepository,
    key: String,
    recipient: String,
    due: String,
    review: Boolean,
    assignKey: MutableState<String?>,
) {
    repository.assign(key, recipient, due, review)
    // Skipped if assign throws, so assignKey stays set.
    assignKey.value = null
}
