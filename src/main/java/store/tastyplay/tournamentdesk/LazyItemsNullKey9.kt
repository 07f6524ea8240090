package store.tastyplay.tournamentdesk

/**
 * Returns null for every input, whatever the item is.
 */
object LazyItemsNullKey9 : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
