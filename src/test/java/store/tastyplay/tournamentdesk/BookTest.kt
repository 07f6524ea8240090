/*
 * Runs MainActivity under Robolectric using the shared kit: launch seeds the book file, click
 * scrolls and waits, field finds a text field by its label. Each test then checks both the screen
 * and the book file on disk. savedTournaments reads that file back after the app has written it,
 * so it only works once a save has happened. The tests cover creating, validating, demo seeding,
 * opening, deleting, scoring, shared places in the table, reading the book again after recreation,
 * and the locked state of an unreadable book.
 */
package store.tastyplay.tournamentdesk

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Through the running app: the Книга, Матчи and Таблица tabs and the saved book. */
@RunWith(RobolectricTestRunner::class)
class BookTest {
    /**
     * An empty compose rule is used because ActivityScenario starts the activity, not the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * This throws if the app has not yet written the book file.
     */
    private fun savedTournaments() = JSONObject(bookFile().readText()).tournamentRows()

    @Test
    fun createOpensTheMatchesOfTheNewTournament() {
        launch()
        rule.click("Новый турнир")
        rule.field("Название турнира · до 80 символов").performTextInput("Кубок офиса")
        // All entrants go into one field, one per line, so this gives three names.
        rule.field("Участники: каждый с новой строки, 2–32").performTextInput("Анна\nБорис\nВера")
        rule.click("Сохранить")
        assertEquals(listOf("Кубок офиса"), savedTournaments().map { it.getString("title") })
        // The "Только несыгранные" filter only appears in the matches view, so seeing it proves
        // the new tournament was opened there.
        assertTrue(rule.shows("Только несыгранные"))
        // Three entrants play three games, one a round.
        assertEquals(3, rule.onAllNodesWithText("Раунд ", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun badCreateInputShowsItsMessageAndSavesNothing() {
        launch()
        rule.click("Новый турнир")
        // An empty title is the first thing refused.
        rule.click("Сохранить")
        assertTrue(rule.shows("Название турнира: от 1 до 80 символов"))
        rule.field("Название турнира · до 80 символов").performTextInput("Кубок")
        val entrants = rule.field("Участники: каждый с новой строки, 2–32")
        // The two names differ only in letter case, and the app still treats them as the same
        // name.
        entrants.performTextInput("Анна\nанна")
        rule.click("Сохранить")
        assertTrue(rule.shows("Названия участников должны различаться"))
        entrants.performTextClearance()
        entrants.performTextInput("Анна\nБорис")
        // The win-points field starts with a value, so it must be cleared before the non-number is
        // typed.
        rule.field("Очки за победу · 0–99").performTextClearance()
        rule.field("Очки за победу · 0–99").performTextInput("три")
        rule.click("Сохранить")
        assertTrue(rule.shows("Проверьте очки за победу"))
        // Three saves were refused, so the file was never created at all.
        assertFalse(bookFile().exists())
    }

    @Test
    fun demoTournamentsAreAddedOnceWithByesInTheCup() {
        launch()
        rule.click("Добавить учебные DEMO-турниры")
        assertEquals(listOf("DEMO · Кубок двора", "DEMO · Лига друзей"), savedTournaments().map { it.getString("title") })
        // Once the demos exist, the button stays disabled.
        rule.onNodeWithText("Добавить учебные DEMO-турниры").assertIsNotEnabled()
        // The knockout demo is selected: three first-round byes, and round 2 waits for match 2.
        rule.click("Матчи")
        assertTrue(rule.shows("Свободное место"))
        // The lazy list only composes rows near the screen, so it must scroll before round 2 can
        // be found.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Раунд 2 · Матч 1"))
        // A slot whose player is not yet known shows the match it is waiting on.
        assertTrue(rule.shows("Победитель матча 2"))
    }

    @Test
    fun openShowsTheTableAndDeleteKeepsTheRest() {
        launch(bookOf(newTournament("Лига", "ROUND_ROBIN", listOf("Анна", "Борис")), newTournament("Кубок", "KNOCKOUT", listOf("Вера", "Глеб"))).toString())
        // "Лига" is the first tournament in the book, so this opens its table. The header shows 3
        // points for a win.
        rule.onAllNodesWithText("Открыть").onFirst().performClick()
        rule.waitForIdle()
        assertTrue(rule.shows("Очки: победа 3", substring = true))
        rule.click("Назад в книгу")
        // This is the first tournament's delete button, and it only opens a confirmation.
        rule.onAllNodesWithText("Удалить").onFirst().performClick()
        rule.waitForIdle()
        assertTrue(rule.shows("Удалить турнир"))
        // The dialog's button is the last node labelled "Удалить".
        rule.onAllNodesWithText("Удалить").onLast().performClick()
        rule.waitForIdle()
        assertEquals(listOf("Кубок"), savedTournaments().map { it.getString("title") })
        assertFalse(rule.shows("Лига"))
    }

    @Test
    fun scoreIsEnteredEditedAndCleared() {
        launch(bookOf(newTournament("Лига", "ROUND_ROBIN", listOf("Анна", "Борис"))).toString())
        rule.click("Матчи")
        // With two entrants there is exactly one game, so exactly one "Счёт" button.
        rule.click("Счёт")
        // The score fields are labelled with the entrants' names.
        rule.field("Анна").performTextInput("x")
        rule.click("Сохранить")
        assertTrue(rule.shows("Введите два целых числа от 0 до 9999."))
        rule.field("Анна").performTextClearance()
        rule.field("Анна").performTextInput("2")
        rule.field("Борис").performTextInput("1")
        rule.click("Сохранить")
        assertTrue(rule.shows("2:1"))
        // The toggle is the unplayed-only filter. The only game now has a score, so the list
        // becomes empty.
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        assertTrue(rule.shows("Нет матчей по выбранному фильтру", substring = true))
        // Turning the filter off makes the game visible again so it can be edited.
        rule.onNode(isToggleable()).performClick()
        rule.click("Изм.")
        rule.field("Борис").performTextClearance()
        rule.field("Борис").performTextInput("5")
        rule.click("Сохранить")
        assertTrue(rule.shows("2:5"))
        rule.click("Изм.")
        // Clearing the score removes the stored result, so the card offers to enter a score again.
        rule.click("Очистить счёт")
        assertTrue(rule.shows("Ввести"))
        assertEquals(0, savedTournaments()[0].getJSONArray("results").length())
    }

    @Test
    fun tiedRowsShareTheirPlace() {
        var league = newTournament("Лига", "ROUND_ROBIN", listOf("Анна", "Борис", "Вера"))
        // The two !! assertions hold because a round-robin game always has both sides. The filter
        // picks the Анна–Борис game.
        val game = tournamentGames(league).first { it.a!!.name != "Вера" && it.b!!.name != "Вера" }
        league = withGameScore(league, game, 1, 1)
        launch(bookOf(league).toString())
        rule.click("Таблица")
        // Анна and Борис are tied after the 1:1 draw, so they share first place. Вера comes next,
        // as "3.", and no row is numbered "2.".
        assertEquals(2, rule.onAllNodesWithText("1.").fetchSemanticsNodes().size)
        assertTrue(rule.shows("3."))
        assertFalse(rule.shows("2."))
    }

    @Test
    fun bookIsReadAgainOnTheNextStart() {
        // use closes the scenario when the block ends.
        launch().use { scenario ->
            rule.click("Добавить учебные DEMO-турниры")
            // Recreating the activity means the book is read from disk again.
            scenario.recreate()
            rule.waitForIdle()
            assertTrue(rule.shows("DEMO · Лига друзей"))
            // The button is enabled, so the book read back from the file was accepted.
            rule.onNodeWithText("Новый турнир").assertIsEnabled()
        }
    }

    @Test
    fun unreadableBookIsLockedAndCopiedByteForByte() {
        // A schema of 2 is not accepted, so the book is locked and new tournaments are disabled.
        val scenario = launch("{\"schema\": 2}")
        assertTrue(rule.shows("Книга не прочитана", substring = true))
        rule.onNodeWithText("Новый турнир").assertIsNotEnabled()
        rule.click("Копия")
        rule.click("Сохранить полную копию JSON")
        val copy = File.createTempFile("copy", ".json")
        answerPicker(scenario, rule, copy)
        // The copy is the file's exact bytes, and the locked file itself stays unchanged.
        assertArrayEquals("{\"schema\": 2}".toByteArray(), copy.readBytes())
        assertEquals("{\"schema\": 2}", bookFile().readText())
    }
}
