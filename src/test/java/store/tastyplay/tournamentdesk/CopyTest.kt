/*
 * Tests the free actions of the Копия tab. Each test clicks an action, then answerPicker returns a
 * temp file's Uri as the picker's OK result. Save tests read back the file the app wrote. Restore
 * tests first fill a temp file, then use waitUntil to poll up to 5 seconds for the app's answer.
 */
package store.tastyplay.tournamentdesk

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Копия tab's free actions, with the system picker answered as Android would. */
@RunWith(RobolectricTestRunner::class)
class CopyTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * A book with one two-entrant league. It is used both as the starting book and as the copy to
     * restore.
     */
    private val league = bookOf(newTournament("Лига", "ROUND_ROBIN", listOf("Анна", "Борис")))

    @Test
    fun jsonCopyHoldsTheBook() {
        val scenario = launch(league.toString())
        rule.click("Копия")
        rule.click("Сохранить полную копию JSON")
        val copy = File.createTempFile("copy", ".json")
        val picker = answerPicker(scenario, rule, copy)
        // This checks the intent the app sent, not the file it wrote.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("application/json", picker.type)
        assertEquals(listOf("Лига"), JSONObject(copy.readText()).tournamentRows().map { it.getString("title") })
    }

    @Test
    fun validCopyReplacesTheBook() {
        val scenario = launch()
        rule.click("Копия")
        rule.click("Восстановить книгу из JSON")
        answerPicker(scenario, rule, File.createTempFile("copy", ".json").apply { writeText(league.toString()) })
        // A valid copy is not applied until the user confirms it here.
        rule.waitUntil(5_000) { rule.shows("Импорт полной копии") }
        rule.click("Заменить всё")
        assertTrue(rule.shows("Книга восстановлена"))
        assertTrue(rule.shows("Лига"))
        assertEquals(listOf("Лига"), JSONObject(bookFile().readText()).tournamentRows().map { it.getString("title") })
    }

    @Test
    fun invalidCopyLeavesTheBook() {
        val scenario = launch(league.toString())
        rule.click("Копия")
        rule.click("Восстановить книгу из JSON")
        // The schema number is accepted but the kind is not, so the file is refused.
        answerPicker(scenario, rule, File.createTempFile("copy", ".json").apply { writeText("{\"schema\": 1, \"kind\": \"other\"}") })
        rule.waitUntil(5_000) { rule.shows("Файл не подходит", substring = true) }
        // The refused file leaves the existing book byte-for-byte the same.
        assertEquals(league.toString(), bookFile().readText())
    }

    @Test
    fun samplePdfsAreSaved() {
        val scenario = launch()
        rule.click("Копия")
        // Each sample action is paired with its expected page count: the bracket sample has 2
        // pages and the table sample has 1.
        for ((action, pages) in listOf("Образец сетки PDF - DEMO" to 2, "Образец таблицы PDF - DEMO" to 1)) {
            rule.click(action)
            val pdf = File.createTempFile("sample", ".pdf")
            answerPicker(scenario, rule, pdf)
            // ISO_8859_1 turns each byte into one character, so binary PDF content can be searched
            // without decoding errors.
            val text = pdf.readBytes().toString(Charsets.ISO_8859_1)
            assertTrue(text.startsWith("%PDF"))
            // The space-and-slash after "Page" leaves out "/Type /Pages", so only the page objects
            // are counted.
            assertEquals(pages, Regex("/Type /Page /").findAll(text).count())
        }
    }
}
