/*
 * Keeps a tool-rental journal in a JSON book that has a "tools" array and a "rentals" array, and
 * shows it in Compose as four tabs: inventory, rentals, a period report and backup. Rental records
 * store dates as canonical ISO text and money as decimal strings. The helpers duration, charge,
 * held and overlap turn those into day counts, amounts and clash checks. Forms edit a copy of a
 * record, validate it and pass it to saveRow, which inserts or replaces it by id and saves through
 * DeskBook. validateRentalBook enforces the same limits and invariants on a whole book before it
 * is accepted.
 */
@file:JvmName("MainActivityKt")

package store.tastyplay.rentaldesk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity that hosts the whole desk UI.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // deskApp is assigned before setContent, so it already holds the application context when
        // the first composition runs.
        deskApp = applicationContext
        setContent(content = ComposableSingletonsMainActivity.proShellContent)
    }
}

/**
 * Returns the objects of the array stored under key, in order. Following org.json behaviour, it
 * throws if the key is absent or holds a non-array, and if any element is not an object.
 */
fun rows(doc: JSONObject, key: String): List<JSONObject> =
    doc.getJSONArray(key).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }
    }

/**
 * Accepts a parsed amount only when it has at most two fractional digits. If deskNumber yields
 * 12.50 (scale 2), it passes; 1.005 (scale 3) gives null. Callers treat null as invalid input.
 */
private fun moneyInput(value: String): BigDecimal? =
    deskNumber(value)?.takeIf { it.scale() <= 2 }

/**
 * Besides parsing, it needs a year from 2000 to 2100 and text that prints back identically. That
 * keeps stored dates in one canonical form, so the plain string comparisons in overlap, the report
 * filter and the sorting order them as dates.
 */
private fun parseDate(value: String): LocalDate? = runCatching { LocalDate.parse(value) }.getOrNull()
    ?.takeIf { it.year in 2000..2100 && it.toString() == value }

/**
 * Whole days from start to end with the end excluded, so an end two days after the start gives 2.
 * It is negative if end precedes start, which validation and the form both forbid.
 */
private fun duration(r: JSONObject): Long =
    ChronoUnit.DAYS.between(LocalDate.parse(r.getString("start")), LocalDate.parse(r.getString("end")))

/**
 * Daily rate times days, rounded half-up to kopecks. A rate of 350.50 over 2 days gives 701.00. It
 * always uses the agreed period, never the actual return date.
 */
private fun charge(r: JSONObject): BigDecimal =
    BigDecimal(r.getString("rate")).multiply(BigDecimal.valueOf(duration(r))).setScale(2, RoundingMode.HALF_UP)

/**
 * An unreturned rental counts as overdue from its end date onward. Because the end is exclusive,
 * the tool is due back on that day.
 */
private fun overdue(r: JSONObject): Boolean =
    !r.getBoolean("returned") && !LocalDate.now().isBefore(LocalDate.parse(r.getString("end")))

/**
 * Deposit still held: the full deposit until the deposit-returned flag is set, zero after.
 */
private fun held(r: JSONObject): BigDecimal = if (r.getBoolean("depositReturned")) BigDecimal.ZERO else BigDecimal(r.getString("deposit"))

// Dates are ISO strings, so plain string comparison orders them correctly.
private fun overlap(a: JSONObject, b: JSONObject): Boolean =
    a.getString("toolId") == b.getString("toolId") &&
        a.getString("id") != b.getString("id") &&
        !a.getBoolean("returned") &&
        !b.getBoolean("returned") &&
        a.getString("start") < b.getString("end") &&
        b.getString("start") < a.getString("end")

// Rejects a rental book whose structure, limits or values are out of range.
fun validateRentalBook(doc: JSONObject) {
    // Only schema 1 of the "rental-desk" kind is accepted. Any failing require throws
    // IllegalArgumentException, and missing keys or wrong types throw JSONException from the
    // getters.
    require(doc.getInt("schema") == 1 && doc.getString("kind") == "rental-desk")
    val tools = rows(doc, "tools")
    val rentals = rows(doc, "rentals")
    // These caps match the ones saveRow and the add buttons apply, so a book that passes here can
    // still be saved.
    require(tools.size <= 300 && rentals.size <= 1000)
    // Ids must be unique within each section, because saveRow finds the row to replace by id.
    require(tools.map { it.getString("id") }.toSet().size == tools.size)
    require(rentals.map { it.getString("id") }.toSet().size == rentals.size)
    tools.forEach {
        // Ids must be 36 characters of hex digits and dashes. The pattern does not check where the
        // dashes sit.
        fun id(value: String) = require(Regex("[a-fA-F0-9-]{36}").matches(value))
        fun text(key: String, limit: Int = 120) = require(it.getString(key).length <= limit)
        id(it.getString("id")); text("name"); text("serial")
        require(it.getString("name").isNotBlank())
        require(moneyInput(it.getString("rate")) != null)
        // The value is read only so getBoolean throws when "retired" is missing or not a boolean.
        it.getBoolean("retired")
    }
    // Each rental's toolId must point to a tool in this book.
    val toolIds = tools.map { it.getString("id") }.toSet()
    rentals.forEach {
        fun id(value: String) = require(Regex("[a-fA-F0-9-]{36}").matches(value))
        fun text(key: String, limit: Int = 120) = require(it.getString(key).length <= limit)
        id(it.getString("id")); require(it.getString("toolId") in toolIds)
        text("toolName"); text("serial"); text("client"); text("notes", 1200)
        require(it.getString("toolName").isNotBlank() && it.getString("client").isNotBlank())
        val start = parseDate(it.getString("start"))
        val end = parseDate(it.getString("end"))
        // The period needs start strictly before end and at most 3650 days, the same bounds
        // submitRentalForm checks.
        require(start != null && end != null && start < end && ChronoUnit.DAYS.between(start, end) <= 3650)
        listOf("rate", "paid", "deposit").forEach { key -> require(moneyInput(it.getString(key)) != null) }
        // As on the tools, these reads only check that both flags exist as booleans.
        it.getBoolean("returned"); it.getBoolean("depositReturned")
        val actual = it.getString("actualReturn")
        // A returned rental needs a canonical actual-return date on or after its start. An open
        // rental must have an empty actual-return string.
        if (it.getBoolean("returned")) require(parseDate(actual)?.let { date -> date >= start } == true) else require(actual.isEmpty())
    }
    // Only unreturned rentals take part in the clash check, and each pair is tested once. At 1000
    // open rentals that is about 500,000 overlap calls.
    val active = rentals.filterNot { it.getBoolean("returned") }
    active.indices.forEach { i -> ((i + 1) until active.size).forEach { j -> require(!overlap(active[i], active[j])) } }
}

