// Stand-in for the Kotlin Android Extensions' synthetic views of layout fragment_no_cards (the plugin is
// gone from Kotlin 2): the properties the fragment uses, one findViewById each.
package kotlinx.android.synthetic.main.fragment_no_cards

import android.support.v4.app.Fragment
import android.view.View
import ru.raltenor.cardscore.R

/**
 * Throws without a view, unlike the plugin's null.
 */
val Fragment.progress: View get() = view!!.findViewById(R.id.progress)
val Fragment.btRefresh: View get() = view!!.findViewById(R.id.btRefresh)
