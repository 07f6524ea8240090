/*
 * Keeps one PRO menu controller for each registered activity, plus a revision counter that Compose
 * reads. Activities register in onCreate and leave in onDestroy. show does nothing for an activity
 * that was not registered, while guard still shows its notice. ProShell wraps content in the app
 * theme and reads the purchase state again whenever revision changes. ProController.buy bumps
 * revision after each attempt, which refreshes the shell's button label.
 */
package store.tastyplay.tournamentdesk

import android.app.AlertDialog
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.ConcurrentHashMap

object ProUi {
    /**
     * Keyed by activity instance, so a recreated activity gets a new controller.
     */
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()

    var revision by mutableIntStateOf(0)

    fun install(activity: ComponentActivity) {
        if (!controllers.containsKey(activity)) controllers[activity] = ProController(activity)
    }

    fun release(activity: ComponentActivity) {
        controllers.remove(activity)
    }

    fun show(activity: ComponentActivity) {
        controllers[activity]?.show()
    }

    /** Выполняет действие только при активной PRO-покупке, иначе предлагает её. */
    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        // The purchase is checked again on every call; nothing is cached here.
        if (ProPurchase(activity).active()) action()
        else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}

/** The app's Material theme around content, with the entry to the PRO menu below it. */
@Composable
fun ProShell(content: @Composable () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    // Read again whenever ProUi.revision changes, that is, after a purchase attempt.
    val active = remember(ProUi.revision) { ProPurchase(activity).active() }
    MaterialTheme(lightColorScheme(primary = Color(0xFF14695E), secondaryContainer = Color(0xFFDCEFEA))) {
        Surface(Modifier.fillMaxSize()) {
            Column {
                Box(Modifier.weight(1f)) { content() }
                TextButton({ ProUi.show(activity) }, Modifier.fillMaxWidth()) { Text(if (active) "PRO активен · меню PRO" else "Меню PRO") }
            }
        }
    }
}

/** The PRO menu of one activity: what PRO opens, and the purchase. */
class ProController(private val activity: ComponentActivity) {
    fun show() {
        val active = ProPurchase(activity).active()
        val menu = AlertDialog.Builder(activity)
            .setTitle("Меню PRO")
            .setMessage("PRO открывает экспорт выбранного турнира: «Результаты и таблица PDF» и «Матчи и результаты CSV». " + if (active) "PRO активен." else "PRO не активен.")
            .setNegativeButton("Закрыть", null)
        // The buy button is offered only while PRO is not active.
        if (!active) menu.setPositiveButton("Купить PRO") { _, _ -> buy() }
        menu.show()
    }

    private fun buy() {
        val paid = ProPurchase(activity).buy()
        // Bumped whether or not the purchase succeeded, so the shell always reads the state again.
        ProUi.revision++
        Toast.makeText(activity, if (paid) "PRO активен" else "Покупка не завершена. PRO не активен.", Toast.LENGTH_LONG).show()
    }
}
