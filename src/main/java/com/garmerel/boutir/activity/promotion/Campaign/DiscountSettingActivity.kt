/*
 * Edits a campaign discount offer, which arrives as a Serializable intent extra or starts as a new
 * CampaignDiscountModel. initCommon fills the views from that model before initEvent subscribes to
 * them, so the subscriptions begin from the bound values. Each later edit writes straight into the
 * same model object. On save, onSortDate validates and normalizes the model, which is then posted
 * as a sticky EventBus event before the screen closes; a validation failure shows a dialog and
 * keeps the screen open.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jakewharton.rxbinding4.widget.checkedChanges
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Models.CampaignDiscountModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.delInject
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.isNumber
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.custom.InfoSwitchView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.TimeUnit

class DiscountSettingActivity : BasicActivity() {

    // Tracks the exclude radio state, since a radio button cannot uncheck itself on click
    private lateinit var globalValue: GlobalValue
    var discountOfferData: CampaignDiscountModel? = null
    companion object {
        /**
         * Intent extra key under which callers pass the CampaignDiscountModel to edit.
         */
        const val DISCOUNTPARAMSKEY: String = "DISCOUNTPARAMSKEY"
    }

    override fun setLayout() = R.layout.activity_discount_setting
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }
    private fun initCommon() {
        globalValue = GlobalValue(false)
        (intent.getSerializableExtra(DISCOUNTPARAMSKEY) as? CampaignDiscountModel)?.let {
            discountOfferData = it
        }
        // Covers a missing extra or one of another type, so the model is non-null from here on and
        // onBindData always runs.
        if (discountOfferData == null) {
            discountOfferData = CampaignDiscountModel()
        }
        // Uses the HKD currency name when there is no account or it has no currency.
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        val str = getString(R.string.TXT_Promotion_Campaign_Edit_DiscountOffer_Purchase)

        findViewById<AppCompatTextView>(R.id.miniPurchaseViewTitle).text =
            str.inject(hashMapOf("currency" to currency))

        discountOfferData?.let { onBindData() }
    }

    private fun initEvent() {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()
        findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnShakeProofClickListener {
            try {
                // Runs first so that the event carries the normalized values, with empty fields
                // replaced by "0.0". Any exception it throws skips both the post and finish.
                onSortDate()

                discountOfferData?.let {
                    // A sticky post is also delivered to subscribers that register after this
                    // activity finishes.
                    EventBus.getDefault().postSticky(
                        EventConstantForStore.CampaignDiscountOfferUpdate(it)
                    )
                }
                finish()
            } catch (e: Exception) {
                e.message?.let { showMessageDialog(it) }
            }
        }.addTo()
        findViewById<AppCompatRadioButton>(R.id.excludeSwitchView)
            .setOnShakeProofClickListener {
                // The click has already checked the radio button, so the stored previous state
                // decides the result. If it was checked, this click unchecks it, which makes the
                // button a toggle.
                if (globalValue.check) {
                    findViewById<AppCompatRadioButton>(R.id.excludeSwitchView).isChecked =
                        false
                    discountOfferData?.isExclude = false
                }else{
                    findViewById<AppCompatRadioButton>(R.id.excludeSwitchView).isChecked =
                        true
                    discountOfferData?.isExclude = true
                }
                globalValue.check = !globalValue.check
            }.addTo()

        findViewById<InfoSwitchView>(R.id.otherEnjoyView)
            .getSwitchView()
            .checkedChanges()
            .debounce(3, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .compose(provider.bindToLifecycle())
            .subscribe {
                if (it) {
                    findViewById<ConstraintLayout>(R.id.miniPurchaseContainerView).visibility =
                        View.VISIBLE
                } else {
                    findViewById<ConstraintLayout>(R.id.miniPurchaseContainerView).visibility =
                        View.GONE
                }
                discountOfferData?.isOtherDiscount = it
            }
            .addTo()

        findViewById<AppCompatEditText>(R.id.editDiscountOffer)
            .textChanges()
            .skip(1)
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .subscribe {
                discountOfferData?.discountOffer = it.trim()
            }
            .addTo()
        findViewById<AppCompatEditText>(R.id.miniPurchaseView)
            .textChanges()
            .skip(1)
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .subscribe {
                discountOfferData?.otherDiscountAmount = it.trim()
            }
            .addTo()
    }

    private fun onBindData() {
        var discountOffer = discountOfferData?.discountOffer
        // A stored "0.0" means no discount was entered, so the field is left empty rather than
        // showing 0.0.
        if (discountOffer != null && discountOffer == "0.0")
            discountOffer = ""
        findViewById<AppCompatEditText>(R.id.editDiscountOffer).setText(discountOffer)

        val exclude = discountOfferData?.isExclude ?: false
        findViewById<AppCompatRadioButton>(R.id.excludeSwitchView).isChecked = exclude
        // Seeds the toggle state from the bound value, so the first click on an already excluded
        // offer unchecks it.
        globalValue.check = findViewById<AppCompatRadioButton>(R.id.excludeSwitchView).isChecked

        val otherDiscount = discountOfferData?.isOtherDiscount ?: false
        findViewById<InfoSwitchView>(R.id.otherEnjoyView).getSwitchView().isChecked =
            otherDiscount
        var otherDiscountAmount = discountOfferData?.otherDiscountAmount ?: "0.0"

        // An amount of "25" parses to 25.0 and is shown as "25.0". Zero, negative or unparsable
        // amounts leave the field untouched.
        val otherDiscountAmountDouble = otherDiscountAmount.toDoubleOrNull() ?: 0.0
        if (otherDiscountAmountDouble > 0)
            findViewById<AppCompatEditText>(R.id.miniPurchaseView).setText(
                otherDiscountAmountDouble.toString()
            )
    }

    // Validates the entered values and writes the normalized ones back to the model
    private fun onSortDate() {
        val discountOffer = discountOfferData?.discountOffer ?: ""
        // An empty percent becomes "0.0", so the emptiness check below cannot fire for it.
        val discountOffer_ = discountOffer.ifEmpty {
            "0.0"
        }
        val otherDiscount = discountOfferData?.isOtherDiscount ?: false
        val otherDiscountAmount = discountOfferData?.otherDiscountAmount ?: ""
        val otherDiscountAmount_ = otherDiscountAmount.ifEmpty { "0.0" }

        if (discountOffer_.isEmpty())
            throw Exception("${getString(R.string.TXT_APP_Msg_input_field)} : ${getString(R.string.TXT_PROMOTION_Error_Require_Discount_Percent)}")
        if (discountOffer_.isNumber()){
            // Only whole percents from 1 to 99 pass. For example, "20" passes, while "0" and "100"
            // are rejected.
            if (discountOffer_.toInt() <= 0 || discountOffer_.toInt() >= 100)
                throw Exception(
                    getString(R.string.TXT_PROMOTION_Error_Invalid_Discount_Percent)
                )
        }else{
            throw Exception(
                getString(R.string.TXT_PROMOTION_Error_Invalid_Discount_Percent)
            )
        }
        // This check applies only when the other-discount switch is on. An empty amount becomes
        // "0.0", which parses to 0.0 and fails the greater-than-zero test.
        if (otherDiscount && (otherDiscountAmount_.isEmpty() || !otherDiscountAmount_.isNumber() || otherDiscountAmount_.toDouble() <= 0))
            throw Exception(
               "${getString(R.string.TXT_APP_Msg_input_field)} : ${
                   getString(
                    R.string.TXT_Promotion_Campaign_Edit_DiscountOffer_Purchase
                ).delInject(hashMapOf("currency" to "")) }"
            )

        // Writes the normalized strings back so that the posted model holds "0.0" rather than
        // empty values.
        discountOfferData?.discountOffer = discountOffer_
        discountOfferData?.otherDiscountAmount = otherDiscountAmount_
    }

}
