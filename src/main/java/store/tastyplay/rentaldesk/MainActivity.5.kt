package store.tastyplay.rentaldesk

import android.content.Context
import java.math.BigDecimal
import org.json.JSONObject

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
private fun submitRentalForm(context: Context, tool: JSONObject, editing: Boolean, rentals: List<JSONObject>, all: List<JSONObject>, onSubmit: (JSONObject) -> Unit, startText: androidx.compose.runtime.MutableState<String>, endText: androidx.compose.runtime.MutableState<String>, rateText: androidx.compose.runtime.MutableState<String>, paidText: androidx.compose.runtime.MutableState<String>, depositText: androidx.compose.runtime.MutableState<String>, clientText: androidx.compose.runtime.MutableState<String>, notesText: androidx.compose.runtime.MutableState<String>) {
    val start = parseDate(startText.value)
    val end = parseDate(endText.value)
    val rate = moneyInput(rateText.value)
    val paid = moneyInput(paidText.value)
    val deposit = moneyInput(depositText.value)
    // The end date is exclusive, so start equal to end would mean zero days and is rejected. A
    // 2024-01-01 to 2024-01-04 period counts 3 days, and the limit is 3650.
    if (clientText.value.trim().isEmpty() || start == null || end == null || start >= end || java.time.temporal.ChronoUnit.DAYS.between(start, end) > 3650 || rate == null || paid == null || deposit == null) {
        deskToast(context, "Проверьте клиента, даты и суммы. Конец позже начала; суммы до двух знаков, период до 3650 суток.")
        return
    }
    // The record is copied through its JSON text, so the caller's tool object stays untouched when
    // a later check rejects the form.
    val edited = JSONObject(tool.toString())
        .put("client", deskName(clientText.value))
        .put("start", startText.value)
        .put("end", endText.value)
        .put("rate", rate.toPlainString())
        .put("paid", paid.toPlainString())
        .put("deposit", deposit.toPlainString())
        .put("notes", notesText.value.trim().take(1_200))
    // Only new records need a matching non-retired entry in rentals. With an empty list, a new
    // rental is always refused, while edits skip this check.
    if (!editing && rentals.none { it.getString("id") == tool.getString("toolId") && !it.getBoolean("retired") }) { deskToast(context, "Инструмент уже выведен из проката"); return }
    if (all.any { overlap(edited, it) }) { deskToast(context, "Этот инструмент уже выдан на пересекающийся период. Измените даты или отметьте фактический возврат."); return }
    // The payment is checked against the rental charge alone, so the deposit never counts toward
    // it. Paying exactly the charge is allowed.
    if (paid > charge(edited)) { deskToast(context, "Внесено больше стоимости аренды. Залог укажите отдельно."); return }
    // compareTo ignores scale, so a deposit entered as 500.00 still matches a stored 500. equals
    // would treat them as different and reject an unchanged returned deposit.
    if (tool.getBoolean("depositReturned") && deposit.compareTo(BigDecimal(tool.getString("deposit"))) != 0) { deskToast(context, "Уже возвращённый залог нельзя изменить в этой записи"); return }
    onSubmit(edited)
}

/**
 * The balance is charge minus paid. Submission keeps paid at or below the charge, so a saved
 * record shows a balance of zero or more.
 */
private fun rentalPdf(r: JSONObject) = deskPdf("Лист ${if (r.getBoolean("returned")) "возврата" else "выдачи"} инструмента", listOf("Запись: ${r.getString("id")}", "Инструмент: ${r.getString("toolName")}", "Инвентарный номер: ${r.getString("serial")}", "Клиент: ${r.getString("client")}", "Период: ${r.getString("start")} — ${r.getString("end")}, конечная дата не включается", "Суток: ${duration(r)}", "Ставка за сутки: ${deskMoney(BigDecimal(r.getString("rate")))}", "Стоимость по согласованному периоду: ${deskMoney(charge(r))}", "Внесено за аренду: ${deskMoney(BigDecimal(r.getString("paid")))}", "Остаток: ${deskMoney(charge(r).subtract(BigDecimal(r.getString("paid"))))}", "Принятый залог: ${deskMoney(BigDecimal(r.getString("deposit")))}", "Залог возвращён: ${if (r.getBoolean("depositReturned")) "да" else "нет"}", "Инструмент возвращён: ${if (r.getBoolean("returned")) r.getString("actualReturn") else "нет"}", "Комплектность и заметки: ${r.getString("notes")}", "Сформировано из ручных записей владельца журнала. Не является договором, фискальным чеком, подтверждением банковской операции или электронной подписью."))

/**
 * The header row comes first. Amounts use toPlainString so values never appear as exponents like
 * 1E+3.
 */
private fun rentalCsv(rows: List<JSONObject>) = deskCsv(listOf(listOf("ID", "Инструмент", "Инвентарный номер", "Клиент", "Начало", "Конец (не включая)", "Суток", "Ставка RUB", "Стоимость RUB", "Внесено RUB", "Остаток RUB", "Залог RUB", "Залог на руках RUB", "Возврат инструмента", "Примечание")) + rows.map { listOf(it.getString("id"), it.getString("toolName"), it.getString("serial"), it.getString("client"), it.getString("start"), it.getString("end"), duration(it).toString(), it.getString("rate"), charge(it).toPlainString(), it.getString("paid"), charge(it).subtract(BigDecimal(it.getString("paid"))).toPlainString(), it.getString("deposit"), held(it).toPlainString(), it.getString("actualReturn"), it.getString("notes")) })
