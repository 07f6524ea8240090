/*
 * Runs the tournament screen for a book kept on the device. The activity registers its PRO
 * controller before setting content and removes it on destroy. TournamentApp reads the tournaments
 * from the book's document, picks the selected one, derives its games, and shows four tabs: book,
 * matches, table and copy. Each change copies the document, edits the tournaments array and calls
 * DeskBook.save; only a successful save moves the UI on, otherwise the book's error is shown.
 * Create, score, restore and delete dialogs sit outside the list and are driven by nullable state,
 * and an imported file becomes a candidate the user must confirm before it replaces the book.
 */
package store.tastyplay.tournamentdesk

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering comes before setContent, so the PRO button and ProUi.guard can already find
        // this activity's controller; install skips an activity that is already registered.
        ProUi.install(this)
        setContent { ClubApp() }
    }

    override fun onDestroy() {
        // Once the controller is removed, ProUi.show for this activity does nothing, and the map
        // no longer holds the destroyed activity.
        ProUi.release(this)
        super.onDestroy()
    }
}

@Composable
fun TournamentApp() {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val book = rememberDeskBook(::tournamentSeed, ::validateTournamentBook)
    val exporter = rememberDeskExporter()
    // These values live in plain remember, so recomposition keeps them but a recreated activity
    // starts again at tab 0 with nothing selected.
    var tab by remember { mutableIntStateOf(0) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var showCreate by remember { mutableStateOf(false) }
    var selectedGame by remember { mutableStateOf<Game?>(null) }
    var restoreCandidate by remember { mutableStateOf<JSONObject?>(null) }
    var deleteCandidate by remember { mutableStateOf<JSONObject?>(null) }
    var message by remember { mutableStateOf("") }
    var importing by remember { mutableStateOf(false) }
    var onlyOpen by remember { mutableStateOf(false) }
    // The list is rebuilt from book.document on every recomposition, and document is Compose
    // state, so each successful save redraws the screen.
    val list = book.document.tournamentRows()
    // An id that no longer matches (null at start, or a deleted tournament) falls back to the
    // first tournament, so selected is null only when the book has no tournaments.
    val selected = list.firstOrNull { it.getString("id") == selectedId } ?: list.firstOrNull()
    val games = selected?.let { tournamentGames(it) }.orEmpty()
    // The importing flag stops a second pick while a read is still running, and the parsed file
    // only becomes restoreCandidate; nothing is saved until the user confirms the dialog.
    val restoreFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && !importing) {
            importing = true
            coroutineScope.launch {
                // State setters are passed in as lambdas, so importTournament only reports results
                // and touches no Compose state itself.
                importTournament(context, uri, { importing = it }, { restoreCandidate = it }, { message = it })
            }
        }
    }
    DeskLayout("Турнир по делу", "Сетка, таблица и результаты на устройстве") {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The index of each title is the tab number; index 3 (Копия) matches none of the
            // explicit branches and falls into the else branch.
            listOf("Книга", "Матчи", "Таблица", "Копия").forEachIndexed { index, title ->
                TextButton(onClick = { tab = index; message = "" }, modifier = Modifier.weight(1f)) { Text(title, fontSize = 12.sp) }
            }
        }
        // Shows either the locked-book text set at load or the last failed save.
        if (book.error.isNotBlank()) DeskNotice(book.error)
        if (message.isNotBlank()) DeskNotice(message)
        if (importing) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            when {
                tab == 0 -> {
                    item {
                        DeskNotice("Круговой турнир или сетка на выбывание. До 32 участников и 30 турниров. Счёт вводит организатор; книга хранится на этом устройстве.")
                        // Creating is allowed only while the book is writable and holds fewer than
                        // 30 tournaments.
                        DeskAction("Новый турнир", !book.locked && list.size < 30) { showCreate = true }
                        // The demo action appends two tournaments, so it is enabled only at 28 or
                        // fewer (28 + 2 = 30), only while the book is writable, and only when no
                        // title already starts with "DEMO ·", which keeps it from being added
                        // twice. It edits book.copy(), so a failed save leaves the shown document
                        // unchanged. After saving, tournaments[size - 2] is the knockout demo,
                        // because both demos are appended last.
                        OutlinedButton(
                            onClick = {
                                val document = book.copy()
                                val tournaments = document.tournamentRows().toMutableList()
                                tournaments += newTournament("DEMO · Кубок двора", "KNOCKOUT", listOf("DEMO Север", "DEMO Юг", "DEMO Восток", "DEMO Запад", "DEMO Центр"))
                                tournaments += newTournament("DEMO · Лига друзей", "ROUND_ROBIN", listOf("DEMO Альфа", "DEMO Бета", "DEMO Гамма"))
                                document.put("tournaments", JSONArray(tournaments))
                                if (book.save(document)) { selectedId = tournaments[tournaments.size - 2].getString("id"); message = "Учебные DEMO-турниры: вымышленные участники, не настоящие соревнования." }
                            }, modifier = Modifier.fillMaxWidth(), enabled = !book.locked && list.size <= 28 && list.none { it.getString("title").startsWith("DEMO ·") }
                        ) { Text("Добавить учебные DEMO-турниры") }
                        if (list.isEmpty()) Text("Пока нет турниров. Создайте свой или откройте учебные примеры.", Modifier.padding(8.dp))
                    }
                    // Rows are keyed by tournament id, so ids must be unique in the list, because
                    // LazyColumn rejects duplicate keys.
                    items(list.size, key = { list[it].getString("id") }) { index ->
                        val item = list[index]; Card { Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(item.getString("title"), style = MaterialTheme.typography.titleMedium); Text("${modeName(item)} · ${item.entrants().size} участников")
                        // Open jumps to tab 2 (table or winner). Delete only stores the candidate;
                        // the confirmation dialog at the end of TournamentApp does the removal.
                        Row { OutlinedButton({ selectedId = item.getString("id"); tab = 2 }, Modifier.weight(1f), enabled = !book.locked) { Text("Открыть") }; Spacer(Modifier.width(8.dp)); OutlinedButton({ deleteCandidate = item }, Modifier.weight(1f), enabled = !book.locked) { Text("Удалить") } }
                    } }
                    }
                }
                // Tabs 1 and 2 share the header and the empty-book notice, then split into the
                // match list and the table or winner view.
                tab == 1 || tab == 2 -> {
                    if (selected == null) item { DeskNotice("Сначала создайте турнир в книге.") } else {
                        // Сыграно counts only games with a score, so byes, which finish without
                        // one, are left out.
                        item { Text(selected.getString("title"), style = MaterialTheme.typography.titleLarge); val done = games.count { it.score != null }; Text("${modeName(selected)} · ${selected.entrants().size} участников · Сыграно: $done", fontSize = 13.sp); TextButton(onClick = { tab = 0 }) { Text("Назад в книгу") } }
                        if (tab == 1) {
                            item {
                                if (selected.getString("mode") == "KNOCKOUT") DeskNotice("Посев — по порядку списка. Свободные места дают автопроход. Ничья не сохраняется: введите итоговый решающий счёт.")
                                Row { Checkbox(onlyOpen, { onlyOpen = it }); Text("Только несыгранные", Modifier.padding(top = 12.dp)) }
                            }
                            // With the checkbox on, only games that are neither byes nor scored
                            // remain; games whose sides are not ready count as open.
                            val visible = games.filter { !onlyOpen || !it.finished }
                            // The list can be empty because every match is finished and filtered
                            // out, or because no games were produced for this tournament.
                            if (visible.isEmpty()) item { DeskNotice("Нет матчей по выбранному фильтру или посев ожидает нужное число участников.") }
                            // Missing round 1 sides are empty seeds. Later rounds name the feeding
                            // matches 2n-1 and 2n, so match 3 waits for the winners of matches 5
                            // and 6. The click handler repeats the enabled check.
                            items(visible.size, key = { visible[it].key }) { index ->
                                val game = visible[index]; val firstLabel = sideLabel(game, game.a, (game.number * 2) - 1); val secondLabel = sideLabel(game, game.b, game.number * 2); Card { Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text("Раунд ${game.round} · Матч ${game.number}", fontSize = 12.sp); Text(firstLabel, fontWeight = if (game.winner?.id == game.a?.id) FontWeight.Bold else FontWeight.Normal); Text(secondLabel, fontWeight = if (game.winner?.id == game.b?.id) FontWeight.Bold else FontWeight.Normal) }; Text(if (game.score == null) "Ввести" else "${game.score.a}:${game.score.b}", fontWeight = FontWeight.Bold); TextButton({ if (!book.locked && game.editable) selectedGame = game }, enabled = !book.locked && game.editable) { Text(if (game.score == null) "Счёт" else "Изм.") } } }
                            }
                        } else if (selected.getString("mode") == "ROUND_ROBIN") {
                            // The point values come from the tournament row itself, so each
                            // tournament shows the scoring it was created with.
                            item { DeskNotice("Очки: победа ${selected.getInt("winPoints")}, ничья ${selected.getInt("drawPoints")}, поражение ${selected.getInt("lossPoints")}. Порядок: очки → разница счёта → набранный счёт → победы. При полном равенстве — общее место; личные встречи не учитываются."); Text("И — игры · В/Н/П — победы/ничьи/поражения", fontSize = 12.sp) }
                            val standings = tournamentStandings(selected)
                            // Standings rows are keyed by entrant id, so those ids must be unique
                            // within one tournament.
                            items(standings.size, key = { standings[it].entrant.id }) { index ->
                                val row = standings[index]; Card { Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) { Text("${row.place}.", Modifier.width(32.dp), fontWeight = FontWeight.Bold); Column(Modifier.weight(1f)) { Text(row.entrant.name, fontWeight = FontWeight.SemiBold); Text("И ${row.played} · О ${row.points} · В/Н/П ${row.won}/${row.drawn}/${row.lost} · разница ${row.scored - row.conceded}") } } }
                            }
                        } else {
                            // The last game in the list is taken as the final. A winner is
                            // announced only when that game is finished and has a winner set.
                            val final = games.last(); item { DeskNotice(if (final.finished && final.winner != null) "Победитель: ${final.winner.name}" else "Победитель ещё не определён. Сетка по раундам доступна во вкладке «Матчи». Распределение всех остальных мест не рассчитывается.") }
                        }
                    }
                }
                else -> item {
                    DeskNotice("Полная копия JSON бесплатна. Она содержит участников и все результаты. Копия покупки сохраняется отдельно в меню PRO. Храните файлы в личной папке.")
                    // When the book is locked, backup returns the raw file bytes, otherwise the
                    // document as indented JSON. Any failure, including a file over 2,000,000
                    // bytes, only sets the message. The second exporter argument is true only for
                    // the two PRO-labelled exports.
                    DeskAction("Сохранить полную копию JSON") { runCatching { exporter(DeskOutput("tournaments-${LocalDate.now()}.json", "application/json", book.backup()), false) }.onFailure { message = "Не удалось прочитать исходную книгу. Данные не заменены." } }
                    // Restore is off while the book is locked or a read is running; the wide MIME
                    // list lets the picker offer files without a JSON type, and the content is
                    // checked after reading.
                    DeskAction("Восстановить книгу из JSON", !book.locked && !importing) { restoreFile.launch(arrayOf("application/json", "application/octet-stream", "*/*")) }
                    DeskNotice("До 30 турниров, до 32 участников в каждом, копия до 2 МБ. Некорректная книга не заменяет текущую. Файлы сохраняются через системный выбор папки Android.")
                    DeskNotice("Образцы PDF содержат только вымышленные DEMO-данные. Они показывают формат отчёта и не используют вашу книгу. Сетка печатается на A3, таблица и результаты - на A4.")
                    // Both PDF samples are built from builtinTournamentDemo rather than the book,
                    // so they stay available even when the book is locked.
                    DeskAction("Образец сетки PDF - DEMO") { runCatching { exporter(DeskOutput("tournament-DEMO-bracket.pdf", "application/pdf", tournamentReportPdf(builtinTournamentDemo("KNOCKOUT"), true)), false) }.onFailure { message = "Не удалось подготовить образец PDF. Книга не изменена." } }
                    DeskAction("Образец таблицы PDF - DEMO") { runCatching { exporter(DeskOutput("tournament-DEMO-table.pdf", "application/pdf", tournamentReportPdf(builtinTournamentDemo("ROUND_ROBIN"), true)), false) }.onFailure { message = "Не удалось подготовить образец PDF. Книга не изменена." } }
                    // Per-tournament exports appear only when a tournament is selected, which
                    // happens whenever the book has at least one.
                    if (selected != null) {
                        Text("Экспорт: ${selected.getString("title")}", style = MaterialTheme.typography.titleMedium)
                        DeskAction("Результаты и таблица PDF · PRO", !book.locked) { runCatching { exporter(DeskOutput("tournament-${LocalDate.now()}.pdf", "application/pdf", tournamentReportPdf(selected)), true) }.onFailure { message = "Не удалось подготовить отчёт. Данные книги сохранены." } }
                        DeskAction("Матчи и результаты CSV · PRO", !book.locked) { runCatching { exporter(DeskOutput("tournament-${LocalDate.now()}.csv", "text/csv", tournamentCsv(selected)), true) }.onFailure { message = "Не удалось подготовить CSV. Данные книги сохранены." } }
                    }
                    DeskNotice("Правила таблицы общие. Организатор сверяет их с регламентом своего события. Приложение не принимает взносы, ставки или выплаты участникам.")
                }
            }
        }
    }
    // A successful save closes the dialog and opens the matches tab for the new tournament, whose
    // id saveTournament has already selected.
    if (showCreate) CreateTournamentDialog({ showCreate = false }) { value ->
        if (saveTournament(book, { message = it }, { selectedId = it }, value)) { showCreate = false; tab = 1 }
    }
    // A local copy lets the null check below smart-cast.
    val game = selectedGame
    // The score dialog needs both a game and a tournament; if the tournament disappears, the
    // dialog hides but selectedGame stays set.
    if (game != null && selected != null) {
        // Keyed by game key and tournament id, so opening another match starts again from its
        // stored score, or blank when there is none.
        var a by remember(game.key, selected.getString("id")) { mutableStateOf(game.score?.a?.toString().orEmpty()) }
        var b by remember(game.key, selected.getString("id")) { mutableStateOf(game.score?.b?.toString().orEmpty()) }
        var error by remember(game.key) { mutableStateOf("") }
        DeskForm("Результат матча", { selectedGame = null }, {
            val scoreA = a.trim().toIntOrNull(); val scoreB = b.trim().toIntOrNull()
            // Both fields must be whole numbers after trimming, in 0..9999; for example "12 "
            // passes, while "-1" or "10000" sets the error. Exceptions from withGameScore show
            // their message in the dialog, and the dialog closes only after the save succeeds.
            if (scoreA == null || scoreB == null || scoreA !in 0..9999 || scoreB !in 0..9999) error = "Введите два целых числа от 0 до 9999." else runCatching { withGameScore(selected, game, scoreA, scoreB) }.onSuccess { if (saveTournament(book, { message = it }, { selectedId = it }, it)) selectedGame = null }.onFailure { error = it.message ?: "Проверьте счёт" }
        }) {
            // The !! relies on editable, which requires both sides to be present, and the card
            // buttons open only editable games. Clearing passes null for both scores and appears
            // only when a score is stored.
            Text("Раунд ${game.round} · Матч ${game.number}"); DeskField(game.a!!.name, a, { a = it }, true); DeskField(game.b!!.name, b, { b = it }, true); if (error.isNotBlank()) DeskNotice(error); if (game.score != null) TextButton({ runCatching { withGameScore(selected, game, null, null) }.onSuccess { if (saveTournament(book, { message = it }, { selectedId = it }, it)) selectedGame = null }.onFailure { error = it.message ?: "Сначала очистите поздний раунд" } }) { Text("Очистить счёт") }
        }
    }
    // Confirming runs DeskBook.save, which checks schema 1 and the validator again. On success the
    // selection resets and the view returns to the book tab; on failure the dialog stays open with
    // the book's error.
    restoreCandidate?.let { document ->
        AlertDialog({ restoreCandidate = null }, confirmButton = { TextButton({ if (book.save(document)) { restoreCandidate = null; selectedId = null; tab = 0; message = "Книга восстановлена" } }) { Text("Заменить всё") } }, dismissButton = { TextButton({ restoreCandidate = null }) { Text("Отмена") } }, title = { Text("Импорт полной копии") }, text = { Text("Турниров в копии: ${document.tournamentRows().size}. Будут заменены все текущие турниры и результаты. Сначала сохраните свою полную копию. Покупка не изменяется.") })
    }
    // Removal filters a fresh copy by the candidate's id, so only the id of the stored row is used
    // and any other changes made since are kept.
    deleteCandidate?.let { candidate ->
        AlertDialog({ deleteCandidate = null }, confirmButton = { TextButton({ val document = book.copy(); document.put("tournaments", JSONArray(document.tournamentRows().filter { it.getString("id") != candidate.getString("id") })); if (book.save(document)) { deleteCandidate = null; selectedId = null } }) { Text("Удалить") } }, dismissButton = { TextButton({ deleteCandidate = null }) { Text("Отмена") } }, title = { Text("Удалить турнир") }, text = { Text("${candidate.getString("title")}: участники и все результаты будут удалены из этой книги. Сохраните JSON-копию, если они нужны.") })
    }
}

