/*
 * Signup screen where the user enters a store name, store link, country, currency and an optional
 * promo code, then creates the store. onBindView runs initCommon, which fills in defaults and
 * listens on LiveEventBus for a country picked elsewhere, and then initEvent, which wires the
 * clicks. The done button either checks the promo code through DataRepository first or goes
 * straight to setupStore. setupStore checks the fields, sends them through RxServiceFactory and
 * then opens the promo subscription page or the home page. selectCountry, defaultCurrency and
 * promoData are shared across these steps, and each subscription is passed to addTo.
 */
package com.garmerel.boutir.activity.launch

import android.os.Bundle
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.EditText

import androidx.lifecycle.Observer

import com.jakewharton.rxbinding4.widget.checkedChanges
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.currency.CurrenciesNewBottomSheet
import com.garmerel.boutir.activity.launch.country.ChangeCountryActivity
import com.garmerel.boutir.activity.launch.country.models.Country
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.NavigationManager
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onEditStoreInfo
import com.garmerel.boutir.model.CurrencyModel
import com.garmerel.boutir.model.SubscriptionPromoData
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.setCursorColor
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.custom.SignUpEditTextView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_store_setup.*

import org.jetbrains.anko.startActivity

class StoreSetupNewActivity : BasicActivity() {
    companion object {
        /**
         * This key is the LiveEventBus channel that initCommon listens on, and it is also sent to
         * ChangeCountryActivity as "ChangeDataResultKey", so the picked country returns on this
         * channel.
         */
        const val EXTRA_CHANGE_COUNTRY_SET_UP_STORE = "EXTRA_CHANGE_COUNTRY_SET_UP_STORE_KEY"
    }

    /**
     * Null when the extra is missing or is not a Country, because of the as? cast.
     */
    private val selectedCountry: Country? by lazy { intent.getSerializableExtra("SetupStoreSelectCountryKey") as? Country }
    /**
     * Assigned in initCommon, so click handlers and setupStore must not run before onBindView;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var selectCountry: Country
    /**
     * Follows the currency shown in currencyView; a country change resets it and the currency
     * bottom sheet overwrites it.
     */
    var defaultCurrency: CurrencyModel? = null
    /**
     * Set only after a promo check succeeds; when it is non-null, a successful setup opens the
     * promo subscription page instead of home.
     */
    private var promoData: SubscriptionPromoData? = null


    override fun setLayout() = R.layout.activity_store_setup

    override fun onBackPressed() {
        super.onBackPressed()

        // Signup data is cleared after the default back handling has run.
        App.me.cleanSignUpData()
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        // initCommon must run first because it assigns selectCountry, which the handlers from
        // initEvent read.
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        // cursor color
        findViewById<SignUpEditTextView>(R.id.storeNameView)
                .contentView.setCursorColor(ColorUtils.shared.getColor(this, R.color.white))
        findViewById<EditText>(R.id.storeUrlInputView).setCursorColor(ColorUtils.shared.getColor(this, R.color.white))

        titleView.text = getString(R.string.TXT_MEMBER_Signup_Store_Url)
        storeLinkHelperView.text = "*" + getString(R.string.TXT_MEMBER_Signup_Store_Url_Helpe)
        addTo(storeUrlHintView.addChangeEvent(storeUrlInputView))


        // With no country extra, a Country is built from LanguageUtil's country short name.
        selectCountry = selectedCountry ?: Country(LanguageUtil.getCountryShortName())
        // The default currency always comes from the selected country's currency field.
        defaultCurrency = CurrencyModel.getCurrency(selectCountry.currency)

        chooseCountryView.optionChangeView
                .text = selectCountry.getDisplayName()
        currencyView.currency = defaultCurrency
        currencyView.setArrowView(R.drawable.as_btn_arrow_white)

        // 預填 Promo Code
        App.me.signupInfo?.let { info ->
            if (info.promoCode.isNotEmpty()) {
                // A non-empty promo code saved in signupInfo turns the switch on and fills in the
                // text field; otherwise the switch is off.
                promoCodeSwitch.isChecked = true
                promoCodeEditText.setText(info.promoCode)

            } else {
                promoCodeSwitch.isChecked = false
            }

        } ?: run {

            promoCodeSwitch.isChecked = false
        }
        // Sets the field's visibility to match the switch state decided above.
        promoCodeEditText.visibility = if(promoCodeSwitch.isChecked) VISIBLE else GONE

        // LiveEventBus
        LiveEventBus.get(EXTRA_CHANGE_COUNTRY_SET_UP_STORE, Country::class.java)
            .observe(this, Observer {
                // A country picked in ChangeCountryActivity replaces the shown name and resets the
                // currency to that country's currency, discarding any currency the user chose
                // earlier.
                selectCountry = it

                chooseCountryView.optionChangeView
                    .text = selectCountry.getDisplayName()

                defaultCurrency = CurrencyModel.getCurrency(selectCountry.currency)
                currencyView.currency = defaultCurrency
            })
    }

