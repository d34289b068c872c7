/*
 * Lets the user edit a campaign delivery discount, with an optional minimum purchase amount and an
 * optional maximum delivery fee. The model comes from the intent extra, or is a new default. It is
 * shown as two inflated cells, each with a switch and an amount input. Text and switch changes
 * write straight back into the model. The toolbar's right button checks the enabled values, posts
 * the model as a sticky EventBus event and closes the screen. onBindView reads the extra and
 * builds the cells before initEvent wires the toolbar.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.jakewharton.rxbinding4.widget.checkedChanges
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Models.CampaignDeliveryDiscountModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForPromotion
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.REGEX_START_NONZERO
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus

class EditDeliveryDiscountActivity : BasicActivity() {

    companion object {
        /**
         * Intent extra key under which the caller passes a serializable
         * CampaignDeliveryDiscountModel to edit.
         */
        const val EDITDELIVERYDISCOUNTMODEL = "EDITDELIVERYDISCOUNTMODEL"
    }

    /**
     * Single model shared by every listener below. It starts as a default instance and is replaced
     * only if the intent carries a model of the right type.
     */
    private var deliveryDiscountModel: CampaignDeliveryDiscountModel =
        CampaignDeliveryDiscountModel()

    override fun setLayout(): Int {
        return R.layout.activity_edit_delivery_discount
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        // A missing extra, or one of another type, leaves the default model in place. onBindData
        // must run after this so the cells show the values that were passed in.
        intent.getSerializableExtra(EDITDELIVERYDISCOUNTMODEL)
            ?.let { it as? CampaignDeliveryDiscountModel }
            ?.let {
                deliveryDiscountModel = it
            }
        onBindData()
    }

    private fun initEvent() {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()

        // A failed check surfaces as a BTThrowable from onVerifyData and is shown as a dialog, so
        // the screen stays open. If showing that dialog throws a BTThrowable too, a second dialog
        // adds the error code in brackets.
        findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnShakeProofClickListener {
            try {
                onVerifyData()
            } catch (throwable: BTThrowable) {
                try {
                    showMessageDialog(throwable.message)
                } catch (tr: BTThrowable) {
                    showMessageDialog("${tr.message} [${tr.errorCode}]")
                }
            }

        }.addTo()
    }


    /**
     * Rejects an enabled limit whose amount is zero or negative with error code 669. A disabled
     * limit is never checked, because turning its switch off already resets its amount to 0.0.
     */
    private fun onVerifyData() {
        // Hides the keyboard before checking, so any resulting dialog is not covered.
        hideKB()

        if (deliveryDiscountModel.hasMinimumAmount && deliveryDiscountModel.minimumAmount <= 0
        ) {
            val errorMessage =
                getString(R.string.TXT_Promotion_Campaign_Delivery_Discount_Minmum_Aoumnt_Check_Hint)
            throw BTThrowable(
                errorMessage,
                669
            )
        }
        if (deliveryDiscountModel.hasMaximumDeliveryFee && deliveryDiscountModel.maximumDeliveryFee <= 0
        ) {
            val errorMessage =
                getString(R.string.TXT_Promotion_Campaign_Delivery_Discount_Maxmum_Aoumnt_Check_Hint)
            throw BTThrowable(
                errorMessage,
                669
            )
        }

        // The event is posted only after both checks pass, and finish follows so the caller gets
        // the model once the screen closes.
        notifyDeliveryDiscountUpdated()
        finish()
    }

    private fun onBindData() {
        // Falls back to the HKD currency name when there is no account or it has no currency. The
        // result fills the "currency" key in both input labels.
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        // Inflated with attachToRoot false so the view takes the layout params of
        // deliveryDiscountLayout without being attached yet. It is added explicitly after its
        // labels are set.
        val miniAmountView = LayoutInflater.from(this).inflate(
            R.layout.cell_campaign_delivery_discount,
            findViewById<LinearLayout>(R.id.deliveryDiscountLayout),
            false
        )
        miniAmountView.findViewById<AppCompatTextView>(R.id.titleView).let {
            it.text =
                getString(R.string.TXT_Promotion_Campaign_Edit_Delivery_Discount_Minmum_Amount_Title)
        }
        miniAmountView.findViewById<AppCompatTextView>(R.id.amountInputTitle).let {
            val amountInputTitle =
                getString(R.string.TXT_Promotion_Campaign_Edit_DiscountOffer_Purchase)
            it.text =
                amountInputTitle.inject(
                    hashMapOf(
                        "currency" to currency
                    )
                )
        }

        findViewById<LinearLayout>(R.id.deliveryDiscountLayout).addView(miniAmountView)

        // Same cell layout as the minimum row, with maximum-fee titles. Both cells share the view
        // ids, so every lookup below goes through its own cell view.
        val maxAmountView = LayoutInflater.from(this).inflate(
            R.layout.cell_campaign_delivery_discount,
            findViewById<LinearLayout>(R.id.deliveryDiscountLayout),
            false
        )
        maxAmountView.findViewById<AppCompatTextView>(R.id.titleView).let {
            it.text =
                getString(R.string.TXT_Promotion_Campaign_Delivery_Discount_Maxmum_Amount_Title)
        }
        maxAmountView.findViewById<AppCompatTextView>(R.id.amountInputTitle).let {
            val amountInputTitle =
                getString(R.string.TXT_Promotion_Campaign_Delivery_Discount_Maxmum_Amount_Input)
            it.text =
                amountInputTitle.inject(
                    hashMapOf(
                        "currency" to currency
                    )
                )
        }
        findViewById<LinearLayout>(R.id.deliveryDiscountLayout).addView(maxAmountView)

        // Switch and text are set from the model before any listener subscribes, so this initial
        // state is not written back into the model.
        if (deliveryDiscountModel.hasMinimumAmount) {
            showMinimum(miniAmountView)
            miniAmountView.findViewById<AppCompatEditText>(R.id.amountInput).setText(
                "${deliveryDiscountModel.minimumAmount}"
            )
        } else {
            noMinimum(miniAmountView)
        }
        if (deliveryDiscountModel.hasMaximumDeliveryFee) {
            showMaximum(maxAmountView)
            maxAmountView.findViewById<AppCompatEditText>(R.id.amountInput).setText(
                "${deliveryDiscountModel.maximumDeliveryFee}"
            )
        } else {
            noMaximum(maxAmountView)
        }


        // skip(1) drops the first emission that textChanges gives on subscribe, which is the text
        // just set from the model. Only user edits update minimumAmount.
        miniAmountView.findViewById<AppCompatEditText>(R.id.amountInput).let {
            val disposable = it.textChanges()
                .skip(1).subscribe {
                    // Input that fails REGEX_START_NONZERO is cleared. Text that does not parse as
                    // a number is stored as 0.0, so "" gives 0.0.
                    if (!REGEX_START_NONZERO.matches(it)) {
                        miniAmountView.findViewById<AppCompatEditText>(R.id.amountInput).text?.clear()
                    }
                    deliveryDiscountModel.minimumAmount = "$it".toDoubleOrNull() ?: 0.0
                }
            disposable.addTo()
        }

        maxAmountView.findViewById<AppCompatEditText>(R.id.amountInput).let {
            val disposable = it.textChanges()
                .skip(1).subscribe {
                    if (!REGEX_START_NONZERO.matches(it)) {
                        maxAmountView.findViewById<AppCompatEditText>(R.id.amountInput).text?.clear()
                    }
                    deliveryDiscountModel.maximumDeliveryFee = "$it".toDoubleOrNull() ?: 0.0
                }
            disposable.addTo()
        }

        // checkedChanges emits the current state on subscribe. Because the switch was set above,
        // this first call only repeats the model's state. With the switch off it also resets the
        // amount to 0.0 and clears the input.
        miniAmountView.findViewById<SwitchCompat>(R.id.switchView).let {
            val disposable = it.checkedChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(provider.bindToLifecycle())
                .subscribe {
                    if (it) {
                        deliveryDiscountModel.hasMinimumAmount = true
                        showMinimum(miniAmountView)
                    } else {
                        deliveryDiscountModel.hasMinimumAmount = false
                        deliveryDiscountModel.minimumAmount = 0.0
                        // Clearing the input also fires the text listener, which stores 0.0 again
                        // from the empty string.
                        miniAmountView.findViewById<AppCompatEditText>(R.id.amountInput).setText("")
                        noMinimum(miniAmountView)
                    }
                }
            disposable.addTo()
        }

        // Mirrors the minimum switch for maximumDeliveryFee. Turning it off zeroes the fee and
        // clears its input, so onVerifyData skips it.
        maxAmountView.findViewById<SwitchCompat>(R.id.switchView).let {
            val disposable = it.checkedChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(provider.bindToLifecycle())
                .subscribe {
                    if (it) {
                        deliveryDiscountModel.hasMaximumDeliveryFee = true

                        showMaximum(maxAmountView)
                    } else {
                        deliveryDiscountModel.hasMaximumDeliveryFee = false
                        deliveryDiscountModel.maximumDeliveryFee = 0.0

                        maxAmountView.findViewById<AppCompatEditText>(R.id.amountInput).setText("")
                        noMaximum(maxAmountView)
                    }
                }
            disposable.addTo()
        }
    }

    /**
     * The four show/no helpers only set the switch and the input's visibility and never touch the
     * model. Called from a switch listener, they set the switch to the state it already has.
     */
    private fun noMaximum(maxAmountView: View) {
        maxAmountView.findViewById<SwitchCompat>(R.id.switchView).isChecked = false
        maxAmountView.findViewById<ConstraintLayout>(R.id.amountInputView).visibility = View.GONE
    }

    private fun showMaximum(maxAmountView: View) {
        maxAmountView.findViewById<SwitchCompat>(R.id.switchView).isChecked = true
        maxAmountView.findViewById<ConstraintLayout>(R.id.amountInputView).visibility = View.VISIBLE
    }

    private fun noMinimum(miniAmountView: View) {
        miniAmountView.findViewById<SwitchCompat>(R.id.switchView).isChecked = false
        miniAmountView.findViewById<ConstraintLayout>(R.id.amountInputView).visibility = View.GONE
    }

    private fun showMinimum(miniAmountView: View) {
        miniAmountView.findViewById<SwitchCompat>(R.id.switchView).isChecked = true
        miniAmountView.findViewById<ConstraintLayout>(R.id.amountInputView).visibility =
            View.VISIBLE
    }

    /**
     * The sticky post keeps this event so a subscriber that registers later still receives the
     * edited model.
     */
    private fun notifyDeliveryDiscountUpdated() {
        EventBus.getDefault().postSticky(
            EventConstantForPromotion.CampaignDeliveryDiscountUpdate(
                deliveryDiscountModel
            )
        )
    }
}
