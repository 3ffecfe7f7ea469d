// Stand-in for the Lava payment service, which can't be reached from here. No payment page opens and
// every access check answers unpaid; only a test's own call to setPaidForTest makes it answer paid.
package lava

import android.content.Context
import androidx.annotation.VisibleForTesting

/**
 * One flag answers isPaid for every product and context, and it keeps the value from a test's
 * setPaidForTest call for all later checks until that call is made again.
 */
object Lava {
    private var paid = false

    /** Whether the product has been paid for; the real service answers from its own records. */
    fun isPaid(context: Context, product: String): Boolean = paid

    /** Would open Lava's payment page for the product at its price in roubles; here none opens. */
    fun openPayment(context: Context, product: String, price: Int): Boolean = false

    @VisibleForTesting
    fun setPaidForTest(value: Boolean) {
        paid = value
    }
}
