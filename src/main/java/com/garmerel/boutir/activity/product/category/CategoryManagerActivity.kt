/*
 * Shows the product categories in a list that can be refreshed and searched, and lets the user
 * create a category through a dialog or open one category's subcategories. The view model exposes
 * the category list and the create result as Resource states, and the two observers set up in
 * onBindView turn them into list cells or dialog error text. The create dialog is built once in
 * onBindView and reused, and showDialog resets it each time. Refresh requests come from the
 * subcategory screen's result and from a sticky EventBus event. Both set isRefreshPreviousProduct
 * on the view model, and onBackPressed checks that flag to decide whether to post a sticky
 * product-list update.
 */
package com.garmerel.boutir.activity.product.category

import android.content.Intent
import com.jakewharton.rxbinding4.widget.textChanges
import com.jakewharton.rxbinding4.view.focusChanges
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.category.cell.MultipleCategoryCell
import com.garmerel.boutir.activity.product.category.exception.ValidateErrorType
import com.garmerel.boutir.activity.product.category.exception.ValidateThrowable
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.models.SimpleCellInterface
import com.garmerel.boutir.activity.product.category.viewmodels.CategoryManagerViewModel
import com.garmerel.boutir.activity.product.category.widget.CategoryInputView
import com.garmerel.boutir.activity.product.category.widget.CreateCategoryView
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.synthetic.main.activity_category_manager.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.koin.androidx.viewmodel.ext.android.viewModel

