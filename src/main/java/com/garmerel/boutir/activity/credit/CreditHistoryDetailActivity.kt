/*
 * Shows one credit history entry in detail, read from the model passed in the launching intent.
 * `onBindView` sets the toolbar title, fills every view through `bindData` and then wires the
 * click handlers. `bindData` first hides the reserved and actual sections and then shows only
 * those the credit type needs: Facebook ad entries get spend and optimization fee rows, and
 * delivery entries get a single fee row. Amount text colour comes from `setUpAmountLabelColor`,
 * which checks the credit type, the reserved flag and the spent flag.
 */
package com.garmerel.boutir.activity.credit

import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import com.jakewharton.rxbinding4.view.clicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.credit.models.AccountCreditHistoryModel
import com.garmerel.boutir.activity.credit.models.CreditSpendType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.formattedDate24YMDHm
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeTextView

class CreditHistoryDetailActivity : BasicActivity() {

    /**
     * A getter rather than a stored field, so each use re-reads the intent extra and casts it
     * again. The cast throws if the extra is missing or is some other type.
     */
    private val historyModel get() = intent.getSerializableExtra("HistoryDetailModelKey") as AccountCreditHistoryModel

    override fun setLayout(): Int? = R.layout.activity_credit_history_detail

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * Runs on every resume, not only once, so the status bar and toolbar colour is set again each
     * time the screen comes back.
     */
    override fun onResume() {
        super.onResume()

        AppUtils.shared.setStatusBarColor(this, R.color.COLOR_Plan_Nai)
        findViewById<NToolbar>(R.id.toolbar).setBackgroundResource(R.color.COLOR_Plan_Nai)
    }

    private fun initCommon() {
        // Reserved entries get the reserved-credit title, and all other entries get the plain
        // credit title.
        findViewById<NToolbar>(R.id.toolbar).setTitle(
            if (historyModel.isReservedAmount) getString(R.string.TXT_Promotion_Credit_Manager_Detail_Reserved_Credit_Titile) else getString(R.string.TXT_Promotion_Credit_Manager_Detail_Credit_Titile)
        )

        bindData()
    }

    private fun initEvent() {
        // All subscriptions go through `addTo`, and the three info buttons below share one dialog.
        addTo(findViewById<NToolbar>(R.id.toolbar).leftIconView.clicks().subscribe { finish() })

        addTo(findViewById<ThemeImageView>(R.id.infoButton).clicks().subscribe { openInfoDialog() })

        addTo(findViewById<ThemeImageView>(R.id.optimizationFeeInfoButton).clicks()
            .subscribe { openInfoDialog() })

        addTo(findViewById<ThemeImageView>(R.id.actualOptimizationFeeInfoButton).clicks()
            .subscribe { openInfoDialog() })
    }

