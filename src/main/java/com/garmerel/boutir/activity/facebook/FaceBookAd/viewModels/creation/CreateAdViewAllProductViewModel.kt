/*
 * Keeps a working copy of the ad's chosen products for a view-all screen. The user can remove
 * items down to a minimum count, filter the list by prefix, and confirm the result back to
 * createAdProtocol. getProducts must run first: it fills originData and creates the lateinit
 * LiveData that onReSetData and onSearch post to. Removals change originData in place, and the
 * screen learns of each change through listAction events.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel

import java.util.Locale

class CreateAdViewAllProductViewModel: BasicCreateFacebookViewModel() {
    sealed class ListAction {
        class ShowMessage(val msgId: Int) : ListAction()
        class UpdateSelectCount(val count: Int) : ListAction()
        class Removed(val index: Int) : ListAction()
    }
    val listAction = MutableLiveData<ListAction>()

    private val originData = mutableListOf<CreateAdProductModel>()
    fun getProducts() : MutableLiveData<List<CreateAdProductModel>> {
        if (!::viewAllProductLiveData.isInitialized) {
            originData.addAll(createAdProtocol.adProductList)
            // The LiveData wraps originData itself, so later removals change the same list
            // instance the observer already holds.
            viewAllProductLiveData = MutableLiveData(originData)
            listAction.value = ListAction.UpdateSelectCount(originData.size)
        }
        return viewAllProductLiveData
    }

    private lateinit var viewAllProductLiveData: MutableLiveData<List<CreateAdProductModel>>

    fun onRemoveItem(position: Int, removeItem: CreateAdProductModel) {
        // Removal is allowed only if the list stays at or above minAdItemCount. With 3 items and a
        // minimum of 3, 3 - 1 = 2 falls short, so the message is sent instead.
        if (originData.size - 1 >= createAdProtocol.minAdItemCount) {
            // The item is matched by productId, not by position, because the shown list may be a
            // filtered search result whose positions differ from originData.
            var removeIndex = originData.indexOfFirst {
                it.productId == removeItem.productId
            }
            if (removeIndex > -1) {
                originData.removeAt(removeIndex)
            }
            listAction.value = ListAction.Removed(position)
            listAction.value = ListAction.UpdateSelectCount(originData.size)
        } else {
            listAction.value = ListAction.ShowMessage(-1)
        }
    }

    fun onConfirmItems() {
        createAdProtocol.confirmChangeProducts(originData, true)
    }

    fun onReSetData() {
        viewAllProductLiveData.postValue(originData)
    }

    fun onSearch(keyword: String) {
        // An empty keyword leaves the current list as it is; onReSetData brings back the full
        // list.
        if (keyword.isEmpty()) return

        val keywordData = mutableListOf<CreateAdProductModel>()
        originData.forEach {
            // This is a case-insensitive prefix match on the name or the description, so "sh"
            // matches "Shoes" but not "Red shoes".
            if (it.adProductName.lowercase(Locale.getDefault()).startsWith(keyword.lowercase(Locale.getDefault())) ||
                    it.adProductDescription.lowercase(Locale.getDefault()).startsWith(keyword.lowercase(Locale.getDefault()))) {
                keywordData.add(it)
            }
        }
        viewAllProductLiveData.postValue(keywordData)
    }

}
