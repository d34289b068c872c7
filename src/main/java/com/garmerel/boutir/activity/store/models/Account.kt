/*
 * Models a store account that Gson builds from a server JSON payload, plus many derived flags the
 * app reads about payments, shipping, brand, country and customer tiers. The entry point is
 * toAccount: it builds the Account, then reads the nested store_customization tier block and
 * other_logistics_services into fields Gson leaves untouched, and finally calls
 * parsePaymentOption. Several server values arrive as JSON text or "1"/"0" strings: payment
 * options, category translations, key reply settings, and pickup area and district. The getters
 * parse or compare these on each call rather than caching results. Most payment getters read
 * storePaymentOptions, so they report nothing accepted until parsePaymentOption has run.
 */
package com.garmerel.boutir.activity.store.models

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.garmerel.boutir.activity.google.models.SettingMerchantCenterLanguageType
import com.garmerel.boutir.activity.google.models.SettingMerchantCenterLocationType
import com.garmerel.boutir.activity.launch.country.models.Country
import com.garmerel.boutir.activity.product.models.InstagramInfoModel
import com.garmerel.boutir.activity.promotion.Models.CampaignModel
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.EasyParcelModel
import com.garmerel.boutir.model.FPSModel
import com.garmerel.boutir.model.XenditUserModel
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.formattedDateStringDateOnly
import com.garmerel.boutir.utils.toDate
import org.json.JSONObject
import java.io.Serializable

/**
 * Has a no-argument constructor, so Gson can instantiate it, and the property initializers act as
 * defaults for keys missing from the JSON.
 */
class Account : Serializable {
    /**
     * Raw JSON array text from the server, not a list; parsePaymentOption decodes it into
     * storePaymentOptions.
     */
    @SerializedName("store_payment_options")
    private val storePaymentOptionsStr: String = ""
    /**
     * Stays empty until parsePaymentOption succeeds; isAcceptPaypal, isAcceptBankTransfer,
     * isAcceptCashDelivery and isMissingPayment all read it.
     */
    var storePaymentOptions: List<StorePaymentOption> = listOf()

    @SerializedName("account_id")
    var accountId: String = ""

    /**
     * Drives currency-gated logic: locker getters require "HKD", isDecimalAvailable is false only
     * for "TWD", and getCountryCode falls back on it.
     */
    @SerializedName("currency")
    var currency: String = "HKD"

    @SerializedName("full_name")
    var fullName: String = ""

    @SerializedName("id")
    var id: String = ""

    @SerializedName("store_username")
    var storeUsername: String = ""

    @SerializedName("store_full_name")
    var storeFullName: String? = null

    @SerializedName("address")
    var address: String = ""

    @SerializedName("gps_x")
    var gps_x: String = ""

    @SerializedName("gps_y")
    var gps_y: String = ""

    @SerializedName("country_code")
    var country_code: String? = null

    /**
     * Two-letter region code that getCountry wraps in a Country; an empty or null value yields no
     * Country.
     */
    @SerializedName("iso3166_1_alpha_2")
    var countryCodeAlpha_2: String? = null

    @SerializedName("group")
    private var group: String? = null

    @SerializedName("cats")
    var cats: MutableList<String> = ArrayList()

    /**
     * Read by isChildStore, where a null list counts like a non-empty one.
     */
    @SerializedName("groups")
    var groups: MutableList<String>? = ArrayList()

    /**
     * Matched against fixed lowercase brand names by the is…Brand getters; config is matched the
     * same way by the is…Config getters.
     */
    @SerializedName("brand")
    var brand: String = ""

    @SerializedName("config")
    var config: String = ""

    /**
     * JSON object text keyed by language identifier, each entry mapping category names to labels;
     * read by getCategoryTranslation.
     */
    @SerializedName("category_translations")
    var categoryTranslation: String = ""

    @SerializedName("hasUnreadMsg")
    var hasUnreadMsg: String = ""

    @SerializedName("store_cms_url")
    var storeCMS: String? = null

    @SerializedName("iPay88_merchant_key")
    var iPayMerchantKey: String = ""

    @SerializedName("iPay88_merchant_code")
    var iPayMerchantCode: String = ""

    @SerializedName("iPay88")
    var isAcceptiPay: Boolean = false

    @SerializedName("fbfanpage")
    var facebookFanPage: String? = null

    @SerializedName("fbfanpage_token_expired")
    var fbPageTokenExpired: String? = null

