package store.tastyplay.rentaldesk

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Tool form: edits a rental tool's name, serial, rate and retired flag and saves them
// as a copy of the original JSON object.
@Composable
private fun ToolForm(original: JSONObject, usedOrOpen: Boolean, onBack: () -> Unit, onSave: (JSONObject) -> Unit) {
    val context = LocalContext.current
    // State is keyed on original, so passing a different tool resets every field; getString and
    // getBoolean throw if a key is absent.
    val name = remember(original) { mutableStateOf(original.getString("name")) }
    val serial = remember(original) { mutableStateOf(original.getString("serial")) }
    val rate = remember(original) { mutableStateOf(original.getString("rate")) }
    val retired = remember(original) { mutableStateOf(original.getBoolean("retired")) }
    DeskForm("Инструмент", onBack, {
        val money = moneyInput(rate.value)
        // The name is checked after trimming, so whitespace alone counts as empty; a null from
        // moneyInput means the rate text was rejected.
        if (name.value.trim().isEmpty() || money == null) {
            deskToast(context, "Укажите название и неотрицательную ставку, до двух знаков после запятой")
            return@DeskForm
        }
        // A tool that is still rented out cannot be retired
        if (retired.value && usedOrOpen) {
            deskToast(context, "Сначала отметьте возврат всех открытых выдач")
            return@DeskForm
        }
        // Parsing the original's JSON text gives a new object, so the caller's original stays
        // unchanged and keys this form does not edit are carried into the saved copy.
        onSave(JSONObject(original.toString()).put("name", deskName(name.value)).put("serial", deskName(serial.value)).put("rate", money.toPlainString()).put("retired", retired.value))
    }) {
        DeskField("Название", name.value, { name.value = it })
        DeskField("Инвентарный номер, необязательно", serial.value, { serial.value = it })
        DeskField("Ставка за сутки, ₽", rate.value, { rate.value = it }, number = true)
        Row { Checkbox(checked = retired.value, onCheckedChange = { retired.value = it }); Text("Выведен из проката", modifier = Modifier.padding(top = 12.dp)) }
        Text("Изменение названия и ставки не изменит ранее созданные аренды.")
    }
}
