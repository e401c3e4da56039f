// Stand-in for the Kotlin Android Extensions' synthetic views of layout fragment_change_login (the plugin is
// gone from Kotlin 2): the properties the fragment uses, one findViewById each.
package kotlinx.android.synthetic.main.fragment_change_login

import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.view.View
import android.widget.EditText
import ru.raltenor.cardscore.R

/**
 * Throws while the fragment has no view; the plugin's property gives null.
 */
val Fragment.newLogin: EditText get() = view!!.findViewById(R.id.newLogin)
val Fragment.password: EditText get() = view!!.findViewById(R.id.password)
val Fragment.newLoginLayout: TextInputLayout get() = view!!.findViewById(R.id.newLoginLayout)
val Fragment.passwordLayout: TextInputLayout get() = view!!.findViewById(R.id.passwordLayout)
val Fragment.btDone: View get() = view!!.findViewById(R.id.btDone)
