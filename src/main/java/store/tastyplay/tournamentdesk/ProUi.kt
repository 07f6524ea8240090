package store.tastyplay.tournamentdesk

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap

object ProUi {
    /**
     * Entries are keyed by activity instance, so a recreated activity gets its own controller.
     */
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()

    var revision by mutableIntStateOf(0)

    fun install(activity: ComponentActivity) {
        // Repeated install for the same instance keeps the existing controller.
        if (!controllers.containsKey(activity)) controllers[activity] = ProController(activity)
    }

    fun release(activity: ComponentActivity) {
        controllers.remove(activity)
    }

    fun show(activity: ComponentActivity) {
        // This does nothing for an activity that was never installed or was already released.
        controllers[activity]?.show()
    }

    /** Выполняет действие только при активной PRO-покупке, иначе предлагает её. */
    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        // The purchase is checked on every call, so no result is cached here.
        if (ProPurchase(activity).active()) action()
        else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}
