/*
 * Loads the audience defaults for an ad being created, merges them into tempSaveAudienceModel, and
 * saves that model as a new audience or as an edit of an existing one. Loading reuses the response
 * cached in createAdProtocol.originAudience when there is one, and otherwise fetches it from the
 * service and caches it. Progress and results are reported through loadingStatus, and the merged
 * model through updateOtherAudiences. Creating goes through a coroutine flow, while editing and
 * fetching use Rx streams held in disposables.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAudienceResponse
import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getFBTargetAudience
import com.garmerel.boutir.utils.BTThrowable

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

class SettingChoiceAudienceViewModel(
    private val repository: CreateFacebookAdRepository
) : BasicSettingAudienceViewModel() {

    /**
     * Each post carries the tempSaveAudienceModel instance itself, so observers get the same
     * mutable object rather than a snapshot.
     */
    val updateOtherAudiences = MutableLiveData<SavedAudiencesModel>()

    fun onUpdateOtherAudience() {
        updateOtherAudiences.postValue(tempSaveAudienceModel)
    }

    /**
     * The title is stored before either branch. With isCover false a new audience is created; with
     * true the existing one is edited, which needs serviceKey to be set, or the !! throws.
     */
    fun onSaveChangeAudience(title: String, isCover: Boolean = false) {
        tempSaveAudienceModel.name = title
        if (!isCover) {
            viewModelScope.launch {
                flow {
                    // The repository returns a key and a throwable as a pair. A non-null throwable
                    // is rethrown so that catch turns it into Failure instead of emitting the key.
                    repository.onCreateAudience(tempSaveAudienceModel).also { (serviceKey, throwable) ->
                        if (throwable != null) throw throwable
                        emit(serviceKey)
                    }
                }
                    .flowOn(Dispatchers.IO)
                    .onStart { loadingStatus.postValue(OutputProtocolType.Loading) }
                    .catch { e -> loadingStatus.postValue(OutputProtocolType.Failure(e)) }
                    .collect { serviceKey ->
                        tempSaveAudienceModel.serviceKey = serviceKey
                        // The returned key is stored on the model first, so a later save with
                        // isCover true edits this audience.
                        loadingStatus.postValue(OutputProtocolType.SuccessAndBack)
                    }
            }
        } else {
            // Failure is reported in two ways: a stream error arrives through onError, and a
            // throwable carried in the pair arrives through onNext. Both become Failure.
            disposables += repository
                .onEditAudience(tempSaveAudienceModel.serviceKey!!, tempSaveAudienceModel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { loadingStatus.postValue(OutputProtocolType.Loading) }
                .subscribeBy(
                    onError = { e ->
                        loadingStatus.postValue(OutputProtocolType.Failure(e))
                    },
                    onNext = { (serviceKey, throwable) ->
                        if (throwable != null) {
                            loadingStatus.postValue(OutputProtocolType.Failure(throwable))
                        } else {
                            tempSaveAudienceModel.serviceKey = serviceKey
                            loadingStatus.postValue(OutputProtocolType.SuccessAndBack)
                        }
                    }
                )
        }
    }

    fun observe() {
        downLoadAudiencesObservable()
    }

    private fun downLoadAudiencesObservable() {
        // When a response is already cached, the model is filled without a network call. isCash is
        // false, so the response is not stored again.
        val originAudience = createAdProtocol.originAudience
        if (originAudience != null) {
            onHandleResultAudience(originAudience, false)
            updateOtherAudiences.value = tempSaveAudienceModel
            loadingStatus.value = OutputProtocolType.SuccessRefresh
        } else {
            // The map runs on the io scheduler, so setDefaultData merges the response into the
            // model before onNext posts it on the main thread.
            disposables += RxServiceFactory.shared.getFBTargetAudience()
                .map { result -> setDefaultData(result) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { loadingStatus.value = OutputProtocolType.Loading }
                .subscribeBy(
                    onError = { e ->
                        loadingStatus.value = OutputProtocolType.Failure(e)
                    },

                    onNext = { (_, error) ->
                        if (error != null) {
                            loadingStatus.value = OutputProtocolType.Failure(error)
                        } else {
                            updateOtherAudiences.value = tempSaveAudienceModel
                            loadingStatus.value = OutputProtocolType.SuccessRefresh
                        }
                    }
                )
        }

    }

    /**
     * Returns (false, throwable) when the response has an error. Otherwise it merges any result
     * and returns (true, null), so a response with neither result nor throwable counts as success
     * and leaves the model unchanged.
     */
    private fun setDefaultData(result: DataRepository.SingleResponse<SettingAudienceResponse>): Pair<Boolean, BTThrowable?> {
        result.throwable?.let { throwable ->
            return Pair(false, throwable)
        }

        result.result?.let { settingAudienceResponse ->
            onHandleResultAudience(settingAudienceResponse)
        }
        return Pair(true, null)
    }

    /**
     * Each list is filled only while it is empty, so values already in the model are kept. For
     * example, a model holding 2 locales and no geoLocations keeps its 2 locales and takes only
     * the response's geoLocations.
     */
    private fun onHandleResultAudience(settingAudienceResponse: SettingAudienceResponse, isCash: Boolean = true) {
        if (isCash) {
            createAdProtocol.setOriginAudiences(settingAudienceResponse)
        }
        if (tempSaveAudienceModel.locales.isEmpty()) {
            tempSaveAudienceModel.locales.addAll(settingAudienceResponse.locales)
        }

        if (tempSaveAudienceModel.geoLocations.isEmpty()) {
            tempSaveAudienceModel.geoLocations.addAll(settingAudienceResponse.geoLocations)
        }
    }
}
