// Stand-in for the Kotlin Android Extensions' synthetic views of layout fragment_transaction (the plugin is
// gone from Kotlin 2): the properties the fragment uses, one findViewById each.
package kotlinx.android.synthetic.main.fragment_transaction

import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import ru.raltenor.cardscore.R

/**
 * Throws with no fragment view and searches every access; the plugin gives null and caches.
 */
val Fragment.date: TextView get() = view!!.findViewById(R.id.date)
val Fragment.prihodLabel: TextView get() = view!!.findViewById(R.id.prihodLabel)
val Fragment.prihod: TextView get() = view!!.findViewById(R.id.prihod)
val Fragment.opisanie: TextView get() = view!!.findViewById(R.id.opisanie)
val Fragment.ostatok: TextView get() = view!!.findViewById(R.id.ostatok)
val Fragment.icon: ImageView get() = view!!.findViewById(R.id.icon)
val Fragment.llTransaction: ViewGroup get() = view!!.findViewById(R.id.llTransaction)
val Fragment.prihodParent: View get() = view!!.findViewById(R.id.prihodParent)
