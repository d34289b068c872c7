/*
 * Backs a screen for editing an order's recipient address. It exposes the form data, the selected
 * country, state, city and district, and the option lists as LiveData. Construction copies the
 * order's receiver info into the form and selection streams. It then sets which address sub-views
 * are visible from the order's currency, shipping option and delivery type. The get…ActionItems
 * methods load each option list once and re-emit the cached list on later calls. The
 * onChangeSelected… methods form a cascade: changing a level clears every level below it and that
 * level's loaded list, so the next get call for that level fetches fresh options.
 */
package com.garmerel.boutir.activity.order.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.order.models.OrderModel
import com.garmerel.boutir.activity.order.models.ReceiverInfoModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.models.ShippingType
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.isEnableEditOrderReceiverInfo
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getAnterajaLocationsData
import com.garmerel.boutir.model.CountryModel
import com.garmerel.boutir.model.StateModel
import io.branch.referral.util.CurrencyType
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class EditRecipientInfoViewModel(var orderModel: OrderModel) : BaseViewModel() {

    private val _updateFormLiveData = MutableLiveData<ReceiverInfoModel>()
    val updateFormLiveData: LiveData<ReceiverInfoModel> = _updateFormLiveData

    /**
     * The option-list backing fields are internal rather than private, so module code can write
     * results into them, such as the loader objects built with this view model. An empty list
     * means not loaded yet.
     */
    internal val _loadCountrySubject = MutableLiveData<List<CountryModel>>()
    val loadCountrySubject: LiveData<List<CountryModel>> = _loadCountrySubject

    internal val _loadStateSubject = MutableLiveData<List<StateModel>>()
    val loadStateSubject: LiveData<List<StateModel>> = _loadStateSubject

    internal val _loadCitySubject = MutableLiveData<List<String>>()
    val loadCitySubject: LiveData<List<String>> = _loadCitySubject

    internal val _loadDistrictSubject = MutableLiveData<List<String>>()
    val loadDistrictSubject: LiveData<List<String>> = _loadDistrictSubject

    private val _updateSelectedCountry = MutableLiveData<String>()
    val updateSelectedCountry: LiveData<String> = _updateSelectedCountry

    private val _updateSelectedState = MutableLiveData<String>()
    val updateSelectedState: LiveData<String> = _updateSelectedState

    private val _updateSelectedCity = MutableLiveData<String>()
    val updateSelectedCity: LiveData<String> = _updateSelectedCity

    private val _updateSelectedDistrict = MutableLiveData<String>()
    val updateSelectedDistrict: LiveData<String> = _updateSelectedDistrict


    /**
     * Receiver info taken from the order at construction; init publishes it once through
     * updateFormLiveData.
     */
    private val receiverModel: ReceiverInfoModel

    // region SubView Visibility
    private val _showCountrySubject: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Visibility flags for the form's sub-views, where true shows the field. They are written with
     * postValue, so when several posts happen before the main thread runs, observers receive only
     * the last one.
     */
    val showCountrySubject: LiveData<Boolean> = _showCountrySubject
    private val _showSelectStateSubject: MutableLiveData<Boolean> = MutableLiveData()
    val showSelectStateSubject: LiveData<Boolean> = _showSelectStateSubject
    private val _showEditStateSubject: MutableLiveData<Boolean> = MutableLiveData()
    val showEditStateSubject: LiveData<Boolean> = _showEditStateSubject
    private val _showSelectCitySubject: MutableLiveData<Boolean> = MutableLiveData()
    val showSelectCitySubject: LiveData<Boolean> = _showSelectCitySubject
    private val _showEditCitySubject: MutableLiveData<Boolean> = MutableLiveData()
    val showEditCitySubject: LiveData<Boolean> = _showEditCitySubject
    private val _showDistrictSubject: MutableLiveData<Boolean> = MutableLiveData()
    val showDistrictSubject: LiveData<Boolean> = _showDistrictSubject
    private val _showLockerAddressSubject: MutableLiveData<Boolean> = MutableLiveData()
    val showLockerAddressSubject: LiveData<Boolean> = _showLockerAddressSubject
    private val _showAddressSubject: MutableLiveData<Boolean> = MutableLiveData()
    val showAddressSubject: LiveData<Boolean> = _showAddressSubject
    private val _showPostCodeSubject: MutableLiveData<Boolean> = MutableLiveData()
    val showPostCodeSubject: LiveData<Boolean> = _showPostCodeSubject
    // endregion

    init {
        // The selection streams are set synchronously with setValue before setupViews runs,
        // because setupSubViewForMY reads _updateSelectedCountry.value. The state falls back to ""
        // so that it is not null when getCityActionItems reads it.
        receiverModel = orderModel.receiverInfo
        _updateFormLiveData.value = receiverModel
        _updateSelectedCountry.value = receiverModel.country
        _updateSelectedState.value = receiverModel.addressState ?: ""
        _updateSelectedCity.value = receiverModel.city

        setupViews()
    }

    private fun setupViews() {
        // Everything is hidden first and then re-posted by the currency branch. For a currency
        // other than MYR or IDR no branch matches, and these seven flags stay false. The locker
        // and address flags are not touched by hideAllSubView; setupAddressSubView sets them.
        this.hideAllSubView()
        when (orderModel.currency) {
            CurrencyType.MYR.name -> {
                this.setupSubViewForMY()
            }
            CurrencyType.IDR.name -> {
                this.setupSubViewForID()
            }
        }
        this.setupAddressSubView()
    }

    private fun hideAllSubView() {
        _showCountrySubject.postValue(false)
        _showSelectStateSubject.postValue(false)
        _showEditStateSubject.postValue(false)
        _showSelectCitySubject.postValue(false)
        _showEditCitySubject.postValue(false)
        _showDistrictSubject.postValue(false)
        _showPostCodeSubject.postValue(false)
    }

    private fun setupSubViewForMY() {
        val itemShippingOption = orderModel.itemShippingOption
        // Any shipping type other than AirMail counts as true here, including a missing shipping
        // option, since null compares unequal. Example: AirMail with the order's country equal to
        // the default country's short name shows the country, shows the state picker and hides the
        // free-text state. AirMail with another country swaps the two state fields.
        val isHKShipping = itemShippingOption?.getShippingType() != ShippingType.AirMail
        val defaultCountry = CountryModel.defaultCountry()
        _showCountrySubject.postValue(isHKShipping.not())
        _showSelectStateSubject.postValue(isHKShipping || _updateSelectedCountry.value == (defaultCountry.shortName))
        _showEditStateSubject.postValue(isHKShipping.not() && _updateSelectedCountry.value != (defaultCountry.shortName))
        _showEditCitySubject.postValue(true)
        _showSelectCitySubject.postValue(false)
        _showDistrictSubject.postValue(false)
        _showPostCodeSubject.postValue(true)
    }

    private fun setupSubViewForID() {
        val itemShippingOption = orderModel.itemShippingOption
        // As in the MYR branch, a null shipping option counts as expedition. Expedition orders use
        // the state and city pickers, while AirMail orders show the country and the free-text
        // state field with no city field at all.
        val isExpeditionShipping =
            itemShippingOption?.getShippingType() != ShippingType.AirMail


        _showCountrySubject.postValue(isExpeditionShipping.not())
        _showEditStateSubject.postValue(isExpeditionShipping.not())
        _showSelectStateSubject.postValue(isExpeditionShipping)
        _showEditCitySubject.postValue(false)
        _showSelectCitySubject.postValue(isExpeditionShipping)

        // The district picker also requires the remote config switch; the city picker has no such
        // gate.
        val canShowDistrict = isExpeditionShipping &&
                ConfigManager.shared.isEnableEditOrderReceiverInfo()
        _showDistrictSubject.postValue(canShowDistrict)
        _showPostCodeSubject.postValue(true)
    }

    private fun setupAddressSubView() {
        // Exactly one of the locker address and the plain address is shown: the locker one when
        // the delivery type matches any of these seven types.
        val showLocker = arrayOf(
            ShippingType.SFPickup,
            ShippingType.ZTOPickup,
            ShippingType.EFLocker,
            ShippingType.EFLockerFC,
            ShippingType.AlfredLocker,
            ShippingType.LockerLife,
            ShippingType.HKPostPickup
        ).any { it == orderModel.getOrderDeliveryType() }
        _showLockerAddressSubject.postValue(showLocker)
        _showAddressSubject.postValue(!showLocker)
    }

    fun onSaveData(orderId: String, params: HashMap<String, Any>) {
        // Runs in viewModelScope, so the save is cancelled if the view model is cleared before it
        // finishes.
        viewModelScope.launch {
            saveData(orderId, params)
        }
    }

    fun getCountryActionItems() {
        val countries = _loadCountrySubject.value ?: listOf()
        // An empty list triggers a fetch, whether it was never loaded or was cleared by a
        // selection change. Otherwise the same list is set again so observers are notified to show
        // it.
        if (countries.isEmpty()) {
            viewModelScope.launch {
                loadCountryActionItems()
            }
        } else {
            _loadCountrySubject.value = countries
        }
    }

    fun getStateActionItems() {
        val states = _loadStateSubject.value ?: listOf()
        if (states.isEmpty()) {
            viewModelScope.launch {
                loadStateActionItems()
            }
        } else {
            _loadStateSubject.value = states
        }
    }

    fun getProvinceActionItems() {
        // Provinces share _loadStateSubject with getStateActionItems, so whichever loads first
        // fills the list the other returns.
        val provinces = _loadStateSubject.value ?: listOf()
        if (provinces.isEmpty()) {
            viewModelScope.launch {
                ProvinceActionItemsLoader(this@EditRecipientInfoViewModel).load()
            }
        } else {
            _loadStateSubject.value = provinces
        }
    }

    // Anteraja 需要讓 city 隨 province 變動
    fun getCityActionItems() {
        val cities = _loadCitySubject.value ?: listOf()
        if (cities.isEmpty()) {
            viewModelScope.launch {
                flow {
                    // The province is the current state selection. The !! holds because init and
                    // every selection change write a non-null string, though it is empty before a
                    // state is chosen or after a country change.
                    val cityResult = RxServiceFactory.shared.getAnterajaLocationsData(
                        hashMapOf(
                            "province" to (updateSelectedState.value!!)
                        )
                    )

                    // The call returns a pair of result and error. A non-null error is thrown,
                    // ending the flow before emit, so the city list keeps its empty value.
                    cityResult.second?.let {
                        throw it
                    }

                    emit(cityResult.first)
                }.onStart {
                    loadingStatus.postValue(OutputProtocolType.Loading)
                }.collect {
                    // A null result is stored as an empty list, which the next call treats as not
                    // loaded and fetches again.
                    _loadCitySubject.value = it ?: listOf()
                }
            }
        } else {
            _loadCitySubject.value = cities
        }
    }

    // 只有印尼 Expedition 的才有地區
    fun getDistrictActionItems() {
        // Cached like the other lists; every country, state or city change empties the district
        // list.
        val districts = _loadDistrictSubject.value ?: listOf()
        if (districts.isEmpty()) {
            viewModelScope.launch {
                DistrictActionItemsLoader(this@EditRecipientInfoViewModel).load()
            }
        } else {
            _loadDistrictSubject.value = districts
        }
    }

    fun onChangeSelectedCountry(source: Any?) {
        // A non-String source becomes an empty string, and an empty string is ignored, leaving
        // every selection unchanged.
        val shortName = ((source as? String) ?: "")
        if (shortName.isNullOrEmpty()) {
            return
        }
        _updateSelectedCountry.value = shortName
        // Changing country clears the state, city and district selections and empties the city and
        // district lists. The state list is left as loaded.
        _updateSelectedState.value = ""
        _updateSelectedCity.value = ""
        _updateSelectedDistrict.value = ""
        _loadCitySubject.value = listOf()
        _loadDistrictSubject.value = listOf()
        val defaultCountry = CountryModel.defaultCountry()
        // The default country picks its state from a list, while any other country gets the
        // free-text state field.
        _showSelectStateSubject.postValue(shortName == defaultCountry.shortName)
        _showEditStateSubject.postValue(shortName != defaultCountry.shortName)
    }

    fun onChangeSelectedState(source: Any?) {
        val province = ((source as? String) ?: "")
        if (province.isNullOrEmpty()) {
            return
        }
        // Example: picking a new province clears the city and district and their lists, so the
        // next getCityActionItems requests cities for that province.
        _updateSelectedState.value = province
        _updateSelectedCity.value = ""
        _updateSelectedDistrict.value = ""
        _loadCitySubject.value = listOf()
        _loadDistrictSubject.value = listOf()
    }

    fun onChangeSelectedCity(source: Any?) {
        val city = ((source as? String) ?: "")
        if (city.isNullOrEmpty()) {
            return
        }
        // Only the district level depends on the city, so only it is reset.
        _updateSelectedCity.value = city
        _updateSelectedDistrict.value = ""
        _loadDistrictSubject.value = listOf()
    }

    fun onChangeSelectedDistrict(source: Any?) {
        val district = ((source as? String) ?: "")
        if (district.isNullOrEmpty()) {
            return
        }
        // District is the last level, so nothing below it is cleared.
        _updateSelectedDistrict.value = district
    }
}
