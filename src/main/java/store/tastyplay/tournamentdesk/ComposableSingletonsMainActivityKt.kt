package store.tastyplay.tournamentdesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val here is a single shared instance that captures nothing.
 */
object ComposableSingletonsMainActivityKt {
  internal val `lambda$_812542956`: @Composable () -> Unit = @Composable {
    TournamentApp()
  }

  /**
   * Must stay below lambda$_812542956: object properties initialize in declaration order, so
   * reading it earlier would pass null.
   */
  internal val `lambda$1951553796`: @Composable () -> Unit = @Composable {
    ProShell(`lambda$_812542956`)
  }

  internal val `lambda$818887761`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Добавить два примера DEMO")
  }

  internal val `lambda$_878328977`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Открыть матчи")
  }

  internal val `lambda$_987572136`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Удалить")
  }

  /**
   * LazyItemScope receiver means this can only be used as lazy-list item content.
   */
  internal val `lambda$1344537571`: @Composable LazyItemScope.() -> Unit = @Composable {
    DeskNotice("Сначала создайте турнир во вкладке «Книга».")
  }

  internal val `lambda$859423273`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Выбрать другой турнир")
  }

  internal val `lambda$1325793762`: @Composable LazyItemScope.() -> Unit = @Composable {
    DeskNotice("Незавершённых матчей нет.")
  }

  internal val `lambda$2129497260`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Очистить результат этого матча")
  }

  internal val `lambda$622171147`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Заменить книгу")
  }

  internal val `lambda$_1147300467`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена")
  }

  /**
   * Plain () -> Unit, without RowScope, so it fits unscoped slots such as dialog titles.
   */
  internal val `lambda$_1260755502`: @Composable () -> Unit = @Composable {
    Text(text = "Заменить всю книгу?")
  }

  internal val `lambda$1988852290`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Удалить этот турнир")
  }

  internal val `lambda$_1961286844`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена")
  }

  internal val `lambda$677574217`: @Composable () -> Unit = @Composable {
    Text(text = "Удалить турнир?")
  }

  internal val `lambda$305525832`: @Composable () -> Unit = @Composable {
    Text(text = "Круговой")
  }

  internal val `lambda$_948474625`: @Composable () -> Unit = @Composable {
    Text(text = "На выбывание")
  }

  internal val `lambda$687527307`: @Composable () -> Unit = @Composable {
    Text(text = "Участники: по одному на строку")
  }
}
