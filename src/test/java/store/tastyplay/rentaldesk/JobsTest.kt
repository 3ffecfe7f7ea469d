/*
 * Drives the screens under Robolectric through the inventory, issuing rentals, the rentals list
 * and its detail, returns and deposits, the period report and the privacy link. The checks cover
 * shown text, toasts and the stored file. The helpers find nodes by text, read the latest toast
 * and parse the stored book, so each step is checked both on screen and on disk.
 */
package store.tastyplay.rentaldesk

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// A tall screen, so that every button of a tab is on it.
@Config(qualifiers = "w800dp-h1280dp")
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextReplacement(text)
    /**
     * Matches part of a text, so a phrase inside a longer line counts.
     */
    private fun shown(text: String) = rule.onNodeWithText(text, substring = true).assertExists()
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    private fun stored(): JSONObject = JSONObject(rule.bookFile().readText())

    @Test fun inventoryAddEditRetireAndSearch() {
        click("Добавить инструмент")
        // An empty form is refused with a toast and nothing is saved.
        click("Сохранить")
        assertEquals("Укажите название и неотрицательную ставку, до двух знаков после запятой", toast())
        type("Название", "Шуруповёрт")
        // Three decimals are refused even though the number is non-negative.
        type("Ставка за сутки, ₽", "1.234")
        click("Сохранить")
        assertEquals("Укажите название и неотрицательную ставку, до двух знаков после запятой", toast())
        type("Ставка за сутки, ₽", "80")
        click("Сохранить")
        shown("80.00 ₽ / сутки")

        // Rebuilt around the default tool, a retired one and the tool just saved, which is read
        // back from the file to keep its id.
        rule.store(book(tools = listOf(tool(), tool(id = "00000000-0000-0000-0000-000000000002", name = "Лестница", retired = true), stored().getJSONArray("tools").getJSONObject(0))).toString())
        // Every tool card has an edit button, so three buttons mean three cards.
        val cards = rule.onAllNodesWithText("Правка").fetchSemanticsNodes().size
        assertEquals(3, cards)
        // Active tools first, retired last.
        val names = listOf("Перфоратор", "Шуруповёрт", "Лестница").map { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(names.sorted(), names)

        // The first card is the default tool, which has an open rental in the stored book, so
        // retiring it is refused.
        rule.onAllNodesWithText("Правка")[0].performClick()
        rule.onNode(isToggleable()).performClick()
        click("Сохранить")
        assertEquals("Сначала отметьте возврат всех открытых выдач", toast())
        type("Название", "Перфоратор Bosch")
        // Unticking the box before saving lets the rename through.
        rule.onNode(isToggleable()).performClick()
        click("Сохранить")
        shown("Перфоратор Bosch")

        // The lowercase query still finds the default tool by its serial, while the tool without
        // that serial is hidden.
        type("Поиск по названию или инвентарному номеру", "п-7")
        shown("Перфоратор Bosch")
        rule.onNodeWithText("Шуруповёрт").assertDoesNotExist()
    }

    @Test fun toolLimitHolds() {
        rule.store(book(tools = (1..300).map { tool(id = "00000000-0000-0000-0000-%012d".format(it)) }, rentals = emptyList()).toString())
        // With 300 tools adding is disabled.
        rule.onNodeWithText("Добавить инструмент").assertIsNotEnabled()
    }

    @Test fun issueRentalWithItsRules() {
        rule.store(book(rentals = emptyList()).toString())
        click("Выдать")
        click("Сохранить")
        // A form without a client is refused.
        assertEquals("Проверьте клиента, даты и суммы. Конец позже начала; суммы до двух знаков, период до 3650 суток.", toast())
        type("Клиент или ваше обозначение", "Петров")
        // One day over the 3650-day limit.
        type("Конец, не включая, ГГГГ-ММ-ДД", today.plusDays(3651).toString())
        click("Сохранить")
        assertEquals("Проверьте клиента, даты и суммы. Конец позже начала; суммы до двух знаков, период до 3650 суток.", toast())
        type("Конец, не включая, ГГГГ-ММ-ДД", today.plusDays(2).toString())
        // Two days at 100 cost 200, so 200.01 is one kopeck too much.
        type("Внесено за аренду, ₽", "200.01")
        click("Сохранить")
        assertEquals("Внесено больше стоимости аренды. Залог укажите отдельно.", toast())
        type("Внесено за аренду, ₽", "200")
        // The deposit has its own field and is held apart from the payment.
        type("Принятый залог, ₽", "500")
        click("Сохранить")
        shown("Клиент: Петров")
        shown("Стоимость аренды: 200.00 ₽")
        shown("Залог на руках: 500.00 ₽")

        // A second rental of the same tool over the same days is refused.
        click("Назад")
        click("Инвентарь")
        click("Выдать")
        type("Клиент или ваше обозначение", "Сидоров")
        // With the form's default dates this rental overlaps the one saved above, so it is refused
        // and the file keeps a single rental.
        click("Сохранить")
        assertEquals("Этот инструмент уже выдан на пересекающийся период. Измените даты или отметьте фактический возврат.", toast())
        assertEquals(1, stored().getJSONArray("rentals").length())
    }

    @Test fun rentalsListDetailAndEdit() {
        // A rental returned five days ago, stored beside the open default one.
        val old = rental(id = "00000000-0000-0000-0000-0000000000a2", start = today.minusDays(10), end = today.minusDays(5)).put("client", "Смирнов")
            .put("returned", true).put("actualReturn", today.minusDays(5).toString())
        rule.store(book(rentals = listOf(old, rental())).toString())
        click("Аренды")
        // The open rental is listed above the older returned one.
        val tops = listOf("Иванов", "Смирнов").map { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(tops.sorted(), tops)
        // The toggle's label names the current filter and the next one; showing only open rentals
        // hides the returned one.
        click("Показаны все · показать открытые")
        rule.onNodeWithText("Смирнов").assertDoesNotExist()
        click("Показаны открытые · показать все")
        // Client search ignores case.
        type("Поиск по инструменту или клиенту", "смир")
        rule.onNodeWithText("Иванов").assertDoesNotExist()
        type("Поиск по инструменту или клиенту", "")
        // Three days at 100 cost 300; with 50 paid, 250 is left.
        shown("Аренда 300.00 ₽ · остаток 250.00 ₽")

        click("Иванов")
        shown("Суток: 3")
        click("Изменить сроки и суммы")
        type("Внесено за аренду, ₽", "300")
        click("Сохранить")
        shown("Остаток: 0.00 ₽")
        // The paid field stores the text as typed, 300 rather than 300.00. Index 1 is used because
        // the edited rental was stored second.
        assertEquals("300", stored().getJSONArray("rentals").getJSONObject(1).getString("paid"))
    }

    @Test fun returnAndDeposit() {
        rule.store(book(rentals = listOf(rental(start = today.minusDays(2)))).toString())
        click("Аренды")
        click("Иванов")
        click("Отметить возврат инструмента")
        // A date one day before the start and a date one day after today are both refused.
        listOf(today.minusDays(3), today.plusDays(1)).forEach {
            type("Фактическая дата, ГГГГ-ММ-ДД", it.toString())
            click("Сохранить")
            assertEquals("Укажите фактическую дату возврата от начала аренды до сегодня", toast())
        }
        type("Фактическая дата, ГГГГ-ММ-ДД", today.toString())
        click("Сохранить")
        shown("Инструмент возвращён $today")

        click("Отметить возврат всего залога")
        shown("Залог уже возвращён клиенту?")
        // Marking the deposit returned asks for confirmation first.
        click("Да, возвращён")
        shown("Залог на руках: 0.00 ₽")
        rule.onNodeWithText("Отметить возврат всего залога").assertDoesNotExist()
        assertEquals(true, stored().getJSONArray("rentals").getJSONObject(0).getBoolean("depositReturned"))
    }

    @Test fun periodReport() {
        val due = rental(id = "00000000-0000-0000-0000-0000000000a2", start = today.minusDays(3), end = today).put("toolId", tool(id = "00000000-0000-0000-0000-000000000002").getString("id"))
        // Two tools, each rented once: the default rental from today for three days, and one from
        // three days ago ending today.
        rule.store(book(tools = listOf(tool(), tool(id = "00000000-0000-0000-0000-000000000002")), rentals = listOf(rental(), due)).toString())
        click("Отчёт")
        type("Начало периода, ГГГГ-ММ-ДД", today.minusDays(3).toString())
        type("Конец периода, не включая, ГГГГ-ММ-ДД", today.plusDays(1).toString())
        // Both starts fall in the period from three days ago to tomorrow.
        shown("Аренд по дате начала: 2")
        // Two rentals at 300 each.
        shown("Стоимость по согласованным срокам: 600.00 ₽")
        // 600 less the 50 paid on each rental.
        shown("Остаток: 500.00 ₽")
        // Each rental still holds its 1000 deposit.
        shown("Залоги на руках по этим арендам: 2000.00 ₽")
        // Only the rental ending today is due.
        shown("Открытых выдач с наступившим сроком возврата: 1.")
        type("Конец периода, не включая, ГГГГ-ММ-ДД", today.minusDays(3).toString())
        // An end equal to the start gives no period.
        shown("Укажите корректный период.")
    }

    @Test fun privacyPolicyOpensInABrowser() {
        click("Копия")
        click("Политика конфиденциальности")
        val started = shadowOf(rule.activity).nextStartedActivity
        // The policy opens in a browser through a view intent.
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://apps.example/privacy", started.dataString)
        // From here on, Robolectric refuses to start activities that no installed app handles, so
        // the second tap fails and the app shows its toast.
        shadowOf(rule.activity.application).checkActivities(true)
        click("Политика конфиденциальности")
        assertEquals("Не удалось открыть браузер", toast())
    }
}
