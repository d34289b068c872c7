/*
 * Shows a read-only summary of the Google ad account being set up, filled from the shared
 * GoogleAdCreateRepository, and on confirmation opens a modal success dialog. onBindView sets five
 * row titles, copies values from the repository's merchantCenterModel into them, calls
 * App.me.onUpdateAdInfo, then wires the confirm button to showSuccessSetUpDialog. Both dialog
 * buttons pass PromotionNewActivityV2 to FinishActivityManager, and only the primary button then
 * opens CreateGoogleAdActivity.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.isHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.synthetic.main.activity_google_ad_account_review.*

import org.jetbrains.anko.startActivity

class GoogleAdAccountReviewActivity : BasicActivity() {

    /**
     * Lazy, so the shared instance is first fetched when onBindView reads it; this activity only
     * reads from the repository and never writes to it.
     */
    private val createAdRepository by lazy { GoogleAdCreateRepository.shared }

    override fun setLayout(): Int? = R.layout.activity_google_ad_account_review

    override fun onBindView(savedInstanceState: Bundle?) {
        googleAccountView.title = getString(R.string.TXT_Promotion_Google_Ad_Create_Account_Title)
        merchantCenterView.title = getString(R.string.TXT_Promotion_Google_Ad_Create_Account_Merchant_Center_Title)
        regionView.title = getString(R.string.TXT_Promotion_Google_Ad_Create_Account_Location_Title)
        languageView.title = getString(R.string.TXT_Promotion_Google_Ad_Create_Account_Language_Title)
        googleAdAccountView.title = getString(R.string.TXT_Promotion_Google_Ad_Create_Account_Ad_Title)

        // If merchantCenterModel or its merchantCenter is null, these four rows keep their titles
        // with no message, and no fallback text is set.
        createAdRepository.merchantCenterModel?.merchantCenter?.let {
            googleAccountView.message = it.userEmail
            merchantCenterView.message = it.accountId
            regionView.message = it.country.displayName
            languageView.message = it.language.displayName
        }

        // Checked apart from the block above, so the ad account row can be filled even when
        // merchantCenter is null, and the other rows can be filled when adAccountId is null.
        createAdRepository.merchantCenterModel?.adAccountId?.let {
            googleAdAccountView.message = it
        }

        // Runs on every bind after the rows are filled, whether or not the repository held a
        // model.
        App.me.onUpdateAdInfo()

        addTo(confirmButton.setOnShakeProofClickListener {
            showSuccessSetUpDialog()
        })
    }

    /**
     * Builds the dialog from the general dialog_common_info layout, hides the parts this screen
     * does not use, relabels the rest, and then shows it.
     */
    private fun showSuccessSetUpDialog() {
        MaterialDialog.Builder(this)
            .customView(R.layout.dialog_common_info, false)
            .build().run {
                view.findViewById<AppCompatImageView>(R.id.imageView).run {
                    setImageDrawable(ContextCompat.getDrawable(this@GoogleAdAccountReviewActivity, R.drawable.icon_success))
                }

                view.findViewById<AppCompatImageView>(R.id.middle_imageView).run {
                    // The middle image, second image, middle button, bottom description and title
                    // are all hidden, leaving the success icon, the description and two buttons.
                    isHidden = true
                }

                view.findViewById<AppCompatImageView>(R.id.otherImageView).run {
                    isHidden = true
                }

                view.findViewById<ThemeTextView>(R.id.middleButton).run {
                    isHidden = true
                }

                view.findViewById<AppCompatTextView>(R.id.bottomDesc).run {
                    isHidden = true
                }

                view.findViewById<AppCompatTextView>(R.id.title_View).run {
                    isHidden = true
                }

                view.findViewById<AppCompatTextView>(R.id.descriptionView).run {
                    text = getString(R.string.TXT_Promotion_Google_Ad_Create_Account_Ad_Success_Title)
                }

                view.findViewById<ThemeTextView>(R.id.okButton).run {
                    text = getString(R.string.TXT_Facebook_Connect_Account_Creating_Ad_Title)
                }

                view.findViewById<ThemeTextView>(R.id.otherButton).run {
                    setTextColor(ColorUtils.shared.getColor(this@GoogleAdAccountReviewActivity, R.color.COLOR_Main_Blue_Text))
                    text = getString(R.string.TXT_Facebook_Connect_Account_Create_Later_Title)
                }

                // Primary action: passes PromotionNewActivityV2 to
                // FinishActivityManager.finishTargetAfterActivity, then starts
                // CreateGoogleAdActivity; this listener does not dismiss the dialog itself.
                addTo(view.findViewById<ThemeTextView>(R.id.okButton).setOnShakeProofClickListener {
                    FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
                    startActivity<CreateGoogleAdActivity>()
                })

                // Secondary action makes the same FinishActivityManager call but opens no new
                // screen.
                addTo(view.findViewById<ThemeTextView>(R.id.otherButton).setOnShakeProofClickListener {
                    FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
                })

                // With both flags off, touching outside the dialog or pressing back does not close
                // it, so the user has to pick one of the two buttons.
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                show()
            }
    }
}
