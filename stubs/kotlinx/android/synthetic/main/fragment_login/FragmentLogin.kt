// Stand-in for the Kotlin Android Extensions' synthetic views of layout fragment_login (the plugin is
// gone from Kotlin 2): the properties the fragment uses, one findViewById each.
package kotlinx.android.synthetic.main.fragment_login

import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.view.View
import android.widget.Button
import android.widget.EditText
import ru.raltenor.cardscore.R

/**
 * Throws before the view exists or once destroyed, where the plugin's property gives null.
 */
val Fragment.etLogin: EditText get() = view!!.findViewById(R.id.etLogin)
val Fragment.etPassword: EditText get() = view!!.findViewById(R.id.etPassword)
val Fragment.tilLogin: TextInputLayout get() = view!!.findViewById(R.id.tilLogin)
val Fragment.tilPassword: TextInputLayout get() = view!!.findViewById(R.id.tilPassword)
val Fragment.btLogin: Button get() = view!!.findViewById(R.id.btLogin)
val Fragment.passLost: View get() = view!!.findViewById(R.id.passLost)
val Fragment.ivPhone: View get() = view!!.findViewById(R.id.ivPhone)
