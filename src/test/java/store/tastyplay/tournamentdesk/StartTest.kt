/*
 * Starts MainActivity under Robolectric, checks that the first screen shows its title and tab
 * labels, and then renders the whole window into a PNG file.
 */
package store.tastyplay.tournamentdesk

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: the first screen, pictured in target/screen.png. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheBookTab() {
        rule.onNodeWithText("Турнир по делу").assertIsDisplayed()
        listOf("Книга", "Матчи", "Таблица", "Копия", "Новый турнир", "Меню PRO").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        // runOnIdle waits for Compose to settle, so the decor view is laid out before its size is
        // read; a zero width or height would make createBitmap throw.
        rule.runOnIdle {
            val view = rule.activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            // The target folder must already exist, because outputStream does not create it.
            File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
