/*
 * Keeps a tournament book as JSON: a book holds tournaments, and each tournament holds its scoring
 * rules, its participants and a flat list of saved results keyed by round and match. Schedules are
 * never stored. tournamentGames rebuilds them from participant order and mode on every call and
 * attaches the saved scores, and validation, standings, the text report and the CSV export all
 * depend on it. Edits go through withGameScore, which copies the tournament, replaces one result
 * row and revalidates everything, so a result that no longer fits the rebuilt schedule makes the
 * edit throw.
 */
package store.tastyplay.tournamentdesk

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Empty book at schema 1, the only schema and kind that validateTournamentBook accepts.
 */
fun tournamentSeed(): JSONObject =
    JSONObject()
        .put("schema", 1)
        .put("kind", "tournament-desk")
        .put("tournaments", JSONArray())

fun JSONObject.tournamentRows(): List<JSONObject> {
    val rows = getJSONArray("tournaments")
    return List(rows.length()) { rows.getJSONObject(it) }
}

/**
 * Keeps the stored participant order, which is the seed order for knockout brackets and the last
 * tiebreak in standings.
 */
fun JSONObject.entrants(): List<Entrant> {
    val source = getJSONArray("participants")
    return List(source.length()) { index ->
        source.getJSONObject(index).let { Entrant(it.getString("id"), it.getString("name")) }
    }
}

/**
 * Accepts only a JSON number with a whole value in min..max, so 3.0 passes as 3 while 3.5 or a
 * string fails. Values outside the Int range fail the equality test because toInt does not keep
 * them.
 */
private fun JSONObject.exactInt(key: String, min: Int, max: Int): Int {
    val value = get(key)
    require(value is Number && value.toDouble().isFinite() && value.toDouble() == value.toInt().toDouble()) { "Некорректное число: $key" }
    return value.toInt().also { require(it in min..max) { "Число вне допустимого диапазона: $key" } }
}

/**
 * Rejects blank values, leading or trailing whitespace, values over max characters and any control
 * character below the space.
 */
private fun cleanName(value: String, max: Int) =
    value.isNotBlank() && value == value.trim() && value.length <= max && value.all { it >= ' ' }

private fun validId(value: String) = value.matches(Regex("[A-Za-z0-9_-]{1,80}"))

/**
 * Names and title are trimmed before validation, so a name that is blank after trimming makes this
 * throw.
 */
fun newTournament(title: String, mode: String, names: List<String>, win: Int = 3, draw: Int = 1, loss: Int = 0): JSONObject {
    return JSONObject()
        .put("id", deskId())
        .put("title", title.trim())
        .put("mode", mode)
        .put("created", LocalDate.now().toString())
        .put("winPoints", win)
        .put("drawPoints", draw)
        .put("lossPoints", loss)
        .put("participants", JSONArray(names.map { JSONObject().put("id", deskId()).put("name", it.trim()) }))
        .put("results", JSONArray())
        .also(::validateTournament)
}

/**
 * Keys must look like r<round>m<match> with both numbers in 1..99 and may not repeat, scores must
 * be whole numbers 0..9999, and file order is kept.
 */
private fun savedScores(tournament: JSONObject): Map<String, SavedScore> {
    val source = tournament.getJSONArray("results")
    // At most one result per pair of 32 entrants.
    require(source.length() <= 32 * 31 / 2)
    val out = linkedMapOf<String, SavedScore>()
    for (index in 0 until source.length()) {
        val row = source.getJSONObject(index)
        val key = row.getString("key")
        require(key.matches(Regex("r[1-9][0-9]?m[1-9][0-9]?")) && key !in out) { "Повтор или неверный номер матча" }
        out[key] = SavedScore(key, row.getString("aId"), row.getString("bId"), GameScore(row.exactInt("a", 0, 9999), row.exactInt("b", 0, 9999)))
    }
    return out
}

/**
 * Each returned game carries its saved score when one exists, and any result that does not fit the
 * rebuilt schedule throws.
 */