/**
 * Plain read of the state value; the accessors down to readStringStateD do nothing else.
 */
private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readStringStateA(state: MutableState<String>): String = state.value

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun readJsonStateA(state: MutableState<JSONObject>): JSONObject = state.value

private fun readJsonStateB(state: MutableState<JSONObject>): JSONObject = state.value

private fun readStringStateB(state: MutableState<String>): String = state.value

private fun readJsonStateC(state: MutableState<JSONObject>): JSONObject = state.value

private fun readJsonStateD(state: MutableState<JSONObject>): JSONObject = state.value

private fun readJsonStateE(state: MutableState<JSONObject>): JSONObject = state.value

private fun readStringStateC(state: MutableState<String>): String = state.value

private fun readStringStateD(state: MutableState<String>): String = state.value

/**
 * Upserts one row in the "tools" or "rentals" section and returns whether the book saved. It fills
 * the object returned by book.copy() and passes that to book.save, which decides success. A false
 * result leaves the caller's dialog open.
 */
private fun saveRow(book: DeskBook, context: Context, key: String, row: JSONObject): Boolean {
    val snapshot = book.copy()
    val arr = rows(snapshot, key).toMutableList()
    // The row whose id matches is replaced in place; otherwise this is an insert.
    val index = arr.indexOfFirst { it.getString("id") == row.getString("id") }
    if (index < 0) {
        // A new row is refused once its section is full; existing rows can still be replaced.
        if (arr.size >= if (key == "tools") 300 else 1000) {
            deskToast(context, "Достигнут лимит книги. Сохраните полную копию.")
            return false
        }
        arr += row
    } else arr[index] = row
    // The whole section array is rebuilt from the edited list before saving.
    snapshot.put(key, JSONArray(arr))
    return book.save(snapshot)
}

