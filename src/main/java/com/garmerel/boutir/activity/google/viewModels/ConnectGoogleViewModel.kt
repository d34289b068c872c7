/*
 * Sends the Google OAuth server auth code to the backend together with the OAuth state held by the
 * shared GoogleAdCreateRepository, and reports the outcome through connectGoogleLiveData as
 * Loading, Success or Failure. Before the request it copies the signed-in email onto the
 * repository's merchant center data. If the repository has no merchant model or no OAuth state,
 * nothing is sent and the live data is not touched. The subscription joins the base disposables,
 * so it ends with the view model.
 */
package com.garmerel.boutir.activity.google.viewModels

import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.manager.GoogleOauthUserData
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.postGoogleOauth
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class ConnectGoogleViewModel : BaseViewModel() {

    val temCreateAdRepository: GoogleAdCreateRepository by lazy { GoogleAdCreateRepository.shared }


    val connectGoogleLiveData = MutableLiveData<Resource<String>>()

    fun postGoogleOauth(oauthUserData: GoogleOauthUserData){
        // post the oauth state together with the server auth code

        temCreateAdRepository.merchantCenterModel?.oauth?.state?.let {
                state ->

            temCreateAdRepository.merchantCenterModel?.merchantCenter?.userEmail = oauthUserData.email


            val request = RxServiceFactory.shared.postGoogleOauth(state, oauthUserData.serverAuthCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Loading is posted when the subscription starts, before any network result.
                    connectGoogleLiveData.postValue(Resource.Loading())
                }

            disposables += request.subscribeBy(
                onError = {
                    connectGoogleLiveData.postValue(Resource.Failure(it))
                },
                onNext = {
                    it.third?.also {
                        connectGoogleLiveData.postValue(Resource.Failure(it))
                    } ?: kotlin.run {
                        connectGoogleLiveData.postValue(Resource.Success(it.first))
                    }
                }
            )

        }


    }


}
