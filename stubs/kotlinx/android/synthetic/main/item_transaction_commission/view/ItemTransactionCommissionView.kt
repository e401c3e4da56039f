// Stand-in for the Kotlin Android Extensions' synthetic views of layout item_transaction_commission
// on an inflated view (the plugin is gone from Kotlin 2): the properties used, one findViewById each.
package kotlinx.android.synthetic.main.item_transaction_commission.view

import android.view.View
import android.widget.TextView
import ru.raltenor.cardscore.R

val View.opisanie: TextView get() = findViewById(R.id.opisanie)
val View.amount: TextView get() = findViewById(R.id.amount)