// Desk layout: tab buttons, then the content of the chosen tab
// (inventory, rentals, period report, backup copy).
@Composable
fun RentalApp(save: (DeskOutput, Boolean) -> Unit) {
    // The tab index survives configuration changes through rememberSaveable. 0 to 3 match the
    // label order below.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // The book is loaded once per composition. After a successful import it is replaced by calling
    // deskLoad again, which recomposes everything that reads it.
    val bookState = remember { mutableStateOf(deskLoad()) }
    val book = bookState.value
    // Only the id of the opened rental is saved. The record is looked up again on each
    // recomposition, so it shows the latest saved data.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // Each draft is held in a plain MutableState, so child composables can open a form by writing
    // to it. Drafts do not survive process recreation.
    val toolDraft = remember { mutableStateOf<JSONObject?>(null) }
    var toolTarget by toolDraft
    val rentalDraft = remember { mutableStateOf<JSONObject?>(null) }
    var rentalTarget by rentalDraft
    val returnDraft = remember { mutableStateOf<JSONObject?>(null) }
    var returnTarget by returnDraft
    var depositTarget by remember { mutableStateOf<JSONObject?>(null) }
    var openOnly by rememberSaveable { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // The default period runs from the first of the current month to the first of the next month,
    // end excluded, so it covers the whole current month.
    var periodStart by rememberSaveable { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    var periodEnd by rememberSaveable { mutableStateOf(LocalDate.now().withDayOfMonth(1).plusMonths(1).toString()) }
    val context = LocalContext.current
    // A failed or cancelled pick yields an empty string and nothing happens. A read error is
    // swallowed by runCatching in the same way.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        val v = uri?.let { runCatching { context.contentResolver.openInputStream(it)?.bufferedReader()?.use { r -> r.readText() }.orEmpty() }.getOrDefault("") }.orEmpty()
        // The book is reloaded only when deskImport reports a positive result.
        if (v.isNotEmpty() && deskImport(context, v) > 0) bookState.value = deskLoad()
    }
    // Active tools are listed first, then retired ones, each group in book order.
    val list = (book.items.filter { !it.optBoolean("retired") } + book.items.filter { it.optBoolean("retired") })
    val rentals = book.rentals
    // If the stored id no longer matches any rental, selected is null and the list view shows.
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
            // Four labels split into two rows of two. The tab index is row * 2 + column, so row 1,
            // column 0 is tab 2, the report.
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
        // The content column takes the remaining height and scrolls on its own, below the fixed
        // tab buttons.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 14.dp)) {
            when (tab) {
                0 -> {
                    // The 300-tool cap mirrors the one in saveRow, which would otherwise refuse
                    // the save only after the form is filled in.
                    val canAddTool = !book.locked && list.size < 300
                    DeskAction("Добавить инструмент", canAddTool) { toolTarget = JSONObject().put("id", deskId()).put("name", "").put("serial", "").put("rate", "0").put("retired", false) }
                    DeskField("Поиск по названию или инвентарному номеру", query) { q -> query = q }
                    if (list.isEmpty()) DeskNotice("Каждая карточка — один физический инструмент. Добавьте название, свой номер и ставку за сутки.")
                    // Matching is case-insensitive on the trimmed query against name and serial
                    // together. A blank query shows every tool.
                    list.filter { query.isBlank() || "${it.getString("name")} ${it.getString("serial")}".contains(query.trim(), true) }.forEach { item ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 5.dp)) { ToolCardContent(item, rentals, book, toolDraft, rentalDraft) }
                    }
                }

                1 -> {
                    // A selected rental replaces the list with its detail view.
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
                        // Balance is charge minus paid. Forms reject paid above charge, so a
                        // record saved through them has a balance of zero or more.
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
                        // Dates and amounts can be edited, and the return recorded, only while the
                        // rental is open. Both dialogs get a fresh copy parsed from the record's
                        // JSON text.
                        if (!selected.getBoolean("returned")) {
                            DeskAction("Изменить сроки и суммы", !book.locked) { rentalTarget = JSONObject(selected.toString()) }
                            DeskAction("Отметить возврат инструмента", !book.locked) { returnTarget = JSONObject(selected.toString()) }
                        } else DeskNotice("Инструмент возвращён ${selected.getString("actualReturn")}. Стоимость за согласованный период не пересчитана автоматически.")
                        // This action appears only while some deposit is still held.
                        if (held(selected) > BigDecimal.ZERO) DeskAction("Отметить возврат всего залога", !book.locked) { depositTarget = JSONObject(selected.toString()) }
                        // The PDF export runs inside ProUi.guard, which receives the export as a
                        // lambda. The context is cast to ComponentActivity for that call.
                        DeskAction("Лист выдачи / возврата PDF · PRO") { ProUi.guard(context as ComponentActivity, "Лист выдачи PDF") { exportRentalPdf(save, selected) } }
                        DeskNotice("Суммы вы вводите вручную. Залог хранится отдельно и не включается в стоимость аренды. Это журнал, а не приём платежей или фискальный чек.")
                    } else {
                        // The toggle's text names the current filter and the next one.
                        TextButton({ openOnly = !openOnly }) { Text(if (openOnly) "Показаны открытые · показать все" else "Показаны все · показать открытые") }
                        DeskField("Поиск по инструменту или клиенту", query) { q -> query = q }
                        // A rental is hidden if the open-only filter is on and it is returned, or
                        // if a non-blank query matches neither tool name nor client. The rest are
                        // sorted by start, newest first, which works on canonical date strings.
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
                                    // Status priority: returned, then overdue, then open.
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
                    // The summary appears only for two valid dates with start before end;
                    // otherwise a hint shows.
                    if (start != null && end != null && start < end) {
                        // Rentals fall into the period by their start alone, start included and
                        // end excluded. Both sides are canonical ISO strings, so the string
                        // comparison matches date order.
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
                        // Export is disabled for an empty period, and the CSV file name carries
                        // the period start.
                        DeskAction("Сводка аренд CSV · PRO", inPeriod.isNotEmpty()) { ProUi.guard(context as ComponentActivity, "Сводка CSV") { exportRentalCsv(save, inPeriod, periodStart) } }
                    } else DeskNotice("Укажите корректный период. Начальная дата включается, конечная не включается.")
                    // The overdue count covers every rental, not just the chosen period.
                    val overdueCount = rentals.count { overdue(it) }
                    DeskNotice("Открытых выдач с наступившим сроком возврата: $overdueCount. Проверяйте журнал самостоятельно; фоновые уведомления в этой версии не отправляются.")
                }

                else -> {
                    Text("Полная копия", fontSize = 20.sp)
                    Text("Инструментов: ${list.size} · аренд: ${rentals.size}")
                    DeskAction("Сохранить копию JSON") { backupAction(save, book, context) }
                    // Restore is disabled while the book is locked. Several MIME types are
                    // allowed, because a saved JSON file may come back labelled as plain text or
                    // as a generic byte stream.
                    DeskAction("Восстановить копию JSON", !book.locked) { launcher.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) }
                    DeskNotice("Данные инвентаря и клиентов остаются на устройстве. Приложение не запрашивает контакты, телефон, камеру, уведомления или доступ ко всем файлам. Вы выбираете файл самостоятельно. JSON не зашифрован — храните его в личном месте.")
                    DeskNotice("Лимит книги: 300 инструментов и 1000 аренд, до 2 МБ. Каждый инструмент — отдельная единица. Есть только посуточная ставка и заранее согласованный период. Частичные возвраты, почасовая аренда, штрафы и договоры в эту версию не входят.")
                    DeskNotice("Версия 1.0.0. Основной журнал и копия JSON бесплатны. PDF выдачи или возврата и сводка CSV входят в PRO за 399 ₽ разово. Оплата открывается отдельно через Lava; доступ проверяется в приложении. Перед оплатой прочитайте условия и отдельное согласие на данные покупки.")
                    DeskAction("Политика конфиденциальности") { openPrivacyAction(context) }
                    Text(
                        "Поддержка: support@desk-help.example\nAndroidX: Apache License 2.0",
                        Modifier.padding(vertical = 12.dp),
                    )
                }
            }
        }
    }
    // hasOpen lets ToolForm refuse to retire a tool that is still out.
    toolTarget?.let { tool ->
        val hasOpen = rentals.any { it.getString("toolId") == tool.getString("id") && !it.getBoolean("returned") }
        ToolForm(tool, hasOpen, { toolTarget = null }) { if (saveRow(book, context, "tools", it)) toolTarget = null }
    }
    rentalTarget?.let { rental ->
        RentalForm(rental, list, rentals, { rentalTarget = null }) {
            // After a successful save, the rental opens in detail on the rentals tab and the form
            // closes.
            if (saveRow(book, context, "rentals", it)) { selectedId = it.getString("id"); tab = 1; rentalTarget = null }
        }
    }
    returnTarget?.let { rental ->
        val actualDate = remember(rental) { mutableStateOf(LocalDate.now().toString()) }
        DeskForm("Возврат инструмента", { returnTarget = null }, { returnAction(rental, context, actualDate, book, returnDraft) }) {
            Text(rental.getString("toolName"))
            DeskField("Фактическая дата, ГГГГ-ММ-ДД", actualDate.value, { actualDate.value = it })
            Text("Сумма за согласованный период сохранится. Возврат залога отмечается отдельно.")
        }
    }
    // Confirming writes a copy with depositReturned set. The dialog stays open if the save fails.
    depositTarget?.let { rental ->
        AlertDialog(
            onDismissRequest = { depositTarget = null },
            confirmButton = { TextButton(onClick = { if (saveRow(book, context, "rentals", JSONObject(rental.toString()).put("depositReturned", true))) depositTarget = null }, content = ComposableSingletonsMainActivity.confirmReturnLabel) },
            dismissButton = { TextButton(onClick = { depositTarget = null }, content = ComposableSingletonsMainActivity.cancelLabel) },
            text = ComposableSingletonsMainActivity.depositReturnedQuestion,
        )
    }
}