fun tournamentGames(tournament: JSONObject): List<Game> {
    val entrants = tournament.entrants()
    require(entrants.size in 2..32)
    val saved = savedScores(tournament); val used = hashSetOf<String>(); val games = arrayListOf<Game>()
    // A saved score is taken only when the match is ready, both sides are known and the stored ids
    // match them in the same a/b order. Otherwise an earlier result has changed under it. Each
    // accepted key goes into used.
    fun scored(key: String, a: Entrant?, b: Entrant?, ready: Boolean, knockout: Boolean): GameScore? {
        val score = saved[key] ?: return null
        require(ready && a != null && b != null && score.aId == a.id && score.bId == b.id) { "Изменение затронет уже сыгранный следующий раунд. Сначала очистите результаты поздних раундов." }
        require(!knockout || score.value.a != score.value.b) { "В игре на выбывание нужен победитель, ничья не сохраняется" }
        used += key; return score.value
    }
    when (tournament.getString("mode")) {
        "ROUND_ROBIN" -> {
            // Circle method: a null slot stands for the bye in an odd field.
            val ring = entrants.toMutableList<Entrant?>().apply { if (size % 2 != 0) add(null) }
            // A ring of size n gives n-1 rounds of n/2 pairings, and pairings that touch the bye
            // slot are skipped.
            repeat(ring.size - 1) { round ->
                repeat(ring.size / 2) { match ->
                    val first = ring[match]; val second = ring[ring.lastIndex - match]
                    if (first != null && second != null) {
                        // Sides swap on every other round, so the first listed entrant alternates.
                        val a = if (round % 2 == 0) first else second
                        val b = if (round % 2 == 0) second else first
                        val key = "r${round + 1}m${match + 1}"
                        games += Game(key, round + 1, match + 1, a, b, score = scored(key, a, b, true, false))
                    }
                }
                // Position 0 stays fixed while the last entry moves to position 1. With A,B,C the
                // ring [A,B,C,null] gives r1m2 B–C, then [A,null,B,C] gives r2m1 C–A, then
                // [A,C,null,B] gives r3m1 A–B.
                ring.add(1, ring.removeAt(ring.lastIndex))
            }
        }
        "KNOCKOUT" -> {
            data class Slot(val team: Entrant?, val ready: Boolean)
            // Smallest power of two at least the entrant count, never below 2, so 5 entrants give
            // 8.
            var bracketSize = 2; while (bracketSize < entrants.size) bracketSize *= 2
            // Standard bracket seeding order, so that top seeds meet as late as possible.
            fun seeds(size: Int): List<Int> {
                var out = listOf(1, 2)
                // Each seed s is followed by size+1-s: [1,2] becomes [1,4,2,3], then
                // [1,8,4,5,2,7,3,6].
                while (out.size < size) out = out.flatMap { listOf(it, out.size * 2 + 1 - it) }
                return out
            }
            // Seeds above the entrant count become empty slots marked ready. With 5 entrants,
            // seeds 6, 7 and 8 are empty, so 1, 2 and 3 get byes and 4 meets 5.
            var teams = seeds(bracketSize).map { Slot(entrants.getOrNull(it - 1), true) }
            var round = 1
            while (teams.size > 1) {
                // Consecutive slots pair up, so match m of the next round takes the winners of
                // matches 2m-1 and 2m.
                teams = teams.chunked(2).mapIndexed { index, slice ->
                    val a = slice[0]; val b = slice[1]; val ready = a.ready && b.ready
                    val key = "r${round}m${index + 1}"
                    val score = scored(key, a.team, b.team, ready, true)
                    // An empty side is a bye and the other side advances with no score. Otherwise
                    // the winner comes only from a saved score, where draws were already refused.
                    val winner = when {
                        !ready -> null
                        a.team == null -> b.team
                        b.team == null -> a.team
                        score == null -> null
                        score.a > score.b -> a.team
                        else -> b.team
                    }
                    // The next slot becomes ready once this match is settled by a bye or a score.
                    // A slot that is not ready and has no team shows later as the winner of a
                    // previous match.
                    val next = ready && (a.team == null || b.team == null || score != null)
                    games += Game(key, round, index + 1, a.team, b.team, a.ready, b.ready, score, winner)
                    Slot(winner, next)
                }
                round++
            }
        }
        else -> throw IllegalArgumentException("Failed requirement.")
    }
    // Any leftover result is rejected. For example, r5m1 in a four-entrant round robin throws,
    // because only rounds 1 to 3 exist.
    require(used == saved.keys) { "В книге есть результаты несуществующих матчей" }
    return games
}

