/*
 * Drives the domestic mailing delivery-settings screen. It shows one row per shipping service plus
 * a list of other shipping options, and turns user toggles into edit screens, confirm dialogs or
 * view-model calls. Data flows one way: DomesticMailingBasicViewModel emits a
 * DomesticMailingBasicFormModel, and bindData rebuilds the rows and switch states from it. User
 * actions go back through the view model (onActionEasyParcel, onCloseAnterajaOption,
 * onCloseDelivery), and the result of onChangeDeliveryLiveData is handed to onUpdateAccountInfo.
 * Switch listeners ignore changes that were not made by touch, so bindData can set switches
 * without starting actions again.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.DMShipAnyServiceActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.DMShipAnyServiceType
import com.garmerel.boutir.activity.store.deliveryPayment.option.EditOtherDeliveryActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.INAAnterajaActivity
import com.garmerel.boutir.activity.store.models.BaseShippingOptionModel
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.activity.store.viewmodels.DomesticMailingBasicFormModel
import com.garmerel.boutir.activity.store.viewmodels.DomesticMailingBasicViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.isEnableAnterajaNewPopupDialog
import com.garmerel.boutir.manager.isEnableHKPostDelivery
import com.garmerel.boutir.model.SettingShippingType
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setFilterColor
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.RichTextView.RichTextView
import com.garmerel.boutir.widget.custom.InfoOptionTextView
import com.garmerel.boutir.widget.dialog.CommonTipAlertView
import com.garmerel.boutir.widget.dialog.CustomerActionButton

import kotlinx.android.synthetic.main.activity_domestic_mailing_basic.*

import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Reuses DeliveryBasicActivity helpers such as createShippingItemUI, addTo, the info dialogs,
 * showLoading and the currency field. The layout is activity_domestic_mailing_basic, whose views
 * are reached through synthetic imports.
 */
class DomesticMailingBasicActivity : DeliveryBasicActivity() {

    /**
     * Resolved through Koin's viewModel delegate, so the instance is tied to this activity and
     * kept across configuration changes.
     */
    private val domesticMailingViewModel: DomesticMailingBasicViewModel by viewModel()

    override fun setLayout(): Int? {
        return R.layout.activity_domestic_mailing_basic
    }