     /**
      * Runs once from `initCommon`. It first hides the reserved container and both parts of the
      * actual section and blanks the reserved header, so any credit type not handled below shows
      * only the time, type, amount, name and description.
      */
     private fun bindData() {
        findViewById<ThemeTextView>(R.id.reservedCreditSectionView).text = ""
        findViewById<ConstraintLayout>(R.id.reservedContainerView).setHidden(true)
        findViewById<ThemeTextView>(R.id.actualCreditSectionView).setHidden(true)
        findViewById<ConstraintLayout>(R.id.actualContainerView).setHidden(true)

        findViewById<ThemeTextView>(R.id.timeLabel).text = historyModel.executeTime.toDate.formattedDate24YMDHm

        // Picks the type label and icon. The Google, admin, top-up and unknown cases leave the
        // label empty and differ only in their icon.
        when (historyModel.creditType) {
            CreditSpendType.facebookAdModelChange -> {
                findViewById<ThemeTextView>(R.id.creditTypeLabel).text = getString(R.string.TXT_Promotion_Credit_Manager_Detail_Type_Facebook_Ad)
                findViewById<ThemeImageView>(R.id.creditTypeImageView).setImageResource(R.drawable.icon_credit_facebook)
            }

            CreditSpendType.GoogleAdModelChange -> {
                findViewById<ThemeTextView>(R.id.creditTypeLabel).text = ""
                findViewById<ThemeImageView>(R.id.creditTypeImageView).setImageResource(R.drawable.icon_credit_google)
            }

            CreditSpendType.ShipanyDeliveryOrderChange -> {
                findViewById<ThemeTextView>(R.id.creditTypeLabel).text = getString(R.string.TXT_Promotion_Credit_Manager_Detail_Type_Delivery_Fee)
                findViewById<ThemeImageView>(R.id.creditTypeImageView).setImageResource(R.drawable.icon_credit_delivery)
            }

            CreditSpendType.adminChange,
            CreditSpendType.sripeTopUpChange -> {
                findViewById<ThemeTextView>(R.id.creditTypeLabel).text = ""
                findViewById<ThemeImageView>(R.id.creditTypeImageView).setImageResource(R.drawable.icon_credit_topup)
            }

            CreditSpendType.unknown -> {
                findViewById<ThemeTextView>(R.id.creditTypeLabel).text = ""
                findViewById<ThemeImageView>(R.id.creditTypeImageView).setImageResource(R.drawable.icon_credit_unknown)
            }
        }

        findViewById<ThemeTextView>(R.id.creditAmountLabel).text = if (historyModel.amount > 0) {
            historyModel.amount.getFormattedPrice()
        } else {
            historyModel.amount.getFormattedPrice()
        }
        // Colours the main amount with the same rules as the row amounts, so for example a top-up
        // is green unless it is reserved and not yet spent.
        setUpAmountLabelColor(findViewById<ThemeTextView>(R.id.creditAmountLabel))

        findViewById<ThemeTextView>(R.id.creditUseNameLabel).text = historyModel.creditUseName
        findViewById<ThemeTextView>(R.id.creditUseDescLabel).text = historyModel.creditUseDetail

        // Only Facebook ad and delivery entries open the reserved container. Every other type
        // keeps both breakdown sections hidden.
        if (historyModel.creditType == CreditSpendType.facebookAdModelChange) {
            findViewById<ConstraintLayout>(R.id.reservedContainerView).setHidden(false)
            // A reserved Facebook entry shows one section with a blank header, "may vary" labels,
            // and the model's top-level `adSpendAmount` and `optimizationFeeAmount`.
            if (historyModel.isReservedAmount) {
                findViewById<ThemeTextView>(R.id.reservedCreditSectionView).text = ""

                findViewById<ThemeTextView>(R.id.spendItemView).text = getString(R.string.TXT_Promotion_Credit_Manager_Item_Ad_Spend_May_Vary)
                findViewById<ThemeTextView>(R.id.spendItemAmountView).text = historyModel.adSpendAmount.getFormattedPrice()
                findViewById<ThemeTextView>(R.id.optimizationFeeTitle).text = getString(R.string.TXT_Promotion_Credit_Manager_Item_Ad_Optimization_Fee_May_Vary)
                findViewById<ThemeTextView>(R.id.optimizationFeeAmount).text = historyModel.optimizationFeeAmount.getFormattedPrice()
            } else {
                // A settled Facebook entry shows two sections. The reserved figures come from
                // `reserved` and the actual figures from `actual`, and each row falls back to the
                // literal "0.00" when its object or value is null.
                findViewById<ThemeTextView>(R.id.reservedCreditSectionView).text = getString(R.string.TXT_Promotion_Credit_Manager_Detail_Section_Reserved_Credit_Title)

                findViewById<ThemeTextView>(R.id.spendItemView).text = getString(R.string.TXT_Promotion_Credit_Manager_Item_Ad_Spend)
                findViewById<ThemeTextView>(R.id.spendItemAmountView).text = historyModel.reserved?.adSpendAmount?.getFormattedPrice() ?: "0.00"
                findViewById<ThemeTextView>(R.id.optimizationFeeTitle).text = getString(R.string.TXT_Promotion_Credit_Manager_Item_Ad_Optimization_Fee)
                findViewById<ThemeTextView>(R.id.optimizationFeeAmount).text = historyModel.reserved?.freeAmount?.getFormattedPrice() ?: "0.00"

                findViewById<ThemeTextView>(R.id.actualCreditSectionView).setHidden(false)
                findViewById<ConstraintLayout>(R.id.actualContainerView).setHidden(false)
                findViewById<ThemeTextView>(R.id.actualCreditSpendItemView).text = getString(R.string.TXT_Promotion_Credit_Manager_Item_Ad_Spend)
                findViewById<ThemeTextView>(R.id.actualSpendItemAmountView).text = historyModel.actual?.adSpendAmount?.getFormattedPrice() ?: "0.00"
                findViewById<ThemeTextView>(R.id.actualOptimizationFeeTitle).text = getString(R.string.TXT_Promotion_Credit_Manager_Item_Ad_Optimization_Fee)
                findViewById<ThemeTextView>(R.id.actualOptimizationFeeAmount).text = historyModel.actual?.freeAmount?.getFormattedPrice() ?: "0.00"

                // Only the actual rows are coloured inside this branch. The two reserved rows are
                // coloured after the if/else, so both reserved and settled entries get them.
                setUpAmountLabelColor(findViewById<ThemeTextView>(R.id.actualSpendItemAmountView))
                setUpAmountLabelColor(findViewById<ThemeTextView>(R.id.actualOptimizationFeeAmount))
            }
            setUpAmountLabelColor(findViewById<ThemeTextView>(R.id.spendItemAmountView))
            setUpAmountLabelColor(findViewById<ThemeTextView>(R.id.optimizationFeeAmount))
        } else if (historyModel.creditType == CreditSpendType.ShipanyDeliveryOrderChange) {
            findViewById<ConstraintLayout>(R.id.reservedContainerView).setHidden(false)

            // Delivery fees have no optimization fee row
            findViewById<ThemeTextView>(R.id.optimizationFeeTitle).setHidden(true)
            findViewById<ThemeImageView>(R.id.optimizationFeeInfoButton).setHidden(true)
            findViewById<ThemeTextView>(R.id.optimizationFeeAmount).setHidden(true)

            // A reserved delivery fee gets a fixed grey label. A settled one shows the delivery
            // order id after " #" in the theme's primary colour, for example "… #1234" when the id
            // is 1234.
            if (historyModel.isReservedAmount) {
                findViewById<ThemeTextView>(R.id.reservedCreditSectionView).text = ""

                findViewById<ThemeTextView>(R.id.spendItemView).text = getString(R.string.TXT_Promotion_Credit_Manager_Detail_Reserved_Delivery_Fee_Titile)
                findViewById<ThemeTextView>(R.id.spendItemView).setTextColor(ColorUtils.shared.getColor(this, R.color.text_grey_4c))
            } else {
                findViewById<ThemeTextView>(R.id.reservedCreditSectionView).text = getString(R.string.TXT_Promotion_Credit_Manager_Detail_Section_Reserved_Credit_Title)

                findViewById<ThemeTextView>(R.id.spendItemView).text = getString(R.string.TXT_Promotion_Credit_Manager_Detail_Delivery_Order) + " #" + historyModel.deliveryOrderId
                findViewById<ThemeTextView>(R.id.spendItemView).setTextColor(ColorUtils.shared.queryThemePrimaryColor(this))
            }

            // Both delivery cases show the entry's own `amount` rather than a value from
            // `reserved` or `actual`.
            findViewById<ThemeTextView>(R.id.spendItemAmountView).text = historyModel.amount.getFormattedPrice()
            setUpAmountLabelColor(findViewById<ThemeTextView>(R.id.spendItemAmountView))
        }
    }

