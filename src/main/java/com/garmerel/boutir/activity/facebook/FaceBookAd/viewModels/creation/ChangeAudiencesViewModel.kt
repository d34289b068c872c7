/*
 * Lists the choices of one audience-targeting category, lets the user toggle them, and keeps a
 * saved audience model in step. loadData picks the loader for the from-model's category. The
 * loader builds rows from the inherited createAdProtocol.originAudience, or from the from-model's
 * child items when present, and marks a row selected when its id is already saved.
 * onChangeAudienceStatus flips a row, mirrors it into saveAudienceModel through
 * onUpdateTemSaveAudience and reposts the list. Each load or toggle pushes a selection count into
 * a BehaviorSubject that observe() relays to viewSelectedCount; getChangAudienceItemModels must be
 * called first, as it creates the row LiveData.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AudienceItemModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BehaviorsModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.ChangeAudienceFromModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CustomAudiencesExModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CustomAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.FamilyStatusesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.GeoLocationModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.IncomeModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.IndustriesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.InterestsModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.LifeEventsModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.LocalesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.ProductAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAudiencesType
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * The class and onChangeAudienceStatus are open, so a subclass can change the toggle rules. The
 * constructor's from-model fixes the category and any child items for the whole life of the
 * instance.
 */
open class ChangeAudiencesViewModel(private val fromModel: ChangeAudienceFromModel) :
    BasicCreateFacebookViewModel() {

    /**
     * Row list shown to the view. It is lateinit and created only by getChangAudienceItemModels,
     * so loadData, onUpdateAllData and onChangeAudienceStatus throw
     * UninitializedPropertyAccessException if they run before that getter.
     */
    lateinit var audienceItemModel: MutableLiveData<List<AudienceItemModel>>
    var isUpdateData: Boolean = false

    /**
     * Creates the LiveData and loads the rows only on the first call. Later calls return the same
     * instance without reloading, so use onUpdateAllData to refresh.
     */
    fun getChangAudienceItemModels(): MutableLiveData<List<AudienceItemModel>> {
        if (!::audienceItemModel.isInitialized) {
            audienceItemModel = MutableLiveData()
            loadData()
        }
        return audienceItemModel
    }

    /**
     * Same object as the private constructor parameter fromModel, exposed so callers and the
     * loaders read the category and child items from one place.
     */
    val fromViewModel: ChangeAudienceFromModel = fromModel

    /**
     * Computed once, on first use. When createAdProtocol already holds a createAudienceTemplate,
     * that very object is returned, so the add and remove calls in onUpdateTemSaveAudience change
     * the template in place. Only when it is null is a fresh SavedAudiencesModel used.
     */
    val saveAudienceModel: SavedAudiencesModel by lazy {
        createAdProtocol.createAudienceTemplate ?: SavedAudiencesModel()
    }

    /**
     * Builds the from-model for drilling into one row: the same category, the row's name, and the
     * row's children for that category. A view model built from it takes the child-item branch of
     * its loader.
     */
    fun getEditAudienceItemModel(itemModel: AudienceItemModel): ChangeAudienceFromModel {
        return ChangeAudienceFromModel(
            fromViewModel.audienceType, itemModel.itemName, itemModel.getChildItems(
                fromViewModel.audienceType
            )
        )
    }

    //更新選取狀態
    open fun onChangeAudienceStatus(itemModel: AudienceItemModel) {
        // Looks up the tapped row by itemId in the current list. It returns the index of the first
        // match, or -1 when the row is absent or the list value is still null, since orEmpty turns
        // null into an empty list.
        fun isFindItem(): Int {
            var position = -1
            val datas: MutableList<AudienceItemModel> = audienceItemModel.value.orEmpty().toMutableList()

            // The position == -1 check keeps the first match when ids repeat; the loop still walks
            // the whole list.
            datas.forEachIndexed { k, i ->
                if (position == -1 && i.itemId == itemModel.itemId) {
                    position = k
                }
            }
            return position
        }

        // A found row is checked against the keep-at-least-one rule, flipped, mirrored into
        // saveAudienceModel and reposted. Example: rows [A, B, C] and a tap on unselected B give
        // position 1; B becomes selected, B's source model is appended to this category's saved
        // list, and the count is emitted again.
        val foundPosition = isFindItem()
        if (foundPosition > -1) {
            // Locales and geo-locations must keep one saved entry. Tapping a selected row while
            // exactly one is saved would empty the list, so a Failure with the at-least-one
            // message goes to loadingStatus and nothing changes. With two saved locales the same
            // tap goes through and leaves one.
            if (fromViewModel.audienceType == SettingAudiencesType.locales) {
                if (itemModel.isSelected && saveAudienceModel.locales.size == 1) {
                    loadingStatus.postValue(OutputProtocolType.Failure(
                        BTThrowable(R.string.TXT_item_option_type_at_least_one_alert)
                    ))
                    return
                }
            } else if (fromViewModel.audienceType == SettingAudiencesType.geoLocations && itemModel.isSelected) {
                if (saveAudienceModel.geoLocations.size == 1) {
                    loadingStatus.postValue(OutputProtocolType.Failure(
                        BTThrowable(R.string.TXT_item_option_type_at_least_one_alert)
                    ))
                    return
                }
            }

            // toMutableList copies the list but not the rows, so setting isSelected also changes
            // the row object held by the old list. The new flag is the opposite of the passed
            // item's flag, not of the stored row's. postValue hands the copy to the main thread
            // later, so value can still return the old list right after this block.
            audienceItemModel.value.orEmpty().toMutableList().let {
                it[foundPosition].isSelected = !itemModel.isSelected
                // Runs after the flip and before the post, so the saved model and the count are
                // updated before the view receives the new list.
                onUpdateTemSaveAudience(it[foundPosition])
                audienceItemModel.postValue(it)
            }
        } else {
            // Unknown id: a copy of the unchanged list is reposted so observers redraw, and
            // neither the saved model nor the count changes.
            audienceItemModel.postValue(audienceItemModel.value.orEmpty().toMutableList())
        }
    }

    /**
     * Count of selected rows for the view. Only observeViewSelectedCount writes it, so it stays
     * unset until observe() has been called.
     */
    val viewSelectedCount = MutableLiveData<Int>()
    /**
     * Holds the latest count from checkViewStatus, starting at 0, and replays it to each new
     * subscriber, so an observe() made after loading still gets the current value.
     */
    private val viewSelectedCountSubject = BehaviorSubject.createDefault(0)

    /**
     * Rebuilds the rows from the current saved model and emits the count. loadData already emits
     * once, so this sends the same count twice.
     */
    fun onUpdateAllData() {
        loadData()
        checkViewStatus()
    }

    /**
     * Starts the count relay. Each call adds another subscription to the inherited disposables, so
     * repeated calls make several subscribers post each count.
     */
    fun observe() {
        observeViewSelectedCount()
    }

    /**
     * Picks the loader for the category. Types with no branch leave the list untouched, and the
     * count is emitted in every case.
     */
    private fun loadData() {
        //配置當前type
        when (fromModel.audienceType) {
            SettingAudiencesType.behaviors -> {
                loadBehaviors()
            }
            SettingAudiencesType.familyStatuses -> {
                loadFamilyStatuses()
            }
            SettingAudiencesType.income -> {
                loadIncome()
            }
            SettingAudiencesType.industries -> {
                loadIndustries()
            }
            SettingAudiencesType.interests -> {
                loadInterests()
            }
            SettingAudiencesType.lifeEvents -> {
                loadLifeEvents()
            }
            SettingAudiencesType.productAudiences -> {
                loadProductAudiences()
            }
            SettingAudiencesType.customAudiences -> {
                loadCustomIncludeData()
            }
            SettingAudiencesType.excludedCustomAudiences -> {
                loadCustomExIncludeData()
            }
            SettingAudiencesType.locales -> {
                loadLocalesData()
            }
            SettingAudiencesType.geoLocations -> {
                loadGeoLocationData()
            }
            else -> {
            }
        }

        // Runs after the loader so the view's count matches saveAudienceModel even when the list
        // itself did not change.
        checkViewStatus()
    }

    /**
     * All loaders share this shape. Without child items, the category's top-level list in
     * originAudience is used; with child items, each element is cast to the category's model, so
     * an element of another type throws ClassCastException. A row is selected when any saved entry
     * of the category has the same id. The second argument is true when the entry has no children.
     * The source model goes last so a toggle can put it back into the saved list. A null
     * originAudience or list yields an empty row list.
     */
    private fun loadBehaviors() {
        val items = if (fromViewModel.childItem.isNullOrEmpty()) {
            createAdProtocol.originAudience?.behaviors?.map {
                val isSelected = saveAudienceModel.behaviors.isNotEmpty()
                        && saveAudienceModel.behaviors.any { selected -> selected.id == it.id }
                AudienceItemModel(isSelected, it.children.isNullOrEmpty(), it.id, it.name, it)
            }.orEmpty()
        } else {
            fromViewModel.childItem?.map {
                // The cast is needed to read id, name and children, while the element itself is
                // stored as the row's source model.
                val className = (it as BehaviorsModel)
                val isSelected = saveAudienceModel.behaviors.isNotEmpty()
                        && saveAudienceModel.behaviors.any { selected -> selected.id == className.id }
                AudienceItemModel(isSelected, className.children.isNullOrEmpty(), className.id, className.name, it)
            }.orEmpty()
        }

        // postValue works from any thread; the rows reach observers once the main thread handles
        // the post.
        audienceItemModel.postValue(
            items
        )
    }

    private fun loadFamilyStatuses() {
        val items = if (fromViewModel.childItem.isNullOrEmpty()) {
            createAdProtocol.originAudience?.familyStatuses?.map {
                val isSelected = saveAudienceModel.familyStatuses.isNotEmpty()
                        && saveAudienceModel.familyStatuses.any { selected -> selected.id == it.id }
                AudienceItemModel(isSelected, it.children.isNullOrEmpty(), it.id, it.name, it)
            }.orEmpty()
        } else {
            fromViewModel.childItem?.map {
                val className = (it as FamilyStatusesModel)
                val isSelected = saveAudienceModel.familyStatuses.isNotEmpty()
                        && saveAudienceModel.familyStatuses.any { selected -> selected.id == className.id }
                AudienceItemModel(isSelected, className.children.isNullOrEmpty(), className.id, className.name, it)
            }.orEmpty()
        }

        audienceItemModel.postValue(
            items
        )
    }

    private fun loadIncome() {
        val items = if (fromViewModel.childItem.isNullOrEmpty()) {
            createAdProtocol.originAudience?.incomes?.map {
                val isSelected = saveAudienceModel.income.isNotEmpty()
                        && saveAudienceModel.income.any { selected -> selected.id == it.id }
                AudienceItemModel(isSelected, it.children.isNullOrEmpty(), it.id, it.name, it)
            }.orEmpty()
        } else {
            fromViewModel.childItem?.map {
                val className = (it as IncomeModel)
                val isSelected = saveAudienceModel.income.isNotEmpty()
                        && saveAudienceModel.income.any { selected -> selected.id == className.id }
                AudienceItemModel(isSelected, className.children.isNullOrEmpty(), className.id, className.name, it)
            }.orEmpty()
        }

        audienceItemModel.postValue(
            items
        )
    }

    private fun loadIndustries() {
        val items = if (fromViewModel.childItem.isNullOrEmpty()) {
            createAdProtocol.originAudience?.industries?.map {
                val isSelected = saveAudienceModel.industries.isNotEmpty()
                        && saveAudienceModel.industries.any { selected -> selected.id == it.id }
                AudienceItemModel(isSelected, it.children.isNullOrEmpty(), it.id, it.name, it)
            }.orEmpty()
        } else {
            fromViewModel.childItem?.map {
                val className = (it as IndustriesModel)
                val isSelected = saveAudienceModel.industries.isNotEmpty()
                        && saveAudienceModel.industries.any { selected -> selected.id == className.id }
                AudienceItemModel(isSelected, className.children.isNullOrEmpty(), className.id, className.name, it)
            }.orEmpty()
        }

        audienceItemModel.postValue(
            items
        )
    }

    private fun loadInterests() {
        val items = if (fromViewModel.childItem.isNullOrEmpty()) {
            createAdProtocol.originAudience?.interests?.map {
                val isSelected = saveAudienceModel.interests.isNotEmpty()
                        && saveAudienceModel.interests.any { selected -> selected.id == it.id }
                AudienceItemModel(isSelected, it.children.isNullOrEmpty(), it.id, it.name, it)
            }.orEmpty()
        } else {
            fromViewModel.childItem?.map {
                val className = (it as InterestsModel)
                val isSelected = saveAudienceModel.interests.isNotEmpty()
                        && saveAudienceModel.interests.any { selected -> selected.id == className.id }
                AudienceItemModel(isSelected, className.children.isNullOrEmpty(), className.id, className.name, it)
            }.orEmpty()
        }

        audienceItemModel.postValue(
            items
        )
    }

    private fun loadLifeEvents() {
        val items = if (fromViewModel.childItem.isNullOrEmpty()) {
            createAdProtocol.originAudience?.lifeEvents?.map {
                val isSelected = saveAudienceModel.lifeEvents.isNotEmpty()
                        && saveAudienceModel.lifeEvents.any { selected -> selected.id == it.id }
                AudienceItemModel(isSelected, it.children.isNullOrEmpty(), it.id, it.name, it)
            }.orEmpty()
        } else {
            fromViewModel.childItem?.map {
                val className = (it as LifeEventsModel)
                val isSelected = saveAudienceModel.lifeEvents.isNotEmpty()
                        && saveAudienceModel.lifeEvents.any { selected -> selected.id == className.id }
                AudienceItemModel(isSelected, className.children.isNullOrEmpty(), className.id, className.name, it)
            }.orEmpty()
        }

        audienceItemModel.postValue(
            items
        )
    }

    private fun loadProductAudiences() {
        val items = if (fromViewModel.childItem.isNullOrEmpty()) {
            createAdProtocol.originAudience?.productAudiences?.map {
                val isSelected = saveAudienceModel.productAudiences.isNotEmpty()
                        && saveAudienceModel.productAudiences.any { selected -> selected.id == it.id }
                AudienceItemModel(isSelected, it.children.isNullOrEmpty(), it.id, it.name, it)
            }.orEmpty()
        } else {
            fromViewModel.childItem?.map {
                val className = (it as ProductAudiencesModel)
                val isSelected = saveAudienceModel.productAudiences.isNotEmpty()
                        && saveAudienceModel.productAudiences.any { selected -> selected.id == className.id }
                AudienceItemModel(isSelected, className.children.isNullOrEmpty(), className.id, className.name, it)
            }.orEmpty()
        }

        audienceItemModel.postValue(
            items
        )
    }

    /**
     * Included custom audiences come from originAudience.customAudiences and are matched against
     * saveAudienceModel.customAudiences.
     */
    private fun loadCustomIncludeData() {
        val items = if (fromViewModel.childItem.isNullOrEmpty()) {
            createAdProtocol.originAudience?.customAudiences?.map {
                val isSelected = saveAudienceModel.customAudiences.isNotEmpty()
                        && saveAudienceModel.customAudiences.any { selected -> selected.id == it.id }
                AudienceItemModel(isSelected, it.children.isNullOrEmpty(), it.id, it.name, it)
            }.orEmpty()
        } else {
            fromViewModel.childItem?.map {
                val className = (it as CustomAudiencesModel)
                val isSelected = saveAudienceModel.customAudiences.isNotEmpty()
                        && saveAudienceModel.customAudiences.any { selected -> selected.id == className.id }
                AudienceItemModel(isSelected, className.children.isNullOrEmpty(), className.id, className.name, it)
            }.orEmpty()
        }

        audienceItemModel.postValue(
            items
        )
    }

    /**
     * Excluded audiences read originAudience.customAudiencesEx but are matched against
     * saveAudienceModel.excludedCustomAudiences, and toggles later save them there.
     */
    private fun loadCustomExIncludeData() {
        val items = if (fromViewModel.childItem.isNullOrEmpty()) {
            createAdProtocol.originAudience?.customAudiencesEx?.map {
                val isSelected = saveAudienceModel.excludedCustomAudiences.isNotEmpty()
                        && saveAudienceModel.excludedCustomAudiences.any { selected -> selected.id == it.id }
                AudienceItemModel(isSelected, it.children.isNullOrEmpty(), it.id, it.name, it)
            }.orEmpty()
        } else {
            fromViewModel.childItem?.map {
                val className = (it as CustomAudiencesExModel)
                val isSelected = saveAudienceModel.excludedCustomAudiences.isNotEmpty()
                        && saveAudienceModel.excludedCustomAudiences.any { selected -> selected.id == className.id }
                AudienceItemModel(isSelected, className.children.isNullOrEmpty(), className.id, className.name, it)
            }.orEmpty()
        }

        audienceItemModel.postValue(
            items
        )
    }

    private fun loadLocalesData() {
        val items = if (fromViewModel.childItem.isNullOrEmpty()) {
            createAdProtocol.originAudience?.locales?.map {
                val isSelected = saveAudienceModel.locales.isNotEmpty()
                        && saveAudienceModel.locales.any { selected -> selected.id == it.id }
                // Locales are treated as flat: the second argument is always true, whatever the
                // source entry holds.
                AudienceItemModel(isSelected, true, it.id, it.name, it)
            }.orEmpty()
        } else {
            fromViewModel.childItem?.map {
                val className = (it as LocalesModel)
                val isSelected = saveAudienceModel.locales.isNotEmpty()
                        && saveAudienceModel.locales.any { selected -> selected.id == className.id }
                AudienceItemModel(isSelected, true, className.id, className.name, it)
            }.orEmpty()
        }

        audienceItemModel.postValue(
            items
        )
    }

    private fun loadGeoLocationData() {
        val items = if (fromViewModel.childItem.isNullOrEmpty()) {
            createAdProtocol.originAudience?.geoLocations?.map {
                val isSelected = saveAudienceModel.geoLocations.isNotEmpty()
                        && saveAudienceModel.geoLocations.any { selected -> selected.id == it.id }
                // Like locales, geo-locations always pass true as the second argument.
                AudienceItemModel(isSelected, true, it.id, it.name, it)
            }.orEmpty()
        } else {
            fromViewModel.childItem?.map {
                val className = (it as GeoLocationModel)
                val isSelected = saveAudienceModel.geoLocations.isNotEmpty()
                        && saveAudienceModel.geoLocations.any { selected -> selected.id == className.id }
                AudienceItemModel(isSelected, true, className.id, className.name, it)
            }.orEmpty()
        }

        audienceItemModel.postValue(
            items
        )
    }

    //Update saveAudienceModel
    private fun onUpdateTemSaveAudience(itemModel: AudienceItemModel) {
        // Mirrors one toggle into saveAudienceModel. Each branch finds the first saved entry whose
        // id equals the row's itemId and removes it. If no entry matches, the row's source model
        // is appended, but only when it has the category's model type; the safe cast silently
        // skips anything else. The choice depends on what is saved, not on the row's isSelected
        // flag.
        when (fromViewModel.audienceType) {
            SettingAudiencesType.behaviors -> {
                // The labelled run lets the return inside the inline forEachIndexed leave the
                // search with the first matching index; -1 means no saved entry has this id.
                // Example: with saved ids [7, 9], tapped id 9 gives index 1 and that entry is
                // removed, while tapped id 4 gives -1 and the model is added.
                val foundIndex = run caseIndex@ {
                    saveAudienceModel.behaviors.forEachIndexed { k, i ->
                        if (i.id == itemModel.itemId) return@caseIndex k
                    }
                    return@caseIndex -1
                }

                if (foundIndex > -1) {
                    saveAudienceModel.behaviors.removeAt(foundIndex)
                } else {
                    (itemModel.originItemModel as? BehaviorsModel)?.run {
                        saveAudienceModel.behaviors.add(this)
                    }
                }
            }
            SettingAudiencesType.familyStatuses -> {
                val foundIndex = run caseIndex@ {
                    saveAudienceModel.familyStatuses.forEachIndexed { k, i ->
                        if (i.id == itemModel.itemId) return@caseIndex k
                    }
                    return@caseIndex -1
                }

                if (foundIndex > -1) {
                    saveAudienceModel.familyStatuses.removeAt(foundIndex)
                } else {
                    (itemModel.originItemModel as? FamilyStatusesModel)?.run {
                        saveAudienceModel.familyStatuses.add(this)
                    }
                }
            }
            SettingAudiencesType.income -> {
                val foundIndex = run caseIndex@ {
                    saveAudienceModel.income.forEachIndexed { k, i ->
                        if (i.id == itemModel.itemId) return@caseIndex k
                    }
                    return@caseIndex -1
                }

                if (foundIndex > -1) {
                    saveAudienceModel.income.removeAt(foundIndex)
                } else {
                    (itemModel.originItemModel as? IncomeModel)?.run {
                        saveAudienceModel.income.add(this)
                    }
                }
            }
            SettingAudiencesType.industries -> {
                val foundIndex = run caseIndex@ {
                    saveAudienceModel.industries.forEachIndexed { k, i ->
                        if (i.id == itemModel.itemId) return@caseIndex k
                    }
                    return@caseIndex -1
                }

                if (foundIndex > -1) {
                    saveAudienceModel.industries.removeAt(foundIndex)
                } else {
                    (itemModel.originItemModel as? IndustriesModel)?.run {
                        saveAudienceModel.industries.add(this)
                    }
                }
            }
            SettingAudiencesType.interests -> {
                val foundIndex = run caseIndex@ {
                    saveAudienceModel.interests.forEachIndexed { k, i ->
                        if (i.id == itemModel.itemId) return@caseIndex k
                    }
                    return@caseIndex -1
                }

                if (foundIndex > -1) {
                    saveAudienceModel.interests.removeAt(foundIndex)
                } else {
                    (itemModel.originItemModel as? InterestsModel)?.run {
                        saveAudienceModel.interests.add(this)
                    }
                }
            }
            SettingAudiencesType.lifeEvents -> {
                val foundIndex = run caseIndex@ {
                    saveAudienceModel.lifeEvents.forEachIndexed { k, i ->
                        if (i.id == itemModel.itemId) return@caseIndex k
                    }
                    return@caseIndex -1
                }

                if (foundIndex > -1) {
                    saveAudienceModel.lifeEvents.removeAt(foundIndex)
                } else {
                    (itemModel.originItemModel as? LifeEventsModel)?.run {
                        saveAudienceModel.lifeEvents.add(this)
                    }
                }
            }
            SettingAudiencesType.productAudiences -> {
                val foundIndex = run caseIndex@ {
                    saveAudienceModel.productAudiences.forEachIndexed { k, i ->
                        if (i.id == itemModel.itemId) return@caseIndex k
                    }
                    return@caseIndex -1
                }

                if (foundIndex > -1) {
                    saveAudienceModel.productAudiences.removeAt(foundIndex)
                } else {
                    (itemModel.originItemModel as? ProductAudiencesModel)?.run {
                        saveAudienceModel.productAudiences.add(this)
                    }
                }
            }
            SettingAudiencesType.customAudiences -> {
                val foundIndex = run caseIndex@ {
                    saveAudienceModel.customAudiences.forEachIndexed { k, i ->
                        if (i.id == itemModel.itemId) return@caseIndex k
                    }
                    return@caseIndex -1
                }

                if (foundIndex > -1) {
                    saveAudienceModel.customAudiences.removeAt(foundIndex)
                } else {
                    (itemModel.originItemModel as? CustomAudiencesModel)?.run {
                        saveAudienceModel.customAudiences.add(this)
                    }
                }
            }
            // Excluded custom audiences are stored as CustomAudiencesExModel; a source model of
            // any other type is not added.
            SettingAudiencesType.excludedCustomAudiences -> {
                val foundIndex = run caseIndex@ {
                    saveAudienceModel.excludedCustomAudiences.forEachIndexed { k, i ->
                        if (i.id == itemModel.itemId) return@caseIndex k
                    }
                    return@caseIndex -1
                }

                if (foundIndex > -1) {
                    saveAudienceModel.excludedCustomAudiences.removeAt(foundIndex)
                } else {
                    (itemModel.originItemModel as? CustomAudiencesExModel)?.run {
                        saveAudienceModel.excludedCustomAudiences.add(this)
                    }
                }
            }
            // Before this runs, onChangeAudienceStatus refuses the tap on a selected row that
            // would drop the last saved locale; geo-locations below are guarded the same way.
            SettingAudiencesType.locales -> {
                val foundIndex = run caseIndex@ {
                    saveAudienceModel.locales.forEachIndexed { k, i ->
                        if (i.id == itemModel.itemId) return@caseIndex k
                    }
                    return@caseIndex -1
                }

                if (foundIndex > -1) {
                    saveAudienceModel.locales.removeAt(foundIndex)
                } else {
                    (itemModel.originItemModel as? LocalesModel)?.run {
                        saveAudienceModel.locales.add(this)
                    }
                }
            }
            SettingAudiencesType.geoLocations -> {
                val foundIndex = run caseIndex@ {
                    saveAudienceModel.geoLocations.forEachIndexed { k, i ->
                        if (i.id == itemModel.itemId) return@caseIndex k
                    }
                    return@caseIndex -1
                }

                if (foundIndex > -1) {
                    saveAudienceModel.geoLocations.removeAt(foundIndex)
                } else {
                    (itemModel.originItemModel as? GeoLocationModel)?.run {
                        saveAudienceModel.geoLocations.add(this)
                    }
                }
            }
            else -> {
            }
        }

        // Emits the new count after every toggle, even for categories the count leaves out.
        checkViewStatus()
    }

    //validate view status
    private fun checkViewStatus() {
        // Counts saved entries across seven categories only; custom, excluded custom, locale and
        // geo-location selections are left out. Example: 2 behaviors, 1 interest and 3 locales
        // give 3.
        val count =
            0 + saveAudienceModel.behaviors.size + saveAudienceModel.familyStatuses.size +
                    saveAudienceModel.income.size + saveAudienceModel.industries.size +
                    saveAudienceModel.interests.size + saveAudienceModel.lifeEvents.size +
                    saveAudienceModel.productAudiences.size
        // onNext stores the count in the subject; it reaches viewSelectedCount only after
        // observe() has subscribed.
        viewSelectedCountSubject.onNext(count)
    }

    private fun viewSelectedCountObservable(): Flowable<Int> {
        // BUFFER keeps every emitted count when the downstream is slower, so no count is dropped
        // while it crosses threads.
        return viewSelectedCountSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    private fun observeViewSelectedCount() {
        // Subscribes on the io scheduler and delivers on the main thread. onNext still uses
        // postValue, which queues the value for a later main-thread pass. The subscription goes
        // into the inherited disposables.
        disposables += viewSelectedCountObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { viewSelectedCount.postValue(it) },
                onError = {
                    it.message?.let { i ->
                        val message = "observeViewSelectedCount 錯誤 -> $i"
                        // Errors are logged only when AppUtils.shared.isDebug() is true and the
                        // throwable has a message; otherwise they are dropped.
                        if (AppUtils.shared.isDebug()) {
                            Log.i(ChangeAudiencesViewModel::class.java.simpleName, message)
                        }
                    }
                }
            )
    }
}
