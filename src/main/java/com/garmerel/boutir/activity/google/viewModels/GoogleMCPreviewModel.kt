/*
 * Drives the Google Merchant Center preview and edit form: it turns account and merchant-center
 * status streams into form and error state, and lets the user change country, province and city
 * before saving. In init, a default country taken from the locale is replaced by the account's
 * country, and bindData then builds the form and pushes the country, province and city values.
 * Province and city lists are fetched on demand and cached in provinceList and cityList. Changing
 * the country clears both caches, and changing the province clears the city cache, so the next
 * onChangeProvince or onChangeCity call fetches again for the new selection. onSave sends the
 * edits, reloads the store and reports progress through loadingStatus.
 */
package com.garmerel.boutir.activity.google.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.google.models.MerchantCenterStatusModel
import com.garmerel.boutir.activity.launch.country.models.Country
import com.garmerel.boutir.activity.launch.country.models.NewStateProvinceModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.isEnableGMCVerifyPhoneInfo
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import com.garmerel.boutir.manager.rx.onSuspendEditStoreInfo
import com.garmerel.boutir.manager.rx.onReImportProduct
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.LanguageUtil
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GoogleMCPreviewModel : BaseViewModel() {
    private val _formModelLiveData = MutableLiveData<GoogleMCPreviewFormModel>()
    val formModelLiveData: LiveData<GoogleMCPreviewFormModel>
        get() = _formModelLiveData

    /**
     * Country whose short name is sent with every province and city request and which decides
     * dropdown and post-code visibility; it must be set before the init subscriptions run because
     * their callbacks read it.
     */
    private var selectedCountryModel: Country

    private val _cityListLiveData = MutableLiveData<List<Any>>()
    val cityListLiveData: LiveData<List<Any>>
        get() = _cityListLiveData

    private val _updateCountryLiveData = MutableLiveData<Country>()
    val updateCountryLiveData: LiveData<Country>
        get() = _updateCountryLiveData

    private val _updateCountryCodeLiveData = MutableLiveData<Country>()
    val updateCountryCodeLiveData: LiveData<Country>
        get() = _updateCountryCodeLiveData

    private val _updateProvinceLiveData = MutableLiveData<Any>()
    val updateProvinceLiveData: LiveData<Any>
        get() = _updateProvinceLiveData

    private val _updateCityLiveData = MutableLiveData<Any>()
    val updateCityLiveData: LiveData<Any>
        get() = _updateCityLiveData

    private val _showProvinceDropDownLiveData = MutableLiveData<Boolean>()
    val showProvinceDropDownLiveData: LiveData<Boolean>
        get() = _showProvinceDropDownLiveData

    private val _showCityDropDownLiveData = MutableLiveData<Boolean>()
    val showCityDropDownLiveData: LiveData<Boolean>
        get() = _showCityDropDownLiveData

    private val _showPostCodeLiveData = MutableLiveData<Boolean>()
    val showPostCodeLiveData: LiveData<Boolean>
        get() = _showPostCodeLiveData

    private val _provinceListLiveData = MutableLiveData<List<Any>>()
    val provinceListLiveData: LiveData<List<Any>>
        get() = _provinceListLiveData

    /**
     * Written both by the merchant-center status subscription and by bindData's phone check, so
     * the value seen here depends on which stream emitted last.
     */
    private val _hasErrorLiveData = MutableLiveData<GMCErrorFormModel>()
    val hasErrorLiveData: LiveData<GMCErrorFormModel>
        get() = _hasErrorLiveData

    /**
     * Latest merchant-center status; null until rxGoogleAdAccountInfo emits, or when its value
     * carries no status.
     */
    var mcSateModel: MerchantCenterStatusModel? = null
        private set
    /**
     * Empty means not loaded yet; the list is cleared whenever the country changes so the next
     * onChangeProvince fetches again.
     */
    private var provinceList = mutableListOf<Any>()
    private var cityList = mutableListOf<Any>()

    /**
     * Decides where onUpdateCountry sends a picked country: true updates only the phone country
     * code, false replaces the address country and resets province and city.
     */
    var isChangePhoneCountryCode = false

    init {

        selectedCountryModel = Country()
        selectedCountryModel.countryShortName = LanguageUtil.getCountryShortName()


        // gmc error info
        disposables.add(
            App.me.rxGoogleAdAccountInfo.subscribeBy(
                onError = { },
                onNext = { res ->
                    mcSateModel = res.value?.merchantCenterStatus
                    var errorModel = GMCErrorFormModel()
                    mcSateModel?.let {
                        // Only a status that is present fills the error; showActionButton true
                        // marks it as a merchant-center error, which bindData keeps instead of the
                        // phone message. With no status, a default GMCErrorFormModel is posted
                        // unchanged.
                        errorModel.hasError = it.hasError
                        errorModel.showActionButton = true
                        errorModel.errorMsg = it.getErrorMsg()
                    }
                    _hasErrorLiveData.value = errorModel
                }
            )
        )

        // config country data
        disposables.add(
            App.me.rxAccount.subscribeBy(
                onError = { },
                onNext = { res ->
                    res.value?.let {
                        it.countryCodeAlpha_2?.let {
                            // The account country overrides the locale default, and the currency
                            // is copied before bindData because bindData reads
                            // selectedCountryModel to choose dropdowns.
                            selectedCountryModel.countryShortName = it
                        }

                        selectedCountryModel.currency = it.currency
                        bindData(it)
                    }
                }
            )
        )

        // The first province load shows no loading state and uses whatever short name
        // selectedCountryModel holds when init reaches this line.
        onChangeProvince(isFirstTimeLoadData = true)
    }

    private fun bindData(account: Account) {
        val formModel = GoogleMCPreviewFormModel()
        formModel.email = account.googleMerchantCenterUserEmail
        formModel.gmcId = account.googleMerchantCenterID
        account.googleMerchantCenterCountry?.displayName?.let {
            formModel.region = it
        }
        account.googleMerchantCenterLanguage?.displayName?.let {
            formModel.language = it
        }

        formModel.fullAddress = account.internalAddress
        formModel.isVerifyPhone = account.gmcPhoneVerified
        // An empty country_code is ignored so the form model keeps its own default countryCode.
        account.country_code?.let {
            if (it.isNotEmpty()) {
                formModel.countryCode = it
            }
        }
        formModel.phone = account.phone ?: ""
        formModel.showPhoneView = formModel.phone.isNotEmpty()
        // For example, countryCode "852" and phone "12345678" give "+852 12345678".
        formModel.displayPhone = "+${formModel.countryCode} ${formModel.phone}"
        formModel.province = account.internalState
        formModel.city = account.internalCity
        formModel.postCode = account.internalZipCode

        // The first line becomes address1 and the remaining lines are joined with no separator, so
        // "A\nB\nC" gives address1 "A" and address2 "BC".
        val tempAddressUnit = account.internalAddress.split("\n").toMutableList()
        if (tempAddressUnit.isNotEmpty()) {
            formModel.address1 = tempAddressUnit.removeFirst()
            formModel.address2 = tempAddressUnit.joinToString("")
        }

        // HK, MY and ID use dropdowns for province and city, and HK alone hides the post code;
        // onUpdateCountry applies the same rule.
        if (selectedCountryModel.isHK() || selectedCountryModel.isMY() || selectedCountryModel.isID()) {
            formModel.showProvinceDropdown = true
            formModel.showCityDropdown = true
        } else {
            formModel.showProvinceDropdown = false
            formModel.showCityDropdown = false
        }

        formModel.showPostCode = !selectedCountryModel.isHK()

        _updateCountryLiveData.value = selectedCountryModel
        // The phone code is emitted as a separate Country that carries only countryCode.
        var code = Country()
        code.countryCode = formModel.countryCode
        _updateCountryCodeLiveData.value = code

        _updateProvinceLiveData.value = account.internalState
        _updateCityLiveData.value = account.internalCity

        _formModelLiveData.value = formModel


        // 如果phone verified未通過，就顯示error message
        if (ConfigManager.shared.isEnableGMCVerifyPhoneInfo()) {
            // With the config flag on, an existing merchant-center error with an action button is
            // kept; any other state is replaced by the phone-not-verified message without an
            // action button.
            val errorModel = _hasErrorLiveData.value ?: GMCErrorFormModel()
            if (errorModel.hasError && errorModel.showActionButton) {
                return
            } else {
                errorModel.hasError = true
                errorModel.showActionButton = false
                errorModel.errorMsg = R.string.TXT_Promotion_GMC_Phone_Not_Verify_Erro_Hint
                _hasErrorLiveData.value = errorModel
            }
        }
    }


    fun onChangeProvince(isFirstTimeLoadData: Boolean = false) {
        // A cached list is re-emitted without a request. On failure nothing is emitted and the
        // list stays empty, so the next call tries again.
        if (provinceList.isEmpty()) {
            if (!isFirstTimeLoadData) {
                loadingStatus.postValue(OutputProtocolType.Loading)
            }
            viewModelScope.launch {
                apiCall(call = { service.getCountryProvinces(selectedCountryModel.countryShortName) },
                    onSuccess = { res ->
                        provinceList.clear()
                        res.value?.provinces?.also { ProvinceList ->
                            when (val provinceModel = ProvinceList.provinceModel) {
                                is List<*> -> {
                                    // A list payload is copied with null entries dropped.
                                    provinceList.addAll(provinceModel.filterNotNull())
                                }

                                is Map<*, *> -> {
                                    // A map payload contributes its values. If the values are not
                                    // a MutableCollection at runtime, the safe cast yields null
                                    // and nothing is added, and the element type is not checked.
                                    val model = provinceModel.values as? MutableCollection<NewStateProvinceModel>
                                    model?.let {
                                        provinceList.addAll(it)
                                    }

                                }
                            }

                        }

                        _provinceListLiveData.value = provinceList
                    },
                    onFailure = { value ->
                        // do nothing
                    }
                )
            }

        } else {
            _provinceListLiveData.value = provinceList
        }
    }

    fun onChangeCity(isFirstTimeLoadData: Boolean = false) {
        if (cityList.isEmpty()) {
            var provinceId = ""
            // The province id comes from a String as is, or from a NewStateProvinceModel's id; any
            // other value, including none, leaves it "".
            var province = _updateProvinceLiveData.value
            if (province is String) {
                provinceId = province
            } else if (province is NewStateProvinceModel) {
                provinceId = province.id
            }

            if (!isFirstTimeLoadData) {
                // After a country or province change the province is "", so a user-triggered load
                // posts Failure with code -100 and stops, while a first-time load still sends the
                // request.
                if (provinceId.isEmpty()) {
                    loadingStatus.postValue(OutputProtocolType.Failure(BTThrowable(-100)))
                    return
                }

                loadingStatus.postValue(OutputProtocolType.Loading)
            }

            viewModelScope.launch {
                apiCall(call = {
                    service.getCountryProvinceCities(
                        selectedCountryModel.countryShortName, provinceId
                    )
                },
                    onSuccess = { res ->
                        cityList.clear()
                        res.value?.cities?.also { CityList ->
                            when(val cityModel = CityList.cityModel) {
                                is List<*> -> {
                                    cityList.addAll(cityModel.filterNotNull())
                                }
                                is Map<*, *> -> {
                                    // City map values are taken as strings and copied into
                                    // cityList.
                                    val model = cityModel.values as? MutableCollection<String>
                                    model?.let {
                                        cityList.addAll(it.toList())
                                    }
                                }
                            }
                        }

                        _cityListLiveData.value = cityList
                    },
                    onFailure = { value ->
                        // do nothing
                    }
                )
            }
        } else {
            _cityListLiveData.value = cityList
        }
    }

    /**
     * In phone mode, a country with the same short name as the current code is ignored. In address
     * mode, a country equal to the current one is ignored; otherwise the dropdown flags are
     * recomputed and the cached province and city are dropped.
     */
    fun onUpdateCountry(source: Country) {
        if (isChangePhoneCountryCode) {
            if (_updateCountryCodeLiveData.value?.countryShortName == source.countryShortName) {
                return
            }
            _updateCountryCodeLiveData.value = source
        } else {
            if (selectedCountryModel == source) {
                return
            }
            selectedCountryModel = source
            _updateCountryLiveData.value = source
            if (source.isHK() || source.isMY() || source.isID()) {
                _showPostCodeLiveData.value = !source.isHK()
                _showProvinceDropDownLiveData.value = true
                _showCityDropDownLiveData.value = true
            } else {
                _showPostCodeLiveData.value = true
                _showProvinceDropDownLiveData.value = false
                _showCityDropDownLiveData.value = false
            }

            // Clearing the caches and blanking the selections makes the next province and city
            // loads fetch for the new country instead of reusing old lists.
            provinceList.clear()
            _updateProvinceLiveData.value = ""

            cityList.clear()
            _updateCityLiveData.value = ""

            isChangePhoneCountryCode = false
        }

    }

    fun onUpdateProvince(source: Any) {
        // Choosing a new province clears the city cache and the city value, because cities are
        // fetched per province id.
        if (source == updateProvinceLiveData.value) {
            return
        } else {
            _updateProvinceLiveData.value = source
            cityList.clear()
            _updateCityLiveData.value = ""
        }
    }

    /**
     * Repeating the current city is ignored, so observers receive no duplicate update.
     */
    fun onUpdateCity(source: Any) {
        if (source == updateCityLiveData.value) {
            return
        } else {
            _updateCityLiveData.value = source
        }
    }

    fun onReimportProduct() {
        viewModelScope.launch {
            loadingStatus.postValue(OutputProtocolType.Loading)

            // The reimport call runs on the IO dispatcher and returns a pair: a non-null second
            // element is reported as Failure, otherwise the first element is wrapped in
            // SuccessResult.
            val res = withContext(Dispatchers.IO) { RxServiceFactory.shared.onReImportProduct() }
            val result = res.first
            val error = res.second

            if (error != null) {
                loadingStatus.postValue(OutputProtocolType.Failure(error))
            } else {
                loadingStatus.postValue(OutputProtocolType.SuccessResult(result))
            }
        }
    }

    fun onSave(params: HashMap<String, Any>) {
        // The whole save runs on IO, so status is posted with postValue. An edit error ends the
        // coroutine before the store is reloaded.
        viewModelScope.launch(Dispatchers.IO) {
            loadingStatus.postValue(OutputProtocolType.Loading)

            val err = RxServiceFactory.shared.onSuspendEditStoreInfo(params).second

            if (err != null) {
                loadingStatus.postValue(OutputProtocolType.Failure(err))
                return@launch
            }

            // 重新獲取STORE
            val account = RxServiceFactory.shared.getStoreDetailNew().first
            // The reloaded account is assigned on the main thread. If the reload returns no
            // account, App.me.account is left unchanged, yet Success is still posted.
            account?.let {

                withContext(Dispatchers.Main) {
                    App.me.account = it
                }
            }

            loadingStatus.postValue(OutputProtocolType.Success)
        }
    }
}
