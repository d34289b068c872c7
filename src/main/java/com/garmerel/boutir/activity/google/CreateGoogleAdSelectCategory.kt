/*
 * Adapts the category assignment screen to choose a category for a Google ad. Opening a category
 * that is neither a leaf nor the all node starts CreateGoogleAdSelectSubCategory with request code
 * 10003. Confirming stores the first chosen category in the shared GoogleAdCreateRepository and
 * signals the caller through LiveEventBus. Going back clears the pending category unless the
 * repository is in category mode.
 */
package com.garmerel.boutir.activity.google

import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import com.garmerel.boutir.activity.product.category.AssignCategoriesActivity
import com.garmerel.boutir.activity.product.category.EnterPageType
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.manager.ChangeProductSetType
import org.jetbrains.anko.startActivityForResult

class CreateGoogleAdSelectCategory : AssignCategoriesActivity() {

    // intent
    private val confirmSelectedCateRefresh: String? by lazy {
        this.intent.getStringExtra("ConfirmSelectedCateRefreshKey")
    }

    // repository
    private val createAdRepository: GoogleAdCreateRepository by lazy {
        GoogleAdCreateRepository.shared
    }

    // region - custom

    override fun openSubCatePage(node: CategoryTreeModel) {
        // goto sub categories
        if (!node.isAllNode && !node.isLeaf) {

            // filter published count is zero while goto ads page.
            if (enterPageWithType == EnterPageType.createAd || enterPageWithType == EnterPageType.performanceEditAd) {
                // For create-ad and performance-edit-ad entry, a category with zero published
                // products cannot be opened, and tapping it does nothing.
                val publishedCount = node.value.publishedCount
                if (publishedCount == 0)
                    return
            }

            // A present refresh key is forwarded as ConfirmSelectedSubCateRefreshKey so the sub
            // page can signal the same listener. Both branches force-unwrap the enter-page type,
            // so that live data must hold a value before a node is opened.
            confirmSelectedCateRefresh?.let {
                this.startActivityForResult<CreateGoogleAdSelectSubCategory>(
                    10003,
                    "categoryNode" to node,
                    "ProductIds" to this.productIds,
                    "ConfirmSelectedSubCateRefreshKey" to it,
                    "ENTERPAGEWITHTYPEKEY" to assignCategoriesViewModel.enterPageWithTypeLiveData.value!!.identifier,
                )
            } ?: run {
                this.startActivityForResult<CreateGoogleAdSelectSubCategory>(
                    10003,
                    "categoryNode" to node,
                    "ProductIds" to this.productIds,
                    "ENTERPAGEWITHTYPEKEY" to assignCategoriesViewModel.enterPageWithTypeLiveData.value!!.identifier,
                )
            }
        }
    }

    override fun onHandleSuccessAndBack(data: List<CategoryTreeModel>) {
        // With an empty selection a hint is shown and the page stays open.
        if (data.isEmpty()) {
            showMessageDialog(R.string.TXT_Mutiple_Category_Products_Assign_Other_Category_Hint)
            return
        }

        if (data.count() >= 0) {

            confirmSelectedCateRefresh?.let {

                // Only the first selected category is kept. The repository is updated only when a
                // refresh key exists, otherwise the page just closes.
                createAdRepository.confirmChangeCategory(data.firstOrNull(), true)
                LiveEventBus.get(it, Boolean::class.java).post(true)

            }

            finish()
        } else {
            showMessageDialog(R.string.TXT_Promotion_Google_Check_Product_Count)
        }
    }

    override fun onBackPressed() {
        // For example, in category mode the existing category survives back. In other modes it is
        // reset with null and false. The superclass back handling is bypassed.
        if (createAdRepository.changeProductSetType != ChangeProductSetType.category) {
            createAdRepository.confirmChangeCategory(null, false)
        }

        finish()
    }
    //endregion

}
