package store.tastyplay.rentaldesk

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun RentalApp() {
    val context = LocalContext.current
    // The factory gives an empty book with schema 1 and empty tools and rentals arrays; imported
    // copies pass the same validateRentalBook check.
    val book = rememberDeskBook(
        { JSONObject().put("schema", 1).put("kind", "rental-desk")
            .put("tools", JSONArray()).put("rentals", JSONArray()) },
        ::validateRentalBook
    )
    val exporter = rememberDeskExporter()
    // 0 shows the tools section, 1 the rentals section.
    var tab by remember { mutableIntStateOf(0) }
    // One query is shared by both tabs. It matches tool names on the tools tab, and renter, phone
    // or tool name on the rentals tab.
    var query by remember { mutableStateOf("") }
    var showReturned by remember { mutableStateOf(true) }
    var pickedTool by remember { mutableStateOf<JSONObject?>(null) }
    var pickedRental by remember { mutableStateOf<JSONObject?>(null) }
    var selectedRentalId by remember { mutableStateOf<String?>(null) }
    var returningRental by remember { mutableStateOf<JSONObject?>(null) }
    var depositRental by remember { mutableStateOf<JSONObject?>(null) }
    var restoreCandidate by remember { mutableStateOf<JSONObject?>(null) }
    val from = remember { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    // The default period runs from the first day of the current month to tomorrow.
    val to = remember { mutableStateOf(LocalDate.now().plusDays(1).toString()) }

    val tools = rows(book.document, "tools")
    val rentals = rows(book.document, "rentals")
    // The rental is looked up by id on each recomposition, so the panel shows the saved version
    // and becomes null if the id disappears.
    val selectedRental = rentals.firstOrNull { it.getString("id") == selectedRentalId }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) { return@rememberLauncherForActivityResult }
        // Any failure in this block (an unreadable file, the size limit, bad JSON or a failed
        // validateRentalBook) goes to onFailure, so restoreCandidate stays unset and the current
        // book is not touched.
        runCatching {
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                while (true) {
                    // A negative count means end of stream; a zero count just loops again.
                    val count = input.read(buffer); if (count < 0) { break }
                    // Copies larger than 2 000 000 bytes are rejected.
                    require(output.size() + count <= 2_000_000); output.write(buffer, 0, count)
                }
                output.toByteArray()
            } ?: error("Файл недоступен")
            val parsed = JSONObject(String(bytes, Charsets.UTF_8))
            validateRentalBook(parsed)
            parsed
        }.onSuccess { restoreCandidate = it }.onFailure {
            deskToast(context, "Копия не подходит или повреждена. Текущая книга сохранена.")
        }
    }
    DeskLayout("Прокат по делу", "Инструменты, сроки возврата и залоги") {
        // toString(2) writes JSON indented by two spaces.
        Button(onClick = { exporter("rental-book-${LocalDate.now()}.json", book.document.toString(2)) }) { Text("Сохранить свою копию книги") }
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
                    // Only rentals for this tool that are not yet returned count as on hand.
                    it.optString("toolId") == tool.optString("id") && !it.optBoolean("returned")
                }
                Text("${tool.optString("name")}\nНа руках: $activeCount, на месте: ${tool.optInt("copies")}, обещано: ${dateText(tool.optString("promised"))}")
                // The form edits a copy, so the listed row keeps its stored values until saveRow
                // succeeds.
                Button(onClick = { pickedTool = JSONObject(tool.toString()) }) { Text("Исправить") }
                // Toggling archive saves at once, with no form.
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
            // Dates are compared as yyyy-MM-dd strings, which sort the same way as the dates, so a
            // due date before today counts as overdue.
            Text("На руках сейчас: ${active(rentals).size}. Просрочено: ${active(rentals).count { it.optString("dueDate") < LocalDate.now().toString() }}. Осталось вернуть: ${deskMoney(report.due)}")
            Text("Ждём возврата залогов: ${deskMoney(deposits(rentals))}")
            Button(onClick = {
                exporter(
                    "rental-report-${from.value}-${to.value}.csv",
                    rentalCsv(rentals, context, query, from.value, to.value)
                )
            }) { Text("Сохранить отчёт") }
            // This opens the return form for the first active rental in stored order.
            Button(onClick = { returningRental = active(rentals).firstOrNull() }) { Text("Отметить возврат") }
            if (active(rentals).isEmpty()) { Text("Сейчас нет активных аренд.") }
            // Sorting by the dueDate string gives the earliest due date first for ISO dates.
            rentals.sortedBy { it.optString("dueDate") }.filter { showReturned || !it.optBoolean("returned") }.filter {
                val toolText = tools.firstOrNull { tool -> tool.optString("id") == it.optString("toolId") }?.optString("name").orEmpty()
                listOf("renter", "phone").any { key -> it.optString(key).contains(query, ignoreCase = true) } ||
                    toolText.contains(query, ignoreCase = true)
            }.forEach { rental ->
                val status = if (rental.optBoolean("returned")) "Возвращён" else if (rental.optString("dueDate") < LocalDate.now().toString()) "ПРОСРОЧЕН" else "На руках"
                Text("$status\n${rental.optString("renter")}, ${rental.optString("toolName")} ${rental.optInt("quantity")}\nВзяли: ${dateText(rental.optString("startDate"))}, нужно: ${dateText(rental.optString("dueDate"))}, факт: ${dateText(rental.optString("returnedDate"))}\nНачислено ${deskMoney(charged(rental))} из ${deskMoney(due(rental))}; залог ${if (rental.optBoolean("depositReturned")) "возвращён" else "ещё держим"}")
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
            // The tool form receives whether any unreturned rental still points at this tool.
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
            // After a successful save the rentals tab opens with the saved record selected.
            if (saveRow(book, context, "rentals", it)) { selectedRentalId = it.getString("id"); tab = 1; pickedRental = null }
        }
    }
    returningRental?.let { rental ->
        val returning = remember(rental) { mutableStateOf(LocalDate.now().toString()) }
        DeskForm("Возврат инструмента", { returningRental = null }, {
            // Only returned and returnedDate change; the agreed charge fields are kept as they
            // are.
            val updated = JSONObject(rental.toString()).put("returned", true).put("returnedDate", returning.value)
            // If saveRow fails, the dialog stays open with the entered date.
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
