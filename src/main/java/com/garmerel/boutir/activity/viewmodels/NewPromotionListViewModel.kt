/*
 * Holds the active and inactive coupon lists as BehaviorSubjects, so each subscriber first gets
 * the latest list.
 */
package com.garmerel.boutir.activity.viewmodels

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.model.Coupon
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * 最新消息(里面是优惠券)
 */
class NewPromotionListViewModel : BaseViewModel() {

     /**
      * Both lists start empty, so subscribers never wait for a first value.
      */
     val activeDataSource: BehaviorSubject<List<Coupon>> =
            BehaviorSubject.createDefault(emptyList())

     val inactiveDataSource: BehaviorSubject<List<Coupon>> =
            BehaviorSubject.createDefault(emptyList())

}
