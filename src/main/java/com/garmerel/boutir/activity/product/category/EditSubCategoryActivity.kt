/*
 * Shows the editing screen for one category node. The toolbar shows the node's name and its
 * ancestor path, and two buttons show sub-category and item counts taken from the view model's
 * observed category resource. The node arrives as the "category" intent extra and is passed to a
 * Koin-built EditSubCategoryViewModel. The screen forwards the view model's current category to
 * the detail, reorder and product screens. While started, it takes a sticky refresh event that
 * sets flags on the view model and triggers reloads. On back, it returns those flags and the delay
 * so the caller can refresh.
 */
package com.garmerel.boutir.activity.product.category

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.models.searchAllParent
import com.garmerel.boutir.activity.product.category.viewmodels.EditSubCategoryViewModel
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.activity_edit_sub_category.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class EditSubCategoryActivity : BasicActivity() {

    /**
     * The cast throws if the extra is absent or not a CategoryTreeModel, and it first runs when
     * the view model is created.
     */
    val category by lazy { intent.getSerializableExtra("category") as CategoryTreeModel }
    /**
     * The intent category is the view model's construction parameter, so the first touch of the
     * view model also reads the intent.
     */
    val editSubCategoryViewModel by viewModel<EditSubCategoryViewModel> { parametersOf(category) }

    override fun setLayout() = R.layout.activity_edit_sub_category

    override fun onBindView(savedInstanceState: Bundle?) {
        rootView.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))
        cateBtn.setText(getString(R.string.TXT_CATEGORY_Category))
        productBtn.setText(getString(R.string.TXT_ITEM_Item))
        // Sub-categories can only be nested up to level 2
        cateBtn.visibility = if (category.level < 2) View.VISIBLE else View.GONE

        //region Navigation
        toolbar.leftIconView.setOnShakeProofClickListener { onBackPressed() }.addTo()

        actionBtn.setOnShakeProofClickListener {
            // Sends the view model's current category rather than the intent copy, so edits loaded
            // since opening are passed on.
            startActivity<EditSubCategoryDetailActivity>("category" to editSubCategoryViewModel.getCategoryInfo())
        }.addTo()

        //region Observers

        editSubCategoryViewModel.loadingStatus.observe(this, Observer {
            when (it) {
                is OutputProtocolType.Loading ->
                    showLoading()
                else ->
                    hideLoading()
            }
        })

        // Both button listeners are assigned only inside Success, so they are replaced on each
        // successful load and unset before the first one.
        editSubCategoryViewModel.getCategory().observe(this, Observer { resource ->
            when(resource) {
                is Resource.Success<*> -> {
                    (resource.data as CategoryTreeModel).run {
                        updateNavigationTitle(this)
                        if (children.isNotEmpty()) {
                            // The count is written only when the loaded node has children, so a
                            // node without children keeps whatever text the button had.
                            cateBtn.setCount(children.size.toString(), category.children.isNotEmpty())
                        }
                        // For example, 3 published plus 2 unpublished shows "5" with the flag
                        // true, while 0 shows "0" with the flag false.
                        val productCount = value.publishedCount + value.unpublishedCount
                        productBtn.setCount(productCount.toString(), productCount > 0)

                        //region Events
                        cateBtn.setOnShakeProofClickListener {
                            startActivity<SubCategoryReorderActivity>("category" to editSubCategoryViewModel.getCategoryInfo())
                        }.addTo()

                        productBtn.setOnShakeProofClickListener {
                            startActivity<EditSubCateProductsActivity>("EDITSUBCATEGORYMODELKEY" to editSubCategoryViewModel.getCategoryInfo())
                        }.addTo()
                        //endregion
                    }
                }
                is Resource.Failure ->
                    showMessageDialog("${resource.throwable.message}")
                else -> {}
            }
        })

        //endregion
    }

    override fun onStart() {
        super.onStart()
        // Registering here means a sticky event posted while this screen was stopped is delivered
        // on the next start.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPressed() {
        // With neither flag set, no result is set and default back handling runs.
        if (editSubCategoryViewModel.isRefreshPreviousNode
                || editSubCategoryViewModel.isRefreshPreviousProduct) {
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra("RefreshProduct", editSubCategoryViewModel.isRefreshPreviousProduct)
                putExtra("DelayTime", editSubCategoryViewModel.delayTimed)
                putExtra("RefreshCategory", editSubCategoryViewModel.isRefreshPreviousNode)
            })
            finish()
        } else {
            super.onBackPressed()
        }
    }

    fun updateNavigationTitle(categoryTreeNode: CategoryTreeModel) {
        // The reversed ancestor list is joined with " / ". If searchAllParent returns [A, B], the
        // subtitle reads "B / A".
        val parentCategoryList = categoryTreeNode.searchAllParent().asReversed()
        toolbar.setTitle(categoryTreeNode.value.name)
        // A node without ancestors gets only a title, and any earlier subtitle is left in place.
        if (parentCategoryList.isNotEmpty()) {
            toolbar.setSubtitle(parentCategoryList.joinToString(" / ") { it.value.name })
            toolbar.setSubtitleTextColor(ColorUtils.shared.queryThemeLightColor(this))
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun OnRefreshSubCategoryByEdit(event: EventConstantForProduct.OnRefreshSubCategoryByEdit) {
        // Removing the sticky event stops it from being delivered again on the next onStart.
        EventBus.getDefault().removeStickyEvent(event)

        // The params positions are fixed: first is the node flag, second is the product flag and
        // third is the delay. Any other types make these casts throw.
        val delayTime = event.params.third as Long
        val isRefreshPreviousProduct = event.params.second as Boolean
        val isRefreshPreviousNode = event.params.first as Boolean
        editSubCategoryViewModel.isRefreshPreviousNode = isRefreshPreviousNode
        editSubCategoryViewModel.isRefreshPreviousProduct = isRefreshPreviousProduct

        // Setting the flags first means onBackPressed later reports them even if no reload
        // happens.
        when {
            isRefreshPreviousNode -> editSubCategoryViewModel.updateCacheCategory()
        }

        when {
            isRefreshPreviousProduct -> {
                // The delay is stored only when positive, so an event with 0 keeps the earlier
                // delay for the back result.
                if (delayTime > 0L) {
                    editSubCategoryViewModel.delayTimed = delayTime
                }
                editSubCategoryViewModel.updateCategoryTreeForRemote()
            }
        }
    }
}
