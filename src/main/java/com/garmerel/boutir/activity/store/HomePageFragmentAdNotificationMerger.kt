/*
 * Merges the two ad account results into a single AdNotificationModel, as an RxJava Function over
 * an array of values.
 */
package com.garmerel.boutir.activity.store

import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.AdAccountInfoResponse
import com.garmerel.boutir.activity.google.models.AdNotificationModel
import com.garmerel.boutir.activity.google.models.GoogleAdAccountResponse
import io.reactivex.rxjava3.functions.Function

internal object HomePageFragmentAdNotificationMerger : Function<Array<Any>, AdNotificationModel> {

    override fun apply(arr: Array<Any>): AdNotificationModel {
        // Only the first and last elements are read, so any middle ones are ignored. A wrong type
        // at either end throws ClassCastException, and an empty array throws
        // NoSuchElementException.
        return AdNotificationModel.mergeData(arr.first() as AdAccountInfoResponse, arr.last() as GoogleAdAccountResponse)
    }
}
