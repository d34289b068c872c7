/*
 * Provides a settings screen where a store enters Anteraja delivery credentials, a pickup contact,
 * a province, city and district chosen from bottom sheets, a pickup address and a base path. The
 * activity observes LiveData from INAAnterajaViewModel. One stream fills the form, three update
 * the area titles, three deliver area lists that open selection sheets, and one reports loading,
 * failure and completion. User actions flow the other way: dropdown clicks ask the view model for
 * lists, sheet choices go back through the onChangeSelect calls, and saving validates the views
 * into a map handed to onSaveData. Leaving the screen compares the views with viewModel.originData
 * to decide whether to prompt before closing.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.util.Log
import android.widget.EditText
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.google.widgets.DropdownListWidget
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.INAAnterajaViewModel
import com.garmerel.boutir.activity.store.deliveryPayment.widget.DeliverySelectAreaBottomSheet
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.isEnableAnterajaNewPopupDialog
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.RichTextView.RichTextView
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import com.garmerel.boutir.widget.custom.InfoEditTextView
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar
import io.reactivex.rxjava3.kotlin.subscribeBy
import org.koin.androidx.viewmodel.ext.android.viewModel

class INAAnterajaActivity : BasicActivity() {

    /**
     * Koin's viewModel delegate creates the view model lazily on first access and keeps it as an
     * Android ViewModel across configuration changes.
     */
    private val viewModel: INAAnterajaViewModel by viewModel()

    override fun setLayout(): Int {
        return R.layout.activity_i_n_a_anteraja
    }

    /**
     * initCommon registers every observer before initEvent wires the clicks, so each stream a
     * click triggers already has a listener.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * The hardware back key goes through the same unsaved-change check as the toolbar arrow
     * instead of closing directly.
     */
    override fun onBackPressed() {
        this.confirmBack()
    }

    private fun initCommon() {
        this.needBackButton = true

        // The rich description with a tappable phrase is built only when the config flag is on;
        // otherwise setting_description keeps its layout text. The matched substring is turned
        // into a link coloured with the theme primary colour.
        if (ConfigManager.shared.isEnableAnterajaNewPopupDialog()) {
            val content = getString(R.string.TXT_Store_Anteraja_Setting_Desc_New)
            val contentHere = getString(R.string.TXT_Store_Anteraja_Delivery_Information_Desc_Here)
            RichTextView(this, content)
                .matchFirst(contentHere)
                .url("https://link.storefront.example/delivery-info")
                .textColor(ColorUtils.shared.getThemePrimaryColorIds())
                .activateLink(findViewById<ThemeTextView>(R.id.setting_description)).let {
                    findViewById<ThemeTextView>(R.id.setting_description).text = it
                }
        }


        // Each of the three dropdowns starts with the prompt text plus its area hint as the title,
        // a hidden subtitle, a grey rounded border and blue title text. The observers below
        // restore the same prompt whenever a selection becomes empty.
        this.findViewById<DropdownListWidget>(R.id.provinceView)
            .title = getString(R.string.TXT_PROMOTION_Please_Select) + getString(R.string.TXT_Store_Anteraja_Setting_Province_Hint)
        this.findViewById<DropdownListWidget>(R.id.provinceView).isHiddenSubTitle = true
        this.findViewById<DropdownListWidget>(R.id.provinceView).setBackgroundDrawable(R.drawable.bg_border_grey_2_radius)
        this.findViewById<DropdownListWidget>(R.id.cityView)
            .title = getString(R.string.TXT_PROMOTION_Please_Select) + getString(R.string.TXT_Store_Anteraja_Setting_City_Hint)
        findViewById<DropdownListWidget>(R.id.provinceView).getTitleView()
            .setTextColor(ColorUtils.shared.queryMainBlueTextColor(this))
        this.findViewById<DropdownListWidget>(R.id.cityView).isHiddenSubTitle = true
        this.findViewById<DropdownListWidget>(R.id.cityView)
            .setBackgroundDrawable(R.drawable.bg_border_grey_2_radius)
        findViewById<DropdownListWidget>(R.id.cityView).getTitleView()
            .setTextColor(ColorUtils.shared.queryMainBlueTextColor(this))


        this.findViewById<DropdownListWidget>(R.id.districtView)
            .title = getString(R.string.TXT_PROMOTION_Please_Select) + getString(R.string.TXT_Store_Anteraja_Setting_District_Hint)
        this.findViewById<DropdownListWidget>(R.id.districtView).isHiddenSubTitle = true
        this.findViewById<DropdownListWidget>(R.id.districtView)
            .setBackgroundDrawable(R.drawable.bg_border_grey_2_radius)
        findViewById<DropdownListWidget>(R.id.districtView).getTitleView()
            .setTextColor(ColorUtils.shared.queryMainBlueTextColor(this))

        // Form content from the view model fills the text fields, and a null emission leaves the
        // fields unchanged. Province, city and district are not set here; they arrive through
        // their own streams below.
        viewModel.updateFormLiveData.observe(this, {
            it?.let {
                this.findViewById<InfoEditTextView>(R.id.keyIdLayout).setContent(it.accessKeyId)
                this.findViewById<InfoEditTextView>(R.id.keyLayout).setContent(it.secretAccessKey)
                this.findViewById<InfoEditTextView>(R.id.nameLayout).setContent(it.name)
                this.findViewById<InfoEditTextView>(R.id.phoneLayout).setContent(it.phone)
                this.findViewById<EditText>(R.id.addressLayout).setText(it.pickupAddress)
                this.findViewById<InfoEditTextView>(R.id.basePathLayout).setContent(it.basePath)
            }
        })

        // An empty selection shows the prompt again instead of a blank title, so clearing the
        // province puts the "please select" text back in the dropdown.
        viewModel.updateSelectProvince.observe(this, {
            this.findViewById<DropdownListWidget>(R.id.provinceView).title = if (it.isEmpty()) (getString(R.string.TXT_PROMOTION_Please_Select) + getString(R.string.TXT_Store_Anteraja_Setting_Province_Hint)) else it
        })

        viewModel.updateSelectCity.observe(this, {
            this.findViewById<DropdownListWidget>(R.id.cityView).title = if (it.isEmpty()) (getString(R.string.TXT_PROMOTION_Please_Select) + getString(R.string.TXT_Store_Anteraja_Setting_City_Hint)) else it
        })

        viewModel.updateSelectDistrict.observe(this, {
            this.findViewById<DropdownListWidget>(R.id.districtView).title = if (it.isEmpty()) (getString(R.string.TXT_PROMOTION_Please_Select) + getString(R.string.TXT_Store_Anteraja_Setting_District_Hint)) else it
        })

        // An empty list is ignored, so a lookup that returns nothing opens no sheet.
        viewModel.loadProvinceSubject.observe(this, {
            if (it.isEmpty()) return@observe
            this.onShowProvinceListDialog(it)
        })

        viewModel.loadCitySubject.observe(this, {
            if (it.isEmpty()) return@observe
            this.onShowCityListDialog(it)
        })

        viewModel.loadDistrictSubject.observe(this, {
            if (it.isEmpty()) return@observe
            this.onShowDistrictListDialog(it)
        })

        // A Loading status hides the keyboard before showing progress. A Failure shows the
        // throwable's message only if it has one, so a null message just hides the progress.
        // SuccessAndBack is the only branch that closes the screen, and any other type is ignored.
        viewModel.loadingStatus.observe(this, {
            when (it) {
                is OutputProtocolType.Loading -> {
                    hideKB()
                    showLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    it.throwable.message?.let { msg ->
                        showMessageDialog(msg)
                    }
                }
                is OutputProtocolType.Success -> {
                    hideLoading()
                }
                is OutputProtocolType.SuccessAndBack -> {
                    hideLoading()
                    this.finish()
                }
                else -> {}
            }
        })
    }

    private fun initEvent() {
        // Toolbar navigation clicks are observed as an RxBinding stream and added to the
        // activity's disposables through addTo. Errors are only logged in debug builds, and each
        // click runs the same confirmBack check as the back key.
        addTo(this.findViewById<ThemeToolbar>(R.id.newToolbar).navigationClicks()
            .subscribeBy(
                onError = {
                    val msg = "監聽返回按鈕時間異常 -> $it"
                    if (AppUtils.shared.isDebug()) Log.i(INAAnterajaActivity::class.java.simpleName, msg)

                },
                onNext = {
                    this.confirmBack()
                }
            ))

        // onVailData throws a BTThrowable for the first invalid field, which is shown in a dialog
        // and stops the save, so only a fully valid map reaches onSaveData.
        addTo(this.findViewById<ThemeTextView>(R.id.rightItem).setOnShakeProofClickListener {
            try {
                this.onVailData().let { map ->
                    viewModel.onSaveData(map)
                }
            } catch (throwable: BTThrowable) {
                showMessageDialog(throwable.message)
            }
        })

        // Tapping the province dropdown only asks the view model for the list; the sheet opens
        // later, when loadProvinceSubject emits.
        addTo(this.findViewById<DropdownListWidget>(R.id.provinceView)
            .setOnShakeProofClickListener {
                viewModel.getProvinceActionItems()
            })

        addTo(this.findViewById<DropdownListWidget>(R.id.cityView)
            .setOnShakeProofClickListener {
                // The guard blocks only an empty value. If updateSelectProvince has never held a
                // value, it is null, null?.isEmpty() == true is false, and the city request goes
                // ahead.
                if (viewModel.updateSelectProvince.value?.isEmpty() == true) {
                    showMessageDialog(getString(R.string.TXT_PROMOTION_Please_Select) + getString(R.string.TXT_Store_Anteraja_Setting_Province_Hint))
                    return@setOnShakeProofClickListener
                }
                viewModel.getCityActionItems()
            })


        addTo(this.findViewById<DropdownListWidget>(R.id.districtView)
            .setOnShakeProofClickListener {
                if (viewModel.updateSelectProvince.value?.isEmpty() == true) {
                    showMessageDialog(getString(R.string.TXT_PROMOTION_Please_Select) + getString(R.string.TXT_Store_Anteraja_Setting_Province_Hint))
                    return@setOnShakeProofClickListener
                }
                // A district needs both a province and a city. The province check runs first, so
                // its message is the one shown when both are empty.
                if (viewModel.updateSelectCity.value?.isEmpty() == true) {
                    showMessageDialog(getString(R.string.TXT_PROMOTION_Please_Select) + getString(R.string.TXT_Store_Anteraja_Setting_City_Hint))
                    return@setOnShakeProofClickListener
                }
                viewModel.getDistrictActionItems()
            })
    }

    /**
     * Each entry becomes an action item marked selected when it equals the current province, so
     * the sheet highlights the existing choice. Picking an item passes its string back through
     * onChangeSelectProvince.
     */
    private fun onShowProvinceListDialog(items: List<String>) {
        val actionItems = items.map {
            this@INAAnterajaActivity.onCreateActionItem(it, it == viewModel.updateSelectProvince.value)
        }
        DeliverySelectAreaBottomSheet().create(this, actionItems) { selectItem ->
            viewModel.onChangeSelectProvince(selectItem.obj)
        }
    }

    /**
     * Same as the province sheet, but it matches against and reports to the city selection.
     */
    private fun onShowCityListDialog(items: List<String>) {
        val actionItems = items.map {
            this@INAAnterajaActivity.onCreateActionItem(it, it == viewModel.updateSelectCity.value)
        }
        DeliverySelectAreaBottomSheet().create(this, actionItems) { selectItem ->
            viewModel.onChangeSelectCity(selectItem.obj)
        }
    }

    /**
     * Same as the province sheet, but it matches against and reports to the district selection.
     */
    private fun onShowDistrictListDialog(items: List<String>) {
        val actionItems = items.map {
            this@INAAnterajaActivity.onCreateActionItem(
                it,
                it == viewModel.updateSelectDistrict.value
            )
        }
        DeliverySelectAreaBottomSheet().create(this, actionItems) { selectItem ->
            viewModel.onChangeSelectDistrict(selectItem.obj)
        }
    }


    /**
     * The label string is also stored in obj, which the selection callbacks read back and pass to
     * the view model.
     */
    private fun onCreateActionItem(item: String, isSelect: Boolean): ActionItemModel {
        return ActionItemModel(item, isSelected = isSelect)
            .also { it.obj = item }
    }

    /**
     * When there are changes, the dialog either requests a save or does nothing, and neither
     * branch finishes the activity here. After a save request, the shown code closes the screen
     * only if loadingStatus later emits SuccessAndBack. When there are no changes, the screen
     * closes at once.
     */
    private fun confirmBack() {
        if (this.isNeedToSave()) {
            getString(R.string.TXT_STORE_Save_Before_Back).let { msg ->
                showConfirmDialog(msg, true) { isSave: Boolean ->
                    if (isSave) {
                        // Validation failures inside the dialog are shown the same way as failures
                        // from the save button.
                        try {
                            onVailData().let {
                                viewModel.onSaveData(it)
                            }
                        } catch (excetpion: BTThrowable) {
                            showMessageDialog(excetpion.message)
                        }
                    }
                }
            }
        } else {
            this.finish()
        }
    }

    /**
     * Detects edits by comparing each view's current text with the matching originData field. A
     * null originData or a null field counts as an empty string, and any single difference makes
     * the result true.
     */
    private fun isNeedToSave(): Boolean {

        val keyIdStr = this.findViewById<InfoEditTextView>(R.id.keyIdLayout).content
        val keyStr = this.findViewById<InfoEditTextView>(R.id.keyLayout).content
        val nameStr = this.findViewById<InfoEditTextView>(R.id.nameLayout).content
        val phoneStr = this.findViewById<InfoEditTextView>(R.id.phoneLayout).content
        val provinceStr = this.findViewById<DropdownListWidget>(R.id.provinceView).title ?: ""
        val cityStr = this.findViewById<DropdownListWidget>(R.id.cityView).title ?: ""
        val disStr = this.findViewById<DropdownListWidget>(R.id.districtView).title ?: ""
        val addressStr = this.findViewById<EditText>(R.id.addressLayout).text.toString()
        val basePathStr = this.findViewById<InfoEditTextView>(R.id.basePathLayout).content
        // For example, if originData.phone is "0812" and the field holds "08123", the conjunction
        // is false, the negation returns true, and confirmBack shows the save prompt.
        return !(keyIdStr == (viewModel.originData?.accessKeyId ?: "") &&
                keyStr == (viewModel.originData?.secretAccessKey ?: "") &&
                nameStr == (viewModel.originData?.name ?: "") &&
                phoneStr == (viewModel.originData?.phone ?: "") &&
                provinceStr == (viewModel.originData?.province ?: "") &&
                cityStr == (viewModel.originData?.city ?: "") &&
                disStr == (viewModel.originData?.district ?: "") &&
                addressStr == (viewModel.originData?.pickupAddress ?: "") &&
                basePathStr == (viewModel.originData?.basePath ?: ""))
    }

    /**
     * Reads the same nine views as isNeedToSave and checks them in a fixed order: key id, key,
     * name, phone, province, city, district, address, base path. The first failing check throws a
     * BTThrowable carrying its hint text, so the user sees one message at a time.
     */
    private fun onVailData(): HashMap<String, Any> {
        val keyIdStr = this.findViewById<InfoEditTextView>(R.id.keyIdLayout).content
        val keyStr = this.findViewById<InfoEditTextView>(R.id.keyLayout).content
        val nameStr = this.findViewById<InfoEditTextView>(R.id.nameLayout).content
        val phoneStr = this.findViewById<InfoEditTextView>(R.id.phoneLayout).content
        val provinceStr = this.findViewById<DropdownListWidget>(R.id.provinceView).title ?: ""
        val cityStr = this.findViewById<DropdownListWidget>(R.id.cityView).title ?: ""
        val disStr = this.findViewById<DropdownListWidget>(R.id.districtView).title ?: ""
        val addressStr = this.findViewById<EditText>(R.id.addressLayout).text.toString()
        val basePathStr = this.findViewById<InfoEditTextView>(R.id.basePathLayout).content

        if (keyIdStr.isEmpty()) {
            throw BTThrowable(getString(R.string.TXT_Store_Anteraja_Setting_Key_Id_Hint))
        }
        if (keyStr.isEmpty()) {
            throw BTThrowable(getString(R.string.TXT_Store_Anteraja_Setting_Key_Hint))
        }

        if (nameStr.isEmpty()) {
            throw BTThrowable(getString(R.string.TXT_Store_Anteraja_Setting_Name_Hint))
        }

        if (phoneStr.isEmpty()) {
            throw BTThrowable(getString(R.string.TXT_Store_Anteraja_Setting_Phone_Hint))
        }

        // The phone must be 8 to 13 characters inclusive. A 7-character number throws the length
        // message, while 8 or 13 characters pass. Only the length is checked, not which characters
        // are used.
        if (phoneStr.length < 8 || phoneStr.length > 13) {
            throw BTThrowable(getString(R.string.TXT_PHONE_Length_Restriction))
        }

        // These area messages join the prompt and the hint with a space, while the dropdown titles
        // and click guards join them directly.
        if (provinceStr.isEmpty()) {
            throw BTThrowable(getString(R.string.TXT_PROMOTION_Please_Select) + " " + getString(R.string.TXT_Store_Anteraja_Setting_Province_Hint))
        }

        if (cityStr.isEmpty()) {
            throw BTThrowable(getString(R.string.TXT_PROMOTION_Please_Select) + " " + getString(R.string.TXT_Store_Anteraja_Setting_City_Hint))
        }

        if (disStr.isEmpty()) {
            throw BTThrowable(getString(R.string.TXT_PROMOTION_Please_Select) + " " + getString(R.string.TXT_Store_Anteraja_Setting_District_Hint))
        }

        if (addressStr.isEmpty()) {
            throw BTThrowable(getString(R.string.TXT_Store_Anteraja_Setting_Address_Hint))
        }
        if (basePathStr.isEmpty()) {
            throw BTThrowable(getString(R.string.TXT_Store_Anteraja_Setting_Base_Path_Hint))
        }

        // The keys are snake_case names, and the values are the strings read above with no
        // trimming, passed unchanged as the save map.
        return hashMapOf(
                "access_key_id" to keyIdStr,
                "secret_access_key" to keyStr,
                "name" to nameStr,
                "phone" to phoneStr,
                "province" to provinceStr,
                "city" to cityStr,
                "district" to disStr,
                "pickup_address" to addressStr,
                "base_path" to basePathStr)
    }
}