    /**
     * initCommon runs first because it sets the static titles and registers the LiveData observers
     * that bindData depends on. initEvent then attaches the listeners to views that already exist.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * Sets fixed labels and visibility. It also registers the two observers that feed bindData and
     * report the result of delivery changes.
     */
    private fun initCommon() {
        needBackButton = true

        easyParcelView.titleView.text = getString(R.string.TXT_Store_Delivery_Service_Solution_Name)
        easyParcelView.subTitleView.setHidden(true)

        anterajaSwitchView.titleView.text = getString(R.string.TXT_Store_Anteraja_Setting_Title)
        anterajaSwitchView.subTitleView.text = getString(R.string.TXT_Store_Anteraja_Service_Solutions_Tip)
        anterajaSwitchView.subTitleView.setTextColor(ColorUtils.shared.queryMainBlueTextColor(this))
        anterajaSwitchView.toggleSwitchView.isChecked = false
        anterajaSwitchView.isHiddenLineView = true

        sfDeliveryView.titleView.text = getString(R.string.TXT_Store_Delivery_SF_Delivery)
        sfDeliveryView.subTitleView.text = getString(R.string.TXT_Store_Delivery_Locker_Detail_Desc)

        sfColdChainView.titleView.text = getString(R.string.TXT_Store_Delivery_SF_Cold_Chain)
        sfColdChainView.subTitleView.text = getString(R.string.TXT_Store_Delivery_Locker_Detail_Desc)

        ztoDeliveryView.titleView.text = getString(R.string.TXT_Store_Delivery_ZTO_Delivery)
        ztoDeliveryView.subTitleView.text = getString(R.string.TXT_Store_Delivery_Locker_Detail_Desc)

        hkPostDeliveryView.titleView.text = getString(R.string.TXT_Store_Delivery_HK_Post_Delivery_Title)
        hkPostDeliveryView.subTitleView.text = getString(R.string.TXT_Store_Delivery_HK_Post_Delivery_Sub_Title)
        hkPostDeliveryView.isHiddenLineView = true
        hkPostDeliveryView.toggleSwitchView.isChecked = false

        // The config flag decides whether hkPostDeliveryView is shown at all. When it is hidden,
        // ztoDeliveryView's divider is hidden too, because nothing follows it. bindData later
        // tests this visibility before calling setUpHKPostDelivery.
        if (ConfigManager.shared.isEnableHKPostDelivery) {
            hkPostDeliveryView.visibility = View.VISIBLE
            ztoDeliveryView.isHiddenLineView = false
        } else {
            ztoDeliveryView.isHiddenLineView = true
            hkPostDeliveryView.visibility = View.GONE
        }


        // Tints the compound drawables of addOtherShippingAccount for enterprise users. Null
        // drawable slots (start, top, end, bottom) are skipped. Any exception is swallowed and
        // only logged in debug builds, so a tint failure never stops the screen from opening.
        if (App.me.isEnterpriseUser()) {
            try {
                addOtherShippingAccount.compoundDrawables.forEach {
                    if (it != null) {
                        it.setFilterColor(this)
                    }
                }
            } catch (e: Exception) {
                if (AppUtils.shared.isDebug()) {
                    Log.i(DomesticMailingBasicActivity::class.java.simpleName, "cannot filter enterprise color")
                }
            }
        }

        // Runs on each new form model, and can run more than once for this activity. That is why
        // bindData clears and rebuilds its dynamic rows instead of adding to them.
        domesticMailingViewModel.updateDomesticMailingData.observe(this@DomesticMailingBasicActivity, Observer {
            bindData(it)
        })

        // delivery
        domesticMailingViewModel.onChangeDeliveryLiveData.observe(this, Observer {
            // Loading hides the keyboard and shows the spinner. Error shows the throwable's
            // message, but only if it has one. Success passes the result to onUpdateAccountInfo.
            // Any other state just hides the spinner.
            when (it) {
                is ApiResult.Loading -> {
                    hideKB()
                    showLoading()
                }
                is ApiResult.Error -> {
                    hideLoading()
                    it.throwable.message?.let { it1 -> showMessageDialog(it1) }
                }
                is ApiResult.Success -> {
                    hideLoading()
                    onUpdateAccountInfo(it.result)
                }
                else -> {
                    hideLoading()
                }
            }
        })
    }
    /**
     * Every switch listener returns early unless compoundButton.isPressed. As a result, the
     * isChecked writes in bindData and in the onAction* methods never call back into the action
     * handlers.
     */
    private fun initEvent() {
        easyParcelView.toggleSwitchView.setOnCheckedChangeListener { compoundButton, status ->
            if (!compoundButton.isPressed) return@setOnCheckedChangeListener
            openSettingEasyParcelAccount(status)
        }

        addTo(easyParcelView.infoView.setOnShakeProofClickListener {
            openEasyParcelDialog(SettingShippingType.Mailing)
        })

        addTo(easyParcelAccountView.setOnShakeProofClickListener {
            toSetEasyParcelActivity(false, SettingShippingType.Mailing)
        })

        // Anteraja is plan-gated: the listener and the handler show the upgrade prompt below the
        // shop plan.
        anterajaSwitchView.toggleSwitchView.setOnCheckedChangeListener(AnterajaCheckedListener(this))
        addTo(anterajaSwitchView.infoView.setOnShakeProofClickListener {
            openAnterajaInfoDialog()
        })
        addTo(anterajaAccountView.setOnShakeProofClickListener(listener = AnterajaClickHandler(this)))

        addTo(sfDeliveryView.infoView.setOnShakeProofClickListener {
            openSFDeliveryInfoDialog()
        })
        sfDeliveryView.toggleSwitchView.setOnCheckedChangeListener { compoundButton, isOn ->
            if (!compoundButton.isPressed) return@setOnCheckedChangeListener
            onActionSFDelivery(isOn)
        }

        addTo(sfColdChainView.infoView.setOnShakeProofClickListener {
            openSFColdChainInfoDialog()
        })
        sfColdChainView.toggleSwitchView.setOnCheckedChangeListener { compoundButton, isOn ->
            if (!compoundButton.isPressed) return@setOnCheckedChangeListener
            onActionSFColdChain(isOn)
        }

        addTo(ztoDeliveryView.infoView.setOnShakeProofClickListener {
            openZTODeliveryInfoDialog()
        })

        ztoDeliveryView.toggleSwitchView.setOnCheckedChangeListener { compoundButton, isOn ->
            if (!compoundButton.isPressed) return@setOnCheckedChangeListener
            onActionZTODelivery(isOn)
        }

        addTo(addOtherShippingAccount.setOnShakeProofClickListener {
            toSetDetailActivity()
        })

        hkPostDeliveryView.toggleSwitchView.setOnCheckedChangeListener { compoundButton, isOn ->
            if (!compoundButton.isPressed) return@setOnCheckedChangeListener
            onActionHKPostDelivery(isOn)
        }

        addTo(hkPostDeliveryView.infoView.setOnShakeProofClickListener {
            showHKPostInfoDialog(R.string.TXT_Store_Delivery_HK_Post_Delivery_Title,
                R.string.TXT_Store_Delivery_HK_Post_Delivery_Dialog_Desc)
        })

    }

