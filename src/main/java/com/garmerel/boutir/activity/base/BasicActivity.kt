/*
 * Serves as the abstract base for the app's screens. onCreate builds the content view from
 * setLayout(), registers the activity with FinishActivityManager, restores the global account and
 * subscription from saved state, and only then calls the subclass's onBindView. It also provides
 * shared helpers: keyboard control, disposables tied to the lifecycle, one reused loading dialog,
 * and a family of MaterialDialog builders that stay silent unless this activity is the current
 * one. The product share flow runs from showShareDialog. For a product with FABs it goes through
 * the picker activity and its result launchers, with sharingItem carrying the product across that
 * round trip.
 */
package com.garmerel.boutir.activity.base

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.Res
import com.garmerel.boutir.activity.base.Dialog.ShareWhatsAppDialog
import com.garmerel.boutir.activity.product.ProductFABListNewActivity
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.GoogleAnalyticsHelper
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.manager.LogManager
import com.garmerel.boutir.model.SubscriptionRecord
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.AutoDisposable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.utils.showMessageDialog
import com.garmerel.boutir.widget.NToolbar
import com.tbruyelle.rxpermissions3.RxPermissions
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle
import com.trello.rxlifecycle4.LifecycleProvider
import io.reactivex.rxjava3.disposables.Disposable
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Subclasses must implement setLayout() and onBindView(). onBindView runs last in onCreate, after
 * the layout, lifecycle provider and rxPermissions exist, so a subclass can use all of them there.
 */
abstract class BasicActivity : AppCompatActivity() {

    /**
     * These keys are shared by onSaveInstanceState and onCreate. Both sides must use the same
     * strings, or the restore step finds nothing.
     */
    private val STATEACCOUNT = "STATE_ACCOUNT"
    private val STATEPLAN = "STATE_PLAN"
    /**
     * Assigned in onCreate right after the content view is set. Reading it before that throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var provider: LifecycleProvider<Lifecycle.Event>

    /**
     * Read on every onResume. Setting it in onBindView, or anywhere before the first resume, is
     * enough to get the back arrow on the toolbar.
     */
    protected var needBackButton = false
    /**
     * Holds the wrapper built on the first getResources() call. Every later call returns this same
     * instance.
     */
    private var res: Res? = null
    /**
     * Created in onCreate just before onBindView, so subclasses can request permissions from
     * onBindView onward.
     */
    lateinit var rxPermissions: RxPermissions

    /**
     * Writes the globals held in App.me, not per-screen data, so every recreated activity can put
     * them back after process death. Both values must be Serializable. A null value is stored as
     * null and skipped on restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(STATEACCOUNT, App.me.account)
        outState.putSerializable(STATEPLAN, App.me.currentSubscription)
        super.onSaveInstanceState(outState)
    }

    /**
     * Called exactly once per onCreate with the same bundle onCreate received. The bundle is null
     * on a fresh start.
     */
    @Throws(IOException::class)
    abstract fun onBindView(savedInstanceState: Bundle?)

