/*
 * Edits the store's sender delivery details: sender name, phone, area, district and detailed
 * address. Each edit is pushed into DeliveryInformationViewModel, and the form is redrawn from its
 * deliverInfoLiveData. Tapping the area or district picker only asks the view model for a list;
 * the bottom sheet opens when the matching LiveData reports success, and the choice is written
 * back to the view model. Saving runs local checks, may show a confirmation popup, then calls
 * onSaveData; on success it updates account info, may post an event, and closes. Both the toolbar
 * back button and system back go through confirmBack.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.util.Log
import android.widget.EditText
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.jakewharton.rxbinding4.widget.textChanges
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.dialog.FBAdActionPopupDialog
import com.garmerel.boutir.activity.google.widgets.DropdownListWidget
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.deliveryPayment.widget.DeliverySelectAreaBottomSheet
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.activity.store.viewmodels.DeliveryInformationViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import com.garmerel.boutir.widget.custom.InfoEditTextView
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar
import io.reactivex.rxjava3.kotlin.subscribeBy
import org.koin.androidx.viewmodel.ext.android.viewModel

class DeliveryInformationActivity : BasicActivity() {
    override fun setLayout() = R.layout.activity_delivery_information

    /**
     * Key of a LiveEventBus channel taken from the launching intent. When it is present, a
     * successful save posts true on it; when it is absent, nothing is posted. Being lazy, it is
     * read on first use.
     */
    private val resultUpdateData: String? by lazy {
        intent.getStringExtra("ResultUpdateDataKey")
    }

    private val deliveryInfoViewModel: DeliveryInformationViewModel by viewModel()

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * super is not called, so system back never closes the screen by itself; it closes only
     * through finish in confirmBack or after a successful save.
     */
    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {
        needBackButton = true

        // Placeholder titles; the deliverInfoLiveData observer swaps them for the selected names
        // and restores them whenever a name is empty.
        findViewById<DropdownListWidget>(R.id.areasSelectView).title = getString(R.string.TXT_Store_Delivery_Information_Areas_Title)
        findViewById<DropdownListWidget>(R.id.distractSelectView).title = getString(R.string.TXT_Store_Delivery_Information_Districts_Title)
    }

    private fun initEvent() {
        // 返回按鈕
        findViewById<ThemeToolbar>(R.id.newToolbar).navigationClicks()
            .subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug()) Log.i(
                        DeliveryInformationActivity::class.java.simpleName,
                        "監聽返回按鈕時間異常 -> $it"
                    )
                },
                onNext = {
                   confirmBack()
                }
            ).addTo()

        // 寄件者資料
        findViewById<InfoEditTextView>(R.id.senderNameView).contentView.textChanges()
            .skipInitialValue()
            .map { it.toString() }
            .subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug()) Log.i(
                        DeliveryInformationActivity::class.java.simpleName,
                        "監聽輸入異常"
                    )
                },
                onNext = {
                    deliveryInfoViewModel.updateSenderName(it)
                }
            ).addTo()

        // skipInitialValue keeps the text already in the field at subscription from being sent to
        // the view model; only later changes are forwarded.
        findViewById<InfoEditTextView>(R.id.senderPhoneView).contentView.textChanges()
            .skipInitialValue()
            .map { it.toString() }
            .subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug()) Log.i(
                        DeliveryInformationActivity::class.java.simpleName,
                        "監聽輸入異常"
                    )
                },
                onNext = {
                    deliveryInfoViewModel.updateSenderPhone(it)
                }
            ).addTo()

        // 詳細地址
        findViewById<EditText>(R.id.detailAddressFieldView).textChanges()
            .skipInitialValue()
            .map { it.toString() }
            .subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug()) Log.i(
                        DeliveryInformationActivity::class.java.simpleName,
                        "監聽輸入異常"
                    )
                },
                onNext = {
                    deliveryInfoViewModel.updateDetailAddress(it)
                }
            ).addTo()

        // Save only starts validation; the request itself is sent from openUpdateSenderInfoDialog
        // once every check passes.
        findViewById<ThemeTextView>(R.id.rightItem).setOnShakeProofClickListener {
            onValidDataAndSave()
        }.addTo()

        // The tap only starts the fetch; the picker opens later, from the areaArrayLiveData
        // observer on Success.
        findViewById<DropdownListWidget>(R.id.areasSelectView).setOnShakeProofClickListener {
            deliveryInfoViewModel.getAreas()
        }.addTo()

        findViewById<DropdownListWidget>(R.id.distractSelectView).setOnShakeProofClickListener {
            deliveryInfoViewModel.getDistricts()
        }.addTo()

        // A Failure shows a dialog only when its throwable has a non-null message, but the loading
        // indicator is hidden either way.
        deliveryInfoViewModel.loadingStatus.observe(this) {
            when (it) {
                is OutputProtocolType.Loading -> showLoading()
                is OutputProtocolType.Success -> hideLoading()
                is OutputProtocolType.Failure -> {
                    it.throwable.message?.let { it1 -> showMessageDialog(it1) }
                    hideLoading()
                }
                else -> {}
            }
        }

        // Every field is rewritten from the model on each emission, including the picker titles.
        deliveryInfoViewModel.deliverInfoLiveData.observe(this) {
            findViewById<InfoEditTextView>(R.id.senderNameView).setContent(it.senderName)
            findViewById<InfoEditTextView>(R.id.senderPhoneView).setContent(it.senderPhone)
            findViewById<DropdownListWidget>(R.id.areasSelectView).title = if (it.selectAreaName.isEmpty()) getString(R.string.TXT_Store_Delivery_Information_Areas_Title)
                else it.selectAreaName
            findViewById<DropdownListWidget>(R.id.distractSelectView).title = if (it.selectDistractName.isEmpty()) getString(R.string.TXT_Store_Delivery_Information_Districts_Title)
                else it.selectDistractName
            // setText fires the detail-address textChanges subscription above, so this value is
            // sent back to updateDetailAddress.
            findViewById<EditText>(R.id.detailAddressFieldView).setText(it.detailAddress)
        }

        // Loading hides the keyboard before showing the spinner; Success opens the sheet with
        // isSelectArea left at its default of true, so the pick is stored as the area.
        deliveryInfoViewModel.areaArrayLiveData.observe(this) {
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
                    openSelectAreaDialog(it.result)
                }
                else -> {}
            }
        }

        // Same flow as the area list, but the sheet is opened with false so the chosen item is
        // stored as the district.
        deliveryInfoViewModel.districtArrayLiveData.observe(this) {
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
                    openSelectAreaDialog(it.result, false)
                }
                else -> {}
            }
        }

        // Unlike the list observers, any other state here also hides the loading indicator.
        deliveryInfoViewModel.saveDataLiveData.observe(this) {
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
                    // Posted before finish so whoever listens on this key learns that the data
                    // changed, then the screen closes.
                    resultUpdateData?.let { LiveEventBus.get(it, Boolean::class.java).post(true) }
                    finish()
                }

                else -> {
                    hideLoading()
                }
            }
        }
    }

    /**
     * 儲存資訊
     */
    private fun onValidDataAndSave() {
        // Checks run in order and stop at the first failure with a dialog. For example, phone
        // "1234567" fails the length check (7 < 8) before the prefix check is reached.
        if (deliveryInfoViewModel.formModel.senderName.isEmpty()) {
            showMessageDialog("${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_Store_Delivery_Information_Sender_Name)}")
            return
        }
        if (deliveryInfoViewModel.formModel.senderPhone.isEmpty()) {
            showMessageDialog("${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_Store_Delivery_Information_Sender_Phone)}")
            return
        }

        if (deliveryInfoViewModel.formModel.senderPhone.length < 8) {
            showMessageDialog(getString(R.string.TXT_PHONE_Length_Restriction))
            return
        }

        // The leading-digit rule applies only when the phone differs from the account's stored
        // senderPhone. "81234567" as a new number is rejected, but it is accepted if it equals the
        // stored one. first() cannot throw here because the length check above guarantees at least
        // eight characters.
        if (App.me.account?.senderPhone != deliveryInfoViewModel.formModel.senderPhone && deliveryInfoViewModel.formModel.senderPhone.first() !in listOf(
                '5',
                '6',
                '7',
                '9'
            )) {
            showMessageDialog(R.string.TXT_Store_Delivery_HK_Post_Contact_Number_Error_Hint)
            return
        }

        // The area and district checks reuse the picker titles as their prompt text.
        if (deliveryInfoViewModel.formModel.selectAreaName.isEmpty()) {
            showMessageDialog(getString(R.string.TXT_Store_Delivery_Information_Areas_Title))
            return
        }

        if (deliveryInfoViewModel.formModel.selectDistractName.isEmpty()) {
            showMessageDialog(getString(R.string.TXT_Store_Delivery_Information_Districts_Title))
            return
        }

        if (deliveryInfoViewModel.formModel.detailAddress.isEmpty()) {
            showMessageDialog(getString(R.string.TXT_Store_Delivery_Information_Detail_Address_Placeholder))
            return
        }

        openUpdateSenderInfoDialog()
    }

    /**
     * When isNeedToSave is true, agreeing runs the full validation and save, and the screen closes
     * only after the save succeeds. Declining leaves the user on this screen.
     */
    private fun confirmBack() {
        if (deliveryInfoViewModel.isNeedToSave()) {
            val messageString = getString(R.string.TXT_STORE_Save_Before_Back)
            showConfirmDialog(messageString, true) { it ->
                if (it) {
                    onValidDataAndSave()
                }
            }
        } else {
            finish()
        }
    }

    /**
     * 打開選擇地區對話框
     */
    private fun openSelectAreaDialog(
        itemArray: List<ActionItemModel>,
        isSelectArea: Boolean = true
    ) {
        // The flag passed to updateSelectArea, together with the picked item's obj, decides
        // whether the pick is stored as the area or the district.
        DeliverySelectAreaBottomSheet().create(this, itemArray) {
            deliveryInfoViewModel.updateSelectArea(it.obj, isSelectArea)
        }
    }

    /**
     * 打開編輯發件人 dialog
     */
    private fun openUpdateSenderInfoDialog() {
        // Without isUpdateSenderInfo the save starts at once. Otherwise a popup asks first, and
        // only its confirm callback saves; cancelling sends nothing.
        if (!deliveryInfoViewModel.isUpdateSenderInfo) {
            deliveryInfoViewModel.onSaveData()
        } else {
            FBAdActionPopupDialog.create(
                this,
                R.string.TXT_Sore_Delivery_Sender_Info_Update_Address_Title,
                R.string.TXT_Sore_Delivery_Sender_Info_Update_Address_Desc,
                R.string.TXT_Sore_Delivery_Sender_Info_Update_Address_Confirm,
                R.string.TXT_APP_Cancel,
                R.drawable.btn_red_small_circle
            ) {
                deliveryInfoViewModel.onSaveData()
            }.show()
        }
    }
}
