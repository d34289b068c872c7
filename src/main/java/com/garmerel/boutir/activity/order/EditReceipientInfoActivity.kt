/*
 * Lets the user edit the recipient details of an order passed in through the intent, then save
 * them or leave. The order is read once and handed to a Koin view model. The view model's LiveData
 * fill the form, show or hide each address block and open area pickers; a pick in a bottom sheet
 * goes back to the view model through its onChange methods. Saving checks the visible fields,
 * builds a map nested under "recipient", adds top-level order fields and sends it with onSaveData.
 * On SuccessAndBack the screen posts a sticky refresh event and finishes; pressing back first
 * compares the form with the order.
 */
package com.garmerel.boutir.activity.order

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.google.widgets.DropdownListWidget
import com.garmerel.boutir.activity.order.models.OrderModel
import com.garmerel.boutir.activity.order.models.ReceiverInfoModel
import com.garmerel.boutir.activity.order.viewModels.EditRecipientInfoViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.deliveryPayment.widget.DeliverySelectAreaBottomSheet
import com.garmerel.boutir.activity.store.models.ShippingType
import com.garmerel.boutir.app.EventConstantForOrder
import com.garmerel.boutir.model.CountryModel
import com.garmerel.boutir.model.StateModel
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.isEditTextEnable
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import com.garmerel.boutir.widget.theme.ThemeTextView
import io.branch.referral.util.CurrencyType
import kotlinx.android.synthetic.main.activity_edit_receipient_info.*
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class EditReceipientInfoActivity : BasicActivity() {

    companion object{
        /**
         * Intent extra key; the caller must store a Serializable OrderModel under it, or the cast
         * in orderModel fails the first time it is read.
         */
        const val EDITORDERKEY = "EDITORDERKEY"
    }

    /**
     * Read lazily because the intent is only usable once the activity exists; the cast to a
     * non-null OrderModel throws if the extra is missing or of another type.
     */
    private val orderModel by lazy{
        intent.getSerializableExtra(EDITORDERKEY) as OrderModel
    }
    /**
     * The same orderModel instance is given to the view model, so the first access to viewModel
     * also reads the intent extra.
     */
    private val viewModel: EditRecipientInfoViewModel by viewModel{ parametersOf(orderModel) }

    override fun setLayout(): Int {
        return R.layout.activity_edit_receipient_info
    }

    /**
     * Order matters: the dropdowns are styled before the observers start writing selections into
     * their hints, and click handlers are attached last.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        bindVM()
        initEvent()
    }

    /**
     * Back goes through confirmBack, which may offer to save instead of closing.
     */
    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon(){
        // The hot locker row is always added, even when its address is null; the backup row is
        // added only when spareAddress has text.
        orderModel.receiverInfo.let {
            selectCountryView.initCommon(this, R.string.TXT_Store_EasyParcel_Setting_Address_Country)
            selectStateView.initCommon(this, R.string.TXT_Store_EasyParcel_Setting_Address_State)
            selectCityView.initCommon(this, R.string.TXT_Store_EasyParcel_Setting_Address_City)
            selectDistrictView.initCommon(this, R.string.TXT_Store_Anteraja_Setting_District_Hint)
            // Prefilled with hotLockerAddress, the same value needToSave compares this field
            // against.
            editAddressView.setText(it.hotLockerAddress)
            editRemarkView.setText(orderModel.sellernote)
            createLockerView(R.string.TXT_Order_Detail_EFLocker_Hot_Title, it.hotLockerAddress)
            if(!it.spareAddress.isNullOrEmpty()) {
                createLockerView(R.string.TXT_Order_Detail_EFLocker_Backup_Title,
                    it.spareAddress)
            }
        }
    }

    private fun bindVM(){
        // A null form value is ignored, so the fields keep what they show.
        viewModel.updateFormLiveData.observe(this, Observer {
            if (it != null) bindData(it)
        })
        viewModel.updateSelectedCountry.observe(this, Observer {
            // Selections are kept in each dropdown's hint, which needToSave and verificationData
            // read back as the chosen value.
            selectCountryView.hint = it
        })
        viewModel.updateSelectedState.observe(this, Observer {
            editStateView.setContent(it)
            selectStateView.hint = it
        })
        viewModel.updateSelectedCity.observe(this, Observer {
            editCityView.setContent(it)
            selectCityView.hint = it
        })
        viewModel.updateSelectedDistrict.observe(this, Observer {
            selectDistrictView.hint = it
        })
        // An empty list never opens a picker, so the tap seems to do nothing.
        viewModel.loadCountrySubject.observe(this, Observer {
            if(it.isNotEmpty())
            openCountryListView(it)
        })
        viewModel.loadStateSubject.observe(this, Observer {
            if(it.isNotEmpty())
            openStateListView(it)
        })
        viewModel.loadCitySubject.observe(this, Observer {
            if(it.isNotEmpty())
            openCityListView(it)
        })
        viewModel.loadDistrictSubject.observe(this, Observer {
            if(it.isNotEmpty())
                openDistrictListView(it)
        })

        // These visibility flags also decide which fields verificationData requires and sends,
        // because it reads their current values.
        viewModel.showCountrySubject.observe(this, Observer {
            countryContainerView.visibility = if(it) View.VISIBLE else View.GONE
        })
        viewModel.showSelectStateSubject.observe(this, Observer {
            selectStateViewContainer.visibility = if(it) View.VISIBLE else View.GONE
        })
        viewModel.showEditStateSubject.observe(this, Observer {
            editStateViewContainer.visibility = if(it) View.VISIBLE else View.GONE
        })
        viewModel.showSelectCitySubject.observe(this, Observer {
            selectCityViewContainer.visibility = if(it) View.VISIBLE else View.GONE
        })
        viewModel.showEditCitySubject.observe(this, Observer {
            editCityViewContainer.visibility = if(it) View.VISIBLE else View.GONE
        })
        viewModel.showDistrictSubject.observe(this, Observer {
            selectDistrictViewContainer.visibility = if(it) View.VISIBLE else View.GONE
            subDistrictViewContainer.visibility = if(it) View.VISIBLE else View.GONE
        })
        // This and showAddressSubject drive the same two views in opposite ways, so whichever
        // emits last decides whether the locker rows or the address card are visible.
        viewModel.showLockerAddressSubject.observe(this, Observer {
            editAddressCardLayout.visibility = if(!it) View.VISIBLE else View.GONE
            lockerAddressContainerView.visibility = if(!it) View.GONE else View.VISIBLE
        })
        viewModel.showAddressSubject.observe(this, Observer {
            editAddressCardLayout.visibility = if(it) View.VISIBLE else View.GONE
            lockerAddressContainerView.visibility = if(!it) View.VISIBLE else View.GONE
            // For local pickup the address field is read-only and its card takes the receiver
            // address title.
            val canChangeAddress = orderModel.getOrderDeliveryType()!= ShippingType.LocalPickup
            editAddressView.isEditTextEnable(canChangeAddress)
            if(!canChangeAddress) editAddressCardTitle.text = getString(R.string.TXT_Order_Detail_Receiver_Address_Title)
        })
        viewModel.showPostCodeSubject.observe(this, Observer {
            postCodeContainerView.visibility = if(it) View.VISIBLE else View.GONE
        })
        // Failure shows a dialog only when the throwable has a message. SuccessAndBack posts a
        // sticky EventBus event, which the bus keeps for subscribers that register later, before
        // closing.
        viewModel.loadingStatus.observe(this, Observer {
            when (it) {
                is OutputProtocolType.Loading -> {
                    hideKB()
                    showLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    it.throwable.message?.let { it1 -> showMessageDialog(it1) }
                }
                is OutputProtocolType.Success -> {
                    hideLoading()
                }
                is OutputProtocolType.SuccessAndBack -> {
                    hideLoading()
                    EventBus.getDefault().postSticky(EventConstantForOrder.onRefreshOrderDetail(true))
                    finish()
                }
                else -> { }
            }
        })
    }

    private fun initEvent(){
        toolbar.leftIconView.setOnShakeProofClickListener {
            onBackPressed()
        }.addTo()
        // The toolbar's right text saves the form.
        toolbar.rightTextView.setOnShakeProofClickListener {
            callService()
        }.addTo()
        selectCountryView.setOnShakeProofClickListener {
            hideKB()
            viewModel.getCountryActionItems()
        }.addTo()
        // Which list loads depends on the order currency: MYR loads states, IDR loads provinces,
        // and any other currency loads nothing.
        selectStateView.setOnShakeProofClickListener {
            hideKB()
            if(orderModel.currency == CurrencyType.MYR.name) {
                viewModel.getStateActionItems()
            }
            if(orderModel.currency == CurrencyType.IDR.name) {
                viewModel.getProvinceActionItems()
            }
        }.addTo()
        selectCityView.setOnShakeProofClickListener {
            hideKB()
            // Only an empty string blocks the city picker; a state value that is still null
            // compares as not true, so the city list is requested anyway.
            if(viewModel.updateSelectedState.value?.isEmpty() == true) {
                showMessageDialog(getString(R.string.TXT_PROMOTION_Please_Select) + getString(R.string.TXT_Store_EasyParcel_Setting_Address_State))
                return@setOnShakeProofClickListener
            }
            viewModel.getCityActionItems()
        }.addTo()
        selectDistrictView.setOnShakeProofClickListener {
            hideKB()
            // Same rule for districts: an empty city string shows the prompt, while a null city
            // does not.
            if(viewModel.updateSelectedCity.value?.isEmpty() == true) {
                showMessageDialog(getString(R.string.TXT_PROMOTION_Please_Select) + getString(R.string.TXT_Store_EasyParcel_Setting_Address_City))
                return@setOnShakeProofClickListener
            }
            viewModel.getDistrictActionItems()
        }.addTo()
    }

    /**
     * The name field gets firstName and lastName joined with no separator, e.g. "Ann" and "Lee"
     * give "AnnLee". District and sub-district come from the order itself, not from the receiver
     * model.
     */
    private fun bindData(receiverModel: ReceiverInfoModel) {
            editNameView.setContent(receiverModel.firstName + receiverModel.lastName.orEmpty())
            editPhoneView.setContent(receiverModel.phone)
            selectCountryView.hint = receiverModel.country
            editCityView.setContent(receiverModel.city)
            editPostCodeView.setContent(receiverModel.postCode.orEmpty())
            selectStateView.hint = receiverModel.addressState
            editStateView.setContent(receiverModel.addressState.orEmpty())
            selectStateView.hint = receiverModel.addressState
            selectCityView.hint = receiverModel.city
            selectDistrictView.hint = orderModel.district.orEmpty()
            editSubDistrictView.setContent(orderModel.subDistrict.orEmpty())
            editPostCodeView.setContent(receiverModel.postCode.orEmpty())
    }

    private fun createLockerView(titleRes: Int, address: String?) {
        // Inflated without attaching so the row can be styled first and then added once with
        // addView.
        val addressGroupView = LayoutInflater.from(this).inflate(R.layout.widget_locker_address, detailLockerContainerView, false)
        addressGroupView.findViewById<AppCompatTextView>(R.id.titleView).setTextColor(ColorUtils.shared.getColor(this, R.color.greyaa))
        addressGroupView.findViewById<ThemeTextView>(R.id.messageView).setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_Main_Blue_Text))
        addressGroupView.findViewById<AppCompatTextView>(R.id.titleView).text = getString(titleRes)
        addressGroupView.findViewById<ThemeTextView>(R.id.messageView).text = address
        addressGroupView.findViewById<View>(R.id.bottomLine).visibility = View.GONE
        detailLockerContainerView.addView(addressGroupView)
    }

    /**
     * Returns true when any shown value differs from the order after trimming. Example: the city
     * is "Ipoh", the city edit field is empty but the city dropdown hint is "Ipoh", so city counts
     * as unchanged.
     */
    private fun needToSave(): Boolean {
        val receiverInfo = orderModel.receiverInfo

        // State and city count as unchanged when either the edit field or the dropdown still matches
        return !(receiverInfo.firstName == editNameView.content.trim() &&
                receiverInfo.phone == editPhoneView.content.trim() &&
                receiverInfo.country == selectCountryView.hint?.trim() &&
                (receiverInfo.addressState == editStateView.content.trim() ||
                receiverInfo.addressState == selectStateView.hint?.trim()) &&
                (receiverInfo.city == editCityView.content.trim() ||
                receiverInfo.city == selectCityView.hint?.trim()) &&
                orderModel.district == selectDistrictView.hint?.trim() &&
                orderModel.subDistrict == editSubDistrictView.content.trim() &&
                receiverInfo.postCode == editPostCodeView.content.trim() &&
                receiverInfo.hotLockerAddress == editAddressView.text.trim().toString())
    }

    /**
     * Checks fields in a fixed order and throws BTThrowable with code 699 at the first empty
     * required field. Its message is the input prompt, " : ", then the field name. A field is
     * required only while its container flag is true.
     */
    private fun verificationData(): HashMap<String, Any> {
        hideKB()
        val name = editNameView.content.trim()
        val phone = editPhoneView.content.trim()
        val country = selectCountryView.hint?.trim() ?: ""
        // A non-empty dropdown hint wins over the edit field. Example: hint "Selangor" gives
        // "Selangor" whatever the edit field holds; a null or "" hint falls back to the edit
        // field's text.
        val state = (if(selectStateView.hint.isNullOrEmpty()) editStateView.content else selectStateView.hint!!).trim()
        val city = (if(selectCityView.hint.isNullOrEmpty()) editCityView.content else selectCityView.hint!!).trim()
        val district = selectDistrictView.hint?.trim() ?: ""
        val subDistrict = editSubDistrictView.content.trim()
        val postcode = editPostCodeView.content.trim()
        val map: HashMap<String, Any> = HashMap()

        if(name.isEmpty()) throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_STORE_Delivery_Name), 699)
        if(phone.isEmpty()) throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_STORE_Delivery_Phone_Num), 699)
        // Comparing with true makes a flag that has not yet emitted count as hidden, so that field
        // is neither checked nor sent.
        if(viewModel.showCountrySubject.value == true) {
            if(country.isEmpty()) throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_Store_EasyParcel_Setting_Address_Country), 699)
            map["country"] = country
        }
        // State is required when either the dropdown or the free-text container is shown; city
        // below follows the same rule.
        if(viewModel.showSelectStateSubject.value == true || viewModel.showEditStateSubject.value == true) {
            if(state.isEmpty()) throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_Store_EasyParcel_Setting_Address_State), 699)
            map["address_state"] = state
        }
        if(viewModel.showSelectCitySubject.value == true || viewModel.showEditCitySubject.value == true) {
            if(city.isEmpty()) throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_Store_EasyParcel_Setting_Address_City), 699)
            map["city"] = city
        }
        // When districts are shown, both district and sub-district must be filled.
        if(viewModel.showDistrictSubject.value == true) {
            if(district.isEmpty()) throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_Store_Anteraja_Setting_District_Hint), 699)
            map["district"] = district
            if(subDistrict.isEmpty()) throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_Store_Anteraja_Setting_Sub_District_Hint), 699)
            map["sub_district"] = subDistrict
        }
        if(viewModel.showPostCodeSubject.value == true) {
            if(postcode.isEmpty()) throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_Store_EasyParcel_Setting_Address_Postcode), 699)
            map["zip_code"] = postcode
        }
        // Locker and local pickup orders send an empty local address instead of the edited one
        val type = orderModel.itemShippingOption?.getShippingType()
        // If the order has no shipping option, type is null and the else branch requires a typed
        // address.
        val local_address = if(type == ShippingType.LockerLife ||
                                    type == ShippingType.EFLocker ||
                                    type == ShippingType.EFLockerFC ||
                                    type == ShippingType.AlfredLocker ||
                                    type == ShippingType.LocalPickup) {
            ""
        } else {
            val reason = editAddressView.text.toString().trim()
            if(reason.isEmpty()) throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_ORDER_Address), 699)
            reason
        }
        map["local_address"] = local_address
        map["first_name"] = name
        map["phone"] = phone
        // The fields are nested under "recipient"; callService then adds order_id and sellernote
        // beside it at the top level.
        return hashMapOf<String, Any>("recipient" to map)
    }

    private fun callService() {
        // Only BTThrowable is caught, so a validation failure shows its message and nothing is
        // sent.
        try {
            val map = verificationData()
            map["order_id"] = orderModel.id
            val postscript = editRemarkView.text.toString()
            // The remark is trimmed but not required, so an empty sellernote is still sent.
            map["sellernote"] = postscript.trim()
            viewModel.onSaveData(orderModel.id, map)
        }catch (throwable: BTThrowable) {
            showMessageDialog(throwable.message)
        }
    }

    private fun confirmBack() {
        val title = getString(R.string.TXT_STORE_Save_Before_Back)
        // With no changes the screen just closes. Otherwise a confirmed dialog saves, and the
        // screen closes only when loadingStatus reports SuccessAndBack; a false answer does
        // nothing more here.
        if(needToSave()) {
            showConfirmDialog(title, true) {
                if(it) {
                    callService()
                }
            }
        } else {
            finish()
        }
    }

    private fun openCountryListView(items: List<CountryModel>) {
        // Each row shows fullName and carries shortName, and the current selection is marked by
        // comparing it with shortName.
        val data = items.map {
            onCreateActionItem(
                it.fullName,
                it.shortName,
                viewModel.updateSelectedCountry.value == it.shortName
            )
        }
        DeliverySelectAreaBottomSheet().create(this, data, {
            // The picked row's shortName goes to the view model, which reports the new value
            // through updateSelectedCountry.
            viewModel.onChangeSelectedCountry(it.obj)
        })
    }

    private fun openStateListView(items: List<StateModel>) {
        val data = items.map {
            onCreateActionItem(
                it.fullName,
                it.shortName,
                viewModel.updateSelectedState.value == it.shortName
            )
        }
        DeliverySelectAreaBottomSheet().create(this, data, {
            viewModel.onChangeSelectedState(it.obj)
        })
    }

    private fun openCityListView(items: List<String>) {
        // Plain strings serve as both label and value, and no row is marked selected.
        val data = items.map { onCreateActionItem(it, it, false) }
        DeliverySelectAreaBottomSheet().create(this, data, {
            viewModel.onChangeSelectedCity(it.obj)
        })
    }

    private fun openDistrictListView(items: List<String>) {
        val data = items.map { onCreateActionItem(it, it, false) }
        DeliverySelectAreaBottomSheet().create(this, data, {
            viewModel.onChangeSelectedDistrict(it.obj)
        })
    }

    /**
     * Builds one picker row; obj is set after construction and handed back as it.obj when the row
     * is picked.
     */
    private fun onCreateActionItem(
        fullName: String,
        shortName: String,
        isSelect: Boolean
    ): ActionItemModel {
        return ActionItemModel(
            name = fullName,
            isSelected = isSelect,
            isUseDefaultSelectColor = true
        ).apply {
            obj = shortName
        }
    }

    /**
     * Extension used only inside this activity; the title comes from the activity's getString. The
     * subtitle stays visible with blue text and hint colors because the selection is shown through
     * the hint.
     */
    private fun DropdownListWidget.initCommon(context: Context, titleRes: Int) {
        title = getString(titleRes)
        getTitleView().setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Theme_text))
        isHiddenSubTitle = false
        getSubTitleView().setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Main_Blue_Text))
        getSubTitleView().setHintTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Main_Blue_Text))
        setBackgroundDrawable(R.drawable.bg_white)
    }
}
