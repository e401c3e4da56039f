// Stand-in for the Kotlin Android Extensions' synthetic views of layout fragment_change_cred (the plugin is
// gone from Kotlin 2): the properties the fragment uses, one findViewById each.
package kotlinx.android.synthetic.main.fragment_change_cred

import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.view.View
import android.widget.EditText
import ru.raltenor.cardscore.R

/**
 * Throws while the fragment has no view; the plugin's property gives null then, and caches views.
 */
val Fragment.newLogin: EditText get() = view!!.findViewById(R.id.newLogin)
val Fragment.newPass: EditText get() = view!!.findViewById(R.id.newPass)
val Fragment.newPassAgain: EditText get() = view!!.findViewById(R.id.newPassAgain)
val Fragment.newLoginLayout: TextInputLayout get() = view!!.findViewById(R.id.newLoginLayout)
val Fragment.newPassLayout: TextInputLayout get() = view!!.findViewById(R.id.newPassLayout)
val Fragment.newPassAgainLayout: TextInputLayout get() = view!!.findViewById(R.id.newPassAgainLayout)
val Fragment.btLogin: View get() = view!!.findViewById(R.id.btLogin)
val Fragment.btExit: View get() = view!!.findViewById(R.id.btExit)
