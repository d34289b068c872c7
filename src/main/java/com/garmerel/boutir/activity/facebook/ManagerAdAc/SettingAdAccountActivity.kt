/*
 * Screen where the user picks a Facebook business and creates an ad account from it. The settings
 * model comes from the intent and is handed to the view model through Koin. Clicks are forwarded
 * to view-model actions, and LiveData observers render loading, failure and loaded states. When
 * the account is created, the activity stores it in the app-wide ad account info, hands
 * PromotionNewActivityV2 to FinishActivityManager, and opens ManagerAdAccountActivity.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc

import android.os.Bundle
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FBE.FBESettingEnterPageType
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.FacebookBusinessSettingModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.viewModels.SettingAdAccountViewModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.widgets.FacebookBusinessBottomSheet
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.activity_setting_ad_account.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class SettingAdAccountActivity : BasicActivity() {

    /**
     * The cast is non-null, so a missing extra or an extra of another type throws on first access,
     * not at launch.
     */
    private val settingAdModel by lazy {
        intent.getSerializableExtra("SettingAdAccountModelKey") as FacebookBusinessSettingModel
    }
    /**
     * Koin builds the view model with settingAdModel as its parameter, so the first use of the
     * view model also reads the intent extra.
     */
    private val settingAdAccountViewModel by viewModel<SettingAdAccountViewModel> {
        parametersOf(settingAdModel)
    }
    private val enterPageType by lazy {
        // With no extra, the fallback is homePage's identifier. valueOf then needs that string to
        // match a constant name exactly, or it throws IllegalArgumentException.
        val value = intent.getStringExtra("SettingAdAccountKey") ?: FBESettingEnterPageType.homePage.identifier
        FBESettingEnterPageType.valueOf(value)
    }

    override fun setLayout(): Int? {
        return R.layout.activity_setting_ad_account
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        settingAdAccountViewModel.observe()
    }

    private fun initEvent() {

        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()

        businessManagerView.setOnShakeProofClickListener {
            settingAdAccountViewModel.onSelectBusinessTap()
        }.addTo()

        connectButton.setOnShakeProofClickListener {
            settingAdAccountViewModel.onCreateAdAccount()
        }.addTo()

        // When disabled, the button is dimmed to 25% opacity and also stops taking clicks.
        settingAdAccountViewModel.isEnableLiveData.observe(this) { isEnable ->
            connectButton.alpha = if(isEnable) 1f else 0.25f
            connectButton.isEnabled = isEnable
        }

        settingAdAccountViewModel.openBusinessBottomSheet.observe(this) { tuple ->
            FacebookBusinessBottomSheet().create(this, tuple) {
                settingAdAccountViewModel.didSelectBusiness(it)
            }
        }

        settingAdAccountViewModel.bindDataLiveData.observe(this) { data ->
            when (data) {
                is Resource.Loading -> showLoading()
                is Resource.Failure -> {
                    hideLoading()
                    // Loading is always hidden, but no dialog appears when the error has no
                    // localized message.
                    data.throwable.localizedMessage?.let {
                        showMessageDialog(it)
                    }
                }
                is Resource.Success -> {
                    hideLoading()
                    // If the data or any nested model is null, the view's text is set to null.
                    businessManagerView.text = data.data?.businessModel?.businessName
                    facebookPageView.text = data.data?.pageModel?.name
                    facebookPixelView.text = data.data?.pixelModel?.name
                    facebookCatalogView.text = data.data?.catalogModel?.name
                }
            }
        }

        settingAdAccountViewModel.createAdAccountLiveData.observe(this) { data ->
            when (data) {
                is Resource.Loading ->  showLoading(R.string.TXT_Facebook_Ad_Account_Create_Hint)
                is Resource.Failure -> {
                    hideLoading()
                    data.throwable.localizedMessage?.let {
                        showMessageDialog(it)
                    }
                }
                is Resource.Success -> {
                    // update data
                    App.me.rxAdAccountInfo.value.value?.run {
                        adAccount = data.data
                    }
                    App.me.onUpdateAdInfo()
                    // close activities
                    FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
                    // The entry type is passed on so the next screen knows where the flow started.
                    startActivity<ManagerAdAccountActivity>(
                        "AdAccountEnterTypeKey" to enterPageType.identifier
                    )
                }
            }
        }
    }
}
