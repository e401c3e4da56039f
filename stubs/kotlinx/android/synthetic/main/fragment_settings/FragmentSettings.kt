// Stand-in for the Kotlin Android Extensions' synthetic views of layout fragment_settings (the plugin is
// gone from Kotlin 2): the properties the fragment uses, one findViewById each.
package kotlinx.android.synthetic.main.fragment_settings

import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import ru.raltenor.cardscore.R

/**
 * Throws with no fragment view; the plugin's property gives null.
 */
val Fragment.login: TextView get() = view!!.findViewById(R.id.login)
val Fragment.toolBar: Toolbar get() = view!!.findViewById(R.id.toolBar)
val Fragment.changeLogin: View get() = view!!.findViewById(R.id.changeLogin)
val Fragment.changePassword: View get() = view!!.findViewById(R.id.changePassword)