// Tabs are laid out two per row; the selected one is marked with a bullet.
@Composable
private fun RowScope.TabLabel(row: Int, col: Int, label: String, tab: MutableIntState) {
    // The tab is compared with row * 2 + col, the same index formula the tab buttons use.
    Text(if (readIntState(tab) == row * 2 + col) "• $label" else label)
}
@Composable
private fun ColumnScope.ToolCardContent(tool: JSONObject, rentals: List<JSONObject>, book: DeskBook, toolDraft: MutableState<JSONObject?>, rentalDraft: MutableState<JSONObject?>) {
    // Card body for one tool: name, optional serial, daily rate, status and two actions.
    Column(modifier = Modifier.padding(12.dp)) {
        Text(tool.getString("name"), fontSize = 18.sp)
        if (tool.getString("serial").isNotBlank()) Text("Инв. № ${tool.getString("serial")}")
        Text("${deskMoney(BigDecimal(tool.getString("rate")))} / сутки")
        // Open rentals for this tool are those that match its id and are not yet returned.
        val open = rentals.filter { it.getString("toolId") == tool.getString("id") && !it.getBoolean("returned") }
        // Retired status wins over the open-rental count.
        Text(when { tool.getBoolean("retired") -> "Выведен из проката"; open.isEmpty() -> "Открытых выдач нет"; else -> "Открытых выдач: ${open.size}" })
        Row(verticalAlignment = Alignment.Top) {
            // Edit hands the form a copy of the tool, so unsaved typing never touches the list's
            // object.
            TextButton(onClick = { toolDraft.value = JSONObject(tool.toString()) }, enabled = !book.locked) { Text("Правка") }
            // Issuing is blocked for retired tools, a locked book or a full rentals section of
            // 1000.
            TextButton(onClick = { rentalDraft.value = emptyRental(tool) }, enabled = !book.locked && !tool.getBoolean("retired") && rentals.size < 1000) { Text("Выдать") }
        }
    }
}
/**
 * A new rental runs from today to tomorrow, one day. It copies the tool's name, serial and current
 * rate, so later tool edits do not change it. Its amounts start at zero and it is open.
 */
private fun emptyRental(tool: JSONObject) = JSONObject().put("id", deskId()).put("toolId", tool.getString("id"))
    .put("toolName", tool.getString("name")).put("serial", tool.getString("serial")).put("client", "")
    .put("start", LocalDate.now().toString()).put("end", LocalDate.now().plusDays(1).toString())
    .put("rate", tool.getString("rate")).put("paid", "0").put("deposit", "0")
    .put("depositReturned", false).put("returned", false).put("actualReturn", "").put("notes","")
/**
 * The CSV file is named after the period start.
 */
private fun exportRentalCsv(export: (DeskOutput,Boolean)->Unit, rows: List<JSONObject>, date: String) = export(DeskOutput("rentals-$date.csv","text/csv",rentalCsv(rows)),false)
/**
 * The PDF file is named after the rental's start date.
 */
private fun exportRentalPdf(export: (DeskOutput,Boolean)->Unit, rental: JSONObject) = export(DeskOutput("rental-${rental.getString("start")}.pdf","application/pdf",rentalPdf(rental)),false)
/**
 * Failure to start the view intent, for example when no app can open the link, shows a toast
 * instead of crashing.
 */
private fun openPrivacyAction(context: Context) = runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/privacy"))) }.onFailure { deskToast(context, "Не удалось открыть браузер") }
/**
 * Any exception from building the backup text or handing it to export is caught and reported as a
 * toast.
 */
private fun backupAction(export: (DeskOutput,Boolean)->Unit, book: DeskBook, context: Context) = runCatching { export(DeskOutput("rental-desk.book.json","application/json",book.backup()),false) }.onFailure { deskToast(context,"Не удалось подготовить копию. Исходный файл не изменён.") }
private fun returnDateText(state: MutableState<String>): String = state.value
/**
 * The actual date must parse and fall between the rental start and today, both included. The raw
 * text is stored; parseDate's round-trip check has already proved it canonical. The dialog closes
 * only after a successful save.
 */
private fun returnAction(rental: JSONObject, context: Context, actualDate: MutableState<String>, book: DeskBook, returnDraft: MutableState<JSONObject?>) { val actual = parseDate(returnDateText(actualDate)); if (actual == null || actual < LocalDate.parse(rental.getString("start")) || actual > LocalDate.now()) { deskToast(context, "Укажите фактическую дату возврата от начала аренды до сегодня"); return }; val returned = JSONObject(rental.toString()).put("returned", true).put("actualReturn", returnDateText(actualDate)); if (saveRow(book, context, "rentals", returned)) returnDraft.value = null }

/**
 * Builds the desk on rememberDeskBook, with an empty schema-1 book as the starting document and
 * validateRentalBook as the checker.
 */