    /**
     * Rebuilds the screen from one form model in a fixed order: easy-parcel section, Anteraja
     * section, then, for HK shops only, the per-service rows. Other options come last. currency is
     * stored first because every price title built below reads it.
     */
    private fun bindData(formModel: DomesticMailingBasicFormModel) {
        currency = formModel.currency

        // setup easy parcel
        if (formModel.showEasyParcelOption) {
            // The switch is reset to off before it is set from easyParcel.isLocalDelivery. If
            // isEasyParcel is true but easyParcel is null, the account views show while the switch
            // stays off.
            easyParcelContainerView.setHidden(false)
            easyParcelView.toggleSwitchView.isChecked = false
            if (formModel.isEasyParcel) {
                easyParcelView.isHiddenLineView = true
                easyParcelAccountTitle.setHidden(false)
                easyParcelAccountView.setHidden(false)
                easyParcelDescription.setHidden(false)
                formModel.easyParcel?.let {
                    easyParcelView.toggleSwitchView.isChecked = it.isLocalDelivery
                    easyParcelAccountView.setTitle(it.easyParcelKey)
                }
            } else {
                easyParcelView.isHiddenLineView = false
                easyParcelAccountTitle.setHidden(true)
                easyParcelAccountView.setHidden(true)
                easyParcelDescription.setHidden(true)
            }
        } else {
            easyParcelContainerView.setHidden(true)
        }

        // setup anteraja delivery
        if (formModel.isShowAnteraja) {
            // The account row appears only for a non-empty secretAccessKey, and it is titled with
            // accessKeyId. For example, an anterajaModel whose secretAccessKey is "" hides the
            // account and turns the switch off. A non-empty key shows the account and turns the
            // switch on.
            headerView.visibility = View.VISIBLE
            anterajaContainerView.visibility = View.VISIBLE

            val secretAccessKey = formModel.anterajaModel?.secretAccessKey

            if (formModel.anterajaModel == null || secretAccessKey == null || secretAccessKey.isEmpty()) {
                anterajaAccountTitle.visibility = View.GONE
                anterajaAccountView.visibility = View.GONE
                anterajaSwitchView.toggleSwitchView.isChecked = false
            } else {
                anterajaAccountTitle.visibility = View.VISIBLE
                anterajaAccountView.visibility = View.VISIBLE
                anterajaSwitchView.toggleSwitchView.isChecked = true
                anterajaAccountView.setTitle(formModel.anterajaModel!!.accessKeyId)
            }
        } else {
            headerView.visibility = View.GONE
            anterajaContainerView.visibility = View.GONE
        }

        // The same block is repeated for sfDeliveryView, sfColdChainView and ztoDeliveryView. It
        // clears the info container, turns the switch on only when that service's option list is
        // non-empty, builds a price title, and adds a single clickable row. That row holds the
        // whole list in viewHolder.
        if (formModel.isHK) {
            shipAnyContainerView.setHidden(false)
            headerView.text = getString(R.string.TXT_Store_Delivery_Exact_Shipping_Cost)
            // The container is emptied before rebuilding, because bindData may run many times.
            // Without this, rows would pile up, and onRemoveDelivery (which reads only child 0)
            // could pick a stale row.
            if (sfDeliveryInfoView.childCount > 0) sfDeliveryInfoView.removeAllViews()
            sfDeliveryView.isHiddenLineView = false
            if (!formModel.localMailOptions?.SFDelivery.isNullOrEmpty()) {
                sfDeliveryView.toggleSwitchView.isChecked = true
                var title = ""

                // Only the first prepaid entry and the first pay-on-delivery entry are used. Any
                // further entries of either kind do not change the title, but they are still
                // passed on to the editor and to removal.
                val prepayShippingModel = formModel.localMailOptions?.SFDelivery?.firstOrNull { !it.payOnDelivery }
                val eflockerPayUponModel = formModel.localMailOptions?.SFDelivery?.firstOrNull { it.payOnDelivery }
                if (prepayShippingModel != null) {
                    // The elvis operator binds tighter than >=, so an unparsable price counts as
                    // 0.0 and still gets a title. For example, "30" gives 30.0 and "abc" gives
                    // 0.0, and both produce the injected title. "-5" skips it, leaving the title
                    // empty unless the integration label is added.
                    if (prepayShippingModel.optionPrice.toDoubleOrNull() ?: 0.0 >= 0) {
                        title = getString(R.string.TXT_Store_Delivery_Pay_On_Checkout).inject(
                            hashMapOf("currency" to currency, "total" to getFormattedPrice(prepayShippingModel.optionPrice)))
                    }
                    // Appends the parenthesised logistics-automation label to whatever title
                    // exists. With a negative price, the title becomes only that label.
                    if (prepayShippingModel.hasIntegration) {
                        title += "(" + getString(R.string.TXT_Store_Delivery_Logistics_Automation_Title) + ")"
                    }
                }
                // A pay-on-delivery entry adds the locker text. It either stands alone or goes on
                // a new line under the prepaid text. Example: prepaid at 30 plus a pay-on-delivery
                // entry gives the checkout line, then a newline, then the locker line.
                if (eflockerPayUponModel != null) {
                    title = if (title.isEmpty()) {
                        getString(R.string.TXT_Store_Delivery_EFLocker_Pay_Upon)
                    } else {
                        "$title\n" + getString(R.string.TXT_Store_Delivery_EFLocker_Pay_Upon)
                    }
                }

                formModel.localMailOptions?.SFDelivery?.let { model ->
                    sfDeliveryView.isHiddenLineView = true
                    // viewHolder stores the option list so that onRemoveDelivery can recover the
                    // models later from the view itself. Clicking the row opens the service editor
                    // with that same list.
                    addTo(createShippingItemUI(model, sfDeliveryInfoView).apply {
                        setTitle(title)
                        setContent("")
                        this.viewHolder = formModel.localMailOptions?.SFDelivery
                    }.setOnShakeProofClickListener {
                        toEditShipAnyDelivery(DMShipAnyServiceType.sfDelivery, formModel.localMailOptions?.SFDelivery)
                    })
                }
            } else {
                sfDeliveryView.toggleSwitchView.isChecked = false
            }

            // Same rebuild as the row above, for the cold-chain service.
            if (sfColdChainInfoView.childCount > 0) sfColdChainInfoView.removeAllViews()
            sfColdChainView.isHiddenLineView = false
            if (!formModel.localMailOptions?.SFColdChain.isNullOrEmpty()) {
                sfColdChainView.toggleSwitchView.isChecked = true
                var title = ""

                val prepayShippingModel = formModel.localMailOptions?.SFColdChain?.firstOrNull { !it.payOnDelivery }
                val eflockerPayUponModel = formModel.localMailOptions?.SFColdChain?.firstOrNull { it.payOnDelivery }
                if (prepayShippingModel != null) {
                    if (prepayShippingModel.optionPrice.toDoubleOrNull() ?: 0.0 >= 0) {
                        title = getString(R.string.TXT_Store_Delivery_Pay_On_Checkout).inject(
                            hashMapOf("currency" to currency, "total" to getFormattedPrice(prepayShippingModel.optionPrice)))
                    }
                    if (prepayShippingModel.hasIntegration) {
                        title += "(" + getString(R.string.TXT_Store_Delivery_Logistics_Automation_Title) + ")"
                    }
                }
                if (eflockerPayUponModel != null) {
                    title = if (title.isEmpty()) {
                        getString(R.string.TXT_Store_Delivery_EFLocker_Pay_Upon)
                    } else {
                        "$title\n" + getString(R.string.TXT_Store_Delivery_EFLocker_Pay_Upon)
                    }
                }

                formModel.localMailOptions?.SFColdChain?.let { model ->
                    sfColdChainView.isHiddenLineView = true
                    addTo(createShippingItemUI(model, sfColdChainInfoView).apply {
                        setTitle(title)
                        setContent("")
                        this.viewHolder = formModel.localMailOptions?.SFColdChain
                    }.setOnShakeProofClickListener {
                        toEditShipAnyDelivery(DMShipAnyServiceType.sfColdChain, formModel.localMailOptions?.SFColdChain)
                    })
                }
            } else {
                sfColdChainView.toggleSwitchView.isChecked = false
            }

            // Unlike the two sections above, the divider here is hidden only when old rows
            // existed. Otherwise it keeps the value set in initCommon from the HK post flag.
            if (ztoDeliveryInfoView.childCount > 0) {
                ztoDeliveryView.isHiddenLineView = true
                ztoDeliveryInfoView.removeAllViews()
            }
            if (!formModel.localMailOptions?.ZTODelivery.isNullOrEmpty()) {
                ztoDeliveryView.toggleSwitchView.isChecked = true
                var title = ""

                val prepayShippingModel = formModel.localMailOptions?.ZTODelivery?.firstOrNull { !it.payOnDelivery }
                val eflockerPayUponModel = formModel.localMailOptions?.ZTODelivery?.firstOrNull { it.payOnDelivery }
                if (prepayShippingModel != null) {
                    if (prepayShippingModel.optionPrice.toDoubleOrNull() ?: 0.0 >= 0) {
                        title = getString(R.string.TXT_Store_Delivery_Pay_On_Checkout).inject(
                            hashMapOf("currency" to currency, "total" to getFormattedPrice(prepayShippingModel.optionPrice)))
                    }
                    if (prepayShippingModel.hasIntegration) {
                        title += "(" + getString(R.string.TXT_Store_Delivery_Logistics_Automation_Title) + ")"
                    }
                }
                if (eflockerPayUponModel != null) {
                    title = if (title.isEmpty()) {
                        getString(R.string.TXT_Store_Delivery_EFLocker_Pay_Upon)
                    } else {
                        "$title\n" + getString(R.string.TXT_Store_Delivery_EFLocker_Pay_Upon)
                    }
                }

                formModel.localMailOptions?.ZTODelivery?.let { model ->
                    ztoDeliveryView.isHiddenLineView = true
                    // Passes the HK post config flag as the third argument to
                    // createShippingItemUI. setUpHKPostDelivery passes false in the same position.
                    addTo(createShippingItemUI(model, ztoDeliveryInfoView, ConfigManager.shared.isEnableHKPostDelivery).apply {
                        setTitle(title)
                        setContent("")
                        this.viewHolder = formModel.localMailOptions?.ZTODelivery
                    }.setOnShakeProofClickListener {
                        toEditShipAnyDelivery(DMShipAnyServiceType.ZTODelivery, formModel.localMailOptions?.ZTODelivery)
                    })
                }
            } else {
                ztoDeliveryView.toggleSwitchView.isChecked = false
            }

            // Depends on the visibility chosen from the config flag in initCommon. When the flag
            // is off, hkPostDeliveryInfoView is never filled.
            if (hkPostDeliveryView.visibility == View.VISIBLE) {
                setUpHKPostDelivery(formModel)
            }
        } else {
            shipAnyContainerView.setHidden(true)
        }

        // setup other delivery
        if (otherShippingLayout.childCount > 0) {
            // Other options are rebuilt each time like the service rows. Each option gets its own
            // row, with its click handled by an OptionClickListener built from that option.
            otherShippingLayout.removeAllViews()
        }

        if (formModel.localMailOptions?.options != null &&
                !formModel.localMailOptions?.options.isNullOrEmpty()) {
            formModel.localMailOptions?.options?.let { root ->
                root.forEach { option ->
                    addTo(createShippingItemUI(option, otherShippingLayout)
                            .setOnShakeProofClickListener(listener = OptionClickListener(option, this)))
                }
            }
        }
    }

