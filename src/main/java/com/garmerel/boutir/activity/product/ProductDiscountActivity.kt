/*
 * Edits the discount setting of one product option, choosing one of four modes: no discount, a
 * single discounted price, a member price, or a price per account tier. The option arrives as a
 * Serializable intent extra, and onBindView reads it. onBindView then shows or hides the member
 * and tier sections according to the shop plan and the account's tiers, builds one input row per
 * tier and derives the starting mode from the option's flags. The checkbox listeners and
 * onChangeCheckBoxStatus keep at most one mode checked and show only that mode's input. The Done
 * item validates the active mode's input, rewrites the option's flags, posts the option as a
 * sticky EventBus event and closes the screen.
 */
package com.garmerel.boutir.activity.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.models.ItemOptionTierPriceModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.manager.isShopPlanUp
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.ProductOption
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.isNumber
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.veriableNumber
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus

class ProductDiscountActivity : BasicActivity() {

    companion object {
        /**
         * Intent extra key under which the caller passes the ProductOption; initCommon reads it
         * back as a Serializable.
         */
        const val ITEM_OPTION = "ITEM_OPTION"
    }

    /**
     * Working copy of the option. It stays a default ProductOption when the extra is absent or has
     * another type, and resultSelectedSetting rewrites its flags before posting it.
     */
    private var itemOption: ProductOption = ProductOption()
    /**
     * Starts as normal, which has no checkbox; setData replaces it from the option's flags and
     * checkbox taps replace it after that.
     */
    private var itemDiscountType: ProductDiscountType = ProductDiscountType.normal

    /**
     * One model per account tier, built in setData. Each row's text subscription updates its
     * entry's price in place, and tier mode saves this same list as memberTierPrices.
     */
    private val tierPriceDataSource = ArrayList<ItemOptionTierPriceModel>()
    /**
     * Inflated tier rows in the same order as tierPriceDataSource. checkTierPrice validates their
     * text, and the tier branch focuses the first one.
     */
    private val tierPriceInputView = arrayListOf<View>()

    /**
     * Shown beside every price field. Defaults to HKD and is replaced only when the account and
     * its currency are both non-null.
     */
    private var currency: String = CurrencyType.HKD.currencyName

    override fun setLayout(): Int = R.layout.activity_product_discount

