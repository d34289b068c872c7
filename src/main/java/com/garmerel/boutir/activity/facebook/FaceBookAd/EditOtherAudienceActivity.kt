/*
 * Lets the user build a list of audience items by searching, adding and removing them, then
 * saving. The activity reads a serialized ChangeAudienceFromModel from the intent and passes it to
 * the view model through Koin. Typed keywords and picked results go to the view model. Its
 * LiveData then drive the loading indicator, the result filter, the cell list and the save button.
 * Saving calls the view model, posts true on the "UpdateAudiences" event bus key and closes the
 * screen. Back from the toolbar or the system asks first while unsaved changes exist.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.os.Bundle

import com.jakewharton.rxbinding4.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.EditOtherAudienceCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.ChangeAudienceFromModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.EditOtherAudienceViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.widgets.SearchTextFieldItem
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.utils.showConfirmDialog

import kotlinx.android.synthetic.main.activity_edit_other_audience.*

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class EditOtherAudienceActivity : BasicActivity() {
    /**
     * Lazy, so the intent extra is read on first use. If the extra is missing or of another type,
     * the cast throws at that point.
     */
    private val editAudienceModel: ChangeAudienceFromModel by lazy {
        intent.getSerializableExtra("EditAudienceFromModelKey") as ChangeAudienceFromModel
    }
    /**
     * The intent model is the view model's constructor parameter, so the view model cannot be
     * created before the intent is available.
     */
    private val editOtherAudienceViewModel: EditOtherAudienceViewModel by viewModel{ parametersOf(editAudienceModel) }
    override fun setLayout(): Int =
        R.layout.activity_edit_other_audience

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {
        editOtherAudienceViewModel.observe()
        toolbar.setTitle(editAudienceModel.naviTitle)
        searchTextView.inputTextField.hint = getString(R.string.TXT_Promotion_Create_Ad_Input_Search_Audience)
    }

    private fun initEvent() {
        toolbar.leftIconView.clicks().subscribe {
            confirmBack()
        }.addTo()

        toolbar.rightTextView.clicks().subscribe {
            onSave()
        }.addTo()

        searchTextView.userStoppedTypingHandler = { keyword  ->
            editOtherAudienceViewModel.onSearch(keyword)
        }

        searchTextView.itemSelectionHandler = {searchItem->
            editOtherAudienceViewModel.addSearchItem(searchItem)
        }

        // The save button is half transparent and disabled whenever the view model reports nothing
        // to save.
        editOtherAudienceViewModel.isNeedToSave().observe(this) { isNeedToSave ->
            toolbar.rightTextView.alpha = if (isNeedToSave) 1.0f else 0.5f
            toolbar.rightTextView.isEnabled = isNeedToSave
        }

        editOtherAudienceViewModel.getResultData().observe(this){
            when(it){
                is Resource.Loading ->{
                    searchTextView.showLoadingIndicator()
                }
                is Resource.Success ->{
                    searchTextView.stopLoadingIndicator()
                    searchTextView.filterItems(it.data!!)
                }
                is Resource.Failure ->{
                    searchTextView.stopLoadingIndicator()
                    // A failure whose throwable has no message hides the indicator but shows no
                    // dialog.
                    it.throwable.message?.let { it1 ->
                        showMessageDialog(it1)
                    }
                }
            }
        }

        editOtherAudienceViewModel.getAddSearchItem().observe(this){ items ->
            confirmCell(items)
        }
    }

    private fun confirmBack() {
        // Only an exact true asks for confirmation. A null value, before the LiveData has emitted,
        // finishes at once.
        if (editOtherAudienceViewModel.isNeedToSave().value == true) {
            // Answering no leaves the user on this screen. Answering yes saves, and saving also
            // finishes.
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), true) { yes ->
                if (yes) {
                    onSave()
                }
            }
        } else {
            finish()
        }
    }

    private fun onSave() {
        editOtherAudienceViewModel.onSaveChangeItems()
        // The post comes after the view model saves, so listeners on this key are told only after
        // the save call has returned.
        LiveEventBus.get("UpdateAudiences", Boolean::class.java).post(true)
        finish()
    }

    private fun confirmCell(searchItems: List<SearchTextFieldItem>){
        val audienceCells = mutableListOf<EditOtherAudienceCell>()
        searchItems.forEach {
            val cell = EditOtherAudienceCell(it)
            cell.removeCallback = { removeItem ->
                editOtherAudienceViewModel.removeSearchItem(removeItem)
            }
            audienceCells.add(cell)
        }
        // The whole list is rebuilt on each emission, so the cells always match the latest list. A
        // cell's remove callback goes to the view model, whose next emission redraws the list.
        recycleView.removeAllCells()
        recycleView.addCells(audienceCells)
    }
}
