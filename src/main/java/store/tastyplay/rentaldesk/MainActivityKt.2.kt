@file:JvmName("MainActivityKt")

package store.tastyplay.rentaldesk

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.time.LocalDate
import org.json.JSONObject

// Desk layout: tab buttons, then the content of the chosen tab
// (inventory, rentals, period report, backup copy).
@Composable
private fun RentalApp(save: (String, String) -> Unit) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // The book is read once and kept for this composition. It is not saveable, so it is read again
    // after the activity is recreated.
    val bookState = remember { mutableStateOf(deskLoad()) }
    val book = bookState.value
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var toolTarget by remember { mutableStateOf<JSONObject?>(null) }
    var rentalTarget by remember { mutableStateOf<JSONObject?>(null) }
    var returnTarget by remember { mutableStateOf<JSONObject?>(null) }
    var depositTarget by remember { mutableStateOf<JSONObject?>(null) }
    var openOnly by rememberSaveable { mutableStateOf(false) }
    // One query is shared by the inventory and rentals tabs, and it is not kept across recreation.
    var query by remember { mutableStateOf("") }
    // The default period is the current month: from its first day up to, but not including, the
    // first day of next month.
    var periodStart by rememberSaveable { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    var periodEnd by rememberSaveable { mutableStateOf(LocalDate.now().withDayOfMonth(1).plusMonths(1).toString()) }
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        val v = uri?.let { runCatching { context.contentResolver.openInputStream(it)?.bufferedReader()?.use { r -> r.readText() }.orEmpty() }.getOrDefault("") }.orEmpty()
        // The book is reloaded only when import reports more than zero records. A cancelled pick,
        // a failed read or an empty file gives an empty string and changes nothing.
        if (v.isNotEmpty() && deskImport(context, v) > 0) bookState.value = deskLoad()
    }
    // Active tools come first and retired ones last, and each group keeps its stored order;
    // retired tools still count toward the total.
    val list = (book.items.filter { !it.optBoolean("retired") } + book.items.filter { it.optBoolean("retired") })
    val rentals = book.rentals
    // The rental is looked up by id on every recomposition, so if it disappears from the book the
    // tab falls back to the list.
    val selected = selectedId?.let { id -> rentals.firstOrNull { it.getString("id") == id } }
    DeskLayout("Прокат") {
        if (book.error.isNotBlank()) DeskNotice(book.error)
        val labels = listOf(
            "Инвентарь",
            "Аренды",
            "Отчёт",
            "Копия",
        )
        Column(Modifier.fillMaxWidth()) {
            labels.chunked(2).forEachIndexed { r, row ->
                Row(Modifier.fillMaxWidth()) {
                    row.forEachIndexed { c, label ->
                        TextButton({ tab = r * 2 + c; selectedId = null }, Modifier.weight(1f)) {
                            Text(label, fontWeight = if (tab == r * 2 + c) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 14.dp)) {
            when (tab) {
                0 -> {
                    // The 300 limit counts retired tools too, because list holds every item.
                    val canAddTool = !book.locked && list.size < 300
                    DeskAction("Добавить инструмент", canAddTool) { toolTarget = JSONObject().put("id", deskId()).put("name", "").put("serial", "").put("rate", "0").put("retired", false) }
                    DeskField("Поиск по названию или инвентарному номеру", query) { q -> query = q }
                    if (list.isEmpty()) DeskNotice("Каждая карточка — один физический инструмент. Добавьте название, свой номер и ставку за сутки.")
                    // The trimmed query is matched without regard to case against "name serial"
                    // joined by a space, so the search can span both fields.
                    list.filter { query.isBlank() || "${it.getString("name")} ${it.getString("serial")}".contains(query.trim(), true) }.forEach { item ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 5.dp)) { itemCard(item, rentals, book, { toolTarget = it }, { rentalTarget = it }, this) }
                    }
                }

                1 -> {
                    if (selected != null) {
                        TextButton({ selectedId = null }) { Text("Назад") }
                        Text(selected.getString("toolName"), fontSize = 21.sp)
                        Text("Клиент: ${selected.getString("client")}")
                        if (selected.getString("serial").isNotBlank()) Text("Инв. № ${selected.getString("serial")}")
                        Text("С ${selected.getString("start")} до ${selected.getString("end")} (дата окончания не включена)")
                        val days = duration(selected)
                        val rateText = deskMoney(BigDecimal(selected.getString("rate")))
                        val chargeText = deskMoney(charge(selected))
                        val paidText = deskMoney(BigDecimal(selected.getString("paid")))
                        // The balance is negative when the amount paid exceeds the charge.
                        val balanceText = deskMoney(charge(selected).subtract(BigDecimal(selected.getString("paid"))))
                        val depositText = deskMoney(BigDecimal(selected.getString("deposit")))
                        val heldText = deskMoney(held(selected))
                        DeskNotice(
                            "Суток: $days" +
                                "\nСтавка: $rateText" +
                                "\nСтоимость аренды: $chargeText" +
                                "\nВнесено за аренду: $paidText" +
                                "\nОстаток: $balanceText" +
                                "\nЗалог: $depositText" +
                                "\nЗалог на руках: $heldText",
                        )
                        if (selected.getString("notes").isNotBlank()) DeskNotice(selected.getString("notes"))
                        if (!selected.getBoolean("returned")) {
                            // Each dialog target is a separate JSONObject parsed from the selected
                            // rental's text, so edits in the dialog do not touch the book's
                            // object.
                            DeskAction("Изменить сроки и суммы", !book.locked) { rentalTarget = JSONObject(selected.toString()) }
                            DeskAction("Отметить возврат инструмента", !book.locked) { returnTarget = JSONObject(selected.toString()) }
                        } else DeskNotice("Инструмент возвращён ${selected.getString("actualReturn")}. Стоимость за согласованный период не пересчитана автоматически.")
                        // The deposit action is shown only while some deposit is still held, even
                        // after the tool is returned.
                        if (held(selected) > BigDecimal.ZERO) DeskAction("Отметить возврат всего залога", !book.locked) { depositTarget = JSONObject(selected.toString()) }
                        // The cast expects the composable to be hosted in a ComponentActivity.
                        DeskAction("Лист выдачи / возврата PDF · PRO") { ProUi.guard(context as ComponentActivity, "Лист выдачи PDF") { pdfAction(save, selected) } }
                        DeskNotice("Суммы вы вводите вручную. Залог хранится отдельно и не включается в стоимость аренды. Это журнал, а не приём платежей или фискальный чек.")
                    } else {
                        TextButton({ openOnly = !openOnly }) { Text(if (openOnly) "Показаны открытые · показать все" else "Показаны все · показать открытые") }
                        DeskField("Поиск по инструменту или клиенту", query) { q -> query = q }
                        // Returned rentals are hidden when openOnly is set. With a non-blank
                        // query, rentals are kept only if "toolName client" contains the trimmed
                        // query, ignoring case. Newest start dates come first.
                        val shown = rentals.filter { item ->
                            !((openOnly && item.getBoolean("returned")) || (query.isNotBlank() && !("${item.getString("toolName")} ${item.getString("client")}").contains(query.trim(), true)))
                        }.sortedByDescending { it.getString("start") }
                        if (shown.isEmpty()) DeskNotice("Здесь появятся выдачи. Для новой аренды нажмите «Выдать» у инструмента в инвентаре.")
                        shown.forEach { item ->
                            Card(
                                Modifier.fillMaxWidth().padding(vertical = 5.dp).clickable { selectedId = item.getString("id") },
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    Text(item.getString("toolName"), fontSize = 18.sp)
                                    Text(item.getString("client"))
                                    Text("${item.getString("start")} → ${item.getString("end")}")
                                    Text(if (item.getBoolean("returned")) "Возвращён: ${item.getString("actualReturn")}" else if (overdue(item)) "Срок возврата наступил" else "Выдача открыта")
                                    Text("Аренда ${deskMoney(charge(item))} · остаток ${deskMoney(charge(item).subtract(BigDecimal(item.getString("paid"))))}")
                                    if (held(item) > BigDecimal.ZERO) Text("Залог на руках: ${deskMoney(held(item))}")
                                }
                            }
                        }
                    }
                }

                2 -> {
                    DeskField("Начало периода, ГГГГ-ММ-ДД", periodStart) { v -> periodStart = v }
                    DeskField("Конец периода, не включая, ГГГГ-ММ-ДД", periodEnd) { v -> periodEnd = v }
                    val start = parseDate(periodStart)
                    val end = parseDate(periodEnd)
                    // Equal or unparseable dates show the prompt instead of totals.
                    if (start != null && end != null && start < end) {
                        // Dates are compared as raw strings, so the order matches calendar order
                        // only for zero-padded ГГГГ-ММ-ДД text; the start date is included and the
                        // end date excluded.
                        val inPeriod = rentals.filter { periodStart <= it.getString("start") && it.getString("start") < periodEnd }
                        val chargeSum = inPeriod.fold(BigDecimal.ZERO) { s, item -> s.add(charge(item)) }
                        val paidSum = inPeriod.fold(BigDecimal.ZERO) { s, item -> s.add(BigDecimal(item.getString("paid"))) }
                        val heldSum = inPeriod.fold(BigDecimal.ZERO) { s, item -> s.add(held(item)) }
                        val rentalCount = inPeriod.size
                        DeskNotice(
                            "Аренд по дате начала: $rentalCount" +
                                "\nСтоимость по согласованным срокам: ${deskMoney(chargeSum)}" +
                                "\nВнесено за эти аренды: ${deskMoney(paidSum)}" +
                                "\nОстаток: ${deskMoney(chargeSum.subtract(paidSum))}" +
                                "\nЗалоги на руках по этим арендам: ${deskMoney(heldSum)}",
                        )
                        DeskNotice("Период отбирает аренды по дате начала. Даты отдельных денежных поступлений не ведутся; сводка не является выручкой за период или расчётом прибыли.")
                        // The action is disabled when no rental starts within the period.
                        DeskAction("Сводка аренд CSV · PRO", inPeriod.isNotEmpty()) { ProUi.guard(context as ComponentActivity, "Сводка CSV") { csvAction(save, inPeriod, periodStart) } }
                    } else DeskNotice("Укажите корректный период. Начальная дата включается, конечная не включается.")
                    val overdueCount = rentals.count { overdue(it) }
                    DeskNotice("Открытых выдач с наступившим сроком возврата: $overdueCount. Проверяйте журнал самостоятельно; фоновые уведомления в этой версии не отправляются.")
                }

                else -> {
                    Text("Полная копия", fontSize = 20.sp)
                    Text("Инструментов: ${list.size} · аренд: ${rentals.size}")
                    DeskAction("Сохранить копию JSON") { copyAction(this, save, book, context) }
                    // The picker offers JSON, plain text and generic binary files.
                    DeskAction("Восстановить копию JSON", !book.locked) { launcher.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) }
                    DeskNotice("Данные инвентаря и клиентов остаются на устройстве. Приложение не запрашивает контакты, телефон, камеру, уведомления или доступ ко всем файлам. Вы выбираете файл самостоятельно. JSON не зашифрован — храните его в личном месте.")
                    DeskNotice("Лимит книги: 300 инструментов и 1000 аренд, до 2 МБ. Каждый инструмент — отдельная единица. Есть только посуточная ставка и заранее согласованный период. Частичные возвраты, почасовая аренда, штрафы и договоры в эту версию не входят.")
                    DeskNotice("Версия 1.0.0. Основной журнал и копия JSON бесплатны. PDF выдачи или возврата и сводка CSV входят в PRO за 399 ₽ разово. Оплата открывается отдельно через Lava; доступ проверяется в приложении. Перед оплатой прочитайте условия и отдельное согласие на данные покупки.")
                    DeskAction("Политика конфиденциальности") { policyAction(this, context) }
                    Text(
                        "Поддержка: support@desk-help.example\nAndroidX: Apache License 2.0",
                        Modifier.padding(vertical = 12.dp),
                    )
                }
            }
        }
    }
}
