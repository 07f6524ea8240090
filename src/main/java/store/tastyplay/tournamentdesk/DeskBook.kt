package store.tastyplay.tournamentdesk

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

/** Reads a stream of at most 2,000,000 bytes; a longer one throws IllegalArgumentException. */
internal fun readDeskBytes(stream: InputStream): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = stream.read(buffer)
        if (read < 0) break
        // The size is checked before appending, so a stream over 2,000,000 bytes fails without
        // buffering the excess.
        require(out.size() + read <= 2_000_000)
        out.write(buffer, 0, read)
    }
    return out.toByteArray()
}

/**
 * Книга турнира в JSON-файле приложения. Запись идёт через [AtomicFile],
 * размер файла ограничен 2 000 000 байт.
 */
class DeskBook(
    private val context: Context,
    seed: () -> JSONObject,
    private val validate: (JSONObject) -> Unit = {},
) {
    // The file name carries "v1", and both load and save accept only "schema" 1.
    private val atomic = AtomicFile(File(context.filesDir, "desk-book-v1.json"))
    /** Недоступный исходник переводится в read-only, а не в пустую книгу. */
    private val loaded = runCatching {
        // If neither the file nor AtomicFile's ".bak" exists, the result is success(null), so the
        // seed is used and the book stays writable.
        if (!atomic.baseFile.exists() && !File("${atomic.baseFile.path}.bak").exists()) return@runCatching null
        atomic.openRead().use { stream ->
            val loaded = JSONObject(readDeskBytes(stream).toString(Charsets.UTF_8))
            // A missing or non-integer "schema" throws like a wrong value, so either one locks the
            // book.
            require(loaded.getInt("schema") == 1)
            validate(loaded)
            loaded
        }
    }
    // Any read, size, parse, schema or validate failure locks the book. A missing file does not.
    val locked = loaded.isFailure
    var document by mutableStateOf(loaded.getOrNull() ?: seed()); private set
    var error by mutableStateOf(
        if (locked) "Книга не прочитана. Исходный файл сохранён; изменения заблокированы. Сохраните копию и напишите в поддержку."
        else ""
    ); private set
    fun save(value: JSONObject): Boolean {
        // A locked book never writes, so the unreadable source file stays as it was.
        if (locked) return false
        val saved = runCatching {
            require(value.getInt("schema") == 1)
            validate(value)
            val bytes = value.toString(2).toByteArray()
            // The cap counts encoded bytes, the same limit as loading, so a saved book can always
            // be read back.
            require(bytes.size <= 2_000_000)
            val stream = atomic.startWrite()
            try {
                stream.write(bytes); atomic.finishWrite(stream)
            } catch (failed: Exception) {
                // failWrite drops the partial write and keeps the previous file. The rethrow makes
                // the save fail.
                atomic.failWrite(stream); throw failed
            }
        }
        if (saved.isFailure) {
            error = "Не удалось сохранить книгу. Проверьте место на устройстве."
            return false
        }
        // A reparsed copy is stored, so later changes to the caller's object do not reach the
        // document.
        document = JSONObject(value.toString())
        error = ""
        return true
    }
    // This returns an independent copy for editing. Changes reach the book only through save.
    @Throws(JSONException::class)
    fun copy(): JSONObject = JSONObject(document.toString())
    @Throws(IOException::class, JSONException::class)
    fun backup(): ByteArray {
        // Заблокированная книга отдаётся как есть, байтами исходного файла.
        // This uses the same cap as loading. A larger file throws IllegalArgumentException.
        if (locked) return atomic.openRead().use(::readDeskBytes)
        return document.toString(2).toByteArray()
    }
}
