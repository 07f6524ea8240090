/*
 * Renders one lazy-list entry, a tournament held as a JSONObject, as a full-width card. Its games
 * come from tournamentGames and are passed to TournamentDetailCard with the book and the shared
 * selection, tab, error and removing state.
 */
package store.tastyplay.tournamentdesk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

class TournamentCardItem(
    private val items: List<Any?>,
    private val book: DeskBook,
    private val selectedId: MutableState<Any?>,
    private val tab: MutableIntState,
    private val error: MutableState<Any?>,
    private val removing: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry at this index is not a JSONObject.
        val tournament = items[index] as JSONObject
        val games = tournamentGames(tournament)
        Card(Modifier.fillMaxWidth()) {
            TournamentDetailCard(tournament, games, book, selectedId, tab, error, removing)
        }
    }
}
