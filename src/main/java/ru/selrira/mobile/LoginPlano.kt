/*
 * Logs in via the repository; the error clears only if login returns normally.
 */
package ru.selrira.mobile

import androidx.compose.runtime.MutableState

suspend fun loginPlano(repository: PlanoRepository, origin: String, email: String, password: String, error: MutableState<String>) { repository.login(origin, email, password); error.value = "" }
