/*
 * Starts browser login by opening the repository's URI with ACTION_VIEW.
 */
package ru.selrira.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

suspend fun startBrowserLogin(repository: PlanoRepository, origin: String, context: Context, error: MutableState<String>) {
    // Cleared before the request, so old errors vanish even if it throws.
    error.value = ""
    val uri = repository.beginBrowserLogin(origin)
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
}
