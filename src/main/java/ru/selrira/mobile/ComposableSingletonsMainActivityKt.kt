/*
 * Holds fixed pieces of Compose UI as lambda values, each showing one constant Russian caption,
 * hint or empty-state message. Because they are vals in an object, each lambda is created once and
 * the same instance is passed wherever it is used. The receiver type shows where each fits:
 * RowScope for button content, LazyItemScope for lazy list items, and plain lambdas for labels,
 * titles and dialog text.
 */
package ru.selrira.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The name contains a dollar sign, so Kotlin code must write it in backticks to refer to it.
 */
object `ComposableSingletons$MainActivityKt` {
  /**
   * RowScope is the receiver because Material3 Button content slots take a RowScope lambda.
   */
  internal val moreButton: @Composable RowScope.() -> Unit = {
    Text(text = "⋯")
  }

  internal val understoodButton: @Composable RowScope.() -> Unit = {
    Text(text = "Понятно")
  }

  internal val checkActionTitle: @Composable () -> Unit = {
    Text(text = "Проверьте действие")
  }

  internal val editButton: @Composable RowScope.() -> Unit = {
    Text(text = "Изменить")
  }

  internal val assignButton: @Composable RowScope.() -> Unit = {
    Text(text = "Поручить коллеге")
  }

  internal val myDayButton: @Composable RowScope.() -> Unit = {
    Text(text = "В мой день")
  }

  internal val serverAddressLabel: @Composable () -> Unit = {
    Text(text = "Адрес тестового сервера")
  }

  /**
   * The port in this hint must match the one in the adb reverse command it quotes. That command
   * maps the device's local port to the same port on the connected computer.
   */
  internal val usbTestHint: @Composable () -> Unit = {
    Text(text = "Тест через USB: http://localhost:4183. На компьютере настройте adb reverse tcp:4183 tcp:4183.")
  }

  internal val reopenSiteButton: @Composable RowScope.() -> Unit = {
    Text(text = "Открыть сайт ещё раз")
  }

  internal val cancelLoginButton: @Composable RowScope.() -> Unit = {
    Text(text = "Отменить вход")
  }

  internal val siteLoginButton: @Composable RowScope.() -> Unit = {
    Text(text = "Войти через сайт")
  }

  internal val loginLabel: @Composable () -> Unit = {
    Text(text = "Логин или email")
  }

  internal val passwordLabel: @Composable () -> Unit = {
    Text(text = "Пароль")
  }

  internal val deleteCopyAndLogoutButton: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить локальную копию и выйти")
  }

  internal val deleteAndLogoutButton: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить и выйти")
  }

  internal val cancelButton: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val deleteCopyTitle: @Composable () -> Unit = {
    Text(text = "Удалить локальную копию?")
  }

  /**
   * Pairs with deleteCopyTitle and the two delete-and-logout captions.
   */
  internal val deleteCopyWarning: @Composable () -> Unit = {
    Text(text = "На устройстве могут быть неотправленные изменения. Они будут удалены без восстановления. Серверные данные не удаляются.")
  }

  internal val findProjectLabel: @Composable () -> Unit = {
    Text(text = "Найти проект")
  }

  /**
   * Only usable inside a lazy list item. The grey colour is fixed here, not taken from the theme.
   */
  internal val noProjectsText: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Проекты появятся после первой успешной синхронизации. Откройте доступ к проекту в веб-версии и обновите данные.", color = Color.Gray)
  }

  /**
   * Passing an empty onClick means tapping this placeholder card does nothing.
   */
  internal val dayEmptyCard: @Composable LazyItemScope.() -> Unit = {
    ItemCard(title = "На сегодня пока нет дел", subtitle = "Назначенные вам задачи и принятые поручения появятся после синхронизации. Личную запись можно добавить в день из её карточки.", onClick = {})
  }

  internal val ideaLabel: @Composable () -> Unit = {
    Text(text = "Записать идею…")
  }

  internal val detailedButton: @Composable RowScope.() -> Unit = {
    Text(text = "Подробнее: описание, чек-лист и срок")
  }

  internal val searchNotesLabel: @Composable () -> Unit = {
    Text(text = "Поиск записей")
  }

  /**
   * Grey like noProjectsText.
   */
  internal val noNotesText: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Здесь пока нет карточек. Создайте первую запись или измените фильтр.", color = Color.Gray)
  }
}
