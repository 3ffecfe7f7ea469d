/*
 * Builds the JSON books that the tests store and check, with dates counted from the day the tests
 * run. It also gives the compose rule two helpers for the app's book file.
 */
package store.tastyplay.rentaldesk

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Test books: a tool and a rental of it, from today for three days at 100 ₽ a day. */
val today: LocalDate = LocalDate.now()

fun tool(id: String = "00000000-0000-0000-0000-000000000001", name: String = "Перфоратор", retired: Boolean = false): JSONObject =
    JSONObject().put("id", id).put("name", name).put("serial", "П-7").put("rate", "100").put("retired", retired)

/**
 * toolId always comes from the default tool, so tests that rent another tool replace it. The
 * defaults give three days at 100, a cost of 300, with 50 paid, 250 left and a 1000 deposit still
 * held.
 */
fun rental(id: String = "00000000-0000-0000-0000-0000000000a1", start: LocalDate = today, end: LocalDate = today.plusDays(3)): JSONObject =
    JSONObject().put("id", id).put("toolId", tool().getString("id")).put("toolName", "Перфоратор").put("serial", "П-7")
        .put("client", "Иванов").put("start", start.toString()).put("end", end.toString()).put("rate", "100").put("paid", "50")
        .put("deposit", "1000").put("depositReturned", false).put("returned", false).put("actualReturn", "").put("notes", "кейс, бур")

fun book(tools: List<JSONObject> = listOf(tool()), rentals: List<JSONObject> = listOf(rental())): JSONObject =
    JSONObject().put("schema", 1).put("kind", "rental-desk").put("tools", JSONArray(tools)).put("rentals", JSONArray(rentals))

/**
 * The same file that deskLoad reads.
 */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.bookFile() = File(activity.filesDir, "rental-desk.json")

/** Stores [text] as the app's book and opens the app again, as after a restart. */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.store(text: String) {
    // Recreating after the write makes the activity load the new text.
    bookFile().writeText(text)
    activityRule.scenario.recreate()
}
