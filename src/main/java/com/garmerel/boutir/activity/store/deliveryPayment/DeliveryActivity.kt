/*
 * Shows a summary of the store's shipping setup: domestic mailing couriers, pickup and locker
 * options, international couriers and, for HKD stores only, the sender details. The screen
 * subscribes to App.me.rxAccount, and each emission that carries an account re-renders every row
 * through updateData, which ends by calling setUpSenderInfo. Each row's content is a comma-joined
 * list of labels, or " - " when the list is empty. Tapping a row opens the matching settings
 * screen. Both the subscription and the click handlers are registered with addTo.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.graphics.Typeface
import android.os.Bundle
import android.util.Log

import androidx.core.view.isVisible

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.DeliveryInformationActivity
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.AirMailOptions
import com.garmerel.boutir.activity.store.models.DeliverySenderInfoModel
import com.garmerel.boutir.activity.store.models.LocalMailOptions
import com.garmerel.boutir.activity.store.models.LocalPickupOptions
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.SettingShippingType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import kotlinx.android.synthetic.main.activity_delivery.*

import org.jetbrains.anko.startActivity

/**
 * Read-only summary screen whose content follows every account emission and whose rows lead to the
 * screens where each shipping method is edited.
 */
class DeliveryActivity : BasicActivity() {

    override fun setLayout() = R.layout.activity_delivery