@Composable
private fun RentalApp() {
    val context = LocalContext.current
    val book = rememberDeskBook(
        { JSONObject().put("schema", 1).put("kind", "rental-desk")
            .put("tools", JSONArray()).put("rentals", JSONArray()) },
        ::validateRentalBook
    )
    val exporter = rememberDeskExporter()
    // 0 shows the tools section, 1 the rentals section.
    var tab by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    var showReturned by remember { mutableStateOf(true) }
    var pickedTool by remember { mutableStateOf<JSONObject?>(null) }
    var pickedRental by remember { mutableStateOf<JSONObject?>(null) }
    var selectedRentalId by remember { mutableStateOf<String?>(null) }
    var returningRental by remember { mutableStateOf<JSONObject?>(null) }
    var depositRental by remember { mutableStateOf<JSONObject?>(null) }
    var restoreCandidate by remember { mutableStateOf<JSONObject?>(null) }
    val from = remember { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    val to = remember { mutableStateOf(LocalDate.now().plusDays(1).toString()) }

    val tools = rows(book.document, "tools")
    val rentals = rows(book.document, "rentals")
    val selectedRental = rentals.firstOrNull { it.getString("id") == selectedRentalId }
    // An import reads the chosen file, checks it and holds it as a restore candidate; nothing
    // replaces the book until the user confirms.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) { return@rememberLauncherForActivityResult }
        runCatching {
            // The stream is read in 8 KB chunks, and the size cap is checked before each write. A
            // file over the limit throws inside runCatching and ends in the failure toast.
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer); if (count < 0) { break }
                    // Copies larger than 2 000 000 bytes are rejected.
                    require(output.size() + count <= 2_000_000); output.write(buffer, 0, count)
                }
                output.toByteArray()
            } ?: error("Файл недоступен")
            // The bytes are decoded as UTF-8 and parsed. Parse or validation errors take the same
            // failure path as an unreadable file.
            val parsed = JSONObject(String(bytes, Charsets.UTF_8))
            validateRentalBook(parsed)
            parsed
        }.onSuccess { restoreCandidate = it }.onFailure {
            deskToast(context, "Копия не подходит или повреждена. Текущая книга сохранена.")
        }
    }
    DeskLayout("Прокат по делу", "Инструменты, сроки возврата и залоги") {
        Button(onClick = { exporter(DeskOutput("rental-book-${LocalDate.now()}.json", "application/json", book.document.toString(2)), false) }) { Text("Сохранить свою копию книги") }
        Button(onClick = { importLauncher.launch(arrayOf("application/json")) }) { Text("Выбрать файл копии") }
        Button(onClick = { tab = 0 }) { Text("Инструменты") }
        Button(onClick = { tab = 1 }) { Text("Аренды") }
        if (tab == 0) {
            DeskField("Весь инструмент, название", query, { query = it })
            Button(onClick = { pickedTool = newTool() }) { Text("Добавить инструмент") }
            if (tools.isEmpty()) {
                Text("Пока нет инструментов. Начните с первого реального станка, набора или перфоратора.")
            }
            tools.filter {
                it.optString("name").contains(query, ignoreCase = true)
            }.forEach { tool ->
                val activeCount = rentals.count {
                    it.optString("toolId") == tool.optString("id") && !it.optBoolean("returned")
                }
                Text("${tool.optString("name")}\nНа руках: $activeCount, на месте: ${tool.optInt("copies")}, обещано: ${dateText(tool.optString("promised"))}")
                Button(onClick = { pickedTool = JSONObject(tool.toString()) }) { Text("Исправить") }
                DeskCheck("Убрать из выбора", tool.optBoolean("archived")) {
                    saveRow(book, context, "tools", JSONObject(tool.toString()).put("archived", it))
                }
                if (tool.optBoolean("archived")) { Text("В архиве, но старые записи остаются на месте") }
            }
        } else {
            Button(onClick = { pickedRental = newRental(activeTools(tools)) }) { Text("Отметить выдачу") }
            if (tools.none { !it.optBoolean("archived") }) { Text("Сначала добавьте хотя бы один активный инструмент.") }
            DeskField("Кто взял, имя или телефон", query, { query = it })
            Button(onClick = { showReturned = !showReturned }) { Text(if (showReturned) "Скрыть возвращённые" else "Показать возвращённые") }
            Text("Период выборки")
            DeskField("От, ГГГГ-ММ-ДД", from.value, { from.value = it })
            DeskField("До, ГГГГ-ММ-ДД", to.value, { to.value = it })
            Text("Здесь всё пересечение с периодом: разницу по дням сделает телефон. Если одна аренда стоит в обоих месяцах, деньги попадут в оба.")
            val report = rentalReport(rentals, context, query, from.value, to.value)
            Text("Выдач: ${report.issuedCount}, возвратов с деньгами: ${report.returnedCount}, сейчас должны вернуть: ${report.activeCount}")
            Text("На руках сейчас: ${active(rentals).size}. Просрочено: ${active(rentals).count { it.optString("dueDate") < LocalDate.now().toString() }}. Осталось вернуть: ${deskMoney(report.due)}")
            Text("Ждём возврата залогов: ${deskMoney(deposits(rentals))}")
            Button(onClick = {
                exporter(
                    DeskOutput("rental-report-${from.value}-${to.value}.csv", "text/csv",
                    rentalCsv(rentals, context, query, from.value, to.value)), false
                )
            }) { Text("Сохранить отчёт") }
            Button(onClick = { returningRental = active(rentals).firstOrNull() }) { Text("Отметить возврат") }
            if (active(rentals).isEmpty()) { Text("Сейчас нет активных аренд.") }
            rentals.sortedBy { it.optString("dueDate") }.filter { showReturned || !it.optBoolean("returned") }.filter {
                val toolText = tools.firstOrNull { tool -> tool.optString("id") == it.optString("toolId") }?.optString("name").orEmpty()
                listOf("renter", "phone").any { key -> it.optString(key).contains(query, ignoreCase = true) } ||
                    toolText.contains(query, ignoreCase = true)
            }.forEach { rental ->
                val status = if (rental.optBoolean("returned")) "Возвращён" else if (rental.optString("dueDate") < LocalDate.now().toString()) "ПРОСРОЧЕН" else "На руках"
                Text("$status\n${rental.optString("renter")}, ${rental.optString("toolName")} ${rental.optInt("quantity")}\nВзяли: ${dateText(rental.optString("startDate"))}, нужно: ${dateText(rental.optString("dueDate"))}, факт: ${dateText(rental.optString("returnedDate"))}\nНачислено ${deskMoney(charge(rental))} из ${deskMoney(due(rental))}; залог ${if (rental.optBoolean("depositReturned")) "возвращён" else "ещё держим"}")
                Text(rental.optString("details"))
                Button(onClick = { selectedRentalId = rental.optString("id") }) { Text("Показать запись") }
                if (!rental.optBoolean("returned")) { Button(onClick = { returningRental = rental }) { Text("Оформить возврат") } }
                if (!rental.optBoolean("depositReturned") && rental.optDouble("deposit") > 0) { Button(onClick = { depositRental = rental }) { Text("Вернуть залог") } }
                Button(onClick = { pickedRental = JSONObject(rental.toString()) }) { Text("Исправить запись") }
            }
            selectedRental?.let { rental ->
                Text("Подробный журнал записи")
                Button(onClick = { pickedRental = JSONObject(rental.toString()) }) { Text("Исправить запись") }
                if (!rental.optBoolean("returned")) { Button(onClick = { returningRental = rental }) { Text("Оформить возврат") } }
                AuditList(rental, context)
                ChangeList("Начисление и штрафы", rental.optJSONArray("chargeEntries"))
                ChangeList("Сколько уже вносили в оплату", rental.optJSONArray("collectionEntries"))
                ChangeList("Сдачи, повреждения и исправления", rental.optJSONArray("returnEvents"))
                Button(onClick = { selectedRentalId = null }) { Text("Свернуть запись") }
            }
        }
    }
    pickedTool?.let { tool ->
        val hasActive = rentals.any {
            it.getString("toolId") == tool.getString("id") && !it.getBoolean("returned")
        }
        ToolForm(
            tool,
            hasActive,
            { pickedTool = null },
            { if (saveRow(book, context, "tools", it)) { pickedTool = null } }
        )
    }

    pickedRental?.let { rental ->
        RentalForm(rental, tools, rentals, { pickedRental = null }) {
            if (saveRow(book, context, "rentals", it)) { selectedRentalId = it.getString("id"); tab = 1; pickedRental = null }
        }
    }
    returningRental?.let { rental ->
        val returning = remember(rental) { mutableStateOf(LocalDate.now().toString()) }
        DeskForm("Возврат инструмента", { returningRental = null }, {
            val updated = JSONObject(rental.toString()).put("returned", true).put("returnedDate", returning.value)
            if (saveRow(book, context, "rentals", updated)) { returningRental = null }
        }) {
            Text(rental.getString("toolName"))
            DeskField("Фактическая дата, ГГГГ-ММ-ДД", returning.value, { returning.value = it })
            Text("Сумма за согласованный период сохранится. Возврат залога отмечается отдельно. Деньги этим действием не переводятся.")
        }
    }

    depositRental?.let { rental ->
        AlertDialog(
            onDismissRequest = { depositRental = null },
            confirmButton = { TextButton(onClick = {
                val updated = JSONObject(rental.toString()).put("depositReturned", true)
                if (saveRow(book, context, "rentals", updated)) { depositRental = null }
            }) { Text("Отметить") } },
            dismissButton = { TextButton(onClick = { depositRental = null }) { Text("Отмена") } },
            title = { Text("Возврат залога") },
            text = { Text("Отметить возврат ${deskMoney(held(rental))}. Это только запись в журнале, без перевода денег.") }
        )
    }

    restoreCandidate?.let { candidate ->
        AlertDialog(
            onDismissRequest = { restoreCandidate = null },
            confirmButton = { TextButton(onClick = {
                if (book.save(candidate)) { restoreCandidate = null; selectedRentalId = null; tab = 0 }
            }) { Text("Восстановить") } },
            dismissButton = { TextButton(onClick = { restoreCandidate = null }) { Text("Отмена") } },
            title = { Text("Восстановить копию") },
            text = {
                Text(
                    "В копии ${rows(candidate, "tools").size} инструментов и ${rows(candidate, "rentals").size} аренд. " +
                        "Текущая книга будет заменена. Перед восстановлением сохраните свою копию."
                )
            }
        )
    }
}

