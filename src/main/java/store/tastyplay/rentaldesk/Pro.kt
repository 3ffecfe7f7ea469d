/*
 * Gates the paid PDF and CSV outputs. guard runs an action when Lava reports the product as paid,
 * and otherwise records the feature. ProShell, drawn around the app, shows the purchase dialog
 * while a feature is recorded. Because offer is Compose state, setting it from a click redraws the
 * shell.
 */
package store.tastyplay.rentaldesk

import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import lava.Lava

/** PRO (the PDF sheet and the CSV summary): 399 ₽ once, paid through Lava, access checked in the app. */
object ProUi {
    const val PRODUCT = "rental-desk-pro"
    const val PRICE = 399

    /** The feature whose purchase is offered, or null. */
    var offer by mutableStateOf<String?>(null)
        private set

    /** Runs [action] only when PRO is paid; otherwise offers the purchase for [feature]. */
    fun guard(activity: ComponentActivity, feature: String, action: () -> Unit) {
        // Asks Lava on every call, so a purchase counts from the next tap without a restart.
        if (Lava.isPaid(activity, PRODUCT)) action() else offer = feature
    }

    fun dismiss() {
        offer = null
    }
}

/** The app content it is handed, and the PRO purchase offer when one is asked for. */
@Composable
fun ProShell(content: @Composable () -> Unit) {
    content()
    // Nothing more is drawn while no offer is pending.
    val feature = ProUi.offer ?: return
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = ProUi::dismiss,
        title = { Text("PRO за ${ProUi.PRICE} ₽ разово") },
        text = { Text("«$feature» входит в PRO вместе с листом выдачи PDF и сводкой CSV. Оплата открывается отдельно через Lava; доступ проверяется в приложении.") },
        confirmButton = {
            TextButton({
                // The dialog closes before payment opens, so it is gone whether or not opening
                // succeeds.
                ProUi.dismiss()
                if (!Lava.openPayment(context, ProUi.PRODUCT, ProUi.PRICE)) deskToast(context, "Не удалось открыть оплату Lava. PRO не подключён.")
            }) { Text("Оплатить через Lava") }
        },
        dismissButton = { TextButton(ProUi::dismiss) { Text("Отмена") } },
    )
}
