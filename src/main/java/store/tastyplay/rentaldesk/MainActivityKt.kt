package store.tastyplay.rentaldesk

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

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
 * Adds or replaces a row in the section under key. Returns false when a new row would exceed the
 * limit, otherwise book.save's result.
 */
private fun saveRow(book: DeskBook, context: Context, key: String, row: JSONObject): Boolean {
    // Changes are made on a copy, so a refused row leaves the book untouched; only save(snapshot)
    // applies them.
    val snapshot = book.copy()
    val arr = snapshot.rows(key).toMutableList()
    // Rows are matched by "id", and the first match is replaced. getString throws JSONException if
    // either object lacks "id".
    val index = arr.indexOfFirst { it.getString("id") == row.getString("id") }
    if (index < 0) {
        // A new row is refused once its section is full; existing rows can still be replaced.
        if (arr.size >= if (key == "tools") 300 else 1000) {
            context.deskToast("Достигнут лимит книги. Сохраните полную копию.")
            return false
        }
        arr += row
    } else arr[index] = row
    snapshot.put(key, JSONArray(arr))
    return book.save(snapshot)
}
