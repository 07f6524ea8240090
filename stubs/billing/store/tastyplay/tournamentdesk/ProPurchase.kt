/*
 * STAND-IN for the store's billing, which cannot be had here (README: "Stand-ins"). It answers as
 * the store would for a user who has not paid: no active PRO purchase, and a purchase that does not
 * go through. Nothing in the app, no setting and no file makes it paid.
 */
package store.tastyplay.tournamentdesk

import androidx.activity.ComponentActivity

class ProPurchase(@Suppress("unused") private val activity: ComponentActivity) {
    /** Whether the PRO purchase is active for this user. */
    fun active(): Boolean = false

    /** Starts the purchase; true when it went through. */
    fun buy(): Boolean = false
}
