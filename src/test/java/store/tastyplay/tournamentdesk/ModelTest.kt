/*
 * Tests the tournament rules without any UI. newTournament builds a tournament as JSON,
 * tournamentGames derives its schedule, and withGameScore returns the tournament with one game's
 * score set or cleared. withGameScore throws IllegalArgumentException when the change is refused,
 * and validateTournament refuses a stored result whose key matches no game. Five entrants are used
 * so that both the round robin and the knockout have an odd count to handle.
 */
package store.tastyplay.tournamentdesk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the book's jobs rest on: schedules, seeding, and the results a book may hold. */
@RunWith(RobolectricTestRunner::class)
class ModelTest {
    private val five = listOf("Север", "Юг", "Восток", "Запад", "Центр")

    /**
     * Finds the game by its key, such as "r1m2". single throws unless exactly one game has that
     * key.
     */
    private fun score(tournament: JSONObject, key: String, a: Int?, b: Int?) =
        withGameScore(tournament, tournamentGames(tournament).single { it.key == key }, a, b)

    @Test
    fun roundRobinMeetsEveryPairOnceAndNobodyTwiceInARound() {
        val games = tournamentGames(newTournament("Лига", "ROUND_ROBIN", five))
        val pairs = games.map { setOf(it.a!!.name, it.b!!.name) }
        // Five entrants give 5·4/2 = 10 pairings.
        assertEquals(10, pairs.size)
        assertEquals(10, pairs.toSet().size)
        games.groupBy { it.round }.values.forEach { round ->
            val names = round.flatMap { listOf(it.a!!.name, it.b!!.name) }
            // Within one round no name appears twice. With five entrants, one sits out each round.
            assertEquals(names.size, names.toSet().size)
        }
    }

    @Test
    fun knockoutSeedsFiveIntoEightAndByesAdvance() {
        val games = tournamentGames(newTournament("Кубок", "KNOCKOUT", five))
        val first = games.filter { it.round == 1 }.map { listOf(it.a?.name, it.b?.name) }
        // Five seeds are placed in an eight-slot bracket in list order. The slot pairs are 1–8,
        // 4–5, 2–7 and 3–6, and seeds 6 to 8 do not exist, so seeds 1, 2 and 3 get byes.
        assertEquals(listOf(listOf("Север", null), listOf("Запад", "Центр"), listOf("Юг", null), listOf("Восток", null)), first)
        val second = games.filter { it.round == 2 }
        assertEquals("Север", second[0].a!!.name)
        // Side b waits for the winner of r1m2, so the game cannot be scored yet.
        assertTrue(!second[0].bReady && !second[0].editable)
        // Two bye winners meet here, so this game can be scored straight away.
        assertEquals(listOf("Юг", "Восток"), listOf(second[1].a!!.name, second[1].b!!.name))
        assertTrue(second[1].editable)
    }

    @Test
    fun knockoutRefusesADrawAndAClearedResultBelowAScoredRound() {
        var cup = newTournament("Кубок", "KNOCKOUT", five)
        val draw = assertThrows(IllegalArgumentException::class.java) { score(cup, "r1m2", 1, 1) }
        assertEquals("В игре на выбывание нужен победитель, ничья не сохраняется", draw.message)
        // Scoring r1m2 at 2:1 fills side b of r2m1, which is then scored 3:0.
        cup = score(score(cup, "r1m2", 2, 1), "r2m1", 3, 0)
        // Clearing r1m2 would change who played the game already scored in round 2.
        val clear = assertThrows(IllegalArgumentException::class.java) { score(cup, "r1m2", null, null) }
        assertTrue(clear.message!!.startsWith("Изменение затронет уже сыгранный следующий раунд"))
    }

    @Test
    fun storedResultOfNoGameIsRefused() {
        val league = newTournament("Лига", "ROUND_ROBIN", five)
        // Results are appended straight into the JSON, bypassing withGameScore, so only
        // validateTournament can catch the bad key.
        league.getJSONArray("results").put(JSONObject().put("key", "r9m9").put("aId", "a").put("bId", "b").put("a", 1).put("b", 0))
        val stale = assertThrows(IllegalArgumentException::class.java) { validateTournament(league) }
        assertEquals("В книге есть результаты несуществующих матчей", stale.message)
    }
}
