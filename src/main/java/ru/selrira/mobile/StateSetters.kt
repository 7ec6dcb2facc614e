/*
 * Every setter below replaces the whole String held by a Compose MutableState with the given text;
 * as private top-level functions they can be called only within this file.
 */
package ru.selrira.mobile

import androidx.compose.runtime.MutableState

// Helpers that write text into screen state holders, plus a helper that rethrows a throwable unchanged.

private fun setPlanoRootValue1(state: MutableState<String>, newValue: String) {
  // Writing value goes through the snapshot system, so composables that read this state can be
  // recomposed.
  state.value = newValue
}

private fun setPlanoRootValue2(state: MutableState<String>, newValue: String) {
  state.value = newValue
}

private fun setPlanoRootValue3(state: MutableState<String>, newValue: String) {
  state.value = newValue
}

private fun setPlanoRootValue4(state: MutableState<String>, newValue: String) {
  state.value = newValue
}

private fun setPlanoRootValue5(state: MutableState<String>, newValue: String) {
  state.value = newValue
}

private fun setPlanoRootValue6(state: MutableState<String>, newValue: String) {
  state.value = newValue
}

private fun setPlanoRootValue7(state: MutableState<String>, newValue: String) {
  state.value = newValue
}

private fun setPlanoRootValue8(state: MutableState<String>, newValue: String) {
  state.value = newValue
}

/**
 * Nothing is trimmed or checked, so an empty string is stored as given.
 */
private fun setLoginScreenValue1(state: MutableState<String>, newValue: String) {
  state.value = newValue
}

private fun setLoginScreenValue2(state: MutableState<String>, newValue: String) {
  state.value = newValue
}

private fun setLoginScreenValue3(state: MutableState<String>, newValue: String) {
  state.value = newValue
}

private fun setProjectsScreenValue1(state: MutableState<String>, newValue: String) {
  state.value = newValue
}

private fun setNotesScreenValue1(state: MutableState<String>, newValue: String) {
  state.value = newValue
}

private fun setNotesScreenValue2(state: MutableState<String>, newValue: String) {
  state.value = newValue
}

private fun setNotesScreenValue3(state: MutableState<String>, newValue: String) {
  state.value = newValue
}

/**
 * The RuntimeException return type lets callers write throw rethrow(e) as an expression, but
 * control never returns: the original throwable propagates unchanged, with its own stack trace.
 */
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
  throw thrown
}
