package com.garmerel.boutir.activity.order.viewModels

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.order.models.OrderModel
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.changeOrderStatus
import com.garmerel.boutir.manager.rx.onUploadBankReceiptImage
import com.garmerel.boutir.manager.rx.queryOrderByNumber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class OrderDetailsViewModel
    constructor(
        orderId: String,
        orderModel: OrderModel?,
    ) : BaseViewModel() {

        private val _orderModelListData = MutableLiveData<ApiResult<OrderModel>>()
        val orderModelListData: LiveData<ApiResult<OrderModel>> = _orderModelListData

        private var temporaryOrderID = ""

        // The model's id wins whenever it is non-null. With a null model or a null id, the orderId
        // argument is used, so ("A1", model with id "B2") gives "B2".
        init {
            orderModel?.id?.let {
                temporaryOrderID = it
            } ?: kotlin.run {
                temporaryOrderID = orderId
            }
        }

        fun getTempOrderId(): String = temporaryOrderID

        // The collect step only posts success for OrderModel values. Any other emitted value,
        // including null, leaves the last posted state in place, which is normally loading.
        private suspend fun <T> Flow<T>.completion() {
            this
                .flowOn(Dispatchers.IO)
                .onStart { _orderModelListData.value = ApiResult.loading() }
                .catch { e -> _orderModelListData.value = ApiResult.error(e) }
                .collect({
                    if (it is OrderModel) _orderModelListData.value = ApiResult.success(it)
                })
        }

        fun loadOrder() {
            viewModelScope.launch {
                flow {
                    emit(
                        RxServiceFactory.shared
                            .queryOrderByNumber(temporaryOrderID).run {
                                // A non-null throwable is rethrown so that catch in completion
                                // turns it into ApiResult.error. Otherwise the result is emitted.
                                this.throwable?.let { throw it } ?: result
                            }
                    )
                }.completion()
            }
        }

        fun callServer(input: String, reason: String) {
            val map: HashMap<String, String> = hashMapOf(Pair("order_id", temporaryOrderID))

            map["status"] = input

            // A reason is always sent for status "1", even when empty. For "2" it is sent only if
            // non-empty, and never for other statuses. For example, ("2", "") sends only order_id
            // and status.
            if (input == "1" || (input == "2" && !reason.equals(""))) {
                map["reason"] = reason
            }

            viewModelScope.launch {
                flow {
                    emit(
                        RxServiceFactory.shared
                            .changeOrderStatus(map).run {
                                this.throwable?.let { throw it } ?: result
                            }
                    )
                }.completion()
            }
        }

        fun callUploadImage(uri: Uri) {
            viewModelScope.launch {
                flow {
                    emit(
                        RxServiceFactory.shared
                            .onUploadBankReceiptImage(temporaryOrderID, uri).run {
                                this.throwable?.let { throw it } ?: result
                            }
                    )
                }.completion()
            }
        }

        @Throws(IOException::class)
        fun createImageFile(context: Context): Pair<File, String> {
            // Create an image file name
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // createTempFile adds random characters between this prefix and ".jpg", so two calls
            // in the same second still get distinct files.
            val imageFileName = "JPEG_${timeStamp}_"
            // If creating the file in Pictures throws, a second attempt is made in Downloads. An
            // exception from that second attempt reaches the caller.
            val file = try {
                File.createTempFile(
                    imageFileName, /* prefix */
                    ".jpg", /* suffix */
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
                )
            } catch (e: Exception) {
                File.createTempFile(
                    imageFileName, /* prefix */
                    ".jpg", /* suffix */
                    context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) /* directory */
                )
            }

            val uri = "file://" + file.absolutePath

            return Pair(file, uri)
        }
    }
