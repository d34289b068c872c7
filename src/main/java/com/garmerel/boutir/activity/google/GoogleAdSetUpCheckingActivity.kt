/*
 * Shows a checklist of store setup tasks as cards and gates the Google ad flow behind them. All
 * data comes from GoogleAdSetUpCheckingViewModel through three LiveData streams: loading state,
 * the task list and a navigation target. Each task list rebuilds the cards and enables the next
 * button only when every task is complete. Tapping an incomplete card opens its setup screen,
 * first through an explanatory dialog when the task has a description. While the button stays
 * disabled, each resume asks the view model to re-check, and pressing next lets the view model
 * choose which screen follows.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.Onboarding.AdOnBoardingActivity
import com.garmerel.boutir.activity.facebook.Onboarding.Models.AdonboardingType
import com.garmerel.boutir.activity.google.models.SetupActionType
import com.garmerel.boutir.activity.google.models.StoreSettingCheckingModel
import com.garmerel.boutir.activity.google.viewModels.GoogleAdSetUpCheckingViewModel
import com.garmerel.boutir.activity.google.viewModels.ToNextPageType
import com.garmerel.boutir.activity.google.widgets.CheckingItemCardView
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.activity.setting.UserAccountNewActivity
import com.garmerel.boutir.activity.store.EditReturnPolicyTemplateActivity
import com.garmerel.boutir.activity.store.EditStoreDescriptionActivity
import com.garmerel.boutir.activity.store.StoreContactUSActivity
import com.garmerel.boutir.activity.store.deliveryPayment.DeliveryActivity
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentActivity
import com.garmerel.boutir.activity.store.models.ReturnPolicyType
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.manager.isEnableReturnPolicyTemplate
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import com.garmerel.boutir.widget.commonBottomSheet.CommonBottomSheet
import com.garmerel.boutir.widget.dialog.CommonTipAlertView
import com.garmerel.boutir.widget.dialog.CustomerActionButton
import kotlinx.android.synthetic.main.activity_google_ad_set_up_checking.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class GoogleAdSetUpCheckingActivity : BasicActivity() {

    /**
     * Obtained through Koin's viewModel delegate, so it is tied to this activity's lifecycle and
     * keeps its state across configuration changes.
     */
    private val checkingViewModel: GoogleAdSetUpCheckingViewModel by viewModel()

    override fun setLayout(): Int = R.layout.activity_google_ad_set_up_checking

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onResume() {
        super.onResume()
        // Re-check the setup status while some tasks are still incomplete
        if (!nextButton.isEnabled) {
            // initCommon leaves the button disabled, so this check runs on every resume until a
            // task list with all items complete arrives.
            checkingViewModel.checkGoogleOnBoardStatus()
        }
    }

    private fun initCommon() {
        needBackButton = true

        // A dimmed, disabled button is the starting state; the task list observer below switches
        // between 0.2 and 1.0 together with isEnabled.
        nextButton.alpha = 0.2f
        nextButton.isEnabled = false
    }

    private fun initEvent() {
        addTo(
            nextButton.setOnShakeProofClickListener {
                // The view model sends its answer back through toNextPageLiveData, which is
                // observed further down.
                checkingViewModel.onNextAction()
            }
        )

        checkingViewModel.loadingStatus.observe(
            this,
            Observer {
                when (it) {
                    is OutputProtocolType.Loading -> showLoading()
                    is OutputProtocolType.Success -> hideLoading()
                    is OutputProtocolType.Failure -> {
                        hideLoading()
                        // A failure without a message only hides the loading indicator and shows
                        // no dialog.
                        it.throwable.message?.let { message -> showMessageDialog(message) }
                    }
                    else -> {}
                }
            }
        )

        checkingViewModel.updateCheckingStatus.observe(
            this,
            Observer {
                // Clearing first matters because each resume can emit a fresh list; without it the
                // cards would pile up in duplicate.
                taskSectionStackView.removeAllViews()

                it.forEach { checkingItem ->
                    createCheckingItemView(checkingItem)
                }

                // Starts true, so an empty list enables the button. For statuses [true, false,
                // true] the second item sets it to false, and the button stays dimmed at 0.2.
                var isAllChecking = true

                it.forEach { checkingItem ->
                    if (!checkingItem.status) {
                        isAllChecking = false
                        return@forEach
                    }
                }

                nextButton.isEnabled = isAllChecking
                nextButton.alpha = if (isAllChecking) 1.0f else 0.2f
            }
        )

        checkingViewModel.toNextPageLiveData.observe(
            this,
            Observer {
                // Clears any loading indicator before leaving the screen.
                hideLoading()

                when (it) {
                    ToNextPageType.toConnectGoogle -> {
                        startActivity<ConnectGoogleActivity>()
                    }
                    ToNextPageType.toIntroduction -> {
                        startActivity<AdOnBoardingActivity>(
                            "AdonboardingTypeKey" to AdonboardingType.google.identifier
                        )
                    }
                    // Both of these targets open the same task list screen.
                    ToNextPageType.toCreateAdAc, ToNextPageType.toMerchantCenter -> {
                        startActivity<CheckTaskListActivity>()
                    }
                    ToNextPageType.toCreateAd -> {
                        FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
                        startActivity<CreateGoogleAdActivity>()
                    }
                    ToNextPageType.toMCReview -> startActivity<GoogleMCPreviewActivity>()
                }
            }
        )
    }

    private fun createCheckingItemView(storeSettingModel: StoreSettingCheckingModel) {
        val checkingItemView = CheckingItemCardView(this)
        checkingItemView.obj = storeSettingModel
        // Completed tasks are disabled, so only incomplete cards respond to taps.
        checkingItemView.isEnabled = !storeSettingModel.status

        // A newline splits the name into title and detail, for example "Payment\nAdd a method"
        // gives title "Payment" and detail "Add a method". With two or more newlines only the
        // first and last pieces are shown.
        if (storeSettingModel.checkingName.contains("\n")) {
            val text = storeSettingModel.checkingName.split("\n")
            checkingItemView.getTitleView().text = text.first()
            checkingItemView.getDetailView().text = text.last()
            checkingItemView.getDetailView().setHidden(false)
        } else {
            checkingItemView.getTitleView().text = storeSettingModel.checkingName
            checkingItemView.getDetailView().setHidden(true)
        }

        if (storeSettingModel.status) {
            // Complete tasks keep the default background and hide the right image; incomplete ones
            // get a grey background and show it.
            checkingItemView.setCardBackgroundColor()
            checkingItemView.getLeftImage().setImageResource(R.drawable.icon_success)
            checkingItemView.isHiddenRightImage = true
        } else {
            checkingItemView.setCardBackgroundColor("#f3f3f3")
            checkingItemView.getLeftImage().setImageResource(R.drawable.icon_fail)
            checkingItemView.isHiddenRightImage = false
        }

        taskSectionStackView.addView(checkingItemView)

        // The model is read back from the tapped view's obj, and both safe casts must succeed;
        // otherwise the tap does nothing.
        addTo(checkingItemView.setOnShakeProofClickListener {
            (it as? CheckingItemCardView)?.obj?.let { view ->
                (view as? StoreSettingCheckingModel)?.let { checking ->
                    setDataBeforeShowDialog(checking)
                }
            }
        })
    }

    private fun setDataBeforeShowDialog(checkingModel: StoreSettingCheckingModel) {
        // With no description there is nothing to explain, so the setup screen opens at once;
        // otherwise a dialog shows the name and description and waits for the Go button.
        if (checkingModel.description.isEmpty()) {
            goSetupData(checkingModel.getActionType())
        } else {
            with(CommonTipAlertView(this, shouldFixedWidth = false)) {
                // The dialog is used as a text-only prompt, so both images are hidden and the
                // title and description are shown.
                iconImageView.visibility = View.GONE
                middleImageView.visibility = View.GONE

                titleView.visibility = View.VISIBLE
                descView.visibility = View.VISIBLE

                titleView.text = checkingModel.checkingName
                descView.text = checkingModel.description

                val goButton = CustomerActionButton(this@GoogleAdSetUpCheckingActivity)
                goButton.actionType = CustomerActionButton.CustomerActionType.normal
                goButton.titleView.text = getString(R.string.TXT_APP_Go)
                goButton.setOnClickListener {
                    goSetupData(checkingModel.getActionType())
                    // The dialog is dismissed only after the setup screen has been started.
                    this.dismiss()
                }

                addActionButton(arrayOf(goButton))

                show()
            }
        }
    }

    private fun goSetupData(type: SetupActionType) {
        // Any action type without a branch here leaves the tap with no effect.
        when (type) {
            SetupActionType.goSetupShipping -> startActivity<DeliveryActivity>()
            SetupActionType.goSetupPayment -> startActivity<PaymentActivity>()
            SetupActionType.goSetupPolicy -> goSetUpPolicy()
            SetupActionType.goSetupContact -> startActivity<StoreContactUSActivity>()
            SetupActionType.goSetupVerification -> startActivity<UserAccountNewActivity>()
            else -> {}
        }
    }

    private fun goSetUpPolicy() {
        // When templates are enabled, the user first picks a policy type from a bottom sheet. The
        // tapped index is mapped back with ReturnPolicyType.fromInt, and the template editor opens
        // with that type's name and empty text.
        if (ConfigManager.shared.isEnableReturnPolicyTemplate()) {
            var actionList = ReturnPolicyType.list().map { ActionItemModel(getString(it.resId), textAlignment = 4) }.toMutableList()
            val bottomSheet = CommonBottomSheet()
            bottomSheet.create(this@GoogleAdSetUpCheckingActivity, actionList, getString(R.string.TXT_Store_Return_Policy_Dialog_Title), true) {
                val type = ReturnPolicyType.fromInt(it)
                startActivity<EditReturnPolicyTemplateActivity>(
                    EditReturnPolicyTemplateActivity.EDIT_RETURN_POLICY_TYPE to type.name,
                    EditReturnPolicyTemplateActivity.EDIT_RETURN_POLICY_TEXT to ""
                )
            }
        } else {
            // Otherwise the general store description editor opens in return-policy mode, with its
            // own toolbar title.
            startActivity<EditStoreDescriptionActivity>(
                "EXTRA_EDIT_STORE_RETURN_POLICY" to true,
                "EXTRA_TOOLBAR_TITLE" to getString(R.string.TXT_STORE_Edit_Return_Policy)
            )
        }
    }
}
