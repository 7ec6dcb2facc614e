/*
 * Shared Compose helpers for the mobile screens. Small extensions read and write MutableState
 * values for the origin, the credentials, the loading flag and dialog visibility. One function
 * opens the web confirmation page in another activity, and the rest are reusable dialog buttons, a
 * section header and a clickable item card. Submitting a login raises the loading flag, passes
 * origin, email and password to a callback from the caller, then clears the password state. Both
 * dialog buttons write false to a Boolean state that the caller owns.
 */
package ru.selrira.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.json.JSONObject

/**
 * Each call builds a new state seeded with the current origin, so two calls give independent
 * states that do not track each other.
 */
private fun AppState.originState(): MutableState<String> = mutableStateOf(origin)

private fun MutableState<String>.setOriginInput(value: String) {
    this.value = value
}

private fun MutableState<String>.setEmailInput(value: String) {
    this.value = value
}

private fun MutableState<String>.setPasswordInput(value: String) {
    this.value = value
}

private fun newLoadingState(): MutableState<Boolean> = mutableStateOf(false)

private var MutableState<Boolean>.loading: Boolean
    get() {
        return this.value
    }
    set(value: Boolean) {
        this.value = value
    }

private fun newDialogState(): MutableState<Boolean> = mutableStateOf(false)

private var MutableState<Boolean>.open: Boolean
    get() {
        return this.value
    }
    set(value: Boolean) {
        this.value = value
    }

// Opens the web confirmation page for a pending mobile connect request.
fun openMobileConnect(context: Context, request: JSONObject) {
    // The URL is built by plain concatenation: the origin value is followed by the page path, and
    // the requestId goes unchanged into the request query parameter.
    context.startActivity(
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse(request.text("origin") + "/mobile-connect.html?request=" + request.text("requestId"))
        )
    )
}

private fun requestConnect(function: (String) -> Unit, originState: MutableState<String>) {
    function(originState.value)
}

private fun submitLogin(
    function: (String, String, String) -> Unit,
    loadingState: MutableState<Boolean>,
    originState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
) {
    // The flag is set before the callback runs, so the label already reads as loading while the
    // callback works; nothing in this function sets it back to false.
    loadingState.loading = true
    function(originState.value, emailState.value, passwordState.value)
    // The callback has already received the password as a String, so clearing the field
    // afterwards does not change what was submitted.
    passwordState.setPasswordInput("")
}

@Composable
private fun RowScope.LoginButtonLabel(loadingState: MutableState<Boolean>) {
    // Shows the first label while the loading flag is true, otherwise the second.
    Text(if (loadingState.loading) "Входим…" else "Войти и загрузить данные")
}

private fun showDialog(dialogState: MutableState<Boolean>) {
    dialogState.open = true
}

private fun hideDialog(dialogState: MutableState<Boolean>) {
    dialogState.open = false
}

@Composable
fun DialogConfirmButton(
    dialogState: MutableState<Boolean>,
    onConfirm: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // The dialog state is set to false before onConfirm runs, so an onConfirm that reopens the
    // dialog leaves it open.
    TextButton(
        onClick = {
            dialogState.open = false
            onConfirm()
        },
        content = content
    )
}

@Composable
fun DialogDismissButton(
    dialogState: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    // Dismissing only hides the dialog and runs no callback.
    TextButton(onClick = { hideDialog(dialogState) }, content = content)
}

@Composable
fun SectionTitle(eyebrow: String, title: String, subtitle: String) {
    Column(
        modifier = Modifier.padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Locale.ROOT keeps the uppercasing the same on every device locale, instead of following
        // locale-specific case rules.
        Text(
            eyebrow.uppercase(Locale.ROOT),
            color = Blue,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            title,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )
        Text(
            subtitle,
            color = Color(0xFF61728C),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
internal fun ItemCard(
    title: String,
    subtitle: String = "",
    meta: String = "",
    onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE0E7F4))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // isNotBlank also skips meta made only of whitespace, so the default empty meta shows
            // no label line; subtitle follows the same rule below.
            if (meta.isNotBlank()) {
                Text(meta, color = Blue, style = MaterialTheme.typography.labelSmall)
            }
            Text(title, fontWeight = FontWeight.Bold)
            if (subtitle.isNotBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
