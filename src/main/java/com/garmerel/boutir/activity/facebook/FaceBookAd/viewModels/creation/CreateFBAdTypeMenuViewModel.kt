/*
 * Loads and deletes Facebook ad drafts, exposing each request's progress as ApiResult values
 * through LiveData. Each operation launches a coroutine in viewModelScope with a flow whose
 * network call runs on the IO dispatcher. onStart emits a loading state first, an error carried in
 * the response is thrown so catch turns it into an error result, and the collector publishes every
 * value.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.FacebookDraftModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookAdCreateRepository
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.deleteFacebookDrafts
import com.garmerel.boutir.manager.rx.getFacebookDrafts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class CreateFBAdTypeMenuViewModel(
    val createFacebookAdRepository: FacebookAdCreateRepository
) : BaseViewModel() {

    /**
     * Written only by the draft-loading flow; observers read it through the read-only LiveData
     * below.
     */
    private var _facebookDraftModelSubject = MutableLiveData<ApiResult<List<FacebookDraftModel>>>()
    var facebookDraftModelSubject: LiveData<ApiResult<List<FacebookDraftModel>>> = _facebookDraftModelSubject

    private var _deleteFacebookDraftModelSubject = MutableLiveData<ApiResult<Boolean>>()
    var deleteFacebookDraftModelSubject: LiveData<ApiResult<Boolean>> = _deleteFacebookDraftModelSubject

    fun onLoadFacebookDrafts() {
        viewModelScope.launch {

            flow {
                val response = RxServiceFactory.shared.getFacebookDrafts()
                if (response.throwable != null) {
                    // Throwing rather than emitting sends the failure to the downstream catch,
                    // which emits ApiResult.error instead of a success result.
                    throw (response.throwable as Throwable)
                } else {
                    emit(ApiResult.success(response.results))
                }

            }.flowOn(Dispatchers.IO)
                .onStart { emit(ApiResult.loading()) }
                .catch { e ->
                    emit(ApiResult.error(e))
                }
                .collect {
                    // Collection runs in viewModelScope on the main thread, so value can be set
                    // directly; observers see loading, then success or error.
                    _facebookDraftModelSubject.value = it
                }
        }
    }

    fun onDeleteFacebookDraft(draftKey: String) {
        viewModelScope.launch {

            flow {
                val response = RxServiceFactory.shared.deleteFacebookDrafts(draftKey)
                // The second element of the response pair holds the failure, the first holds the
                // success value.
                if (response.second != null) {
                    throw (response.second as Throwable)
                } else {
                    emit(ApiResult.success(response.first))
                }

            }.flowOn(Dispatchers.IO)
                .onStart { emit(ApiResult.loading()) }
                .catch { e ->
                    emit(ApiResult.error(e))
                }
                .collect {
                    // Follows the same sequence as loading: loading first, then success or error
                    // for this key.
                    _deleteFacebookDraftModelSubject.value = it
                }
        }
    }
}
