/*
 * Renders the row classes directly inside a LazyColumn set with setContent on a launched
 * MainActivity. Each row gets state holders owned by the test, so a click's effect can be read
 * back. The tournament and game keys go through nonNull, while standings pass no key, so their
 * positions serve as keys. The file also checks tournamentReportLines and CSV quoting.
 */
package store.tastyplay.tournamentdesk

import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The row classes, the text report and the CSV export. */
@RunWith(RobolectricTestRunner::class)
class RowsTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** LazyColumn takes keys as (Int) -> Any: the key classes answer Any?, and never null for these rows. */
    private fun nonNull(key: (Int) -> Any?): (Int) -> Any = { key(it)!! }

    @Test
    fun rowClassesRenderInALazyColumnAndSetTheirStates() {
        val cup = builtinTournamentDemo("KNOCKOUT")
        val tournaments = listOf<Any?>(cup)
        val games = tournamentGames(cup)
        val standings = tournamentStandings(builtinTournamentDemo("ROUND_ROBIN"))
        val selectedId = mutableStateOf<Any?>(null); val tab = mutableIntStateOf(0)
        // error starts non-empty, so the test can see a click clear it.
        val error = mutableStateOf<Any?>("старое"); val removing = mutableStateOf<Any?>(null); val editing = mutableStateOf<Any?>(null)
        launch().onActivity { activity ->
            val book = DeskBook(activity, ::tournamentSeed, ::validateTournamentBook)
            activity.setContent {
                LazyColumn {
                    // Each tournament's id is its key, and every tournament row shares one
                    // constant content type.
                    items(tournaments.size, nonNull(TournamentItemsKey({ (it as JSONObject).getString("id") }, tournaments)), TournamentItemsContentType({ "tournament" }, tournaments)) {
                        TournamentCardItem(tournaments, book, selectedId, tab, error, removing)(this, it)
                    }
                    items(games.size, nonNull(GameItemsKey({ (it as Game).key }, games)), GameItemsContentType(GameItemsNullContentType, games)) { GameCardItem(games, book, editing)(this, it) }
                    // Standing rows have no key function, so LazyColumn uses their positions.
                    items(standings.size, contentType = StandingItemsContentType(StandingItemsNullContentType, standings)) { StandingCardItem(standings)(this, it) }
                }
            }
        }
        assertTrue(rule.shows("На выбывание · 5 участников · Сыграно: 4"))
        rule.click("Открыть матчи")
        // Opening the matches selects the cup, switches to tab 1 and clears the error.
        assertEquals(listOf(cup.getString("id"), 1, ""), listOf(selectedId.value, tab.intValue, error.value))
        rule.click("Удалить")
        // removing holds the same tournament object, not a copy of it.
        assertSame(cup, removing.value)
        // The first scored match is the second of round 1: its card offers a change.
        assertTrue(rule.shows("2:1"))
        rule.onAllNodesWithText("Изм.").onFirst().performClick()
        // Edit writes the Game itself into the shared editing state.
        assertEquals("r1m2", (editing.value as Game).key)
        // The standings come last in the list, so they must be scrolled into view.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("DEMO Альфа"))
        assertTrue(rule.shows("И 2 · В/Н/П 1/1/0 · счёт 3:2"))
    }

    @Test
    fun reportLinesListStandingsAndRounds() {
        val lines = tournamentReportLines(builtinTournamentDemo("ROUND_ROBIN"))
        // This line reads: place, name, played/won/drawn/lost, score, points. One win worth 3 plus
        // one draw worth 1 gives 4 points.
        assertTrue(lines.contains("1. DEMO Альфа · 2/1/1/0 · 3:2 · 4"))
        assertTrue(lines.contains("Раунд 1"))
        assertTrue(lines.contains("Матч 2: DEMO Бета — DEMO Гамма · 0:0"))
    }

    @Test
    fun csvQuotesTheFieldsThatNeedIt() {
        // The title holds both a quote and a comma, so the CSV field has to be quoted.
        val cup = newTournament("Кубок \"Лето\", двор", "KNOCKOUT", listOf("Анна", "Борис"))
        val rows = tournamentCsv(cup).toString(Charsets.UTF_8).split("\r\n")
        // The quotes inside the title are doubled. The one unplayed game has two empty score
        // fields and an empty winner.
        assertEquals("\"Кубок \"\"Лето\"\", двор\",На выбывание,1,1,Анна,Борис,,,Не сыгран,", rows[1])
    }
}
