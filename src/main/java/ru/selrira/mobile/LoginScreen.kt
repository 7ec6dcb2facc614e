/*
 * Draws the sign-in screen and turns the user's input into calls on the callbacks it is given,
 * with no login logic of its own. Data arrives through AppState and errorMessage, while the typed
 * server address, email, password and a busy flag live in local composable state. While
 * state.browserLogin is set, the screen shows a confirmation code and polls through onPoll;
 * otherwise it offers browser sign-in and an email form, both sending the current origin. A new
 * errorMessage or state.message clears the busy flag, and logout always goes through a
 * confirmation dialog.
 */
package ru.selrira.mobile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * Colours are packed ARGB with alpha FF, so all three are fully opaque; each is used by
 * LoginScreen below.
 */
val Blue = Color(0xFF3C63F4)
val Ink = Color(0xFF172844)
val Back = Color(0xFFF5F7FC)

/**
 * onPoll is a suspend function because the polling loop awaits it before waiting again, so one
 * slow poll never overlaps the next.
 */
@Composable
fun LoginScreen(
    state: AppState,
    errorMessage: String,
    onBrowserLogin: (String) -> Unit,
    onCancelBrowserLogin: () -> Unit,
    onPoll: suspend () -> Unit,
    onLogout: () -> Unit,
    onEmailLoginSubmit: (String, String, String) -> Unit
) {
    // Seeded from state once and kept across recreation, so later changes to state.origin
    // do not reach this field.
    var origin by rememberSaveable { mutableStateOf(state.origin) }
    val account = state.user
    // When there is no user, orEmpty turns the null into an empty string, so the email field
    // starts blank.
    val accountEmail = account?.text("email").orEmpty()
    var email by privateTextState(accountEmail)
    // Held with remember rather than rememberSaveable, so the typed password is not kept when the
    // activity is recreated.
    var password by remember { mutableStateOf("") }
    // Saved across recreation, so after a rotation mid-submit the spinner stays and the button
    // stays disabled until a new error or message arrives.
    var working by rememberSaveable { mutableStateOf(false) }
    var showLogoutConfirm by rememberSaveable { mutableStateOf(false) }

    // A new error or message means the last login attempt has finished.
    LaunchedEffect(errorMessage, state.message) {
        working = false
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    val browserLogin = state.browserLogin
    // Keying the effect on the request id restarts the loop for each new request and cancels it
    // when browserLogin becomes null.
    val browserRequestId = browserLogin?.text("requestId")
    // Poll the pending browser login every 3 seconds while the screen is resumed.
    LaunchedEffect(browserRequestId) {
        // With no pending request the effect ends at once, so nothing is polled.
        if (browserLogin == null) return@LaunchedEffect
        while (true) {
            // When the screen is paused the loop still wakes every 3 seconds but skips the call.
            // Because delay follows an awaited onPoll, the real gap is the poll time plus 3
            // seconds, for example 1.2 s plus 3 s is 4.2 s.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onPoll()
            delay(3_000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Back)
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(26.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        Spacer(Modifier.height(28.dp))
        Image(
            painter = painterResource(R.drawable.plano_logo),
            contentDescription = "Плано",
            modifier = Modifier.size(58.dp)
        )
        Text(
            text = "Проекты рядом.\nДаже без сети.",
            style = MaterialTheme.typography.headlineLarge,
            color = Ink,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = if (state.locked) {
                "Подтвердите вход через интернет. Очередь ваших изменений сохранена."
            } else {
                "Войдите онлайн один раз, чтобы загрузить проекты, записи и поручения."
            },
            color = Color(0xFF61728C)
        )
        // The pending-request branch replaces both sign-in forms, so origin cannot be edited while
        // a browser login is waiting.
        if (browserLogin != null) {
            Text(text = "Сравните код на сайте", style = MaterialTheme.typography.titleMedium)
            Text(
                text = browserLogin.text("code"),
                style = MaterialTheme.typography.headlineLarge,
                color = Blue,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Подтвердите доступ на сайте, затем вернитесь сюда. Запрос действует 5 минут.",
                color = Color(0xFF61728C)
            )
            // Reopens the site for the same pending request rather than starting a new one.
            Button(
                onClick = { openMobileConnect(context, browserLogin) },
                modifier = Modifier.fillMaxWidth()
            ) { `ComposableSingletons$MainActivityKt`.reopenSiteButton(this) }
            TextButton(onClick = onCancelBrowserLogin) { Text("Отменить") }
        } else {
            // Edits only the local origin; the value reaches the app only when one of the two
            // sign-in buttons passes it on.
            OutlinedTextField(value = origin, onValueChange = { value -> origin = value }, modifier = Modifier.fillMaxWidth(), label = `ComposableSingletons$MainActivityKt`.serverAddressLabel, supportingText = `ComposableSingletons$MainActivityKt`.usbTestHint, singleLine = true)
            Button(
                onClick = { onBrowserLogin(origin) },
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Войти через Плано") }
            Text(
                "В браузере можно войти через Яндекс ID или подтвердить уже открытый аккаунт.",
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray
            )
            HorizontalDivider()
            Text(text = "Или по email и паролю", style = MaterialTheme.typography.labelLarge)
            OutlinedTextField(value = email, onValueChange = { value -> email = value }, modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
            OutlinedTextField(value = password, onValueChange = { value -> password = value }, modifier = Modifier.fillMaxWidth(), label = { Text("Пароль") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password), singleLine = true)
            // Setting working before the callback disables the button at once, which blocks a
            // second tap from sending the same credentials twice.
            Button(
                onClick = {
                    working = true
                    onEmailLoginSubmit(origin, email, password)
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = email.isNotBlank() && password.isNotBlank() && !working
            ) {
                if (working) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("Продолжить")
            }
        }
        // A whitespace-only message counts as no error and is not shown.
        if (errorMessage.isNotBlank()) Text(errorMessage, color = MaterialTheme.colorScheme.error)
        // The logout button appears only when a user is known, including on the locked screen.
        if (state.user != null) {
            TextButton(onClick = { showLogoutConfirm = true }) { Text("Выйти из аккаунта") }
        }
        Text(
            "Данные хранятся на устройстве в зашифрованном виде. После 7 дней без подтверждения сессии потребуется подключение и повторный вход.",
            style = MaterialTheme.typography.bodySmall,
            color = Color.Gray
        )
    }
    if (showLogoutConfirm) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            confirmButton = {
                Button(onClick = {
                    showLogoutConfirm = false
                    onLogout()
                }) { Text("Выйти") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutConfirm = false }) { Text("Отмена") }
            },
            title = { Text("Выйти из аккаунта?") },
            text = { Text("Неотправленные изменения останутся в зашифрованной очереди. На этом устройстве откроется форма входа с настройкой сервера.") }
        )
    }
}
