/*
 * Renders one lazy-list entry as a full-width card showing StandingDetailCard for that standing.
 */
package store.tastyplay.tournamentdesk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class StandingCardItem(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry at this index is not a Standing.
        val standing = items[index] as Standing
        Card(Modifier.fillMaxWidth()) {
            StandingDetailCard(standing)
        }
    }
}
