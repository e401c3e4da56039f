// Stand-in for the Kotlin Android Extensions' synthetic views of layout fragment_nav (the plugin is
// gone from Kotlin 2): the properties the fragment uses, one findViewById each.
package kotlinx.android.synthetic.main.fragment_nav

import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import ru.raltenor.cardscore.R

/**
 * Throws without a view; the plugin gives null.
 */
val Fragment.bottomNav: BottomNavigationView get() = view!!.findViewById(R.id.bottomNav)