    @SerializedName("store_url")
    var storeUrl: String? = null

    @SerializedName("coverImageId")
    var coverImageId: String? = null

    @SerializedName("available_shipping_options")
    var availableShippingOptions: List<StoreShippingOption>? = null

    @SerializedName("active_campaigns")
    var activeCampaigns: MutableList<CampaignModel> = ArrayList()

    @SerializedName("stripe_email")
    var stripeEmail: String? = null

    /**
     * "1" marks a master store; any other value, including null, does not.
     */
    @SerializedName("is_master_store")
    var isMasterStore: String? = null

    @SerializedName("is_paid_user")
    var isPaidUser: Boolean = false

    /**
     * Has no serialized name and is filled by toAccount from other_logistics_services.
     */
    var logisticsServices: LogisticsServicesModel? = null

    @SerializedName("anteraja_delivery")
    var anterajaInfoModel: AnterajaInfoModel? = null

    /**
     * Filled by toAccount from customer_tiers.activation_time, and only while tiers are activated.
     */
    var tierActivationTime: Double? = null

    /**
     * Set by toAccount from customer_tiers.is_activated, and exposed to Java as a plain field.
     */
    @JvmField
    var isActivatedTier = false

    /**
     * Filled by toAccount: the server levels sorted by spending in descending order, then a
     * default tier appended last.
     */
    var tierModels: MutableList<TierModel> = ArrayList()

    @SerializedName("fb_pixel")
    var fbPixelId: String? = null

    @SerializedName("ga_id")
    var gaId: String? = null

    var fbeMerchantSettingsId: String = ""

    var numProduct = "0"

    var fbePageId = ""

    /**
     * "1" means expired; see isFBETokenExpired.
     */
    var fbeTokenExpired = "0"

    @SerializedName("share_store_text")
    var shareStoreText: String = ""

    @SerializedName("share_product_text")
    var shareProductText: String = ""

    @SerializedName("share_product_fab_text")
    var shareProductFABText: String = ""

    @SerializedName("coverServingUrl")
    var coverServingUrl: String? = null

    @SerializedName("grouped_store_shipping_options")
    var storeShippingOptions: StoreShippingNewOption? = null

    @SerializedName("fbfanpage_name")
    var fbPageName: String = ""

    @SerializedName("bg_num")
    var bgNum: String? = null

    /**
     * "1" grants editing; read only through canEditItem(), as canUploadItem is read through
     * canUploadItem().
     */
    @SerializedName("can_edit_item")
    private var canEditItem: String? = null

    @SerializedName("campaign_end_date_limit")
    var campaignEndDate: Long = 0

    @SerializedName("can_upload_item")
    private var canUploadItem: String? = null

    @SerializedName("delivery_sender_name")
    var senderName: String? = null

    @SerializedName("delivery_sender_phone")
    var senderPhone: String? = null

    @SerializedName("pickup_address")
    var pickupAddress: String? = null

    /**
     * JSON object text holding one key/value pair; district has the same shape, and
     * getSenderInfoModel decodes both.
     */
    @SerializedName("delivery_sender_pickup_area")
    var area: String? = null

    @SerializedName("delivery_sender_pickup_district")
    var district: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("phone")
    var phone: String? = null

    @SerializedName("stripe_id_bank_transfer_expiry_days")
    var stripeIDRExpiryDays: Int = 0

    /**
     * JSON text decoded into a MessengerWidgetModel on every read of isKeyReplyEnabled or
     * keyReplyPhone.
     */
    @SerializedName("keyreply_jsondata")
    var keyReply: String? = null

    @SerializedName("needUpdateIG")
    var needUpdateIG: String? = null

    @SerializedName("stripe_enable_3ds")
    var stripeEnable3ds: String? = null

    @SerializedName("twitter")
    var twitter: String? = null

    @SerializedName("ig")
    var instagramId: String? = null

    var instagramInfoModel: InstagramInfoModel? = null

    @SerializedName("store_image_url")
    var storeImageUrl: String? = null

    @SerializedName("store_description")
    var storeDescription: String? = null

    @SerializedName("store_contact_phone")
    var storeContactPhone: String = ""

    @SerializedName("store_contact_email")
    var storeContactEmail: String = ""

    @SerializedName("internal_address")
    var internalAddress: String = ""

    @SerializedName("internal_zip_code")
    var internalZipCode: String = ""

