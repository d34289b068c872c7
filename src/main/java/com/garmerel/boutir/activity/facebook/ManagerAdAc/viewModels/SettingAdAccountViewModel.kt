/*
 * Drives the ad account settings screen: it lets the user pick a business, loads that business's
 * page, catalog and pixel, and then submits a request to create an ad account. Picking a business
 * triggers a Facebook info request whose result is posted to bindDataLiveData as Loading, Failure
 * or Success. A successful load also computes an enable flag and pushes it into a BehaviorSubject.
 * observe() relays that flag to isEnableLiveData. onCreateAdAccount reads the latest bound form
 * data to build its request and reports progress through createAdAccountLiveData.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc.viewModels

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.AdAccountModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.CreateAdAccountModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.FacebookBusinessModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.FacebookBusinessSettingModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.createAdAccount
import com.garmerel.boutir.manager.rx.getFacebookInfo
import com.garmerel.boutir.util.Common

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject

class SettingAdAccountViewModel(private val settingAdAccountModel : FacebookBusinessSettingModel): BaseViewModel() {
    private var currentSelectedBusinessModel : FacebookBusinessModel ?= null

    /**
     * Starts at false, so a subscriber sees a disabled state until a load returns complete assets.
     * Because it replays its latest value, observe() still receives the current flag if it is
     * called after a load.
     */
    private val isEnableSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    val isEnableLiveData = MutableLiveData<Boolean>()
    /**
     * Carries the full business list and the current selection, which is null before any pick.
     */
    val openBusinessBottomSheet = MutableLiveData<Pair<List<FacebookBusinessModel>,FacebookBusinessModel?>>()
    val bindDataLiveData = MutableLiveData<Resource<SettingAdAccountFormModel>>()
    val createAdAccountLiveData = MutableLiveData<Resource<AdAccountModel>>()

    fun onSelectBusinessTap(){
        openBusinessBottomSheet.postValue(Pair(settingAdAccountModel.businessArray,currentSelectedBusinessModel))
    }

    fun didSelectBusiness(item : FacebookBusinessModel){
        // The selection is stored before loading because loadFacebookInfo reads this field again
        // when the response arrives, not when the request starts.
        currentSelectedBusinessModel = item
        loadFacebookInfo(item)
    }

    fun onCreateAdAccount(){
        val item = CreateAdAccountModel().apply {
            fbToken = settingAdAccountModel.fbToken
            fbUserId = settingAdAccountModel.fbUserId
        }

        // When the last load is not a Success (Loading, Failure or nothing yet), the request
        // carries only fbToken and fbUserId.
        bindDataLiveData.value?.let { resource ->
            if(resource is Resource.Success){
                // Each non-null assertion here throws if the successful load lacked that asset.
                val model = resource.data!!
                item.pageToken = model.pageModel!!.pageToken!!
                item.pixelId = model.pixelModel!!.id
                item.catalogId = model.catalogModel!!.id
                item.businessId = model.businessModel!!.businessId
                item.pageId = model.pageModel!!.id
                item.pageName = model.pageModel!!.name
                item.pixelName = model.pixelModel!!.name
                item.catalogName = model.catalogModel!!.name
            }
        }

        // Loading is posted on subscribe. A response carrying a throwable is reported as a
        // Failure, the same as a stream error.
        disposables += RxServiceFactory.shared.createAdAccount(item)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { createAdAccountLiveData.postValue(Resource.Loading()) }
                .subscribeBy(onError = {
                    createAdAccountLiveData.postValue(Resource.Failure(it))
                }, onNext = {
                    if(it.throwable != null){
                        createAdAccountLiveData.postValue(Resource.Failure(it.throwable!!))
                    } else {
                        createAdAccountLiveData.postValue(Resource.Success(it.result))
                    }
                })
    }


    fun observe(){
        // isEnableLiveData receives nothing until this runs. Each call adds a further subscription
        // to disposables.
        observableEnable()
    }

    private fun isEnableObservable(): Flowable<Boolean> {
        return isEnableSubject.toFlowable(BackpressureStrategy.BUFFER)
    }

    private fun observableEnable(){
        disposables += isEnableObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {
                Common.d(it.message)
            }, onNext = {
                isEnableLiveData.postValue(it)
            })

    }

    private fun loadFacebookInfo(item : FacebookBusinessModel){
        // Each selection starts its own request, and every result overwrites bindDataLiveData, so
        // the last response to arrive wins.
        disposables += RxServiceFactory.shared.getFacebookInfo(item.businessId, settingAdAccountModel.fbToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { bindDataLiveData.postValue(Resource.Loading()) }
                .subscribeBy(onError = {
                    bindDataLiveData.postValue(Resource.Failure(it))
                }, onNext = {
                    if (it.throwable != null) {
                        bindDataLiveData.postValue(Resource.Failure(it.throwable!!))
                    } else {
                        // Combines the business chosen in this view model with the page, catalog
                        // and pixel returned by the request. Any of these can be null if the
                        // result is null.
                        val data = SettingAdAccountFormModel().apply {
                            this.businessModel = currentSelectedBusinessModel
                            this.pageModel = it.result?.pageModel
                            this.catalogModel = it.result?.catalogModel
                            this.pixelModel = it.result?.pixelModel
                        }
                        bindDataLiveData.postValue(Resource.Success(data))
                        // Creating an ad account needs every Facebook asset to be present
                        val enable = data.pageModel?.id.isNullOrEmpty().not() && data.pageModel?.pageToken.isNullOrEmpty().not()
                                && data.businessModel?.businessId.isNullOrEmpty().not() && data.pixelModel?.id.isNullOrEmpty().not()
                                && data.catalogModel?.id.isNullOrEmpty().not()
                        // Example: page id "12", token "abc", business id "7", pixel id "" and
                        // catalog id "9" give false, because the empty pixel id fails its check.
                        // Through observe(), isEnableLiveData then posts false.
                        isEnableSubject.onNext(enable)
                    }
                })
    }

}
