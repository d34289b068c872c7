/*
 * Holds a store's sender delivery form and supplies the area and district pickers and the save
 * action. Init fills the form once from the account's saved sender info. The update methods then
 * change that same form object, which deliverInfoLiveData also wraps, so text edits notify no
 * observer while picker choices post it. getAreas and getDistricts reuse a cached Success list and
 * re-mark its selection, or fetch from the server otherwise. onSaveData sends the form, then
 * reloads store details, publishing loading, success or error through saveDataLiveData.
 */
package com.garmerel.boutir.activity.store.viewmodels

import android.graphics.Color
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.DeliveryItemModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getAreas
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import com.garmerel.boutir.manager.rx.setSenderInfo
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

class DeliveryInformationViewModel : BaseViewModel() {
    /**
     * True only when init found saved sender info on the account; nothing in this class sets it
     * afterward.
     */
    var isUpdateSenderInfo:Boolean = false
        private set

    internal val _areaArrayLiveData =  MutableLiveData<ApiResult<List<ActionItemModel>>>()
    val areaArrayLiveData : LiveData<ApiResult<List<ActionItemModel>>>
        get() = _areaArrayLiveData

    internal val _districtArrayLiveData =  MutableLiveData<ApiResult<List<ActionItemModel>>>()
    val districtArrayLiveData : LiveData<ApiResult<List<ActionItemModel>>>
        get() = _districtArrayLiveData

    internal val _saveDataLiveData = MutableLiveData<ApiResult<Account>>()
    val saveDataLiveData: LiveData<ApiResult<Account>>
        get() = _saveDataLiveData


    var formModel: DeliverInfoFormModel
        private set
    /**
     * Always wraps the formModel instance, so reading its value sees the latest field updates even
     * when nothing was posted.
     */
    var deliverInfoLiveData: MutableLiveData<DeliverInfoFormModel>

    init {
        formModel = DeliverInfoFormModel()
        //init information
        App.me.account?.getSenderInfoModel()?.let {
            formModel.senderName = it.senderName
            formModel.senderPhone  = it.senderPhone
            formModel.selectAreaItem  = it.senderArea
            formModel.selectDistractItem  = it.senderDistrict
            formModel.detailAddress = it.detailAddress
            isUpdateSenderInfo = true
        }

        deliverInfoLiveData = MutableLiveData(formModel)
    }

    /**
     * With saved info, this returns true when phone, name, area key or district key differ from
     * it. Without saved info, it returns true when any of those four form fields is non-empty, so
     * a name of "A" alone returns true. The detail address takes part in neither check.
     */
    fun isNeedToSave(): Boolean {
        val senderInfomodel = App.me.account?.getSenderInfoModel()
        if (senderInfomodel != null) {
            if (
                senderInfomodel.senderPhone != formModel.senderPhone ||
                senderInfomodel.senderName != formModel.senderName ||
                senderInfomodel.getSelectedArea() != formModel.selectedArea ||
                senderInfomodel.getSelectedDistrict() != formModel.selectedDistract
            ) {
                return true
            }
        }else{
            if (
                formModel.senderName.length > 0 ||
                formModel.senderPhone.length > 0 ||
                formModel.selectedArea.length > 0 ||
                formModel.selectedDistract.length > 0
            ) {
                return true
            }
        }


        return false
    }

    fun updateSenderName(source:String){
        formModel.senderName = source
    }

    fun updateSenderPhone(source:String){
        formModel.senderPhone = source
    }

    fun updateDetailAddress(source:String){
        formModel.detailAddress = source
    }

    /**
     * Ignores any source that is not a DeliveryItemModel, including null, and then posts nothing.
     */
    fun updateSelectArea(source:Any?, isSelectArea:Boolean) {
        if (source is DeliveryItemModel) {
            if (isSelectArea) {
                formModel.selectAreaItem = source
            }else{
                formModel.selectDistractItem = source
            }
            deliverInfoLiveData.postValue(formModel)
        }
    }

    /**
     * A cached Success list is reused. Every row is cleared, then the row whose obj equals
     * selectAreaItem is marked and given the theme colour. The same list is posted again. Any
     * other state (none, loading, empty, error) triggers a fresh fetch.
     */
    fun getAreas(){
        if (_areaArrayLiveData.value is ApiResult.Success<List<ActionItemModel>>) {
            val data = _areaArrayLiveData.value as ApiResult.Success<List<ActionItemModel>>
            data.result
                .forEach {
                    it.isSelected = false
                }

            data.result.find { it.obj == formModel.selectAreaItem }?.isSelected = true
            data.result.find { it.obj == formModel.selectAreaItem }?.selectedTextColor = ColorUtils.shared.getThemePrimaryColorIds()

            _areaArrayLiveData.postValue(data)
        }else{
            getRemoteAreaData()
        }
    }