    @SerializedName("internal_city")
    var internalCity: String = ""

    @SerializedName("internal_state")
    var internalState: String = ""

    @SerializedName("store_return_policy")
    var store_return_policy: String? = null

    @SerializedName("store_status")
    var storeStatus: String? = null

    @SerializedName("fireworktv_user")
    var fireworkUserModel: FireworkUserModel? = null

    @SerializedName("octopus_payment")
    var octopusMerchantModel: OctopusMerchantModel? = null

    @SerializedName("tapngo_user")
    var tapNGOUserModel: TapNGoUserModel? = null

    /**
     * "1" means a password is set; read through hasPassword().
     */
    @SerializedName("haspassword")
    private var hasPassword: String? = null

    @SerializedName("hsbc_qrcode_payment")
    var fpsModel: FPSModel? = null

    @SerializedName("easyParcel_delivery")
    var easyParcel: EasyParcelModel? = null

    @SerializedName("payme_business")
    var paymeBusinessModel: PaymeBusinessModel? = null

    @SerializedName("has_payme_business")
    var hasPaymeBusiness: Boolean = false

    @SerializedName("is_easyParcel")
    var isEasyParcel: Boolean = false

    @SerializedName("yedpay_user")
    var yedPayModel: YedPayInfoModel? = null

    @SerializedName("shipAny_user")
    var shipAnyUserModel: ShipAnyUserModel? = null

    @SerializedName("xendit_user")
    var xenditUserModel: XenditUserModel? = null

    var googleMerchantCenterUserEmail: String = ""

    var googleMerchantCenterUserName: String = ""

    /**
     * "1" means verified; see gmcPhoneVerified.
     */
    var googleMerchantCenterPhoneVerified: String = "0"

    var googleMerchantCenterID: String = ""

    var googleMerchantCenterLanguage: SettingMerchantCenterLanguageType? = null

    var googleMerchantCenterCountry: SettingMerchantCenterLocationType? = null

    @SerializedName("atome_username")
    var atomeUsername: String = ""

    @SerializedName("atome_password")
    var atomePassword: String = ""

    @SerializedName("language")
    var language: AppLanguageType? = null

    @SerializedName("enabled_payment_methods")
    var enabledPaymentMethods: List<String> = listOf()

