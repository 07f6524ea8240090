package store.tastyplay.tournamentdesk

/**
 * Ignores its argument and returns null for every item given.
 */
object LazyItemsNullKey5 : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
