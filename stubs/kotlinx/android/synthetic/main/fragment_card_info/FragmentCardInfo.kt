// Stand-in for the Kotlin Android Extensions' synthetic views of layout fragment_card_info (the plugin is
// gone from Kotlin 2): the properties the fragment uses, one findViewById each.
package kotlinx.android.synthetic.main.fragment_card_info

import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.TextView
import ru.raltenor.cardscore.R

/**
 * The plugin looked each view up once and cached it per fragment; these properties search again on
 * every access.
 */
val Fragment.swipeRefresh: SwipeRefreshLayout get() = view!!.findViewById(R.id.swipeRefresh)
val Fragment.tvEmpty: View get() = view!!.findViewById(R.id.tvEmpty)
val Fragment.cardContent: View get() = view!!.findViewById(R.id.cardContent)
val Fragment.cardNumber: TextView get() = view!!.findViewById(R.id.cardNumber)
val Fragment.validTill: TextView get() = view!!.findViewById(R.id.validTill)
val Fragment.asOfDate: TextView get() = view!!.findViewById(R.id.asOfDate)
val Fragment.sumPrihod: TextView get() = view!!.findViewById(R.id.sumPrihod)
val Fragment.sumRashod: TextView get() = view!!.findViewById(R.id.sumRashod)
val Fragment.sumDost: TextView get() = view!!.findViewById(R.id.sumDost)