// Helpers of the RentalApp() repeat, which nothing starts.
private fun dateText(date: String) = date.ifBlank { "—" }
/**
 * Blank tool with a fresh id, zero rate and not retired, the same shape the inventory tab builds
 * inline.
 */
private fun newTool() = JSONObject().put("id", deskId()).put("name", "").put("serial", "").put("rate", "0").put("retired", false)
private fun activeTools(tools: List<JSONObject>) = tools.filter { !it.optBoolean("archived") }
private fun newRental(tools: List<JSONObject>) = tools.firstOrNull()?.let { emptyRental(it) }
private fun active(rentals: List<JSONObject>) = rentals.filter { !it.optBoolean("returned") }
private fun deposits(rentals: List<JSONObject>) = rentals.fold(BigDecimal.ZERO) { s, r -> s.add(held(r)) }
/**
 * Outstanding amount: agreed charge minus paid.
 */
private fun due(r: JSONObject): BigDecimal = charge(r).subtract(BigDecimal(r.getString("paid")))
/**
 * Counts for one filtered period: all rentals, returned ones, open ones, and the outstanding
 * total.
 */
private class RentalReport(val issuedCount: Int, val returnedCount: Int, val activeCount: Int, val due: BigDecimal)
/**
 * Period membership by start, from included and to excluded. A blank query still matches, because
 * every string contains the empty string.
 */
