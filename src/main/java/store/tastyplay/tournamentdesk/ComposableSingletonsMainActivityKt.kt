/*
 * Keeps one shared instance of each small composable lambda the app's screens reuse: the root
 * content, button labels, dialog titles, list notices and tournament-format labels. RowScope
 * lambdas fill button slots, LazyItemScope lambdas are list items that show a DeskNotice, and
 * plain lambdas fill title or label slots. clubApp wraps tournamentApp in ProShell.
 */
package store.tastyplay.tournamentdesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsMainActivityKt {
  internal val tournamentApp: @Composable () -> Unit = @Composable {
    TournamentApp()
  }

  /**
   * Must stay below tournamentApp: object properties initialize in declaration order, so
   * reading it earlier would pass null.
   */
  internal val clubApp: @Composable () -> Unit = @Composable {
    // ProShell gets the tournamentApp lambda itself, not its output, so ProShell decides where
    // TournamentApp is drawn.
    ProShell(tournamentApp)
  }

  internal val addDemosText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Добавить два примера DEMO")
  }

  internal val openMatchesText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Открыть матчи")
  }

  internal val deleteText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Удалить")
  }

  /**
   * Shown as a list item when no tournament exists, pointing the user to the «Книга» tab.
   */
  internal val noTournamentNotice: @Composable LazyItemScope.() -> Unit = @Composable {
    DeskNotice("Сначала создайте турнир во вкладке «Книга».")
  }

  internal val chooseOtherTournamentText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Выбрать другой турнир")
  }

  /**
   * Shown as a list item when every match of the tournament is finished.
   */
  internal val noOpenGamesNotice: @Composable LazyItemScope.() -> Unit = @Composable {
    DeskNotice("Незавершённых матчей нет.")
  }

  internal val clearScoreText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Очистить результат этого матча")
  }

  internal val replaceBookText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Заменить книгу")
  }

  /**
   * Same text as deleteTournamentCancelText and the cancel label in ComposableSingletonsDeskKitKt,
   * but each dialog uses its own instance.
   */
  internal val replaceBookCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена")
  }

  internal val replaceBookTitle: @Composable () -> Unit = @Composable {
    Text(text = "Заменить всю книгу?")
  }

  internal val deleteTournamentText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Удалить этот турнир")
  }

  internal val deleteTournamentCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена")
  }

  internal val deleteTournamentTitle: @Composable () -> Unit = @Composable {
    Text(text = "Удалить турнир?")
  }

  /**
   * Round-robin and knockout format labels take no RowScope receiver, so they can fill any plain
   * label slot.
   */
  internal val roundRobinText: @Composable () -> Unit = @Composable {
    Text(text = "Круговой")
  }

  internal val knockoutText: @Composable () -> Unit = @Composable {
    Text(text = "На выбывание")
  }

  /**
   * Tells the user to enter one entrant per line.
   */
  internal val entrantsLabel: @Composable () -> Unit = @Composable {
    Text(text = "Участники: по одному на строку")
  }
}
