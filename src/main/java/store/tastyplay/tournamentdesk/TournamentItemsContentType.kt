/*
 * Maps a list index to the content type computed for the entry at that index.
 */
package store.tastyplay.tournamentdesk

class TournamentItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
