/*
 * Keeps the Google ad creation form in step with the shared GoogleAdCreateRepository, which holds
 * the campaign name and the selected products. updateData builds a fresh form from the repository.
 * updateAdName, onReloadProducts and updateSelectedItems only edit the current live data value and
 * skip the form when it is null, so updateData must post a form first. getAllProducts loads every
 * product of the selected category, replaces the repository's selection with them and reports
 * progress through loadingStatus.
 */
package com.garmerel.boutir.activity.google.viewModels

import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModelHelper
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getSimpleAccountItems
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class CreateGoogleAdViewModel() : BaseViewModel() {
    val updateCreateAdFormLiveData = MutableLiveData<CreateAdFormModel>()
    var isFirstTimeInitial = false

    val temCreateAdRepository: GoogleAdCreateRepository by lazy { GoogleAdCreateRepository.shared }



    fun updateData(){
            val newForm = CreateAdFormModel()
        newForm.adName = temCreateAdRepository.campaignName
        // An empty selection gives -1 here rather than 0.
        newForm.selectItemCount = if(temCreateAdRepository.selectedProducts.isEmpty()) {
            -1
        } else {
            temCreateAdRepository.selectedProducts.size
        }
        newForm.selectItemModel =  temCreateAdRepository.selectedProducts.firstOrNull()

        updateCreateAdFormLiveData.postValue(newForm)
    }

    fun updateAdName(name: String){
        updateCreateAdFormLiveData.value?.also {
            it.adName = name
            // The same form object is changed and posted again, so observers receive the instance
            // they already hold.
            updateCreateAdFormLiveData.postValue(it)
        }

        // The repository is updated even when no form has been posted yet.
        temCreateAdRepository.campaignName = name

    }

    fun onReloadProducts(){
        updateCreateAdFormLiveData.value?.also {
            val newItems = temCreateAdRepository.selectedProducts
            it.selectItemCount = newItems.size
            it.selectItemModel = newItems.firstOrNull()
            updateCreateAdFormLiveData.postValue(it)
        }
    }

    // reload the products when the repository asks for it
    fun updateSelectCate(){
        if(temCreateAdRepository.isReloadProduct) {
            getAllProducts()
        }
    }

    fun getAllProducts(){
        val cateId = temCreateAdRepository.selectCategory?.let {
            CategoryTreeModelHelper.shared.filterSelectedChildNode(it)?.value?.id
        } ?: "" // empty when no category id is found

        // get all products from the category.
        val request =  RxServiceFactory.shared.getSimpleAccountItems(cateId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loadingStatus.postValue(OutputProtocolType.Loading)
            }

        disposables += request.subscribeBy(
            onError = {

                loadingStatus.postValue(OutputProtocolType.Failure(it))
            },
            onNext = { respond ->
                respond.throwable?.also {
                    // A response can carry a throwable while still arriving through onNext, and
                    // that is reported as Failure.
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                } ?: run {
                    updateSelectedItems(respond.results)
                    loadingStatus.postValue(OutputProtocolType.Success)
                }
            }
        )

    }


    private fun updateSelectedItems(items: List<ProductModel>){
        updateCreateAdFormLiveData.value?.also {
            // Unlike updateData, an empty result sets the count to 0, not -1.
            it.selectItemCount = items.size
            it.selectItemModel = items.firstOrNull()
            updateCreateAdFormLiveData.postValue(it)
        }

        // Clearing and refilling the repository's list replaces the selection in place, so code
        // holding that list sees the new products.
        temCreateAdRepository.selectedProducts.clear()
        temCreateAdRepository.selectedProducts.addAll(items)
    }
}
