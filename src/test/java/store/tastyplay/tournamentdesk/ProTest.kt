/*
 * Replaces ProPurchase.active with a Robolectric shadow that returns true, but only in the test
 * whose Config lists it. Every other test takes the unpaid path. The tests check the toast, the
 * PRO menu's platform AlertDialog, and whether a document picker was started at all.
 */
package store.tastyplay.tournamentdesk

import android.content.DialogInterface
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Makes the billing stand-in answer "paid": only these tests do that. */
@Implements(ProPurchase::class)
class PaidPurchase {
    /**
     * Robolectric calls this in place of ProPurchase.active whenever the shadow is active.
     */
    @Implementation
    fun active(): Boolean = true
}

/** The PRO exports of the selected tournament, and the PRO menu. */
@RunWith(RobolectricTestRunner::class)
class ProTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Three entrants fill a four-slot bracket, so Анна, as the first seed, gets a bye.
     */
    private val cup = bookOf(newTournament("Кубок", "KNOCKOUT", listOf("Анна", "Борис", "Вера"))).toString()

    /**
     * The PRO menu is a platform AlertDialog, so its title is read through the Robolectric shadow.
     */
    private fun menuTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    @Test
    fun unpaidExportsOfferProAndWriteNothing() {
        val scenario = launch(cup)
        rule.click("Копия")
        // Each expected scope is "Экспорт" followed by the output file's extension in upper case.
        for ((action, scope) in listOf("Результаты и таблица PDF · PRO" to "Экспорт PDF", "Матчи и результаты CSV · PRO" to "Экспорт CSV")) {
            rule.click(action)
            assertEquals("$scope — функция PRO", ShadowToast.getTextOfLatestToast())
            assertEquals("Меню PRO", menuTitle())
            // The dialog is dismissed so the next loop step finds its own newest dialog.
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
            // No activity was started for a result, so no picker opened and nothing was written.
            scenario.onActivity { assertNull(shadowOf(it).nextStartedActivityForResult) }
        }
    }

    @Test
    @Config(shadows = [PaidPurchase::class], instrumentedPackages = ["store.tastyplay.tournamentdesk.ProPurchase"])
    fun paidExportsAreWritten() {
        val scenario = launch(cup)
        rule.click("Копия")
        rule.click("Матчи и результаты CSV · PRO")
        val csv = File.createTempFile("games", ".csv")
        assertEquals("text/csv", answerPicker(scenario, rule, csv).type)
        // trimEnd drops the final line break, so split gives no empty last row.
        val rows = csv.readText().trimEnd().split("\r\n")
        // The header, then a row a game: Анна's bye, Борис against Вера, the final.
        assertEquals(4, rows.size)
        assertTrue(rows[0].startsWith("Турнир,Формат,Раунд"))
        // The columns are: tournament, format, round, match, both sides, two empty score fields,
        // status, and winner.
        assertEquals("Кубок,На выбывание,1,1,Анна,Свободное место,,,Автопроход,Анна", rows[1])
        rule.click("Результаты и таблица PDF · PRO")
        val pdf = File.createTempFile("report", ".pdf")
        answerPicker(scenario, rule, pdf)
        assertTrue(pdf.readText(Charsets.ISO_8859_1).startsWith("%PDF"))
    }

    @Test
    fun proMenuOpensFromTheShellAndThePurchaseStaysUnpaid() {
        launch()
        rule.click("Меню PRO")
        assertEquals("Меню PRO", menuTitle())
        // The positive button tries the purchase, which fails here and leaves PRO inactive.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitForIdle()
        assertEquals("Покупка не завершена. PRO не активен.", ShadowToast.getTextOfLatestToast())
        assertTrue(rule.shows("Меню PRO"))
    }
}
