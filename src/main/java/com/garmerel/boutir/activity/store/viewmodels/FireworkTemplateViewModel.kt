/*
 * Holds the edit state for a settings form. The setting details are loaded from a service and
 * published as an ApiResult LiveData. The first loaded details are kept as a baseline, and a
 * working copy takes the user's edits, which are compared against that baseline to flag unsaved
 * changes. getFormModelData starts the first load lazily. updateShowState and updateChangeData
 * edit the working copy. onSaveChange sends the copy and, on success, resets both states so the
 * response becomes the new baseline. Fetching a login URL and unlinking each report loading,
 * success or error through their own LiveData.
 */
package com.garmerel.boutir.activity.store.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.store.models.FireworkChannelModel
import com.garmerel.boutir.activity.store.models.FireworkLayoutModel
import com.garmerel.boutir.activity.store.models.FireworkSettingDetailModel
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.changeFireworkChannel
import com.garmerel.boutir.manager.rx.getFireworkSettingDetails
import com.garmerel.boutir.manager.rx.queryFireworkAutoLoginUrl
import com.garmerel.boutir.manager.rx.unLinkFirework
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class FireworkTemplateViewModel : BaseViewModel() {

    /**
     * Created only in getFormModelData. updateChangeData, onReloadData and onSaveChange all write
     * to it, so getFormModelData must run first or those writes throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var updateFormModelLiveData: MutableLiveData<ApiResult<FireworkTemplateFormModel>>
    private val _isNeedToSave = MutableLiveData(false)
    val isNeedToSave = _isNeedToSave as LiveData<Boolean>

    private val _showChangeState = MutableLiveData<Boolean>()
    val showChangeState = _showChangeState as LiveData<Boolean>

    /**
     * Baseline for change detection. getFormModel sets it only while it is null, and a successful
     * save clears it.
     */
    private var originDetailModel: FireworkSettingDetailModel? = null
    /**
     * Working copy edited by the UI. It stays null until the first load or the first edit creates
     * it.
     */
    private var templateSaveData: FireworkTemplateFormModel? = null

    private val _autoLoginPortalUrlLiveData = MutableLiveData<ApiResult<String>>()
    val autoLoginPortalUrlLiveData = _autoLoginPortalUrlLiveData as LiveData<ApiResult<String>>

    private val _unLinkLiveData = MutableLiveData<ApiResult<Boolean>>()
    val unLinkLiveData = _unLinkLiveData as LiveData<ApiResult<Boolean>>

    fun getTemplateSaveData(): FireworkTemplateFormModel? {
        return templateSaveData
    }

    fun getFormModelData(): LiveData<ApiResult<FireworkTemplateFormModel>> {
        // Only the first call creates the LiveData and starts a load. Later calls return the same
        // instance without fetching again, so onReloadData is the way to refetch.
        if (!this::updateFormModelLiveData.isInitialized) {
            updateFormModelLiveData = MutableLiveData()

            getFireworkDetailData()
        }

        return updateFormModelLiveData
    }

    fun onReloadData() {
        getFireworkDetailData()
    }

    fun updateShowState(isOn: Boolean) {
        // An edit made before any load lands in a blank model, so checkNeedToSave then compares it
        // against a null baseline.
        if (templateSaveData == null) {
            templateSaveData = FireworkTemplateFormModel()
        }

        templateSaveData?.isActive = isOn
        checkNeedToSave()
    }

    fun updateChangeData(anyData: Any?) {
        if (templateSaveData == null) {
            templateSaveData = FireworkTemplateFormModel()
        }

        // Values of any other type change nothing, but the copy is still republished and
        // rechecked.
        if (anyData is FireworkChannelModel) {
            templateSaveData?.selectedChannel = anyData
        } else if (anyData is FireworkLayoutModel) {
            templateSaveData?.selectedLayout = anyData
        }

        updateFormModelLiveData.value = ApiResult.success(templateSaveData)
        checkNeedToSave()
    }

    /**
     * Builds one item per baseline channel, marking as selected the one whose channelUserName
     * matches the working copy. If no baseline is loaded, the list is empty.
     */
    fun getChannelActionItems(): List<ActionItemModel> {
        val items = ArrayList<ActionItemModel>()
        originDetailModel?.channels?.map {
            val actionItem = ActionItemModel(it.displayName)
            actionItem.isSelected = it.channelUserName == templateSaveData?.selectedChannel?.channelUserName
            actionItem.isUseDefaultSelectColor = true
            actionItem.obj = it

            items.add(actionItem)
        }

        return items
    }

    fun getLayoutActionItems(): List<ActionItemModel> {
        val items = ArrayList<ActionItemModel>()
        originDetailModel?.layouts?.map {
            val actionItem = ActionItemModel(it.displayName)
            actionItem.iconName = it.path
            // Layouts are matched by displayName, not by path.
            actionItem.isSelected = it.displayName == templateSaveData?.selectedLayout?.displayName
            actionItem.isUseDefaultSelectColor = true
            actionItem.isNetwork = true
            actionItem.obj = it

            items.add(actionItem)
        }

        return items
    }

    /**
     * Needs a working copy with both a layout and a channel set. If either is missing, the !!
     * throws inside the flow and catch reports it as an error result.
     */
    fun onSaveChange() {
        viewModelScope.launch {
            flow {
                val response = RxServiceFactory.shared.changeFireworkChannel(
                    templateSaveData!!.isActive,
                    templateSaveData!!.selectedLayout!!.displayName,
                    templateSaveData!!.selectedChannel!!.channelUserName,
                )

                response.throwable?.let { throw it }

                // Clearing both fields before getFormModel makes the saved response the new
                // baseline and working copy.
                originDetailModel = null
                templateSaveData = null

                emit(ApiResult.success(getFormModel(response.result)))
            }.flowOn(Dispatchers.IO)
                .onStart {
                    emit(ApiResult.loading())
                }
                .catch { e ->
                    emit(ApiResult.error(e))
                }
                .collect {
                    // Only a success shows the change state and clears the unsaved flag. Loading
                    // and error results are passed straight to the form.
                    if (it is ApiResult.Success<FireworkTemplateFormModel>) {
                        _showChangeState.value = true
                        _isNeedToSave.value = false
                    }
                    updateFormModelLiveData.value = it
                }
        }
    }

    fun queryFireworkAutoLoginUrl() {
        viewModelScope.launch {
            flow {
                val response = RxServiceFactory.shared.queryFireworkAutoLoginUrl()
                // The second element of the pair carries the failure. When it is non-null, the
                // flow is stopped via catch.
                response.second?.let { throw it }
                emit(ApiResult.success(response.first))
            }.flowOn(Dispatchers.IO)
                .onStart {
                    _autoLoginPortalUrlLiveData.value = ApiResult.loading()
                }.catch { e ->
                    _autoLoginPortalUrlLiveData.value = ApiResult.error(e)
                }.collect {
                    _autoLoginPortalUrlLiveData.value = it
                }
        }
    }

    fun unLinkFirework() {
        viewModelScope.launch {
            flow {
                val throwable = RxServiceFactory.shared.unLinkFirework()
                throwable?.let { throw it }
                emit(ApiResult.success(true))
            }.flowOn(Dispatchers.IO)
                .onStart {
                    _unLinkLiveData.value = ApiResult.loading()
                }.catch { e ->
                    _unLinkLiveData.value = ApiResult.error(e)
                }.collect {
                    // Loading and error are set in onStart and catch, so only success reaches this
                    // collector. The linked user model is removed from the account before success
                    // is published.
                    val user = App.me.account
                    user?.fireworkUserModel = null
                    onUpdateAccountInfo(user)
                    _unLinkLiveData.value = it
                }
        }

    }

    private fun getFireworkDetailData() {
        viewModelScope.launch {
            flow {
                val response = RxServiceFactory.shared.getFireworkSettingDetails()
                response.throwable?.let { throw it }
                // On a reload the existing baseline and working copy are kept, because
                // getFormModel sets them only when they are null. Only the emitted form model is
                // refreshed.
                emit(ApiResult.success(getFormModel(response.result)))
            }.flowOn(Dispatchers.IO)
                .onStart {
                    emit(ApiResult.loading())
                }
                .catch { e ->
                    emit(ApiResult.error(e))
                }
                .collect {
                    updateFormModelLiveData.value = it
                }
        }
    }

    /**
     * True when any of active state, channel user name or layout name differs from the baseline.
     * For example, a baseline that is active with a copy switched off yields true, and switching
     * it back yields false.
     */
    private fun checkNeedToSave() {
        _isNeedToSave.value =
            templateSaveData?.isActive != originDetailModel?.fireworkTVUser?.isActive() ||
            templateSaveData?.selectedChannel?.channelUserName != originDetailModel?.fireworkTVUser?.channelUserName ||
            templateSaveData?.selectedLayout?.displayName != originDetailModel?.fireworkTVUser?.layout
    }

    /**
     * Also copies the loaded user model into the current account. When details are missing,
     * isActive defaults to true and the text fields default to empty values.
     */
    fun getFormModel(detailModel: FireworkSettingDetailModel?): FireworkTemplateFormModel {
        if (originDetailModel == null) {
            originDetailModel = detailModel
        }

        val user = App.me.account
        user?.fireworkUserModel = detailModel?.fireworkTVUser
        onUpdateAccountInfo(user)

        val formModel = FireworkTemplateFormModel()
        formModel.isActive = detailModel?.fireworkTVUser?.isActive() ?: true
        formModel.businessId = detailModel?.fireworkTVUser?.businessId ?: ""
        formModel.selectedChannel = detailModel?.getChannel()
        formModel.selectedLayout = detailModel?.getLayout()
        formModel.email = detailModel?.fireworkTVUser?.email ?: ""

        if (templateSaveData == null) {
            templateSaveData = formModel
        }

        return formModel
    }
}
