/*
 * Lists the audience items of the easy-setting flow, using a model read from the intent under its
 * own key, and titles the toolbar from that model. Each emission of the view model's item list
 * rebuilds the rows. Leaf items are toggled through this page's view model. Items with children
 * open the general ChangeAudiencesActivity for deeper editing.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.os.Bundle
import androidx.lifecycle.Observer
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.ChooseAudiencesViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AudienceItemModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.ChangeAudienceFromModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.ChangeAudiencesForEasySettingViewModel
import com.garmerel.boutir.widget.theme.ThemeToolbar
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class ChangeAudiencesForEasySettingActivity: BasicActivity() {

    override fun setLayout(): Int? {
        return R.layout.activity_change_audiences_for_easy_setting
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * This key differs from the one ChangeAudiencesActivity reads. Callers of this page must use
     * it, or the cast throws.
     */
    private val editAudienceModel: ChangeAudienceFromModel by lazy { intent.getSerializableExtra("ChangeAudienceEasySettingFromModelKey") as ChangeAudienceFromModel}

    private val viewModel: ChangeAudiencesForEasySettingViewModel by viewModel { parametersOf(editAudienceModel) }

    private fun initCommon() {
        needBackButton = true
        findViewById<ThemeToolbar>(R.id.newToolbar).setTitle(editAudienceModel.naviTitle)
        viewModel.getChangAudienceItemModels().observe(this, Observer {
            confirmCell(it)
        })
    }

    private fun initEvent() {
    }

    private fun confirmCell(items: List<AudienceItemModel>) {
        val cells = mutableListOf<ChooseAudiencesViewCell>()
        items.forEach { item ->
            val cell = ChooseAudiencesViewCell(item)
            // The lambda's implicit parameter is the clicked item passed by the cell, not the loop
            // variable.
            cell.setOnCellClickListener {
                if (it.isLeaf) {
                    viewModel.onChangeAudienceStatus(it)
                } else {
                    viewModel.isUpdateData = true
                    // The child is opened without IsRootChangePage, so it will not post
                    // UpdateAudiences when closed. It reads its model under
                    // ChangeAudienceFromModelKey.
                    startActivity<ChangeAudiencesActivity>("ChangeAudienceFromModelKey" to viewModel.getEditAudienceItemModel(it))
                }
            }
            cells.add(cell)
        }
        findViewById<SimpleRecyclerView>(R.id.recycleView).apply {
            // Existing cells are removed first so each new list replaces the old one instead of
            // appending.
            removeAllCells()
            addCells(cells)
        }
    }

}