    /**
     * Sets the colour in three steps, and each later step overrides the earlier ones. Red is the
     * default, green replaces it for admin and top-up entries, and grey replaces both when the
     * entry is reserved and not spent. For example, a reserved, unspent Facebook entry ends up
     * grey, and a spent top-up ends up green.
     */
    private fun setUpAmountLabelColor(textView: ThemeTextView) {
        textView.setTextColor(
            ColorUtils.shared.getColor(
                this, R.color.credit_history_amount_red
            )
        )

        if (historyModel.creditType == CreditSpendType.adminChange || historyModel.creditType == CreditSpendType.sripeTopUpChange) {
            textView.setTextColor(
                ColorUtils.shared.getColor(
                    this, R.color.credit_history_amount_green
                )
            )
        }

        if (historyModel.isReservedAmount && historyModel.isSpent.not()) {
            textView.setTextColor(
                ColorUtils.shared.getColor(
                    this, R.color.Color_Grey_97
                )
            )
        }
    }

    /**
     * Every info button shows this one dialog with the same title and text, whichever row it sits
     * on.
     */
    private fun openInfoDialog() {
        showMessageDialog(R.string.TXT_App_Credit_Ad_Dialog_Title, R.string.TXT_App_Credit_Ad_Dialog_Desc)
    }

}
