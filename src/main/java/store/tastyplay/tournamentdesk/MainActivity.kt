package store.tastyplay.tournamentdesk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installing before setContent makes show() and guard() find a controller from the first
        // composition.
        ProUi.install(this)
        setContent { ClubApp() }
    }

    override fun onDestroy() {
        // Removing the entry keeps the map from holding the destroyed activity.
        ProUi.release(this)
        super.onDestroy()
    }
}
