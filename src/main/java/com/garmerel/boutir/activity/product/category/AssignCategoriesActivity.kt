/*
 * Shows a list of categories that the user can tick, create or open into, for one or more
 * products, and reports the chosen set back to the screen that launched it. initCommon reads the
 * previously chosen categories and the product IDs from the intent. initEvent then wires the
 * clicks to the view model and observes its LiveData streams for loading, category creation,
 * saving, selection and the category tree itself. The entry type is read once from the intent and
 * decides the toolbar title, which rows get an arrow or are enabled, and where results are posted
 * as sticky EventBus events before FinishActivityManager closes screens back to a target activity.
 * A single create-category dialog is built once and reused, and a subcategory page is opened for a
 * result that triggers a reload when it succeeds.
 */
package com.garmerel.boutir.activity.product.category

import android.annotation.SuppressLint
import com.jakewharton.rxbinding4.widget.textChanges
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.EditProductNewActivity
import com.garmerel.boutir.activity.product.ProductFilterActivity
import com.garmerel.boutir.activity.product.category.cell.AssignCategoryCell
import com.garmerel.boutir.activity.product.category.exception.ValidateErrorType
import com.garmerel.boutir.activity.product.category.exception.ValidateThrowable
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.viewmodels.AssignCategoriesViewModel
import com.garmerel.boutir.activity.product.category.widget.CategoryInputView
import com.garmerel.boutir.activity.product.category.widget.CreateCategoryView
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.manager.maxLevel
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeTextView
import kotlinx.android.synthetic.main.activity_assign_categories.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivityForResult
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

//就是分類盒
//進入時可帶入之前已經選過的分類（EDITSUBCATEGORYMODELKEY）及商品ID（PRODUCTIDSKEY）
open class AssignCategoriesActivity : BasicActivity() {

    companion object {
        const val EDITSUBCATEGORYMODELKEY = "EDITSUBCATEGORYMODELKEY"  //cate key in
        const val ENTERPAGEWITHTYPEKEY = "ENTERPAGEWITHTYPEKEY"
        const val PRODUCTIDSKEY = "PRODUCTIDSKEY"  //product key in
    }

    /**
     * Falls back to assignOtherCate's identifier when the extra is absent. valueOf matches enum
     * constant names exactly, so an extra that names no constant throws IllegalArgumentException
     * on first access.
     */
    open val enterPageWithType by lazy {
        val stageString = intent.getStringExtra(ENTERPAGEWITHTYPEKEY) ?: EnterPageType.assignOtherCate.identifier
        EnterPageType.valueOf(stageString)
    }

    /**
     * Replaced as a whole, not appended to, by initCommon when PRODUCTIDSKEY is present. The same
     * list is passed to the save action and to the subcategory page.
     */
    var productIds = mutableListOf<String>()
        private set

    /**
     * Only its presence matters: openSubCatePage forwards it to the subcategory page when it is
     * non-null and leaves it out otherwise.
     */
    protected val IsReloadAdProductListKey by lazy { intent.getStringExtra("IsReloadAdProductListKey") }

    /**
     * Filled once in initCommon and handed to getCategories, so the tree loads with these
     * categories as the starting selection.
     */
    private val editCategories = mutableListOf<CategoryTreeModel>()

    /**
     * Koin builds the view model with the entry type as its parameter, so resolving the view model
     * also forces the lazy intent read of enterPageWithType.
     */
    open val assignCategoriesViewModel: AssignCategoriesViewModel by viewModel{
        parametersOf(enterPageWithType)
    }
    /**
     * Built once by setDialog and reused for every create action. showDialog resets its contents
     * instead of rebuilding it.
     */
    private var dialog: MaterialDialog? = null

    override fun setLayout(): Int {
        return R.layout.activity_assign_categories
    }

