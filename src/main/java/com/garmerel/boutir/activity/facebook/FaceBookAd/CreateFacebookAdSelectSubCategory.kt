/*
 * Lets the user walk down a category tree to pick the category for a Facebook ad, reusing the
 * sub-category screen it extends. Each deeper level opens another copy of this activity with the
 * node, product ids, entry type and, when present, the reload key. A pick hands its first node to
 * the ad-creation repository from a Koin scope; going back reports a null category with false when
 * the product-set type is not category.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookAdCreateRepository
import com.garmerel.boutir.activity.product.category.AssignSubCateViewActivity
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.di.DataModuleScope
import com.garmerel.boutir.manager.ChangeProductSetType
import com.garmerel.boutir.manager.FinishActivityManager
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.koin.android.ext.android.getKoin

class CreateFacebookAdSelectSubCategory : AssignSubCateViewActivity() {
    /**
     * Resolved on first use, so the ad-creation Koin scope must already exist by the time back or
     * a pick touches it.
     */
    private val createAdProtocol by lazy {
        val scope = getKoin().getScope(DataModuleScope.createFBAdScopeSection.sectionId)
            .getScope(DataModuleScope.createFBAdScopeSection.sectionId)
        scope.get<FacebookAdCreateRepository>()
    }

    override fun onBackPressed() {
        if (createAdProtocol.changeProductSetType != ChangeProductSetType.category) {
            createAdProtocol.confirmChangeCategory(null, false)
        }
        super.onBackPressed()
    }

    override fun openSubCatePage(node: com.garmerel.boutir.activity.product.category.models.CategoryTreeModel) {
        if (!checkCellArrowState(node)) {
            return
        }

        // A present reload key is passed one level deeper, so whichever level makes the pick can
        // post the refresh; without one that extra is left out.
        IsReloadAdProductListKey?.also { reloadKey ->
            startActivityForResult<CreateFacebookAdSelectSubCategory>(10004,
                "categoryNode" to node,
                "ProductIds" to productIds,
                "IsReloadAdProductListKey" to reloadKey,
                "ENTERPAGEWITHTYPEKEY" to enterPageWithType.identifier
            )
        } ?: startActivityForResult<CreateFacebookAdSelectSubCategory>(10004,
            "categoryNode" to node,
            "ProductIds" to productIds,
            "ENTERPAGEWITHTYPEKEY" to enterPageWithType.identifier
        )
    }

    /**
     * An empty selection shows a hint and keeps the page open; otherwise only the first node is
     * used, and the detail page is started only when no reload key came in.
     */
    override fun onHandleSuccessAndBack(data: List<com.garmerel.boutir.activity.product.category.models.CategoryTreeModel>) {

        if (data.isEmpty()) {
            showMessageDialog(R.string.TXT_Mutiple_Category_Products_Assign_Other_Category_Hint)
            return
        }
        createAdProtocol.confirmChangeCategory(data.firstOrNull(), true)

        IsReloadAdProductListKey?.also { reloadKey ->
            /// 通知刷新廣告產品列表
            LiveEventBus.get(reloadKey, Boolean::class.java).post(true)
            /// 關閉中間的的 ActivityViews
            FinishActivityManager.shared.finishTargetAfterActivity(CreateFacebookAdDetailActivity::class.java)
        } ?: run {
            startActivity<CreateFacebookAdDetailActivity>()
        }
    }
}