    /**
     * Turning a switch on does not enable the service. The switch is put back off and the editor
     * opens, and only a later bindData with options for that service sets it on. Turning it off
     * asks for confirmation. Confirm removes the options, while cancel flips the switch back on.
     * Both steps rely on the isPressed guard to avoid loops.
     */
    private fun onActionSFDelivery(isOn: Boolean) {
        if (isOn) {
            sfDeliveryView.toggleSwitchView.isChecked = false
            toEditShipAnyDelivery(DMShipAnyServiceType.sfDelivery)
            return
        }
        showConfirmDialog("",
            getString(R.string.TXT_Sore_Delivery_Turn_Off_SFDelivery_Option),
            R.string.TXT_Confirm, R.string.TXT_APP_Cancel, false) {
            if (it) {
                onRemoveDelivery(sfDeliveryInfoView)
            } else {
                sfDeliveryView.toggleSwitchView.isChecked = true
            }
        }
    }

    /**
     * Same on/off flow as onActionSFDelivery, acting on the cold-chain row and its info container.
     */
    private fun onActionSFColdChain(isOn: Boolean) {
        if (isOn) {
            sfColdChainView.toggleSwitchView.isChecked = false
            toEditShipAnyDelivery(DMShipAnyServiceType.sfColdChain)
            return
        }
        showConfirmDialog("",
            getString(R.string.TXT_Sore_Delivery_Turn_Off_SFColdChain_Option),
            R.string.TXT_Confirm, R.string.TXT_APP_Cancel, false) {
            if (it) {
                onRemoveDelivery(sfColdChainInfoView)
            } else {
                sfColdChainView.toggleSwitchView.isChecked = true
            }
        }
    }

