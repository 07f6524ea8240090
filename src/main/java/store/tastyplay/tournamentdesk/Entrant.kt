package store.tastyplay.tournamentdesk

/** A participant of one tournament: a stable id and the shown name. */
data class Entrant(val id: String, val name: String)
