/*
 * Holds fixed Compose lambdas that each draw one Text in a RowScope, so they can fill a row-shaped
 * content slot such as a button's.
 */
package store.tastyplay.rentaldesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDeskKit {
    val saveLabel: @Composable RowScope.() -> Unit = { Text("Сохранить") }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