    /**
     * Same on/off flow as onActionSFDelivery, acting on ztoDeliveryView and its info container.
     */
    private fun onActionZTODelivery(isOn: Boolean) {
        if (isOn) {
            ztoDeliveryView.toggleSwitchView.isChecked = false
            toEditShipAnyDelivery(DMShipAnyServiceType.ZTODelivery)
            return
        }
        showConfirmDialog("",
            getString(R.string.TXT_Sore_Delivery_Turn_Off_ZTODelivery_Option),
            R.string.TXT_Confirm, R.string.TXT_APP_Cancel, false) {
            if (it) {
                onRemoveDelivery(ztoDeliveryInfoView)
            } else {
                ztoDeliveryView.toggleSwitchView.isChecked = true
            }
        }
    }

    /**
     * Same as the other services, except that turning on first shows the door-delivery dialog
     * instead of opening the editor directly.
     */
    private fun onActionHKPostDelivery(isOn: Boolean) {
        if (isOn) {
            hkPostDeliveryView.toggleSwitchView.isChecked = false
            showHKPostDeliveryDoorDialog()
            return
        }
        showConfirmDialog("",
            getString(R.string.TXT_Sore_Delivery_Turn_Off_HK_Post_Delivery_Option),
            R.string.TXT_Confirm, R.string.TXT_APP_Cancel, false) {
            if (it) {
                onRemoveDelivery(hkPostDeliveryInfoView)
            } else {
                hkPostDeliveryView.toggleSwitchView.isChecked = true
            }
        }
    }


