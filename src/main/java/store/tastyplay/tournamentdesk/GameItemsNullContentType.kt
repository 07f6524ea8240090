/*
 * Content type function that returns null for every entry, whatever its value.
 */
package store.tastyplay.tournamentdesk

object GameItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
