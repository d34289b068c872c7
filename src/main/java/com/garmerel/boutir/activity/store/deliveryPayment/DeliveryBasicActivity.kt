/*
 * Gives delivery and payment setting screens a shared base: shipping option rows, handling of
 * account update results, and info dialogs for couriers. Subclasses call createShippingItemUI once
 * for each option group to add a priced row, and an optional divider, to a container. They pass
 * their account change results to onHandleChangeResult, which closes the screen once an update
 * succeeds. openEasyParcelDialog routes the dialog's chosen action either to the settings screen,
 * through toSetEasyParcelActivity, or to a fresh HomeActivity task. The remaining methods each
 * build and show a one-button CommonTipAlertView.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.dialog.EasyParcelTipDialog
import com.garmerel.boutir.activity.store.deliveryPayment.dialog.SettingEasyParcelActionType
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.BaseShippingOptionModel
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.SettingShippingType
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.ScreenSizeUtil
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.isNumber
import com.garmerel.boutir.widget.RichTextView.RichTextView
import com.garmerel.boutir.widget.custom.InfoOptionTextView
import com.garmerel.boutir.widget.dialog.CommonTipAlertView
import com.garmerel.boutir.widget.dialog.CustomerActionButton

import org.jetbrains.anko.startActivity

abstract class DeliveryBasicActivity : BasicActivity() {

    /**
     * Read once when the activity instance is created, falling back to the HKD name when there is
     * no account or it has no currency. Later account changes don't update it unless a subclass
     * reassigns it.
     */
    var currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName

    /**
     * Uses only the first model in the list, so an empty list throws IndexOutOfBoundsException.
     * The text view is added to the container before the divider and is returned so the caller can
     * attach listeners or change it further.
     */
    fun createShippingItemUI(itemModels: List<BaseShippingOptionModel>,
                             containerView: ViewGroup,
                             isAddBottomLine: Boolean = true): InfoOptionTextView {
        val itemModel = itemModels[0]
        val infoTextView = InfoOptionTextView(this@DeliveryBasicActivity)

        // This writes back to the caller's model, so a price of "" or "abc" becomes "0.00" on the
        // shared object as well as in the row. The row then shows "+ <currency> " followed by
        // getFormattedPrice("0.00").
        if (itemModel.optionPrice.isEmpty() || itemModel.optionPrice.isNumber() == false) {
            itemModel.optionPrice = "0.00"
        }
        // A blank courier name shows as " - " so the title slot is never empty.
        if (itemModel.courierName.isEmpty()) {
            infoTextView.setTitle(" - ")
        }
        else {
            infoTextView.setTitle(itemModel.courierName)
        }
        infoTextView.setContent("+ $currency ${getFormattedPrice(itemModel.optionPrice)}")
        infoTextView.setTitleColor(R.color.COLOR_Text_Blue)
        infoTextView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply {

            topMargin = ScreenSizeUtil.shared.dpToPx(5)
            bottomMargin = ScreenSizeUtil.shared.dpToPx(5)
        }
        containerView.addView(infoTextView)
        infoTextView.setContentColor(ColorUtils.shared.getThemeHeaderText())

        // The divider is inset 15dp on both sides and is 1dp high. Pass false for the last row to
        // avoid a trailing line.
        if (isAddBottomLine) {
            val line = View(this@DeliveryBasicActivity)
            line.setBackgroundResource(R.color.COLOR_Line_Gray)
            line.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenSizeUtil.shared.dpToPx(1)).apply {
                marginStart = ScreenSizeUtil.shared.dpToPx(15)
                marginEnd = ScreenSizeUtil.shared.dpToPx(15)
            }
            containerView.addView(line)
        }
        return infoTextView
    }

    /**
     * Loading hides the keyboard and shows the spinner. Success stores the returned Account and
     * finishes the activity, so any later UI work on this screen is pointless. Any other result
     * state only hides the spinner.
     */
    fun onHandleChangeResult(result: ApiResult<Account>) {
        when (result) {
            is ApiResult.Loading -> {
                hideKB()
                showLoading()
            }
            is ApiResult.Error -> {
                hideLoading()
                // An error whose throwable has no message hides the spinner silently, with no
                // dialog.
                result.throwable.message?.let {
                    showMessageDialog(it)
                }
            }
            is ApiResult.Success -> {
                hideLoading()
                onUpdateAccountInfo(result.result)
                finish()
            }
            else -> {
                hideLoading()
            }
        }
    }

    /**
     * The link depends on the app language: ZhHant gets one terms URL and every other language
     * gets the other. Only the first match of the terms text in the description becomes a link,
     * coloured with the theme primary colour.
     */
    fun openSFDeliveryInfoDialog() {
        val dialogView = CommonTipAlertView(this)
        val descText = getString(R.string.TXT_Store_Delivery_SF_Delivery_Dialog_Desc)
        val highlightedText = getString(R.string.TXT_Terms_And_Conditions)
        val link = if (LanguageUtil.appLanguageType == AppLanguageType.ZhHant) {
            "http://blog.storefront.example/post/145142918031/%E9%A0%86%E4%BE%BF%E6%99%BA%E8%83%BD%E6%AB%83%E5%BF%AB%E4%BB%B6%E9%81%8B%E5%96%AE%E5%A5%91%E7%B4%84%E6%A2%9D%E6%AC%BE"
        }
        else { "http://blog.storefront.example/post/145143170426/ef-locker-terms-and-conditions-regarding-waybill" }
        // activateLink is given descView, so the link is set up on the same view whose text is
        // assigned on the next line.
        val sBuilder = RichTextView(this, descText).matchFirst(highlightedText).url(link).textColor(ColorUtils.shared.getThemePrimaryColorIds()).activateLink(dialogView.descView)
        dialogView.descView.text = sBuilder
        dialogView.titleView.text = getString(R.string.TXT_Store_Delivery_SF_Delivery)
        val alertButton = CustomerActionButton(this)
        alertButton.setOnClickListener { dialogView.dismiss() }
        alertButton.titleView.text = getString(R.string.TXT_APP_Done)
        alertButton.actionType = CustomerActionButton.CustomerActionType.normal
        dialogView.addActionButton(arrayOf(alertButton))

        dialogView.show()
    }

    /**
     * Uses the same language-dependent terms link as openSFDeliveryInfoDialog, but a cold chain
     * description and title.
     */
    fun openSFColdChainInfoDialog() {
        val dialogView = CommonTipAlertView(this)
        val descText = getString(R.string.TXT_Store_Delivery_SF_Cold_Chain_Dialog_Desc)
        val highlightedText = getString(R.string.TXT_Terms_And_Conditions)
        val link = if (LanguageUtil.appLanguageType == AppLanguageType.ZhHant) {
            "http://blog.storefront.example/post/145142918031/%E9%A0%86%E4%BE%BF%E6%99%BA%E8%83%BD%E6%AB%83%E5%BF%AB%E4%BB%B6%E9%81%8B%E5%96%AE%E5%A5%91%E7%B4%84%E6%A2%9D%E6%AC%BE"
        }
        else { "http://blog.storefront.example/post/145143170426/ef-locker-terms-and-conditions-regarding-waybill" }
        val sBuilder = RichTextView(this, descText).matchFirst(highlightedText).url(link).textColor(ColorUtils.shared.getThemePrimaryColorIds()).activateLink(dialogView.descView)
        dialogView.descView.text = sBuilder
        dialogView.titleView.text = getString(R.string.TXT_Store_Delivery_SF_Cold_Chain_Dialog_Title)
        val alertButton = CustomerActionButton(this)
        alertButton.setOnClickListener { dialogView.dismiss() }
        alertButton.titleView.text = getString(R.string.TXT_APP_Done)
        alertButton.actionType = CustomerActionButton.CustomerActionType.normal
        dialogView.addActionButton(arrayOf(alertButton))

        dialogView.show()
    }

    /**
     * Unlike the other terms dialogs, this one also sets a logo icon and uses its own pair of
     * language-specific links.
     */
    fun openZTODeliveryInfoDialog() {
        val dialogView = CommonTipAlertView(this)
        val descText = getString(R.string.TXT_Store_Delivery_ZTO_Pickup_Dialog_Desc)
        val highlightedText = getString(R.string.TXT_Terms_And_Conditions)
        val link = if (LanguageUtil.appLanguageType == AppLanguageType.ZhHant) {
            "https://www.storefront.example/lockerlifeterms_zh_Hant"
        }
        else { "https://www.storefront.example/lockerlifeterms_en" }
        val sBuilder = RichTextView(this, descText).matchFirst(highlightedText).url(link).textColor(ColorUtils.shared.getThemePrimaryColorIds()).activateLink(dialogView.descView)
        dialogView.iconImageView.setImageResource(R.drawable.icon_zto_logo)
        dialogView.descView.text = sBuilder
        dialogView.titleView.text = getString(R.string.TXT_Store_Delivery_ZTO_Delivery)
        val alertButton = CustomerActionButton(this)
        alertButton.setOnClickListener { dialogView.dismiss() }
        alertButton.titleView.text = getString(R.string.TXT_APP_Done)
        alertButton.actionType = CustomerActionButton.CustomerActionType.normal
        dialogView.addActionButton(arrayOf(alertButton))

        dialogView.show()
    }

    /**
     * Register opens an external browser and leaves this screen in place. SettingAccountInfo
     * always opens the settings screen with the shipping type preselected. Action types not listed
     * are ignored.
     */
    fun openEasyParcelDialog(shippingType: SettingShippingType) {
        val dialog = EasyParcelTipDialog.create(this) {
            when (it) {
                SettingEasyParcelActionType.SettingAccountInfo -> toSetEasyParcelActivity(true, shippingType)
                SettingEasyParcelActionType.Register -> {
                    OpenUrlUtils.shared.openBrowser("https://bit.ly/EPregister")
                }
                SettingEasyParcelActionType.EditProductWeight -> {
                    val intent = Intent(this, HomeActivity::class.java)
                    // NEW_TASK combined with CLEAR_TASK removes every activity in the task,
                    // including this one, and starts HomeActivity from scratch. The
                    // SettingItemWeight extra tells HomeActivity to go straight to product weight
                    // editing.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.putExtra("SettingItemWeight", true)
                    startActivity(intent)
                }
                else -> {
                }
            }
        }
        // The key listener is attached after show() and doesn't check the key action, so the first
        // back key event dismisses the dialog. Returning true consumes that event, so it doesn't
        // also reach the activity.
        dialog.show()
        // Back key closes the dialog
        dialog.setOnKeyListener { dialogInterface, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialogInterface.dismiss()
                true
            }
            else {
                // Keys other than back are left to the dialog's default handling.
                false
            }
        }
    }

    /**
     * With setUpOption true, the shipping type's value is passed under the SELECTEDSHIPPINGOPTION
     * key. With false, the settings screen opens with no extras.
     */
    fun toSetEasyParcelActivity(setUpOption: Boolean, shippingType: SettingShippingType) {
        if (setUpOption) {
            startActivity<EasyParcelSettingActivity>("SELECTEDSHIPPINGOPTION" to shippingType.value)
        }
        else {
            startActivity<EasyParcelSettingActivity>()
        }
    }

    /**
     * Both IDs must be valid string resources, because getString throws for an unknown ID. Title
     * and description are made visible explicitly, which suggests CommonTipAlertView may hide them
     * by default.
     */
    fun showHKPostInfoDialog(titleId: Int, messageId: Int) {
        val dialogView = CommonTipAlertView(this)
        dialogView.titleView.visibility = View.VISIBLE
        dialogView.descView.visibility = View.VISIBLE
        dialogView.titleView.text = getString(titleId)
        dialogView.descView.text = getString(messageId)

        val alertButton = CustomerActionButton(this)
        alertButton.titleView.text = getString(R.string.TXT_APP_Ok)
        // The dismiss listener is set on the inner button of CustomerActionButton rather than on
        // the wrapper, as the other dialogs do.
        alertButton.button.setOnClickListener { dialogView.dismiss() }
        dialogView.addActionButton(arrayOf(alertButton))
        dialogView.show()
    }
}
