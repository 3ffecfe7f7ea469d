/*
 * Runs the real activity under Robolectric to check the book's storage end to end. The tests cover
 * several cases: saves outlast a recreated activity, and a backup written through the
 * create-document picker restores into an empty book through the open-document picker. They also
 * check that damaged or invalid copies leave the stored file byte for byte, that an unreadable
 * stored book locks editing, and which documents validateRentalBook accepts or rejects.
 */
package store.tastyplay.rentaldesk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Checks that the next picker the activity started is of the expected kind, answers it with
     * RESULT_OK and the file's Uri, and waits for Compose to settle. The picker's intent is
     * returned so that callers can read its extras.
     */
    private fun answer(action: String, file: File): Intent {
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
        return started.intent
    }

    @Test fun savedToolIsKeptAfterRecreation() {
        rule.onNodeWithText("Добавить инструмент").performClick()
        // The spaces around the name are trimmed on save, and after the reload 250.5 is shown with
        // two places.
        rule.onNodeWithText("Название").performTextReplacement("  Болгарка  ")
        rule.onNodeWithText("Ставка за сутки, ₽").performTextReplacement("250.5")
        rule.onNodeWithText("Сохранить").performClick()
        // Recreating drops the composition, so whatever shows afterwards was read back from the
        // file.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Болгарка").assertExists()
        rule.onNodeWithText("250.50 ₽ / сутки").assertExists()
    }

    @Test fun backupThenRestoreIntoAFreshBook() {
        rule.store(book().toString())
        rule.onNodeWithText("Копия").performClick()
        rule.onNodeWithText("Сохранить копию JSON").performClick()
        val copy = File.createTempFile("copy", ".json")
        assertEquals("rental-desk.book.json", answer(Intent.ACTION_CREATE_DOCUMENT, copy).getStringExtra(Intent.EXTRA_TITLE))

        // Deleting the file before recreating gives the empty book that the zero counts confirm.
        rule.bookFile().delete()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Копия").performClick()
        rule.onNodeWithText("Инструментов: 0 · аренд: 0").assertExists()
        rule.onNodeWithText("Восстановить копию JSON").performClick()
        answer(Intent.ACTION_OPEN_DOCUMENT, copy)
        // One tool and one rental are restored from the copy written above.
        rule.onNodeWithText("Инструментов: 1 · аренд: 1").assertExists()
        rule.onNodeWithText("Аренды").performClick()
        rule.onNodeWithText("Иванов").assertExists()
    }

    @Test fun damagedOrUnfitCopyIsRefused() {
        rule.store(book().toString())
        val unfit = book(rentals = listOf(rental().put("paid", "1.234"))).toString()
        listOf("{ not json", unfit).forEach { text ->
            rule.onNodeWithText("Копия").performClick()
            rule.onNodeWithText("Восстановить копию JSON").performClick()
            // Cleared before each answer so that the toast checked comes from this attempt.
            ShadowToast.reset()
            answer(Intent.ACTION_OPEN_DOCUMENT, File.createTempFile("bad", ".json").apply { writeText(text) })
            assertEquals("Копия не подходит или повреждена. Текущая книга сохранена.", ShadowToast.getTextOfLatestToast())
        }
        // The stored text still equals what store wrote, so neither refused copy touched the file.
        assertEquals(book().toString(), rule.bookFile().readText())
    }

    @Test fun unreadableStoredBookIsNotOverwritten() {
        rule.store("{ damaged")
        rule.onNodeWithText("Сохранённую книгу не удалось прочитать", substring = true).assertExists()
        // The add button stays disabled while the book is locked.
        rule.onNodeWithText("Добавить инструмент").assertIsNotEnabled()
        assertEquals("{ damaged", rule.bookFile().readText())
    }

    @Test fun validateRentalBookRules() {
        validateRentalBook(book())
        // Each refused book breaks one rule: a rate with three decimals, a negative deposit, an
        // end equal to the start, a period of 3651 days, a start with an unpadded month, a return
        // before the start, or two open rentals of one tool that share days two and three. The
        // last two break a size rule: 301 tools, or a name of 121 characters.
        val refused = listOf(
            book(tools = listOf(tool().put("rate", "10.001"))),
            book(rentals = listOf(rental().put("deposit", "-1"))),
            book(rentals = listOf(rental(start = today, end = today))),
            book(rentals = listOf(rental(end = today.plusDays(3651)))),
            book(rentals = listOf(rental().put("start", "2024-1-05"))),
            book(rentals = listOf(rental().put("returned", true).put("actualReturn", today.minusDays(1).toString()))),
            book(rentals = listOf(rental(), rental(id = "00000000-0000-0000-0000-0000000000a2", start = today.plusDays(2), end = today.plusDays(4)))),
            book(tools = (1..301).map { tool(id = "00000000-0000-0000-0000-%012d".format(it)) }, rentals = emptyList()),
            book(tools = listOf(tool(name = "x".repeat(121)))),
        )
        // The document's text is the failure message, so a wrongly accepted book is named in the
        // report.
        refused.forEach { doc -> assertThrows(doc.toString(), Exception::class.java) { validateRentalBook(doc) } }
        // A rental may start on the day another ends, and returned rentals never overlap.
        validateRentalBook(book(rentals = listOf(rental(), rental(id = "00000000-0000-0000-0000-0000000000a2", start = today.plusDays(3), end = today.plusDays(5)))))
        validateRentalBook(book(rentals = listOf(rental().put("returned", true).put("actualReturn", today.toString()), rental(id = "00000000-0000-0000-0000-0000000000a2"))))
    }
}
