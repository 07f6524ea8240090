/*
 * Holds two shared composable lambdas that draw the Russian labels «Сохранить» (save) and «Отмена»
 * (cancel) inside a RowScope, for example as button content.
 */
package store.tastyplay.tournamentdesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDeskKitKt {
  internal val saveText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Сохранить")
  }

  internal val cancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена")
  }
}