/**
 * Upserts by id: a row with the same id is replaced in place, otherwise the tournament is
 * appended. A failed save forwards book.error and returns false; a successful one selects the id
 * and clears the message.
 */
private fun saveTournament(book: DeskBook, onMessage: (String) -> Unit, onSaved: (String) -> Unit, tournament: JSONObject): Boolean {
    val document = book.copy(); val items = document.tournamentRows().toMutableList(); val index = items.indexOfFirst { it.getString("id") == tournament.getString("id") }; if (index < 0) items.add(tournament) else items[index] = tournament; document.put("tournaments", JSONArray(items))
    if (!book.save(document)) { onMessage(book.error); return false }
    onSaved(tournament.getString("id")); onMessage(""); return true
}

/**
 * Every field is held as text; newTournament turns it into a row, and any exception it throws
 * becomes the error shown in the dialog.
 */
@Composable private fun CreateTournamentDialog(onDismiss: () -> Unit, onCreate: (JSONObject) -> Unit) {
    var title by remember { mutableStateOf("") }
    var entrants by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf("ROUND_ROBIN") }
    var winPoints by remember { mutableStateOf("3") }
    var drawPoints by remember { mutableStateOf("1") }
    var lossPoints by remember { mutableStateOf("0") }
    var error by remember { mutableStateOf("") }
    // Each entrant line is trimmed and blank lines are dropped. Point fields that are not numbers
    // throw with a field-specific message. They are parsed in knockout mode too, where the
    // untouched defaults 3, 1, 0 always pass.
    DeskForm("Новый турнир", onDismiss, { runCatching { val names = entrants.lines().map { it.trim() }.filter { it.isNotBlank() }; newTournament(title, mode, names, winPoints.toIntOrNull() ?: throw IllegalStateException("Проверьте очки за победу"), drawPoints.toIntOrNull() ?: throw IllegalStateException("Проверьте очки за ничью"), lossPoints.toIntOrNull() ?: throw IllegalStateException("Проверьте очки за поражение")) }.onSuccess(onCreate).onFailure { error = it.message ?: "Проверьте название и участников" } }) {
        // Entrant text is cut at 2100 characters as it is typed, and the point fields appear only
        // for round-robin.
        DeskField("Название турнира · до 80 символов", title, { title = it }); Row { FilterChip(mode == "ROUND_ROBIN", { mode = "ROUND_ROBIN" }, label = { Text("Каждый с каждым") }); Spacer(Modifier.width(8.dp)); FilterChip(mode == "KNOCKOUT", { mode = "KNOCKOUT" }, label = { Text("Сетка") }) }; OutlinedTextField(entrants, { entrants = it.take(2100) }, Modifier.fillMaxWidth(), label = { Text("Участники: каждый с новой строки, 2–32") }, minLines = 4); Text("От2до 32 разных имён, каждое до 60 символов. Порядок списка задаёт посев. После создания участники и формат фиксируются; сохранённые результаты не пересобираются.", fontSize = 12.sp); if (mode == "ROUND_ROBIN") { DeskField("Очки за победу · 0–99", winPoints, { winPoints = it }, true); DeskField("Очки за ничью · 0–99", drawPoints, { drawPoints = it }, true); DeskField("Очки за поражение · 0–99", lossPoints, { lossPoints = it }, true) }
        if (error.isNotBlank()) DeskNotice(error)
    }
}

