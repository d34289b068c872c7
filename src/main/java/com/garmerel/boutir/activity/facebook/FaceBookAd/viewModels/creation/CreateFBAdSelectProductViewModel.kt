/*
 * Selects products for a Facebook ad. When the view model is built, it seeds the selection from
 * createAdProtocol.adProductList, then pages products in from the repository. onChangProduct stops
 * a carousel ad from gaining an item once the maximum would be reached, and reports a failure
 * through loadingStatus instead. loadProducts builds query parameters from paging, the search
 * keyword and the checked child category. It fetches on the io scheduler and publishes the list
 * and status to LiveData. onConfirmSelectedProduct writes the selection back to createAdProtocol.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.utils.BTThrowable

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class CreateFBAdSelectProductViewModel(
    private val repository: CreateFacebookAdRepository
): CreateAdSelectProductViewModel(repository) {
    init {
        // Products chosen earlier start out selected, and their count is emitted so the counter
        // matches.
        if (createAdProtocol.adProductList.isNotEmpty()) {
            this.selectedProductList.addAll(createAdProtocol.adProductList)
            changeItemCountSubject.onNext(selectedProductList.size)
        }
    }

    override fun onChangProduct(position: Int, item: CreateAdProductModel) {
        // Only adding an unselected item is checked. Deselecting goes straight through, and
        // non-carousel ads face no maximum here.
        if (!item.isSelected &&
            createAdProtocol.isCarouselType &&
            createAdProtocol.isMaxAdItemCount(selectedProductList.size + 1)) {
            loadingStatus.postValue(OutputProtocolType.Failure(BTThrowable(-1, 699)))
            return
        }
        onChangeItem(position, item)
    }


    fun onConfirmSelectedProduct() {
        createAdProtocol.confirmChangeProducts(selectedProductList, true)
    }


    override fun loadProducts() {
        hasNextPage = false
        val parameter = HashMap<String, String>()
        parameter.put("hits", pageSize.toString())
        // offset is a 1-based page number: page 1 gives offset 0, and page 3 with a pageSize of 20
        // gives 40.
        parameter.put("offset", ((offset - 1) * pageSize).toString())

        // search keyword
        if (searchKeyword != null) {
            searchKeyword?.let {
                parameter.put("query", it)
            }
        }

        val checkChildCategory = createAdProtocol.getCheckChildCategory()
        if (checkChildCategory != null) {
            parameter.put("category_id", checkChildCategory.value.id)
        }

        // onHandleResultData maps the results on the io thread, and they are delivered on the main
        // thread. The disposable joins disposables so it is released together with the others.
        getProductDisposable = repository.getProductList(parameter)
            .map(::onHandleResultData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy (
                onNext = {
                    productList.postValue(it)

                    loadingStatus.postValue(OutputProtocolType.Success)

                    if (offset == 1 && selectedProductList.isNotEmpty()) {
                        // On the first page only, the selected count is emitted again so the
                        // screen shows it once the list has loaded.
                        changeItemCountSubject.onNext(selectedProductList.size)
                    }
                },
                onError = {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                }
            )
        disposables.add(getProductDisposable)
    }

}
