/*
 * Checks the PRO outputs end to end. Unpaid taps raise the offer and start no picker. With PRO
 * marked paid, the PDF sheet and the CSV summary go through the create-document picker and are
 * read back from the file written. Lava's test switch sets the paid state, and the After method
 * clears it so that each test starts unpaid.
 */
package store.tastyplay.rentaldesk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import lava.Lava
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w800dp-h1280dp")
@RunWith(RobolectricTestRunner::class)
class ProTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun unpaid() = Lava.setPaidForTest(false)

    /**
     * Opens the detail of the default rental.
     */
    private fun openRental() {
        rule.store(book().toString())
        rule.onNodeWithText("Аренды").performClick()
        rule.onNodeWithText("Иванов").performClick()
    }

    private fun openReport() {
        rule.store(book().toString())
        rule.onNodeWithText("Отчёт").performClick()
    }

    /** Answers the "create document" picker with a new file, and gives the picker's intent and the file. */
    private fun export(): Pair<Intent, File> {
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        val file = File.createTempFile("export", ".out")
        // Answers with a temporary file's Uri, so the exporter writes there.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
        return started.intent to file
    }

    @Test fun unpaidActionsOfferProAndWriteNothing() {
        // Each pair holds an opener and the PRO action on the screen it reaches.
        listOf(::openRental to "Лист выдачи / возврата PDF · PRO", ::openReport to "Сводка аренд CSV · PRO").forEach { (open, action) ->
            open()
            rule.onNodeWithText(action).performClick()
            rule.onNodeWithText("PRO за 399 ₽ разово").assertExists()
            rule.onNodeWithText("Оплатить через Lava").performClick()
            // Payment cannot open here, so the toast appears, and the dialog still closes.
            assertEquals("Не удалось открыть оплату Lava. PRO не подключён.", ShadowToast.getTextOfLatestToast())
            rule.onNodeWithText("PRO за 399 ₽ разово").assertDoesNotExist()
            // No picker was started, so nothing was written.
            assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
        }
    }

    @Test fun paidPdfSheetHoldsTheRental() {
        Lava.setPaidForTest(true)
        openRental()
        rule.onNodeWithText("Лист выдачи / возврата PDF · PRO").performClick()
        val (intent, file) = export()
        assertEquals("rental-$today.pdf", intent.getStringExtra(Intent.EXTRA_TITLE))
        // The type comes from the exporter's createIntent, not from the contract's fixed type.
        assertEquals("application/pdf", intent.type)
        val text = PDDocument.load(file).use { PDFTextStripper().getText(it) }
        // The cost line ends with the text the PDF prints in place of the rouble sign.
        listOf("Лист выдачи инструмента", "Клиент: Иванов", "Стоимость по согласованному периоду: 300.00 руб.", "Комплектность и заметки: кейс, бур")
            .forEach { assertTrue(text, text.contains(it)) }
    }

    @Test fun paidCsvSummaryHoldsThePeriod() {
        Lava.setPaidForTest(true)
        openReport()
        rule.onNodeWithText("Сводка аренд CSV · PRO").performClick()
        val (intent, file) = export()
        // The suggested name carries the first day of the current month.
        assertEquals("rentals-${today.withDayOfMonth(1)}.csv", intent.getStringExtra(Intent.EXTRA_TITLE))
        val lines = file.readText().split("\r\n")
        assertEquals("ID,Инструмент,Инвентарный номер,Клиент,Начало,Конец (не включая),Суток,Ставка RUB,Стоимость RUB,Внесено RUB,Остаток RUB,Залог RUB,Залог на руках RUB,Возврат инструмента,Примечание", lines[0])
        // Computed sums have two places, while rate, paid and deposit appear as stored. The return
        // column is empty for an unreturned rental, and the notes are quoted because they contain
        // a comma.
        assertEquals("${rental().getString("id")},Перфоратор,П-7,Иванов,$today,${today.plusDays(3)},3,100,300.00,50,250.00,1000,1000,,\"кейс, бур\"", lines[1])
    }
}
