/*
 * Shows the target audiences from the view model as a list and lets the user pick, edit, create
 * and save them. Selected items become open cells that open the editor, unselected items become
 * close cells that toggle through onChangeItem, and a create cell always comes last. Audiences
 * edited or created in SettingChoiceAudienceActivity come back on the "SynchronizeAudiences" event
 * bus channel and are passed to the view model. Saving confirms in the view model, posts true on
 * "UpdateTargetAudiences", then closes. Both back paths go through confirmBack.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.os.Bundle

import com.jaychang.srv.SimpleCell
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.SettingAudienceMenuCloseCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.SettingAudienceMenuCreateCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.SettingAudienceMenuOpenCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AudienceItemModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.SettingAudienceMenuViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog

import kotlinx.android.synthetic.main.activity_setting_audience_menu.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class SettingAudienceMenuActivity : BasicActivity() {

    override fun setLayout(): Int = R.layout.activity_setting_audience_menu

    private val audienceMenuViewModel: SettingAudienceMenuViewModel by viewModel()

    override fun onBackPressed() {
        confirmBack()
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        // 更新或創建
        LiveEventBus
                .get("SynchronizeAudiences", SavedAudiencesModel::class.java)
                .observe(this) {
                    audienceMenuViewModel.onUpdateOrCreateAudience(it)
                }
    }

    private fun initEvent() {

        toolbar.leftIconView.setOnShakeProofClickListener {
            confirmBack()
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            onSave()
        }.addTo()

        // 儲存
        audienceMenuViewModel.isNeedToSave.observe(this) {
            // Half transparency marks the save button as unavailable while there is nothing to
            // save.
            toolbar.rightTextView.alpha = when (it) {
                false -> 0.5f
                true -> 1f
            }
            toolbar.rightTextView.isEnabled = it
        }

        // A Failure shows a dialog only when its throwable has a non-null message, and any other
        // status type is ignored.
        audienceMenuViewModel.loadingStatus.observe(this) {
            when (it) {
                is OutputProtocolType.Success -> {
                    hideLoading()
                }
                is OutputProtocolType.Loading -> {
                    showLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    it.throwable.message?.let { message ->
                        showMessageDialog(message)
                    }
                }
                else -> {}
            }
        }

        // 受眾列表更新
        audienceMenuViewModel.targetAudiences.observe(this) {
            // Each emission rebuilds every cell from the whole list, not just the changed items.
            confirmCell(it)
        }
    }

    private fun onSave() {
        // The view model is confirmed before the broadcast and before finish, so the confirmation
        // has run by the time the event is posted.
        audienceMenuViewModel.onConfirmAudience()
        // 更新廣告加入的受眾
        LiveEventBus.get("UpdateTargetAudiences", Boolean::class.java).post(true)
        finish()
    }

    private fun confirmBack() {
        // Comparing with true treats a null value (nothing emitted yet) as no unsaved changes, so
        // the screen closes without asking.
        if (audienceMenuViewModel.isNeedToSave.value == true) {
            // Only a confirmed dialog saves; declining leaves the user on this screen.
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), true) { isConfirm ->
                if (isConfirm) {
                    onSave()
                }
            }
        } else {
            finish()
        }
    }

    /**
     * Keeps item order, e.g. items [A, B selected, C] give cells close A, open B, close C, then
     * the create cell.
     */
    private fun confirmCell(items: List<AudienceItemModel>) {
        val cells = mutableListOf<SimpleCell<*, *>>()

        items.forEach {
            if (it.isSelected) {
                val cell = SettingAudienceMenuOpenCell(it)
                cell.editAudienceCallBack = { item, index ->
                    audienceMenuViewModel.updateIndex = index
                    toEditOrCreateAudience(item.originItemModel as? SavedAudiencesModel)
                }
                cells.add(cell)
            } else {
                val cell = SettingAudienceMenuCloseCell(it)
                cell.setOnCellClickListener { item ->
                    audienceMenuViewModel.onChangeItem(item)
                }
                cells.add(cell)
            }
        }

        SettingAudienceMenuCreateCell(Unit).apply {
            // 點擊加號跳轉到建立受眾頁面
            setOnCellClickListener {
                toEditOrCreateAudience()
            }
            cells.add(this)
        }

        // Existing cells are cleared first so a rebuild never appends to the old list.
        recycleView.removeAllCells()
        recycleView.addCells(cells)
    }

    // 編輯受眾
    private fun toEditOrCreateAudience(item: SavedAudiencesModel? = null) {
        // The template is set only when an item is given; on create, the last template is left as
        // it was.
        item?.let { audienceMenuViewModel.createAdProtocol.createAudienceTemplate = it.deepClone()}
        // The navigation title is chosen by whether an item was given and is passed under the
        // "AudienceNavigationTitle" extra.
        val text = when (item) {
            null -> getString(R.string.TXT_Facebook_Setting_Ad_Choice_Audience_Edit_Title)
            else -> getString(R.string.TXT_Facebook_Setting_Ad_Choice_Audience_Title)
        }

        startActivity<SettingChoiceAudienceActivity>(
                "AudienceNavigationTitle" to text
        )
    }
}
