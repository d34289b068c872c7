/*
 * Drives a screen for setting up a merchant center account. A task key from the launching intent
 * is handed to the view model, and two live data streams from that view model drive the screen.
 * One stream refills the email, country and language views. The other reports the account creation
 * request as a loading indicator, an error dialog or a move to the task list screen. The language
 * sheet and the next button only call into the view model, which sends its results back through
 * those streams.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.google.models.SettingMerchantCenterLanguageType
import com.garmerel.boutir.activity.google.viewModels.SettingMerchantCenterViewModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.commonBottomSheet.CommonBottomSheet
import kotlinx.android.synthetic.main.activity_setting_merchant_center.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf

class SettingMerchantCenterActivity : BasicActivity() {

    /**
     * Null when the intent has no such extra, and it is still passed to the view model as its
     * parameter.
     */
    private val taskKey: String? by lazy {
        intent.getStringExtra("SettingMCTaskKey")
    }
    /**
     * Built on first use with no locking, and the task key is read at that moment.
     */
    private val settingMCViewModel: SettingMerchantCenterViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<SettingMerchantCenterViewModel> { parametersOf(taskKey) }
    }

    override fun setLayout(): Int? {
        return R.layout.activity_setting_merchant_center
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        selectLanguageView.setBackgroundDrawable(R.drawable.bg_border_grey_2_radius)
    }

    private fun initEvent() {
        addTo(toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        })

        addTo(selectLanguageView.setOnShakeProofClickListener {
            openSelectLanguageSheep()
        })

        addTo(nextButton.setOnShakeProofClickListener {
            settingMCViewModel.settingMCAccount()
        })

        settingMCViewModel.updatedUILiveData.observe(this) { model ->
            mailAccountView.text = this.getString(R.string.TXT_Promotion_Google_Ad_Set_Up_Google_Merchant_Center_Account_Title) + model.email
            selectCountryView.title = model.local.displayName
            selectLanguageView.title = model.lang.displayName
        }

        settingMCViewModel.createMCAccountLiveData.observe(this) {
            if (it is Resource.Loading) {
                showLoading()
            } else if (it is Resource.Failure) {
                hideLoading()
                // A failure without a message hides the loading indicator but shows no dialog.
                it.throwable.message?.let { message ->
                    showMessageDialog(message)
                }
            } else if (it is Resource.Success<Boolean>) {
                hideLoading()
                // create GMC successful,
                this.startActivity<CheckTaskListActivity>()
            }
        }
    }

    // Select Language Sheep
    private fun openSelectLanguageSheep() {
        val languageItems = settingMCViewModel.createSelectLanguageItems()
        CommonBottomSheet().create(this, languageItems) {
            // Index 0 maps to en and every other index maps to zh, so this depends on the order of
            // the items built above.
            if (it == 0) {
                settingMCViewModel.updateLanguage(SettingMerchantCenterLanguageType.en)
            } else {
                settingMCViewModel.updateLanguage(SettingMerchantCenterLanguageType.zh)
            }
        }
    }
}
