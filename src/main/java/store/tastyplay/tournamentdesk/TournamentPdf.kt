/*
 * Builds sample tournaments and renders any tournament as a multi-page PDF report, returned as
 * bytes. The report function keeps the open page, a vertical cursor and the page size in local
 * variables. Small local helpers start pages, wrap and place text, and move that cursor, so every
 * drawing step has to go through them in order. Knockout events get a landscape bracket page
 * followed by a seed list, and round-robin events get a standings table. Both layouts end with a
 * per-round list of matches, using separate helpers for text wrapping and bracket slot labels.
 */
package store.tastyplay.tournamentdesk

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.time.LocalDate

/**
 * The knockout demo has five entrants and keeps the given mode. Any other mode value gives a
 * three-entrant round robin with mode set to "ROUND_ROBIN". Each score call takes the tournament
 * returned by the previous call.
 */
fun builtinTournamentDemo(mode: String): JSONObject = if (mode == "KNOCKOUT") {
    var t = newTournament(
        "DEMO - Кубок двора",
        mode,
        listOf("DEMO Север", "DEMO Юг", "DEMO Восток", "DEMO Запад", "DEMO Центр")
    )
    t = scoreGame(t, "r1m2", 2, 1)
    t = scoreGame(t, "r2m1", 3, 0)
    t = scoreGame(t, "r2m2", 1, 2)
    scoreGame(t, "r3m1", 0, 1)
} else {
    var t = newTournament(
        "DEMO - Лига друзей",
        "ROUND_ROBIN",
        listOf("DEMO Альфа", "DEMO Бета", "DEMO Гамма")
    )
    t = scoreGame(t, "r1m2", 0, 0)
    t = scoreGame(t, "r2m1", 1, 2)
    scoreGame(t, "r3m1", 1, 1)
}

private fun scoreGame(t: JSONObject, key: String, a: Int, b: Int): JSONObject {
    // single throws when no game, or more than one game, has this key, so a wrong demo key fails
    // while the demo is being built.
    val g = tournamentGames(t).single { it.key == key }
    return withGameScore(t, g, a, b)
}

