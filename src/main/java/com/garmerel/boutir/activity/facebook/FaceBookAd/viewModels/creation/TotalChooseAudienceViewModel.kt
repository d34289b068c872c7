/*
 * Builds a selectable list of audience targeting entries from a saved audience template, and
 * toggles entries in and out of that template as the user taps them. Reading chooseAudience first
 * creates the LiveData and subscribes to loadData, which turns six of the template's categories
 * into rows. onChangeSaveAudience flips a row, reposts the list and adds or removes the row's
 * source model in editAudience by id. chooseAudience must be read before onChangeSaveAudience is
 * called.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AudienceItemModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BehaviorsModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CustomAudiencesExModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CustomAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.FamilyStatusesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.IncomeModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.IndustriesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.InterestsModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.LifeEventsModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.ProductAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.utils.AppUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class TotalChooseAudienceViewModel : BasicCreateFacebookViewModel() {

    /**
     * Stays uninitialized until the chooseAudience getter runs, so onChangeSaveAudience throws
     * UninitializedPropertyAccessException if it is called before that read.
     */
    private lateinit var chooseAudienceModel: MutableLiveData<List<AudienceItemModel>>

    /**
     * When the protocol holds a template, this is that same object, not a copy, so the adds and
     * removes below change the template in place.
     */
    private var editAudience: SavedAudiencesModel

    val chooseAudience: MutableLiveData<List<AudienceItemModel>>
        get() {
            // Loads and subscribes once per ViewModel; later reads return the same LiveData.
            if (!this::chooseAudienceModel.isInitialized) {
                chooseAudienceModel = MutableLiveData()
                val observable = loadData()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

                // loadData emits one list and completes, so onNext runs once. The subscription is
                // kept in the base class disposables.
                disposables += observable.subscribeBy(
                    onNext = { data ->
                        chooseAudienceModel.postValue(data)
                    },
                    onError = {
                        val error = "加載數據錯誤 -> ${it.message}"
                        if (AppUtils.shared.isDebug())
                            Log.i(TotalChooseAudienceViewModel::class.java.simpleName, error)
                    }
                )
            }
            return chooseAudienceModel
        }

    init {
        editAudience = createAdProtocol.createAudienceTemplate ?: SavedAudiencesModel()
    }

    fun onChangeSaveAudience(itemModel: AudienceItemModel) {
        // Copies the list so observers get a new list instance, but the row objects are shared and
        // changed in place.
        val list = (chooseAudienceModel.value ?: emptyList()).toMutableList()
        val index = list.indexOfFirst { it.itemId == itemModel.itemId }
        if (index > -1) {
            val curItem = list[index].apply {
                // The new flag is the inverse of the passed item's flag, not of the stored row's
                // flag: a passed isSelected of true stores false whatever the row held.
                isSelected = !itemModel.isSelected
            }
            onUpdateTemSaveAudience(curItem)
        }
        // Posted even when no row matched, giving observers an unchanged copy.
        chooseAudienceModel.postValue(list)
    }

    //----------------Privates-----------

    private fun loadData()
        : Observable<List<AudienceItemModel>> {
        val list = arrayListOf<AudienceItemModel>()
        // Every row starts with both flags true. lifeEvents, customAudiences and
        // excludedCustomAudiences are not read, so they never appear as rows.
        list.addAll(editAudience.behaviors.map { AudienceItemModel(true, true, it.id, it.name, it) })
        list.addAll(editAudience.familyStatuses.map { AudienceItemModel(true, true, it.id, it.name, it) })
        list.addAll(editAudience.income.map { AudienceItemModel(true, true, it.id, it.name, it) })
        list.addAll(editAudience.industries.map { AudienceItemModel(true, true, it.id, it.name, it) })
        list.addAll(editAudience.interests.map { AudienceItemModel(true, true, it.id, it.name, it) })
        list.addAll(editAudience.productAudiences.map { AudienceItemModel(true, true, it.id, it.name, it) })
        // The list is built on the calling thread before subscribeOn applies.
        return Observable.just(list)
    }

    private fun onUpdateTemSaveAudience(itemModel: AudienceItemModel) {
        // Rows without a source model leave editAudience untouched.
        val has = itemModel.originItemModel ?: return
        // Each branch toggles membership by id. A model whose id is already in its list is
        // removed, and any other model is appended. For example, one call on a behavior that is
        // present removes it, and a second call adds it back. Types outside these nine change
        // nothing.
        when (has) {
            is BehaviorsModel -> {
                val index = editAudience.behaviors.indexOfFirst { it.id == has.id }
                if (index > -1) editAudience.behaviors.removeAt(index) else editAudience.behaviors.add(has)
            }
            is FamilyStatusesModel -> {
                val index = editAudience.familyStatuses.indexOfFirst { it.id == has.id }
                if (index > -1) editAudience.familyStatuses.removeAt(index) else editAudience.familyStatuses.add(has)
            }
            is IncomeModel -> {
                val index = editAudience.income.indexOfFirst { it.id == has.id }
                if (index > -1) editAudience.income.removeAt(index) else editAudience.income.add(has)
            }
            is IndustriesModel -> {
                val index = editAudience.industries.indexOfFirst { it.id == has.id }
                if (index > -1) editAudience.industries.removeAt(index) else editAudience.industries.add(has)
            }
            is InterestsModel -> {
                val index = editAudience.interests.indexOfFirst { it.id == has.id }
                if (index > -1) editAudience.interests.removeAt(index) else editAudience.interests.add(has)
            }
            is LifeEventsModel -> {
                val index = editAudience.lifeEvents.indexOfFirst { it.id == has.id }
                if (index > -1) editAudience.lifeEvents.removeAt(index) else editAudience.lifeEvents.add(has)
            }
            is ProductAudiencesModel -> {
                val index = editAudience.productAudiences.indexOfFirst { it.id == has.id }
                if (index > -1) editAudience.productAudiences.removeAt(index) else editAudience.productAudiences.add(has)
            }
            is CustomAudiencesModel -> {
                val index = editAudience.customAudiences.indexOfFirst { it.id == has.id }
                if (index > -1) editAudience.customAudiences.removeAt(index) else editAudience.customAudiences.add(has)
            }
            is CustomAudiencesExModel -> {
                val index = editAudience.excludedCustomAudiences.indexOfFirst { it.id == has.id }
                if (index > -1) editAudience.excludedCustomAudiences.removeAt(index) else editAudience.excludedCustomAudiences.add(has)
            }
        }
    }
}