    /**
     * initCommon styles the views and starts the account subscription, then initEvent wires the
     * row taps.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        needBackButton = true

        initCommon()
        initEvent()
    }

    private fun initCommon() {
        scrollView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())

        layoutMailing.setContentLine(3)
        layoutPickup.setContentLine(3)
        layoutInternational.setContentLine(3)
        deliveryInfoView.setContentLine(3)

        arrayOf(domestic_mailing, domestic_pickup, international).forEach { it.setTextTypeFace(Typeface.SANS_SERIF) }

        layoutMailing.setTitleColor(R.color.COLOR_Text_Blue)
        layoutMailing.setContentColor(R.color.COLOR_Text_Blue)
        layoutPickup.setTitleColor(R.color.COLOR_Text_Blue)
        layoutPickup.setContentColor(R.color.COLOR_Text_Blue)
        layoutInternational.setTitleColor(R.color.COLOR_Text_Blue)
        layoutInternational.setContentColor(R.color.COLOR_Text_Blue)
        deliveryInfoView.setContentColor(R.color.COLOR_Text_Blue)

        layoutMailingTitle.setTitleColor(ColorUtils.shared.getThemeHeaderText())
        layoutMailingTitle.setContentColor(ColorUtils.shared.getThemeHeaderText())
        layoutPickupTitle.setTitleColor(ColorUtils.shared.getThemeHeaderText())
        layoutPickupTitle.setContentColor(ColorUtils.shared.getThemeHeaderText())
        layoutInternationalTitle.setTitleColor(ColorUtils.shared.getThemeHeaderText())
        layoutInternationalTitle.setContentColor(ColorUtils.shared.getThemeHeaderText())

        // Emissions whose value is null are ignored, so the rows keep whatever they last showed.
        // Errors are logged only in debug builds and are otherwise dropped.
        addTo(App.me.rxAccount.subscribe(
                {
                    if (it.value != null) {
                        updateData(it.value!!)
                    }
                },
                {
                    if (AppUtils.shared.isDebug()) {
                        Log.i(DeliveryActivity::class.java.simpleName, "監聽數據異常")
                    }
                }))
    }

    /**
     * Builds one label list per row from the account's shipping options and writes each list into
     * its row. With EasyParcel shown, only the row titles are set from EasyParcel flags, and
     * contents come solely from the courier option groups further down. Otherwise named carriers
     * are listed first, then the option groups are appended. The account is nullable, and every
     * access goes through safe calls.
     */
    private fun updateData(account: Account?) {
        val mailingList = ArrayList<String>()
        val pickUpList = ArrayList<String>()
        val internationalList = ArrayList<String>()
        val noneString = " - "

        val localMail: LocalMailOptions? = account?.storeShippingOptions?.localMailOptions
        val localPickup: LocalPickupOptions? = account?.storeShippingOptions?.localPickupOptions
        val airMail: AirMailOptions? = account?.storeShippingOptions?.airMailOptions

        // In this branch the three per-carrier lists are left empty, so each row's content depends
        // only on its options groups.
        if (account?.showEasyParcelOption == true) {
            arrayOf(
                layoutMailingTitle,
                layoutPickupTitle,
                layoutInternationalTitle,
                layoutMailing,
                layoutPickup,
                layoutInternational
            ).forEach {
                it.showTitleView()
            }

            // Both the local-delivery flag and isEasyParcel must hold. If either fails, the
            // title shows " - ".
            if (account.easyParcel?.isLocalDelivery == true && account.isEasyParcel) {
                layoutMailing.setTitle(getString(R.string.TXT_Store_Delivery_Cart_EasyParcel_Title))
            } else {
                layoutMailing.setTitle(noneString)
            }

            if (account.easyParcel?.isLocalPickup == true && account.isEasyParcel) {
                layoutPickup.setTitle(getString(R.string.TXT_Store_Delivery_Cart_EasyParcel_Title))
            } else {
                layoutPickup.setTitle(noneString)
            }

            // From here the international check reads the app-wide App.me.account, not the account
            // passed in. Because this shadows the parameter, its EasyParcel flags decide the
            // international title.
            val account: Account? = App.me.account

            if (account?.easyParcel?.isInternationalDelivery == true && App.me.account?.isEasyParcel == true) {
                layoutInternational.setTitle(getString(R.string.TXT_Store_Delivery_Cart_EasyParcel_Title))
            } else {
                layoutInternational.setTitle(noneString)
            }
        } else {
            // A carrier is listed only when its entry list is non-empty. When its integration flag
            // is set, the automation label is appended in parentheses. For example, a non-empty
            // SFDelivery with SFDHasIntegration true adds the SF delivery label followed by "(" +
            // automation label + ")".
            if (localMail != null) {
                if (localMail.SFDelivery.isNotEmpty()) {
                    if (localMail.SFDHasIntegration) {
                        mailingList.add(getString(R.string.TXT_Store_Delivery_SF_Delivery) + "(${getString(R.string.TXT_Store_Delivery_Logistics_Automation_Title)})")
                    } else {
                        mailingList.add(getString(R.string.TXT_Store_Delivery_SF_Delivery))
                    }
                }
                if (localMail.SFColdChain.isNotEmpty()) {
                    if (localMail.SFCCHasIntegration) {
                        mailingList.add(getString(R.string.TXT_Store_Delivery_SF_Cold_Chain) + "(${getString(R.string.TXT_Store_Delivery_Logistics_Automation_Title)})")
                    } else {
                        mailingList.add(getString(R.string.TXT_Store_Delivery_SF_Cold_Chain))
                    }
                }
                if (localMail.ZTODelivery.isNotEmpty()) {
                    if (localMail.ZTOHasIntegration) {
                        mailingList.add(getString(R.string.TXT_Store_Delivery_ZTO_Delivery) + "(${getString(R.string.TXT_Store_Delivery_Logistics_Automation_Title)})")
                    } else {
                        mailingList.add(getString(R.string.TXT_Store_Delivery_ZTO_Delivery))
                    }
                }
                if (localMail.hkPostDelivery.isNotEmpty()) {
                    if (localMail.hkPostHasIntegration) {
                        mailingList.add(getString(R.string.TXT_Store_Delivery_HK_Post_Delivery_Title) + "(${getString(R.string.TXT_Store_Delivery_Logistics_Automation_Title)})")
                    } else {
                        mailingList.add(getString(R.string.TXT_Store_Delivery_HK_Post_Delivery_Title))
                    }
                }
                // Anteraja needs both the account-level display flag and a non-empty option list,
                // and it never gets the automation suffix.
                if (account?.isShowAnterajaOption == true && localMail.anterajaOptions.isNotEmpty()) {
                    mailingList.add(getString(R.string.TXT_Store_Anteraja_Setting_Title))
                }
            } else {
                layoutMailing.setContent("-")
            }

            if (localPickup != null) {
                if (localPickup.SFPickups.isNotEmpty()) {
                    if (localPickup.SFPHasIntegration) {
                        pickUpList.add(getString(R.string.TXT_Store_Delivery_SF_Pickup) + "(${getString(R.string.TXT_Store_Delivery_Logistics_Automation_Title)})")
                    } else {
                        pickUpList.add(getString(R.string.TXT_Store_Delivery_SF_Pickup))
                    }
                }
                if (localPickup.AlfredLockers.isNotEmpty()) {
                    if (localPickup.ALFHasIntegration) {
                        pickUpList.add(getString(R.string.TXT_STORE_Payment_accept_alfred_locker) + "(${getString(R.string.TXT_Store_Delivery_Logistics_Automation_Title)})")
                    } else {
                        pickUpList.add(getString(R.string.TXT_STORE_Payment_accept_alfred_locker))
                    }
                }
                // LockerLife has no integration flag here, so it is always listed without the
                // automation suffix.
                if (localPickup.LockerLifeLockers.isNotEmpty()) {
                    pickUpList.add(getString(R.string.TXT_Store_Delivery_LockerLife_Title))
                }
                if (localPickup.ZTOPickups.isNotEmpty()) {
                    if (localPickup.ZTOHasIntegration) {
                        pickUpList.add(getString(R.string.TXT_Store_Delivery_ZTO_Pickup) + "(${getString(R.string.TXT_Store_Delivery_Logistics_Automation_Title)})")
                    } else {
                        pickUpList.add(getString(R.string.TXT_Store_Delivery_ZTO_Pickup))
                    }
                }
                if (localPickup.hkPostPickups.isNotEmpty()) {
                    if (localPickup.hkPostHasIntegration) {
                        pickUpList.add(getString(R.string.TXT_Store_Delivery_HK_Post_Pickup_Title) + "(${getString(R.string.TXT_Store_Delivery_Logistics_Automation_Title)})")
                    } else {
                        pickUpList.add(getString(R.string.TXT_Store_Delivery_HK_Post_Pickup_Title))
                    }
                }
            }
        }
        // Each option group contributes the courier name of its first entry
        localMail?.options?.forEach { courierList ->
            courierList.firstOrNull()?.let { mailingList.add(it.courierName) }
        }
        // Each non-empty option group adds only its first courier's name, and empty groups add
        // nothing. For example, mailingList ["SF"] with options [[A, B], [], [C]] ends as ["SF",
        // "A", "C"] and renders "SF, A, C". A null localMail and an empty result both give " - ".
        layoutMailing.setContent(if (mailingList.isEmpty()) noneString else mailingList.joinToString(", "))

        localPickup?.options?.forEach { courierList ->
            courierList.firstOrNull()?.let { pickUpList.add(it.courierName) }
        }
        layoutPickup.setContent(if (pickUpList.isEmpty()) noneString else pickUpList.joinToString(", "))

        airMail?.options?.forEach { courierList ->
            courierList.firstOrNull()?.let { internationalList.add(it.courierName) }
        }
        // International content comes only from airMail option groups, because no named-carrier
        // labels are ever added to internationalList.
        layoutInternational.setContent(if (internationalList.isEmpty()) noneString else internationalList.joinToString(", "))

        setUpSenderInfo()
    }

