/*
 * Holds fixed Compose lambdas for the main screen: two build the app's root content, and the rest
 * draw a single Text each. Those with a RowScope receiver fit row-shaped content slots; the two
 * without a receiver draw free-standing question text.
 */
package store.tastyplay.rentaldesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsMainActivity {
    /**
     * Calls rememberDeskExporter inside the composable, so RentalApp gets the exporter from the
     * current composition.
     */
    val rentalAppContent: @Composable () -> Unit = { RentalApp(rememberDeskExporter()) }
    /**
     * Reads rentalAppContent, so that property must stay declared above this one; object
     * properties initialize in order, and a later one would still be null here.
     */
    val proShellContent: @Composable () -> Unit = { ProShell(rentalAppContent) }
    val editLabel: @Composable RowScope.() -> Unit = { Text("Изменить") }
    val issueLabel: @Composable RowScope.() -> Unit = { Text("Выдать") }
    val backToRentalsLabel: @Composable RowScope.() -> Unit = { Text("← Все аренды") }
    val confirmReturnLabel: @Composable RowScope.() -> Unit = { Text("Да, возвращён") }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
    val depositReturnedQuestion: @Composable () -> Unit = { Text("Залог уже возвращён клиенту?") }
    val replaceFromCopyLabel: @Composable RowScope.() -> Unit = { Text("Заменить из копии") }
    val cancelReplaceLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
    val replaceBookQuestion: @Composable () -> Unit = { Text("Заменить текущую книгу?") }
}
