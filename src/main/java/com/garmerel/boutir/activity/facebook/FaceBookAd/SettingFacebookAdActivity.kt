/*
 * Shows the Facebook ad settings form as a list of cells built from the view model's form items,
 * and lets the user submit the ad, preview it or save it as a draft. Control runs one way: the
 * view model's createFromItems stream is drawn by confirmCell, and its create, preview,
 * loading-status and draft streams switch the loading overlay and open result dialogs. Editing
 * happens in other screens, which report back on LiveEventBus channels observed in initCommon;
 * each handler asks the view model to update, and any new form emission redraws the whole list.
 * The flags on createAdProtocol (creation, performance, dynamic, easy setting) decide which
 * controls show, which editor opens and where the success flow goes.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.jaychang.srv.SimpleCell
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.credit.TopUpCreditActivity
import com.garmerel.boutir.activity.facebook.FBE.FBESettingEnterPageType
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.CreateAdInputViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.CreateAdProductViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.CreateAdSeeAllProductsCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.CreateAdSelectedCategoryCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.SettingAdHeaderViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.SettingAddItemViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.SettingAudienceCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.SettingBudgetViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.SettingReTargetAudienceCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AdDetailFromCellType
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdDetailFormModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAdFromCellType
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingFacebookAdFormModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.SettingFacebookAdViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.widgets.CreateAdSuccessDialog
import com.garmerel.boutir.activity.google.SettingBudgetDurationActivity
import com.garmerel.boutir.activity.google.viewModels.SettingBudgetDurationType
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.dialog.CommonTipAlertView
import com.garmerel.boutir.widget.dialog.CustomerActionButton
import kotlinx.android.synthetic.main.activity_setting_facebook_ad.*
import kotlinx.android.synthetic.main.dialog_facebook_error_permission.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class SettingFacebookAdActivity : BasicActivity() {

    private val settingViewModel by viewModel<SettingFacebookAdViewModel>()
    /**
     * Bus channel name supplied by whoever launched this screen. It is null when the intent
     * carries no such extra, and then no reload event is posted after a successful submit from a
     * performance-type flow.
     */
    private val IsReloadAdPerformanceDetailKey by lazy { intent.getStringExtra("IsReloadAdPerformanceDetailKey") }
    /**
     * These two strings are handed to the product-list and retarget-days screens as extras, and
     * the same strings are observed in initCommon, so the value sent and the value observed must
     * stay identical or results never arrive.
     */
    private val EditResultProductListKey = "EditResultProductListKey_Setting"
    private val EditResultReTargetDaysKey = "EditResultReTargetDaysKey_Setting"

    override fun setLayout(): Int? {
        return R.layout.activity_setting_facebook_ad
    }

    /**
     * Observers are registered before click handlers; both are bound to this activity's lifecycle
     * through `this`.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * The system back button takes the same path as the toolbar back icon, so the
     * UpdateWithSetting event is not skipped on either route.
     */
    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {
        previewContainerView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        // The preview area is hidden for performance-type flows.
        previewContainerView.isVisible = !settingViewModel.createAdProtocol.isPerformanceType
        // The save-draft action only appears for a new creation that was not opened from an
        // existing draft.
        toolbar.rightTextView.isVisible = settingViewModel.createAdProtocol.editAdDraft == null && settingViewModel.createAdProtocol.isCreationType

        LiveEventBus.get("UpdateTargetAudiences", Boolean::class.java).observe(this) { update ->
            if (update) {
                settingViewModel.onUpdateAudiences()
            }
        }
        // Receives the BudgetModel that SettingBudgetDurationActivity posts; confirmCell tells
        // that screen to use this key through "ResultDataToPreviousPageKey".
        LiveEventBus.get("EditResultBudgetAndDateKey", BudgetModel::class.java).observe(this) {
            settingViewModel.onUpdateBudget(it)
        }
        // Only a true value triggers a product reload; false is ignored.
        LiveEventBus.get(EditResultProductListKey, Boolean::class.java).observe(this) {
            if (it) {
                settingViewModel.onUpdateProductData()
            }
        }
        // Receives the day count chosen in SettingReTargetActivity, which was given
        // EditResultReTargetDaysKey as its "UpdateDaysKey" extra.
        LiveEventBus.get(EditResultReTargetDaysKey, Int::class.java).observe(this) {
            settingViewModel.updateProductAudienceDays(it)
        }
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener {
            confirmBack()
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            openConfirmSaveDraftDialog()
        }.addTo()

        createAdButton.setOnShakeProofClickListener {
            settingViewModel.onCreateAd()
        }.addTo()

        previewButton.setOnShakeProofClickListener {
            settingViewModel.getPreviewUrl()
        }.addTo()

        // Result of submitting the ad. Loading shows a creation hint, failure picks one message
        // dialog, and success shows the success dialog whose button decides where to navigate.
        settingViewModel.createAdLiveData.observe(this, object : Observer<Resource<Boolean>> {
            override fun onChanged(resource: Resource<Boolean>?) {
                if (resource is Resource.Loading) {
                    showLoading(R.string.TXT_Facebook_Ad_Create_Hint)
                } else if (resource is Resource.Failure) {
                    hideLoading()
                    // For a BTThrowable the checks run in order and the first match wins:
                    // messageId -1001, then -1002, then errorCode 402, then any non-empty message.
                    // For example, a throwable with messageId -1001 and errorCode 402 shows the
                    // audience hint, not the top-up dialog. A BTThrowable matching none of these
                    // only hides the loading overlay.
                    if (resource.throwable is BTThrowable) {
                        if ((resource.throwable as BTThrowable).messageId == -1001) {
                            // 创建广告时，人群必须有一个被定义
                            showMessageDialog(R.string.TXT_Facebook_Setting_Ad_Check_Audience_Hint)
                        } else if ((resource.throwable as BTThrowable).messageId == -1002) {
                            // 监管预算
                            showMessageDialog(R.string.TXT_Facebook_Setting_Ad_Check_Budget_Hint)
                        } else if ((resource.throwable as BTThrowable).errorCode == 402) {
                            // 余额不足
                            openNotEnoughCreditDialog((resource.throwable as BTThrowable).message)
                        } else if ((resource.throwable as BTThrowable).message!!.isNotEmpty()) {
                            // 直接显示该Message
                            showMessageDialog((resource.throwable as BTThrowable).message!!)
                        }
                    } else {
                        // Any other throwable shows its message only when that message is not
                        // null.
                        if (resource.throwable.message != null) {
                            showMessageDialog(resource.throwable.message!!)
                        }
                    }
                } else if (resource is Resource.Success) {
                    hideLoading()
                    val title = getString(R.string.TXT_Facebook_Setting_Ad_Submit_Seccess_Dialog_Title)
                    val desc = getString(R.string.TXT_Facebook_Setting_Ad_Submit_Seccess_Dialog_Desc)
                    val buttonTitle = getString(R.string.TXT_Facebook_Setting_Ad_Submit_Seccess_Dialog_Button_Title)
                    // The dialog's button closes the flow. Creation-type flows finish back to
                    // PromotionNewActivityV2 and open the performance list; performance-type flows
                    // finish back to AdPerformanceDetailActivity and post true on the caller-given
                    // channel. Both branches clear the protocol's form data.
                    CreateAdSuccessDialog.create(this@SettingFacebookAdActivity, title, desc, buttonTitle) {
                        if (settingViewModel.createAdProtocol.isCreationType) {
                            FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
                            settingViewModel.createAdProtocol.clearFromData()
                            startActivity<FacebookAdPerformanceActivity>()
                        } else if (settingViewModel.createAdProtocol.isPerformanceType) {
                            FinishActivityManager.shared.finishTargetAfterActivity(AdPerformanceDetailActivity::class.java)
                            settingViewModel.createAdProtocol.clearFromData()
                            IsReloadAdPerformanceDetailKey?.run {
                                LiveEventBus.get(this, Boolean::class.java)
                                    .post(true)
                            }
                        }

                        // Runs for every flow type, even when neither branch above matched:
                        // refreshes account credit and asks the home page to sync.
                        App.me.onUpdateAccountCredit()
                        LiveEventBus.get("SyncHomePageData", Boolean::class.java).post(true)
                    }.show()
                }
            }
        })

        // Every emission of form items rebuilds the full cell list.
        settingViewModel.createFromItems().observe(this) {
            confirmCell(it)
        }

        // A preview failure only hides the loading overlay and shows no message; success opens the
        // returned URL in PreviewAdWebActivity.
        settingViewModel.previewAdLiveData.observe(this) {
            if (it is Resource.Loading) {
                this.showLoading()
            } else if (it is Resource.Failure) {
                this.hideLoading()
            } else if (it is Resource.Success) {
                hideLoading()
                startActivity<PreviewAdWebActivity>(
                    "url" to it.data
                )
            }
        }

        // A failed load status opens the budget calculation error dialog, which forces the user to
        // retry or reset the budget.
        settingViewModel.loadingStatus.observe(this) {
            if (it is OutputProtocolType.Loading) {
                this.showLoading()
            } else if (it is OutputProtocolType.Failure) {
                this.hideLoading()
                openBudgetCalculationErrorDialog()
            } else if (it is OutputProtocolType.Success) {
                this.hideLoading()
            }
        }

        settingViewModel.previewAdLiveData.observe(this) {
            if (it is Resource.Loading) {
                this.showLoading()
            } else if (it is Resource.Failure) {
                this.hideLoading()
            } else if (it is Resource.Success) {
                hideLoading()
                startActivity<PreviewAdWebActivity>(
                    "url" to it.data
                )
            }
        }

        // Draft-save result. An error only hides loading; success shows the saved-draft
        // confirmation. Any other ApiResult state is ignored.
        settingViewModel.saveFacebookDraftModelSubject.observe(this) { result ->
            when (result) {
                is ApiResult.Loading -> {
                    showLoading()
                }
                is ApiResult.Error -> {
                    hideLoading()
                }
                is ApiResult.Success -> {
                    hideLoading()
                    openSaveDraftDialog()
                }
                else -> {}
            }
        }

    }

    /**
     * Asks whether to save the current settings as a draft, with Save and Later actions.
     */
    private fun openConfirmSaveDraftDialog() {
        val dialog = CommonTipAlertView(this@SettingFacebookAdActivity)
        dialog.iconImageView.visibility = View.GONE
        dialog.titleView.text = getString(R.string.TXT_Facebook_Ads_Drafe_Save_Title)

        val saveButton = CustomerActionButton(this).apply {
            setOnClickListener {
                // The draft's display name follows the setting mode: the easy-setting title for
                // easy-setting flows, otherwise the advanced-setting title.
                val draftDisplayName = if (settingViewModel.createAdProtocol.isDynamicEasySettingType) getString(R.string.TXT_Facebook_Ads_Create_Ad_Easy_Setting_Title) else getString(R.string.TXT_Facebook_Ads_Create_Ad_Advanced_Setting_Title)
                settingViewModel.onSaveFacebookDraft(draftDisplayName)
                dialog.dismiss()
            }
            titleView.text = getString(R.string.TXT_APP_Save)
        }

        val laterButton = CustomerActionButton(this).apply {
            actionType = CustomerActionButton.CustomerActionType.destructive
            setOnClickListener {
                dialog.dismiss()
            }
            titleView.text = getString(R.string.TXT_APP_Later)
        }
        // Buttons are added in this order, Save first and Later second.
        dialog.addActionButton(arrayOf(saveButton, laterButton))
        dialog.show()
    }

    private fun openSaveDraftDialog() {
        val dialog = CommonTipAlertView(this@SettingFacebookAdActivity)
        dialog.iconImageView.setImageResource(R.drawable.icon_setting_success)
        dialog.titleView.text = getString(R.string.TXT_Facebook_Ads_Drafe_Save_Dialog_Title)
        val doneButton = CustomerActionButton(this).apply {
            setOnClickListener {
                dialog.dismiss()
                // After a draft is saved, the done button opens the ad type menu and passes a
                // "position" extra.
                startActivity<CreateFBAdTypeMenuActivity>(
                    "position" to 1
                )
            }
            titleView.text = getString(R.string.TXT_APP_Done)
        }
        dialog.addActionButton(arrayOf(doneButton))
        dialog.show()
    }

    private fun confirmBack() {
        // The UpdateWithSetting event is posted only for creation flows in which the view model
        // reports isUpdatePreviousData; the screen finishes in every case.
        if (settingViewModel.createAdProtocol.isCreationType && settingViewModel.isUpdatePreviousData) {
            LiveEventBus.get("UpdateWithSetting", Boolean::class.java)
                .post(true)
        }
        finish()
    }

    /**
     * Walks the form items in order and turns each into one or more cells, so the list order
     * follows the item order. A missing audience or budget becomes an "add" row instead of a
     * summary cell. The name field gets a header cell before its input. Item types not handled
     * here add nothing. An empty list still clears the recycler view.
     */
    private fun confirmCell(items: List<SettingFacebookAdFormModel>) {
        val cells = arrayListOf<SimpleCell<*, *>>()
        var isAddFootView = false

        items.forEach {
            if (it.formCellType == SettingAdFromCellType.targetAudience) {
                if (it.targetAudience == null) {
                    cells.add(SettingAddItemViewCell(R.string.TXT_Facebook_Setting_Ad_Add_Target_Audience_Title).apply {
                        addItemCallBack = {
                            if (settingViewModel.createAdProtocol.isDynamicEasySettingType) {
                                startActivity<EasySettingAudienceActivity>()
                            } else {
                                startActivity<SettingAudienceMenuActivity>()
                            }
                        }
                    })
                    // return@forEach moves on to the next item, so an item never produces both an
                    // add row and a summary cell.
                    return@forEach
                }
                // Editing an audience opens the easy-setting screen for easy-setting flows,
                // otherwise the audience menu with the edit data passed along.
                cells.add(SettingAudienceCell(it.targetAudience!!).apply {
                    editAudienceCallBack = {
                        if (settingViewModel.createAdProtocol.isDynamicEasySettingType) {
                            startActivity<EasySettingAudienceActivity>()
                        } else {
                            startActivity<SettingAudienceMenuActivity>(
                                "EditAudience" to it
                            )
                        }
                    }
                })
                return@forEach
            } else if (it.formCellType == SettingAdFromCellType.reTargetAudience) {
                cells.add(SettingReTargetAudienceCell(it.productReTargetDays).apply {
                    editReTargetAudienceCallback = {
                        startActivity<SettingReTargetActivity>(
                            "UpdateDaysKey" to EditResultReTargetDaysKey
                        )
                    }
                })
                return@forEach
            } else if (it.formCellType == SettingAdFromCellType.budget) {
                if (it.budget == null) {
                    cells.add(SettingAddItemViewCell(R.string.TXT_Facebook_Setting_Ad_Add_Budget_Title).apply {
                        addItemCallBack = {
                            val settingBudgetDurationType = SettingBudgetDurationType.fb(settingViewModel.createAdProtocol.createAdBudgetDuration)
                            startActivity<SettingBudgetDurationActivity>(
                                "SettingBudgetDurationTypeKey" to settingBudgetDurationType,
                                "ResultDataToPreviousPageKey" to "EditResultBudgetAndDateKey"
                            )
                        }
                    })
                    return@forEach
                }
                cells.add(SettingBudgetViewCell(it.budget!!).apply {
                    // Whether the budget can be edited comes from the protocol's isEditAdBudget
                    // flag.
                    isEnableEditButton = settingViewModel.createAdProtocol.isEditAdBudget
                    onEditCallback = {
                        val settingBudgetDurationType = SettingBudgetDurationType.fb(settingViewModel.createAdProtocol.createAdBudgetDuration)
                        startActivity<SettingBudgetDurationActivity>(
                            "SettingBudgetDurationTypeKey" to settingBudgetDurationType,
                            "EditBudget" to it,
                            "ResultDataToPreviousPageKey" to "EditResultBudgetAndDateKey"
                        )
                    }
                })
                return@forEach
            } else if (it.formCellType == SettingAdFromCellType.writeAdName) {
                cells.add(
                    SettingAdHeaderViewCell(
                        Triple(
                            ColorUtils.shared.getThemeLightBg(),
                            R.string.TXT_Facebook_Setting_Ad_Content_title,
                            ColorUtils.shared.queryThemeHeaderTextColor(this)
                        )
                    )
                )

                // transferData converts the settings item to a detail form model, and its cell
                // type is then overwritten so the shared input cell behaves as the ad name field.
                cells.add(CreateAdInputViewCell(CreateAdDetailFormModel.transferData(it).apply {
                    this.formCellType = AdDetailFromCellType.writeAdName
                }).also { cell ->
                    cell.isHiddenArrowImage = true
                })
                return@forEach
            } else if (it.formCellType == SettingAdFromCellType.writeAdDesc) {

                // Same conversion as the name field, here set up as the description input.
                cells.add(CreateAdInputViewCell(CreateAdDetailFormModel.transferData(it).apply {
                    this.formCellType = AdDetailFromCellType.writeAdDesc
                }).also { cell ->
                    cell.isHiddenArrowImage = true
                })
                return@forEach
            } else if (it.formCellType == SettingAdFromCellType.productHeaderType) {
                cells.add(CreateAdSelectedCategoryCell(it.titleMessageId).also { cell ->
                    cell.isHiddenChangeProduct = true
                })
                return@forEach
            } else if (it.formCellType == SettingAdFromCellType.editProduct) {
                // Reassigned on each editProduct item from the same protocol flag, so every
                // product row agrees. For example, a dynamic flow with three products gives three
                // rows without edit controls and one see-all footer added after the loop.
                isAddFootView = settingViewModel.createAdProtocol.isDynamicType
                // Items whose editProduct is null add no cell.
                it.editProduct?.let { editProduct ->
                    cells.add(CreateAdProductViewCell(editProduct).also { cell ->
                        cell.isHiddenEdit = isAddFootView
                    })
                }
            }
        }

        if (isAddFootView) {
            // The see-all footer opens the full product list and passes EditResultProductListKey,
            // so its result reaches the product observer registered in initCommon.
            val cell = CreateAdSeeAllProductsCell(Unit)
            cell.setOnCellClickListener(object :SimpleCell.OnCellClickListener<Unit>{
                override fun onCellClicked(item: Unit?) {
                    startActivity<CreateAdViewAllProductActivity>(
                        "UpdateDataKey" to EditResultProductListKey
                    )
                }
            })
            cells.add(cell)
        }
        // The list is cleared and refilled on every call rather than updated in place.
        recycleView.removeAllCells()
        recycleView.addCells(cells)
    }

    // 余额不足，提示先充值
    internal fun openNotEnoughCreditDialog(message: String?) {
        // Reuses the permission-error layout with its title hidden; the text comes from the
        // throwable's message and may be null. The top-up action passes the createAdFB identifier
        // so the top-up screen knows which flow opened it.
        val dialog = MaterialDialog.Builder(this)
            .customView(R.layout.dialog_facebook_error_permission, false).build()
        dialog.titleTextView.setHidden(true)
        dialog.descTextView.text = message
        dialog.enterButton.text = getString(R.string.TXT_Promotion_Top_Up)
        dialog.enterButton.setOnClickListener {
            dialog.dismiss()
            startActivity<TopUpCreditActivity>(
                "TopUpCreditActivityKey" to FBESettingEnterPageType.createAdFB.identifier
            )
        }
        dialog.laterButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun openBudgetCalculationErrorDialog() {
        // Shown when the load status fails. The confirm action retries by calling onUpdateBudget
        // with no argument, and cancel calls reSetBudget instead.
        val dialog = MaterialDialog.Builder(this)
            .customView(R.layout.dialog_facebook_error_permission, false).build()
        dialog.titleTextView.text = getString(R.string.TXT_APP_SYSTEM_NOTE)
        dialog.descTextView.text = getString(R.string.TXT_Promotion_Credit_Ad_Budget_Calculation_Error)
        dialog.enterButton.text = getString(R.string.TXT_Subscription_Purchase_Product_Error_Title)
        dialog.enterButton.setOnClickListener {
            dialog.dismiss()
            settingViewModel.onUpdateBudget()
        }
        dialog.laterButton.text = getString(R.string.TXT_APP_Cancel)
        dialog.laterButton.setOnClickListener {
            dialog.dismiss()
            settingViewModel.reSetBudget()
        }
        // The dialog cannot be dismissed by back or an outside touch, so the user must choose one
        // of the two actions and the budget is always either retried or reset.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

}
