/*
 * Keeps one process-wide store for a Google ad being created or edited, covering the merchant
 * center model, campaign name, budget, bid strategy and the products the ad covers. Callers read
 * and write most fields directly, but the product set changes only through the three confirmChange
 * methods, which all go through one private helper that also sets the reload flag. editAdContent
 * fills the state from an existing PerformanceAdModel, and onClearData returns most of it to
 * defaults. The first-start flag lives in preferences, not in memory.
 */
package com.garmerel.boutir.activity.google.tools

import android.util.Log

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.google.models.BidStrategyModel
import com.garmerel.boutir.activity.google.models.MerchantCenterModel
import com.garmerel.boutir.activity.google.models.OnboardTaskModel
import com.garmerel.boutir.activity.google.models.PerformanceAdModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.manager.ChangeProductSetType
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.utils.AppUtils

class GoogleAdCreateRepository {

    private val firstTimeStartKey = "IsFirstTimeStartGoogleOnBoard"
    var merchantCenterModel: MerchantCenterModel? = null
    var adKey: String? = null
    /**
     * The helper sets this true for the all and category types and false for oneByOne; onClearData
     * also sets it false.
     */
    var isReloadProduct: Boolean = false
        private set
    var campaignName: String = ""
    var budget: BudgetModel? = null
    val selectedProducts = mutableListOf<ProductModel>()
    var selectCategory: CategoryTreeModel? = null
        private set
    var bidStrategy: BidStrategyModel? = null
    var checkTaskType = CheckTaskListType.normal
    var settingAdType: SettingAdType = SettingAdType.creation
        private set
    var changeProductSetType: ChangeProductSetType = ChangeProductSetType.normal
        private set
    var isOnlySetMC = false


    /**
     * Kept through PreferencesManager under firstTimeStartKey, so it outlives the process; the
     * getter returns the negation of the stored boolean.
     */
    var isFirstTimeStart: Boolean
        get() = !PreferencesManager.shared.readBooleanData(firstTimeStartKey)
        set(firstTime) = PreferencesManager.shared.saveDefaultData(firstTimeStartKey, firstTime)

    /**
     * The Holder object creates the instance and the lazy delegate only reads it, so every use of
     * shared sees the same repository.
     */
    private object Holder {
        val repository = GoogleAdCreateRepository()
    }

    companion object {
        val shared: GoogleAdCreateRepository by lazy {
            Holder.repository
        }
    }

    /**
     * Reads the task from merchantCenter when checkTaskType is merchantCenter and from
     * adAccountTask otherwise; it is null if merchantCenterModel or the chosen part is null.
     */
    val taskModel: OnboardTaskModel?
        get() {
            return if (checkTaskType == CheckTaskListType.merchantCenter) {
                merchantCenterModel?.merchantCenter?.task
            } else merchantCenterModel?.adAccountTask?.task
        }

    /**
     * adKey and checkTaskType are not touched here and keep their values across a reset.
     */
    fun onClearData() {
        changeProductSetType = ChangeProductSetType.normal
        merchantCenterModel = null
        isReloadProduct = false
        campaignName = ""
        selectedProducts.clear()
        selectCategory = null
        budget = null
        bidStrategy = null
        settingAdType = SettingAdType.creation
        isOnlySetMC = false
        if (AppUtils.shared.isDebug()) {
            Log.i(GoogleAdCreateRepository::class.java.simpleName, "Google Create Data reset")
        }
    }

    fun confirmChangeCategory(selectCategory: CategoryTreeModel?, isReSetData: Boolean) {
        confirmChangeProductSetType(
            type = ChangeProductSetType.category,
            selectCategory = selectCategory,
            selectedProducts = mutableListOf(),
            isReSetData = isReSetData
        )
    }

    fun confirmChangeAllProduct(isReSetData: Boolean) {
        confirmChangeProductSetType(
            type = ChangeProductSetType.all,
            selectCategory = null,
            selectedProducts = mutableListOf(),
            isReSetData = isReSetData
        )
    }

    /**
     * toMutableList copies the caller's list, and the helper copies again into selectedProducts,
     * so later edits to the argument are not seen.
     */
    fun confirmChangeProducts(selectedProducts: List<ProductModel>, isReSetData: Boolean) {
        confirmChangeProductSetType(
            type = ChangeProductSetType.oneByOne,
            selectCategory = null,
            selectedProducts = selectedProducts.toMutableList(),
            isReSetData = isReSetData
        )
    }

    /**
     * Products are appended without clearing selectedProducts first; a null googleAdItemModels or
     * items list adds nothing. Each item becomes a bare ProductModel with only id, title,
     * description and one photo.
     */
    fun editAdContent(adModel: PerformanceAdModel) {
        adKey = adModel.key
        campaignName = adModel.adName
        bidStrategy = adModel.getBidStrategyModel()
        budget = adModel.getBudgetModel()
        settingAdType = SettingAdType.Performance
        val data = adModel.googleAdItemModels
        selectedProducts.addAll(
            data?.items?.map { item ->
                return@map ProductModel().apply {
                    itemId = item.itemId
                    itemTitle = item.name
                    itemDescription = item.description
                    itemPhotos += item.imageUrl
                }
            }?.toMutableList() ?: mutableListOf()
        )
    }

    /**
     * When isReSetData is false nothing changes, so type, category and products stay as they were.
     */
    private fun confirmChangeProductSetType(
        type: ChangeProductSetType,
        selectCategory: CategoryTreeModel?,
        selectedProducts: List<ProductModel>,
        isReSetData: Boolean
    ) {
        if (isReSetData) {
            this.selectedProducts.clear()
            this.selectCategory = null
            isReloadProduct = false
            if (type == ChangeProductSetType.oneByOne) {
                this.selectedProducts.addAll(selectedProducts)
            }
            // Example: all clears the products, sets the category to null and isReloadProduct to
            // true; oneByOne with two products stores those two and leaves isReloadProduct false.
            if (type == ChangeProductSetType.all || type == ChangeProductSetType.category) {
                isReloadProduct = true
            }
            this.selectCategory = selectCategory
            changeProductSetType = type
        }
    }

}
