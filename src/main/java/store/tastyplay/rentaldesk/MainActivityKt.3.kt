package store.tastyplay.rentaldesk

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.time.LocalDate
import org.json.JSONObject

// Tabs are laid out two per row; the selected one is marked with a bullet.
@Composable
private fun RowScope.TabLabel(row: Int, col: Int, label: String, tab: MutableIntState) {
    // Tab index is row * 2 + col; row 1, col 0 is tab 2.
    Text(if (rentalAppLambda3(tab) == row * 2 + col) "• $label" else label)
}
@Composable
private fun ColumnScope.ToolCardContent(tool: JSONObject, rentals: List<JSONObject>, book: DeskBook, rentalDraft: MutableState<JSONObject?>, newRentalDraft: MutableState<JSONObject?>) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(tool.getString("name"), fontSize = 18.sp)
        if (tool.getString("serial").isNotBlank()) Text("Инв. № ${tool.getString("serial")}")
        Text("${deskMoney(BigDecimal(tool.getString("rate")))} / сутки")
        val open = rentals.filter { it.getString("toolId") == tool.getString("id") && !it.getBoolean("returned") }
        // A retired tool shows as retired even when it still has open rentals.
        Text(when { tool.getBoolean("retired") -> "Выведен из проката"; open.isEmpty() -> "Открытых выдач нет"; else -> "Открытых выдач: ${open.size}" })
        Row(verticalAlignment = Alignment.Top) {
            // Edits a copy, so the listed tool is unchanged until it is saved.
            TextButton(onClick = { rentalDraft.value = JSONObject(tool.toString()) }, enabled = !book.locked) { Text("Правка") }
            // The 1000 limit counts every rental in the list, returned ones included.
            TextButton(onClick = { newRentalDraft.value = emptyRental(tool) }, enabled = !book.locked && !tool.getBoolean("retired") && rentals.size < 1000) { Text("Выдать") }
        }
    }
}
/**
 * A new rental runs one day, from today to tomorrow. It copies the tool's current rate, so a later
 * rate change does not alter it.
 */
private fun emptyRental(tool: JSONObject) = JSONObject().put("id", deskId()).put("toolId", tool.getString("id"))
    .put("toolName", tool.getString("name")).put("serial", tool.getString("serial")).put("client", "")
    .put("start", LocalDate.now().toString()).put("end", LocalDate.now().plusDays(1).toString())
    .put("rate", tool.getString("rate")).put("paid", "0").put("deposit", "0")
    .put("depositReturned", false).put("returned", false).put("actualReturn", "").put("notes","")
private fun exportRentalCsv(export: (DeskOutput,Boolean)->Unit, rows: List<JSONObject>, date: MutableState<String>) = export(DeskOutput("rentals-${rentalAppLambda30(date)}.csv","text/csv",rentalCsv(rows)),false)
private fun exportRentalPdf(export: (DeskOutput,Boolean)->Unit, rental: JSONObject) = export(DeskOutput("rental-${rental.getString("start")}.pdf","application/pdf",rentalPdf(rental)),false)
/**
 * A failed start, such as no app to handle the link, shows a toast instead of crashing.
 */
private fun openPrivacyAction(context: Context) = runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/privacy"))) }.onFailure { deskToast(context, "Не удалось открыть браузер") }
private fun backupAction(export: (DeskOutput,Boolean)->Unit, book: DeskBook, context: Context) = runCatching { export(DeskOutput("rental-desk.book.json","application/json",book.backup()),false) }.onFailure { deskToast(context,"Не удалось подготовить копию. Исходный файл не изменён.") }
private fun returnDateText(state: MutableState<String>): String = state.value
/**
 * Rejects a return date that is unparseable, before the rental start or after today. The edit is
 * made on a copy, and the draft closes only when the save reports success, so a failed save leaves
 * it open for another try.
 */
private fun returnAction(tool: JSONObject, context: Context, actualDate: MutableState<String>, book: DeskBook, newRentalDraft: MutableState<JSONObject?>) { val actual = parseDate(returnDateText(actualDate)); if (actual == null || actual < LocalDate.parse(tool.getString("start")) || actual > LocalDate.now()) { deskToast(context, "Укажите фактическую дату возврата от начала аренды до сегодня"); return }; val returned = JSONObject(tool.toString()).put("returned", true).put("actualReturn", returnDateText(actualDate)); if (rentalAppSaveRow(book, context, "rentals", returned)) newRentalDraft.value = null }
