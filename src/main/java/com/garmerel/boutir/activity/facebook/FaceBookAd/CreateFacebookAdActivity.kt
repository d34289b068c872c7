/*
 * Builds the entry screen for creating a Facebook ad, with cards for a dynamic ad, a dynamic
 * retarget ad, an other-service option and an info link. Choosing either dynamic card first
 * records the ad type on the view model. It may then show a one-time ask dialog before a bottom
 * sheet where the user picks products: all of them, one by one, or by category. Each choice starts
 * its own activity. The view model's createAdProtocol is reset on every onStart, and it is marked
 * as all-products just before the detail screen opens from that option.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding4.view.clicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.CreateAdType
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.CreateFacebookAdViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.widgets.CreateAdsAskDialog
import com.garmerel.boutir.activity.product.category.EnterPageType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.isEnableFBAdOtherService
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.setFilterColor
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.synthetic.main.activity_create_facebook_ad.*

import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class CreateFacebookAdActivity : BasicActivity() {

    private val viewModel: CreateFacebookAdViewModel by viewModel()

    override fun setLayout(): Int? = R.layout.activity_create_facebook_ad

    /**
     * Card texts and visibility are filled in before the click handlers are wired, so every card
     * is ready before it can be tapped.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        // This runs each time the screen becomes visible again, including on return from any
        // activity started here, so createAdProtocol data is reset before the next choice.
        viewModel.createAdProtocol.reSetData()
    }

    private fun initCommon() {
        dynamicAdView.title = getString(R.string.TXT_Promotion_Facebook_Ad_Create_Type_Dynamic_New)
        dynamicAdView.description = getString(R.string.TXT_Promotion_Facebook_Ad_Create_Type_Dynamic_Desc_New)
        dynamicAdView.actionImageView.setFilterColor(this)
        dynamicReTargetAdView.title = getString(R.string.TXT_Promotion_Facebook_Ad_Create_Dynamic_ReTarget_Title)
        dynamicReTargetAdView.description = getString(R.string.TXT_Promotion_Facebook_Ad_Create_Dynamic_ReTarget_Desc)
        dynamicReTargetAdView.actionImageView.setFilterColor(this)
        otherAdServiceView.title = getString(R.string.TXT_Promotion_Facebook_Ad_Customer_Service_Title)
        otherAdServiceView.description = getString(R.string.TXT_Promotion_Facebook_Ad_Customer_Service_Desc)
        otherAdServiceView.actionTitle = getString(R.string.TXT_Promotion_Facebook_Ad_Customer_Service_Know_More)
        otherAdServiceView.actionImageView.setFilterColor(this)

        // If there is no account, currency is null, the check below fails, and the other-service
        // card stays hidden.
        val currency = App.me.account?.currency
        // For example, an HKD or MYR account gives true, while any other currency or a null
        // currency gives false.
        val isCanUseOtherservice = currency == CurrencyType.HKD.currencyName || currency == CurrencyType.MYR.currencyName
        // The card shows only when both the config flag and the currency check pass; otherwise it
        // is GONE and takes no layout space.
        otherAdServiceView.visibility =
            if (ConfigManager.shared.isEnableFBAdOtherService() && isCanUseOtherservice) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()
        dynamicReTargetAdView.actionControl.setOnShakeProofClickListener {
            // The type is set before the dialog or sheet opens, so whichever screen the user picks
            // next already sees the chosen dynamic type.
            viewModel.onChangeCreateAdType(CreateAdType.dynamicReTarget)
            openCreateAdsLandingDialog()
        }.addTo()
        dynamicAdView.actionControl.setOnShakeProofClickListener {
            viewModel.onChangeCreateAdType(CreateAdType.dynamic)
            openCreateAdsLandingDialog()
        }.addTo()
        otherAdServiceView.actionControl.setOnShakeProofClickListener {
            // This card skips the type change and the product sheet and opens
            // OtherAdServiceActivity directly.
            startActivity(Intent(this, OtherAdServiceActivity::class.java))
        }.addTo()
        readInfoCardView.setOnShakeProofClickListener {
            openCreateAdsListUrl()
        }.addTo()
    }

    private fun openCreateAdsListUrl() {
        OpenUrlUtils.shared.openBrowser("https://link.example/ssad-feature-checklist")
    }

    private fun openCreateAdsLandingDialog() {
        // The flag is false the first time the user picks a dynamic type, so the ask dialog
        // appears only on that first pass.
        val isReadImportant = PreferencesManager.shared.readBooleanData("IsReadAdsImportantInformationKey")
        if (!isReadImportant) {
            // The flag is written before the dialog is created, so it is already set whichever way
            // the dialog ends.
            PreferencesManager.shared.saveDefaultData("IsReadAdsImportantInformationKey", true)
            // If the callback gets true, the info page opens first; in both cases the product
            // sheet follows.
            CreateAdsAskDialog.create(this) { isSeeWebPageByAction ->
                if (isSeeWebPageByAction) {
                    openCreateAdsListUrl()
                }
                openSelectProductMenu()
            }
        } else {
            openSelectProductMenu()
        }
    }

    /**
     * A new sheet and view are inflated on every call, so no click subscriptions are carried over
     * from an earlier sheet.
     */
    private fun openSelectProductMenu() {
        val dialog = BottomSheetDialog(this)
        val bottomSheetRulesView =
            LayoutInflater.from(this).inflate(R.layout.bottom_sheet_select_create_ad_product_menu, null, false)
        addSelectProductMenuView(bottomSheetRulesView, dialog)
        dialog.setContentView(bottomSheetRulesView)
        dialog.show()
    }

    private fun addSelectProductMenuView(menuView: View, sheetDialog: BottomSheetDialog) {
        menuView.findViewById<ConstraintLayout>(R.id.productListContainerView).clicks().subscribe {
            sheetDialog.dismiss()
            // Only the all-products path marks the protocol before leaving; the other two options
            // leave that to the screens they open.
            viewModel.createAdProtocol.confirmChangeAllProduct(true)
            startActivity<CreateFacebookAdDetailActivity>()
        }.addTo()
        menuView.findViewById<ThemeTextView>(R.id.productOneByOneView).clicks().subscribe {
            sheetDialog.dismiss()
            // Per-item selection opens with no extras and no change to the protocol here.
            startActivity<CreateFBAdSelectItemActivity>()
        }.addTo()
        menuView.findViewById<ThemeTextView>(R.id.categoryView).clicks().subscribe {
            sheetDialog.dismiss()
            // The createAd identifier is passed under ENTERPAGEWITHTYPEKEY, so the category screen
            // runs in its ad-creation mode.
            startActivity<CreateFacebookAdSelectCategory>("ENTERPAGEWITHTYPEKEY" to EnterPageType.createAd.identifier)
        }.addTo()
        menuView.findViewById<ThemeTextView>(R.id.cancelView).clicks().subscribe {
            // Cancel only closes the sheet; the ad type set earlier stays on the view model.
            sheetDialog.dismiss()
        }.addTo()
    }

}
