/*
 * Lets a user edit each campaign tier's discount. The tier list comes in through an intent extra
 * and is copied into editTierDiscountModel. onBindData inflates one cell per tier, and the cell
 * listeners write edits back into those same model objects. The toolbar's right button runs
 * verificationData over the whole list; on success it posts the list as a sticky
 * CampaignTierDiscountUpdate on EventBus and finishes. On failure it shows the error message and
 * code in a dialog. The list is the only state kept across rebuilds of the cells.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Models.TierDiscountModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.isNumber
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeTextView

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.plusAssign

import kotlinx.android.synthetic.main.activity_edit_tier_discount.*
import kotlinx.android.synthetic.main.cell_campaign_tier_discount.view.*

import org.greenrobot.eventbus.EventBus

class EditTierDiscountActivity : BasicActivity() {
    private val disposables by lazy { CompositeDisposable() }
    /**
     * Edits change these model objects in place, and this same list is what the save event
     * carries.
     */
    var editTierDiscountModel: MutableList<TierDiscountModel> = mutableListOf()

    companion object {
        const val EDITTIERDISCOUNTMODEL = "EDITTIERDISCOUNTMODELKEY"
    }

    override fun setLayout(): Int {
        return R.layout.activity_edit_tier_discount
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        (intent.getSerializableExtra(EDITTIERDISCOUNTMODEL) as? MutableList<TierDiscountModel>)?.run {
            editTierDiscountModel.clear()
            editTierDiscountModel.addAll(this)
        }

        onBindData()
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            try {
                verificationData()
                EventBus.getDefault()
                    .postSticky(EventConstantForStore.CampaignTierDiscountUpdate(editTierDiscountModel))
                finish()
            } catch (throwable: BTThrowable) {
                showMessageDialog(throwable.message + " [${throwable.errorCode}]")
            }
        }.addTo()
    }

    private fun onBindData() {
        // onBindData rebuilds every cell from the list, so old cells are removed first.
        if (tierDiscountLayout.childCount > 0) {
            tierDiscountLayout.removeAllViews()
        }

        // Disposes the previous cells' text subscriptions before new ones are added.
        disposables.clear()
        for (tierDisCountModel in editTierDiscountModel) {
            val model = tierDisCountModel
            val view = LayoutInflater.from(this).inflate(
                R.layout.cell_campaign_tier_discount,
                tierDiscountLayout,
                false
            )

            view.tierInfoView.findViewById<ThemeButton>(R.id.changeTierButton).visibility = View.GONE
            view.tierInfoView.findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.GONE
            // The minimum-purchase section starts hidden and is shown below only when
            // isOtherDiscount is set.
            view.minimumPurchaseLayout.visibility = View.GONE

            val tier = tierDisCountModel.tier

            tier.displayIcon?.let {
                ImageUtils.loadSVG(it, view.tierInfoView.findViewById<AppCompatImageView>(R.id.tierIcon), true)
            }
            view.tierInfoView.findViewById<ThemeTextView>(R.id.tierNameView).text = tier.tierName
            view.tierInfoView.findViewById<ThemeTextView>(R.id.tierNameView).textSize = 16f
            // An empty or "0.0" offer counts as unset and shows a blank field; "15" is shown as
            // 15.
            if (tierDisCountModel.discount.discountOffer.isNotEmpty() && tierDisCountModel.discount.discountOffer != "0.0") {
                view.editDiscountOffer.setText(tierDisCountModel.discount.discountOffer)
            } else {
                view.editDiscountOffer.setText("")
            }

            view.excludeCheckBox.isChecked = tierDisCountModel.discount.isExclude

            val isOtherDiscount = tierDisCountModel.discount.isOtherDiscount
            view.minimumPurchaseSwitchView.isChecked = isOtherDiscount

            // Falls back to the HKD name when there is no account or currency, and fills the
            // string's "currency" placeholder with it.
            val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
            view.miniPurchaseCurrency.text = this.getString(
                R.string.TXT_Promotion_Campaign_Edit_DiscountOffer_Purchase
            ).inject(hashMapOf("currency" to currency))

            if (isOtherDiscount) {
                view.minimumPurchaseLayout.visibility = View.VISIBLE
                if (tierDisCountModel.discount.otherDiscountAmount.isNotEmpty() && tierDisCountModel.discount.otherDiscountAmount != "0.0") {
                    view.editMinimumPurchase.setText(model.discount.otherDiscountAmount)
                } else {
                    view.editMinimumPurchase.setText("")
                }
            }

            tierDiscountLayout.addView(view)
            // The listener is attached after isChecked is set above, so binding does not fire it.
            view.minimumPurchaseSwitchView.setOnCheckedChangeListener { _, isChecked ->
                view.minimumPurchaseLayout.setHidden(!isChecked)
                // The index is looked up each time instead of being captured, and indexOf uses
                // equals, so the first equal entry is the one changed.
                val index = editTierDiscountModel.indexOf(model)
                if (index > -1 && index <= editTierDiscountModel.size - 1) {
                    editTierDiscountModel[index].discount.isOtherDiscount = isChecked
                }
            }

            // The subscriptions are kept here so the next rebuild's clear() disposes them.
            disposables += view.editMinimumPurchase.bindTextChangeEvents
            disposables += view.editDiscountOffer.bindTextChangeEvents

            // Observed with the activity as lifecycle owner; the text is trimmed before storing,
            // so " 200 " becomes "200".
            view.editMinimumPurchase.searchKeyLiveData.observe(this) { data ->
                val index = editTierDiscountModel.indexOf(model)
                if (index != -1 && index <= editTierDiscountModel.size - 1) {
                    editTierDiscountModel[index].discount.otherDiscountAmount = data.trim()
                }
            }

            view.editDiscountOffer.searchKeyLiveData.observe(this) { data ->
                val index = editTierDiscountModel.indexOf(model)
                if (index != -1 && index <= editTierDiscountModel.size - 1) {
                    editTierDiscountModel[index].discount.discountOffer = data.trim()
                }
            }

            // The exclude option is shared by every tier, so it is applied to all of them
            view.excludeCheckBox.setOnCheckedChangeListener { _, isChecked ->
                for (model in editTierDiscountModel) {
                    // Exclude is written to every model, not just this tier.
                    model.discount.isExclude = isChecked
                }
                // Redraws all cells so each checkbox shows the new value. Listeners are attached
                // after isChecked is assigned, so the redraw does not loop.
                onBindData()
            }
        }
    }

    /**
     * Checks each tier in list order and throws BTThrowable with code 699 on the first failure;
     * the save click catches it. Offer checks: empty or "0.0" first, then not a number or 100 and
     * up, then 0 or below. So "100" fails the second check and "50" passes.
     */
    private fun verificationData() {
        // Hides the keyboard before any error dialog can appear.
        hideKB()
        for (model in editTierDiscountModel) {
            if (model.discount.discountOffer.isEmpty() || model.discount.discountOffer == "0.0") {
                throw BTThrowable("錯誤", 699)
            } else if (!model.discount.discountOffer.isNumber() || model.discount.discountOffer.toInt() >= 100) {
                throw BTThrowable(getString(R.string.TXT_PROMOTION_Error_Invalid_Discount_Percent), 699)
            } else if (model.discount.discountOffer.toInt() <= 0) {
                throw BTThrowable(getString(R.string.TXT_PROMOTION_Error_Require_Discount_Percent), 699)
            } else if (model.discount.isOtherDiscount) {
                if (!model.discount.otherDiscountAmount.isNumber()) {
                    throw BTThrowable(getString(R.string.TXT_PROMOTION_Error_Require_Minimal_Order), 699)
                } else if (model.discount.otherDiscountAmount.isEmpty()) {
                    throw BTThrowable(
                        getString(R.string.TXT_SSM_Campaign_Tier_Minimum_Purchase_Title).inject(
                            hashMapOf("tierName" to model.tier.tierName)
                        ),
                        699
                    )
                } else if (model.discount.otherDiscountAmount.toDouble() <= 0) {
                    throw BTThrowable(getString(R.string.TXT_PROMOTION_Error_Require_Minimal_Order), 699)
                }
            }
        }
    }
}