    /**
     * Copies the optional models into a new mutable list, so the extra is always a list, empty
     * when editOptionModel is null. The service type is sent as its identifier under
     * "DMShipAnyTypeKey".
     */
    private fun toEditShipAnyDelivery(type: DMShipAnyServiceType, editOptionModel: List<BaseShippingOptionModel>? = null) {
        val options = mutableListOf<BaseShippingOptionModel>()
        editOptionModel?.let { options.addAll(it) }
        startActivity<DMShipAnyServiceActivity>("DMShipAnyTypeKey" to type.identifier, "EditItemShippingOptions" to options)
    }

    /**
     * Public, and always sends the Mailing shipping type. The "EditItemShippingOptions" extra is
     * added only when options is non-null.
     */
    fun toSetDetailActivity(options: List<BaseShippingOptionModel>? = null) {
        options?.let {
            startActivity<EditOtherDeliveryActivity>(
                "EditSettingShippingTypeKey" to SettingShippingType.Mailing.name,
                "EditItemShippingOptions" to it
            )
        } ?: run {
            startActivity<EditOtherDeliveryActivity>("EditSettingShippingTypeKey" to SettingShippingType.Mailing.name)
        }
    }

    /**
     * Recovers the models from the viewHolder of the container's first row, which bindData set to
     * the service's option list. Entries that are not BaseShippingOptionModel are dropped.
     * Example: a row holding two models sends both to onCloseDelivery.
     */
    private fun onRemoveDelivery(infoView: ViewGroup) {
        val options = mutableListOf<BaseShippingOptionModel>()
        if (infoView.childCount != 0) {
            (infoView.getChildAt(0) as? InfoOptionTextView)?.viewHolder?.let { it ->
                (it as? List<*>)?.let {temps ->
                    val models = temps.mapNotNull { it as? BaseShippingOptionModel }
                    if (models.isNotEmpty()) {
                        options.addAll(models)
                    }
                }
            }
        }
        // If the container has no row, or the list holds no models, no request is made and the
        // switch stays off.
        if (options.isNotEmpty()) {
            domesticMailingViewModel.onCloseDelivery(options)
        }
    }

