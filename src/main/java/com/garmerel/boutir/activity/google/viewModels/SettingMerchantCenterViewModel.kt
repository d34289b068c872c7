/*
 * Holds the editable merchant-center form for one task key and submits it. On construction it
 * builds a SettingMCFormModel from the shared GoogleAdCreateRepository, falling back to en and HK,
 * and writes those defaults back when they are missing. updateLanguage and
 * createSelectLanguageItems read the current form from updatedUILiveData, so they rely on the
 * value posted in init having been applied. settingMCAccount sends the form's language and
 * location with taskKey, reports progress through createMCAccountLiveData, and on success stores
 * the returned task in the repository.
 */
package com.garmerel.boutir.activity.google.viewModels

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.google.models.SettingMerchantCenterLanguageType
import com.garmerel.boutir.activity.google.models.SettingMerchantCenterLocationType
import com.garmerel.boutir.activity.google.tools.CheckTaskListType
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.createMerchantCenterAccount
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class SettingMerchantCenterViewModel(private val taskKey: String) : BaseViewModel() {

    /**
     * Resolved on first access, which happens in init.
     */
    val temCreateAdRepository by lazy { GoogleAdCreateRepository.shared }

    val updatedUILiveData = MutableLiveData<SettingMCFormModel>()
    val createMCAccountLiveData = MutableLiveData<Resource<Boolean>>()

    init {
        val model = SettingMCFormModel()
        // Any null link in the chain yields the fallback, so a missing merchantCenter gives an
        // empty email.
        model.email = temCreateAdRepository.merchantCenterModel?.merchantCenter?.userEmail ?: ""
        model.lang = temCreateAdRepository.merchantCenterModel?.merchantCenter?.language ?: SettingMerchantCenterLanguageType.en
        model.local = temCreateAdRepository.merchantCenterModel?.merchantCenter?.country ?: SettingMerchantCenterLocationType.HK
        // The safe calls skip these writes when merchantCenter is null, leaving only the form with
        // defaults.
        if (temCreateAdRepository.merchantCenterModel?.merchantCenter?.language == null) {
            temCreateAdRepository.merchantCenterModel?.merchantCenter?.language = SettingMerchantCenterLanguageType.en
        }
        if (temCreateAdRepository.merchantCenterModel?.merchantCenter?.country == null) {
            temCreateAdRepository.merchantCenterModel?.merchantCenter?.country = SettingMerchantCenterLocationType.HK
        }
        // postValue sets the value later on the main thread, so value stays null until then.
        updatedUILiveData.postValue(model)
    }

    fun updateLanguage(lang: SettingMerchantCenterLanguageType) {
        // Throws if called before the posted form has been applied; the same object is mutated and
        // posted again so observers are notified.
        val model = updatedUILiveData.value!!
        model.lang = lang
        updatedUILiveData.postValue(model)
        temCreateAdRepository.merchantCenterModel?.merchantCenter?.language = lang
    }

    fun createSelectLanguageItems(): List<ActionItemModel> {

        val listItems = mutableListOf<ActionItemModel>()

        // Only en and zh are offered; if no form value is set yet, neither item is selected.
        val enItem = ActionItemModel(SettingMerchantCenterLanguageType.en.displayName)
        enItem.textColor = R.color.COLOR_Main_Blue_Text
        val enSelected = updatedUILiveData.value?.lang == SettingMerchantCenterLanguageType.en
        enItem.isSelected = enSelected
        listItems.add(enItem)

        val zhItem = ActionItemModel(SettingMerchantCenterLanguageType.zh.displayName)
        zhItem.textColor = R.color.COLOR_Main_Blue_Text
        val zhSelected = updatedUILiveData.value?.lang == SettingMerchantCenterLanguageType.zh
        zhItem.isSelected = zhSelected
        listItems.add(zhItem)

        return listItems
    }

    fun settingMCAccount() {
        // Does nothing while no form value is set.
        updatedUILiveData.value?.let {
            disposables += RxServiceFactory.shared.createMerchantCenterAccount(taskKey, it.lang, it.local).subscribeOn(
                    Schedulers.io()
            ).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
                createMCAccountLiveData.postValue(Resource.Loading())
            }.subscribeBy(onNext = { resp ->
                if (resp.throwable != null) {
                    createMCAccountLiveData.postValue(Resource.Failure(resp.throwable!!))
                } else {
                    // Marks merchantCenter as the task type and keeps the returned task.
                    temCreateAdRepository.checkTaskType = CheckTaskListType.merchantCenter
                    temCreateAdRepository.merchantCenterModel?.merchantCenter?.task = resp.result
                    createMCAccountLiveData.postValue(Resource.Success(true))
                }
            }, onError = {
                createMCAccountLiveData.postValue(Resource.Failure(it))
            })
        }
    }
}
