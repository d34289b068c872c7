/*
 * Backs a form for Anteraja address data, with a province, city and district dropdown cascade and
 * a save action. On creation it listens to the app's account stream, and when the account carries
 * Anteraja data it switches to edit mode and pushes that data and its three selections to
 * observers. Each dropdown level is fetched once from the location API, using the selections above
 * it as parameters. The list is kept in its LiveData until a change to a parent selection empties
 * it. Saving calls the open or the update endpoint depending on the mode, then reloads store
 * detail and writes it into the account info, while loadingStatus reports progress.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.AnterajaInfoModel
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getAnterajaLocationsData
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import com.garmerel.boutir.manager.rx.onOpenAnteraja
import com.garmerel.boutir.manager.rx.onUpdateAnterajaData
import com.garmerel.boutir.model.OptionalModel
import com.garmerel.boutir.utils.AppUtils
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class INAAnterajaViewModel : BaseViewModel() {

    /**
     * Latest Anteraja model seen on the account stream, overwritten on every emission even when it
     * is null; only this class can assign it.
     */
    var originData: AnterajaInfoModel? = null
        private set

    // 頁面狀態 true: 新增模式 / false: 編輯模式
    private var isCreateMode: Boolean = true

    // 表單資料
    private val _updateFormLiveData: MutableLiveData<AnterajaInfoModel> = MutableLiveData()
    val updateFormLiveData: LiveData<AnterajaInfoModel> = _updateFormLiveData

    // 載入下拉式資料
    private val _loadProvinceSubject: MutableLiveData<List<String>> = MutableLiveData()
    val loadProvinceSubject: LiveData<List<String>> = _loadProvinceSubject

    private val _loadCitySubject: MutableLiveData<List<String>> = MutableLiveData()
    val loadCitySubject: LiveData<List<String>> = _loadCitySubject

    private val _loadDistrictSubject: MutableLiveData<List<String>> = MutableLiveData()
    val loadDistrictSubject: LiveData<List<String>> = _loadDistrictSubject

    // 更新被選到的資料
    private val _updateSelectProvince: MutableLiveData<String> = MutableLiveData()
    val updateSelectProvince: LiveData<String> = _updateSelectProvince

    private val _updateSelectCity: MutableLiveData<String> = MutableLiveData()
    val updateSelectCity: LiveData<String> = _updateSelectCity

    private val _updateSelectDistrict: MutableLiveData<String> = MutableLiveData()
    val updateSelectDistrict: LiveData<String> = _updateSelectDistrict

    /**
     * A null Anteraja model replaces originData but leaves the mode, the form and the selections
     * as they were, so values from an earlier emission stay visible.
     */
    init {
        App
            .me
            .rxAccount
            .subscribeBy(
                onNext = { data: OptionalModel<Account?> ->
                    val originData = data.value?.anterajaInfoModel
                    this.originData = originData

                    originData?.let {
                        // Once an emission carries data this stays false, which makes onSaveData
                        // call the update endpoint instead of the open one.
                        this.isCreateMode = false

                        _updateFormLiveData.value = it

                        // Seeding the selections lets getCityActionItems and
                        // getDistrictActionItems send the stored province and city without the
                        // user picking them again.
                        _updateSelectProvince.value = it.province
                        _updateSelectCity.value = it.city
                        _updateSelectDistrict.value = it.district
                    }
                },
                onError = { error: Throwable ->
                    val errorText = "監聽用戶數據錯誤 -> $error"

                    if (AppUtils.shared.isDebug()) { Log.i(this.javaClass.simpleName, errorText) }
                },
            )
    }

    // MARK: Actions

    /**
     * 下拉式項目 - 省
     */
    fun getProvinceActionItems() {
        // 取得下拉式選單資料
        val items = _loadProvinceSubject.value.orEmpty()

        // A non-empty cached list is assigned again rather than skipped, so observers are notified
        // and can show the dropdown without another request.
        when (items.isEmpty()) {
            // 沒有下拉式選單資料時透過 API 取得
            true -> {
                viewModelScope
                    .launch {
                        flow {
                            // 取得印尼各省
                            val param = hashMapOf<String, String>()
                            // The call yields a result and an error together; throwing the error
                            // sends it to catch, which posts Failure, so nothing is emitted.
                            val (provinces, error) = RxServiceFactory.shared.getAnterajaLocationsData(param)
                            error?.let { throw it }

                            // 傳遞省份資料
                            emit(provinces)
                        }
                            .flowOn(Dispatchers.IO)
                            .onStart {
                                // flowOn(Dispatchers.IO) only moves the flow block, so onStart,
                                // catch and collect still run in viewModelScope's context; that is
                                // why collect can assign .value directly.
                                loadingStatus.postValue(OutputProtocolType.Loading)
                            }
                            .catch {
                                loadingStatus.postValue(OutputProtocolType.Failure(it))
                            }
                            .collect { provinces ->
                                loadingStatus.postValue(OutputProtocolType.Success)

                                // From now on this list is non-empty, so later calls reuse it
                                // until onChangeSelectProvince is called with a new province.
                                _loadProvinceSubject.value = provinces
                            }
                    }
            }
            // 直接使用
            false -> {
                _loadProvinceSubject.value = items
            }
        }
    }

    /**
     * 下拉式項目 - 市
     */
    fun getCityActionItems() {
        // 取得下拉式選單資料
        val items = _loadCitySubject.value.orEmpty()

        when (items.isEmpty()) {
            // 沒有下拉式選單資料時透過 API 取得
            true -> {
                viewModelScope
                    .launch {
                        flow {
                            // 取得所選省份的城市
                            val param = hashMapOf("province" to updateSelectProvince.value!!)
                            val (cities, error) = RxServiceFactory.shared.getAnterajaLocationsData(param)
                            error?.let { throw it }

                            // 傳遞城市資料
                            emit(cities)
                        }
                            .flowOn(Dispatchers.IO)
                            .onStart {
                                loadingStatus.postValue(OutputProtocolType.Loading)
                            }
                            .catch {
                                loadingStatus.postValue(OutputProtocolType.Failure(it))
                            }
                            .collect { cities ->
                                loadingStatus.postValue(OutputProtocolType.Success)

                                // Cities stay cached for the current province;
                                // onChangeSelectProvince and the init seeding are the only paths
                                // that alter the province they belong to.
                                _loadCitySubject.value = cities
                            }
                    }
            }
            // 直接使用
            false -> {
                _loadCitySubject.value = items
            }
        }
    }
    /**
     * 下拉式項目 - 郡
     */
    fun getDistrictActionItems() {
        // 取得下拉式選單資料
        val items = _loadDistrictSubject.value.orEmpty()

        when (items.isEmpty()) {
            // 沒有下拉式選單資料時透過 API 取得
            true -> {
                viewModelScope
                    .launch {
                        flow {
                            // 取得所選城市的地區
                            val param = hashMapOf(
                                "province" to updateSelectProvince.value!!,
                                "city" to updateSelectCity.value!!,
                            )
                            // After a province change the city is an empty string, not null, so
                            // the !! passes and an empty city is sent as is.
                            val (districts, error) = RxServiceFactory.shared.getAnterajaLocationsData(param)
                            error?.let { throw it }

                            // 傳遞地區資料
                            emit(districts)
                        }
                            .flowOn(Dispatchers.IO)
                            .onStart {
                                loadingStatus.postValue(OutputProtocolType.Loading)
                            }
                            .catch {
                                loadingStatus.postValue(OutputProtocolType.Failure(it))
                            }
                            .collect { district ->
                                loadingStatus.postValue(OutputProtocolType.Success)

                                // This list is emptied whenever the province or the city changes,
                                // which forces a fresh request on the next call.
                                _loadDistrictSubject.value = district
                            }
                    }
            }
            // 直接使用
            false -> {
                _loadDistrictSubject.value = items
            }
        }
    }

    // MARK: OnChange

    fun onChangeSelectProvince(value: Any?) {
        // A value that is not a String, or an empty one, returns early, so the current selection
        // and the cached lists stay untouched.
        val province = (value as? String).orEmpty()
        if (province.isEmpty()) return
        _updateSelectProvince.value = province

        // 清空城市 & 地區資料
        _updateSelectCity.value = String()
        // Clearing the lower levels keeps them consistent with the new parent. For example,
        // switching from province A to B drops A's cities, and the next getCityActionItems finds
        // an empty list and asks for B's cities.
        _updateSelectDistrict.value = String()

        _loadCitySubject.value = emptyList()
        _loadDistrictSubject.value = emptyList()
    }

    fun onChangeSelectCity(value: Any?) {
        val city = (value as? String).orEmpty()
        if (city.isEmpty()) return
        _updateSelectCity.value = city

        // 清空地區資訊
        _updateSelectDistrict.value = String()

        // The province and its cached city list are kept, so only the district dropdown reloads.
        _loadDistrictSubject.value = emptyList()
    }

    fun onChangeSelectDistrict(value: Any?) {
        val district = (value as? String).orEmpty()
        if (district.isEmpty()) return
        // District is the last level, so there is nothing below it to clear.
        _updateSelectDistrict.value = district
    }

    // MARK: Save

    fun onSaveData(params: HashMap<String, Any>) {
        // params is passed unchanged to whichever endpoint the mode selects.
        viewModelScope
            .launch {
                // API
                flow {
                    // isCreateMode is read when the flow runs, so the latest account emission
                    // decides between opening and updating.
                    when (isCreateMode) {
                        // 更新 Anteraja 資料
                        false -> emit(RxServiceFactory.shared.onUpdateAnterajaData(params))
                        // 開通 Anteraja
                        true -> emit(RxServiceFactory.shared.onOpenAnteraja(params))
                    }
                }
                    .flatMapConcat { result ->
                        result.second?.let { throw it }

                        // 取得最新 StoreDetail
                        flow {
                            // Only the first element of the store-detail result is emitted; its
                            // second element is not checked here.
                            emit(RxServiceFactory.shared.getStoreDetailNew().first)
                        }
                    }
                    .flowOn(Dispatchers.IO)
                    .onStart {
                        loadingStatus.postValue(OutputProtocolType.Loading)
                    }
                    .catch {
                        loadingStatus.postValue(OutputProtocolType.Failure(it))
                    }
                    .collect { response ->
                        // 儲存結果
                        onUpdateAccountInfo(response)

                        // SuccessAndBack is posted only after the account info is written, so the
                        // saved data is stored before it is reported.
                        loadingStatus.postValue(OutputProtocolType.SuccessAndBack)
                    }
            }
    }
}
