package com.garmerel.boutir.activity.store.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.models.ReturnPolicyType
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getReturnPolicyTemplate
import com.garmerel.boutir.manager.rx.onSuspendEditStoreInfo
import com.garmerel.boutir.util.CommonUtils
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The return-policy editor: template is the policy the screen was opened with. The text typed in
 * the editor arrives through templateSubject; a template fetched for a type is posted as a String
 * SuccessResult; saving sends it as the store's return_policy and ends with SuccessAndBack.
 */
class EditReturnPolicyTemplateViewModel(private val template: String) : BaseViewModel() {

    val templateSubject: BehaviorSubject<String> = BehaviorSubject.createDefault(template)

    private val _isNeedToSave = MutableLiveData(false)
    val isNeedToSave: LiveData<Boolean> = _isNeedToSave

    init {
        disposables += templateSubject.subscribe {
            _isNeedToSave.postValue(it != template)
        }
    }

    fun getTemplate(type: ReturnPolicyType) {
        loadingStatus.value = OutputProtocolType.Loading
        viewModelScope.launch {
            val (text, throwable) = withContext(Dispatchers.IO) {
                RxServiceFactory.shared.getReturnPolicyTemplate(type)
            }
            loadingStatus.value = if (throwable != null) OutputProtocolType.Failure(throwable)
            else OutputProtocolType.SuccessResult(text)
        }
    }

    /**
     * An empty policy is refused; otherwise the store details are saved with the new policy and
     * the account's other texts as they are.
     */
    fun validateData() {
        val policy = templateSubject.value.orEmpty()
        if (policy.isBlank()) {
            loadingStatus.value = OutputProtocolType.Failure(BTThrowable(R.string.TXT_APP_Msg_input_field))
            return
        }
        val account = App.me.account
        val params = hashMapOf<String, Any>(
            "img_in_base64" to "0",
            "return_policy" to policy,
            "store_description" to account?.storeDescription.orEmpty(),
            "store_full_name" to account?.storeFullName.orEmpty(),
            "ig" to CommonUtils.extractSocialId(account?.instagramId.orEmpty()),
            "fbfanpage" to CommonUtils.extractSocialId(account?.facebookFanPage.orEmpty()),
            "twitter" to CommonUtils.extractSocialId(account?.twitter.orEmpty())
        )
        loadingStatus.value = OutputProtocolType.Loading
        viewModelScope.launch {
            val (updated, throwable) = withContext(Dispatchers.IO) {
                RxServiceFactory.shared.onSuspendEditStoreInfo(params)
            }
            if (throwable != null) {
                loadingStatus.value = OutputProtocolType.Failure(throwable)
            } else {
                onUpdateAccountInfo(updated)
                loadingStatus.value = OutputProtocolType.SuccessAndBack
            }
        }
    }
}
