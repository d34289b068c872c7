/*
 * Lets the user drill down a category tree to pick a subcategory while creating a Google ad.
 * Opening a node starts another instance of this same activity. Each instance passes on the node,
 * the product ids, the entry type and, if it has one, the refresh key. All instances share the one
 * repository singleton. On back, the repository gets confirmChangeCategory(null, false) unless the
 * product set type is category. On success, the first chosen node is confirmed, a refresh event is
 * posted when a key exists, and then FinishActivityManager is called with CreateGoogleAdActivity.
 */
package com.garmerel.boutir.activity.google

import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import com.garmerel.boutir.activity.product.category.AssignSubCateViewActivity
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.manager.ChangeProductSetType
import com.garmerel.boutir.manager.FinishActivityManager
import org.jetbrains.anko.startActivityForResult

class CreateGoogleAdSelectSubCategory : AssignSubCateViewActivity() {

    /**
     * LiveEventBus channel name handed down from the launching page. It is null when no refresh
     * key was passed in, and then no event is posted on success.
     */
    private val confirmSelectedCateRefresh: String? by lazy { intent.getStringExtra("ConfirmSelectedSubCateRefreshKey") }

    private val createAdRepository by lazy { GoogleAdCreateRepository.shared }

    // Life Circle
    override fun onBackPressed() {
        // Back skips the reset when the product set type is category; in every other case it tells
        // the repository with null and false before the page closes.
        if (createAdRepository.changeProductSetType != ChangeProductSetType.category) {
            createAdRepository.confirmChangeCategory(null, false)
        }
        super.onBackPressed()
    }

    override fun openSubCatePage(node: CategoryTreeModel) {
        if (!checkCellArrowState(node)) {
            return
        }
        // Both branches build the same launch with request code 10004. The only difference is that
        // the refresh key is added only when it is non-null, because of the !! on it.
        if (confirmSelectedCateRefresh == null) {
            startActivityForResult<CreateGoogleAdSelectSubCategory>(
                requestCode = 10004,
                "categoryNode" to (node),
                "ProductIds" to productIds,
                "ENTERPAGEWITHTYPEKEY" to enterPageWithType.identifier
            )
        } else {
            startActivityForResult<CreateGoogleAdSelectSubCategory>(
                requestCode = 10004,
                "categoryNode" to (node),
                "ProductIds" to productIds,
                "ConfirmSelectedSubCateRefreshKey" to confirmSelectedCateRefresh!!,
                "ENTERPAGEWITHTYPEKEY" to enterPageWithType.identifier
            )
        }
    }

    override fun onHandleSuccessAndBack(data: List<CategoryTreeModel>) {
        // An empty selection shows a hint and leaves the repository and the page stack as they
        // are.
        if (data.isEmpty()) {
            showMessageDialog(R.string.TXT_Mutiple_Category_Products_Assign_Other_Category_Hint)
            return
        }
        when {
            data.size >= 0 -> {
                // Only the first selected node is sent to the repository, with true, even when
                // several are chosen.
                createAdRepository.confirmChangeCategory(data.firstOrNull(), true)
                confirmSelectedCateRefresh?.let {
                    LiveEventBus.get(it, Boolean::class.java).post(true)
                }
                // This runs last, so the repository and the bus are already updated when it is
                // called.
                FinishActivityManager.shared.finishTargetAfterActivity(CreateGoogleAdActivity::class.java)
            }
            else -> {
                showMessageDialog(R.string.TXT_Promotion_Google_Check_Product_Count)
            }
        }
    }
}