/** The app's root: ProShell around TournamentApp. */
@Composable
fun ClubApp() = ComposableSingletonsMainActivityKt.clubApp()

/** A side's label on a match card: its name, a bye in round 1, or the match whose winner it waits for. */
fun sideLabel(game: Game, entrant: Entrant?, feedingMatch: Int) =
    entrant?.name ?: if (game.round == 1) "Свободное место" else "Победитель матча $feedingMatch"

/**
 * Reads a picked JSON copy off the main thread (at most 2,000,000 bytes) and checks it as the book
 * is checked. The importing flag is cleared first; then the book goes to onCandidate, or a message
 * to onMessage, and the current book stays as it is.
 */
suspend fun importTournament(context: Context, uri: Uri, onImporting: (Boolean) -> Unit, onCandidate: (JSONObject) -> Unit, onMessage: (String) -> Unit) {
    // The file is read on the IO dispatcher. A null stream from openInputStream becomes an
    // exception inside runCatching, like any read or parse failure.
    val read = withContext(Dispatchers.IO) {
        runCatching {
            val bytes = context.contentResolver.openInputStream(uri)!!.use(::readDeskBytes)
            // Only validateTournamentBook runs here; the schema check happens later, in
            // DeskBook.save, when the user confirms.
            JSONObject(bytes.toString(Charsets.UTF_8)).also(::validateTournamentBook)
        }
    }
    // The flag is cleared before either callback, so the progress bar goes away on success and on
    // failure alike.
    onImporting(false)
    // Every failure gives the same message, and the exception detail is dropped.
    read.onSuccess(onCandidate).onFailure { onMessage("Файл не подходит: нужна полная копия книги JSON до 2 МБ. Текущая книга не изменена.") }
}

