/*
 * Backs the audience picker for ad creation: it lists saved audiences fetched from the repository,
 * tracks which one is selected, and writes that choice to the shared creation protocol only when
 * confirmed. The init block seeds the pending selection from the protocol's current audiences, and
 * that pending value decides which row is marked after loading. The list LiveData is created and
 * filled on the first read of targetAudiences, so onChangeItem and onUpdateOrCreateAudience rely
 * on it having been read first. A BehaviorSubject relays a save flag to isNeedToSave once observe
 * is called, and every subscription goes into the inherited disposables.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AudienceItemModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.BasicCreateFacebookViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.utils.AppUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject

class SettingAudienceMenuViewModel(
    private val repository: CreateFacebookAdRepository
): BasicCreateFacebookViewModel() {

    /**
     * Backing field that stays uninitialized until targetAudiences is first read, and that read
     * also starts the fetch.
     */
    private lateinit var targetAudiencesValue: MutableLiveData<List<AudienceItemModel>>
    // Created and loaded lazily on first access
    val targetAudiences: MutableLiveData<List<AudienceItemModel>> get() {
        // The isInitialized check makes the fetch run once per view model, and later reads return
        // the same LiveData.
        if (!::targetAudiencesValue.isInitialized) {
            targetAudiencesValue = MutableLiveData()
            loadTargetAudiences()
        }
        return targetAudiencesValue
    }

    val isNeedToSave = MutableLiveData<Boolean>()
    /**
     * Starts as false, so the subscriber added in observeIsNeedToSave gets false at once and then
     * each later emission.
     */
    private val isNeedToSaveSubject = BehaviorSubject.createDefault(false)

    /**
     * Pending selection, which reaches the protocol only in onConfirmAudience; null means nothing
     * is chosen yet.
     */
    private var tempSaveAudienceModel: SavedAudiencesModel? = null

    /**
     * Row to overwrite in onUpdateOrCreateAudience; -1 means the next call inserts a new row
     * instead.
     */
    var updateIndex: Int = -1

    init {
        // If the protocol has no model or no audiences, the pending selection stays null, and
        // loading then falls back to the first row.
        val selectedModel = createAdProtocol.createAdFromModel?.targetAudiences
        selectedModel?.deepClone()?.let {
            tempSaveAudienceModel = it
        }
    }

    fun observe() {
        observeIsNeedToSave()
    }

    fun onChangeItem(item: AudienceItemModel) {
        // A tap on the row whose id already matches the pending selection is ignored, and nothing
        // is reposted.
        if (item.itemId == tempSaveAudienceModel?.serviceKey) return
        // Marks only the tapped row as selected, matching by id and mutating the existing item
        // objects; if the list has no value yet, the method returns.
        val newAudiences = targetAudiencesValue.value?.toMutableList()?.map {
            it.isSelected = it.itemId == item.itemId
            it
        }?.toMutableList() ?: return
        // The selected row's origin model becomes the pending selection; if no row is selected or
        // it has no origin model, the pending value is unchanged.
        newAudiences.firstOrNull {
            it.isSelected
        }?.originItemModel?.let {
            tempSaveAudienceModel = it as SavedAudiencesModel
        }
        targetAudiencesValue.postValue(newAudiences)
    }

    fun onConfirmAudience() {
        createAdProtocol.setAudiences(tempSaveAudienceModel)
    }

    fun onUpdateOrCreateAudience(temCreateAudience: SavedAudiencesModel) {
        val newAudiences = (targetAudiencesValue.value ?: listOf()).toMutableList()
        // Update path: with updateIndex 2 and three rows, row 2 takes the new name, key and model
        // and becomes pending; an out-of-range index changes nothing, but the index is still reset
        // to -1.
        if (updateIndex > -1) {
            if (newAudiences.size > updateIndex) {
                newAudiences[updateIndex].let{
                    it.itemName = temCreateAudience.name
                    it.itemId = temCreateAudience.serviceKey ?: ""
                    it.originItemModel = temCreateAudience
                    tempSaveAudienceModel = temCreateAudience
                }
            }
            updateIndex = -1
        } else {
            // Create path: clears every selection and puts the new audience, selected, at the top;
            // a missing serviceKey gives an empty itemId.
            newAudiences.forEach {
                it.isSelected = false
            }
            val newAudience = AudienceItemModel(true, itemId = temCreateAudience.serviceKey ?: "", itemName = temCreateAudience.name, originItemModel = temCreateAudience)
            if (newAudiences.isEmpty()) {
                newAudiences.add(newAudience)
            } else {
                newAudiences.add(0, newAudience)
            }
            tempSaveAudienceModel = temCreateAudience
        }
        targetAudiencesValue.postValue(newAudiences)
    }

    private fun loadTargetAudiences() {
        disposables.add(
            repository.getSaveAudiences()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Loading is posted on subscription, before the request delivers anything, so
                    // the view can show progress.
                    loadingStatus.postValue(OutputProtocolType.Loading)
                }
                .subscribeBy(
                    onError = {
                        loadingStatus.postValue(OutputProtocolType.Failure(it))
                    },
                    onNext = { item ->
                        item.throwable?.let{ throwable ->
                            loadingStatus.postValue(OutputProtocolType.Failure(throwable))
                        } ?: kotlin.run {
                            // Each saved audience becomes a row, selected when its serviceKey
                            // equals the pending selection's serviceKey.
                            val targetAudiencesModel = if (item.results.isEmpty()) mutableListOf() else item.results.map {
                                val isSelected = it.serviceKey == tempSaveAudienceModel?.serviceKey
                                // 初始化的model, 以 tempSaveAudienceModel?.serviceKey 為準, 如果 tempSaveAudienceModel?.serviceKey 為 null 或 "", 用index == 0 為畫面呈現
                                AudienceItemModel(isSelected, itemId = it.serviceKey ?: "", itemName = it.name, originItemModel = it)
                            }.toMutableList()

                            // 做第一層過濾, 有沒有選被選的項目
                            val isFoundIsSelected = targetAudiencesModel.find{
                                it.isSelected
                            } != null

                            // No row matched: a pending selection, such as one created before this
                            // screen opened, is inserted at the top as selected with an empty
                            // itemId; otherwise the first row, if any, is selected and becomes
                            // pending.
                            if (!isFoundIsSelected) {
                                // 沒有
                                // 比對 tempSaveAudienceModel 是否是被選中項目 (有可能是在比這個頁面前創建的)
                                tempSaveAudienceModel?.let{ selectedAudienceModel ->
                                    if(targetAudiencesModel.isEmpty()) {
                                        targetAudiencesModel.add(
                                            AudienceItemModel(true, itemId = "", itemName = selectedAudienceModel.name, originItemModel = selectedAudienceModel)
                                        )
                                    } else {
                                        targetAudiencesModel.add(0,
                                            AudienceItemModel(true, itemId = "", itemName = selectedAudienceModel.name, originItemModel = selectedAudienceModel)
                                        )
                                    }
                                } ?: kotlin.run{
                                    // 沒有被選中的項目, 最大的可能性, 第一個項目是被選中
                                    if (targetAudiencesModel.isNotEmpty()) {
                                        targetAudiencesModel.firstOrNull()?.isSelected = true
                                        tempSaveAudienceModel = targetAudiencesModel.firstOrNull()?.originItemModel as SavedAudiencesModel
                                    }
                                }
                            }
                            // An empty result with no pending selection still posts an empty list
                            // followed by Success.
                            targetAudiencesValue.postValue(targetAudiencesModel)
                            loadingStatus.postValue(OutputProtocolType.Success)
                        }
                    }
                )
        )
    }

    private fun isNeedToSaveObservable(): Flowable<Boolean> {
        // BUFFER keeps every flag value when the consumer falls behind, rather than dropping any.
        return isNeedToSaveSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    private fun observeIsNeedToSave() {
        disposables.add(
            isNeedToSaveObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {

                        it.message?.let {
                            // Errors are only logged, and only in debug builds; after an error the
                            // stream ends, so isNeedToSave keeps its last value.
                            val message = "isNeedToSaveObservable 錯誤 -> $it"
                            if (AppUtils.shared.isDebug()) {
                                Log.i(SettingAudienceMenuViewModel::class.java.simpleName, message)
                            }

                        }
                    },
                    onNext = {
                        isNeedToSave.postValue(it)
                    }
                )
        )
    }
}