fun tournamentReportPdf(tournament: JSONObject, demo: Boolean = false): ByteArray {
    validateTournament(tournament)
    // With demo set, the title must start with "DEMO - " and every entrant name with "DEMO ".
    // Otherwise require throws before any page exists.
    if (demo) {
        require(tournament.getString("title").startsWith("DEMO - "))
        tournament.entrants().forEach { require(it.name.startsWith("DEMO ")) }
    }
    val doc = PdfDocument()
    val ink = Color.rgb(24, 49, 55)
    val teal = Color.rgb(20, 105, 94)
    val muted = Color.rgb(83, 104, 109)
    val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink
        textSize = 11f
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    val bold = Paint(body).apply { typeface = Typeface.create("sans-serif", Typeface.BOLD) }
    val small = Paint(body).apply { textSize = 8f; color = muted }
    // page, pageNo, y, pageW and pageH are shared by all the local helpers below. y is the
    // baseline of the next text line, in points from the page top.
    var page: PdfDocument.Page? = null
    var pageNo = 0
    var y = 0f
    var pageW = 595
    var pageH = 842

    // The current page is finished first because PdfDocument has only one page open at a time. A
    // 121st page makes require throw. The header and footer are drawn on every new page, and y is
    // reset to just below the header.
    fun beginPage(width: Int = 595, height: Int = 842) {
        page?.let { doc.finishPage(it) }
        page = null
        pageNo += 1
        require(pageNo <= 120)
        pageW = width
        pageH = height
        page = doc.startPage(PdfDocument.PageInfo.Builder(width, height, pageNo).create())
        val cv = page!!.canvas
        cv.drawText("ТУРНИР ПО ДЕЛУ", 36f, 29f, Paint(bold).apply { textSize = 9f; color = teal })
        val mark = if (demo) {
            "DEMO - вымышленные участники и результаты. Образец отчёта."
        } else {
            "Результаты введены организатором. Снимок на дату экспорта."
        }
        cv.drawText(mark, 36f, height - 24f, Paint(small).apply {
            if (demo) color = Color.rgb(153, 52, 46)
        })
        cv.drawText("${LocalDate.now()} / $pageNo", width - 118f, height - 24f, small)
        y = 61f
    }

    fun ensure(h: Float) {
        // The bottom margin here is 52 points. beginPage is called with its defaults, so an
        // overflow page is always A4 portrait (595 by 842), even after the A3 bracket page.
        if (y + h > pageH - 52f) beginPage()
    }

    // Text wraps to the page width minus 36-point margins on each side. Each line advances y by
    // 1.45 times the text size, which is 15.95 points for 11-point body text. Every line is
    // checked on its own, so a long paragraph can continue onto the next page.
    fun paragraph(text: String, paint: Paint = body, gap: Float = 4f) {
        wrapLines(text, paint, pageW - 72f).forEach {
            ensure(paint.textSize * 1.45f)
            page!!.canvas.drawText(it, 36f, y, paint)
            y += paint.textSize * 1.45f
        }
        y += gap
    }

    fun heading(text: String) {
        paragraph(text, Paint(bold).apply { textSize = 17f }, 10f)
    }

    // These column x positions must match the ones used when drawing standings rows. The header
    // uses 29 points of y in total.
    fun tableHeader() {
        val p = Paint(bold).apply { textSize = 9f; color = teal }
        val cv = page!!.canvas
        listOf(
            36f to "Место", 73f to "Участник", 292f to "И", 318f to "В",
            344f to "Н", 370f to "П", 400f to "Счёт", 481f to "Очки"
        ).forEach { (x, t) -> cv.drawText(t, x, y, p) }
        y += 12f
        cv.drawLine(36f, y, 559f, y, Paint().apply { color = Color.LTGRAY; strokeWidth = 0.7f })
        y += 17f
    }

    val games = tournamentGames(tournament)
    val order = tournament.entrants()
    val seed = order.mapIndexed { i, e -> e.id to i + 1 }.toMap()
    try {
        if (tournament.getString("mode") == "KNOCKOUT") {
            // 1191 by 842 points is A3 landscape. The 1119 used for column width is this width
            // minus both 36-point margins.
            beginPage(1191, 842)
            heading(tournament.getString("title"))
            paragraph("Сетка на выбывание. ${order.size} участников. Посев задан порядком списка.", gap = 1f)
            paragraph("Номера соответствуют списку участников на следующей странице. Сетка рассчитана для A3, альбомная ориентация.", small, 3f)
            // maxOf throws when the game list is empty.
            val rounds = games.maxOf { it.round }
            val firstCount = games.count { it.round == 1 }
            val top = y + 28f
            val bottom = 780f
            // cell is the vertical space given to one first-round match.
            val cell = (bottom - top) / firstCount
            // With 3 rounds, colW = (1119 - 44) / 3, about 358.3 points, with 22-point gaps
            // between columns.
            val colW = (1119f - 22f * (rounds - 1)) / rounds
            val boxH = minOf(60f, cell - 7f)
            // boxH = min(60, cell - 7), so any cell under 35 points makes this throw instead of
            // drawing overlapping boxes.
            require(boxH >= 28f)
            fun xFor(round: Int) = 36f + (round - 1) * (colW + 22f)
            // Центр матча: каждый следующий раунд занимает вдвое больше строк первого раунда.
            fun yFor(round: Int, number: Int): Float {
                // For round 2, match 1, span is 2 and the centre is top + cell. That is halfway
                // between round 1 matches 1 and 2, at top + 0.5·cell and top + 1.5·cell.
                val span = 1 shl (round - 1)
                return top + (number - 0.5f) * span * cell
            }
            val connector = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(132, 157, 157); strokeWidth = 0.8f }
            // Every non-final match gets an elbow connector. It runs right to the middle of the
            // gap, then vertically to match (number + 1) / 2 of the next round, then right into
            // that box. Matches 1 and 2 feed match 1, and matches 3 and 4 feed match 2.
            games.filter { it.round < rounds }.forEach { g ->
                val cv = page!!.canvas
                val fromY = yFor(g.round, g.number)
                val toY = yFor(g.round + 1, (g.number + 1) / 2)
                val midX = xFor(g.round) + colW + 11f
                cv.drawLine(xFor(g.round) + colW, fromY, midX, fromY, connector)
                cv.drawLine(midX, fromY, midX, toY, connector)
                cv.drawLine(midX, toY, xFor(g.round + 1), toY, connector)
            }
            for (r in 1..rounds) {
                val title = if (r == rounds) "Финал" else "Раунд $r"
                page!!.canvas.drawText(title, xFor(r), top - 12f, Paint(bold).apply { textSize = 11f })
            }
            games.forEach { g ->
                val left = xFor(g.round)
                val cy = yFor(g.round, g.number)
                val topBox = cy - boxH / 2f
                val rect = RectF(left, topBox, left + colW, topBox + boxH)
                val cv = page!!.canvas
                // The fill is drawn before the outline so the stroke stays visible on top.
                cv.drawRoundRect(rect, 4f, 4f, Paint().apply { color = Color.rgb(242, 248, 245) })
                cv.drawRoundRect(rect, 4f, 4f, Paint(connector).apply { style = Paint.Style.STROKE })
                // Brackets with more than three rounds have narrower columns, so they use smaller
                // text.
                val rowTextSize = if (rounds <= 3) 10f else 7.5f
                val rowPaint = Paint(body).apply { textSize = rowTextSize }
                val metaPaint = Paint(small).apply { textSize = if (rounds <= 3) 8f else 6.5f }
                val meta = "Р${g.round}/М${g.number}" + if (g.bye) " - автопроход" else ""
                cv.drawText(meta, left + 7f, topBox + metaPaint.textSize + 3f, metaPaint)
                // The two entrant rows start at 58% of the box height, below the round/match tag,
                // and are spaced by the text size plus 3 points.
                val innerTop = topBox + 0.58f * boxH
                listOf(Triple(g.a, g.aReady, 1), Triple(g.b, g.bReady, 2)).forEachIndexed { i, (e, ready, seat) ->
                    val paint = Paint(rowPaint)
                    if (e != null && e.id == g.winner?.id) { paint.color = teal; paint.typeface = bold.typeface }
                    val rowY = innerTop + i * (rowTextSize + 3f)
                    cv.drawText(entrantLabel(g, seed, rowPaint, colW, e, ready, seat), left + 7f, rowY, paint)
                    val value = g.score?.let { if (i == 0) it.a else it.b }
                    if (value != null) {
                        // Scores sit 25 points inside the box's right edge. entrantLabel keeps
                        // names short enough to leave room for them.
                        cv.drawText(value.toString(), left + colW - 25f, rowY, paint)
                    }
                }
            }
            // The full seed list goes on a new A4 page, because the bracket may show only seed
            // numbers for long names.
            beginPage()
            heading(tournament.getString("title"))
            paragraph("Список участников по номеру посева", bold, 8f)
            order.forEachIndexed { index, e -> paragraph("${index + 1}. ${e.name}") }
            // A winner line appears only when the last game in the list is finished and has a
            // winner.
            games.lastOrNull()?.takeIf { it.finished }?.winner?.let {
                paragraph("Победитель: ${it.name}", bold, 10f)
            }
            paragraph("Ничьи не сохраняются: организатор вводит итоговый решающий счёт. Распределение всех остальных мест не рассчитывается.", small, 12f)
        } else {
            beginPage()
            heading(tournament.getString("title"))
            paragraph("Круговой турнир. ${order.size} участников. Сыграно ${games.count { it.score != null }} из ${games.size} матчей.", gap = 8f)
            tableHeader()
            tournamentStandings(tournament).forEach { row ->
                val name = wrapLines(row.entrant.name, body, 202f)
                // Each row is at least 30 points tall, plus 16 points per extra wrapped name line.
                // A two-line name gives 10 + 32 = 42.
                val h = maxOf(30f, 10f + name.size * 16f)
                // Table rows break at a 72-point bottom margin, stricter than the 52 used for
                // paragraphs. A new page repeats a continuation title and the column header.
                if (y + h > pageH - 72f) { beginPage(); paragraph("Таблица - продолжение", bold, 10f); tableHeader() }
                val cv = page!!.canvas
                cv.drawText(row.place.toString(), 36f, y, bold)
                name.forEachIndexed { i, line -> cv.drawText(line, 73f, y + i * 16f, body) }
                listOf(
                    292f to row.played.toString(),
                    318f to row.won.toString(),
                    344f to row.drawn.toString(),
                    370f to row.lost.toString(),
                    400f to "${row.scored}:${row.conceded}",
                    481f to row.points.toString()
                ).forEach { (x, t) -> cv.drawText(t, x, y, body) }
                y += h
                // y has already moved past the row, so drawing at y - 11 places the separator
                // beneath the row just drawn.
                cv.drawLine(36f, y - 11f, 559f, y - 11f, Paint().apply { color = Color.rgb(227, 234, 231); strokeWidth = 0.6f })
            }
            y += 4f
            paragraph("Очки: победа ${tournament.getInt("winPoints")}, ничья ${tournament.getInt("drawPoints")}, поражение ${tournament.getInt("lossPoints")}.", small)
            paragraph("Порядок: очки, разница счёта, набранный счёт, победы. Полное равенство даёт общее место. Личные встречи не учитываются.", small, 10f)
            paragraph("И - игры; В/Н/П - победы, ничьи, поражения.", small, 10f)
        }
        // The match list follows either layout on the current page; for knockout events it comes
        // after the seed list.
        paragraph("Матчи и результаты", Paint(bold).apply { textSize = 15f }, 9f)
        // groupBy keeps rounds in the order they first appear in games. A round heading moves to a
        // new page when less than 40 points remain, so it does not end up alone at the bottom.
        games.groupBy { it.round }.forEach { (round, items) ->
            if (y + 40f > pageH - 52f) beginPage()
            paragraph("Раунд $round", bold, 3f)
            items.forEach { g ->
                paragraph("Матч ${g.number}: ${teamLabel(g.a, g.aReady)} - ${teamLabel(g.b, g.bReady)}. ${gameResult(g)}", body, 4f)
            }
        }
        paragraph("Правила таблицы и сетки общие. Организатор сверяет их с регламентом своего события. Документ не является официальным протоколом спортивной федерации.", small, 4f)
        // The last page is finished and page is cleared, so the finally block does not finish it a
        // second time.
        page?.let { doc.finishPage(it) }
        page = null
        // writeTo runs before close in the finally block, so the bytes are complete.
        return ByteArrayOutputStream().also { doc.writeTo(it) }.toByteArray()
    } finally {
        // The document is closed even when validation or a require throws. close refuses an open
        // page, so a page left open by the throw is finished first.
        page?.let { doc.finishPage(it) }
        doc.close()
    }
}

