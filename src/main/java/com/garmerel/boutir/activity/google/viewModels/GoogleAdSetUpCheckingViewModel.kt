/*
 * Drives the Google ads setup check screen by fetching the onboarding status, storing the returned
 * model in the shared GoogleAdCreateRepository and routing the user by posting a ToNextPageType.
 * checkGoogleOnBoardStatus has to run first, because checkTaskStatus reads only the model it
 * stores; onNextAction later re-runs the routing with isFirstTimeLoad cleared. When the merchant
 * center is done but there is no ad account task, the code creates an ad account, puts the
 * returned task on the stored model and then moves on. Loading, success and failure are reported
 * through the inherited loadingStatus.
 */
package com.garmerel.boutir.activity.google.viewModels

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.google.models.StoreSettingCheckingModel
import com.garmerel.boutir.activity.google.tools.CheckTaskListType
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.checkGoogleOnBoardStatus
import com.garmerel.boutir.manager.rx.createGoogleAdAccount

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class GoogleAdSetUpCheckingViewModel: BaseViewModel() {

  /**
   * Posted only when a successful status response carries store setting models; otherwise it keeps
   * its previous value.
   */
  val updateCheckingStatus = MutableLiveData<List<StoreSettingCheckingModel>>()
  val toNextPageLiveData = MutableLiveData<ToNextPageType>()

  /**
   * Values written here, such as merchantCenterModel and checkTaskType, live on the shared
   * repository instance rather than in this view model.
   */
  val temCreateAdRepository by lazy { GoogleAdCreateRepository.shared }
  /**
   * While true, a status with no merchant center task ends routing silently instead of sending the
   * user to connect Google.
   */
  private var isFirstTimeLoad = true

  fun checkGoogleOnBoardStatus() {
    disposables += RxServiceFactory.shared.checkGoogleOnBoardStatus()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doOnSubscribe {
        loadingStatus.postValue(OutputProtocolType.Loading)
      }
      .subscribeBy(
        onError = {
          loadingStatus.postValue(OutputProtocolType.Failure(it))
        },
        onNext = {
          if (it.throwable != null) {
            // A response can carry an error without the stream failing, so this case is reported
            // as a failure and nothing is stored or routed.
            loadingStatus.postValue(OutputProtocolType.Failure(it.throwable))
          } else {
            // Stored even when null; a null model makes checkTaskStatus fall through to the final
            // cases.
            temCreateAdRepository.merchantCenterModel = it.result
            it.result?.storeSettingModels?.let {models ->
              updateCheckingStatus.postValue(models)
            }
            loadingStatus.postValue(OutputProtocolType.Success)
            // Routing runs only after the model is saved, since every branch reads it from the
            // repository.
            checkTaskStatus()
          }
        }
      )
  }

  fun onNextAction() {
    isFirstTimeLoad = false
    checkTaskStatus()
  }

  /**
   * Branches are tested in order and the first match returns. Example: merchant center done, ad
   * account task done, isOnlySetMC false, isFirstTimeStart true gives toIntroduction. Merchant
   * center done with a pending ad account task gives toCreateAdAc. Merchant center done with no ad
   * account task goes to MC review when only setting up MC; otherwise an ad account is created.
   */
  private fun checkTaskStatus() {
    if (temCreateAdRepository.merchantCenterModel?.merchantCenter?.done == true
        && temCreateAdRepository.merchantCenterModel?.adAccountTask?.done == true) {
      if (temCreateAdRepository.isOnlySetMC) {
        // Only this finished-and-only-MC case refreshes the profile before showing the review
        // page.
        App.me.updateProfile(true, "SyncHomePageData")
        toNextPageLiveData.postValue(ToNextPageType.toMCReview)
        loadingStatus.postValue(OutputProtocolType.Success)
        return
      }
      if (temCreateAdRepository.isFirstTimeStart) {
        toNextPageLiveData.postValue(ToNextPageType.toIntroduction)
      } else {
        toNextPageLiveData.postValue(ToNextPageType.toCreateAd)
      }
      loadingStatus.postValue(OutputProtocolType.Success)
      return
    }

    if (temCreateAdRepository.merchantCenterModel?.merchantCenter?.done == true
        && temCreateAdRepository.merchantCenterModel?.adAccountTask?.task != null) {
      temCreateAdRepository.checkTaskType = CheckTaskListType.createAdAc
      toNextPageLiveData.postValue(ToNextPageType.toCreateAdAc)
      loadingStatus.postValue(OutputProtocolType.Success)
      return
    }

    if (temCreateAdRepository.merchantCenterModel?.merchantCenter?.done == true
        && temCreateAdRepository.merchantCenterModel?.adAccountTask?.task == null) {
      if (temCreateAdRepository.isOnlySetMC) {
        toNextPageLiveData.postValue(ToNextPageType.toMCReview)
        loadingStatus.postValue(OutputProtocolType.Success)
        return
      }
      onCreateAdAccount()
      return
    }

    // Unlike the earlier branches, this one does not post Success.
    if (temCreateAdRepository.merchantCenterModel?.merchantCenter?.task != null) {
      temCreateAdRepository.checkTaskType = CheckTaskListType.merchantCenter
      toNextPageLiveData.postValue(ToNextPageType.toMerchantCenter)
      return
    }

    // Reached when nothing is done and there is no merchant center task.
    if (isFirstTimeLoad) {
      return
    }

    toNextPageLiveData.postValue(ToNextPageType.toConnectGoogle)
    loadingStatus.postValue(OutputProtocolType.Success)
  }

  private fun onCreateAdAccount() {
    disposables += RxServiceFactory.shared.createGoogleAdAccount()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doOnSubscribe {
        loadingStatus.postValue(OutputProtocolType.Loading)
      }
      .subscribeBy(
        onError = {
          loadingStatus.postValue(OutputProtocolType.Failure(it))
        },
        onNext = {
          if (it.throwable != null) {
            loadingStatus.postValue(OutputProtocolType.Failure(it.throwable))
          } else {
            // If the stored model or its ad account task is null, the returned task is not kept,
            // but the page still moves to ad account creation.
            temCreateAdRepository.merchantCenterModel?.adAccountTask?.task = it.result
            toNextPageLiveData.postValue(ToNextPageType.toCreateAdAc)
          }
        }
      )
  }
}
