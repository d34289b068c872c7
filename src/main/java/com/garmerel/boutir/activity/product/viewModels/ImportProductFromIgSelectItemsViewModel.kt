/*
 * Loads pages of Instagram media into LiveData and imports a chosen subset of them, either as one
 * upload per photo when there is no product id or as one batch call attaching them to an existing
 * product. Each network call runs inside a flow on Dispatchers.IO that emits loading first and
 * then success or error, and is collected on viewModelScope into its LiveData. The paging state
 * (cursor, hasMoreData, isRefresh) carries over between calls to getInstagramMedia. Per-photo
 * results build up in idArray, imageArray and getIgImageCount, and doAddPhotos clears them before
 * it starts.
 */
package com.garmerel.boutir.activity.product.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.addIGPhoto
import com.garmerel.boutir.manager.rx.addPhotoToExistingProduct
import com.garmerel.boutir.manager.rx.getInstagramMedia
import com.garmerel.boutir.model.IgItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class ImportProductFromIgSelectItemsViewModel(private val productId: String?) : BaseViewModel() {

    private val _instagramMediaLiveData = MutableLiveData<ApiResult<List<IgItem>>>()
    val instagramMediaLiveData: LiveData<ApiResult<List<IgItem>>> = _instagramMediaLiveData

    var idArray = ArrayList<String>()
        private set
    var imageArray = ArrayList<String>()
        private set

    var selectedIgItems = ArrayList<IgItem>()
    var igItems: ArrayList<IgItem> = ArrayList()

    /**
     * When isReload is true, the cursor is emptied so the request starts from the first page; when
     * false, it continues from the cursor saved by the last success.
     */
    fun getInstagramMedia(isReload: Boolean = true) {
        this.isRefresh = isReload
        if (isReload) {
            cursor = ""
        }

        // hasMoreData stays false until a page succeeds, so it is also false after an error.
        hasMoreData = false

        viewModelScope.launch {
            flow {
                val execute = RxServiceFactory.shared.getInstagramMedia(cursor)
                if (execute.throwable != null) {
                    throw execute.throwable!!
                }
                cursor = execute.result!!.cursor
                // An empty cursor in the response marks the last page.
                hasMoreData = cursor.isNotEmpty()
                emit(ApiResult.success(execute.result!!.images))
            }
                .flowOn(Dispatchers.IO)
                .onStart { emit(ApiResult.loading()) }
                .catch { emit(ApiResult.error(it)) }
                .collect {
                    _instagramMediaLiveData.value = it
                }
        }
    }

    fun reSetData() {
        getIgImageCount = 0
        idArray.clear()
        imageArray.clear()
    }

    private val _doAddPhotosLiveData = MutableLiveData<ApiResult<Boolean>>()
    val doAddPhotosLiveData: LiveData<ApiResult<Boolean>> = _doAddPhotosLiveData
    var getIgImageCount: Int = 0
        private set

    /**
     * Uploads the selected Instagram photos one by one, or attaches them to the existing product
     * when a product id is given
     */
    fun doAddPhotos() {
        reSetData()
        if (productId.isNullOrEmpty()) {
            // Each photo starts its own coroutine, so idArray and imageArray fill in the order
            // uploads complete, not the order of selection.
            for (i in selectedIgItems.indices) {
                addPhoto(selectedIgItems[i].image)
            }
        } else {
            addPhotoToExistingProduct()
        }
    }


    private val _addExistingProductPhotosLiveData = MutableLiveData<ApiResult<Int>>()
    val addExistingProductPhotosLiveData: LiveData<ApiResult<Int>> = _addExistingProductPhotosLiveData
    private fun addPhotoToExistingProduct() {
        val map = HashMap<String, String>()
        map["item_id"] = productId!!
        val gson = GsonBuilder().serializeNulls().create()

        // serializeNulls writes null fields of each IgItem as explicit JSON nulls.
        map["instagram_media_json"] = gson.toJson(selectedIgItems)

        viewModelScope.launch {
            flow {
                val execute = RxServiceFactory.shared.addPhotoToExistingProduct(map)
                if (execute.second != null) {
                    throw execute.second!!
                }
                emit(ApiResult.success(execute.first))
            }
                .flowOn(Dispatchers.IO)
                .onStart { emit(ApiResult.loading()) }
                .catch { emit(ApiResult.error(it)) }
                .collect {
                    _addExistingProductPhotosLiveData.value = it
                }
        }
    }

    private fun addPhoto(url: String) {
        viewModelScope.launch {
            flow {
                val execute = RxServiceFactory.shared.addIGPhoto(url)
                if (execute.third != null) {
                    throw execute.third!!
                }
                idArray.add(execute.first)
                imageArray.add(execute.second)
                emit(ApiResult.success(true))
            }
                .flowOn(Dispatchers.IO)
                .onStart { emit(ApiResult.loading()) }
                .catch { emit(ApiResult.error(it)) }
                .collect {
                    // This runs for every emission, including loading and error, so with three
                    // photos that all succeed the count reaches six.
                    getIgImageCount++
                    _doAddPhotosLiveData.value = it

                }
        }
    }

    /**
     * The empty string stands for both "start from the first page" and "no further page".
     */
    var cursor: String = ""
    var isRefresh: Boolean = true
        private set
    var hasMoreData = true
        private set
}