    /**
     * Reads App.me.account directly rather than the account given to updateData. The header and
     * the row are visible only when the currency equals the HKD currency name, and are hidden
     * otherwise.
     */
    private fun setUpSenderInfo() {
        if (App.me.account?.currency == CurrencyType.HKD.currencyName) {
            deliveryInfoHeaderView.isVisible = true
            deliveryInfoLayout.isVisible = true

            val model: DeliverySenderInfoModel? = App.me.account?.getSenderInfoModel()

            // The details stay "-" unless the model exists and name, phone and address are all
            // non-empty. When all are present, the result is three newline-separated "label:
            // value" lines.
            var content = "-"
            if (model != null && model.senderName.isNotEmpty() && model.senderPhone.isNotEmpty() && model.detailAddress.isNotEmpty()) {
                content = getString(R.string.TXT_Store_Delivery_Information_Sender_Name) + ": ${model.senderName}\n"
                content += getString(R.string.TXT_Store_Delivery_Information_Sender_Phone) + ": ${model.senderPhone}\n"
                content += getString(R.string.TXT_Store_Delivery_Information_Company_Address) + ": ${model.detailAddress}"
            }
            deliveryInfoView.setContent(content)
        } else {
            deliveryInfoHeaderView.isVisible = false
            deliveryInfoLayout.isVisible = false
        }
    }

    /**
     * Any type other than Mailing and PickupLocker, including InternationalDelivery, opens the
     * international delivery screen.
     */
    private fun toSettingActivity(settingType: SettingShippingType) {
        when(settingType) {
            SettingShippingType.Mailing -> {
                startActivity<DomesticMailingBasicActivity>()
            }
            SettingShippingType.PickupLocker -> {
                startActivity<DomesticPickUpBasicActivity>()
            }
            else -> {
                startActivity<InternationalDeliveryActivity>()
            }
        }
    }

    /**
     * Each tap handler uses the shake-proof click listener, and the value it returns is registered
     * with addTo just like the account subscription. The sender-info row opens
     * DeliveryInformationActivity directly instead of going through toSettingActivity.
     */
    private fun initEvent() {
        addTo(mailingLayout.setOnShakeProofClickListener {
            toSettingActivity(SettingShippingType.Mailing)
        })
        addTo(pickupLockerLayout.setOnShakeProofClickListener {
            toSettingActivity(SettingShippingType.PickupLocker)
        })
        addTo(internationalLayout.setOnShakeProofClickListener {
            toSettingActivity(SettingShippingType.InternationalDelivery)
        })
        addTo(deliveryInfoLayout.setOnShakeProofClickListener {
            startActivity<DeliveryInformationActivity>()
        })
    }
}
