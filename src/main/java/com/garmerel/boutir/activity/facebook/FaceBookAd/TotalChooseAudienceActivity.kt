/*
 * Shows a list of audience choices from the injected TotalChooseAudienceViewModel and hands clicks
 * back to it. onBindView wires the toolbar and an observer on chooseAudience. Each new list
 * rebuilds every cell, and each cell's click goes to onChangeSaveAudience, so the view model
 * decides what changes. Both the system back key and the toolbar's left icon end in confirmBack.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.annotation.SuppressLint
import android.os.Bundle

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.ChooseAudiencesViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AudienceItemModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.TotalChooseAudienceViewModel
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import kotlinx.android.synthetic.main.activity_total_choose_audience.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class TotalChooseAudienceActivity : BasicActivity() {

    /**
     * Koin resolves this lazily, so the view model is created the first time initEvent reads it.
     */
    private val totalAudienceViewModel by viewModel<TotalChooseAudienceViewModel>()

    override fun setLayout(): Int {
        return R.layout.activity_total_choose_audience
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onBackPressed() {
        confirmBack()
    }

    @SuppressLint("CheckResult")
    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener {
            confirmBack()
        }.addTo()

        totalAudienceViewModel.chooseAudience.observe(this) {
            confirmCell(it)
        }
    }

    private fun confirmBack() {
        finish()
    }

    private fun confirmCell(items: List<AudienceItemModel>) {

        val audienceViewCellList = mutableListOf<ChooseAudiencesViewCell>()
        items.forEach { item ->
            val audienceCell = ChooseAudiencesViewCell(item)
            audienceCell.setOnCellClickListener {
                totalAudienceViewModel.onChangeSaveAudience(it)
            }
            audienceViewCellList.add(audienceCell)
        }
        // Clearing before adding keeps the rows from piling up: a three-item list posted twice
        // still shows three cells, not six.
        recycleView.removeAllCells()
        recycleView.addCells(audienceViewCellList)


    }

    private fun initCommon() {

    }
}
