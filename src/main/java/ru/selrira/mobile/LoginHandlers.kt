/*
 * Creates Compose state holders (a zero counter, null-initialised text slots, false flags and one
 * slot starting as an empty string) with one-line readers and writers, and wraps repository login
 * and logout calls in coroutines. Every handler goes through launchTask, which launches the action
 * in the given scope and writes the message of any non-cancellation failure into the supplied
 * error state. onReset clears its states synchronously before its logout is launched.
 */
package ru.selrira.mobile

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun newIntCounter(): MutableIntState = mutableIntStateOf(0)

private fun readIntCounter(state: MutableIntState): Int = state.intValue

fun newTextSlotOne(): MutableState<String?> = mutableStateOf(null)

private fun readFirstText(state: MutableState<String?>): String? = state.value

fun newTextSlotTwo(): MutableState<String?> = mutableStateOf(null)

private fun readSecondText(state: MutableState<String?>): String? = state.value

fun newTextSlotThree(): MutableState<String?> = mutableStateOf(null)

private fun readThirdText(state: MutableState<String?>): String? = state.value

fun newTextSlotFour(): MutableState<String?> = mutableStateOf(null)

private fun readFourthText(state: MutableState<String?>): String? = state.value

private fun readFifthText(state: MutableState<String?>): String? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun newTextSlotFive(): MutableState<String?> = mutableStateOf(null)

fun readSixthText(state: MutableState<String?>): String? = state.value

fun newTextSlotSix(): MutableState<String?> = mutableStateOf(null)

private fun readSeventhText(state: MutableState<String?>): String? = state.value

fun newFlagSlotOne(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlagTwo(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagTwo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun newFlagSlotTwo(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlagThree(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagThree(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Unlike the other text slots, this one starts as an empty string rather than null, so a reader
 * sees "" before anything is written.
 */
fun newBlankSlot(): MutableState<String?> = mutableStateOf("")

private fun readEighthText(state: MutableState<String?>): String? = state.value

// Runs the action in the scope; a failure's message is put into the error state.
fun launchTask(
    scope: CoroutineScope,
    errorState: MutableState<in String>,
    action: suspend () -> Unit
) {
    // The launched Job is not returned, so a caller cannot await or cancel one task on its own;
    // only cancelling the scope stops it.
    scope.launch {
        try {
            action()
        } catch (error: CancellationException) {
            // Rethrowing keeps cancellation from being recorded as an error, so when the scope is
            // cancelled the coroutine ends without writing errorState.
            throw error
        } catch (error: Exception) {
            // Failures other than cancellation are caught inside the coroutine, so they never
            // reach the scope; when an exception has no message, the fixed fallback text is shown.
            errorState.value = error.message ?: "Не удалось выполнить действие"
        }
    }
}

fun newTextSlotSeven(): MutableState<String?> = mutableStateOf(null)

private fun readNinthText(state: MutableState<String?>): String? = state.value

/**
 * The same errorState goes to launchTask and into the action, so a failure message can come from
 * launchTask's catch or from the action writing it itself.
 */
fun onOriginChosen(
    repository: PlanoRepository,
    context: Context,
    errorState: MutableState<String>,
    scope: CoroutineScope,
    origin: String
) = launchTask(scope, errorState) { startBrowserLogin(repository, origin, context, errorState) }

fun onBrowserLoginCancelled(
    repository: PlanoRepository,
    errorState: MutableState<String>,
    scope: CoroutineScope
) = launchTask(scope, errorState) { cancelBrowserLogin(repository, errorState) }

fun onReset(
    loginUrlState: MutableState<String>,
    responseState: MutableState<String?>,
    errorState: MutableState<String?>,
    repository: PlanoRepository,
    scope: CoroutineScope
) {
    // These resets happen at once, before logout runs, so the fields clear even if logout later
    // fails; that failure's message would then land in the just-cleared errorState.
    loginUrlState.value = ""
    responseState.value = null
    errorState.value = null
    // errorState here is MutableState<String?>, which launchTask accepts because its parameter is
    // declared MutableState<in String>.
    launchTask(scope, errorState) { logout(repository) }
}

/**
 * The origin, email and password are handed to loginPlano exactly as received, and any thrown
 * failure ends in errorState.
 */
fun onCredentialsSubmitted(
    repository: PlanoRepository,
    errorState: MutableState<String>,
    scope: CoroutineScope,
    origin: String,
    email: String,
    password: String
) = launchTask(scope, errorState) { loginPlano(repository, origin, email, password, errorState) }
