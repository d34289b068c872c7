/*
 * Adapts the shared product-selection view model to the Google ad flow while reusing the Facebook
 * ad repository for product pages. A selection change runs the parent handler first and then
 * onChangeItem. loadProducts fetches one page, maps it with onHandleResultData off the main
 * thread, then publishes the list and a loading status.
 */
package com.garmerel.boutir.activity.google.viewModels

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.CreateAdSelectProductViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class CreateGAdSelectItemViewModel(
    private val repository: CreateFacebookAdRepository,
) : CreateAdSelectProductViewModel(repository) {

    override fun onChangProduct(position: Int, item: CreateAdProductModel) {
        super.onChangProduct(position, item)
        onChangeItem(position, item)
    }

    override fun loadProducts() {

        hasNextPage = false
        val params = hashMapOf<String, String>()
        params["hits"] = pageSize.toString()
        // The offset is a 1-based page number: with pageSize 20 and offset 3, the request skips 40
        // items.
        params["offset"] = ((offset - 1) * pageSize).toString()
        searchKeyword?.also {
            params["query"] = it
        }

        val listRequest = repository.getProductList(params)
            .map {
                onHandleResultData(it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        getProductDisposable = listRequest.subscribeBy(
            onError = {
                loadingStatus.postValue(OutputProtocolType.Failure(it))
            },
            onNext = {
                productList.postValue(it)
                loadingStatus.postValue(OutputProtocolType.Success)
                if (offset == 1 && selectedProductList.isNotEmpty()) {
                    changeItemCountSubject.onNext(selectedProductList.size)
                }
            }
        )

        // Added to disposables so the request is disposed with the view model;
        // getProductDisposable also keeps a direct handle to it.
        disposables.add(getProductDisposable)
    }
}
