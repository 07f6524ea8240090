/*
 * Maps a list index to the key computed for the entry at that index.
 */
package store.tastyplay.tournamentdesk

class GameItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
