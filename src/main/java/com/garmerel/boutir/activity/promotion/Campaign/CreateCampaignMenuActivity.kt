/*
 * Shows a menu of campaign types and opens CreateCampaignActivity for the one the user taps. Flags
 * in ConfigManager decide whether the free-gift, product-discount and add-on entries are visible.
 * Every campaign tile's click goes through goToCreateCampaign, which logs a tracking event and
 * passes a CampaignFormModel preset to the chosen type. The toolbar either closes the screen or
 * shows the campaign rule dialog.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.os.Bundle
import android.view.View
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Dialogs.CampaignRuleDialog
import com.garmerel.boutir.activity.promotion.Models.CampaignFormModel
import com.garmerel.boutir.activity.promotion.Models.CreateCampaignFormType
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.isEnableAddonCampaign
import com.garmerel.boutir.manager.isEnableNewCampaign
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import kotlinx.android.synthetic.main.activity_create_campaign_menu.*
import org.jetbrains.anko.startActivity

class CreateCampaignMenuActivity : BasicActivity() {

    override fun setLayout(): Int? {
        return R.layout.activity_create_campaign_menu
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        // One flag controls both tiles, so free gift and product discount are always shown or
        // hidden together.
        if (ConfigManager.shared.isEnableNewCampaign) {
            freeGift.visibility = View.VISIBLE
            productDiscount.visibility = View.VISIBLE
        } else {
            freeGift.visibility = View.GONE
            productDiscount.visibility = View.GONE
        }

        // addonView only has its visibility and text sizes set here; no click listener is attached
        // to it in this method.
        addonView.visibility = if (ConfigManager.shared.isEnableAddonCampaign) View.VISIBLE else View.GONE
        addonView.setTitleSize(16, 16)
        addonView.setContentSize(14)

        firstTimePurchase.setOnShakeProofClickListener {
            goToCreateCampaign(CreateCampaignFormType.firstTimePurchase)
        }.addTo()
        seasonalOffer.setOnShakeProofClickListener {
            goToCreateCampaign(CreateCampaignFormType.seasonal)
        }.addTo()
        // The free-shipping tile maps to the type spelled CreateCampaignFormType.feeShipping.
        freeShipping.setOnShakeProofClickListener {
            goToCreateCampaign(CreateCampaignFormType.feeShipping)
        }.addTo()
        freeGift.setOnShakeProofClickListener {
            goToCreateCampaign(CreateCampaignFormType.freeGift)
        }.addTo()
        productDiscount.setOnShakeProofClickListener {
            goToCreateCampaign(CreateCampaignFormType.productDiscount)
        }.addTo()
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()
        toolbar.rightTextView.setOnShakeProofClickListener {
            CampaignRuleDialog.create(this).show()
        }.addTo()
    }

    /*
    *  跳转下一页
    * */
    private fun goToCreateCampaign(type: CreateCampaignFormType) {
        // Only three types have an event name: for example, seasonal logs "order_discount_create".
        // freeGift, productDiscount and any other type fall to the else branch and log an empty
        // name under "Campaign".
        setTrackEvent(when (type){
            CreateCampaignFormType.firstTimePurchase -> "first_time_create"
            CreateCampaignFormType.seasonal -> "order_discount_create"
            CreateCampaignFormType.feeShipping -> "shipping_discount_create"
            else -> ""
        }, "Campaign")
        // Anko puts the model into the intent extras under this key, so CampaignFormModel must be
        // a type an Intent extra accepts. Only editItemType is set; every other field keeps its
        // default.
        startActivity<CreateCampaignActivity>(
            "CREATECAMPIANTYPEKEY" to CampaignFormModel().apply {
                this.editItemType = type
            }
        )
    }
}
