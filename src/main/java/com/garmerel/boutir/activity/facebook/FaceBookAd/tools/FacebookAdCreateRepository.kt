/*
 * Holds the in-progress state of a Facebook ad being created or edited, and serves it to the
 * ad-creation screens through the CreateAdProtocol overrides. All form data lives in one
 * CreateAdFormModel. Setters and computed getters reach it through safe calls, so while it is null
 * (after clearFromData) writes are dropped and reads fall back to defaults. The model is filled in
 * one of three ways: by the constructor, from a saved draft's JSON, or from an existing campaign.
 * Product-set changes all go through one private routine that clears and rebuilds the product list
 * and tells the base class whether products must be reloaded.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.tools

import android.util.Log
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdFormModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.FacebookDraftModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAudienceResponse
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModelHelper
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.manager.ChangeProductSetType
import com.garmerel.boutir.manager.CreateAdProtocol
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.model.BudgetDurationModel
import com.garmerel.boutir.model.FacebookAdCampaignModel
import com.garmerel.boutir.utils.AppUtils

class FacebookAdCreateRepository:CreateAdProtocol() {

    private val firstTimeStartKey:String = "IsFirstOpenAdOnBoarding"


    private val firstTimePlaceKey = "IsFirstTimePlaceFBAdsKey"
    /**
     * Persists the onboarding flag under firstTimeStartKey in shared preferences, so the value
     * survives across repository instances.
     */
    var isFirstTimeStart:Boolean
        get() {
            return PreferencesManager.shared.readBooleanData(firstTimeStartKey)
        }
        set(value) {
            PreferencesManager.shared.saveDefaultData(firstTimeStartKey,value)
        }

    var isFirstTimePlace: Boolean
        get() {
            return !PreferencesManager.shared.readBooleanData(firstTimePlaceKey)
        }
        set(newValue) {
            PreferencesManager.shared.saveDefaultData(firstTimePlaceKey, newValue)
        }

    /**
     * Central form state. The init block creates it, clearFromData nulls it, and the two setUp
     * methods replace it with a fresh instance rather than mutating the old one.
     */
    var createAdFromModel: CreateAdFormModel? = null
    var editAdDraft: FacebookDraftModel? = null
    var createAudienceTemplate : SavedAudiencesModel? = null
    var originAudience: SettingAudienceResponse? = null
    var selectCategory: CategoryTreeModel? = null

    /**
     * Kept apart from createAdFromModel.settingAdType. The isCreationType, isPerformanceType and
     * isExtendType getters read the model's value, not this field.
     */
    var settingAdType: EditSettingAdType = EditSettingAdType.creation
    /**
     * UI edit switches. reSetData puts all of them except isRefreshDraftList back to true. The
     * setUp methods can turn isEditAdName and isEditAdBudget off.
     */
    var isHiddenEditProduct = true
    var isEditItemProduct = true
    var isEditAdName = true
    var isEditAdDescription = true
    var isEditAdBudget = true
    var isRefreshDraftList = true
    val createAdType: CreateAdType
        get() {
            // Falls back to carousel only when no model exists. A freshly constructed model is set
            // to dynamic instead.
            return createAdFromModel?.createAdType ?: CreateAdType.carousel
        }
    val isDynamicType: Boolean
        get() {
            // True for the plain dynamic type and also for its retarget and easy-setting variants,
            // so carousel is the only shown type outside this group.
            return isContainerType(CreateAdType.dynamic) || isDynamicReTargetType || isDynamicEasySettingType
        }

    val isDynamicReTargetType: Boolean
        get() {
            return isContainerType(CreateAdType.dynamicReTarget)
        }
    val isDynamicEasySettingType: Boolean
        get() {
            return isContainerType(CreateAdType.dynamicEasySetting)
        }


    val isCarouselType: Boolean
        get() {
            return isContainerType(CreateAdType.carousel)
        }


    val isCreationType: Boolean
        get() {
            return createAdFromModel?.settingAdType == EditSettingAdType.creation
        }
    val isPerformanceType: Boolean
        get() {
            return createAdFromModel?.settingAdType == EditSettingAdType.performance
        }
    val isExtendType: Boolean
        get() {
            return createAdFromModel?.settingAdType == EditSettingAdType.extend
        }

    val adProductList: List<CreateAdProductModel>
        get() {
            return createAdFromModel?.adProductList ?: listOf()
        }

    val category: CategoryTreeModel?
        get() {
            return createAdFromModel?.selectedCategory
        }

    val selectedAudience: SavedAudiencesModel
        get() {
            // Returns a copy() of the stored audience, or a new empty SavedAudiencesModel when
            // none is set, so callers always get a non-null value.
            return createAdFromModel?.targetAudiences?.copy() ?: SavedAudiencesModel()
        }

    val budget: BudgetModel?
        get() {
            return createAdFromModel?.budget

        }

    val productAudienceDays: Int
        get() {
            // The day count only applies to retarget ads. A retarget model with no stored value
            // reports 14, and every other type reports -1.
            if (isDynamicReTargetType) {
                return createAdFromModel?.productAudienceDays?: 14
            }
            return -1
        }

    val isSelectedCategory: Boolean
        get() {
            return createAdFromModel?.selectedCategory != null
        }

    /**
     * Ad name limit exposed through getAdNameMaxInputCount. It can be changed at runtime with
     * setAdNameMaxInputCount.
     */
    private var adNameMaxInputCount: Int = 40

    private var adDescMaxInputCount: Int = 1000

    /**
     * The minimum is 5 items for any dynamic variant and 3 otherwise. hasNextStep checks counts
     * against it.
     */
    val minAdItemCount: Int
        get() {
            return if (isDynamicType) {
                5
            } else {
                3
            }
        }

    init {
        // Runs during construction, so a new repository always starts with a dynamic,
        // creation-mode model.
        initCreateFormModel()
    }


    /**
     * Only called from init. After clearFromData nothing shown recreates the model except
     * initCreateAdFormModel or initCreateAdFormAdDetail.
     */
    private fun initCreateFormModel(){
        if (createAdFromModel == null) {
            createAdFromModel = CreateAdFormModel()
            createAdFromModel?.settingAdType = EditSettingAdType.creation
            createAdFromModel?.createAdType = CreateAdType.dynamic
        }
    }

    /**
     * Copies most form fields onto the existing model but leaves productAudienceDays untouched.
     * adProductList is assigned by reference, so the source's list object becomes the model's
     * list.
     */
    fun updateCreateAdFormModel(source: CreateAdFormModel) {
        createAdFromModel?.adName = source.adName
        createAdFromModel?.adDesc = source.adDesc
        createAdFromModel?.adProductList = source.adProductList
        createAdFromModel?.budget = source.budget
        createAdFromModel?.createAdType = source.createAdType
        createAdFromModel?.selectedCategory = source.selectedCategory
        createAdFromModel?.settingAdType = source.settingAdType
        createAdFromModel?.targetAudiences = source.targetAudiences
        createAdFromModel?.adKey = source.adKey
    }

    fun updateCreateAdDetail(source: CreateAdFormModel) {
        createAdFromModel?.adName = source.adName
        createAdFromModel?.adDesc = source.adDesc
    }

    fun setAdName(text: String) {
        createAdFromModel?.adName = text
    }

    fun setAdDesc(text: String) {
        createAdFromModel?.adDesc = text
    }

    /**
     * Switching to retarget always sets the day count to 14, which overwrites any value set before
     * the switch.
     */
    fun setCreateType(createAdType: CreateAdType) {
        createAdFromModel?.createAdType = createAdType
        if (isDynamicReTargetType) {
            createAdFromModel?.productAudienceDays = 14
        }
    }

    fun setAudiences(audiencesModel: SavedAudiencesModel?) {
        createAdFromModel?.targetAudiences = audiencesModel
    }

    fun setOriginAudiences(response: SettingAudienceResponse?) {
        originAudience = response
    }

    fun setBudget(budgetModel: BudgetModel?) {
        createAdFromModel?.budget = budgetModel
    }

    fun setProductAudienceDays(days: Int) {
        createAdFromModel?.productAudienceDays = days
    }

    /**
     * Drops the whole model and the origin audience, unlike reSetData, which keeps the model
     * object and blanks its fields.
     */
    fun clearFromData() {
        createAdFromModel = null
        originAudience = null
        if (AppUtils.shared.isDebug()) {
            Log.i(
                FacebookAdCreateRepository::class.java.simpleName,
                "FacebookAdCreateRepository.clearFromData -> 清空信息完成"
            )
        }
    }

    /**
     * Returns the form to a blank dynamic creation state. It also clears the draft being edited
     * and re-enables every edit switch that the setUp methods may have disabled.
     */
    fun reSetData() {
        createAdFromModel?.createAdType = CreateAdType.dynamic
        createAdFromModel?.settingAdType = EditSettingAdType.creation
        createAdFromModel?.adProductList?.clear()
        createAdFromModel?.selectedCategory = null
        createAdFromModel?.adDesc = ""
        createAdFromModel?.adName = ""
        createAdFromModel?.budget = null
        createAdFromModel?.targetAudiences = null
        createAdFromModel?.adKey = null
        createAdFromModel?.productAudienceDays = -1
        originAudience = null
        isEditAdName = true
        isEditAdDescription = true
        isHiddenEditProduct = true
        isEditItemProduct = true
        editAdDraft = null
        isEditAdBudget = true
    }

    /**
     * With a carousel, 2 items gives false and 3 gives true. Any dynamic variant needs at least 5.
     * Types outside both groups always pass.
     */
    fun hasNextStep(count: Int): Boolean {
        if (isCarouselType) {
            return count >= minAdItemCount
        } else if (isDynamicType) {
            return count >= minAdItemCount
        }
        return true
    }

    /**
     * Dynamic ads have no upper limit. For other types, 10 items is allowed and 11 reports true.
     */
    fun isMaxAdItemCount(count: Int): Boolean {
        if (isDynamicType) {
            return false
        }
        val itemCount = 10
        return count > itemCount
    }

    fun confirmChangeProducts(selectedProducts: List<CreateAdProductModel>, isReSetData: Boolean) {
        confirmChangeProductSetType(ChangeProductSetType.oneByOne, selectedProducts = selectedProducts, isReSetData = isReSetData)
    }

    /**
     * Matches by productId and removes only the first match. It then asks the base class to reload
     * products.
     */
    fun removeProduct(item: CreateAdProductModel) {
        val isListEmpty = createAdFromModel?.adProductList?.isEmpty() ?: true
        if (isListEmpty) {
            return
        }
        val removeIndex = createAdFromModel?.adProductList?.indexOfFirst { it.productId == item.productId }
        // indexOfFirst gives -1 when no product matches, and then the list is left unchanged.
        if (removeIndex != -1) {
            createAdFromModel?.adProductList?.removeAt(removeIndex ?: 0)
            setReloadProduct(true)
        }
    }

    fun initCreateAdFormModel(draftModel: FacebookDraftModel) {
        setUpAdFormModelWithDraft(draftModel)
    }

    fun initCreateAdFormAdDetail(adModel: FacebookAdCampaignModel, settingType: EditSettingAdType) {
        setUpAdFormAdDetail(adModel, settingType)
    }

    /**
     * Easy-setting ads show the description in 3 lines. Every other type returns -1.
     */
    override fun getAdDescDisplayLineCount(): Int {
        return if (isDynamicEasySettingType) {
            3
        } else {
            -1
        }
    }

    override fun getAdNameMaxInputCount(): Int {
        return adNameMaxInputCount
    }

    fun setAdNameMaxInputCount(adNameMaxInputCount: Int) {
        this.adNameMaxInputCount = adNameMaxInputCount
    }

    override fun getAdDescMaxInputCount(): Int {
        return adDescMaxInputCount
    }

    fun setAdDescMaxInputCount(adDescMaxInputCount: Int) {
        this.adDescMaxInputCount = adDescMaxInputCount
    }

    /**
     * Unwraps the ProductModel held by each CreateAdProductModel, keeping list order.
     */
    override fun getSelectedProducts(): MutableList<ProductModel> {
        return adProductList.map { it.adProductModel } as MutableList<ProductModel>
    }

    /**
     * Starts from the default duration. For easy-setting ads it raises both the minimum and the
     * preset daily amount to 120 and sets offSet to 7.
     */
    override fun getCreateAdBudgetDuration(): BudgetDurationModel {
        val fbAdBudgetDuration = BudgetDurationModel.defaultFBAdBudgetDuration()
        if (!isDynamicEasySettingType) {
            return fbAdBudgetDuration
        }

        fbAdBudgetDuration.minDailyAmount = 120
        fbAdBudgetDuration.dailyAmount = 120
        fbAdBudgetDuration.offSet = 7
        return fbAdBudgetDuration

    }

    /**
     * Passes the currently selected category, which may be null, to the helper to pick out the
     * selected child node.
     */
    override fun getCheckChildCategory(): CategoryTreeModel? {
        return CategoryTreeModelHelper.shared.filterSelectedChildNode(category)
    }

    override fun confirmChangeCategory(
        selectCategory: CategoryTreeModel?,
        isReSetData: Boolean
    ) {
        confirmChangeProductSetType(ChangeProductSetType.category, selectCategory = selectCategory, isReSetData = isReSetData)
    }

    override fun confirmChangeAllProduct(isReSetData: Boolean) {
        confirmChangeProductSetType(ChangeProductSetType.all, isReSetData = isReSetData)
    }

    /**
     * Resets with the normal type. The list ends up empty, no category is set, and the reload flag
     * stays false.
     */
    override fun onResetCreateAdProductData() {
        confirmChangeProductSetType(ChangeProductSetType.normal, isReSetData = true)
    }

    private fun isContainerType(type: CreateAdType): Boolean {
        return createAdFromModel?.createAdType == type
    }

    /**
     * Does nothing unless isReSetData is true. Otherwise it always empties the list and category
     * first, so a oneByOne selection replaces the old products instead of adding to them.
     */
    private fun confirmChangeProductSetType(type: ChangeProductSetType,
                                            selectCategory: CategoryTreeModel? = null,
                                            selectedProducts: List<CreateAdProductModel> = emptyList(),
                                            isReSetData: Boolean) {
        if (isReSetData) {
            createAdFromModel?.adProductList?.clear()
            createAdFromModel?.selectedCategory = null
            setReloadProduct(false)
            if (type == ChangeProductSetType.oneByOne) {
                createAdFromModel?.adProductList?.addAll(selectedProducts)
            }
            // All-products and category selections carry no explicit product list, so they are the
            // only types that turn the reload flag back on after it was cleared.
            if (type == ChangeProductSetType.all ||
                type == ChangeProductSetType.category) {
                setReloadProduct(true)
            }
            // Only confirmChangeCategory passes a category, so every other type leaves
            // selectedCategory null here.
            createAdFromModel?.selectedCategory = selectCategory
            setChangeProductSetType(type)
        }

    }

    private fun setUpAdFormModelWithDraft(draftModel: FacebookDraftModel) {
        // The draft is recorded before the null-data check. A draft without data is still kept as
        // editAdDraft while the current model stays unchanged.
        editAdDraft = draftModel
        val formModel = CreateAdFormModel()

        val data = draftModel.data ?: return

        val budget: Int? = if (data.has("budget")) {
            data["budget"].asInt
        } else {
            null
        }
        val startTime = if (data.has("start_datetime")) {
            data["start_datetime"].asLong
        } else {
            null
        }
        val endTime = if (data.has("end_datetime")) {
            data["end_datetime"].asLong
        } else {
            -1L
        }

        // A budget is built only when both budget and start_datetime are present. A missing
        // end_datetime becomes -1L.
        if (budget != null && startTime != null) {
            formModel.budget = BudgetModel(budget, startTime, endTime)
        }

        // Easy-setting drafts store several names. They are joined with newlines, so ["A","B"]
        // becomes "A\nB".
        val name = if (draftModel.getDraftType() == CreateAdType.dynamicEasySetting) {
            if (data.has("names")) {
                data["names"].asJsonArray.map {
                    it.asString
                }.joinToString("\n")
            } else {
                ""
            }
        } else {
            if (data.has("name")) {
                data["name"].asString
            } else {
                ""
            }
        }

        formModel.adName = name

        formModel.adDesc = if (data.has("description")) {
            data["description"].asString
        } else {
            ""
        }

        formModel.targetAudiences = draftModel.getSaveAudience()
        val products = mutableListOf<ProductModel>()

        // Each product object must contain id, image_url, description and name. Reading a missing
        // key with Gson yields null, and calling asString on it throws.
        data["products"]?.asJsonArray?.let {
            it.forEach { productElement ->
                val productJson = productElement.asJsonObject
                ProductModel().apply {
                    itemId = productJson["id"].asString
                    itemPhotos = arrayListOf(productJson["image_url"].asString)
                    itemDescription = productJson["description"].asString
                    itemTitle = productJson["name"].asString
                }.also {
                    products.add(it)
                }
            }
        }

        val adProductModel = products.map {
            CreateAdProductModel(it.itemTitle, it.itemDescription?: "", it)
        }.toMutableList()

        formModel.adProductList = adProductModel
        formModel.createAdType = draftModel.getDraftType()
        formModel.settingAdType = EditSettingAdType.creation
        // Drafts without product_audience_days get -1, the same value reSetData uses for "not
        // set".
        formModel.productAudienceDays = if (data.has("product_audience_days")) {
            data["product_audience_days"].asInt
        } else {
            -1
        }
        // Easy-setting drafts lock the name field. This depends on the joined multi-name string
        // built above.
        isEditAdName = draftModel.getDraftType() != CreateAdType.dynamicEasySetting
        createAdFromModel = formModel
    }

    /**
     * Builds a new model from an existing campaign, so fields not copied here keep
     * CreateAdFormModel's defaults. For example, adDesc stays at its default when the creative has
     * no description.
     */
    private fun setUpAdFormAdDetail(adModel: FacebookAdCampaignModel, settingType: EditSettingAdType) {
        val formModel = CreateAdFormModel()
        formModel.adName = adModel.name
        adModel.creative?.description?.let {
            formModel.adDesc = it
        }
        formModel.createAdType = adModel.adType ?: CreateAdType.dynamic
        val adProducts = adModel.creative?.items?.map {item ->
            ProductModel().apply {
                itemId = item.itemId
                itemPhotos = mutableListOf(item.imageUrl)
            }.let {
                CreateAdProductModel(item.name, item.description, it)
            }
        }
        formModel.adProductList = adProducts?.toMutableList() ?: mutableListOf()

        // Performance and extend edits inherit the live campaign's budget, dates and key, and the
        // budget is locked. Only reSetData unlocks it again.
        if (settingType != EditSettingAdType.creation) {
            formModel.budget = BudgetModel(adModel.campaign.budget,
                adModel.startTime,
                adModel.endTime)
            isEditAdBudget = false
            formModel.adKey = adModel.key
        }

        if (adModel.adSet?.targetAudience != null) {
            val targetAudience = adModel.adSet?.targetAudience
            // Except in extend mode, the serviceKey is cleared on the same audience object the
            // campaign's adSet holds.
            if (settingType != EditSettingAdType.extend && targetAudience != null) {
                targetAudience.serviceKey = null
            }

            formModel.targetAudiences = targetAudience
        }

        adModel.adSet?.let {
            formModel.productAudienceDays = it.productAudienceDays
        }
        formModel.settingAdType = settingType
        createAdFromModel = formModel
    }

}
