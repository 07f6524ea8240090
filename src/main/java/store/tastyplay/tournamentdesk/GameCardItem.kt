/*
 * Renders one lazy-list entry as a full-width card holding GameEditCard, passing along the shared
 * book and editing state.
 */
package store.tastyplay.tournamentdesk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class GameCardItem(
    private val items: List<Any?>,
    private val book: DeskBook,
    private val editing: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry at this index is not a Game.
        val game = items[index] as Game
        Card(Modifier.fillMaxWidth()) {
            GameEditCard(game, book, editing)
        }
    }
}