/**
 * Carriage returns and tabs become spaces, and each newline starts a new row. An empty source line
 * stays as one empty row.
 */
private fun wrapLines(text: String, paint: Paint, width: Float): List<String> =
    text.replace("\r", " ").replace("\t", " ").split("\n").flatMap { source ->
        if (source.isEmpty()) return@flatMap listOf("")
        val rows = mutableListOf<String>()
        var rest = source
        while (rest.isNotEmpty()) {
            // breakText counts how many leading characters fit the width. Forcing at least 1 lets
            // the loop advance even when one character is wider than the width.
            var n = paint.breakText(rest, true, width, null).coerceAtLeast(1)
            // Stepping back one character keeps a surrogate pair on the same row.
            if (n < rest.length && n > 1 && rest[n - 1].isHighSurrogate()) n -= 1
            if (n < rest.length) {
                val cut = rest.substring(0, n).lastIndexOf(' ')
                // A break at the last space is used only past half the chunk; otherwise the word
                // is cut. If 20 characters fit and the only space is at index 4, the row is cut at
                // 20.
                if (cut > n / 2) n = cut
            }
            rows.add(rest.substring(0, n))
            // Leading spaces of the remainder are dropped, so the next row does not begin with a
            // space.
            rest = rest.substring(n).trimStart()
        }
        rows
    }

private fun entrantLabel(
    game: Game,
    seed: Map<String, Int>,
    paint: Paint,
    colW: Float,
    entrant: Entrant?,
    ready: Boolean,
    seat: Int
): String {
    // A ready but empty slot gets the free-slot label. An unready one names the earlier match
    // whose winner fills it, numbered (number - 1) * 2 + seat. So round 2, match 2, seat 1 points
    // to round 1, match 3.
    if (entrant == null) {
        return if (ready) "Свободное место" else
            "Победитель Р${game.round - 1}/М${(game.number - 1) * 2 + seat}"
    }
    val value = "${seed.getValue(entrant.id)}. ${entrant.name}"
    // colW - 39 allows for the 7-point left padding and the score column at colW - 25. getValue
    // throws if the entrant is missing from the seed map.
    return if (paint.measureText(value) <= colW - 39f) value else "${seed.getValue(entrant.id)}. См. список участников"
}
