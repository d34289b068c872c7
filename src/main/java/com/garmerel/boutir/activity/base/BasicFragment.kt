/*
 * Base fragment that holds its host activity between attach and detach, and routes toasts and
 * dialogs to it when the host is a BaseActivity or a BasicActivity. It saves App.me's account and
 * current subscription and the app language into the instance state, and writes them back when the
 * view is recreated, so that shared state survives recreation. Rx subscriptions passed to addTo go
 * to an AutoDisposable bound to the fragment lifecycle. A loading dialog is built lazily, reused,
 * and dismissed in onDestroy.
 */
package com.garmerel.boutir.activity.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SubscriptionRecord
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.AutoDisposable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle
import com.trello.rxlifecycle4.LifecycleProvider
import io.reactivex.rxjava3.disposables.Disposable

open class BasicFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach; while it is null the toast, dialog and keyboard
     * helpers below do nothing.
     */
    var mActivity: Activity? = null
        protected set
    protected var mContext: Context? = null
    /**
     * Assigned in onCreate; reading it earlier throws, since it is lateinit.
     */
    protected lateinit var provider: LifecycleProvider<Lifecycle.Event>
    private var loadingDialog: MaterialDialog? = null

    /**
     * Bundle keys shared by onSaveInstanceState and onViewCreated, so both must use the same
     * names.
     */
    private val STATEACCOUNT = "STATE_ACCOUNT"
    private val STATEPLAN = "STATE_PLAN"
    private val STATELANAGE = "STATE_LANAGE"

    /**
     * Built and bound to the fragment's Lifecycle only when something first reads it, such as
     * addTo.
     */
    val autoDisposable: AutoDisposable by lazy {
        AutoDisposable().apply {
            bind(lifecycle)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host context is not an Activity.
        this.mActivity = context as Activity
        this.mContext = context

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.provider = AndroidLifecycle.createLifecycleProvider(this)
        Common.i("${this.javaClass.simpleName} onCreate")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setHasOptionsMenu(true)

        // restore data
        if (savedInstanceState != null) {
            // Restoring overwrites App.me outright: a missing key or a value of another type
            // leaves account or subscription null, while the language changes only when a saved
            // string exists.
            App.me.account = savedInstanceState.getSerializable(STATEACCOUNT) as? Account
            App.me.currentSubscription = savedInstanceState.getSerializable(STATEPLAN) as? SubscriptionRecord
            savedInstanceState.getString(STATELANAGE)?.let {
                LanguageUtil.appLanguageType = AppLanguageType.enumOf(it)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // save data
        outState.putSerializable(STATEACCOUNT, App.me.account)
        outState.putSerializable(STATEPLAN, App.me.currentSubscription)
        outState.putString(STATELANAGE, LanguageUtil.appLanguageType.identifier)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the theme's primary color to the status bar on every resume.
        AppUtils.shared.setStatusBarColor(
            requireActivity(),
            ColorUtils.shared.getThemePrimaryColorIds()
        )
    }

    override fun onDestroy() {
        // Closes the dialog, which was built on the host activity, so it is not left showing after
        // the fragment is gone.
        this.hideLoading()

        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        Common.i("${this.javaClass.simpleName} onDetach")
        // Dropping both references lets the host be freed after detach; the helpers stay no-ops
        // until the next attach.
        this.mActivity = null
        this.mContext = null

    }

    fun addTo(disposable: Disposable) {
        autoDisposable.add(disposable)
    }

    fun showLoading() {
        // The dialog is built once and reused; with no host and no dialog yet, nothing is shown.
        if (loadingDialog == null) {
            if (this.mActivity == null) return
            val activity = this.mActivity as Context
            // Indeterminate and not cancelable, so back presses and outside taps can't close it;
            // only hideLoading or onDestroy dismiss it.
            loadingDialog = MaterialDialog.Builder(activity)
                .content(R.string.TXT_APP_Loading)
                .progress(true, 0)
                .widgetColor(ColorUtils.shared.queryThemePrimaryColor(activity))
                .cancelable(false)
                .progressIndeterminateStyle(false)
                .build()
        }
        loadingDialog?.show()
    }

    fun hideLoading() {
        // Only dismisses; the dialog object is kept so the next showLoading shows it again.
        if (loadingDialog != null) {
            loadingDialog?.dismiss()
        }
    }

    fun showToast(textId: Int) {
        // BaseActivity is checked first, so a host that matches both types uses its method; any
        // other host does nothing.
        when (mActivity) {
            is BaseActivity -> (mActivity as BaseActivity).showToast(textId)
            is BasicActivity -> (mActivity as BasicActivity).showToast(textId)
        }
    }

    fun showToast(text: String) {
        when (mActivity) {
            is BaseActivity -> (mActivity as BaseActivity).showToast(text)
            is BasicActivity -> (mActivity as BasicActivity).showToast(text)
        }
    }

    fun showNetworkErrorDialog() {
        when (mActivity) {
            is BaseActivity -> (mActivity as BaseActivity).showNetworkErrorDialog()
            is BasicActivity -> (mActivity as BasicActivity).showNetworkErrorDialog()
        }
    }

    fun showMessageDialog(resId: Int) {
        when (mActivity) {
            is BaseActivity -> (mActivity as BaseActivity).showMessageDialog(resId)
            is BasicActivity -> (mActivity as BasicActivity).showMessageDialog(resId)
        }
    }

    fun showMessageDialog(message: String) {
        when (mActivity) {
            is BaseActivity -> (mActivity as BaseActivity).showMessageDialog(message)
            is BasicActivity -> (mActivity as BasicActivity).showMessageDialog(message)
        }
    }

    fun showMessageDialog(
        @StringRes positiveText: Int, @StringRes negativeText: Int,
        @StringRes content: Int, @StringRes title: Int,
        completion: (Boolean) -> Unit
    ) {
        // BaseActivity takes a click listener rather than a Boolean callback, so this adapter only
        // ever calls completion(true), while BasicActivity gets completion itself.
        when (mActivity) {
            is BaseActivity -> (mActivity as BaseActivity).showMessageDialog(
                positiveText,
                negativeText,
                content,
                title,
                object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        completion(true)
                    }
                })
            is BasicActivity -> (mActivity as BasicActivity).showMessageDialog(
                positiveText, negativeText, content, title, completion
            )
        }
    }

    fun showMessageDialog(
        @StringRes positiveText: Int, @StringRes negativeText: Int,
        content: String, @StringRes title: Int,
        completion: (Boolean) -> Unit
    ) {
        // Same routing as the overload above, with the content passed as a string rather than a
        // resource id.
        when (mActivity) {
            is BaseActivity -> (mActivity as BaseActivity).showMessageDialog(
                positiveText,
                negativeText,
                content,
                title,
                object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        completion(true)
                    }
                })
            is BasicActivity -> (mActivity as BasicActivity).showMessageDialog(
                positiveText, negativeText, content, title, completion
            )
        }
    }

    fun hideKB() {
        // The keyboard is hidden through the focused view's window token, so with no focused view
        // it returns without hiding.
        if (this.mActivity == null || this.mActivity?.currentFocus == null) return
        val inputMethodManager =
            this.mActivity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
        inputMethodManager.hideSoftInputFromWindow(
            this.mActivity?.currentFocus?.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

}
