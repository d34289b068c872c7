/*
 * Supplies the default audience settings for an ad as one LiveData of tempSaveAudienceModel.
 * getAudienceData reuses createAdProtocol.originAudience when it is present. Otherwise it fetches
 * the settings in viewModelScope, caches the response in createAdProtocol, and reports Loading,
 * Success or Failure through loadingStatus. Either way, onHandleResultAudience fills locales and
 * geoLocations only where the temp model's lists are still empty, so values the user already set
 * are kept.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAudienceResponse
import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType

import kotlinx.coroutines.launch

class EasySettingAudienceViewModel(private val repository: CreateFacebookAdRepository) :
    BasicSettingAudienceViewModel() {
    private val _updateOtherAudiences = MutableLiveData<SavedAudiencesModel>()

    fun getAudienceData(): LiveData<SavedAudiencesModel> {

        if (createAdProtocol.originAudience != null) {
            // The data already came from createAdProtocol, so isCash = false skips storing it
            // there again.
            onHandleResultAudience(createAdProtocol.originAudience!!, isCash = false)
        } else {
            loadEasySettingAudience()
        }
        return _updateOtherAudiences
    }

    fun updateInterests() {
        // Emits the same temp model again so observers redraw after it has been edited.
        _updateOtherAudiences.value = tempSaveAudienceModel
    }

    private fun loadEasySettingAudience() {
        viewModelScope.launch {
            loadingStatus.postValue(OutputProtocolType.Loading)

            val resultResponse = repository.getEasySettingAudience()
            if (resultResponse.throwable != null) {
                loadingStatus.postValue(OutputProtocolType.Failure(resultResponse.throwable!!))
                // On failure nothing is cached, and the LiveData keeps its previous value.
                return@launch
            }

            // A null result with no throwable still reports Success but leaves the LiveData
            // unchanged.
            resultResponse.result?.let { onHandleResultAudience(it) }
            loadingStatus.postValue(OutputProtocolType.Success)
        }
    }

    private fun onHandleResultAudience(response: SettingAudienceResponse, isCash: Boolean = true) {
        if (isCash) {
            createAdProtocol.setOriginAudiences(response)
        }

        if (tempSaveAudienceModel.locales.isEmpty()) {
            // toMutableList makes a new list, so later edits to the temp model do not alter the
            // cached response.
            tempSaveAudienceModel.locales = response.locales.toMutableList()
        }

        if (tempSaveAudienceModel.geoLocations.isEmpty()) {
            tempSaveAudienceModel.geoLocations = response.geoLocations.toMutableList()
        }

        _updateOtherAudiences.value = tempSaveAudienceModel
    }


}