    /**
     * Turning on with a loaded account that is not yet easy-parcel opens the explanation dialog.
     * With a null account, or one that already has easy parcel, the view model is called directly.
     * Turning off needs confirmation, and cancel puts the switch back on.
     */
    private fun openSettingEasyParcelAccount(status: Boolean) {
        if (status) {
            // turn on
            val curAccount = App.me.account
            if (curAccount != null && !curAccount.isEasyParcel) {
                openEasyParcelDialog(SettingShippingType.Mailing)
            } else {
                domesticMailingViewModel.onActionEasyParcel(status)
            }
        } else {
            // turn off
            showConfirmDialog(getString(R.string.TXT_Store_Delivery_EasyParcel_TurnOff_Mailing), false, false) {
                if (it) {
                    domesticMailingViewModel.onActionEasyParcel(status)
                } else {
                    easyParcelView.toggleSwitchView.isChecked = true
                }
            }
        }
    }

    /**
     * Public. Turning on opens INAAnterajaActivity and resets the switch, so the switch only shows
     * on after bindData sees a non-empty secretAccessKey. Turning off confirms before asking the
     * view model to close the option.
     */
    fun openSettingAnterajaAccount(status: Boolean) {
        if (status) {
            startActivity<INAAnterajaActivity>()
            anterajaSwitchView.toggleSwitchView.isChecked = false
        } else {
            showConfirmDialog(getString(R.string.TXT_Store_Anteraja_Confir_Turn_Off_Title), false, false) {
                if (it) {
                    domesticMailingViewModel.onCloseAnterajaOption()
                } else {
                    anterajaSwitchView.toggleSwitchView.isChecked = true
                }
            }
        }
    }

    /**
     * One config flag selects all three of the description text, the highlighted phrase and the
     * link target. When the flag is off, the link also depends on whether the app language is
     * Traditional Chinese.
     */
    private fun openAnterajaInfoDialog() {
        val enableAnterajaNewPopupDialog = ConfigManager.shared.isEnableAnterajaNewPopupDialog()

        val dialog = CommonTipAlertView(this)

        val fullText = getString(if (enableAnterajaNewPopupDialog) {
            R.string.TXT_Store_Anteraja_Info_Dialog_Desc_New
        } else {
            R.string.TXT_Store_Anteraja_Info_Dialog_Desc
        })
        val highlightText = getString(if (enableAnterajaNewPopupDialog) {
            R.string.TXT_Store_Anteraja_Info_Dialog_Service_Details
        } else {
            R.string.TXT_Terms_And_Conditions
        })
        val highlightUrl = if (enableAnterajaNewPopupDialog) {
            "https://link.shop.example/uBDJcSDKYib"
        } else {
            when (LanguageUtil.appLanguageType) {
                AppLanguageType.ZhHant -> {
                    "http://blog.shop.example/post/145142918031/%E9%A0%86%E4%BE%BF%E6%99%BA%E8%83%BD%E6%AB%83%E5%BF%AB%E4%BB%B6%E9%81%8B%E5%96%AE%E5%A5%91%E7%B4%84%E6%A2%9D%E6%AC%BE"
                }
                else -> {
                    "http://blog.shop.example/post/145143170426/ef-locker-terms-and-conditions-regarding-waybill"
                }
            }
        }

        // RichTextView finds the highlight phrase inside the full description, colours it with the
        // theme primary colour and makes it open highlightUrl from dialog.descView.
        dialog.descView.text = RichTextView(this, fullText)
                .matchFirst(highlightText)
                .url(highlightUrl)
                .textColor(ColorUtils.shared.getThemePrimaryColorIds())
                .activateLink(dialog.descView)
        dialog.titleView.text = getString(R.string.TXT_Store_Anteraja_Setting_Title)
        dialog.iconImageView.setImageResource(R.drawable.icon_anteraja)
        dialog.iconImageView.visibility = View.VISIBLE

        // The only action button just dismisses the dialog. It changes no settings.
        val closeBtn = CustomerActionButton(this)
        closeBtn.setOnClickListener { dialog.dismiss() }
        closeBtn.titleView.text = getString(R.string.TXT_APP_Ok)
        closeBtn.actionType = CustomerActionButton.CustomerActionType.normal
        dialog.addActionButton(arrayOf(closeBtn))
        dialog.show()

    }