fun tournamentStandings(tournament: JSONObject): List<Standing> {
    // Standings exist only for round robin, and knockout tournaments throw here.
    require(tournament.getString("mode") == "ROUND_ROBIN")
    val entrants = tournament.entrants()
    val board = linkedMapOf<String, Standing>(); entrants.forEach { board[it.id] = Standing(it) }
    tournamentGames(tournament).forEach { game ->
        val score = game.score ?: return@forEach
        // The non-null assertions hold because scored() refuses a score unless both sides are
        // present.
        val a = board.getValue(game.a!!.id); val b = board.getValue(game.b!!.id)
        a.played++; b.played++; a.scored += score.a; b.scored += score.b; a.conceded += score.b; b.conceded += score.a
        when {
            score.a > score.b -> { a.won++; b.lost++; a.points += tournament.getInt("winPoints"); b.points += tournament.getInt("lossPoints") }
            score.a < score.b -> { b.won++; a.lost++; b.points += tournament.getInt("winPoints"); a.points += tournament.getInt("lossPoints") }
            else -> { a.drawn++; b.drawn++; a.points += tournament.getInt("drawPoints"); b.points += tournament.getInt("drawPoints") }
        }
    }
    val order = entrants.mapIndexed { index, team -> team.id to index }.toMap()
    // Ties on points, difference, scored and wins fall back to participant order, so the sort
    // result is deterministic.
    val sorted = board.values.sortedWith(compareByDescending<Standing> { it.points }.thenByDescending { it.difference }.thenByDescending { it.scored }.thenByDescending { it.won }.thenBy { order.getValue(it.entrant.id) })
    // Rows share a place when rankingKey() equals the previous row's. If the first two are equal
    // and the third differs, places are 1, 1, 3.
    sorted.forEachIndexed { index, row -> row.place = index + 1; if (index > 0 && row.rankingKey() == sorted[index - 1].rankingKey()) row.place = sorted[index - 1].place }
    return sorted
}

/**
 * Throws from require, from org.json getters on missing or mistyped fields, or from date parsing.
 * The final call checks saved results against the rebuilt schedule.
 */
fun validateTournament(tournament: JSONObject) {
    require(validId(tournament.getString("id")))
    require(cleanName(tournament.getString("title"), 80)) { "Название турнира: от 1 до 80 символов" }
    require(tournament.getString("mode") in setOf("ROUND_ROBIN", "KNOCKOUT"))
    // Only checks that the value is an ISO date, and the parsed value is discarded.
    LocalDate.parse(tournament.getString("created"))
    listOf("winPoints", "drawPoints", "lossPoints").forEach { tournament.exactInt(it, 0, 99) }
    val entrants = tournament.entrants()
    require(entrants.size == entrants.map { it.id }.distinct().size && entrants.size in 2..32)
    entrants.forEach { require(validId(it.id) && cleanName(it.name, 60)) }
    // Names must differ ignoring case, so "Team" and "team" conflict.
    require(entrants.map { it.name.lowercase() }.distinct().size == entrants.size) { "Названия участников должны различаться" }
    tournamentGames(tournament)
}

fun validateTournamentBook(book: JSONObject) {
    // Schema must be exactly 1 and the kind must match the seed's.
    require(book.exactInt("schema", 1, 1) == 1 && book.getString("kind") == "tournament-desk")
    // At most 30 tournaments with distinct ids.
    val tournaments = book.tournamentRows(); require(tournaments.size <= 30 && tournaments.map { it.getString("id") }.distinct().size == tournaments.size)
    tournaments.forEach(::validateTournament)
}

fun withGameScore(tournament: JSONObject, game: Game, a: Int?, b: Int?): JSONObject {
    // Both scores are given to save a result or both are null to clear it.
    require(game.editable); require((a == null) == (b == null))
    // The text round trip makes an independent copy, so the caller's object is unchanged if
    // validation throws.
    val next = JSONObject(tournament.toString()); val source = next.getJSONArray("results")
    val rows = List(source.length()) { source.getJSONObject(it) }.filter { it.getString("key") != game.key }.toMutableList()
    if (a != null && b != null) rows += JSONObject().put("key", game.key).put("aId", game.a!!.id).put("bId", game.b!!.id).put("a", a).put("b", b)
    // Revalidation rejects knock-on effects. Changing or clearing a knockout result whose
    // next-round match is already saved throws, because that match's stored ids no longer match or
    // it is no longer ready.
    next.put("results", JSONArray(rows)); validateTournament(next); return next
}

