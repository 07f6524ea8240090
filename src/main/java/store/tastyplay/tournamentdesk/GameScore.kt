package store.tastyplay.tournamentdesk

/** The score of one game: side a, then side b. */
data class GameScore(val a: Int, val b: Int)
