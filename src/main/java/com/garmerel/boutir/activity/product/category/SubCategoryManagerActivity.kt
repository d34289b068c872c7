/*
 * Shows one category node with two panels, its child categories and its products, and lets the
 * user create a child category, open children, add products and edit the node. Data comes from
 * SubCategoryManagerViewModel through LiveData observers registered in onBindView. Each category
 * result also rebuilds the create dialog via updateNavigationTitle and setDialog, so showDialog
 * has an effect only after that first result. Child screens report back through onActivityResult,
 * a LiveEventBus key and a sticky EventBus event, and each of these sets refresh flags on the view
 * model. onBackPressed hands those flags to the caller as result extras, so refresh requests
 * travel up a chain of nested managers.
 */
package com.garmerel.boutir.activity.product.category

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding4.widget.textChanges
import com.jaychang.srv.OnLoadMoreListener
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.EditProductNewActivity
import com.garmerel.boutir.activity.product.category.exception.ValidateErrorType
import com.garmerel.boutir.activity.product.category.exception.ValidateThrowable
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.models.SimpleCellInterface
import com.garmerel.boutir.activity.product.category.models.SubCateProductModel
import com.garmerel.boutir.activity.product.category.models.searchAllParent
import com.garmerel.boutir.activity.product.category.viewmodels.SubCategoryManagerViewModel
import com.garmerel.boutir.activity.product.category.widget.CategoryInputView
import com.garmerel.boutir.activity.product.category.widget.CreateCategoryView
import com.garmerel.boutir.activity.product.category.widget.SubCategoryManagerView
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.manager.isShopPlanUp
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeTextView
import kotlin.Pair
import kotlin.LazyThreadSafetyMode
import kotlinx.android.synthetic.main.activity_sub_category_manager.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.intentFor
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf

class SubCategoryManagerActivity : BasicActivity() {

    /**
     * The node this screen manages, read from the "category" extra on first access; nested
     * launches from callback pass the child node under the same key.
     */
    private val category: CategoryTreeModel by lazy {
        intent.getSerializableExtra("category") as CategoryTreeModel
    }

    /**
     * Built lazily without synchronization, with the node passed as a Koin parameter, so category
     * is read the first time the view model is touched in onBindView.
     */
    private val subCategoryManagerViewModel: SubCategoryManagerViewModel by lazy(LazyThreadSafetyMode.NONE) { getViewModel { parametersOf(category) } }
    /**
     * LiveEventBus channel name handed to EditProductNewActivity; a true value posted on it
     * triggers the product reload observed in onBindView.
     */
    private val RefreshPreviousKey = "RefreshPreviousKey_SubCateManager"

    public override fun setLayout() = R.layout.activity_sub_category_manager

