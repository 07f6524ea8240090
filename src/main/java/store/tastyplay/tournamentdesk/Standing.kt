package store.tastyplay.tournamentdesk

/** One row of a standings table. */
data class Standing(
    val entrant: Entrant,
    var played: Int = 0,
    var won: Int = 0,
    var drawn: Int = 0,
    var lost: Int = 0,
    var scored: Int = 0,
    var conceded: Int = 0,
    var points: Int = 0,
    var place: Int = 0
) {
    /** Score difference: scored minus conceded. */
    val difference: Int get() = scored - conceded

    /** Ordering key for the classification: points, difference, scored, won. */
    fun rankingKey(): List<Int> = listOf(points, difference, scored, won)
}