    /**
     * Same rebuild as the per-service rows in bindData, but only prepaid entries affect the title.
     * A pay-on-delivery entry adds no locker line. An empty or null list leaves the switch off and
     * the container empty.
     */
    private fun setUpHKPostDelivery(formModel: DomesticMailingBasicFormModel) {
        if (hkPostDeliveryInfoView.childCount > 0) {
            hkPostDeliveryInfoView.removeAllViews()
        }
        hkPostDeliveryView.isHiddenLineView = true

        val hkPostDelivery = formModel.localMailOptions?.hkPostDelivery
        if (hkPostDelivery.isNullOrEmpty()) {
            hkPostDeliveryView.toggleSwitchView.isChecked = false
            return
        }

        hkPostDeliveryView.toggleSwitchView.isChecked = true
        var title = ""

        val prepayShippingModel = formModel.localMailOptions?.hkPostDelivery?.firstOrNull { !it.payOnDelivery }

        if (prepayShippingModel != null) {
            // Same price rule as in bindData: an unparsable price counts as 0.0 and still shows
            // the checkout total, while a negative price leaves the title empty.
            if (prepayShippingModel.optionPrice.toDoubleOrNull() ?: 0.0 >= 0) {
                title = getString(R.string.TXT_Store_Delivery_Pay_On_Checkout).inject(
                        hashMapOf("currency" to currency, "total" to getFormattedPrice(prepayShippingModel.optionPrice)))
            }
            if (prepayShippingModel.hasIntegration) {
                title += "(" + getString(R.string.TXT_Store_Delivery_Logistics_Automation_Title) + ")"
            }
        }


        formModel.localMailOptions?.hkPostDelivery?.let { model ->
            hkPostDeliveryView.isHiddenLineView = true
            // The row keeps the full hkPostDelivery list in viewHolder, which onRemoveDelivery
            // needs when the switch is turned off.
            addTo(createShippingItemUI(model, hkPostDeliveryInfoView, false).apply {
                setTitle(title)
                setContent("")
                this.viewHolder = formModel.localMailOptions?.hkPostDelivery
            }.setOnShakeProofClickListener {
                toEditShipAnyDelivery(DMShipAnyServiceType.hkPostDelivery, formModel.localMailOptions?.hkPostDelivery)
            })
        }

    }

    /**
     * Shown before HK post delivery can be enabled. One button sends the user to set product
     * weights and the other opens the editor.
     */
    private fun showHKPostDeliveryDoorDialog() {
        val dialog = CommonTipAlertView(this)
        dialog.titleView.visibility = View.VISIBLE
        dialog.titleView.text = getString(R.string.TXT_Store_Delivery_HK_Post_Door_Delivery_Dialog_Title)
        dialog.descView.visibility = View.VISIBLE
        dialog.descView.text = getString(R.string.TXT_Store_Delivery_HK_Post_Door_Delivery_Dialog_Desc)

        val cancelBtn = CustomerActionButton(this)
        cancelBtn.titleView.text = getString(R.string.TXT_Store_Delivery_Setting_Product_Weight)
        cancelBtn.titleView.setTextColor(ColorUtils.shared.queryThemePrimaryColor(this))
        cancelBtn.button.setBackgroundResource(R.color.COLOR_White)
        // Starts HomeActivity with CLEAR_TASK and NEW_TASK, which ends the current task and so
        // this screen. The "SettingItemWeight" extra is set to true.
        cancelBtn.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(this, HomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("SettingItemWeight", true)
            startActivity(intent)
        }

        val okBtn = CustomerActionButton(this).apply {
            titleView.text = getString(R.string.TXT_APP_Ok)
        }
        // OK opens the editor with an empty option list. The switch stays off until a later
        // bindData sees hkPostDelivery options.
        okBtn.setOnClickListener {
            dialog.dismiss()
            toEditShipAnyDelivery(DMShipAnyServiceType.hkPostDelivery)
        }

        dialog.addActionButtons(cancelBtn, okBtn)
        dialog.show()
    }

}