    /**
     * The order is required: initCommon sets the tier container visibility that setData tests, and
     * the listeners are attached before setData applies the initial mode.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()

        setData()
    }

    private fun initCommon() {
        needBackButton = true
        findViewById<ThemeTextView>(R.id.rightItem).text = getString(R.string.TXT_APP_Done)
        (intent.getSerializableExtra(ITEM_OPTION) as? ProductOption)?.let {
            itemOption = it
        }

        App.me.account?.let { account ->
            account.currency?.let { currency ->
                this.currency = currency
            }
        }

        findViewById<AppCompatTextView>(R.id.applyCurrencyTextView).text = currency
        findViewById<AppCompatTextView>(R.id.memberPriceCurrencyTextView).text = currency

        // The member price section needs isShopPlanUp. The tier container also needs activated
        // tiers and at least one tier model, so with no tiers the tier section stays hidden.
        if (isShopPlanUp()) {
            findViewById<ConstraintLayout>(R.id.memberPriceLayout).visibility = View.VISIBLE
            if (App.me.account?.isActivatedTier == true
                && App.me.account?.tierModels?.isNotEmpty() == true) {
                findViewById<ConstraintLayout>(R.id.tierPriceContainerView).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.tierPriceContainerView).visibility = View.GONE
            }
        } else {
            findViewById<ConstraintLayout>(R.id.memberPriceLayout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.tierPriceContainerView).visibility = View.GONE
        }
    }

    private fun initEvent() {
        findViewById<ThemeTextView>(R.id.rightItem)
                .setOnShakeProofClickListener {
                    resultSelectedSetting()
                }.addTo()

        val checkBoxArray = listOf(
            findViewById<AppCompatCheckBox>(R.id.notApplyCheckBox),
            findViewById<AppCompatCheckBox>(R.id.applyAllCheckBox),
            findViewById<AppCompatCheckBox>(R.id.memberPriceCheckBox),
            findViewById<AppCompatCheckBox>(R.id.tierPriceCheckBox)
        )
        // All four boxes share one listener. Only a change to checked sets a mode, so the unchecks
        // done by onChangeCheckBoxStatus are ignored. The when matches the tapped button against
        // fresh findViewById lookups of the same views.
        checkBoxArray.forEach { checkBox ->
            checkBox.setOnCheckedChangeListener { compoundButton, isSelected ->
                when(compoundButton) {
                    findViewById<AppCompatCheckBox>(R.id.notApplyCheckBox) -> {
                        if (isSelected) {
                            itemDiscountType = ProductDiscountType.notToApply
                            onChangeCheckBoxStatus()
                        }
                    }
                    findViewById<AppCompatCheckBox>(R.id.applyAllCheckBox) -> {
                        if (isSelected) {
                            itemDiscountType = ProductDiscountType.applyToAll
                            onChangeCheckBoxStatus()
                        }
                    }
                    findViewById<AppCompatCheckBox>(R.id.memberPriceCheckBox) -> {
                        if (isSelected) {
                            itemDiscountType = ProductDiscountType.memberPrice
                            onChangeCheckBoxStatus()
                        }
                    }
                    findViewById<AppCompatCheckBox>(R.id.tierPriceCheckBox) -> {
                        if (isSelected) {
                            itemDiscountType = ProductDiscountType.tierPrice
                            onChangeCheckBoxStatus()
                        }
                    }
                }
            }
        }
    }

    private fun setData() {
        // Rows are built only when initCommon made the container visible. Otherwise
        // tierPriceInputView stays empty and checkTierPrice has nothing to reject.
        if (findViewById<ConstraintLayout>(R.id.tierPriceContainerView).visibility == View.VISIBLE) {
            val tierList = App.me.account?.tierModels
            val tierPrices = itemOption.memberTierPrices
            // With null or empty stored prices, each account tier gets a row without a price.
            // Otherwise prices are matched by tierId: tiers with no stored price get a row without
            // a price, and stored prices for tiers not on the account are dropped. Example: tiers
            // A and B with a stored price only for B at 80.0 give row A without a price and row B
            // at 80.0.
            if (tierPrices == null || tierPrices.isEmpty()) {
                //create
                tierList?.forEach {
                    val tm = ItemOptionTierPriceModel(
                        tierId = it.id, tierTitle = it.tierName
                    )
                    tierPriceDataSource.add(tm)
                }
            } else {
                //update
                tierList?.forEach { tierModel ->
                    val itP = tierPrices.firstOrNull { it.tierId == tierModel.id }
                    itP?.let { tierPrice ->
                        val tm = ItemOptionTierPriceModel(
                            tierId = tierModel.id,
                            tierTitle = tierModel.tierName, price = tierPrice.price
                        )
                        tierPriceDataSource.add(tm)
                    } ?: run {
                        val tm = ItemOptionTierPriceModel(
                            tierId = tierModel.id, tierTitle = tierModel.tierName
                        )
                        tierPriceDataSource.add(tm)
                    }
                }
            }
            onCreateTierPriceItemView()
        }
        // Precedence of the initial mode: member price, then tier price, then discount, then no
        // discount. A stored -1.0 is shown as an empty field.
        if (itemOption.isHas_member_price) {
            itemDiscountType = ProductDiscountType.memberPrice
            if (itemOption.member_price == -1.0) {
                findViewById<AppCompatEditText>(R.id.memberPriceEditText).setText("")
            } else {
                findViewById<AppCompatEditText>(R.id.memberPriceEditText).setText(itemOption.member_price.toString())
            }
        } else {
            // hasTierPrice is nullable, so null counts as false. Tier mode can be chosen here even
            // when the tier container is hidden, leaving it with no rows.
            if (itemOption.hasTierPrice == true) {
                itemDiscountType = ProductDiscountType.tierPrice
            } else if (itemOption.isDiscount) {
                itemDiscountType = ProductDiscountType.applyToAll
                if (itemOption.price == -1.0) {
                    findViewById<AppCompatEditText>(R.id.applyPriceEditText).setText("")
                } else {
                    findViewById<AppCompatEditText>(R.id.applyPriceEditText).setText(itemOption.price.toString())
                }
            } else {
                itemDiscountType = ProductDiscountType.notToApply
            }
        }
        // Applies the derived mode to the boxes, the field visibility and the keyboard focus.
        onChangeCheckBoxStatus()
    }

    /**
     * Clears only the row list, not the container's child views. It is called once, from setData.
     */
    private fun onCreateTierPriceItemView() {
        tierPriceInputView.clear()
        tierPriceDataSource.forEach { tierPrice ->
            val v = LayoutInflater.from(this)
                .inflate(
                    R.layout.widget_tier_discount_input,
                    findViewById<ThemeLinearLayout>(R.id.tierDetailContainerView),
                    false
                )
            findViewById<ThemeLinearLayout>(R.id.tierDetailContainerView)
                .addView(v)
            v.findViewById<ThemeTextView>(R.id.tierNameView)
                .text = tierPrice.tierTitle
            v.findViewById<ThemeTextView>(R.id.tierCurrencyView)
                .text = currency
            // 0.0 is shown as an empty field, so a real tier price of zero also appears blank.
            val tPriceStr = if (tierPrice.price == 0.0) {
                ""
            } else {
                tierPrice.price.toString()
            }
            v.findViewById<AppCompatEditText>(R.id.tierPriceView)
                .setText(tPriceStr)
            tierPriceInputView.add(v)
            val priceView = v.findViewById<AppCompatEditText>(R.id.tierPriceView)
            // textChanges also emits the current text on subscription. Text that does not parse is
            // stored as 0.0, so the model can differ from what checkTierPrice later reads from the
            // field.
            priceView.textChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.toString() }
                .compose(provider.bindToLifecycle())
                .subscribe { str ->
                    tierPrice.price = str.toDoubleOrNull() ?: 0.0
                }
                .addTo()
        }
    }

    private fun onChangeCheckBoxStatus() {
        val checkBoxArray = listOf(
            findViewById<AppCompatCheckBox>(R.id.notApplyCheckBox),
            findViewById<AppCompatCheckBox>(R.id.applyAllCheckBox),
            findViewById<AppCompatCheckBox>(R.id.memberPriceCheckBox),
            findViewById<AppCompatCheckBox>(R.id.tierPriceCheckBox)
        )
        // Resets every box and disables both price fields before the active branch enables its
        // own. The listeners ignore these unchecks.
        checkBoxArray.forEach { checkBox ->
            checkBox.isChecked = false
        }

        listOf(
            findViewById<AppCompatEditText>(R.id.applyPriceEditText),
            findViewById<AppCompatEditText>(R.id.memberPriceEditText)
        ).forEach { editText ->
            editText.isEnabled = false
        }

        // Each branch shows only its own input. applyToAll and memberPrice also enable their field
        // and raise the keyboard, and tierPrice focuses the first row if there is one. normal
        // falls to else, which leaves every box unchecked, both fields disabled and the visibility
        // unchanged.
        when (itemDiscountType) {
            ProductDiscountType.applyToAll -> {
                findViewById<AppCompatCheckBox>(R.id.applyAllCheckBox).isChecked = true
                findViewById<AppCompatEditText>(R.id.applyPriceEditText).isEnabled = true
                findViewById<AppCompatTextView>(R.id.applyCurrencyTextView).visibility = View.VISIBLE
                findViewById<AppCompatEditText>(R.id.applyPriceEditText).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.memberPriceCurrencyTextView).visibility = View.GONE
                findViewById<AppCompatEditText>(R.id.memberPriceEditText).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.memberPriceTipTextView).visibility = View.GONE
                findViewById<ThemeLinearLayout>(R.id.tierDetailContainerView).visibility = View.GONE
                App.me.showKeyboardFor(findViewById<AppCompatEditText>(R.id.applyPriceEditText))
            }
            ProductDiscountType.notToApply -> {
                findViewById<AppCompatCheckBox>(R.id.notApplyCheckBox).isChecked = true
                findViewById<AppCompatTextView>(R.id.applyCurrencyTextView).visibility = View.GONE
                findViewById<AppCompatEditText>(R.id.applyPriceEditText).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.memberPriceCurrencyTextView).visibility = View.GONE
                findViewById<AppCompatEditText>(R.id.memberPriceEditText).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.memberPriceTipTextView).visibility = View.GONE
                findViewById<ThemeLinearLayout>(R.id.tierDetailContainerView).visibility = View.GONE
            }
            ProductDiscountType.memberPrice -> {
                findViewById<AppCompatCheckBox>(R.id.memberPriceCheckBox).isChecked = true
                findViewById<AppCompatEditText>(R.id.memberPriceEditText).isEnabled = true
                findViewById<AppCompatTextView>(R.id.applyCurrencyTextView).visibility = View.GONE
                findViewById<AppCompatEditText>(R.id.applyPriceEditText).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.memberPriceCurrencyTextView).visibility = View.VISIBLE
                findViewById<AppCompatEditText>(R.id.memberPriceEditText).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.memberPriceTipTextView).visibility = View.VISIBLE
                findViewById<ThemeLinearLayout>(R.id.tierDetailContainerView).visibility = View.GONE
                App.me.showKeyboardFor(findViewById<AppCompatEditText>(R.id.memberPriceEditText))
            }
            ProductDiscountType.tierPrice -> {
                findViewById<AppCompatCheckBox>(R.id.tierPriceCheckBox).isChecked = true
                findViewById<AppCompatTextView>(R.id.applyCurrencyTextView).visibility = View.GONE
                findViewById<AppCompatEditText>(R.id.applyPriceEditText).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.memberPriceCurrencyTextView).visibility = View.GONE
                findViewById<AppCompatEditText>(R.id.memberPriceEditText).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.memberPriceTipTextView).visibility = View.GONE
                findViewById<ThemeLinearLayout>(R.id.tierDetailContainerView).visibility = View.VISIBLE
                if (tierPriceInputView.isNotEmpty()) {
                    App.me.showKeyboardFor(
                        tierPriceInputView.first().findViewById<AppCompatEditText>(R.id.tierPriceView)
                    )
                }
            }
            else -> { }
        }
    }

    /**
     * Walks the rows in order and throws BTThrowable with code 699 at the first bad row, naming
     * that tier. A row passes only when its text is non-empty, passes isNumber and is not above
     * original_price; equal is allowed. Example: with original_price 100, a tier price of 100
     * passes and 100.5 throws.
     */
    private fun checkTierPrice() {
        tierPriceInputView.forEach { v ->
            val priceText = v.findViewById<AppCompatEditText>(R.id.tierPriceView).text?.toString()?.trim() ?: ""
            if (priceText.isNotEmpty() && priceText.isNumber()) {
                if ((priceText.toDoubleOrNull() ?: 0.0) > itemOption.original_price) {
                    //验证失败Tier price ('title')
                    val errorStr = getString(R.string.TXT_Product_Item_Option_Check_Tier_Price) + " (" +
                            v.findViewById<ThemeTextView>(R.id.tierNameView).text + ")"
                    throw BTThrowable(errorStr, 699)
                }
            } else {
                // Empty text and non-numeric text get different messages, both with the tier name
                // appended.
                if (priceText.isEmpty()) {
                    //验证失败Enter a Tier price ('title')
                    val errorStr = getString(R.string.TXT_APP_Msg_input_field) +
                            " : (" + v.findViewById<ThemeTextView>(R.id.tierNameView).text + ")"
                    throw BTThrowable(errorStr, 699)
                } else {
                    //验证失败Invalid Tier price ('title')
                    val errorStr = getString(R.string.TXT_Change_ShippingFee_Error_Title) +
                            " (" + v.findViewById<ThemeTextView>(R.id.tierNameView).text + ")"
                    throw BTThrowable(errorStr, 699)
                }
            }
        }
    }

    /**
     * All flags are cleared first so that a successful save sets only the chosen mode's flag. A
     * failing branch shows a dialog and returns, keeping the screen open, but the flags on
     * itemOption stay cleared until the next Done.
     */
    private fun resultSelectedSetting() {
        hideKB()
        itemOption.isHas_member_price = false
        itemOption.isDiscount = false
        itemOption.hasTierPrice = false
        // A null list stays null here. Only tier mode assigns a non-empty list.
        if (itemOption.memberTierPrices != null) {
            itemOption.memberTierPrices = emptyList()
        }
        when (itemDiscountType) {
            ProductDiscountType.normal -> { }
            ProductDiscountType.applyToAll -> {
                val newPrice = findViewById<AppCompatEditText>(R.id.applyPriceEditText).text.toString().trim()
                // The discounted price is checked only by veriableNumber. Unlike the member price,
                // it is not compared with original_price.
                if (newPrice.isNotEmpty() && newPrice.veriableNumber()) {
                    itemOption.isDiscount = true
                    itemOption.price = newPrice.toDouble()
                } else {
                    showMessageDialog(getString(R.string.TXT_APP_Msg_input_field) + " " + getString(R.string.TXT_item_option_discounted_price))
                    return
                }
            }
            ProductDiscountType.notToApply -> {
                // Restores the selling price to original_price.
                itemOption.price = itemOption.original_price
                itemOption.isDiscount = false
            }
            ProductDiscountType.memberPrice -> {
                val newPrice = findViewById<AppCompatEditText>(R.id.memberPriceEditText).text.toString().trim()
                if (newPrice.isNotEmpty() && newPrice.veriableNumber()) {
                    val price = newPrice.toDouble()
                    // The member price must be strictly below original_price. Example: with
                    // original_price 50, 50 is rejected and 49.9 is saved.
                    if (price >= itemOption.original_price) {
                        showMessageDialog(getString(R.string.TXT_Product_Item_Option_Check_Member_Price))
                        return
                    } else {
                        itemOption.isHas_member_price =  true
                        itemOption.member_price = newPrice.toDouble()
                    }
                } else {
                    showMessageDialog(getString(R.string.TXT_APP_Msg_input_field) + " " + getString(R.string.TXT_item_option_discounted_price))
                    return
                }
            }
            ProductDiscountType.tierPrice -> {
                //check tier price
                try {
                    checkTierPrice()
                    itemOption.hasTierPrice = true
                    // Assigns the live list, so the posted option shares its entries with this
                    // screen's row subscriptions.
                    itemOption.memberTierPrices = tierPriceDataSource
                } catch (throwable: BTThrowable) {
                    showMessageDialog(throwable.message)
                    return
                }

            }
        }

        // Posted sticky, so a subscriber that registers after this call still receives the updated
        // option. finish runs only after the post.
        EventBus.getDefault().postSticky(
            EventConstant.OnUpdateItemOptionDiscount(itemOption)
        )
        finish()
    }

}
