package ru.selrira.mobile

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.pressBack
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class ScreensTest : PlanoTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Waits until the text shows, scrolling any list that can bring it into view. */
    private fun see(text: String) = compose.waitUntil(15_000) {
        // Each polling pass tries to scroll every scrollable container to a node holding the text;
        // runCatching absorbs the failure from lists that lack it, so the wait goes on.
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(hasText(text, substring = true)) } }
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Never scrolls, so only nodes present in the semantics tree at the time count.
     */
    private fun gone(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    /** Clicks the text, an exact match before a longer one that holds it. */
    private fun click(text: String) {
        see(text)
        // An exact match wins: click("Все") picks a node reading exactly "Все" before "← Все
        // проекты", which also contains it; only when no exact node exists does the substring
        // match apply.
        val exact = compose.onAllNodesWithText(text)
        (if (exact.fetchSemanticsNodes().isNotEmpty()) exact else compose.onAllNodesWithText(text, substring = true))
            .onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun type(label: String, text: String) {
        see(label)
        // Matches editable nodes whose text or label contains the label and takes the last one;
        // performTextReplacement replaces the whole content, so type(label, "") clears the field.
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onLast().apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    }
    /**
     * Waits for "Мой день" so each test begins once the day screen is showing.
     */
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

    @Test
    fun siteSignInShowsTheCodeAndFinishesWhenApproved() {
        connect()
        type("Адрес тестового сервера", service.origin)
        click("Войти через Плано")
        see("Сравните код на сайте")
        // Fails with a null error if the repository holds no browser login, so the code on screen
        // is checked against the request itself.
        val login = state().browserLogin!!
        see(login.text("code"))
        // Approves the request the way the site page does, with Anna's account; the app is then
        // expected to finish signing in by itself and show her task.
        PlanoApi.browserCall(service.origin, "approve", JSONObject().put("request", login.text("requestId")).put("email", "anna@plano.test").put("password", "anna-plano"))
        see("Макет главной страницы")
    }

    @Test
    fun theDayListsTodaysTaskNoteAndAssignmentAndOpensEach() {
        signedIn()
        see("Отчёт за квартал")
        click("Макет главной страницы")
        see("Ответственный: Анна Смирнова")
        click("Закрыть")
        click("Мой день")
        click("Идеи для рассылки")
        see("Редактировать")
        // Back is expected to close the note; gone then waits for "Редактировать" to disappear
        // before the next click.
        pressBack()
        gone("Редактировать")
        click("Отчёт за квартал")
        see("Взять в работу")
    }

    @Test
    fun projectsSearchAndATaskTreeWithCollapseAndDetails() {
        signedIn()
        click("Проекты")
        type("Поиск проектов", "переезд")
        see("Переезд офиса")
        gone("Запуск сайта")
        type("Поиск проектов", "")
        click("Запуск сайта")
        see("Макет главной страницы")
        // The collapse arrow is expected to hide the child task, and the expand arrow brings it
        // back before the task search.
        click("▾")
        gone("Макет главной страницы")
        click("▸")
        type("Найти задачу", "иконок")
        click("Набор иконок")
        see("Закрыть")
        click("Закрыть")
        click("← Все проекты")
        see("Переезд офиса")
    }

    @Test
    fun quickCreateAndTheEditorSaveNotesThatSyncSends() {
        signedIn()
        click("Записи")
        // Offline, the quick note is expected to show as waiting to be sent until the refresh
        // after reconnecting.
        disconnect()
        type("Коротко", "Купить бумагу")
        click("＋")
        see("Ожидает отправки")
        connect()
        click("↻ Обновить")
        gone("Ожидает отправки")
        click("Подробнее")
        // An editor with no title is expected to be refused with the 300-character message, which
        // has to be dismissed before typing.
        click("Сохранить")
        see("Введите название до 300 символов")
        click("Понятно")
        type("Название", "План на неделю")
        // Checklist lines use "[x]" for done and "[ ]" for open, so the check below expects [true,
        // false] in that order.
        type("Чек-лист", "[x] Собрать задачи\n[ ] Разослать")
        click("Сохранить")
        see("План на неделю")
        val saved = state().notes.first { it.text("title") == "План на неделю" }
        assertEquals(listOf(true, false), saved.getJSONArray("checklist").objects().map { it.optBoolean("done") })
    }

    @Test
    fun noteTogglesShowUnderTheirFilters() {
        signedIn()
        click("Записи")
        click("Идеи для рассылки")
        click("Выполнить самому")
        see("Выполнено")
        click("Вернуть в записи")
        click("В архив")
        pressBack()
        gone("Идеи для рассылки")
        click("Архив")
        click("Идеи для рассылки")
        click("Восстановить из архива")
        click("Все")
        click("Идеи для рассылки")
        click("В мой день")
        click("Мой день")
        see("На сегодня")
    }

    @Test
    fun assignANoteToAColleague() {
        signedIn()
        click("Записи")
        click("Идеи для рассылки")
        click("Поручить коллеге")
        disconnect()
        click("Борис Орлов")
        click("Сохранить поручение")
        see("Поручение ещё не отправлено коллеге")
        connect()
        click("↻ Обновить")
        click("От меня")
        see("Для Борис Орлов")
    }

    @Test
    fun anAssignmentActionWithItsMessageAndAComment() {
        signedIn()
        click("Отчёт за квартал")
        disconnect()
        click("Взять в работу")
        type("Сообщение", "Начинаю сегодня")
        click("Подтвердить")
        // Waits on the outbox rather than the screen, so it holds exactly one "action" entry
        // before the comment is added and the size of 2 below counts the comment.
        compose.waitUntil(15_000) { state().outbox.map { it.type } == listOf("action") }
        type("Сообщение", "Цифры за октябрь готовы")
        click("Отправить комментарий")
        compose.waitUntil(15_000) { state().outbox.size == 2 }
        connect()
        click("↻ Обновить")
        see("Анна Смирнова: Цифры за октябрь готовы")
        see("В работе")
    }

    @Test
    fun theSyncProblemsSheetKeepsACopyOfAConflict() {
        signedIn()
        // Builds a conflict: the site changes the title at the current version, then the phone
        // saves another title from its older copy and syncs, so the sheet is expected to name the
        // title field.
        val note = state().notes.first { it.text("title") == "Идеи для рассылки" }
        val site = browser()
        val remote = site.call("/notebook/notes/${note.text("_remoteId")}") as JSONObject
        site.call("/notebook/notes/${note.text("_remoteId")}", "PUT", noteBody(remote).put("title", "С сайта").put("version", remote.getInt("version")))
        run { repo.saveNote(note.text("_key"), noteBody(note).put("title", "С телефона")) }
        run { repo.sync() }
        click("Ожидают отправки: 1")
        see("Конфликт полей: title")
        click("Сохранить как копию")
        see("Сохранить мой текст копией")
        click("Подтвердить")
        // The kept copy is expected to carry the phone's title with the "— копия" suffix.
        compose.waitUntil(15_000) { state().notes.any { it.text("title") == "С телефона — копия" } }
    }

    @Test
    fun settingsLogoutEmptiesTheDeviceAndReturnsToLogin() {
        signedIn()
        click("⋯")
        click("Выйти и удалить локальные данные")
        see("Удалить данные с устройства?")
        click("Выйти и удалить")
        see("Войти через Плано")
        // A fresh LocalStore over the same app reads what is stored, not what the screen shows.
        assertEquals(null, LocalStore(app).session())
        assertEquals(0, LocalStore(app).records("note").size)
    }

    private fun state() = repo.state.value
}