    private fun initEvent() {
        // RxBinding's checkedChanges also emits the current state when subscribed, so visibility
        // stays in sync from the start.
        addTo(promoCodeSwitch.checkedChanges()
                .subscribe { isChecked ->
                    promoCodeEditText.visibility = if (isChecked) VISIBLE else GONE
                }
        )

        addTo(chooseCountryView.setOnShakeProofClickListener {
            // The picked country comes back through LiveEventBus on the result key, not through an
            // activity result.
            startActivity<ChangeCountryActivity>(
                "country" to selectCountry,
                "isSyncSave" to false,
                "ChangeDataResultKey" to EXTRA_CHANGE_COUNTRY_SET_UP_STORE
            )
        })

        addTo(currencyView.setOnShakeProofClickListener {
            // The sheet opens with the current currency preselected; a pick updates both the field
            // and the view.
            CurrenciesNewBottomSheet(this)
                .create(defaultCurrency, object : CurrenciesNewBottomSheet.OnCurrencySelectListener {
                    override fun onCurrencySelected(changeCurrency: CurrencyModel) {
                        defaultCurrency = changeCurrency
                        currencyView.currency = changeCurrency
                    }
                })
        })

        addTo(doneView.setOnShakeProofClickListener {
            hideKB()

            // The promo code is checked only when the switch is on and the text is non-empty; the
            // text is not trimmed, so spaces alone still trigger a check.
            if (promoCodeSwitch.isChecked && promoCodeEditText.text.toString().isNotEmpty()) {
                checkSubscriptionPromoCode(promoCodeEditText.text.toString())
            }
            else {
                setupStore()
            }

        })
    }

    private fun checkSubscriptionPromoCode(promoCode: String) {

        showLoading()

        // If the check returns an error, its message is shown (when there is one) and setupStore
        // does not run; promoData is stored before setupStore so that its success path can use it.
        DataRepository.shared.checkSubscriptionPromoCode(promoCode) { promoData, error ->
            hideLoading()

            if (error != null) {
                error.message?.let {
                    showMessageDialog(it)
                }
            }
            else {
                this.promoData = promoData
                setupStore()
            }
        }
    }

    private fun setupStore() {

        hideKB()

        // Trimmed, so a link made only of spaces fails the empty check below.
        val username = storeUrlInputView.text.toString().trim()


        // 判斷 store name 是否非空
        if (storeNameView.content.isNullOrEmpty()) {
            // Checks run in this order: name, link, country. The first one that fails shows a
            // dialog and returns before loading starts.
            showMessageDialog(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_MEMBER_Signup_Store_Name))
            return
        }

        if (username.isEmpty()) {
            showMessageDialog(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_MEMBER_Store_link))
            return
        }

        // Catches a country with an empty short name, for example a fallback that resolved to an
        // empty string.
        if (selectCountry.countryShortName.isEmpty()) {
            showMessageDialog(getString(R.string.TXT_Store_Setup_Select_Location_Title))
            return
        }

        // all pass
        showLoading()

        val params = HashMap<String, String>().apply {
            this["store_username"] = username
            // Asserted non-null because the check above returned early on null or empty.
            this["store_full_name"] = storeNameView.content!!
            // The currency is read from currencyView rather than from defaultCurrency; enable_cs
            // is always "0" and the description is empty.
            this["currency"] = currencyView.currency.currencyType.currencyName
            this["enable_cs"] = "0"
            this["store_description"] = ""
            this["language"] = LanguageUtil.appLanguageType.identifier
            this["iso3166_1_alpha_2"] = selectCountry.countryShortName
        }

        // The request runs on the io scheduler and results arrive on the main thread; onNext gives
        // a pair whose first item is the account data and whose second is an error from the
        // server.
        val register = RxServiceFactory.shared.onEditStoreInfo(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            hideLoading()

                            it.message?.let { message ->
                                showMessageDialog(message)
                            }
                        },
                        onNext = {
                            hideLoading()

                            it.second.let { error ->
                                if (error != null) {
                                    // A server error in the pair shows only its message; loading
                                    // has already been hidden.
                                    error.message?.let { message ->
                                        showMessageDialog(message)
                                    }
                                } else {
                                    // 上傳 cd tracking code
                                    val map1 = HashMap<String, String>()
                                    map1["success"] = "YES"
                                    val url = intent.getStringExtra("storeLink")
                                    if (url != null) {
                                        map1["url"] = url
                                    }
                                    // Sends the store-creation tracking event under the same name
                                    // for both arguments.
                                    setTrackEvent("RegLink_tap_establish", "RegLink_tap_establish")

                                    // save
                                    onUpdateAccountInfo(it.first)

                                    // 跳轉至訂閱方案頁
                                    if (promoData != null) {
                                        // The !! is needed because promoData is a mutable property
                                        // and cannot be smart-cast.
                                        NavigationManager.shared.goSubscriptionPromoDetailActivity(this, promoData!!, true)
                                    }
                                    else {
                                        // go to home page
                                        NavigationManager.shared.goHomePage(this)
                                    }
                                }
                            }
                        })

        // Ties the request's subscription to this activity through addTo, like the other
        // subscriptions.
        addTo(register)
    }

}
