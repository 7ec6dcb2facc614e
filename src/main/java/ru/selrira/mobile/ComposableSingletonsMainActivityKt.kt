package ru.selrira.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * None of these values capture state, so each composable is built once and shared by every caller
 * rather than recreated on recomposition.
 */
object `ComposableSingletons$MainActivityKt` {
  internal val `lambda$_240627388`: @Composable RowScope.() -> Unit = {
    Text(text = "⋯")
  }

  internal val `lambda$589659785`: @Composable RowScope.() -> Unit = {
    Text(text = "Понятно")
  }

  internal val `lambda$_1494390512`: @Composable () -> Unit = {
    Text(text = "Проверьте действие")
  }

  internal val `lambda$_1803972276`: @Composable RowScope.() -> Unit = {
    Text(text = "Изменить")
  }

  internal val `lambda$993731278`: @Composable RowScope.() -> Unit = {
    Text(text = "Поручить коллеге")
  }

  internal val `lambda$1210865157`: @Composable RowScope.() -> Unit = {
    Text(text = "В мой день")
  }

  internal val `lambda$_961689339`: @Composable () -> Unit = {
    Text(text = "Адрес тестового сервера")
  }

  /**
   * Both 4183 values must match each other and the port the local server listens on. adb reverse
   * forwards the device's localhost port to the same port on the computer, so the phone reaches
   * the computer over USB.
   */
  internal val `lambda$_1651681326`: @Composable () -> Unit = {
    Text(text = "Тест через USB: http://localhost:4183. На компьютере настройте adb reverse tcp:4183 tcp:4183.")
  }

  internal val `lambda$1059476562`: @Composable RowScope.() -> Unit = {
    Text(text = "Открыть сайт ещё раз")
  }

  internal val `lambda$_1959072097`: @Composable RowScope.() -> Unit = {
    Text(text = "Отменить вход")
  }

  internal val `lambda$1472620763`: @Composable RowScope.() -> Unit = {
    Text(text = "Войти через сайт")
  }

  internal val `lambda$_1730794363`: @Composable () -> Unit = {
    Text(text = "Логин или email")
  }

  internal val `lambda$27806460`: @Composable () -> Unit = {
    Text(text = "Пароль")
  }

  internal val `lambda$54773281`: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить локальную копию и выйти")
  }

  internal val `lambda$405337680`: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить и выйти")
  }

  internal val `lambda$_1097760626`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val `lambda$_160727639`: @Composable () -> Unit = {
    Text(text = "Удалить локальную копию?")
  }

  /**
   * This warning states the local deletion is irreversible and leaves server data untouched, so
   * keep it accurate to the delete action it confirms.
   */
  internal val `lambda$_912276792`: @Composable () -> Unit = {
    Text(text = "На устройстве могут быть неотправленные изменения. Они будут удалены без восстановления. Серверные данные не удаляются.")
  }

  internal val `lambda$_540547688`: @Composable () -> Unit = {
    Text(text = "Найти проект")
  }

  internal val `lambda$_1708490633`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Проекты появятся после первой успешной синхронизации. Откройте доступ к проекту в веб-версии и обновите данные.", color = Color.Gray)
  }

  /**
   * The empty onClick means tapping this placeholder card does nothing. It fills the list only
   * when no tasks exist.
   */
  internal val `lambda$1715022690`: @Composable LazyItemScope.() -> Unit = {
    ItemCard(title = "На сегодня пока нет дел", subtitle = "Назначенные вам задачи и принятые поручения появятся после синхронизации. Личную запись можно добавить в день из её карточки.", onClick = {})
  }

  internal val `lambda$147312975`: @Composable () -> Unit = {
    Text(text = "Записать идею…")
  }

  internal val `lambda$_986557072`: @Composable RowScope.() -> Unit = {
    Text(text = "Подробнее: описание, чек-лист и срок")
  }

  internal val `lambda$_1554294861`: @Composable () -> Unit = {
    Text(text = "Поиск записей")
  }

  internal val `lambda$1063680722`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Здесь пока нет карточек. Создайте первую запись или измените фильтр.", color = Color.Gray)
  }
}
