package ru.selrira.mobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class ScreensTest : PlanoTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun see(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    private fun click(text: String) { see(text); compose.onAllNodesWithText(text, substring = true).onFirst().performClick() }
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(text)
    private fun signedIn() { connect(); signIn(); run { repo.sync() }; see("Мой день") }

    @Test
    fun startShowsTheLoginScreen() {
        see("Войти через Плано")
        compose.onNodeWithText("Продолжить").assertExists()
    }

    @Test
    fun passwordSignInLandsOnTheDayAndAWrongPasswordIsShown() {
        connect()
        type("Адрес тестового сервера", service.origin)
        type("Email", "anna@plano.test")
        type("Пароль", "wrong")
        click("Продолжить")
        see("Неверный email или пароль")
        type("Пароль", "anna-plano")
        click("Продолжить")
        see("Макет главной страницы")
        see("Идеи для рассылки")
    }
}
