/*
 * Asks the repository to cancel browser login, then empties the error.
 */
package ru.selrira.mobile

import androidx.compose.runtime.MutableState

suspend fun cancelBrowserLogin(repository: PlanoRepository, error: MutableState<String>) { repository.cancelBrowserLogin(); error.value = "" }
