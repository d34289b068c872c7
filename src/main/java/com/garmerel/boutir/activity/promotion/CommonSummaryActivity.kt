/*
 * Shows a confirmation list of summary rows passed in through the intent. The SUMMARY extra is
 * filtered into CommonSummaryCellModel items and handed to CommonSummaryViewModel as its Koin
 * parameter. Every list that the view model's dataSource emits is rendered on the main thread as
 * CommonSummaryViewCell rows. Confirming posts true on the SUMMARY LiveEventBus channel and closes
 * the screen.
 */
package com.garmerel.boutir.activity.promotion

import android.os.Bundle
import com.jaychang.srv.SimpleRecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Cells.CommonSummaryViewCell
import com.garmerel.boutir.activity.promotion.Models.CommonSummaryCellModel
import com.garmerel.boutir.activity.viewmodels.CommonSummaryViewModel
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.theme.ThemeButton
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf

class CommonSummaryActivity : BasicActivity() {

    companion object {
        const val SUMMARY = "SUMMARY"
    }

    /**
     * Read on first use; items of other types are dropped, and a missing extra makes the cast
     * throw.
     */
    private val cells : List<CommonSummaryCellModel> by lazy {
        val dataSource = mutableListOf<CommonSummaryCellModel>()
        for (i in intent.getSerializableExtra(SUMMARY) as List<*>) {
            if (i is CommonSummaryCellModel) {
                dataSource.add(i)
            }
        }

        dataSource
    }

    /**
     * Created on first access, which is also what first reads cells.
     */
    private val viewModel: CommonSummaryViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel {
            parametersOf(cells)
        }
    }

    override fun setLayout(): Int? {
        return R.layout.activity_common_summary
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener (
            listener = {
                onBackPressed()
            }
        ).addTo()

        // Errors are ignored, so the current rows stay; each emitted list replaces all rows
        // through bindCell.
        viewModel.dataSource
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                },
                onNext = {
                    bindCell(it)
                }
            )

        // Unregisters from FinishActivityManager and notifies SUMMARY observers with true before
        // finishing.
        findViewById<ThemeButton>(R.id.confirmButton).setOnShakeProofClickListener (
            listener = {
                FinishActivityManager.shared.removeActivity(this@CommonSummaryActivity)
                LiveEventBus.get(SUMMARY, Boolean::class.java).post(true)
                finish()
            }
        ).addTo()
    }

    private fun bindCell(model: List<CommonSummaryCellModel>) {
        // Clearing first means a later emission replaces the rows instead of appending duplicates.
        findViewById<SimpleRecyclerView>(R.id.recycleView).removeAllCells()

        val cells = mutableListOf<CommonSummaryViewCell>()
        for (i in model) {
            cells.add(CommonSummaryViewCell(i))
        }

        findViewById<SimpleRecyclerView>(R.id.recycleView).addCells(cells)
    }
}
