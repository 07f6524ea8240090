package store.tastyplay.tournamentdesk

/**
 * afterSaved defaults to doing nothing.
 */
data class DeskOutput(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
    /** Вызывается только после успешной записи файла пользователю. */
    val afterSaved: () -> Unit = {},
)
