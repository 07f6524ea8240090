/*
 * A function object that answers null for any item, including null.
 */
package store.tastyplay.tournamentdesk

object StandingItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
