/*
 * Shows a Google ad settings form as a list of recycler cells built from the view model's form
 * models, and submits the ad when the confirm button is tapped. Budget, bid strategy and ad name
 * are edited on other screens started from the cells. Each of those screens gets a LiveEventBus
 * key to post its result on; initCommon observes the same keys and forwards the results to the
 * view model, whose new form list is redrawn by bindCellData. The view model's loading status and
 * create-ad actions drive the loading indicator, the error dialogs and a success dialog that
 * closes the flow and posts refresh events.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.credit.TopUpCreditActivity
import com.garmerel.boutir.activity.facebook.FBE.FBESettingEnterPageType
import com.garmerel.boutir.activity.facebook.FaceBookAd.EditAdInfoType
import com.garmerel.boutir.activity.facebook.FaceBookAd.EditFacebookAdInfoActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.CreateAdInputViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.SettingAdHeaderViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.SettingAddItemViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AdDetailFromCellType
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdDetailFormModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.widgets.CreateAdSuccessDialog
import com.garmerel.boutir.activity.google.cells.CreateAdProductGroupCell
import com.garmerel.boutir.activity.google.cells.SettingAdBidStrategyViewCell
import com.garmerel.boutir.activity.google.cells.SettingAdBudgetViewCell
import com.garmerel.boutir.activity.google.models.BidStrategyModel
import com.garmerel.boutir.activity.google.tools.SettingAdType
import com.garmerel.boutir.activity.google.viewModels.AdDetailFormModel
import com.garmerel.boutir.activity.google.viewModels.SettingAdDetailViewModel
import com.garmerel.boutir.activity.google.viewModels.SettingBudgetDurationType
import com.garmerel.boutir.activity.google.viewModels.SettingCellType
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.model.BudgetDurationModel
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.theme.ThemeTextView
import org.jetbrains.anko.internals.AnkoInternals
import org.koin.androidx.viewmodel.ext.android.viewModel

class SettingAdDetailActivity : BasicActivity() {

    /**
     * Koin-provided view model; its temCreateAdRepository.settingAdType selects both the toolbar
     * title and where the success dialog navigates.
     */
    private val settingAdDetailViewModel by viewModel<SettingAdDetailViewModel>()
    /**
     * Optional event-bus key from the caller; if the extra is absent this is null and no result is
     * posted back after a successful edit.
     */
    private val resultDataToPreviousPage by lazy { intent.getStringExtra("ResultDataToPreviousPageKey_CreateEdit_Ad")  }
    /**
     * This key and the two below are handed to child screens as their result channels and are the
     * same strings observed in initCommon, so changing one side alone silently drops that result.
     */
    private val ResultDataToPreviousPageKey = "ResultDataToPreviousPageKey_Creation"
    private val ResultBidStrategyToPrevious = "ResultBidStrategyToPreviousKey"
    private val EditResultAdInfoKey = "EditResultGoogleAdInfoKey_Edit"

    override fun setLayout(): Int? = R.layout.activity_setting_ad_detail

    /**
     * initCommon registers the event-bus result observers and sets the title; initEvent wires the
     * clicks and the view model observers.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        findViewById<NToolbar>(R.id.toolbar).setTitle(getString(R.string.TXT_Google_Ad_Create_Setting_Nav_Title))
        // The create title set above is replaced by the edit title only when the repository type
        // is Performance.
        if(settingAdDetailViewModel.temCreateAdRepository.settingAdType == SettingAdType.Performance) {
            findViewById<NToolbar>(R.id.toolbar).setTitle(getString(R.string.TXT_Google_Ad_Edit_Setting_Nav_Title))
        }
        // Budget chosen on SettingBudgetDurationActivity arrives here and is handed to the view
        // model for calculation; observers are tied to this activity's lifecycle.
        LiveEventBus.get(ResultDataToPreviousPageKey, BudgetModel::class.java)
            .observe(this, Observer { objData ->
                settingAdDetailViewModel.onCalculationBudget(objData)
            })

        LiveEventBus.get(ResultBidStrategyToPrevious, BidStrategyModel::class.java)
            .observe(this, Observer { objData ->
                settingAdDetailViewModel.onUpdateBidStrategy(objData)
            })

        // Only a String under "ResultEditInfo" is used as the new ad name; a missing entry or any
        // other type is ignored.
        LiveEventBus.get(EditResultAdInfoKey, Map::class.java)
            .observe(this, Observer { dataModel ->
                val fromPage = dataModel["ResultEditInfo"]
                if(fromPage is String) {
                    settingAdDetailViewModel.onUpdateAdName(fromPage)
                }
            })
    }

    private fun initEvent() {
        addTo(findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            finish()
        })

        addTo(findViewById<ThemeTextView>(R.id.confirmButton).setOnShakeProofClickListener {
            settingAdDetailViewModel.onCreateAd()
        })

        // Every emission rebuilds the whole cell list, so any change in the view model's form data
        // redraws all rows.
        settingAdDetailViewModel.getAdDetailData().observe(this, Observer {
            bindCellData(it)
        })

        // A Failure opens the budget calculation dialog, where the user either retries or resets
        // the budget; states other than these three do nothing.
        settingAdDetailViewModel.loadingStatus.observe(this, Observer { sProtocol ->
            when(sProtocol) {
                is OutputProtocolType.Loading -> showLoading()
                is OutputProtocolType.Failure -> {
                    openBudgetCalculationErrorDialog()
                }
                is OutputProtocolType.Success -> hideLoading()
                else -> {}
            }
        })

        // Validation actions (budget, bid strategy, bid target) only show a message; the ad is not
        // created.
        settingAdDetailViewModel.createAdLiveDate.observe(this, Observer { operationType ->
            when(operationType) {
                is SettingAdDetailViewModel.CreateAdAction.Loading -> showLoading()
                is SettingAdDetailViewModel.CreateAdAction.ShowBudgetError -> showMessageDialog(R.string.TXT_Facebook_Setting_Ad_Check_Budget_Hint)
                is SettingAdDetailViewModel.CreateAdAction.ShowBidStrategyError -> showMessageDialog(R.string.TXT_Google_Ad_Setting_Bid_Strategy_Check_Hint)
                is SettingAdDetailViewModel.CreateAdAction.ShowBidStrategyTargetError -> showMessageDialog(R.string.TXT_Google_Ad_Setting_Bid_Strategy_Target_Return_Error)
                is SettingAdDetailViewModel.CreateAdAction.CreateError -> {
                    // Loading is hidden first so the error dialog is not shown over the spinner.
                    hideLoading()
                    operationType.error.let {
                        if (it is BTThrowable){
                            // Error code 402 opens the dialog that offers a credit top-up; other
                            // BTThrowable codes just show their message.
                            if(it.errorCode == 402) {
                                openNotEnoughCreditDialog(it.message)
                            } else {
                                showMessageDialog(it.message)
                            }
                        } else {
                            // For a plain Throwable a dialog appears only if the message is
                            // non-null; otherwise the error passes silently.
                            operationType.error.message?.let { it1 -> showMessageDialog(it1) }
                        }
                    }
                }
                is SettingAdDetailViewModel.CreateAdAction.CreateSuccess -> {
                    hideLoading()
                    val successTitle = getString(R.string.TXT_Google_Ad_Setting_Create_Success_Title)
                    val successDesc = getString(R.string.TXT_Google_Ad_Setting_Create_Success_Desc)
                    val buttonTitle = getString(R.string.TXT_APP_Done)
                    // The block below runs when the dialog's done button is pressed, not when the
                    // dialog opens.
                    CreateAdSuccessDialog.create(this,successTitle,successDesc,buttonTitle) {

                        // In creation mode, finishTargetAfterActivity is called with
                        // PromotionNewActivityV2 and then GoogleAdPerformanceActivity is started.
                        if(settingAdDetailViewModel.temCreateAdRepository.settingAdType == SettingAdType.creation) {
                            FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
                            AnkoInternals.internalStartActivity(this, GoogleAdPerformanceActivity::class.java, emptyArray())
                        } else {
                            // In the other modes, true is posted on the caller's key (if any), the
                            // shared repository data is cleared, and finishTargetAfterActivity is
                            // called with GoogleAdDetailActivity.
                            resultDataToPreviousPage?.let {
                                LiveEventBus.get(it, Boolean::class.java)
                                    .post(true)
                            }
                            settingAdDetailViewModel.temCreateAdRepository.onClearData()
                            FinishActivityManager.shared.finishTargetAfterActivity(GoogleAdDetailActivity::class.java)
                        }

                        // In both branches the account credit is refreshed and SyncHomePageData is
                        // posted so other screens can reload.
                        App.me.onUpdateAccountCredit()
                        LiveEventBus.get("SyncHomePageData", Boolean::class.java)
                            .post(true)
                    }.show()
                }
            }
        })

    }

    /**
     * Maps each form model to cells in list order: adName gives two cells (header plus input),
     * budget, strategy and productGroup give one each, and any other type gives none. For example,
     * models [adName, budget, strategy] produce four cells.
     */
    private fun bindCellData(items: List<AdDetailFormModel>) {
        val cells = ArrayList<SimpleCell<*, *>>()
        items.forEach { itSubModel ->
            itSubModel.cellType.let { itType -> run {
                when(itType) {
                    SettingCellType.budget -> cells.add(getBudgetCell(itSubModel))
                    SettingCellType.strategy -> cells.add(getBidStrategyCell(itSubModel))
                    SettingCellType.adName -> {

                        // The header cell takes a triple of background colour, title string and
                        // header text colour from the current theme.
                        val headerCell =  SettingAdHeaderViewCell( Triple(
                            ColorUtils.shared.getThemeLightBg(),
                            R.string.TXT_Facebook_Setting_Ad_Content_title,
                            ColorUtils.shared.queryThemeHeaderTextColor(this)
                        ))

                        cells.add(headerCell)

                        //Ad Name
                        val formModel = CreateAdDetailFormModel(
                            AdDetailFromCellType.writeAdName,
                            itSubModel.adName
                        )
                        formModel.formCellType = AdDetailFromCellType.writeAdName
                        val inputCell = CreateAdInputViewCell(formModel)

                        // Tapping the name row opens the edit screen with the current name, a
                        // 40-character limit and EditResultAdInfoKey, so the edited name returns
                        // to the observer in initCommon.
                        inputCell.setOnCellClickListener(SimpleCell.OnCellClickListener {
                            AnkoInternals.internalStartActivity(
                                this, EditFacebookAdInfoActivity::class.java, arrayOf(
                                    "EditInfo" to it.titleMessage,
                                    "EditInfoType" to EditAdInfoType.editAdName.identifier,
                                    "MaxInputCountKey" to 40,
                                    "EditResultKey" to EditResultAdInfoKey
                                )
                            )
                        })

                        cells.add(inputCell)
                    }
                    // The product group row receives only the count of selected items, not the
                    // items themselves.
                    SettingCellType.productGroup -> cells.add(CreateAdProductGroupCell(itSubModel.selectedItems.size))
                    else -> {}
                }

            }}
        }
        // Existing cells are removed before the new list is added, so the recycler never holds
        // rows from an older emission.
        findViewById<SimpleRecyclerView>(R.id.recyclerView).removeAllCells()
        findViewById<SimpleRecyclerView>(R.id.recyclerView).addCells(cells)
    }

    /**
     * With no budget model an "add" row is shown; otherwise a budget row whose edit callback also
     * passes the current value under EditBudgetKey. Both start the same screen with the default
     * Google duration and the same result key.
     */
    private fun getBudgetCell(item: AdDetailFormModel): com.jaychang.srv.kae.SimpleCell<*> {
        return if (item.budgetModel == null) {
            val budgetCell = SettingAddItemViewCell(R.string.TXT_Google_Ad_Setting_Detail_Confirm_Not_Set_Budget_Title)
            budgetCell.addItemCallBack = {
                AnkoInternals.internalStartActivity(
                    this, SettingBudgetDurationActivity::class.java, arrayOf(
                        "SettingBudgetDurationTypeKey" to SettingBudgetDurationType.google(BudgetDurationModel.defaultGAdBudgetDuration()),
                        "ResultDataToPreviousPageKey" to ResultDataToPreviousPageKey
                    )
                )
            }
            budgetCell

        } else {
            // The non-null assertion holds because the null case is handled by the branch above.
            val budgetCell = SettingAdBudgetViewCell(item.budgetModel!!)
            budgetCell.onEditCallback = {
                AnkoInternals.internalStartActivity(
                    this, SettingBudgetDurationActivity::class.java, arrayOf(
                        "SettingBudgetDurationTypeKey" to SettingBudgetDurationType.google(BudgetDurationModel.defaultGAdBudgetDuration()),
                        "ResultDataToPreviousPageKey" to ResultDataToPreviousPageKey,
                        "EditBudgetKey" to it
                    )
                )
            }
            budgetCell
        }
    }

    /**
     * Mirrors getBudgetCell: with a strategy model the row opens SettingBidStrategyActivity
     * prefilled with it, without one an "add" row opens that screen empty. Both pass
     * ResultBidStrategyToPrevious as the result key.
     */
    private fun getBidStrategyCell(item: AdDetailFormModel): com.jaychang.srv.kae.SimpleCell<*> {


        return if (item.bidStrategyModel != null) {
            val bidStrategyCell = SettingAdBidStrategyViewCell(item.bidStrategyModel!!)
            bidStrategyCell.editStrategyCallback = {
                AnkoInternals.internalStartActivity(
                    this, SettingBidStrategyActivity::class.java,
                    arrayOf(
                        "EditBidStrategyKey" to it,
                        "ResultDataToPreviousPageKey_Strategy" to ResultBidStrategyToPrevious
                    )
                )
            }
            bidStrategyCell
        } else {
            val bidStrategyCell = SettingAddItemViewCell(R.string.TXT_Google_Ad_Setting_Detail_Confirm_Not_Set_Strategy_Title)
            bidStrategyCell.addItemCallBack = {
                AnkoInternals.internalStartActivity(
                    this, SettingBidStrategyActivity::class.java,
                    arrayOf("ResultDataToPreviousPageKey_Strategy" to ResultBidStrategyToPrevious)
                )
            }
            bidStrategyCell
        }

    }

    /**
     * Retry calls onCalculationBudget with no argument, while Cancel calls onResetBudget.
     */
    private fun openBudgetCalculationErrorDialog() {
        val dialog =  MaterialDialog.Builder(this)
            .customView(R.layout.dialog_facebook_error_permission, false)
            .build()

        dialog.view.findViewById<ThemeTextView>(R.id.titleTextView).text = getString(R.string.TXT_APP_SYSTEM_NOTE)
        dialog.view.findViewById<ThemeTextView>(R.id.descTextView).text = getString(R.string.TXT_Promotion_Credit_Ad_Budget_Calculation_Error)

        dialog.view.findViewById<ThemeTextView>(R.id.enterButton).text = getString(R.string.TXT_Subscription_Purchase_Product_Error_Title)
        dialog.view.findViewById<ThemeTextView>(R.id.enterButton).setOnClickListener {
            dialog.dismiss()
            settingAdDetailViewModel.onCalculationBudget()
        }

        dialog.view.findViewById<ThemeTextView>(R.id.laterButton).text = getString(R.string.TXT_APP_Cancel)
        dialog.view.findViewById<ThemeTextView>(R.id.laterButton).setOnClickListener {
            dialog.dismiss()
            settingAdDetailViewModel.onResetBudget()
        }


        // The dialog cannot be dismissed by back press or by tapping outside, so the user must
        // pick retry or reset.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Reuses the same custom dialog layout with the title hidden and the server message as the
     * body; the message may be null.
     */
    private fun openNotEnoughCreditDialog(message: String?) {
        val dialog =  MaterialDialog.Builder(this)
            .customView(R.layout.dialog_facebook_error_permission, false)
            .build()

        dialog.view.findViewById<ThemeTextView>(R.id.titleTextView).setHidden(true)
        dialog.view.findViewById<ThemeTextView>(R.id.descTextView).text = message

        dialog.view.findViewById<ThemeTextView>(R.id.enterButton).text = getString(R.string.TXT_Promotion_Top_Up)
        dialog.view.findViewById<ThemeTextView>(R.id.enterButton).setOnClickListener {
            dialog.dismiss()
            // Top-up passes the createAdGoogle identifier so the credit screen knows which flow
            // opened it.
            AnkoInternals.internalStartActivity(
                this, TopUpCreditActivity::class.java, arrayOf("TopUpCreditActivityKey" to FBESettingEnterPageType.createAdGoogle.identifier))
        }

        // "Later" only dismisses the dialog; the ad stays uncreated and the form remains editable.
        dialog.view.findViewById<ThemeTextView>(R.id.laterButton).setOnClickListener {
            dialog.dismiss()
        }

        // Unlike the budget error dialog, this one keeps the default cancel behaviour.
        dialog.show()
    }

}