    /**
     * Must run after deserialization. toAccount does this, but an Account built directly by Gson
     * keeps an empty storePaymentOptions until this is called. An empty string leaves the list
     * untouched, and malformed JSON is logged and also leaves the current list in place.
     */
    fun parsePaymentOption() {
        try {
            if (!TextUtils.isEmpty(storePaymentOptionsStr)) {
                // The anonymous TypeToken keeps the generic element type, so Gson builds
                // StorePaymentOption objects rather than untyped maps.
                storePaymentOptions = Gson().fromJson(
                    storePaymentOptionsStr,
                    object : TypeToken<ArrayList<StorePaymentOption>>() {}.type
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True when any available option's shipping type has the name "Air Mail"; false when the list
     * is null.
     */
    private val isAirMailAvailable: Boolean
        get() = availableShippingOptions?.any {
            it.getShippingType().shippingName == "Air Mail"
        } ?: false

    val isAirMailCanChangePrice: Boolean
        get() {
            // Short-circuits before the lookup; otherwise the result is the first Air Mail
            // option's canChangeOptionPrice flag.
            if (isAirMailAvailable == false) return false
            return availableShippingOptions?.firstOrNull {
                it.getShippingType().shippingName == "Air Mail"
            }?.canChangeOptionPrice ?: false
        }

    /**
     * Only HKD stores can get true. The result is the first "EF Locker" option's
     * canChangeOptionPrice flag, so an EF Locker option with that flag off also gives false.
     */
    val isEfLockerAvailable: Boolean
        get() {
            if (availableShippingOptions == null) return false
            return if (this.currency == "HKD") {
                availableShippingOptions?.firstOrNull {
                    it.getShippingType().shippingName == "EF Locker"
                }?.canChangeOptionPrice ?: false
            } else {
                false
            }
        }

    /**
     * False unless the option list is present and the currency is HKD.
     */
    val isLockerLifeAvailable: Boolean
        get() {
            if (availableShippingOptions == null) return false
            if (this.currency == "HKD") {
                return availableShippingOptions?.any { it.getShippingType().shippingName == "" }
                    ?: false
            }
            return false
        }

    /**
     * True only when grouped shipping options are set, the currency is HKD, and an available
     * option maps to ShippingType.LockerLife.
     */
    val isAcceptLockerLife: Boolean
        get() {
            return if (storeShippingOptions != null && currency == "HKD") {
                availableShippingOptions!!.any { it.getShippingType() == ShippingType.LockerLife }
            } else {
                false
            }
        }

    /**
     * Returns false unless an Air Mail option exists; otherwise takes the price flag of the first
     * EFLocker option.
     */
    val isEfLockerCanChangePrice: Boolean
        get() {
            return if (isAirMailAvailable) {
                availableShippingOptions?.firstOrNull {
                    it.getShippingType() == ShippingType.EFLocker
                }?.canChangeOptionPrice ?: false
            } else {
                false
            }
        }

    /**
     * Empty string when there is no EFLocker option or no hint; hasEfLockerHint relies on this.
     */
    val efLockerHint: String
        get() {
            return availableShippingOptions?.firstOrNull {
                it.getShippingType() == ShippingType.EFLocker
            }?.hint ?: ""
        }

    /**
     * True only when stripeEmail is non-null and non-empty.
     */
    val isAcceptCreditCard: Boolean
        get() {
            stripeEmail?.let {
                return it.isNotEmpty()
            }
            return false
        }

    val isAcceptPaypal: Boolean
        get() = storePaymentOptions.any { it.type == "PayPal" }

    val isAcceptECPay: Boolean
        get() = storePaymentOptions.any { it.type == "ECPay" }

    val isAcceptBankTransfer: Boolean
        get() = storePaymentOptions.any { it.type == "Bank Transfer" }

    val isAcceptPayMe: Boolean
        get() = storePaymentOptions.any { it.type == "PayMe" }

    val paypalOption: StorePaymentOption?
        get() = storePaymentOptions.firstOrNull { it.type == "PayPal" }

    val ecPayOption: StorePaymentOption?
        get() = storePaymentOptions.firstOrNull { it.type == "ECPay" }

    val bankAccountOptions: List<StorePaymentOption>
        get() = storePaymentOptions.filter { it.type == "Bank Transfer" }

    /**
     * Uses first, which throws when no PayMe option exists, so check isAcceptPayMe before reading
     * it.
     */
    val payMeOption: StorePaymentOption
        get() = storePaymentOptions.first { it.type == "PayMe" }

    fun hasEfLockerHint(): Boolean = efLockerHint.isNotEmpty()

    val isGaLinked: Boolean
        get() = !TextUtils.isEmpty(gaId)

    val isStoreInfoAvailable: Boolean
        get() = isStoreUserNameAvailable && currency.isNotEmpty() && !storeUrl.isNullOrEmpty()

    val isStoreUrlAvailable: Boolean
        get() = !storeUrl.isNullOrEmpty()

    val isStoreUserNameAvailable: Boolean
        get() = storeUsername.isNotEmpty()

    fun hasPassword(): Boolean = hasPassword == "1"

    fun canUploadItem(): Boolean = "1" == canUploadItem

    fun canEditItem(): Boolean = "1" == canEditItem

    val isKeyReplyEnabled: Boolean
        get() {
            // Null or empty text means disabled, so no parse is attempted.
            if (keyReply.isNullOrEmpty()) return false
            val messengerWidgetModel = Gson().fromJson<MessengerWidgetModel>(
                keyReply,
                object : TypeToken<MessengerWidgetModel>() {}.type
            )
            return messengerWidgetModel?.isEnabled ?: false
        }

    val keyReplyPhone: String
        get() {
            if (keyReply.isNullOrEmpty()) return ""
            val messengerWidgetModel = Gson().fromJson<MessengerWidgetModel>(
                keyReply,
                object : TypeToken<MessengerWidgetModel>() {}.type
            )
            // Unlike isKeyReplyEnabled, this does not guard against a null result from Gson.
            return messengerWidgetModel.phone
        }

    val isDecimalAvailable: Boolean
        get() = currency != "TWD"

    val isCreateGMC: Boolean
        get() = googleMerchantCenterID.isNotEmpty()

    val isMaBelleBrand: Boolean
        get() = brand == "mabelle"

    val isMadiaBrand: Boolean
        get() = brand == "madia"

    val isCNCBrand: Boolean
        get() = brand == "cncmyr"

    val isMaBelleConfig: Boolean
        get() = config == "mabelle"

    val isMadiaConfig: Boolean
        get() = config == "madia"

    val isCNCConfig: Boolean
        get() = config == "cncmyr"

    /**
     * Looks up categoryTranslation[current app language identifier][cat]. A missing language or
     * category, or unparsable text, throws inside the try and returns null. A null cat returns
     * null without parsing.
     */
    fun getCategoryTranslation(cat: String?): String? {
        if (cat == null) return cat
        return try {
            val jsonData = JSONObject(categoryTranslation)
            jsonData.getJSONObject(LanguageUtil.appLanguageType.identifier)
                .getString(cat)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    val isMissingInfo: Boolean
        get() = isMissingShipping || isMissingPayment

    /**
     * True when none of the listed signals is true. For example, a store whose only setup is a
     * non-empty atomeUsername is not missing payment. Any payment method added to the app needs a
     * line here, or stores using only that method are reported as missing payment.
     */
    val isMissingPayment: Boolean
        get() = listOf(
            storePaymentOptions.isNotEmpty(),
            isAcceptCreditCard,
            isAcceptPaypal,
            isAcceptiPay,
            isAcceptFPS,
            isAcceptCashDelivery,
            hasPaymeBusiness,
            hasYedOption,
            atomeUsername.isNotEmpty(),
            hasOctopusOption,
            hasXenditOption,
            !getMissingTapngoOption(), // missingInfo is inverted of this
        ).none { it == true }

    /**
     * The elvis operator binds looser than &&. So when storeShippingOptions is non-null, the
     * result is just its isEmpty(). Only when it is null do the EasyParcel flag and the Anteraja
     * secret key decide, and then both must show nothing configured.
     */
    val isMissingShipping: Boolean
        get() = (storeShippingOptions?.isEmpty() ?: true
                && !isEasyParcel
                && (anterajaInfoModel == null || anterajaInfoModel?.secretAccessKey?.isEmpty() == true))

    val isEnterpriseUser: Boolean
        get() = isMaster || isChildStore

    /**
     * A null groups list counts as a group member. Example: groups = null and isMasterStore = "0"
     * gives true, while groups empty gives false.
     */
    val isChildStore: Boolean
        get() = (groups?.isNotEmpty() ?: true) && isMasterStore != "1"

    val isMaster: Boolean
        get() = isMasterStore == "1"

    val lockerLifeShippingOptionHint: String?
        get() {
            return availableShippingOptions
                ?.firstOrNull { it.getShippingType() == ShippingType.LockerLife }
                ?.hint
        }

    /**
     * Two options match when type, accountName, accountNumber and bankName are all equal; the
     * first match's index is returned. Example: three options and no match returns 2, and an empty
     * list returns -1.
     */
    fun getPaymentOptionIndex(option: StorePaymentOption?): Int {
        if (option == null) return -1
        // Falls back to the last index when nothing matches
        var i = -1
        storePaymentOptions.forEachIndexed { index, it ->
            if (option.type == it.type
                && option.accountName == it.accountName
                && option.accountNumber == it.accountNumber
                && option.bankName == it.bankName
            ) {
                return index
            }
            i = index
        }
        return i
    }

    // utils
    val showEasyParcelOption: Boolean
        get() = this.currency == CurrencyType.MYR.currencyName

    val isWholeSales: Boolean
        get() = brand == "wholesales"

    val isMabelleHKJCBrand: Boolean
        get() = brand == "mabellehkjc"

    val isOTOHKBrand: Boolean
        get() = brand == "otohk"

    val isAcceptFPS: Boolean
        get() = fpsModel?.enabled ?: false

    /**
     * Compares against the identifier of PaymentType.Cash rather than a literal type string.
     */
    val isAcceptCashDelivery: Boolean
        get() = storePaymentOptions.any { it.type == PaymentType.Cash.identifier }

    val isFBETokenExpired: Boolean
        get() = fbeTokenExpired == "1"

    val isFBPageTokenExpired: Boolean
        get() = fbPageTokenExpired == "1"

    val isNeedUpdateIG: Boolean
        get() = needUpdateIG == "1"

    val isStripeEnable3ds: Boolean
        get() = stripeEnable3ds == "1"

    val isStoreUnpublished: Boolean
        get() = storeStatus == "0"

    /**
     * Mutates the account: null sender name, phone and pickup address are replaced with empty
     * strings. The !! in the returned model relies on these replacements.
     */
    fun getSenderInfoModel(): DeliverySenderInfoModel {
        if (senderName == null) senderName = ""
        if (senderPhone == null) senderPhone = ""
        if (pickupAddress == null) pickupAddress = ""

        var areaLocalModel: DeliveryItemModel? = null
        area?.let {
            if (it.isNotEmpty()) {
                // The area text is a JSON object such as {"a1":"Central"}. Only the first key and
                // its value are used, giving key "a1" and value "Central". Non-object JSON makes
                // Gson throw here.
                val jsonObject = Gson().fromJson(area, JsonObject::class.java)
                areaLocalModel = DeliveryItemModel().apply {
                    val key = jsonObject.keySet().firstOrNull()
                    // With no key or an empty first key, the DeliveryItemModel is still returned
                    // but keeps its default key and value.
                    if (!key.isNullOrEmpty()) {
                        this.key = key
                        this.value = jsonObject.get(this.key).asString
                    }
                }
            }
        }

        var districtLocalModel: DeliveryItemModel? = null
        district?.let {
            if (it.isNotEmpty()) {
                // Same decoding as area: the first key and its string value become the district
                // item.
                val jsonObject = Gson().fromJson(district, JsonObject::class.java)
                districtLocalModel = DeliveryItemModel().apply {
                    val key = jsonObject.keySet().firstOrNull()
                    if (!key.isNullOrEmpty()) {
                        this.key = key!!
                        this.value = jsonObject.get(this.key).asString
                    }
                }
            }
        }

        return DeliverySenderInfoModel(
            senderName = this.senderName!!,
            senderPhone = this.senderPhone!!,
            senderDistrict = districtLocalModel,
            senderArea = areaLocalModel,
            detailAddress = this.pickupAddress!!
        )
    }

    /**
     * Treats the stored Double as a Long timestamp for toDate; returns empty when the time is
     * unset or toDate yields null.
     */
    val tierActivationTimeDisplay: String
        get() = tierActivationTime?.let {
            it.toLong().toDate?.formattedDateStringDateOnly
        } ?: ""

    /**
     * Sort key for onSortTier: the tier's totalSpending as a Double.
     */
    fun selector(p: TierModel): Double = p.totalSpending.toDouble()

    /**
     * Sorts in place, highest spending first; lists of zero or one tier are left as they are.
     */
    fun onSortTier() {
        if (tierModels.size > 1)
            tierModels.sortByDescending {
                selector(it)
            }
    }

    /**
     * Prefers the Country built from countryCodeAlpha_2, then falls back to a fixed value per
     * currency. Any currency not listed returns an empty string.
     */
    fun getCountryCode(): String {
        getCountry()?.countryCode?.let {
            return it
        }
        return when (currency) {
            CurrencyType.HKD.currencyName -> "852"
            CurrencyType.MYR.currencyName -> "60"
            CurrencyType.PHP.currencyName -> "63"
            "THB" -> "66"
            else -> ""
        }
    }

    fun getCountry(): Country? {
        countryCodeAlpha_2?.let {
            if (it.isNotEmpty()) {
                return Country(it)
            }
        }
        return null
    }

    /**
     * Stripe is hidden for THB, KRW, ZAR and NGN stores and shown for every other currency.
     */
    val isShowStripeOption: Boolean
        get() = currency != CurrencyType.THB.currencyName
                && currency != CurrencyType.KRW.currencyName
                && currency != CurrencyType.ZAR.currencyName
                && currency != CurrencyType.NGN.currencyName

    val isOpenFBESetting: Boolean
        get() = fbeIsTestUser == "1"

    /**
     * "1" turns on isOpenFBESetting.
     */
    var fbeIsTestUser: String? = null

    var fbeToken: String? = null

    var fbeVersion: String? = null

    val isHongKong: Boolean
        get() = currency == CurrencyType.HKD.currencyName

    val isShowAnterajaOption: Boolean
        get() = currency == CurrencyType.IDR.currencyName

    var isFinishGoogleOnBoard: Boolean = false

    /**
     * A null model counts as missing. A key that is null, rather than empty, makes its check
     * false, so the method then returns false.
     */
    fun getMissingTapngoOption(): Boolean {
        tapNGOUserModel?.let {
            // Counted as missing only when every key is present but empty
            return it.apiKey?.isEmpty() == true
                    && it.appId?.isEmpty() == true
                    && it.publicKey?.isEmpty() == true
        } ?: return true
    }

    val hasYedOption: Boolean
        get() {
            return yedPayModel?.isActive() ?: false
        }

    val hasOctopusOption: Boolean
        get() {
            return octopusMerchantModel?.enabled ?: false
        }

    val hasXenditOption: Boolean
        get() {
            return xenditUserModel?.isActive() ?: false
        }

    val gmcPhoneVerified: Boolean
        get() {
            return googleMerchantCenterPhoneVerified == "1"
        }

    /**
     * Splits tierModels into rows of subSize for display, rounding the row count up. subSize must
     * be positive, because zero divides by zero. A final row of exactly one tier is padded with an
     * "empty" placeholder. Example: 5 tiers with subSize 2 gives [0,1], [2,3], [4, placeholder].
     * With 5 tiers and subSize 3 it gives [0,1,2], [3,4] and no padding.
     */
    fun onSortOutTierData(subSize: Int = 2): List<List<TierModel>> {
        val bigList: ArrayList<List<TierModel>> = arrayListOf()
        val bigSize = if (tierModels.size % subSize == 0) {
            tierModels.size / subSize
        } else {
            (tierModels.size / subSize + 1)
        }

        for (loop in 0 until bigSize) {
            var number: Int = loop * subSize
            val tempList: ArrayList<TierModel> = arrayListOf()
            while (number < (loop + 1) * subSize && number < tierModels.size) {
                tempList.add(tierModels[number])
                number++
            }

            if (tempList.size == 1) {
                tempList.add(TierModel("empty", "empty"))
            }

            bigList.add(tempList)
        }

        return bigList
    }

    companion object {
        @JvmStatic
        fun toAccount(json: String, isDealWith: Boolean): Account {
            val account: Account
            val jsonObject: JsonObject

            if (isDealWith) {
                account = Gson().fromJson<Account>(json, Account::class.java)
                jsonObject = Gson().fromJson<JsonObject>(json, JsonObject::class.java)
            } else {
                val convertedObject = Gson().fromJson<JsonObject>(json, JsonObject::class.java)
                account = Gson().fromJson<Account>(
                    convertedObject.getAsJsonObject("account"),
                    Account::class.java
                )
                jsonObject = convertedObject.getAsJsonObject("account")
            }

            // getAsJsonObject returns null when the member is absent, so stores without
            // customization skip the tier parsing.
            if (jsonObject.getAsJsonObject("store_customization") != null) {
                val storeCustomization = jsonObject.getAsJsonObject("store_customization")
                if (!storeCustomization.getAsJsonObject("customer_tiers").isJsonNull) {
                    val customerTiers =
                        jsonObject.getAsJsonObject("store_customization").getAsJsonObject("customer_tiers")
                    account.isActivatedTier = customerTiers.get("is_activated").asBoolean
                    // levels, activation_time and mode are read only for activated tiers; inactive
                    // tiers leave tierModels empty.
                    if (account.isActivatedTier) {
                        val levels = customerTiers.getAsJsonArray("levels")
                        account.tierModels = Gson().fromJson<MutableList<TierModel>>(
                            levels,
                            object : TypeToken<ArrayList<TierModel>>() {}.type
                        )
                        account.tierActivationTime = customerTiers.get("activation_time").asDouble
                        val mode = customerTiers.get("mode").asString
                        val conditionType = ConditionType.getConditionTypeByValue(mode)
                        // Every tier gets the same condition type from mode. Sorting happens
                        // before the default tier is appended, so the default tier always stays
                        // last.
                        if (account.tierModels.isNotEmpty()) {
                            account.tierModels.forEach { model ->
                                model.conditionType = conditionType
                            }
                            account.onSortTier()
                            account.tierModels.add(TierModel.defaultTier())
                        }
                    }
                }
            }

            if (jsonObject.getAsJsonObject("other_logistics_services") != null) {
                val orderDelivery = jsonObject.getAsJsonObject("other_logistics_services")
                // Logistics services come only from this nested object; the Account field has no
                // serialized name.
                account.logisticsServices = LogisticsServicesModel().createLogisticsServices(orderDelivery)
            }
            // Runs last so the returned account already has storePaymentOptions decoded from the
            // raw string.
            account.parsePaymentOption()
            return account
        }
    }

}