/**
 * Any mode other than ROUND_ROBIN gets the knockout label.
 */
fun modeName(tournament: JSONObject) = if (tournament.getString("mode") == "ROUND_ROBIN") "Круговой" else "На выбывание"
/**
 * An empty side that is ready is a free bracket seat, and one that is not ready is still awaiting
 * a previous winner.
 */
fun teamLabel(team: Entrant?, ready: Boolean) = team?.name ?: if (ready) "Свободное место" else "Победитель предыдущего матча"
/**
 * Bye is checked first, so a bye never shows as unplayed or waiting.
 */
fun gameResult(game: Game) = when { game.bye -> "автопроход"; game.score != null -> "${game.score.a}:${game.score.b}"; !game.ready -> "ожидает предыдущий раунд"; else -> "не сыгран" }
fun gameLine(game: Game): String {
    return "${teamLabel(game.a, game.aReady)} — ${teamLabel(game.b, game.bReady)} · ${gameResult(game)}"
}

/**
 * Builds a plain-text report: summary counts, then standings or the knockout champion, then every
 * match grouped by round.
 */
fun tournamentReportLines(tournament: JSONObject): List<String> {
    val out = mutableListOf<String>()
    out += "${modeName(tournament)} · Участников: ${tournament.entrants().size}"
    out += "Создан: ${tournament.getString("created")}. Снимок результатов на дату экспорта."
    // Games are built once here and reused by the later sections.
    val games = tournamentGames(tournament); out += "Сыграно: ${games.count { it.score != null }}; автопроходов: ${games.count { it.bye }}; всего пар в сетке: ${games.size}."
    out += ""
    if (tournament.getString("mode") == "ROUND_ROBIN") {
        out += "Очки: победа${tournament.getInt("winPoints")}, ничья${tournament.getInt("drawPoints")}, поражение${tournament.getInt("lossPoints")}."
        out += "Порядок: очки, разница счёта, набранный счёт, победы. Полное равенство — общее место. Личные встречи не учитываются."
        out += "Место · Участник · Игры/Победы/Ничьи/Поражения · Счёт · Очки"
        tournamentStandings(tournament).forEach { out += "${it.place}. ${it.entrant.name} · ${it.played}/${it.won}/${it.drawn}/${it.lost} · ${it.scored}:${it.conceded} · ${it.points}" }
    } else {
        out += "Посев задан порядком участников. Свободное место даёт автопроход. Ничьи не сохраняются; вводится итоговый решающий счёт."
        // Games are appended round by round, so the last one is the final and names the champion
        // only once it is decided.
        games.lastOrNull()?.takeIf { it.finished && it.winner != null }?.let { out += "Победитель: ${it.winner!!.name}" }
    }
    out += ""; out += "Матчи по раундам"
    // groupBy keeps first-appearance order, so rounds are listed in ascending order.
    games.groupBy { it.round }.forEach { (round, rows) ->
        out += "Раунд $round"; rows.forEach { out += "Матч ${it.number}: ${gameLine(it)}" }; out += ""
    }
    out += "Результаты введены организатором. Правила таблицы общие и не подтверждают соответствие регламенту спортивной федерации."
    return out
}

/**
 * One header row, then one row per scheduled game, with empty cells where there is no score or
 * winner.
 */
fun tournamentCsv(tournament: JSONObject): ByteArray {
    val rows = mutableListOf(listOf("Турнир", "Формат", "Раунд", "Матч", "Участник1", "Участник2", "Счёт1", "Счёт2", "Статус", "Победитель"))
    tournamentGames(tournament).forEach { game ->
        rows += listOf(tournament.getString("title"), modeName(tournament), game.round.toString(), game.number.toString(), teamLabel(game.a, game.aReady), teamLabel(game.b, game.bReady), game.score?.a?.toString().orEmpty(), game.score?.b?.toString().orEmpty(), when { game.bye -> "Автопроход"; game.score != null -> "Сыгран"; !game.ready -> "Ожидание"; else -> "Не сыгран" }, game.winner?.name.orEmpty())
    }
    // The rows are turned into bytes by deskCsv.
    return deskCsv(rows)
}
