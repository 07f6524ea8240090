package store.tastyplay.tournamentdesk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The book file that DeskBook keeps in the app's files. */
fun bookFile(): File = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "desk-book-v1.json")

/** A book of these tournaments, as the app writes it. */
fun bookOf(vararg tournaments: JSONObject): JSONObject = tournamentSeed().put("tournaments", JSONArray(tournaments.toList()))

/** Starts the app as Android does, after putting this book (if any) in its files. */
fun launch(book: String? = null): ActivityScenario<MainActivity> {
    if (book != null) bookFile().writeText(book)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Clicks the node with this text, scrolled into view first. */
fun ComposeTestRule.click(text: String) {
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** The text field with this label. */
fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Answers the document picker that the app has just started with this file; returns the picker's intent. */
fun answerPicker(scenario: ActivityScenario<MainActivity>, rule: ComposeTestRule, file: File): Intent {
    lateinit var request: Intent
    scenario.onActivity { activity ->
        val shadow = shadowOf(activity)
        request = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
    rule.waitForIdle()
    return request
}