    /**
     * Same steps as getAreas, applied to the district list and selectDistractItem.
     */
    fun getDistricts(){
        if (_districtArrayLiveData.value is ApiResult.Success<List<ActionItemModel>>) {
            val data = _districtArrayLiveData.value as ApiResult.Success<List<ActionItemModel>>
            data.result
                .forEach {
                    it.isSelected = false
                }

            data.result.find { it.obj == formModel.selectDistractItem }?.isSelected = true
            data.result.find { it.obj == formModel.selectDistractItem }?.selectedTextColor = ColorUtils.shared.getThemePrimaryColorIds()

            _districtArrayLiveData.postValue(data)
        }else{
            getRemoteAreaData(false)
        }
    }

    /**
     * Reads the form through deliverInfoLiveData, which init always sets. The save call returns a
     * pair whose second member is an error. A non-null error is thrown so that catch turns it into
     * ApiResult.error. Otherwise the first member of getStoreDetailNew's pair is emitted as
     * Success.
     */
    fun onSaveData(){
        deliverInfoLiveData.value?.let {
            val obj = it
            viewModelScope.launch {
                flow{
                    emit(RxServiceFactory.shared.setSenderInfo(obj.senderName,obj.senderPhone,obj.selectedArea,obj.selectedDistract,obj.detailAddress))
                }.flatMapConcat {
                    if(it.second != null) {
                        throw it.second!!
                    } else {
                        flow<ApiResult<Account>> {
                            val dataTask = RxServiceFactory.shared.getStoreDetailNew()
                            emit(ApiResult.success(dataTask.first))
                        }
                    }
                }.flowOn(Dispatchers.IO)
                    .onStart {
                        emit(ApiResult.loading())
                    }
                    .catch { exception ->
                        emit(ApiResult.error(exception))
                    }.collect {
                        _saveDataLiveData.value = it
                    }
            }
        }
    }

    /**
     * Each row's label is the item's value when the language is Chinese, or its key otherwise. A
     * row is selected when its key equals the chosen area key, or the district key when
     * isSelectArea is false. Example: with selectedArea "X", the item keyed "X" gets the theme
     * colour and every other item gets white. obj keeps the source item so that getAreas can later
     * match it.
     */
    internal fun onTransFormData(itemModels: List<DeliveryItemModel>,isSelectArea:Boolean = true):List<ActionItemModel>{
        val model = mutableListOf<ActionItemModel>()
        itemModels.forEach {
            val itemModel = ActionItemModel(if(LanguageUtil.isChinese()) it.value else it.key)
            itemModel.isSelected = if (isSelectArea) {
                formModel.selectedArea == it.key
            }else {
                formModel.selectedDistract == it.key
            }

            itemModel.selectedTextColor = if (itemModel.isSelected) {
                ColorUtils.shared.getThemePrimaryColorIds()
            }else {
                Color.WHITE
            }
            itemModel.obj = it
            model.add(itemModel)
        }

        return model
    }

    /**
     * The flag picks both the URL path and the format string. A non-null second member of the
     * result pair is thrown and reaches catch as an error. An empty list emits Empty, and anything
     * else becomes converted rows. Loading, then the result, go to the area or district LiveData.
     */
    private fun getRemoteAreaData(isSelectArea: Boolean = true) {
        val urlPath:String =
            if (isSelectArea) "shipping_options/areas"
            else "shipping_options/districts"

        val format:String = if(isSelectArea) "areas" else "districts"



        viewModelScope.launch {
            flow<ApiResult<List<ActionItemModel>>> {
                val data = RxServiceFactory.shared.getAreas(urlPath,format)
                if (data.second != null) {
                    throw data.second as Throwable
                }

                if (data.first.isEmpty()) {
                    emit(ApiResult.Empty())
                }else{
                    emit(ApiResult.Success(onTransFormData(data.first,isSelectArea)))
                }
            }.flowOn(Dispatchers.IO)
                .onStart {
                    emit(ApiResult.loading())
                }.catch {
                    emit(ApiResult.error(it))
                }.collect {
                    if (isSelectArea) {
                        _areaArrayLiveData.value = it
                    }else {
                        _districtArrayLiveData.value = it
                    }
                }
        }
    }

}
