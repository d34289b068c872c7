/*
 * Shows a checklist of setup steps for a Google ad flow and reacts to three LiveData streams from
 * CheckTaskListViewModel. The task type either sets the toolbar title or leaves for the
 * merchant-center preview. Task list models either rebuild the recycler view's cells or patch
 * existing cells matched by step name. Loading status opens an error dialog on failure, or moves
 * on to the account review screen on a successful refresh. Back navigation and the exits call
 * FinishActivityManager with HomeActivity or PromotionNewActivityV2 as the target, chosen from the
 * shared repository's isOnlySetMC flag or the kind of exit.
 */
package com.garmerel.boutir.activity.google

import android.content.res.ColorStateList
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.google.cells.CheckListStepCell
import com.garmerel.boutir.activity.google.models.StepModel
import com.garmerel.boutir.activity.google.tools.CheckTaskListType
import com.garmerel.boutir.activity.google.viewModels.CheckListFormModel
import com.garmerel.boutir.activity.google.viewModels.CheckTaskListViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class CheckTaskListActivity: BasicActivity() {
    /**
     * Injected lazily by Koin; its temCreateAdRepository supplies isOnlySetMC and checkTaskType,
     * which decide navigation targets and the dialog's buttons.
     */
    private val checkTaskListViewModel: CheckTaskListViewModel by viewModel()

    override fun setLayout(): Int? {
        return R.layout.activity_check_task_list
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onBackPressed() {
        // The target passed to FinishActivityManager depends on the flow: HomeActivity when only
        // the merchant center is being set, otherwise PromotionNewActivityV2; the normal back
        // handling runs afterwards in both cases.
        if (checkTaskListViewModel.temCreateAdRepository.isOnlySetMC) {
            FinishActivityManager.shared.finishTargetAfterActivity(HomeActivity::class.java)
        }else {
            FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
        }
        super.onBackPressed()
    }

    private fun initCommon() {
        // Tint the progress indicator with the theme's primary color
        findViewById<ProgressBar>(R.id.progressView).indeterminateTintList = ColorStateList(
            arrayOf(intArrayOf(0)),
            intArrayOf(ColorUtils.shared.queryThemePrimaryColor(this))
        )
    }

    private fun initEvent() {
        checkTaskListViewModel.updateTaskTypeLiveDate.observe(this) {
            updateNavigationTitle(taskType = it)
        }
        checkTaskListViewModel.updateTaskListLiveData.observe(this) {
            updateUI(taskListModel = it)
        }
        checkTaskListViewModel.loadingStatus.observe(this) {
            when(it) {
                is OutputProtocolType.Failure -> {
                    // A failure whose throwable has a null message shows no dialog at all.
                    it.throwable.message?.let {
                        msg -> openErrorDialog(message = msg)
                    }
                }

                is OutputProtocolType.SuccessRefresh -> {
                    // The profile is refreshed first, then the stack is trimmed to
                    // PromotionNewActivityV2 before the review screen starts, and this activity
                    // finishes last.
                    App.me.updateProfile(false, "SyncHomePageData")

                    FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
                    startActivity<GoogleAdAccountReviewActivity>()
                    finish()
                }

                else -> {

                }
            }
        }
    }

    private fun updateNavigationTitle(taskType: CheckTaskListType) {
        when(taskType) {
            CheckTaskListType.createAdAc -> {
                findViewById<ThemeToolbar>(R.id.newToolbar).title = getString(R.string.TXT_Promotion_Google_Ad_Set_Up_Account_Title)
            }

            CheckTaskListType.merchantCenter -> {
                findViewById<ThemeToolbar>(R.id.newToolbar).title = getString(R.string.TXT_Promotion_Google_Ad_Set_Up_Google_Merchant_Center_Title)
            }

            // This type sets no title; it refreshes the profile, trims the stack to HomeActivity
            // and replaces this screen with the merchant-center preview.
            CheckTaskListType.onlySetMCToReview -> {
                App.me.updateProfile(true, "SyncHomePageData")

                FinishActivityManager.shared.finishTargetAfterActivity(HomeActivity::class.java)
                startActivity<GoogleMCPreviewActivity>()
                finish()
            }
            else -> Unit
        }
    }

    private fun updateUI(taskListModel: CheckListFormModel) {
        // A full rebuild drops every cell first; if taskModel or its steps are null, the list is
        // left empty.
        if (taskListModel.isRemoveAll) {
            findViewById<SimpleRecyclerView>(R.id.taskRecyclerView).removeAllCells()
            val cells = ArrayList<SimpleCell<*, *>>()
            taskListModel.taskModel?.steps?.forEach {
                cells.add(CheckListStepCell(it))
            }
            findViewById<SimpleRecyclerView>(R.id.taskRecyclerView).addCells(cells)
        } else {
            // A partial update is ignored while the list has no cells, so a full rebuild must
            // arrive before patches can apply.
            if (!findViewById<SimpleRecyclerView>(R.id.taskRecyclerView).isEmpty()) {
                val cells = findViewById<SimpleRecyclerView>(R.id.taskRecyclerView).allCells
                // Steps are matched to cells by name, e.g. cells A, B, C receiving step B replace
                // index 1; a step with no matching name is dropped, and with duplicate names only
                // the first cell is updated.
                taskListModel.taskModel?.steps?.forEach { stpeModel ->
                    val cellIndex = cells.indexOfFirst { cell ->
                        (cell.item as? StepModel)?.name == stpeModel.name
                    }
                    if (cellIndex > -1) {
                        cells[cellIndex].item = stpeModel
                    }
                }

                // Items were replaced in place on existing cells, so the whole adapter is told to
                // redraw.
                findViewById<SimpleRecyclerView>(R.id.taskRecyclerView).adapter?.notifyDataSetChanged()
            }
        }
    }

    private fun openErrorDialog(message: String) {
        // Builds the shared info dialog layout and hides its title, extra images, middle button
        // and bottom text, leaving the warning icon, message and up to two buttons.
        val dialog = MaterialDialog.Builder(this)
            .customView(R.layout.dialog_common_info, false).build()

        dialog.view.findViewById<AppCompatImageView>(R.id.imageView).setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.warning_icon)
        )
        dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView).setHidden(true)
        dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView).setHidden(true)
        dialog.view.findViewById<ThemeTextView>(R.id.middleButton).setHidden(true)
        dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc).setHidden(true)
        dialog.view.findViewById<AppCompatTextView>(R.id.title_View).setHidden(true)

        dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).text = message
        dialog.view.findViewById<ThemeTextView>(R.id.otherButton).text = getString(R.string.TXT_APP_Cancel)
        // For account creation the ok button is labelled as a retry and the cancel button is
        // shown; for any other type it reads Done and cancel stays hidden.
        if (checkTaskListViewModel.temCreateAdRepository.checkTaskType == CheckTaskListType.createAdAc) {
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).text = getString(R.string.TXT_Subscription_Purchase_Product_Error_Title)
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setHidden(false)
        } else {
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).text = getString(R.string.TXT_APP_Done)
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setHidden(true)
        }

        // The listener handle is passed to addTo; the ok button retries account creation for
        // createAdAc, and for other types it finishes this activity.
        addTo(dialog.view.findViewById<ThemeTextView>(R.id.okButton).setOnShakeProofClickListener {
            if (checkTaskListViewModel.temCreateAdRepository.checkTaskType == CheckTaskListType.createAdAc) {
                this.checkTaskListViewModel.onCreateAdAccount()
            }else {
                finish()
            }
        })

        // Cancel only calls FinishActivityManager with PromotionNewActivityV2 as the target.
        addTo(dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setOnShakeProofClickListener {
            FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
        })

        dialog.show()
    }
}
