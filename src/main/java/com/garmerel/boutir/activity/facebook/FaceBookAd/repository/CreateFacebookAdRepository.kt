/*
 * Builds request bodies and query strings for Facebook ad, audience, draft, preview and budget
 * calls, and hands them to extension functions on RxServiceFactory.shared, returning either Rx
 * Observables or suspend results. Several methods first copy App.me.serverParams() into the map
 * they send. Audience bodies come from createAudienceParams, which nests the fields under
 * "target_audience". Draft and ad bodies come from mergeFBDraftParams, which reuses that audience
 * builder; mergeCreateFaceBookAd then trims the result for ad creation. The class keeps no state,
 * so its methods can be called in any order.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.repository

import com.google.gson.JsonObject
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdFormModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAudienceResponse
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.CreateAdType
import com.garmerel.boutir.activity.product.category.models.ProductListResult
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getAccountItems
import com.garmerel.boutir.manager.rx.getSimpleAccountItems
import com.garmerel.boutir.manager.rx.searchProducts
import com.garmerel.boutir.manager.rx.getSaveAudiences
import com.garmerel.boutir.manager.rx.searchCustomAudience
import com.garmerel.boutir.manager.rx.onCreateAudience
import com.garmerel.boutir.manager.rx.onEditAudience
import com.garmerel.boutir.manager.rx.getEasySettingAudience
import com.garmerel.boutir.manager.rx.saveFacebookDrafts
import com.garmerel.boutir.manager.rx.onCreateAd
import com.garmerel.boutir.manager.rx.onExtendFacebookAd
import com.garmerel.boutir.manager.rx.onPreviewAd
import com.garmerel.boutir.manager.rx.getBudgetDetail
import com.garmerel.boutir.utils.BTThrowable

import io.reactivex.rxjava3.core.Observable

class CreateFacebookAdRepository {
    fun getProductList(
        params: HashMap<String, String>
    ): Observable<DataRepository.SingleResponse<ProductListResult>> {
        // Writes into the caller's own map, so the caller sees the added entries afterwards; a
        // server param replaces any caller entry with the same key.
        App.me.serverParams().forEach { entry ->
            params[entry.key] = entry.value
        }
        // getAccountItems emits a pair, and only its first element reaches the caller.
        return RxServiceFactory.shared.getAccountItems(params)
            .map { it.first }
    }

    fun searchProduct(searchText: String, accountId: String): Observable<DataRepository.SingleResponse<ProductListResult>> {
        return RxServiceFactory.shared.searchProducts(searchText, accountId)
    }

    fun getSaveAudiences(): Observable<DataRepository.ListResponse<SavedAudiencesModel>> {
        return RxServiceFactory.shared.getSaveAudiences()
    }

    fun searchCustomAudience(params: HashMap<String, String>): Observable<Pair<JsonObject?, BTThrowable?>> {
        App.me.serverParams().forEach { entry ->
            params[entry.key] = entry.value
        }
        return RxServiceFactory.shared.searchCustomAudience(params)
    }

    /**
     * With isCreate false, a non-empty serviceKey is sent as "key" inside the audience, and
     * isHidden becomes "is_hidden". Server params go at the top level beside "target_audience",
     * not inside it.
     */
    suspend fun onCreateAudience(audienceModel: SavedAudiencesModel, isCreate: Boolean = true, isHidden: Boolean = false): Pair<String, BTThrowable?> {
        val parameters = createAudienceParams(audienceModel, isCreate, isHidden)
        App.me.serverParams().forEach { entry ->
            parameters[entry.key] = entry.value
        }
        return RxServiceFactory.shared.onCreateAudience(parameters)
    }

    fun onEditAudience(targetAudienceKey: String, audienceModel: SavedAudiencesModel): Observable<Pair<String, BTThrowable?>> {
        // Always builds the body as a non-hidden edit, so the audience's own serviceKey is
        // included when present, next to the separately passed targetAudienceKey.
        val parameters = createAudienceParams(audienceModel, false, false)
        App.me.serverParams().forEach { entry ->
            parameters[entry.key] = entry.value
        }
        return RxServiceFactory.shared.onEditAudience(targetAudienceKey, parameters)
    }

    suspend fun getEasySettingAudience(): DataRepository.SingleResponse<SettingAudienceResponse> {
        return RxServiceFactory.shared.getEasySettingAudience()
    }

    /**
     * Sends {"draft": {"data": draft fields, "name": draftName}}. "draftType" is added to the map
     * returned by mergeFBDraftParams, so it sits inside "data" and not at the top level.
     */
    suspend fun onSaveDraft(createAdModel: CreateAdFormModel, draftName: String): Pair<Boolean, BTThrowable?> {
        return RxServiceFactory.shared.saveFacebookDrafts(hashMapOf<String, Any?>().apply {
            put("draft",
                hashMapOf<String, Any?>().apply {
                    put("data",
                        mergeFBDraftParams(createAdModel).apply {
                            put("draftType", createAdModel.createAdType.identifier)
                        })
                    put("name", draftName)
                })
        })
    }

    /**
     * The model and the built body are both passed on; a non-null draftKey is added to the body as
     * "draft_key".
     */
    suspend fun onCreateAd(createAdModel: CreateAdFormModel, draftKey: String? = null): Pair<Boolean, BTThrowable?> {
        return RxServiceFactory.shared.onCreateAd(createAdModel, mergeCreateFaceBookAd(createAdModel, draftKey))
    }

    fun onExtendFacebookAd(adKey: String, budgetModel: BudgetModel): Observable<Pair<Boolean, BTThrowable?>> {
        return RxServiceFactory.shared.onExtendFacebookAd(adKey, hashMapOf<String, Any?>().apply {
            // An endDatetime of 0 or less counts as unset and is left out, while "budget" is
            // always sent.
            if (budgetModel.endDatetime > 0) {
                put("end_datetime", budgetModel.endDatetime)
            }
            put("budget", budgetModel.budget)
        })
    }

    fun getSimpleAccountItems(categoryId: String, isFilterUnPublish: Boolean = true): Observable<DataRepository.ListResponse<ProductModel>>{
        return RxServiceFactory.shared.getSimpleAccountItems(categoryId, isFilterUnPublish)
    }

    /**
     * The body holds only "products" and "description", with each product in the same four-key
     * shape mergeFBDraftParams uses; "/preview" is appended to the ad type's create URL.
     */
    fun onPreviewAd(createAdModel: CreateAdFormModel): Observable<Pair<String?, BTThrowable?>>{
        val createAdType = createAdModel.createAdType
        val adDescription = createAdModel.adDesc
        var adProductList = createAdModel.adProductList
        val products: List<HashMap<String, Any?>> = adProductList.map { product ->
            hashMapOf<String, Any?>().also { map ->
                map["description"] = product.adProductDescription
                map["image_url"] = product.itemServiceUrl
                map["id"] = product.productId
                map["name"] = product.adProductName
            }
        }
        val parameters = hashMapOf<String, Any?>().apply {
            this["products"] = products
            this["description"] = adDescription
        }
        return RxServiceFactory.shared.onPreviewAd("${createAdType.getCreateAdUrl()}/preview", parameters)
    }

    fun getBudgetDetail(budgetModel: BudgetModel): Observable<Triple<String, String, BTThrowable?>>{
        // Values are concatenated into the query string without encoding, so a start of 100, an
        // end of 200 and a budget of 5.0 give "...start_datetime=100&end_datetime=200&budget=5.0".
        val url = "ads/facebook/budget?start_datetime=" + budgetModel.startDatetime + "&end_datetime=" + budgetModel.endDatetime + "&budget=" + budgetModel.budget
        return RxServiceFactory.shared.getBudgetDetail(url)
    }

    private fun createAudienceParams(targetAudience: SavedAudiencesModel, isCreate: Boolean, isHidden: Boolean): HashMap<String, Any?> {
        // Each list becomes a list of {"id","name"} maps through createParams; empty lists are
        // sent as empty arrays rather than left out.
        val targetAudiencesMap = hashMapOf<String, Any?> (
            "behaviors" to targetAudience.behaviors.map { createParams(it.id, it.name) },

            "industries" to targetAudience.industries.map { createParams(it.id, it.name) },
            "geo_locations" to targetAudience.geoLocations.map { createParams(it.id, it.name) },
            "interests" to targetAudience.interests.map { createParams(it.id, it.name) },

            "family_statuses" to targetAudience.familyStatuses.map { createParams(it.id, it.name) },
            "income" to targetAudience.income.map { createParams(it.id, it.name) },
            "life_events" to targetAudience.lifeEvents.map { createParams(it.id, it.name) },

            "employers" to targetAudience.employers.map { createParams(it.id, it.name) },
            "custom_audiences" to targetAudience.customAudiences.map { createParams(it.id, it.name) },
            "majors" to targetAudience.majors.map { createParams(it.id, it.name) },

            "locales" to targetAudience.locales.map { createParams(it.id, it.name) },
            "schools" to targetAudience.schools.map { createParams(it.id, it.name) },
            "job_titles" to targetAudience.jobTitles.map { createParams(it.id, it.name) },

            "excluded_custom_audiences" to targetAudience.excludedCustomAudiences.map { createParams(it.id, it.name) },

            "name" to targetAudience.name,
            "female" to targetAudience.female,
        )

        // "key" is added only for edits, and only when serviceKey is neither null nor empty.
        if (!isCreate) {
            if (targetAudience.serviceKey?.isNotEmpty() == true) {
                targetAudiencesMap["key"] = targetAudience.serviceKey
            }
        }

        targetAudiencesMap["age_min"] = targetAudience.ageMin
        targetAudiencesMap["age_max"] = targetAudience.ageMax
        targetAudiencesMap["male"] = targetAudience.male
        targetAudiencesMap["is_hidden"] = isHidden

        // The caller receives a single top-level entry, "target_audience"; mergeFBDraftParams
        // copies that entry into its own map.
        val parameters = hashMapOf<String, Any?>().apply {
            this["target_audience"] = targetAudiencesMap
        }

        return parameters
    }

    private fun mergeCreateFaceBookAd(createAdModel: CreateAdFormModel, draftKey: String? = null): HashMap<String, Any?> {
        val parameters = mergeFBDraftParams(createAdModel)

        // Only easy-setting ads send the audience inline
        if (createAdModel.createAdType != CreateAdType.dynamicEasySetting) {
            // Every type except dynamicEasySetting drops the inline audience.
            // "target_audience_key" stays in the body, so those ads refer to the saved audience by
            // key.
            parameters.remove("target_audience")
        }

        // Added after the removal above, so a draft key is never stripped.
        draftKey?.let {
            parameters["draft_key"] = it
        }

        return parameters
    }

    private fun mergeFBDraftParams(createAdModel: CreateAdFormModel): HashMap<String, Any?> {
        val parameters = hashMapOf<String, Any?>()

        // "start_datetime" is sent only when a budget model exists; without one, "budget" falls
        // back to 0.0.
        createAdModel.budget?.startDatetime?.let { startDatetime ->
            parameters["start_datetime"] = startDatetime
        }
        parameters["description"] = createAdModel.adDesc

        // "product_audience_days" is sent only for dynamicReTarget.
        if (createAdModel.createAdType == CreateAdType.dynamicReTarget) {
            parameters["product_audience_days"] = createAdModel.productAudienceDays
        }

        parameters["budget"] = createAdModel.budget?.budget ?: 0.0

        if (createAdModel.createAdType == CreateAdType.dynamicEasySetting) {
            // Easy-setting ads send one name per line, so "A\nB" becomes names ["A","B"] and an
            // empty name becomes [""]. All other types send the whole text as "name".
            parameters["names"] = createAdModel.adName.split("\n")
        } else {
            parameters["name"] = createAdModel.adName
        }

        if (createAdModel.createAdType == CreateAdType.dynamicReTarget) {
            parameters["product_audience_days"] = createAdModel.productAudienceDays
        }

        createAdModel.budget?.let {
            // Like onExtendFacebookAd, an end time is sent only when it is greater than 0.
            it.endDatetime.takeIf { endDatetime -> endDatetime > 0}?.let { endDatetime ->
                parameters["end_datetime"] = endDatetime
            }
        }

        // Product entries use the same keys as in onPreviewAd, so the preview and the saved draft
        // describe products the same way.
        val products: List<HashMap<String, Any?>> = createAdModel.adProductList.map { product ->
            hashMapOf<String, Any?>().also { map ->
                map["description"] = product.adProductDescription
                map["image_url"] = product.itemServiceUrl
                map["id"] = product.productId
                map["name"] = product.adProductName
            }
        }
        parameters["products"] = products

        // "is_retarget" is set to true for dynamic here and for dynamicReTarget below; other types
        // leave the key out.
        if (createAdModel.createAdType == CreateAdType.dynamic) {
            parameters["is_retarget"] = true
        }

        createAdModel.targetAudiences?.let {
            // With isCreate false, a non-empty serviceKey is placed inside target_audience as
            // "key", and isHidden true marks this inline audience as hidden.
            val targetAudiencesParameters = createAudienceParams(it, isCreate = false, isHidden = true)
            for ((key, value) in targetAudiencesParameters) {
                parameters[key] = value
            }
        }

        // The same non-empty key is also sent at the top level, where it survives the removal in
        // mergeCreateFaceBookAd.
        createAdModel.targetAudiences?.serviceKey?.let { serviceKey ->
            if (serviceKey.isNotEmpty()) {
                parameters["target_audience_key"] = serviceKey
            }
        }

        if (createAdModel.createAdType == CreateAdType.dynamicReTarget) {
            parameters["is_retarget"] = true
        }

        return parameters
    }

    /**
     * Gives the {"id","name"} pair that every audience list entry in createAudienceParams uses.
     */
    private fun createParams(id: String, name: String): HashMap<String, String> {
        return hashMapOf<String, String>().apply {
            this["id"] = id
            this["name"] = name
        }
    }
}