/** A tournament row for other lazy lists (TournamentCardItem): open its matches or ask to remove it. */
@Composable
fun TournamentDetailCard(tournament: JSONObject, games: List<Game>, book: DeskBook, selectedId: MutableState<Any?>, tab: MutableIntState, error: MutableState<Any?>, removing: MutableState<Any?>) {
    Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(tournament.getString("title"), style = MaterialTheme.typography.titleMedium)
        Text("${modeName(tournament)} · ${tournament.entrants().size} участников · Сыграно: ${games.count { it.score != null }}")
        Row {
            // Unlike the main list, Open goes to the matches tab (1), and it also clears the
            // caller's error state.
            OutlinedButton({ selectedId.value = tournament.getString("id"); tab.intValue = 1; error.value = "" }, Modifier.weight(1f), enabled = !book.locked, content = ComposableSingletonsMainActivityKt.openMatchesText)
            Spacer(Modifier.width(8.dp))
            // Only records the tournament to remove; the caller must show the confirmation and do
            // the removal.
            OutlinedButton({ removing.value = tournament }, Modifier.weight(1f), enabled = !book.locked, content = ComposableSingletonsMainActivityKt.deleteText)
        }
    }
}

/** A match row for other lazy lists (GameCardItem): both sides, the result, and a button into editing. */
@Composable
fun GameEditCard(game: Game, book: DeskBook, editing: MutableState<Any?>) {
    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Раунд ${game.round} · Матч ${game.number}", fontSize = 12.sp)
            // Bold only when a winner is set and equals this side, so two empty sides never count
            // as the winner.
            Text(sideLabel(game, game.a, (game.number * 2) - 1), fontWeight = if (game.winner != null && game.winner == game.a) FontWeight.Bold else FontWeight.Normal)
            Text(sideLabel(game, game.b, game.number * 2), fontWeight = if (game.winner != null && game.winner == game.b) FontWeight.Bold else FontWeight.Normal)
        }
        Text(gameResult(game), fontWeight = FontWeight.Bold)
        // The button is left out entirely rather than disabled when the game cannot be edited or
        // the book is locked.
        if (game.editable && !book.locked) TextButton({ editing.value = game }) { Text(if (game.score == null) "Счёт" else "Изм.") }
    }
}

/** A standings row for other lazy lists (StandingCardItem). */
@Composable
fun StandingDetailCard(standing: Standing) {
    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("${standing.place}.", Modifier.width(32.dp), fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f)) {
            Text(standing.entrant.name, fontWeight = FontWeight.SemiBold)
            // Shows the raw scored:conceded pair rather than the difference the main table shows.
            Text("И ${standing.played} · В/Н/П ${standing.won}/${standing.drawn}/${standing.lost} · счёт ${standing.scored}:${standing.conceded}", fontSize = 12.sp)
        }
        Text("О ${standing.points}", fontWeight = FontWeight.Bold)
    }
}
