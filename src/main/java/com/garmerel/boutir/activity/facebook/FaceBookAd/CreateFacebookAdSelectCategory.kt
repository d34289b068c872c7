/*
 * Reuses the category-assignment screen to choose the category for a Facebook ad, working on a
 * FacebookAdCreateRepository taken from a nested Koin scope. A back press clears the category
 * choice unless the product-set type is already category. A successful pick stores the first
 * category. For dynamic types it then either tells an open detail screen to reload or starts a new
 * one. Opening a non-leaf category starts the sub-category screen for result 10003, but in the two
 * ad modes a category with no published products is skipped.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookAdCreateRepository
import com.garmerel.boutir.activity.product.category.AssignCategoriesActivity
import com.garmerel.boutir.activity.product.category.EnterPageType
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.di.DataModuleScope
import com.garmerel.boutir.manager.ChangeProductSetType
import com.garmerel.boutir.manager.FinishActivityManager

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.koin.android.ext.android.getKoin

class CreateFacebookAdSelectCategory : AssignCategoriesActivity() {

    /**
     * Resolved on first use from the scope with the createFBAd section id, looked up again inside
     * itself under the same id.
     */
    private val createAdProtocol: FacebookAdCreateRepository by lazy {
        getKoin()
            .getScope(DataModuleScope.createFBAdScopeSection.sectionId)
            .getScope(DataModuleScope.createFBAdScopeSection.sectionId)
            .get<FacebookAdCreateRepository>()
    }

    override fun onBackPressed() {
        // When the type is not category, leaving calls confirmChangeCategory with null and no data
        // reset; when it is category, the stored choice is kept.
        if (createAdProtocol.changeProductSetType != ChangeProductSetType.category) {
            createAdProtocol.confirmChangeCategory(null, isReSetData = false)
        }
        super.onBackPressed()
    }

    override fun onHandleSuccessAndBack(data: List<CategoryTreeModel>) {
        // An empty selection shows a hint and stays on this screen without touching the
        // repository.
        if (data.isEmpty()) {
            showMessageDialog(R.string.TXT_Mutiple_Category_Products_Assign_Other_Category_Hint)
            return
        }

        // Only the first selected entry is used, so a pick of [A, B] stores A.
        data.firstOrNull()?.let {
            createAdProtocol.confirmChangeCategory(it, isReSetData = true)
        }
        if (createAdProtocol.isDynamicType) {
            // A non-null key means a detail screen is already open, so it gets a reload event and
            // the activities above it are finished; with no key, a new detail screen starts.
            // Non-dynamic types do nothing more here.
            IsReloadAdProductListKey?.let {
                LiveEventBus.get(it, Boolean::class.java).post(true)
                FinishActivityManager.shared.finishTargetAfterActivity(CreateFacebookAdDetailActivity::class.java)
            } ?: startActivity<CreateFacebookAdDetailActivity>()
        }
    }

    override fun openSubCatePage(node: CategoryTreeModel) {
        // The all node and leaf nodes have no children, so tapping them opens nothing.
        if (node.isAllNode || node.isLeaf) {
            return
        }

        // check product count when type = createAd || performanceEditAd
        if (enterPageWithType == EnterPageType.createAd ||
            enterPageWithType == EnterPageType.performanceEditAd
        ) {
            // In ad creation or ad editing, a category with zero published products is not opened.
            if (node.value.publishedCount == 0) {
                return
            }
        }

        // The two branches differ only in whether the reload key is passed on to the sub-category
        // screen.
        IsReloadAdProductListKey?.let { key ->
            val args = listOf(
                "categoryNode" to node,
                "ProductIds" to productIds,
                "IsReloadAdProductListKey" to key,
                "ENTERPAGEWITHTYPEKEY" to assignCategoriesViewModel.enterPageWithTypeLiveData.value!!.identifier
            ).toTypedArray()
            startActivityForResult<CreateFacebookAdSelectSubCategory>(
                10003,
                *args)
        } ?: run {
            val args = listOf(
                "categoryNode" to node,
                "ProductIds" to productIds,
                "ENTERPAGEWITHTYPEKEY" to assignCategoriesViewModel.enterPageWithTypeLiveData.value!!.identifier
            ).toTypedArray()
            startActivityForResult<CreateFacebookAdSelectSubCategory>(
                10003,
                *args)
        }
    }
}
