/*
 * Pairs a match key and both side ids with a stored score.
 */
package store.tastyplay.tournamentdesk

internal data class SavedScore(
    val key: String,
    val aId: String,
    val bId: String,
    val value: GameScore,
)