    override fun onBindView(savedInstanceState: Bundle?) {
        subCategoryManagerViewModel.observe()

        rootView.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))

        cateManagerView.setTitle(getString(R.string.TXT_CATEGORY_Category))
        cateManagerView.setEmptyText(getString(R.string.TXT_Mutiple_Category_Sub_Edit_Empty_Title))

        productManagerView.setTitle(getString(R.string.TXT_ITEM_Item))
        productManagerView.setEmptyText(getString(R.string.TXT_Mutiple_Category_Sub_Edit_Product_Empty_Title))

        cateManagerView.setSubCategoryManagerCallback(object : SubCategoryManagerView.Callback {
            override fun addButtonAction() {
                // Creating a child category is gated on the shop plan; without it the upgrade
                // prompt is shown instead.
                if (isShopPlanUp()) showDialog() else onShowUpgardePlanDialog()
            }
        })

        productManagerView.setSubCategoryManagerCallback(object : SubCategoryManagerView.Callback {
            override fun addButtonAction() {
                // 10001: add products to this category
                startActivityForResult(intentFor<SubCateAddProductActivity>("category" to category), 10001)
            }
        })

        productManagerView.getRecycleView().setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore() {
                recyclerLoadingView.visibility = View.VISIBLE
                subCategoryManagerViewModel.loadMoreData()
                // Cleared right after requesting the next page, so shouldLoadMore returns false
                // and the list does not ask again until hasNextPage is set true elsewhere.
                subCategoryManagerViewModel.hasNextPage = false
            }

            override fun shouldLoadMore(): Boolean {
                return subCategoryManagerViewModel.hasNextPage
            }
        })

        LiveEventBus.get(RefreshPreviousKey, Boolean::class.java).observe(this, Observer {
            if (it) {
                // Marking the product refresh also makes onBackPressed return a result; offset 1
                // restarts paging from the first page.
                subCategoryManagerViewModel.isRefreshPreviousProduct = true

                recyclerLoadingView.visibility = View.VISIBLE
                subCategoryManagerViewModel.offset = 1
                subCategoryManagerViewModel.loadProducts()
            }
        })

        toolbar.leftIconView.setOnShakeProofClickListener{
            onBackPressed()
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener{
            // 10002: edit / open a category
            startActivityForResult(intentFor<EditSubCategoryActivity>("category" to subCategoryManagerViewModel.getCategoryInfo()), 10002)
        }.addTo()

        subCategoryManagerViewModel.isShowSubCategoryView.observe(this, Observer {
            cateManagerView.visibility = if (it) View.VISIBLE else View.GONE
        })

        // Each successful category load refreshes the title, the child list and its count, and
        // through updateNavigationTitle it also rebuilds the create dialog.
        subCategoryManagerViewModel.getCategory().observe(this, Observer {
            if (it is Resource.Success) {
                updateNavigationTitle(it.data!!)
                cateManagerView.setSubDataList(it.data!!.children, true, callback)
                cateManagerView.setCount(it.data!!.children.size)
            } else if (it is Resource.Failure) {
                showMessageDialog(it.throwable.message + "")
            }
        })

        subCategoryManagerViewModel.getProducts().observe(this, Observer {
            if (it is Resource.Success) {
                // The second argument tells the list whether this is the first page, which is the
                // case only when offset is 1.
                productManagerView.setSubDataList(it.data!!, subCategoryManagerViewModel.offset == 1, callback)
                recyclerLoadingView.visibility = View.GONE

                // The total comes from the counts carried on the first item, e.g. publishedCount 3
                // and unpublishedCount 2 give 5; an empty page gives 0.
                val count = (it.data!!.firstOrNull()?.publishedCount ?: 0) + (it.data!!.firstOrNull()?.unpublishedCount ?: 0)
                productManagerView.setCount(count)

            } else if (it is Resource.Failure) {
                showMessageDialog(it.throwable.message + "")
                recyclerLoadingView.visibility = View.GONE
            }
        })

        subCategoryManagerViewModel.createCategory.observe(this, Observer {
            when(it) {
                is Resource.Loading -> {
                    showLoading()
                }

                is Resource.Success -> {
                    hideLoading()

                    // The hint and error state are reset and the input is cleared before the next
                    // showDialog, then the view model is asked to reload the node.
                    dialog!!.view.findViewById<TextView>(R.id.errorHint).visibility = View.GONE
                    dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView).errorMode(false)
                    dialog!!.dismiss()
                    dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView).findViewById<EditText>(R.id.editTextView).text.clear()
                    subCategoryManagerViewModel.reload()
                }

                is Resource.Failure -> {
                    hideLoading()

                    dialog!!.view.findViewById<TextView>(R.id.errorHint).visibility = View.VISIBLE
                    dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView).errorMode(true)

                    val throwable = it.throwable
                    // Validation failures carry an identifier as their message and are mapped to
                    // localized text; a message matching neither identifier shows the hint with
                    // its previous text.
                    if (throwable is ValidateThrowable) {

                        val message = it.throwable.message ?: ""
                        when {
                            message == ValidateErrorType.NotValidated.identifier -> {
                                dialog?.view?.findViewById<TextView>(R.id.errorHint)?.text = getString(R.string.TXT_Category_alert)
                            }

                            message == ValidateErrorType.Duplicated.identifier -> {
                                dialog?.view?.findViewById<TextView>(R.id.errorHint)?.text = getString(R.string.TXT_Mutiple_Category_Create_Duplicated_Name_Error)
                            }
                        }
                    } else {
                        // Any other failure shows the raw throwable message in the hint.
                        dialog?.view?.findViewById<TextView>(R.id.errorHint)?.text = it.throwable.message
                    }

                }
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // Registering in onStart also delivers any pending sticky OnRefreshSubCategoryByDelete
        // event; unregistering in onStop stops deliveries while the screen is hidden.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    override fun onBackPressed() {
        // A result is set only when some refresh was requested; the extras use the keys
        // onActivityResult reads, so a parent manager picks them up and forwards them on its own
        // back press.
        if (subCategoryManagerViewModel.isRefreshPreviousNode || subCategoryManagerViewModel.isRefreshPreviousProduct) Intent().let {
            it.putExtra("RefreshProduct", subCategoryManagerViewModel.isRefreshPreviousProduct)
            it.putExtra("RefreshCategory", subCategoryManagerViewModel.isRefreshPreviousNode)
            it.putExtra("DelayTime", subCategoryManagerViewModel.delayTimed)

            setResult(Activity.RESULT_OK, it)
        }

        super.onBackPressed()
    }

    /**
     * Shared by both panels: a CategoryTreeModel cell opens a nested manager for that child under
     * request 10002, while a Pair cell is a product whose second element is the
     * SubCateProductModel to edit, with RefreshPreviousKey passed so the editor can signal back.
     */
    private val callback = object : SimpleCellInterface{
        override fun <T> callback(data: T) {
            if (data is CategoryTreeModel) {
                if (isShopPlanUp()) startActivityForResult(intentFor<SubCategoryManagerActivity>("category" to data), 10002)
                else onShowUpgardePlanDialog()
            } else if (data is Pair<*, *>) {
                startActivity(intentFor<EditProductNewActivity>(
                    "EXTRA_PRODUCT_DESCRIPTION" to (data.second as SubCateProductModel).productItem,
                    "EXTRA_PRODUCT_ENTER_PAGE_TYPE" to EnterPageType.subCateCell.identifier,
                    "RefreshPreviousKey" to RefreshPreviousKey
                ))
            }
        }
    }

    /**
     * Create-category dialog, null until the first category result builds it.
     */
    private var dialog: MaterialDialog? = null

    /**
     * Builds a new dialog titled with the category path and wires its input, confirm and close
     * buttons; it runs on every category success, so the dialog and its listeners are recreated
     * each time.
     */
    private fun setDialog(name: String ) {
        dialog = CreateCategoryView.create(
                this,
                name,
                getString(R.string.TXT_Mutiple_Category_Create_Placeholder_Title))

        // textChanges emits the current text on subscribe, so the confirm button starts disabled
        // at alpha 0.25 while the field is empty and turns enabled at full opacity once it holds
        // any character.
        dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView).findViewById<EditText>(R.id.editTextView).textChanges().subscribe {
            dialog?.view?.findViewById<ThemeTextView>(R.id.confirmButton)!!.isEnabled = it.isNotEmpty()
            dialog?.view?.findViewById<ThemeTextView>(R.id.confirmButton)!!.alpha = if (it.isNotEmpty()) {
                1.0f
            } else {
                0.25f
            }
        }.addTo()

        dialog!!.view.findViewById<ThemeTextView>(R.id.confirmButton).setOnShakeProofClickListener {
            // The outcome arrives through the createCategory LiveData observed in onBindView,
            // which updates this dialog's hint and error state.
            subCategoryManagerViewModel.createCategory(dialog!!.view.findViewById<CategoryInputView>(R.id.categoryInputView).findViewById<EditText>(R.id.editTextView).text.toString())
        }.addTo()

        dialog!!.view.findViewById<ImageView>(R.id.closeButton).setOnShakeProofClickListener {
            dialog?.dismiss()
        }.addTo()
    }

    /**
     * Slash-separated path of names ending with this node, rebuilt in updateNavigationTitle and
     * used as the dialog title.
     */
    private var parentRoadMap = ""

    private fun showDialog() {
        // Does nothing while dialog is null; otherwise clears any error and text left from an
        // earlier attempt before showing.
        dialog?.let {
            it.view.findViewById<TextView>(R.id.errorHint).visibility = View.GONE
            it.view.findViewById<CategoryInputView>(R.id.categoryInputView).errorMode(false)
            it.view.findViewById<CategoryInputView>(R.id.categoryInputView).findViewById<EditText>(R.id.editTextView).text.clear()
            it.show()
        }
    }

    private fun onShowUpgardePlanDialog() {
        showMessageDialog(
            R.string.TXT_Confirm,
            R.string.TXT_home_page_add_product_from_parent_alert_later,
            getString(R.string.TXT_Mutiple_Category_Upgrade_Plan_Hint)
        ) { isSucceed ->
            if (isSucceed) startActivity(intentFor<SubscriptionWebActivity>())
        }
    }

    private fun updateNavigationTitle(categoryTreeNode: CategoryTreeModel) {
        parentRoadMap = ""
        // Ancestors from searchAllParent, reversed before they are joined.
        val parents = categoryTreeNode.searchAllParent().asReversed()

        toolbar.title = categoryTreeNode.value.name
        if (parents.isEmpty().not()) {
            parentRoadMap += parents.joinToString(" / ") { it.value.name }

            toolbar.subtitle = parentRoadMap
            toolbar.setSubtitleTextColor(ColorUtils.shared.queryThemeLightColor(this))
        }

        // With reversed parents named A and B, the subtitle is "A / B" and the path becomes "A / B
        // / Leaf"; a node without parents gets no subtitle and the path is just its own name.
        if (parentRoadMap.isEmpty()) {
            parentRoadMap = categoryTreeNode.value.name
        } else {
            parentRoadMap += (" / " + categoryTreeNode.value.name)
        }

        setDialog(parentRoadMap)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results from both request codes are read the same way; a missing intent or missing
        // extras fall back to false and 0.
        if (resultCode == Activity.RESULT_OK && (requestCode == 10001 || requestCode == 10002)) {
            val delayTime = data?.getLongExtra("DelayTime", 0) ?: 0L
            val refreshProduct = data?.getBooleanExtra("RefreshProduct", false) ?: false
            val refreshCategory = data?.getBooleanExtra("RefreshCategory", false) ?: false

            // The flags are overwritten with the child's values, and these are what onBackPressed
            // later forwards to this screen's caller.
            subCategoryManagerViewModel.isRefreshPreviousNode = refreshCategory
            subCategoryManagerViewModel.isRefreshPreviousProduct = refreshProduct
            subCategoryManagerViewModel.delayTimed = delayTime

            subCategoryManagerViewModel.onUpdateCategory()

            // Products reload from the first page only when the child asked for it.
            if (refreshProduct) {
                recyclerLoadingView.visibility = View.VISIBLE
                subCategoryManagerViewModel.offset = 1
                subCategoryManagerViewModel.loadProducts()
            }
        }
    }

    /**
     * Sticky, so a deletion event posted before this screen started still arrives on register;
     * removing it keeps it from being delivered again on the next onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun OnRefreshSubCategoryByDelete(event: EventConstantForProduct.OnRefreshSubCategoryByDelete) {
        EventBus.getDefault().removeStickyEvent(event)
        subCategoryManagerViewModel.isRefreshPreviousNode = event.refreshCategory
        subCategoryManagerViewModel.onUpdateCategory()
    }
}
