/*
 * Logs out, then sets settings false only if logout returns normally.
 */
package ru.selrira.mobile

import androidx.compose.runtime.MutableState

suspend fun logoutAndClose(
    repository: PlanoRepository,
    settings: MutableState<Boolean>,
) {
    repository.logout()
    settings.value = false
}