    /**
     * initCommon must run first: it fills editCategories and productIds, which initEvent passes to
     * getCategories and to the save and subcategory calls.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onBackPressed() {
        // A null LiveData value counts as not updated. This path posts the event with false as the
        // second flag, while a successful save posts true.
        val isUpdated = assignCategoriesViewModel.isNeedToUpdated.value ?: false
        if (isUpdated) {
            EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateAssignProductToOtherCategories(isUpdated, false))
        }
        // The view model's cached data is cleared only when the page was entered from the product
        // list.
        if (enterPageWithType == EnterPageType.productList){
            assignCategoriesViewModel.cleaCacheData()
        }
        super.onBackPressed()
    }

    /**
     * Called by the selectedCategoriesData observer. For filter, the data goes to the filter
     * screen and screens are closed back to ProductFilterActivity. For productList and
     * subCateCell, it goes to product editing and screens are closed back to
     * EditProductNewActivity. Every other entry type does nothing here.
     */
    open fun onHandleSuccessAndBack(data: List<CategoryTreeModel>){
        when(enterPageWithType) {
            EnterPageType.filter -> { //send data
                EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateFilterChangeCategory(data))
                FinishActivityManager.shared.finishTargetAfterActivity(ProductFilterActivity::class.java)
            }
            EnterPageType.productList, EnterPageType.subCateCell -> {
                EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateEditProductCategories(data))
                FinishActivityManager.shared.finishTargetAfterActivity(EditProductNewActivity::class.java)
            }
            else -> {
            }
        }
    }

    /**
     * Tapping the "all" node, or a node that checkCellArrowState shows without an arrow, does
     * nothing, so the arrow and the navigation stay consistent.
     */
    open fun openSubCatePage(node: CategoryTreeModel) {
        if (node.isAllNode)
            return

        if (!checkCellArrowState(node))
            return

        // Both branches send the same extras. The reload key is added only when this page received
        // it.
        if (IsReloadAdProductListKey != null) {
            // Request code 10003 is the one that onActivityResult checks before reloading.
            startActivityForResult<AssignSubCateViewActivity>(10003,
                Pair("categoryNode", node),
                Pair("ProductIds", productIds),
                Pair("IsReloadAdProductListKey", IsReloadAdProductListKey!!),
                Pair("ENTERPAGEWITHTYPEKEY", assignCategoriesViewModel.enterPageWithTypeLiveData.value!!.identifier)
                )
        }
        else {
            startActivityForResult<AssignSubCateViewActivity>(10003,
                Pair("categoryNode", node),
                Pair("ProductIds", productIds),
                Pair("ENTERPAGEWITHTYPEKEY", assignCategoriesViewModel.enterPageWithTypeLiveData.value!!.identifier)
            )
        }
    }

    /**
     * Open so subclasses can change the setup. The icon is tinted with the theme primary color
     * only for enterprise users.
     */
    open fun initCommon() {
        if (App.me.isEnterpriseUser()) {
            findViewById<ImageView>(R.id.iconImageView)
                .setColorFilter(
                    PorterDuffColorFilter(
                        ColorUtils.shared.queryThemePrimaryColor(this),
                        PorterDuff.Mode.SRC_IN
                    )
                )
        }
        descriptionLabel.text = getString(R.string.TXT_Product_Edit_Manager_Categories_Desc)
        doneButton.text = getString(R.string.TXT_Product_Edit_Manager_Categories_Create_Title)

        // init data
        (intent.getSerializableExtra(EDITSUBCATEGORYMODELKEY) as? List<*>)?.forEach {
            (it as? CategoryTreeModel)?.let {
                editCategories.add(it)
            }
        }
        intent.getStringArrayListExtra(PRODUCTIDSKEY)?.let {
            productIds = it
        }
    }

    @SuppressLint("CheckResult")
    private fun initEvent() {
        assignCategoriesViewModel.observe()

        toolbar.leftIconView.setOnShakeProofClickListener {
            onBackPressed()
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            // Saving uses the product IDs from the intent. The outcome arrives through the
            // saveAssignCate observer.
            assignCategoriesViewModel.onSaveAction(productIds)
        }.addTo()

        createCategoryView.setOnShakeProofClickListener {
            showDialog()
        }.addTo()

        createCateButton.setOnShakeProofClickListener {
            showDialog()
        }.addTo()


        // assign category cell call back
        val changeItemCallBack = object : AssignCategoryCell.AssignCategoryCellCallBak {
            override fun goSubCategory(node: CategoryTreeModel) {
                openSubCatePage(node)
            }

            override fun didSelectedCategory(node: CategoryTreeModel) {
                assignCategoriesViewModel.onChangeStatus(node)
            }
        }

        // A failure whose throwable has no message only hides the loading indicator and shows
        // nothing else.
        assignCategoriesViewModel.loadingStatus.observe(this) { type ->
            when (type) {
                is OutputProtocolType.Loading -> {
                    showLoading()
                }
                is OutputProtocolType.Success -> {
                    hideLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    type.throwable.message?.let {
                        showMessageDialog(it)
                    }
                }
                else -> {}
            }
        }

        assignCategoriesViewModel.createCategory.observe(this) { type ->
            when (type) {
                is Resource.Loading -> {
                    showLoading()
                }
                is Resource.Success -> {
                    // On success the dialog is fully reset (hint hidden, error mode off, text
                    // cleared) so the next showDialog opens empty.
                    hideLoading()
                    dialog!!.view.findViewById<TextView>(R.id.errorHint).visibility = View.GONE
                    dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView).errorMode(false)
                    dialog!!.dismiss()
                    dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView)
                        .findViewById<EditText>(R.id.editTextView).text.clear()
                }
                is Resource.Failure -> {
                    hideLoading()
                    dialog!!.view.findViewById<TextView>(R.id.errorHint).visibility = View.VISIBLE
                    dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView).errorMode(true)

                    // Validation errors are matched by message against the ValidateErrorType
                    // identifiers. A null message becomes "" and matches neither, which leaves the
                    // hint visible with whatever text it had before. Other throwables show their
                    // raw message.
                    if (type.throwable is ValidateThrowable){
                        when(type.throwable.message ?: ""){
                            ValidateErrorType.NotValidated.identifier -> {
                                dialog!!.view.findViewById<TextView>(R.id.errorHint).text = getString(R.string.TXT_Category_alert)
                            }
                            ValidateErrorType.Duplicated.identifier -> {
                                dialog!!.view.findViewById<TextView>(R.id.errorHint).text = getString(R.string.TXT_Mutiple_Category_Create_Duplicated_Name_Error)
                            }
                        }
                    }
                    else{
                        dialog!!.view.findViewById<TextView>(R.id.errorHint).text = type.throwable.message
                    }
                }
            }
        }

        assignCategoriesViewModel.saveAssignCate.observe(this) { protocol ->
            when (protocol) {
                is Resource.Loading -> {
                    showLoading()
                }
                is Resource.Success -> {
                    hideLoading()
                    // A successful save posts the update with true as the second flag, then closes
                    // screens back to EditSubCateProductsActivity.
                    val isUpdated = assignCategoriesViewModel.isNeedToUpdated.value ?: false
                    EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateAssignProductToOtherCategories(isUpdated, true))
                    FinishActivityManager.shared.finishTargetAfterActivity(EditSubCateProductsActivity::class.java)
                }
                is Resource.Failure -> {
                    hideLoading()
                    protocol.throwable.message?.let {
                        showMessageDialog(it)
                    }
                }
            }
        }

        assignCategoriesViewModel.selectedCategoriesData.observe(this, Observer {
            onHandleSuccessAndBack(it)
        })

        // Each Success rebuilds every cell from scratch, and other states are ignored. For
        // example, in assignOtherCate a node whose level is at or above maxLevel gets no arrow and
        // is disabled. In createAd, a non-leaf node with publishedCount 3 gets an arrow but is
        // disabled.
        assignCategoriesViewModel.getCategories(editCategories).observe(this) {
            when (it) {
                is Resource.Success -> {
                    recyclerView.removeAllCells()
                    if (it.data!!.isNotEmpty()) {
                        val list = mutableListOf<AssignCategoryCell>()
                        it.data!!
                            .forEach { node ->
                                val cell = AssignCategoryCell(node, changeItemCallBack)
                                cell.isShowArrowImage = checkCellArrowState(node)
                                cell.isEnabled = checkIsEnabled(node)
                                list.add(cell)
                            }
                        recyclerView.addCells(list)
                        emptyView.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    } else {
                        // The empty case also hides the header. The non-empty case does not show
                        // it again, so the header's visibility otherwise comes from the entry-type
                        // observer below.
                        emptyView.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                        headerView.visibility = View.GONE
                    }
                }
                else -> {}
            }
        }

        assignCategoriesViewModel.enterPageWithTypeLiveData.observe(this) {
            // A null value leaves the toolbar unchanged. filter sets only the title and leaves the
            // header and right text as they are.
            when (it ?: return@observe) {
                EnterPageType.createAd -> {
                    toolbar.setTitle(getString(R.string.TXT_Facebook_Create_Select_Category_Title))
                    toolbar.rightTextView.text = getString(R.string.TXT_APP_Next)
                    headerView.visibility = View.GONE
                }
                EnterPageType.assignOtherCate -> {
                    toolbar.setTitle(getString(R.string.TXT_Product_Edit_Assign_Categories_Title))
                    headerView.visibility = View.VISIBLE
                }
                EnterPageType.productList -> {
                    toolbar.setTitle(getString(R.string.TXT_Product_Edit_Manager_Categories_Title))
                    headerView.visibility = View.VISIBLE
                }
                EnterPageType.filter -> {
                    toolbar.setTitle(getString(R.string.TXT_ORDER_filter))
                }
                EnterPageType.subCateCell -> {
                    toolbar.setTitle(getString(R.string.TXT_Product_Edit_Manager_Categories_Title))
                    headerView.visibility = View.VISIBLE
                }
                else -> {
                }
            }
        }
        // The dialog is built last, after all observers are attached. The empty string means it
        // starts with no text.
        setDialog("")
    }

    /**
     * For filter and createAd, only non-leaf nodes with publishedCount above zero get an arrow, so
     * a non-leaf node with publishedCount 0 gets none. For every other type, a node gets an arrow
     * while its level is below maxLevel. Open so subclasses can change the rule.
     */
    open fun checkCellArrowState(node: CategoryTreeModel): Boolean {
        return when(enterPageWithType){
            EnterPageType.filter, EnterPageType.createAd -> {
                if (node.isLeaf){
                    false
                }
                else {
                    if (node.value.publishedCount > 0) {
                        true
                    } else {
                        false
                    }
                }
            }
            else -> {
                if (node.level >= maxLevel){
                    false
                }
                else {
                    true
                }
            }
        }
    }

    /**
     * Only createAd and performanceEditAd can enable a cell, and only when publishedCount is zero
     * or less. For example, publishedCount 2 in createAd gives a disabled cell. Every other entry
     * type disables all cells.
     */
    private fun checkIsEnabled(node: CategoryTreeModel): Boolean {
        return when(enterPageWithType){
            EnterPageType.createAd, EnterPageType.performanceEditAd -> {
                if (node.value.publishedCount > 0){
                    false
                }
                else {
                    true
                }
            }
            else -> {
                false            }
        }
    }

    /**
     * The dialog is reused, so its hint, error mode and text are reset before each show. Nothing
     * happens if setDialog has not run yet.
     */
    private fun showDialog() {
        dialog?.let {
            it.view.findViewById<TextView>(R.id.errorHint).visibility = View.GONE
            it.view.findViewById<CategoryInputView>(R.id.categoryInputView).errorMode(false)
            it.view.findViewById<CategoryInputView>(R.id.categoryInputView).findViewById<EditText>(R.id.editTextView).text.clear()
            it.show()
        }
    }

    /**
     * The confirm button is enabled and fully opaque only while the text is non-empty. Empty text
     * disables it and sets alpha to 0.25.
     */
    private fun setDialog(name: String){
        val placeholder = getString(R.string.TXT_Mutiple_Category_Create_Placeholder_Title)
        dialog = CreateCategoryView.create(this, name,
            placeholder
        )
        dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView).findViewById<EditText>(R.id.editTextView).apply {
            this.textChanges()
                .subscribe {
                    dialog?.view?.findViewById<ThemeTextView>(R.id.confirmButton)!!.isEnabled = it.isNotEmpty()
                    dialog?.view?.findViewById<ThemeTextView>(R.id.confirmButton)!!.alpha = if (it.isNotEmpty()) 1.0f else 0.25f
                }.addTo()
        }
        dialog!!.view.findViewById<ThemeTextView>(R.id.confirmButton).setOnShakeProofClickListener {
            // The raw text is sent to createCategory without trimming. The createCategory observer
            // then closes the dialog or shows the error.
            val data = dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView).findViewById<EditText>(R.id.editTextView).text.toString()
            assignCategoriesViewModel.createCategory(data)
        }.addTo()

        // Closing only dismisses the dialog. Its text and error state are cleared the next time
        // showDialog runs.
        dialog!!.view.findViewById<ImageView>(R.id.closeButton).setOnShakeProofClickListener {
            dialog?.dismiss()
        }.addTo()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK for request 10003 triggers reloadData. A cancelled subcategory page
        // leaves the list as it was.
        if (resultCode == Activity.RESULT_OK && requestCode == 10003) {
            assignCategoriesViewModel.reloadData()
        }
    }
}
