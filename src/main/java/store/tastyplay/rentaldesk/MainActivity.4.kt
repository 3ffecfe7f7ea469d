package store.tastyplay.rentaldesk

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
private fun RentalForm(
    rental: JSONObject,
    rentals: List<JSONObject>,
    issuedRentals: List<JSONObject>,
    onBack: () -> Unit,
    onDone: (JSONObject) -> Unit
) {
    val context = LocalContext.current
    // Keyed on rental, so passing a different rental object resets every field to its stored
    // values.
    val clientState = remember(rental) { mutableStateOf(rental.getString("client")) }
    val startState = remember(rental) { mutableStateOf(rental.getString("start")) }
    val endState = remember(rental) { mutableStateOf(rental.getString("end")) }
    val rateState = remember(rental) { mutableStateOf(rental.getString("rate")) }
    val paidState = remember(rental) { mutableStateOf(rental.getString("paid")) }
    val depositState = remember(rental) { mutableStateOf(rental.getString("deposit")) }
    val notesState = remember(rental) { mutableStateOf(rental.getString("notes")) }
    // A rental already among the issued ones is being edited rather than issued anew.
    val issued = issuedRentals.any { it.getString("id") == rental.getString("id") }
    val title = if (issued) "Изменить аренду" else "Выдать инструмент"
    // The lambda reads field values through `.value` only when it runs, so typing never rebuilds
    // it. It is rebuilt only when one of these keys changes.
    val onSave = remember(context, rental, issued, rentals, issuedRentals, onDone, startState, endState, rateState, paidState, depositState, clientState, notesState) {
        save@{
            val start = startState.value.trim()
            val endDate = endState.value.trim()
            // Each failed check shows its toast and returns before anything is written into
            // rental.
            if (!DATE_RE.matches(start) || !DATE_RE.matches(endDate)) { toast(context, "Дата начала и конца — в формате ГГГГ-ММ-ДД"); return@save }
            // String order matches date order only for zero-padded, fixed-width dates. The end
            // date is exclusive, so it must come strictly after the start: 16 to 18 is two days.
            if (endDate <= start) { toast(context, "Дата конца должна быть позже начала"); return@save }
            if (rateState.value.toLongOrNull() == null || rateState.value.toLong() < 0) { toast(context, "Ставка должна быть целым числом рублей"); return@save }
            if (paidState.value.toLongOrNull() == null || paidState.value.toLong() < 0) { toast(context, "Оплата должна быть целым числом рублей"); return@save }
            if (depositState.value.toLongOrNull() == null || depositState.value.toLong() < 0) { toast(context, "Залог должен быть целым числом рублей"); return@save }
            // `apply` writes into rental itself, so candidate is that same object.
            val candidate = rental.apply {
                put("client", clientState.value.trim())
                put("start", start)
                put("end", endDate)
                put("rate", rateState.value.toInt())
                put("paid", paidState.value.toInt())
                put("deposit", depositState.value.toInt())
                put("notes", notesState.value.trim())
            }
            val tool = rentalToolLookup(candidate)
            // Only rentals of the same tool block the save. A rental of another tool may cover the
            // same period.
            val overlapping = (rentals + issuedRentals).filter { it.overlapsWith(candidate) && it.tool().id == tool.id }
            if (overlapping.isNotEmpty()) { toast(context, "Период пересекается с другой арендой того же инструмента"); return@save }
            onDone(candidate)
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