private fun inPeriod(rentals: List<JSONObject>, query: String, from: String, to: String) =
    rentals.filter { from <= it.getString("start") && it.getString("start") < to && "${it.getString("toolName")} ${it.getString("client")}".contains(query.trim(), true) }
/**
 * Each of the four figures is computed over the same filtered list.
 */
private fun rentalReport(rentals: List<JSONObject>, context: Context, query: String, from: String, to: String) = inPeriod(rentals, query, from, to)
    .let { RentalReport(it.size, it.count { r -> r.getBoolean("returned") }, active(it).size, it.fold(BigDecimal.ZERO) { s, r -> s.add(due(r)) }) }
/**
 * Applies the same period and query filter as the report, then formats the rows with the shared
 * CSV builder.
 */
private fun rentalCsv(rentals: List<JSONObject>, context: Context, query: String, from: String, to: String) = rentalCsv(inPeriod(rentals, query, from, to))
/**
 * Shows the whole record as JSON indented by two spaces.
 */
@Composable
private fun AuditList(rental: JSONObject, context: Context) = Text(rental.toString(2))
@Composable
private fun ChangeList(title: String, entries: JSONArray?) {
    // A null array shows only the title, because the element count falls back to zero.
    Text(title)
    (0 until (entries?.length() ?: 0)).forEach { Text(entries!!.get(it).toString()) }
}

// Tool form: edits a rental tool's name, serial, rate and retired flag and saves them
// as a copy of the original JSON object.
@Composable
private fun ToolForm(original: JSONObject, usedOrOpen: Boolean, onBack: () -> Unit, onSave: (JSONObject) -> Unit) {
    // Field states are keyed on the original object, so opening another tool resets them, while
    // recompositions of the same draft keep the typing.
    val context = LocalContext.current
    val name = remember(original) { mutableStateOf(original.getString("name")) }
    val serial = remember(original) { mutableStateOf(original.getString("serial")) }
    val rate = remember(original) { mutableStateOf(original.getString("rate")) }
    val retired = remember(original) { mutableStateOf(original.getBoolean("retired")) }
    // Checks run in order on save, and the first failing one shows a toast and keeps the form
    // open.
    DeskForm("Инструмент", onBack, {
        val money = moneyInput(rate.value)
        // The rate must pass moneyInput, which allows at most two fractional digits.
        if (name.value.trim().isEmpty() || money == null) {
            deskToast(context, "Укажите название и неотрицательную ставку, до двух знаков после запятой")
            return@DeskForm
        }
        // A tool that is still rented out cannot be retired
        if (retired.value && usedOrOpen) {
            deskToast(context, "Сначала отметьте возврат всех открытых выдач")
            return@DeskForm
        }
        // Other keys of the original, such as its id, survive because the copy starts from its
        // JSON text. The rate is stored as the plain string of the parsed amount.
        onSave(JSONObject(original.toString()).put("name", deskName(name.value)).put("serial", deskName(serial.value)).put("rate", money.toPlainString()).put("retired", retired.value))
    }) {
        DeskField("Название", name.value, { name.value = it })
        DeskField("Инвентарный номер, необязательно", serial.value, { serial.value = it })
        DeskField("Ставка за сутки, ₽", rate.value, { rate.value = it }, numeric = true)
        Row { Checkbox(checked = retired.value, onCheckedChange = { retired.value = it }); Text("Выведен из проката", modifier = Modifier.padding(top = 12.dp)) }
        Text("Изменение названия и ставки не изменит ранее созданные аренды.")
    }
}

/**
 * Shared form for issuing a new rental and editing an open one; both paths save through
 * submitRentalForm.
 */
@Composable
private fun RentalForm(
    rental: JSONObject,
    tools: List<JSONObject>,
    issuedRentals: List<JSONObject>,
    onBack: () -> Unit,
    onDone: (JSONObject) -> Unit
) {
    val context = LocalContext.current
    val clientState = remember(rental) { mutableStateOf(rental.getString("client")) }
    val startState = remember(rental) { mutableStateOf(rental.getString("start")) }
    val endState = remember(rental) { mutableStateOf(rental.getString("end")) }
    val rateState = remember(rental) { mutableStateOf(rental.getString("rate")) }
    val paidState = remember(rental) { mutableStateOf(rental.getString("paid")) }
    val depositState = remember(rental) { mutableStateOf(rental.getString("deposit")) }
    val notesState = remember(rental) { mutableStateOf(rental.getString("notes")) }
    // A rental already among the issued ones is being edited rather than issued anew.
    val issued = issuedRentals.any { it.getString("id") == rental.getString("id") }
    // The title follows the issued flag.
    val title = if (issued) "Изменить аренду" else "Выдать инструмент"
    // The save lambda is remembered with every value it captures as a key, so a change to any of
    // them builds a new lambda.
    val onSave = remember(context, rental, issued, tools, issuedRentals, onDone, startState, endState, rateState, paidState, depositState, clientState, notesState) {
        {
            submitRentalForm(context, rental, issued, tools, issuedRentals, onDone, startState, endState, rateState, paidState, depositState, clientState, notesState)
        }
    }
    DeskForm(title = title, onBack = onBack, onSave = onSave) {
        Text(rental.getString("toolName"), fontSize = 18.sp)
        DeskField("Клиент или ваше обозначение", clientState.value, { clientState.value = it })
        DeskField("Начало, ГГГГ-ММ-ДД", startState.value, { startState.value = it })
        DeskField("Конец, не включая, ГГГГ-ММ-ДД", endState.value, { endState.value = it })
        Text("Например, с 16 до 18 числа — двое суток. Время суток не учитывается.")
        DeskField("Ставка за сутки, ₽", rateState.value, { rateState.value = it }, numeric = true)
        DeskField("Внесено за аренду, ₽", paidState.value, { paidState.value = it }, numeric = true)
        DeskField("Принятый залог, ₽", depositState.value, { depositState.value = it }, numeric = true)
        DeskField("Комплектность и заметки", notesState.value, { notesState.value = it }, lines = 3)
    }
}

