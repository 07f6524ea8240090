/*
 * Provides the shared pieces of the desk screens: random ids, CSV bytes, a title-and-subtitle
 * column, a notice panel, a full-width button, a save/cancel dialog form, a one-line text field,
 * one remembered DeskBook and an export function. The exporter ties a create-document picker to a
 * single pending output. Calling it stores the output and then launches the picker. The picker's
 * result writes the bytes to the chosen Uri, runs afterSaved only when the write succeeds, and
 * shows a toast whether it succeeds or fails. A PRO export reaches that start step only through
 * ProUi.guard.
 */
package store.tastyplay.tournamentdesk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import org.json.JSONObject

/** A new id for a tournament or an entrant, of the form that validateTournament accepts. */
fun deskId(): String = UUID.randomUUID().toString()

/** CSV bytes (UTF-8, CRLF lines); a field is quoted when it holds a comma, a quote or a line break. */
fun deskCsv(rows: List<List<String>>): ByteArray =
    rows.joinToString("\r\n", postfix = "\r\n") { row ->
        row.joinToString(",") { field ->
            if (field.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"${field.replace("\"", "\"\"")}\"" else field
        }
    }.toByteArray()

@Composable
fun DeskLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    // The caller's content is placed after the title and subtitle in the same column, so it gets
    // the same 6 dp spacing.
    Column(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(subtitle, style = MaterialTheme.typography.bodySmall)
        content()
    }
}

@Composable
fun DeskNotice(text: String) {
    // The panel fills the width and uses the theme's secondary container colour, so notices look
    // different from the cards around them.
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(8.dp), MaterialTheme.colorScheme.secondaryContainer) {
        Text(text, Modifier.padding(10.dp), fontSize = 13.sp)
    }
}

@Composable
fun DeskAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth(), enabled) { Text(label) }
}

@Composable
fun DeskForm(title: String, onDismiss: () -> Unit, onSave: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The first argument is the dismiss request, so tapping outside or pressing back calls
    // onDismiss, the same as the cancel button. Saving never closes the dialog by itself: onSave
    // decides whether to close it.
    AlertDialog(
        onDismiss,
        confirmButton = { TextButton(onSave, content = ComposableSingletonsDeskKitKt.saveText) },
        dismissButton = { TextButton(onDismiss, content = ComposableSingletonsDeskKitKt.cancelText) },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp), content = content) },
    )
}

@Composable
fun DeskField(label: String, value: String, onChange: (String) -> Unit, numeric: Boolean = false) {
    // With numeric set, only the keyboard changes. Any text can still arrive, so callers must
    // parse and check the value themselves.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
    )
}

/** The book of the app's files; read once per composition site. */
@Composable
fun rememberDeskBook(seed: () -> JSONObject, validate: (JSONObject) -> Unit): DeskBook {
    // The application context is used so the book does not hold the activity.
    val context = LocalContext.current.applicationContext
    // There are no keys, so the first composition's seed and validate are kept for the whole life
    // of this site. Lambdas passed later are ignored.
    return remember { DeskBook(context, seed, validate) }
}

/** Android's "create document" picker, typed and named after the output it is to receive. */
private object CreateDeskDocument : ActivityResultContract<DeskOutput, Uri?>() {
    /**
     * The MIME type and the suggested file name both come from the output. CATEGORY_OPENABLE
     * limits the choice to places that can be opened as a stream.
     */
    override fun createIntent(context: Context, input: DeskOutput): Intent =
        Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(input.mime).putExtra(Intent.EXTRA_TITLE, input.name)

    /**
     * The chooser can be cancelled, or it can return no data. In either case the result is null,
     * and the exporter then writes nothing.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? = intent?.data?.takeIf { resultCode == Activity.RESULT_OK }
}

/**
 * Returns export(output, pro): the picker asks where to save output, the bytes are written there and
 * output.afterSaved runs after a successful write. A PRO export goes through ProUi.guard first.
 */
@Composable
fun rememberDeskExporter(): (DeskOutput, Boolean) -> Unit {
    // The exporter must be composed inside a ComponentActivity, or this cast throws.
    val activity = LocalContext.current as ComponentActivity
    // The picker's callback receives only the Uri, so the output waits here between launch and
    // result.
    val pending = remember { mutableStateOf<DeskOutput?>(null) }
    val launcher = rememberLauncherForActivityResult(CreateDeskDocument) { uri ->
        val output = pending.value
        // pending is cleared before the Uri is checked, so a cancelled picker does not leave a
        // stale output behind.
        pending.value = null
        if (uri != null && output != null) {
            // Any failure counts as not saved and is caught by runCatching. This includes a null
            // stream reaching !! as well as an error while opening or writing.
            val saved = runCatching { activity.contentResolver.openOutputStream(uri)!!.use { it.write(output.bytes) } }.isSuccess
            if (saved) output.afterSaved()
            Toast.makeText(activity, if (saved) "Файл сохранён: ${output.name}" else "Не удалось сохранить файл. Данные книги не изменены.", Toast.LENGTH_LONG).show()
        }
    }
    // The function is rebuilt only when the launcher changes, so callers get the same lambda
    // across recompositions.
    return remember(launcher) {
        { output, pro ->
            val start = { pending.value = output; launcher.launch(output) }
            // The scope name is built from the file extension. For example, "report.pdf" gives
            // "Экспорт PDF". A name with no dot is used whole.
            if (pro) ProUi.guard(activity, "Экспорт ${output.name.substringAfterLast('.').uppercase()}", start) else start()
        }
    }
}
