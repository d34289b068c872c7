/*
 * Holds a fixed list of summary cells and hands it out through a subject that replays that list to
 * every new subscriber.
 */
package com.garmerel.boutir.activity.viewmodels

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.promotion.Models.CommonSummaryCellModel
import io.reactivex.rxjava3.subjects.BehaviorSubject

class CommonSummaryViewModel(val cells: List<CommonSummaryCellModel>): BaseViewModel() {
    val dataSource = BehaviorSubject.createDefault(cells)
}