/**
 * Plain getters and setters for the form's text states.
 */
private fun clientText(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun setClientText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun startText(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun setStartText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun endText(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun setEndText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun rateText(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun setRateText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun paidText(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun setPaidText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun depositText(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun setDepositText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun notesText(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun setNotesText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

// Validates the rental form fields; on the first problem shows a toast and stops, otherwise hands the updated record on.
private fun submitRentalForm(context: Context, rental: JSONObject, editing: Boolean, tools: List<JSONObject>, all: List<JSONObject>, onSubmit: (JSONObject) -> Unit, startText: MutableState<String>, endText: MutableState<String>, rateText: MutableState<String>, paidText: MutableState<String>, depositText: MutableState<String>, clientText: MutableState<String>, notesText: MutableState<String>) {
    // Every field is parsed first, so a single check can reject all bad input together.
    val start = parseDate(startText.value)
    val end = parseDate(endText.value)
    val rate = moneyInput(rateText.value)
    val paid = moneyInput(paidText.value)
    val deposit = moneyInput(depositText.value)
    // The same client, date and money bounds that validateRentalBook enforces on a loaded book.
    if (clientText.value.trim().isEmpty() || start == null || end == null || start >= end || java.time.temporal.ChronoUnit.DAYS.between(start, end) > 3650 || rate == null || paid == null || deposit == null) {
        deskToast(context, "Проверьте клиента, даты и суммы. Конец позже начала; суммы до двух знаков, период до 3650 суток.")
        return
    }
    // The record is copied through its JSON text, so the caller's rental object stays untouched when
    // a later check rejects the form.
    val edited = JSONObject(rental.toString())
        .put("client", deskName(clientText.value))
        .put("start", startText.value)
        .put("end", endText.value)
        .put("rate", rate.toPlainString())
        .put("paid", paid.toPlainString())
        .put("deposit", deposit.toPlainString())
        .put("notes", notesText.value.trim().take(1_200))
    // Only new records need a matching non-retired entry in tools. With an empty list, a new
    // rental is always refused, while edits skip this check.
    if (!editing && tools.none { it.getString("id") == rental.getString("toolId") && !it.getBoolean("retired") }) { deskToast(context, "Инструмент уже выведен из проката"); return }
    // overlap skips records with the same id, so an edited rental never clashes with its own saved
    // version.
    if (all.any { overlap(edited, it) }) { deskToast(context, "Этот инструмент уже выдан на пересекающийся период. Измените даты или отметьте фактический возврат."); return }
    // The amount paid may not exceed the agreed charge. At a rate of 100 for 3 days the charge is
    // 300.00, so 350 is refused.
    if (paid > charge(edited)) { deskToast(context, "Внесено больше стоимости аренды. Залог укажите отдельно."); return }
    // compareTo ignores scale, so a deposit of 500 and one of 500.00 count as unchanged once the
    // deposit is marked returned.
    if (rental.getBoolean("depositReturned") && deposit.compareTo(BigDecimal(rental.getString("deposit"))) != 0) { deskToast(context, "Уже возвращённый залог нельзя изменить в этой записи"); return }
    // Only a record that passed every check reaches the callback, which decides whether to save
    // it.
    onSubmit(edited)
}

/**
 * One PDF sheet per rental. Its title picks the return or issue wording from the returned flag,
 * and the lines cover the period, day count, money figures, deposit state and notes.
 */
private fun rentalPdf(r: JSONObject) = deskPdf("Лист ${if (r.getBoolean("returned")) "возврата" else "выдачи"} инструмента", listOf("Запись: ${r.getString("id")}", "Инструмент: ${r.getString("toolName")}", "Инвентарный номер: ${r.getString("serial")}", "Клиент: ${r.getString("client")}", "Период: ${r.getString("start")} — ${r.getString("end")}, конечная дата не включается", "Суток: ${duration(r)}", "Ставка за сутки: ${deskMoney(BigDecimal(r.getString("rate")))}", "Стоимость по согласованному периоду: ${deskMoney(charge(r))}", "Внесено за аренду: ${deskMoney(BigDecimal(r.getString("paid")))}", "Остаток: ${deskMoney(charge(r).subtract(BigDecimal(r.getString("paid"))))}", "Принятый залог: ${deskMoney(BigDecimal(r.getString("deposit")))}", "Залог возвращён: ${if (r.getBoolean("depositReturned")) "да" else "нет"}", "Инструмент возвращён: ${if (r.getBoolean("returned")) r.getString("actualReturn") else "нет"}", "Комплектность и заметки: ${r.getString("notes")}", "Сформировано из ручных записей владельца журнала. Не является договором, фискальным чеком, подтверждением банковской операции или электронной подписью."))

/**
 * One header row plus one row per rental. The fifteen values follow the header order, and charge,
 * balance and held deposit are computed rather than read from the record.
 */
private fun rentalCsv(rows: List<JSONObject>) = deskCsv(listOf(listOf("ID", "Инструмент", "Инвентарный номер", "Клиент", "Начало", "Конец (не включая)", "Суток", "Ставка RUB", "Стоимость RUB", "Внесено RUB", "Остаток RUB", "Залог RUB", "Залог на руках RUB", "Возврат инструмента", "Примечание")) + rows.map { listOf(it.getString("id"), it.getString("toolName"), it.getString("serial"), it.getString("client"), it.getString("start"), it.getString("end"), duration(it).toString(), it.getString("rate"), charge(it).toPlainString(), it.getString("paid"), charge(it).subtract(BigDecimal(it.getString("paid"))).toPlainString(), it.getString("deposit"), held(it).toPlainString(), it.getString("actualReturn"), it.getString("notes")) })
