/*
 * Fills a user account form from the account stream, drives linked country, province and city
 * pickers, and saves edits. The init block subscribes to App.me.rxAccount, copies each account
 * into formModel and publishes it. It then calls onChangeProvince(true), which fetches provinces
 * and, on success, cities, replacing the stored province and city names with matching list items.
 * The onUpdate* methods change a selection and clear the dependent cached lists, so the next
 * onChangeProvince or onChangeCity call fetches them again. onSave sends the edits, then reloads
 * the store detail.
 */
package com.garmerel.boutir.activity.viewmodels

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.launch.country.models.Country
import com.garmerel.boutir.activity.launch.country.models.NewStateProvinceModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getAnterajaLocationsData
import com.garmerel.boutir.manager.rx.getCityList
import com.garmerel.boutir.manager.rx.getProvinceList
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import com.garmerel.boutir.manager.rx.onSuspendEditStoreInfo
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.LanguageUtil
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserAccountNewViewModel : BaseViewModel() {

    /**
     * One UserAccountFormModel instance is reused: each account emission changes its fields and
     * posts the same object again.
     */
    private val _formModelLiveData = MutableLiveData<UserAccountFormModel>()
    val formModelLiveData: LiveData<UserAccountFormModel> = _formModelLiveData
    private var formModel = UserAccountFormModel()


    /**
     * Items are typed Any because they are whatever getProvinceList or getAnterajaLocationsData
     * returns; the ID branch compares them with a String.
     */
    internal val _provinceListLiveData = MutableLiveData<List<Any>>()
    val provinceListLiveData: LiveData<List<Any>> = _provinceListLiveData

    internal val _cityListLiveData = MutableLiveData<List<Any>>()
    val cityListLiveData: LiveData<List<Any>> = _cityListLiveData

    private val _updateCountryLiveData = MutableLiveData<Country>()
    val updateCountryLiveData: LiveData<Country> = _updateCountryLiveData

    private val _updateCountryCodeLiveData = MutableLiveData<Country>()
    val updateCountryCodeLiveData: LiveData<Country> = _updateCountryCodeLiveData

    /**
     * Holds either a plain name String (from the account, or "" after a reset) or a list item
     * chosen by first-load matching or by the user; onChangeCity accepts a String or a
     * NewStateProvinceModel.
     */
    internal val _updateProvinceLiveData = MutableLiveData<Any>()
    val updateProvinceLiveData: LiveData<Any> = _updateProvinceLiveData

    internal val _updateCityLiveData = MutableLiveData<Any>()
    val updateCityLiveData: LiveData<Any> = _updateCityLiveData

    private val _showProvinceDropDownLiveData = MutableLiveData<Boolean>()
    val showProvinceDropDownLiveData: LiveData<Boolean> = _showProvinceDropDownLiveData

    private val _showCityDropDownLiveData = MutableLiveData<Boolean>()
    val showCityDropDownLiveData: LiveData<Boolean> = _showCityDropDownLiveData

    private val _showPostCodeLiveData = MutableLiveData<Boolean>()
    val showPostCodeLiveData: LiveData<Boolean> = _showPostCodeLiveData

    /**
     * Cached lists: when non-empty, onChangeProvince and onChangeCity republish them without a
     * request. They are emptied by onUpdateCountry, and cityList also by onUpdateProvince.
     */
    internal var provinceList: MutableList<Any> = mutableListOf()
    internal var cityList: MutableList<Any> = mutableListOf()

    /**
     * Starts from LanguageUtil's country short name, then is changed by each account emission and
     * replaced by onUpdateCountry.
     */
    internal var selectedCountryModel = Country(LanguageUtil.getCountryShortName())
    /**
     * When true, the next onUpdateCountry updates only the country-code picker and resets this
     * flag to false.
     */
    var isChangeCountryCode = false
    init {
        // Errors are only logged, in debug builds. After onError, RxJava sends no further account
        // emissions to this subscriber.
        disposables.add(App.me.rxAccount.subscribeBy(onError = {
            if (AppUtils.shared.isDebug()) {
                Log.i(UserAccountNewViewModel::class.java.simpleName, "不處理異常")
            }
        }, onNext = {
            it.value?.let { account ->
                val newList =
                    account.internalAddress.split("\n").toMutableList()
                // The address is split on newlines. The first line goes to address1 and the rest
                // are joined with no separator, so "A\nB\nC" gives address1 "A" and address2 "BC".
                if (newList.isNotEmpty()) {
                    formModel.address1 = newList.removeFirst()
                    formModel.address2 = newList.joinToString("")
                }
                formModel.userName = account.fullName
                formModel.postCode =
                    account.internalZipCode
                formModel.city =
                    account.internalCity
                formModel.province =
                    account.internalState

                formModel.isVerifyPhone = account.gmcPhoneVerified

                //強制國家代碼顯示從帳號來的資料
                if (!account.country_code.isNullOrEmpty()) {
                    // The stored country code is replaced only when the account has a non-empty
                    // one; otherwise the previous value stays.
                    formModel.countryCode = account.country_code!!
                }

                account.countryCodeAlpha_2?.let {
                    selectedCountryModel.countryShortName = it
                }
                selectedCountryModel.currency = account.currency

                // HK, MY and ID pick province and city from dropdowns; other countries type them.
                val isShowDropDown =
                    selectedCountryModel.isHK() || selectedCountryModel.isMY() || selectedCountryModel.isID()
                formModel.showProvinceDropdown = isShowDropDown
                formModel.showCityDropdown = isShowDropDown
                formModel.country = selectedCountryModel.getDisplayName()
                formModel.phone = account.phone.orEmpty()
                // Post code is hidden only for HK.
                formModel.showPostCode = !selectedCountryModel.isHK()
                formModel.showChangePwd = account.hasPassword()
                formModel.showAddressInfo = !account.isEnterpriseUser // Disable address for enterpreuse user

                _formModelLiveData.value = formModel
                _updateCountryLiveData.value = selectedCountryModel
                // A fresh Country that carries only the account's country code feeds the
                // country-code picker.
                _updateCountryCodeLiveData.value = Country().also {
                    it.countryCode = formModel.countryCode
                }
                // Raw name strings are posted here; on first load onChangeProvince and
                // onChangeCity try to swap them for matching list items.
                _updateProvinceLiveData.value =
                    account.internalState
                _updateCityLiveData.value =
                    account.internalCity
            }
        })
        )

        // The first-load fetch reads selectedCountryModel and _updateProvinceLiveData only when
        // its IO block runs, so it can match a province only if an account was delivered by then.
        onChangeProvince(true)
    }

    /**
     * The params map is passed unchanged to onSuspendEditStoreInfo.
     */
    fun onSave(params: HashMap<String, Any>) {

        viewModelScope.launch(Dispatchers.IO) {
            // postValue is used because this coroutine runs on Dispatchers.IO.
            loadingStatus.postValue(OutputProtocolType.Loading)

            RxServiceFactory.shared
                .onSuspendEditStoreInfo(params).let {
                    // A non-null second value is the error: Failure is posted and the store detail
                    // is not reloaded.
                    it.second?.let {
                        loadingStatus.postValue(OutputProtocolType.Failure(it))
                        return@launch
                    }
                }

            RxServiceFactory.shared.getStoreDetailNew()
                .let {
                    // onUpdateAccountInfo runs on the main thread, then SuccessAndBack is posted.
                    // When first is null, no further status is posted here.
                    it.first?.let {
                        withContext(Dispatchers.Main) {
                            onUpdateAccountInfo(it)
                        }
                        loadingStatus.postValue(OutputProtocolType.SuccessAndBack)
                    }
                }
        }
    }

    /**
     * With isFirstTimeLoadData true, no Loading status is shown and the list is not published.
     * Instead a successful fetch goes on to onChangeCity(true).
     */
    fun onChangeProvince(isFirstTimeLoadData: Boolean = false) {
        if (provinceList.isNotEmpty()) {
            _provinceListLiveData.value = provinceList
            return
        }

        if (!isFirstTimeLoadData) {
            loadingStatus.postValue(OutputProtocolType.Loading)
        }
        viewModelScope.launch {
            val (results, throwable) = withContext(Dispatchers.IO) {
                // Non-ID countries query getProvinceList by the country short name; ID queries
                // getAnterajaLocationsData with no parameters.
                if(!selectedCountryModel.isID()){
                    val response =
                        RxServiceFactory.shared
                            .getProvinceList(selectedCountryModel.countryShortName)
                    // The stored province name is matched with findTranslationItem. The match is
                    // posted so that onChangeCity can read its id.
                    if (isFirstTimeLoadData && response.results.isNotEmpty()){
                        val province: String = _updateProvinceLiveData.value as? String ?: ""
                        response.results.firstOrNull { it.findTranslationItem(province) }?.let { findProvince ->
                            _updateProvinceLiveData.postValue(findProvince)
                        }
                    }
                    return@withContext Pair(response.results, response.throwable)
                }else{
                    val (provinceList, throwable) = RxServiceFactory.shared.getAnterajaLocationsData(hashMapOf())
                    if (isFirstTimeLoadData){
                        val province: String? = _updateProvinceLiveData.value as? String
                        // For ID, items are matched to the stored name by plain equality.
                        provinceList.firstOrNull{ it == province }?.let { findProvince ->
                            _updateProvinceLiveData.postValue(findProvince)
                        }
                    }
                    return@withContext Pair(provinceList, throwable)
                }
            }

            // On failure the cache is left unchanged.
            throwable?.let {
                loadingStatus.postValue(OutputProtocolType.Failure(it))
            } ?: run {
                provinceList.clear()
                provinceList.addAll(results)
                // User-requested loads publish the list and post Success. The first load posts no
                // Success at this step and moves on to loading cities.
                if (!isFirstTimeLoadData){
                    _provinceListLiveData.value = results
                    loadingStatus.postValue(OutputProtocolType.Success)
                    return@launch
                }else{
                    // 初次載入
                    onChangeCity(isFirstTimeLoadData)
                }
            }
        }
    }

    fun onChangeCity(isFirstTimeLoadData: Boolean = false) {
        if (cityList.isNotEmpty()){
            _cityListLiveData.value = cityList
            return
        }else{
            // The province id is the String itself, or NewStateProvinceModel.id. Any other value,
            // or null, leaves it "".
            var provinceId = ""
            _updateProvinceLiveData.value?.let {
                if (it is String){
                    provinceId = it
                }else if (it is NewStateProvinceModel){
                    val provinceModel = it as NewStateProvinceModel
                    provinceId = provinceModel.id
                }
            }
            if (!isFirstTimeLoadData) {
                // A user-requested load with no province posts Failure(BTThrowable(-100)) and
                // sends no request. On first load the request is sent even with an empty id.
                if(provinceId.isEmpty()){
                    loadingStatus.postValue(OutputProtocolType.Failure(BTThrowable(-100)))
                    return
                }
                loadingStatus.postValue(OutputProtocolType.Loading)
            }

            viewModelScope.launch {
                val (results, throwable) = withContext(Dispatchers.IO) {
                    if(!selectedCountryModel.isID()){
                        val response = RxServiceFactory.shared
                            .getCityList(provinceId)
                        // Same first-load matching as for provinces, applied to the stored city
                        // name.
                        if (isFirstTimeLoadData && response.results.isNotEmpty()){
                            val city: String = _updateCityLiveData.value as? String ?: ""
                            response.results.firstOrNull { it.findTranslationItem(city) }?.let { findCity ->
                                _updateCityLiveData.postValue(findCity)
                            }
                        }

                        return@withContext Pair(response.results, response.throwable)
                    }else{
                        // For ID the province value is sent as the "province" parameter.
                        val (cityList, throwable) = RxServiceFactory.shared.getAnterajaLocationsData(hashMapOf("province" to provinceId))
                         if (isFirstTimeLoadData && cityList.isNotEmpty()){
                             val city: String? = _updateCityLiveData.value as? String
                             cityList.firstOrNull{ it == city }?.let { findCity ->
                                 _updateCityLiveData.postValue(findCity)
                             }
                         }
                        return@withContext Pair(cityList, throwable)
                    }
                }

                throwable?.let {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                }?: run {
                    cityList.clear()
                    cityList.addAll(results)
                    // The first load fills the cache without publishing the list, but Success is
                    // posted in both cases, which ends the first-load sequence.
                    if (!isFirstTimeLoadData) {
                        _cityListLiveData.value = results
                    }

                    loadingStatus.postValue(OutputProtocolType.Success)
                }


            }
        }
    }

    fun onUpdateCountry(source: Country) {


        // In country-code mode only the code picker changes; province, city and the dropdown flags
        // are left untouched.
        if (isChangeCountryCode) {

            // 如果相同, 不刷新
            if (updateCountryCodeLiveData.value?.countryShortName == source.countryShortName) return

            _updateCountryCodeLiveData.value = source
            isChangeCountryCode = false
        } else {
            // 如果相同, 不刷新
            if (selectedCountryModel.countryShortName == source.countryShortName) return

            selectedCountryModel = source
            _updateCountryLiveData.value = source

            // MY、HK、ID 使用省/市下拉選單, HK 不顯示郵遞區號
            if (source.isMY() || source.isHK() || source.isID()) {
                // These flags go to their own LiveData, not to formModel, which is set only from
                // account emissions.
                _showPostCodeLiveData.value = !source.isHK()
                _showProvinceDropDownLiveData.value = true
                _showCityDropDownLiveData.value = true
            } else {
                _showPostCodeLiveData.value = true
                _showProvinceDropDownLiveData.value = false
                _showCityDropDownLiveData.value = false
            }
            // Clearing both caches and selections makes the next onChangeProvince and onChangeCity
            // fetch data for the new country.
            provinceList.clear()
            _updateProvinceLiveData.value = ""
            cityList.clear()
            _updateCityLiveData.value = ""


        }


    }

    fun onUpdateProvince(source: Any) {
        // Equality check: picking the same province again keeps the city list and city selection.
        if (source == updateProvinceLiveData.value) return
        _updateProvinceLiveData.value = source
        // A new province empties the city cache and selection, so cities are fetched again for it.
        cityList.clear()
        _updateCityLiveData.value = ""
    }

    fun onUpdateCity(source: Any) {
        // Unlike onUpdateProvince, a city change clears nothing.
        if (source == updateCityLiveData.value) return
        _updateCityLiveData.value = source
    }

}
