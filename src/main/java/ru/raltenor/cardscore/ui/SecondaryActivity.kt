/*
 * Generic host screen that shows one fragment chosen by its start intent. The companion's start
 * functions store the fragment's class name and optional BundleSerializable params in the intent.
 * onCreate rebuilds that fragment by reflection and places it in flContent, and it throws if the
 * fragment cannot be built. Errors from ErrorLiveData open a dialog, except an expired session,
 * which signs out and closes the screen. Both the up button and that error path leave through
 * closeWithAnimation, and each touch-down refreshes the session.
 */
package ru.raltenor.cardscore.ui

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.MenuItem
import android.view.MotionEvent
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.service.ErrorLiveData
import ru.raltenor.cardscore.viewmodel.SessionViewModel
import ru.raltenor.core.bundle.BundleSerializable
import ru.raltenor.core.util.log

class SecondaryActivity : AppCompatActivity() {
    private lateinit var sessionViewModel: SessionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        setContentView(R.layout.activity_secondary)
        sessionViewModel = ViewModelProviders.of(this).get(SessionViewModel::class.java)
        // On an expired session, this screen ends the session and closes with RESULT_CANCELED
        // instead of showing a dialog.
        ErrorLiveData.observeErrors(this, Observer {
            it!!.let {
                if (it.sessionExpired) {
                    sessionViewModel.signOut()
                    setResult(Activity.RESULT_CANCELED)
                    closeWithAnimation()
                } else {
                    AlertDialog.Builder(this).setMessage(it.resolveMessage(this)).setPositiveButton(R.string.ok, null).show()
                }
            }
        })
        setupToolbar()
        // On a recreated activity this builds a new fragment from the intent again and replaces
        // whatever the fragment manager restored.
        showFragment()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolBar))
        // The toolbar was set as the action bar on the line above, so supportActionBar is non-null
        // here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        // apply runs closeWithAnimation and still returns true, marking the up button as handled.
        android.R.id.home -> true.apply { closeWithAnimation() }
        else -> super.onOptionsItemSelected(item)
    }

    private fun closeWithAnimation() {
        // The exit pair mirrors the one used at entry in onCreate.
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right)
        finish()
    }

    private fun showFragment() {
        // A null result means the extra was missing or empty, or reflection failed; either case
        // ends in this exception.
        val fragment = getFragmentFromIntent()
                ?: throw RuntimeException("No fragment found. Check start intent. Or could not find method to create fragment. " +
                        "Maybe need to add @JvmStatic to newInstance() in Companion object?")
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.flContent, fragment)
            // The commit goes through even if the activity state has already been saved.
            commitAllowingStateLoss()
        }
    }

    // Instantiates the fragment class named in the start intent
    private fun getFragmentFromIntent() = intent?.let {
        // A missing or empty class-name extra returns null without trying reflection.
        if (!TextUtils.isEmpty(it.getStringExtra(extraFragmentKey))) try {
            val fragmentClassName = intent.getStringExtra(extraFragmentKey)
            val clazz = Class.forName(fragmentClassName)
            (clazz.newInstance() as Fragment).apply {
                // The Bundle built by buildIntent from params becomes the fragment's arguments;
                // without params the fragment gets no arguments.
                if (it.hasExtra(extraParamsKey)) {
                    arguments = it.getBundleExtra(extraParamsKey)
                }
            }
        } catch (e: Exception) {
            // Any failure, such as an unknown class, no public no-argument constructor or a
            // non-Fragment class, is logged and turned into null.
            e.log()
            null
        } else null
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // As in MainActivity, every touch-down refreshes the session before the event is dispatched.
        if (event?.action == MotionEvent.ACTION_DOWN) sessionViewModel.refreshSession()
        return super.dispatchTouchEvent(event)
    }

    companion object {
        private val extraParamsKey = "extra_params"
        private val extraFragmentKey = "extra_fragment"

        /**
         * With the default null params, no params extra is written and the fragment starts without
         * arguments.
         */
        fun startFragmentActivity(activity: Activity, fragmentClass: Class<out Fragment>, params: BundleSerializable? = null) =
                activity.startActivity(buildIntent(activity, fragmentClass, params))

        /**
         * The intent is built from the fragment's host activity but started through the fragment
         * itself.
         */
        fun startFragmentActivityFromFragment(fragment: Fragment, fragmentClass: Class<out Fragment>, params: BundleSerializable? = null) =
                fragment.startActivity(buildIntent(fragment.activity, fragmentClass, params))

        private fun buildIntent(activity: Activity, fragmentClass: Class<out Fragment>, params: BundleSerializable?) = Intent(activity, SecondaryActivity::class.java).apply {
            // Params are stored as the Bundle from toBundle, which getFragmentFromIntent hands to
            // the fragment unchanged.
            params?.let { putExtra(extraParamsKey, it.toBundle()) }
            // Class.forName reads this name back, so the binary name is stored.
            putExtra(extraFragmentKey, fragmentClass.name)
        }
    }
}
