/*
 * Loads orders page by page with the user's filters and asks the server to export orders,
 * publishing each request's progress through LiveData as Loading, Failure or Success. Both request
 * builders read the same four filter fields, where "-1" or ShippingType.Default means no filter,
 * and turn them into string payloads, but they expand some values differently. loadOrder keeps the
 * page counter that drives the offset, hasNextPage and the refresh flag, so a reload must come
 * before paging with isReload false.
 */
package com.garmerel.boutir.activity.order.viewModels

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.store.models.ShippingType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.pageLoadSize
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.exportOrder
import com.garmerel.boutir.manager.rx.getOrders

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class OrderListViewModel : BaseViewModel() {

    // Variables ----------------------------------------
    val orderListLiveData = MutableLiveData<Resource<OrderListFormModel>>()

    /**
     * One-based page number, reset to 1 or advanced by one at the start of loadOrder.
     */
    private var offSetData = 1
    /**
     * Only set true from the response's more flag, so it stays false after an error or a missing
     * result.
     */
    var hasNextPage = true
        private set

    val isRefresh get() = offSetData == 1

    // Filter -------------------------------------------
    var filterStatus: String = "-1"
    var filterShippingMethod: ShippingType = ShippingType.Default
    var filterPaymentMethod: String = "-1"
    var filterProductID: ArrayList<String> = arrayListOf()

    /**
     * One each for status, payment and shipping, plus one per product ID; a status, a shipping
     * type and two product IDs give 1 + 1 + 2 = 4.
     */
    val countFilter: Int
        get() {
            if (!isFiltered) return 0
            var counter  = 0
            if (filterStatus != "-1") counter += 1
            if (filterPaymentMethod != "-1") counter += 1
            if (filterShippingMethod != ShippingType.Default) counter += 1
            counter += filterProductID.size
            return counter
        }

    val isFiltered: Boolean
        get() {
            return filterStatus != "-1" || filterPaymentMethod != "-1" || filterShippingMethod != ShippingType.Default || filterProductID.isNotEmpty()
        }

    // Functions for Service -------------------------------------------
    fun loadOrder(isReload: Boolean = true) {
        // While a request is in flight hasNextPage stays false, so paging that checks it cannot
        // start a second load.
        hasNextPage = false
        if (isReload) {
            offSetData = 1
        } else {
            offSetData++
        }

        val payLoad = HashMap<String, String>()
        payLoad["hits"] = pageLoadSize.toString()
        // Number of orders before this page: with a page size of 20, page 3 gives (3 - 1) * 20 =
        // 40.
        payLoad["offset"] = ((offSetData - 1) * pageLoadSize).toString()

        hasNextPage = false

        if (filterStatus != "-1") {
            // Enterprise users filtering by status "1" send both "6" and "1"; onExportOrder does
            // not apply this rule.
            if (App.me.isEnterpriseUser() && filterStatus == "1") {
                payLoad["status"] = "6, 1"
            } else {
                payLoad["status"] = filterStatus
            }
        }

        if (filterPaymentMethod != "-1") {
            // Some payment values widen to a group, so choosing either "9" or "10" sends both.
            if (filterPaymentMethod == "5") {
                payLoad["payment_types"] = "5, 4, 6"
            } else if (filterPaymentMethod == "9" || filterPaymentMethod == "10") {
                payLoad["payment_types"] = "9, 10"
            } else if (filterPaymentMethod == "11" || filterPaymentMethod == "21") {
                payLoad["payment_types"] = "11, 21"
            } else if (filterPaymentMethod == "12" || filterPaymentMethod == "22") {
                payLoad["payment_types"] = "12, 22"
            } else {
                payLoad["payment_types"] = filterPaymentMethod
            }
        }

        if (filterShippingMethod != ShippingType.Default) {
            // LocalPickup also matches Cash, and either locker type matches both locker types.
            if (filterShippingMethod == ShippingType.LocalPickup) {
                payLoad["shipment_types"] =
                    ShippingType.LocalPickup.shippingName + ", " + ShippingType.Cash.shippingName
            } else if (filterShippingMethod == ShippingType.EFLocker || filterShippingMethod == ShippingType.EFLockerFC) {
                payLoad["shipment_types"] =
                    ShippingType.EFLocker.shippingName + ", " + ShippingType.EFLockerFC.shippingName
            } else {
                payLoad["shipment_types"] = filterShippingMethod.shippingName
            }
        }

        if (filterProductID.isNotEmpty()) {
            // Joined with a bare comma, so ["a", "b"] becomes "a,b", unlike the ", " used for the
            // other lists.
            payLoad["item_ids"] = filterProductID.joinToString(",")
        }

        disposables += RxServiceFactory.shared.getOrders(payLoad)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Runs on the thread that called loadOrder, which need not be the main thread, so
                // postValue is used and Loading arrives later on the main thread.
                orderListLiveData.postValue(Resource.Loading())
            }.subscribeBy(
                onError = {
                    orderListLiveData.value = Resource.Failure(it)
                    if (offSetData == 1) {
                        // After a failed first page an empty Success with isRefresh true follows
                        // the Failure.
                        orderListLiveData.value = Resource.Success(OrderListFormModel(isRefresh = true))
                    }
                },
                onNext = { response ->
                    if (response.throwable != null) {
                        // Does not return, so a Success still follows, with no orders when result
                        // is null.
                        orderListLiveData.value = Resource.Failure(response.throwable!!)
                    }

                    hasNextPage = response.result?.more ?: false

                    val formModel = OrderListFormModel().apply {
                        orders = response.result?.orders ?: listOf()
                        // Read when the response arrives, so a loadOrder call made before then
                        // changes this flag.
                        isRefresh = offSetData == 1
                        subscription = response.result?.subscription
                    }

                    orderListLiveData.value = Resource.Success(formModel)
                }
            )
    }

    /**
     * Success(true) only when the export response carries no error.
     */
    val exportOrderLiveData = MutableLiveData<Resource<Boolean>>()

    /**
     * With hasFilter false the current filters are ignored and only sendemail is sent.
     */
    fun onExportOrder(hasFilter : Boolean = false) {
        val payLoad = HashMap<String, String>()
        payLoad["sendemail"] = "1"

        if (hasFilter) {

            if (filterStatus != "-1") {
                // Here status "6" expands to "6, 0", a different rule from loadOrder.
                if (filterStatus == "6") {
                    payLoad["status"] = "6, 0"
                } else {
                    payLoad["status"] = filterStatus
                }
            }

            if (filterPaymentMethod != "-1") {
                // Only "5" is widened here; paired values such as "9" or "10" are sent alone.
                if (filterPaymentMethod == "5") {
                    payLoad["payment_types"] = "5, 4, 6"
                } else {
                    payLoad["payment_types"] = filterPaymentMethod
                }
            }

            if (filterShippingMethod != ShippingType.Default) {
                if (filterShippingMethod == ShippingType.LocalPickup) {
                    payLoad["shipment_types"] =
                        ShippingType.LocalPickup.shippingName + ", " + ShippingType.Cash.shippingName
                } else if (filterShippingMethod == ShippingType.EFLocker || filterShippingMethod == ShippingType.EFLockerFC) {
                    payLoad["shipment_types"] =
                        ShippingType.EFLocker.shippingName + ", " + ShippingType.EFLockerFC.shippingName
                } else {
                    payLoad["shipment_types"] = filterShippingMethod.shippingName
                }
            }

            if (filterProductID.isNotEmpty()) {
                payLoad["item_ids"] = filterProductID.joinToString(",")
            }
        }


        disposables += RxServiceFactory.shared.exportOrder(payLoad)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // setValue runs on the thread that calls onExportOrder, so the call must come from
                // the main thread.
                exportOrderLiveData.value = Resource.Loading()
            }
            .subscribeBy(
                onError = {
                    exportOrderLiveData.value = Resource.Failure(it)
                },
                onNext = {
                    if (it.second != null) {
                        // The pair's second value holds an error; returning keeps Success from
                        // following it.
                        exportOrderLiveData.value = Resource.Failure(it.second!!)
                        return@subscribeBy
                    }
                    exportOrderLiveData.value = Resource.Success(true)
                }
            )
    }
}