class CategoryManagerActivity : BasicActivity() {
    /**
     * Assigned once in onBindView and reused for every create request; showDialog, the observers
     * and onBackPressed all work on this same instance.
     */
    private lateinit var dialog: MaterialDialog
    private val categoryManagerViewModel: CategoryManagerViewModel by viewModel()
    /**
     * Passed to every MultipleCategoryCell. Data that is not a CategoryTreeModel is ignored;
     * otherwise the subcategory screen opens with request code 10000, the code onActivityResult
     * matches.
     */
    private val callback = object : SimpleCellInterface {
        override fun  <T> callback(data: T) {
            val model = data as? CategoryTreeModel ?: return
            startActivityForResult<SubCategoryManagerActivity>(10000, "category" to model)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart means a sticky OnUpdateCategoryManager posted while this screen
        // was stopped is delivered as soon as it returns to the foreground.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun setLayout(): Int {
        return R.layout.activity_category_manager
    }

    override fun onBindView(savedInstanceState: Bundle?) {

        rootView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())

        // The layout's own loading view stays hidden, because showLoading and hideLoading report
        // progress instead.
        refreshLayout.getLoadingView().visibility = View.GONE

        if (App.me.isEnterpriseUser()) {
            iconImageView.setColorFilter(PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this), PorterDuff.Mode.SRC_IN))
        }

        toolbar.rightTextView.setOnShakeProofClickListener {  startActivity<CategoryReorderActivity>() }.addTo()
        toolbar.leftIconView.setOnShakeProofClickListener { onBackPressed() }.addTo()


        // Only gaining focus is handled: the reorder button is disabled and the header enters
        // search mode. Losing focus changes nothing, so only the cancel button restores the normal
        // state.
        headerActionView.getSearchView().focusChanges().subscribe {
            if (it == true) {
                this.toolbar.rightTextView.alpha = 0.25f
                this.toolbar.rightTextView.isEnabled = false
                headerActionView.setMode(true)

            }
        }.addTo()

        // RxBinding's textChanges emits the current text on subscribe, so filter is called once
        // with the initial text before the user types anything.
        headerActionView.getSearchView().textChanges().subscribe {
            categoryManagerViewModel.filter(it.toString())
        }.addTo()

        // Cancel undoes search mode in full: it hides the keyboard, drops the filter, leaves
        // search mode and re-enables reordering.
        headerActionView.getCancelView().setOnShakeProofClickListener {
            hideKB()

            categoryManagerViewModel.noFilter()

            headerActionView.setMode(false)
            this.toolbar.rightTextView.alpha = 1f
            this.toolbar.rightTextView.isEnabled = true
        }.addTo()

        headerActionView.getCreateView().setOnShakeProofClickListener {
            showDialog()
        }.addTo()
        createCateButton.setOnShakeProofClickListener {
            showDialog()
        }.addTo()


        refreshLayout.getSwipeRefreshView()?.setOnRefreshListener { categoryManagerViewModel.reload() }

        // Each Success clears all cells and rebuilds them from resource.data. The empty and
        // non-empty layout switch is skipped while the search field has focus. For example, a
        // query that matches nothing yields an empty list, yet the header with the search box
        // stays visible instead of being replaced by emptyView.
        categoryManagerViewModel.getCategories().observe(this) { resource ->
            when(resource) {
                is Resource.Loading -> {
                    showLoading()
                }
                is Resource.Success -> {
                    hideLoading()
                    refreshLayout.recyclerView.removeAllCells()

                    if (!headerActionView.getSearchView().isFocused) {
                        if (resource.data!!.isEmpty()) {
                            refreshLayout.visibility = View.GONE
                            headerActionView.visibility = View.GONE
                            emptyView.visibility = View.VISIBLE
                            this.toolbar.rightTextView.alpha = 0.25f
                            this.toolbar.rightTextView.isEnabled = false
                        } else {
                            refreshLayout.visibility = View.VISIBLE
                            headerActionView.visibility = View.VISIBLE
                            emptyView.visibility = View.GONE
                            this.toolbar.rightTextView.alpha = 1f
                            this.toolbar.rightTextView.isEnabled = true
                            refreshLayout.getSwipeRefreshView()?.isRefreshing = false
                        }
                    }


                    val cells = arrayListOf<MultipleCategoryCell>()
                    resource.data!!.forEach {
                        cells.add(MultipleCategoryCell(it, callback))
                    }
                    refreshLayout.recyclerView.addCells(cells)
                }
                is Resource.Failure -> {
                    hideLoading()
                    refreshLayout.recyclerView.removeAllCells()
                    // A string template turns a null message into the text null.
                    showMessageDialog("${resource.throwable.message}")
                    refreshLayout.getSwipeRefreshView()?.isRefreshing = false
                }
            }
        }

        // The listeners below are attached to the dialog's views only once, because the dialog
        // itself is never rebuilt.
        dialog = CreateCategoryView.create(this)
        // Keeps the confirm button in step with the input. Empty text disables it at alpha 0.25,
        // while any character, such as "T", enables it at alpha 1.
        dialog.view.findViewById<CategoryInputView>(R.id.categoryInputView).findViewById<EditText>(R.id.editTextView).textChanges()
        .subscribe {
            dialog.view.findViewById<ThemeTextView>(R.id.confirmButton).isEnabled = it.isNotEmpty()
            dialog.view.findViewById<ThemeTextView>(R.id.confirmButton).alpha = if (it.isNotEmpty()) 1f else 0.25f
        }.addTo()
        dialog.view.findViewById<ThemeTextView>(R.id.confirmButton).setOnShakeProofClickListener {
            // The raw text is sent as it is, and any rejection, such as an invalid or duplicate
            // name, comes back through the createCategory observer as a Failure.
            categoryManagerViewModel.createCategory(dialog.view.findViewById<CategoryInputView>(R.id.categoryInputView).findViewById<EditText>(R.id.editTextView).text.toString())
        }.addTo()
        dialog.view.findViewById<ImageView>(R.id.closeButton).setOnShakeProofClickListener {
            dialog.dismiss()
        }.addTo()

        // On Success the dialog's error state and input are reset before the list is reloaded, so
        // the new category appears and the next opening starts clean.
        categoryManagerViewModel.createCategory.observe(this) { resource ->
            when(resource) {
                is Resource.Loading -> {
                    showLoading()
                }
                is Resource.Success -> {
                    hideLoading()

                    dialog.view.findViewById<TextView>(R.id.errorHint).visibility = View.GONE
                    dialog.view.findViewById<CategoryInputView>(R.id.categoryInputView).errorMode(false)
                    dialog.dismiss()
                    dialog.view.findViewById<CategoryInputView>(R.id.categoryInputView).findViewById<EditText>(R.id.editTextView).text.clear()
                    categoryManagerViewModel.reload()
                }
                is Resource.Failure -> {
                    hideLoading()

                    dialog.view.findViewById<TextView>(R.id.errorHint).visibility = View.VISIBLE
                    dialog.view.findViewById<CategoryInputView>(R.id.categoryInputView).errorMode(true)

                    // A ValidateThrowable carries its error kind as its message, and a null
                    // message is compared as "". A message that matches neither identifier leaves
                    // whatever hint text was set before.
                    if (resource.throwable is ValidateThrowable) {
                        when (resource.throwable.message ?: "") {
                            ValidateErrorType.NotValidated.identifier -> {
                                dialog.view.findViewById<TextView>(R.id.errorHint).text = getString(R.string.TXT_Category_alert)
                            }
                            ValidateErrorType.Duplicated.identifier -> {
                                dialog.view.findViewById<TextView>(R.id.errorHint).text = getString(R.string.TXT_Mutiple_Category_Create_Duplicated_Name_Error)
                            }
                        }
                    } else {
                        // Any other failure shows its own message as the hint.
                        dialog.view.findViewById<TextView>(R.id.errorHint).text = resource.throwable.message
                    }
                }
            }
        }
    }

    /**
     * Clears the error and the input left by an earlier failed attempt, so each opening starts
     * empty with the confirm button disabled.
     */
    private fun showDialog() {
        dialog.view.findViewById<TextView>(R.id.errorHint).visibility = View.GONE
        dialog.view.findViewById<CategoryInputView>(R.id.categoryInputView).errorMode(false)
        dialog.view.findViewById<CategoryInputView>(R.id.categoryInputView).findViewById<EditText>(R.id.editTextView).text.clear()
        dialog.show()
    }

    override fun onBackPressed() {
        dialog.dismiss()

        if (categoryManagerViewModel.isRefreshPreviousProduct) {
            // The event is sticky, so a product-list subscriber receives it even if it registers
            // only after this screen has closed.
            EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateProductList(true))
        }


        // The view model's cached data is cleared before the activity finishes.
        categoryManagerViewModel.cleaCacheData()

        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            // Only an OK result from the subcategory screen counts. A missing RefreshProduct extra
            // reads as false and overwrites any earlier true value of the flag.
            requestCode == 10000 && resultCode == RESULT_OK -> {
                categoryManagerViewModel.isRefreshPreviousProduct = data?.getBooleanExtra("RefreshProduct", false) ?: false

                categoryManagerViewModel.reload()
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun OnUpdateCategoryManager(event: EventConstantForProduct.OnUpdateCategoryManager) {
        // The sticky event is removed first, so it is handled once and not delivered again on the
        // next onStart registration. The flag always takes the event's value, but the list reloads
        // only when that value is true.
        EventBus.getDefault().removeStickyEvent(event)

        val isRefresh = event.isRefresh

        categoryManagerViewModel.isRefreshPreviousProduct = isRefresh

        if (isRefresh) {
            categoryManagerViewModel.reload()
        }
    }
}
