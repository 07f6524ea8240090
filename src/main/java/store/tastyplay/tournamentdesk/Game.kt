/*
 * Describes one match: round, number, two optional sides with readiness, score and winner; the
 * derived flags decide whether it counts as a bye, can be edited, or is finished.
 */
package store.tastyplay.tournamentdesk

data class Game(
    val key: String,
    val round: Int,
    val number: Int,
    val a: Entrant?,
    val b: Entrant?,
    val aReady: Boolean = true,
    val bReady: Boolean = true,
    val score: GameScore? = null,
    val winner: Entrant? = null,
) {
    val ready get() = aReady && bReady
    val bye get() = ready && (a == null || b == null)
    val editable get() = ready && a != null && b != null
    val finished get() = bye || score != null
}
