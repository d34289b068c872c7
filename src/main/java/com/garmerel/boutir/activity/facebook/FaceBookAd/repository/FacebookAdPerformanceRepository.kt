/*
 * Adds three ad calls to DataRepository as extension functions. Each one sends the ad key to an
 * APIClient.shared.main endpoint through DataRepository.call. It then parses the JSON reply with a
 * new Gson instance and passes a SingleResponse holding the model and the error to the completion
 * callback. The details call reads only the "ad_model" field, while stop and delete parse the
 * whole response body.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.repository

import com.google.gson.Gson
import com.garmerel.boutir.manager.APIClient
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.model.FacebookAdCampaignModel
import com.garmerel.boutir.model.FacebookAdPerformanceModel

fun DataRepository.getFacebookAdDetails(adKey : String, completion: (DataRepository.SingleResponse<FacebookAdCampaignModel>) -> Unit) {
    this.call(APIClient.shared.main.getFacebookAdDetails(adKey = adKey)) { response, error ->
        DataRepository.SingleResponse(
            response?.get("ad_model")?.let {
                // When the response is null or holds no "ad_model" value, the model is null and
                // the callback still runs with the error.
                Gson().fromJson(it.asJsonObject, FacebookAdCampaignModel::class.java)
            }, error
        ).apply(completion)
    }
}

fun DataRepository.stopFacebookAd(adKey : String, completion: (DataRepository.SingleResponse<FacebookAdPerformanceModel>) -> Unit) {
    this.call(APIClient.shared.main.stopFacebookAd(adKey = adKey)) { response, error ->
        DataRepository.SingleResponse(
            response?.let {
                // The whole response object is mapped to the performance model, with no wrapping
                // field to unwrap as in the details call.
                Gson().fromJson(it.asJsonObject, FacebookAdPerformanceModel::class.java)
            }, error
        ).apply(completion)
    }
}

fun DataRepository.deleteFacebookAd(adKey : String, completion: (DataRepository.SingleResponse<FacebookAdPerformanceModel>) -> Unit) {
    this.call(APIClient.shared.main.deleteFacebookAd(adKey = adKey)) { response, error ->
        DataRepository.SingleResponse(
            response?.let {
                Gson().fromJson(it.asJsonObject, FacebookAdPerformanceModel::class.java)
            }, error
        ).apply(completion)
    }
}