    /**
     * Runs the activity's back handling first, then returns the default up-navigation result.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Does nothing when the layout has no view with R.id.toolbar. It is called from onResume after
     * setSupportActionBar, so supportActionBar here refers to that toolbar.
     */
    private fun newToolbarSetupBack() {
        findViewById<Toolbar>(R.id.toolbar)?.let { toolBar ->
            toolBar.setNavigationIcon(R.drawable.as_btn_hdr_back)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * Wraps the framework Resources in Res once, lazily. The framework may call this early in the
     * lifecycle, so it is built on demand rather than in onCreate.
     */
    override fun getResources(): Resources {
        if (res == null) {
            res = Res(this, super.getResources())
        }
        return res!!
    }

    /**
     * Uses the window token of whichever view has focus. When nothing is focused there is no
     * token, so the call is skipped. onPause calls this.
     */
    fun hideKB() {
        if (currentFocus != null) {
            val inputManager = getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            inputManager.hideSoftInputFromWindow(
                currentFocus!!.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
    }

    /**
     * Asks the input method service to open the keyboard for the given field. The field normally
     * needs to be attached and focused for the keyboard to appear.
     */
    fun showKB(inputView: EditText) {
        val manager = getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        manager.showSoftInput(inputView, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Created on the first addTo call and bound to this activity's lifecycle at that moment. Every
     * disposable registered through either addTo form lands in this one container.
     */
    private val autoDisposable: AutoDisposable by lazy {
        AutoDisposable().apply {
            bind(lifecycle)
        }
    }

    /**
     * Extension form, so subclasses can write someDisposable.addTo() inside the activity.
     */
    fun Disposable.addTo() {
        autoDisposable.add(this)
    }

    /**
     * Both this function and the extension above compile to a JVM method addTo(Disposable). The
     * different JvmName avoids that signature clash.
     */
    @JvmName("addToLifecycle")
    fun addTo(disposable: Disposable) {
        autoDisposable.add(disposable)
    }

    /**
     * A call with no arguments resolves here, because Kotlin prefers the overload that needs no
     * default values over the Int? and String? ones.
     */
    fun showLoading() = showLoading(getString(R.string.TXT_APP_Loading))

    /**
     * One dialog instance is shared by every showLoading call. It is built lazily, dismissed by
     * hideLoading, and dismissed again in onDestroy.
     */
    private var loadingDialog: MaterialDialog? = null

    /**
     * A null id falls back to the standard loading text. Otherwise the resource is resolved, and
     * either way the String overload does the work. For example, showLoading(R.string.X) ends up
     * calling showLoading(getString(R.string.X)).
     */
    fun showLoading(content: Int? = null) {
        if (content == null)
            showLoading(getString(R.string.TXT_APP_Loading))
        else
            showLoading(getString(content))
    }

    /**
     * Builds the indeterminate progress dialog once: theme-coloured and not cancelable by the
     * user. Later calls reuse it. Non-null content replaces the text, while null keeps whatever
     * text was set last. For example, showLoading("Saving") followed by a null-content call shows
     * "Saving" again.
     */
    fun showLoading(content: String? = null) {
        if (loadingDialog == null) {
            loadingDialog = MaterialDialog.Builder(this@BasicActivity).apply {
                content(R.string.TXT_APP_Loading)
                progress(true, 0)
                widgetColor(ColorUtils.shared.queryThemePrimaryColor(this@BasicActivity))
                cancelable(false)
                progressIndeterminateStyle(false)
            }.build()
        }

        content?.let {
            loadingDialog?.setContent(it)
        }
        loadingDialog?.show()
    }

    /**
     * Only dismisses, keeping the instance for the next showLoading. Does nothing if the dialog
     * was never built.
     */
    fun hideLoading() {
        loadingDialog?.dismiss()
    }

    /**
     * Resolves the string and goes through the single-text overload, so the current-activity check
     * applies.
     */
    fun showMessageDialog(resId: Int) {
        showMessageDialog(getString(resId))
    }

    /**
     * Unlike most overloads below, this one has no current-activity check. completion runs only
     * when OK is pressed, not when the dialog is dismissed some other way.
     */
    fun showMessageDialog(text: CharSequence, completion: () -> Unit) {
        MaterialDialog.Builder(this).apply {
            contentColor(ContextCompat.getColor(this@BasicActivity, R.color.COLOR_Text_Grey))
            positiveText(R.string.TXT_APP_Ok)
            onPositive { dialog, _ ->
                dialog.dismiss()
                completion()
            }
            content(text)
        }.show()
    }

    /**
     * Resolves both ids and delegates to the title-and-message overload. The button text defaults
     * to the Done string.
     */
    fun showMessageDialog(titleId: Int, messageId: Int, positiveText: Int = R.string.TXT_APP_Done) {
        showMessageDialog(getString(titleId), getString(messageId), positiveText)
    }

    /**
     * Has no current-activity check. The positive button only dismisses, and no callback is
     * offered.
     */
    fun showMessageDialog(title: CharSequence, message: CharSequence, positiveText: Int = R.string.TXT_APP_Done) {
        MaterialDialog.Builder(this).apply {
            contentColor(ContextCompat.getColor(this@BasicActivity, R.color.COLOR_Text_Grey))
            title(title)
            content(message)
            positiveColor(ColorUtils.shared.queryThemePrimaryColor(this@BasicActivity))
            positiveText(positiveText)
            onPositive { dialog, action -> dialog.dismiss() }
        }.show()
    }

    /**
     * Delegates with isAutoFinish = false, so pressing OK only closes the dialog.
     */
    fun showMessageDialog(text: CharSequence) = showMessageDialog(text, false)

    /**
     * If FinishActivityManager reports another activity as current, the method returns without
     * showing anything. A message requested by a background screen, for example from a late
     * network callback, is dropped. With isAutoFinish set, pressing OK also finishes this
     * activity.
     */
    private fun showMessageDialog(text: CharSequence, isAutoFinish: Boolean) {
        if ( FinishActivityManager.shared.currentActivity() != this) return
        MaterialDialog.Builder(this@BasicActivity).apply {
            contentColor(ContextCompat.getColor(this@BasicActivity, R.color.COLOR_Text_Grey))
            positiveColor(ColorUtils.shared.queryThemePrimaryColor(this@BasicActivity))
            positiveText(R.string.TXT_APP_Ok)
            onPositive { dialog, action ->
                dialog.dismiss()
                if (isAutoFinish) {
                    finish()
                }
            }
            content(text)
        }.show()
    }

    /**
     * Shows a single-button dialog with no content text. touchCancel sets whether the dialog can
     * be cancelled. completion runs only on the positive button.
     */
    fun showMessageDialog(
        positiveText: Int,
        touchCancel: Boolean = true,
        completion: (() -> Unit)? = null
    ) {
        if ( FinishActivityManager.shared.currentActivity() != this) return
        MaterialDialog.Builder(this).apply {
            contentColor(ContextCompat.getColor(this@BasicActivity, R.color.COLOR_Text_Grey))
            positiveText(positiveText)
            positiveColor(ColorUtils.shared.queryThemePrimaryColor(this@BasicActivity))
            onPositive { dialog, action ->
                dialog.dismiss()
                completion?.invoke()
            }
            cancelable(touchCancel)
        }.show()
    }

    /**
     * The positive callback receives a null View, so listeners must not rely on the view argument.
     * The negative button only dismisses.
     */
    fun showMessageDialog(
        positiveText: Int,
        negativeText: Int,
        content: Int,
        positiveCallback: View.OnClickListener?
    ) {
        if ( FinishActivityManager.shared.currentActivity() != this) return
        MaterialDialog.Builder(this).apply {
            contentColor(ContextCompat.getColor(this@BasicActivity, R.color.COLOR_Text_Grey))
            positiveText(positiveText)
            positiveColor(ColorUtils.shared.queryThemePrimaryColor(this@BasicActivity))
            negativeColor(ColorUtils.shared.getColor(this@BasicActivity, R.color.COLOR_Disable_Grey))
            onPositive { dialog, action ->
                dialog.dismiss()
                positiveCallback?.onClick(null)
            }
            negativeText(negativeText)
            onNegative { dialog, action -> dialog.dismiss() }
            content(content)
        }.show()
    }

    /**
     * completion receives true from the positive button and false from the negative one. If the
     * dialog is cancelled without a button press, completion is never called.
     */
    fun showMessageDialog(
        positiveText: Int,
        negativeText: Int,
        content: String,
        completion: ((Boolean) -> Unit)? = null
    ) {
        if ( FinishActivityManager.shared.currentActivity() != this) return
        MaterialDialog.Builder(this).apply {
            contentColor(ContextCompat.getColor(this@BasicActivity, R.color.COLOR_Text_Grey))
            positiveText(positiveText)
            positiveColor(ColorUtils.shared.queryThemePrimaryColor(this@BasicActivity))
            negativeColor(ColorUtils.shared.getColor(this@BasicActivity, R.color.COLOR_Disable_Grey))
            onPositive { dialog, action ->
                dialog.dismiss()
                completion?.invoke(true)
            }
            negativeText(negativeText)
            onNegative { dialog, action ->
                dialog.dismiss()
                completion?.invoke(false)
            }
            content(content)
        }.show()
    }

    /**
     * Only a positive button is configured, so completion can only ever receive true.
     */
    fun showMessageDialog(
        positiveText: Int,
        content: Int,
        completion: ((Boolean) -> Unit)
    ) {
        if ( FinishActivityManager.shared.currentActivity() != this) return
        MaterialDialog.Builder(this).apply {
            contentColor(ContextCompat.getColor(this@BasicActivity, R.color.COLOR_Text_Grey))
            positiveText(positiveText)
            positiveColor(ColorUtils.shared.queryThemePrimaryColor(this@BasicActivity))
            negativeColor(ColorUtils.shared.getColor(this@BasicActivity, R.color.COLOR_Disable_Grey))
            onPositive { dialog, action ->
                dialog.dismiss()
                completion(true)
            }
            content(content)
        }.show()
    }

    /**
     * Repeats the current-activity check before forwarding all of its arguments plus a false flag.
     */
    fun showMessageDialog(
        positiveText: Int,
        negativeText: Int,
        content: Int,
        completion: ((Boolean) -> Unit)
    ) {
        if ( FinishActivityManager.shared.currentActivity() != this) return
        showMessageDialog(positiveText, negativeText, content, false, completion)
    }

    /**
     * Same behaviour as the untitled OnClickListener variant, with a title from a resource and
     * content from a resource id.
     */
    fun showMessageDialog(
        positiveText: Int,
        negativeText: Int,
        content: Int,
        title: Int,
        positiveCallback: View.OnClickListener?
    ) {
        if ( FinishActivityManager.shared.currentActivity() != this) return
        MaterialDialog.Builder(this).apply {
            title(title)
            contentColor(ContextCompat.getColor(this@BasicActivity, R.color.COLOR_Text_Grey))
            positiveText(positiveText)
            positiveColor(ColorUtils.shared.queryThemePrimaryColor(this@BasicActivity))
            negativeColor(ColorUtils.shared.getColor(this@BasicActivity, R.color.COLOR_Disable_Grey))
            onPositive { dialog, action ->
                dialog.dismiss()
                positiveCallback?.onClick(null)
            }
            negativeText(negativeText)
            onNegative { dialog, action -> dialog.dismiss() }
            content(content)
        }.show()
    }

    /**
     * Same as the variant above, but the content is a ready-made String instead of a resource id.
     */
    fun showMessageDialog(
        positiveText: Int,
        negativeText: Int,
        content: String,
        title: Int,
        positiveCallback: View.OnClickListener?
    ) {
        if ( FinishActivityManager.shared.currentActivity() != this) return
        MaterialDialog.Builder(this).apply {
            title(title)
            contentColor(ContextCompat.getColor(this@BasicActivity, R.color.COLOR_Text_Grey))
            positiveText(positiveText)
            positiveColor(ColorUtils.shared.queryThemePrimaryColor(this@BasicActivity))
            negativeColor(ColorUtils.shared.getColor(this@BasicActivity, R.color.COLOR_Disable_Grey))
            onPositive { dialog, action ->
                dialog.dismiss()
                positiveCallback?.onClick(null)
            }
            negativeText(negativeText)
            onNegative { dialog, action -> dialog.dismiss() }
            content(content)
        }.show()
    }


    /**
     * Titled dialog whose completion reports true for the positive button and false for the
     * negative one. A null completion just dismisses.
     */
    fun showMessageDialog(
        positiveText: Int,
        negativeText: Int,
        content: Int,
        title: Int,
        completion: ((Boolean) -> Unit)? = null
    ) {
        if ( FinishActivityManager.shared.currentActivity() != this) return
        MaterialDialog.Builder(this).apply {
            title(title)
            contentColor(ContextCompat.getColor(this@BasicActivity, R.color.COLOR_Text_Grey))
            positiveText(positiveText)
            positiveColor(ColorUtils.shared.queryThemePrimaryColor(this@BasicActivity))
            negativeColor(
                ColorUtils.shared.getColor(
                    this@BasicActivity,
                    R.color.COLOR_Disable_Grey
                )
            )
            onPositive { dialog, action ->
                dialog.dismiss()
                completion?.invoke(true)
            }
            negativeText(negativeText)
            onNegative { dialog, action ->
                dialog.dismiss()
                completion?.invoke(false)
            }
            content(content)
        }.show()
    }

    /**
     * String-content twin of the titled completion variant above. It uses the same true/false
     * reporting.
     */
    fun showMessageDialog(
        positiveText: Int,
        negativeText: Int,
        content: String,
        title: Int,
        completion: ((Boolean) -> Unit)? = null
    ) {
        if ( FinishActivityManager.shared.currentActivity() != this) return
        MaterialDialog.Builder(this).apply {
            title(title)
            contentColor(ContextCompat.getColor(this@BasicActivity, R.color.COLOR_Text_Grey))
            positiveText(positiveText)
            positiveColor(ColorUtils.shared.queryThemePrimaryColor(this@BasicActivity))
            negativeColor(
                ColorUtils.shared.getColor(
                    this@BasicActivity,
                    R.color.COLOR_Disable_Grey
                )
            )
            onPositive { dialog, action ->
                dialog.dismiss()
                completion?.invoke(true)
            }
            negativeText(negativeText)
            onNegative { dialog, action ->
                dialog.dismiss()
                completion?.invoke(false)
            }
            content(content)
        }.show()
    }

    /**
     * The title is set only when text is non-empty, so passing "" gives a dialog without a title.
     * touchCancel controls cancelling in general, while canceledOnTouchOutside, which defaults to
     * false, separately controls outside taps. finishActivity applies only to the negative path,
     * and finish() runs after completion(false).
     */
    fun showConfirmDialog(
        text: String,
        message: String,
        positiveText: Int = R.string.TXT_APP_Yes,
        negativeText: Int = R.string.TXT_APP_No,
        finishActivity: Boolean = false,
        touchCancel: Boolean = true,
        canceledOnTouchOutside: Boolean = false,
        isReversal: Boolean = false,
        completion: (Boolean) -> Unit
    ) {
        if ( FinishActivityManager.shared.currentActivity() != this) return
        MaterialDialog.Builder(this).apply {
            if (text.isNotEmpty()) {
                title(text)
            }
            positiveText(positiveText)
            negativeText(negativeText)
            // isReversal swaps the colours, so the negative button is the highlighted one.
            val highlight = ContextCompat.getColor(this@BasicActivity, R.color.COLOR_Theme_Green)
            val grey = ContextCompat.getColor(this@BasicActivity, R.color.COLOR_Disable_Grey)
            positiveColor(if (isReversal) grey else highlight)
            negativeColor(if (isReversal) highlight else grey)
            onPositive { dialog, which ->
                dialog.dismiss()
                completion(true)
            }
            onNegative { dialog, which ->
                dialog.dismiss()
                completion(false)
                if (finishActivity) {
                    finish()
                }
            }
            cancelable(touchCancel)
            canceledOnTouchOutside(canceledOnTouchOutside)
            content(message)
        }.show()
    }

    /**
     * Resolves the resource and shows a short toast. The current-activity check does not apply to
     * toasts.
     */
    fun showToast(textId: Int) {
        showToast(getString(textId))
    }

    fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Uses the gated single-text path, so the error is dropped if another activity is on top.
     */
    fun showNetworkErrorDialog() {
        showMessageDialog(getString(R.string.TXT_APP_Error_Network))
    }

    /**
     * Has no current-activity check. Only the positive button runs okBtnCallback. The negative
     * button just closes the dialog.
     */
    fun showLockerHintDialog(text: String, okBtnCallback: () -> Unit) {
        MaterialDialog.Builder(this@BasicActivity).apply {
            positiveText(R.string.TXT_I_Agree)
            negativeText(R.string.TXT_APP_No)
            positiveColor(ContextCompat.getColor(this@BasicActivity, R.color.COLOR_Theme_Green))
            negativeColor(
                ContextCompat.getColor(
                    this@BasicActivity,
                    R.color.COLOR_Disable_Grey
                )
            )
            onPositive { dialog, which ->
                dialog.dismiss()
                okBtnCallback()
            }
            onNegative { dialog, which ->
                dialog.dismiss()
            }
            content(text)
        }.show()
    }

    /**
     * Remembers which product is being shared while the FAB picker is open, and the result
     * launchers read it back. Each share overwrites it. It is not saved in the instance state, so
     * after the activity is recreated it is null and a returning result is ignored.
     */
    private var sharingItem: ProductModel? = null

    /**
     * Item positions map to actions in the order the list is built. Index 0 shares text, index 1
     * goes to WhatsApp, and index 2 copies itemUrl to the clipboard and shows a toast. For indexes
     * 0 and 1, a product with FABs first goes through the picker in select mode, and one without
     * FABs is shared directly with itemShareText.
     */
    fun showShareDialog(item: ProductModel) {
        MaterialDialog.Builder(this).apply {
            title(item.itemTitle)
            canceledOnTouchOutside(false)
            items(
                getString(R.string.TXT_ITEM_Item_share_link),
                getString(R.string.TXT_ITEM_Item_share_product_to_whatsapp),
                getString(R.string.TXT_ITEM_Item_open_link)
            )
            positiveColor(ColorUtils.shared.queryThemePrimaryColor(this@BasicActivity))
            positiveText(R.string.TXT_APP_Cancel)
            onPositive { dialog, action -> dialog.dismiss() }
            itemsCallback { dialog, view, which, text ->
                if (which == 0) {
                    if (item.getFabs().size > 0) {
                        sharingItem = item
                        val intent = Intent(this@BasicActivity, ProductFABListNewActivity::class.java)
                        intent.putExtra(ProductFABListNewActivity.EXTRA_PRODUCT_ID, item.itemId)
                        intent.putStringArrayListExtra(ProductFABListNewActivity.EXTRA_PRODUCT_FAB_LIST,
                            item.getFabs()
                        )
                        intent.putExtra(ProductFABListNewActivity.EXTRA_IS_SELECT_FAB, true)
                        // The chosen FAB comes back in shareTextDialogForFABResult, which then
                        // calls showShareProductTextDialog in FAB mode.
                        shareTextDialogForFABResult.launch(intent)
                    } else {
                        try {
                            showShareProductTextDialog(item, item.itemShareText)
                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                        }
                    }
                } else if (which == 2) {
                    AppUtils.shared.copyText(this@BasicActivity, item.itemUrl)
                    showToast(R.string.TXT_APP_Copied)
                } else if (which == 1) {
                    if (item.getFabs().isNotEmpty()) {
                        sharingItem = item
                        val intent = Intent(this@BasicActivity, ProductFABListNewActivity::class.java)
                        intent.putExtra(ProductFABListNewActivity.EXTRA_PRODUCT_ID, item.itemId)
                        intent.putStringArrayListExtra(ProductFABListNewActivity.EXTRA_PRODUCT_FAB_LIST,
                            item.getFabs()
                        )
                        intent.putExtra(ProductFABListNewActivity.EXTRA_IS_SELECT_FAB, true)
                        // The chosen FAB comes back in shareWhatsAppForFABResult, which builds the
                        // WhatsApp message in FAB mode.
                        shareWhatsAppForFABResult.launch(intent)
                    } else {
                        showShareToWhatsappDialog(item, item.itemShareText)
                    }
                }
            }
        }.build().apply {
            // titleView exists only on a built dialog, which is why build() is called before
            // show(). Long product titles are cut to two lines ending in an ellipsis.
            titleView.maxLines = 2
            titleView.ellipsize = TextUtils.TruncateAt.END
        }.show()
    }

    /**
     * The shareFAB argument holds either a chosen FAB or the product's share text. It is copied to
     * the clipboard first, with null copied as "". The message comes from the account's template
     * via inject. FAB mode fills only fab and item_url, while normal mode fills currency, price,
     * title, description and URL. A missing account or template gives an empty message.
     * App.me.account must be non-null, because the analytics map below dereferences it with !!.
     */
    @Throws(UnsupportedEncodingException::class)
    private fun showShareProductTextDialog(
        item: ProductModel,
        shareFAB: String?,
        isShareFAB: Boolean = false
    ) {
        AppUtils.shared.copyText(this@BasicActivity, shareFAB ?: "")
        var shareMessage = ""
        if (isShareFAB) { //FAB
            shareMessage = App.me.account?.shareProductFABText?.inject(
                mapOf(
                    "fab" to (shareFAB ?: ""),
                    "item_url" to item.itemUrl
                )
            ) ?: ""
        } else {
            shareMessage = App.me.account?.shareProductText?.inject(
                mapOf(
                    "currency" to item.itemCurrency,
                    "price" to item.getItemSharePrice(),
                    "item_title" to item.itemTitle,
                    "item_description" to (shareFAB ?: ""),
                    "item_url" to item.itemUrl
                )
            ) ?: ""
        }

        // Plain-text send intent with the raw FAB or description as subject and the filled
        // template as body. The system chooser is titled with the product title.
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareFAB)
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
        startActivity(Intent.createChooser(shareIntent, item.itemTitle))
        // Enterprise users get two events per group. For group "A" and item "Shoe", the events are
        // "ShareSingleProductLink_A_Shoe_" and "ShareSingleProductLink_A". Other users get the
        // single generic event.
        if (App.me.isEnterpriseUser()) {
            App.me.account?.let { account ->
                account.groups?.let { groups ->
                    for (group in groups) {
                        setTrackEvent("ShareSingleProductLink_" + group + "_" + item.itemTitle + "_", "Item")
                        setTrackEvent("ShareSingleProductLink_" + group, "Item")
                    }
                }
            }
        } else {
            setTrackEvent("ShareSingleProductLink", "Item")
        }
        val paramsHomeShare = HashMap<String, Any?>()
        paramsHomeShare["userid"] = App.me.account!!.storeUsername
        paramsHomeShare["itemid"] = item.itemId
        paramsHomeShare["url"] = item.itemUrl
        setTrackEvent("HomeItem_share_link", "Item", paramsHomeShare)
    }

    /**
     * Registered as a field initializer, so registration happens during construction and before
     * the activity reaches STARTED, which the Activity Result API requires. It acts only on
     * RESULT_OK with a stored sharingItem and a non-null selected-FAB extra. Any other result is
     * ignored without notice.
     */
    private val shareWhatsAppForFABResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                sharingItem?.let { shareItem ->
                    result.data?.let { data ->
                        data.getStringExtra(ProductFABListNewActivity.EXTRA_SELECTED_PRODUCT_FAB)
                            ?.let { fab ->
                                try {
                                    showShareToWhatsappDialog(shareItem, fab, true)
                                } catch (e: UnsupportedEncodingException) {
                                    e.printStackTrace()
                                }
                            }
                    }
                }
            }
        }

    /**
     * Same result handling as the WhatsApp launcher, but it routes the chosen FAB to the
     * plain-text share chooser.
     */
    private val shareTextDialogForFABResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                sharingItem?.let { shareItem ->
                    result.data?.let { data ->
                        data.getStringExtra(ProductFABListNewActivity.EXTRA_SELECTED_PRODUCT_FAB)
                            ?.let { fab ->
                                try {
                                    showShareProductTextDialog(shareItem, fab, true)
                                } catch (e: UnsupportedEncodingException) {
                                    e.printStackTrace()
                                }
                            }
                    }
                }
            }
        }

    /**
     * Builds the message with the same template rules as the text share. The dialog shows
     * productInfo, which is the FAB or description followed by a newline and the URL. Its callback
     * supplies the phone number: analytics are logged per group for enterprise users, then a wa.me
     * link is opened with the message URL-encoded as UTF-8, so "Hi there" becomes "Hi+there".
     */
    private fun showShareToWhatsappDialog(
        item: ProductModel,
        shareFAB: String?,
        isShareFAB: Boolean = false
    ) {
        var message = ""
        if (isShareFAB) { //FAB
            message = App.me.account?.shareProductFABText?.inject(
                mapOf(
                    "fab" to (shareFAB ?: ""),
                    "item_url" to item.itemUrl
                )
            ) ?: ""
        } else {
            message = App.me.account?.shareProductText?.inject(
                mapOf(
                    "currency" to item.itemCurrency,
                    "price" to item.getItemSharePrice(),
                    "item_title" to item.itemTitle,
                    "item_description" to (shareFAB ?: ""),
                    "item_url" to item.itemUrl
                )
            ) ?: ""
        }

        val productInfo = shareFAB + "\n" + item.itemUrl
        val shareDialog = ShareWhatsAppDialog.createWhatsAppDialog(
            this,
            App.me.account?.getCountryCode(),
            productInfo
        ) { phoneNumber ->
            if (App.me.isEnterpriseUser()) {
                App.me.account?.let { account ->
                    account.groups?.let { groups ->
                        for (group in groups) {
                            App.me.trackingEventGA("Item",
                                "ShareProductLinkToWA_" + group + "_" + phoneNumber + "_" + item.itemTitle)
                            App.me.trackingEventGA("Item", "ShareProductLinkToWA_" + group)
                        }
                    }
                }
            } else {
                App.me.trackingEventGA("Item", "ShareProductLinkToWA")
            }
            // Any failure to build or open the link is caught and only printed, so the user sees
            // nothing happen.
            try {
                OpenUrlUtils.shared.openBrowser(
                    "https://wa.me/" + phoneNumber + "?text=" + URLEncoder.encode(
                        message,
                        "UTF-8"
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        shareDialog.show()
    }

    // Must return a layout resource id (Int) or a View
    abstract fun setLayout(): Any?

    override fun onCreate(savedInstanceState: Bundle?) {
        // setLayout() is called again for each type check and each cast. It should therefore be
        // cheap and return the same value every time. Any result other than an Int or a View,
        // including null, throws ClassCastException before anything else is set up.
        super.onCreate(savedInstanceState)
        if (setLayout() is Int) {
            setContentView(setLayout() as Int)
        } else if (setLayout() is View) {
            setContentView(setLayout() as View)
        } else {
            throw ClassCastException("type of setLayout() must be int or View!")
        }
        provider = AndroidLifecycle.createLifecycleProvider(this)
        // Registering here is what lets the dialog guards compare this activity with
        // FinishActivityManager's current one. onDestroy removes the registration.
        FinishActivityManager.shared.addActivity(this)
        val themeResIds = ColorUtils.shared.getThemeBaseStyle()
        setTheme(themeResIds)
        // On recreation, the globals are overwritten only when the saved value has the expected
        // type. A missing or null value leaves App.me unchanged.
        if (savedInstanceState != null) {
            val account = savedInstanceState.getSerializable(STATEACCOUNT)
            if (account != null && account is Account) {
                App.me.account = account
            }

            val plan = savedInstanceState.getSerializable(STATEPLAN)
            if (plan != null && plan is SubscriptionRecord) {
                App.me.currentSubscription = plan
            }
        }

        // Created before onBindView so subclass setup code can use it.
        rxPermissions = RxPermissions(this)
        onBindView(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // Logs a screen view named after the runtime subclass on every start, not just the first
        // one.
        GoogleAnalyticsHelper.trackScreen(this.javaClass.simpleName)
    }

    override fun onResume() {
        super.onResume()
        // Theme colours are read again on every resume, so a theme change made on another screen
        // applies when the user returns here.
        val resIds: Int = ColorUtils.shared.getThemePrimaryColorIds()
        AppUtils.shared.setStatusBarColor(this, resIds)
        val toolbar = findViewById<View>(R.id.toolbar)
        // Both lookups use R.id.toolbar. An NToolbar gets the primary colour. A Toolbar becomes
        // the support action bar, gets the resIds background, and gets the back arrow when
        // needBackButton is set.
        if (toolbar is NToolbar) {
            toolbar.setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this))
        }
        val ntoolbar = findViewById<View>(R.id.toolbar)
        if (ntoolbar is Toolbar) {
            setSupportActionBar(ntoolbar)
            ntoolbar.setBackgroundResource(resIds)
            if (needBackButton == true) {
                newToolbarSetupBack()
            }
        }
    }

    override fun onPause() {
        // The keyboard is hidden before super.onPause, while the focused view and its window token
        // are still valid.
        hideKB()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // Logs the class name, unregisters from FinishActivityManager so this activity is no
        // longer reported as current, and dismisses any loading dialog before the window goes
        // away.
        LogManager.shared.info(localClassName + " -> 銷毀")
        FinishActivityManager.shared.removeActivity(this)
        hideLoading()

        super.onDestroy()
    }
}
