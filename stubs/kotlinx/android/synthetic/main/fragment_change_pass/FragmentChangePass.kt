// Stand-in for the Kotlin Android Extensions' synthetic views of layout fragment_change_pass (the plugin is
// gone from Kotlin 2): the properties the fragment uses, one findViewById each.
package kotlinx.android.synthetic.main.fragment_change_pass

import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.view.View
import android.widget.EditText
import ru.raltenor.cardscore.R

/**
 * Throws while the fragment has no view, where the plugin's property gives null instead.
 */
val Fragment.oldPass: EditText get() = view!!.findViewById(R.id.oldPass)
val Fragment.newPass: EditText get() = view!!.findViewById(R.id.newPass)
val Fragment.newPassAgain: EditText get() = view!!.findViewById(R.id.newPassAgain)
val Fragment.oldPassLayout: TextInputLayout get() = view!!.findViewById(R.id.oldPassLayout)
val Fragment.newPassLayout: TextInputLayout get() = view!!.findViewById(R.id.newPassLayout)
val Fragment.newPassAgainLayout: TextInputLayout get() = view!!.findViewById(R.id.newPassAgainLayout)
val Fragment.btDone: View get() = view!!.findViewById(R.id.btDone)
