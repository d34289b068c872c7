/*
 * Extension functions on DataRepository send store-setting requests through APIClient.shared.main
 * and report back through completion callbacks. Each request merges App.me.serverParams() into its
 * data, sending it as query fields, multipart parts or one JSON string built with Gson. Most write
 * calls do not parse their own response. After success they chain into getStoreDetail, so the
 * caller's completion receives a freshly parsed Account. An error skips that step and reaches
 * completion with null, "" or an empty list. getStoreDetail is the shared end point, and its flag
 * chooses whether the server is asked to hide the last-7-days block.
 */
package com.garmerel.boutir.manager

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.Last7DaysPerformance
import com.garmerel.boutir.activity.store.models.StorePaymentOption
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CountryModel
import com.garmerel.boutir.model.LockerLifeModel
import com.garmerel.boutir.model.StateModel
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.FileUtils
import okhttp3.RequestBody

/* Store */
// get store detail
fun DataRepository.getStoreDetail(
    hideLast7DaysPerformance: Boolean = true,
    completion: (data: Account?, error: BTThrowable?) -> Unit
) {
    // The cast lets the flag be written into the map returned by serverParams; the put only works
    // if that map really is mutable.
    val params = App.me.serverParams() as MutableMap<String, String>
    // true sends "1" and false sends "0"; the write calls below pass false, so their refreshed
    // Account can carry the performance block.
    params["hide_last_7_days_performance"] = if (hideLast7DaysPerformance) "1" else "0"

    call(
        APIClient.shared.main.getStoreDetails(
            params
        )
    ) { json, error ->
        var account: Account? = null
        // The account object is turned back into text because Account.toAccount takes a JSON
        // string. With no "account" object, account stays null and completion gets null plus
        // whatever error came back.
        val accountString = json?.getAsJsonObject("account")?.let { Gson().toJson(it) }
        if (accountString != null) {
            account = Account.toAccount(accountString, true)
            // Gson returns null for a null JsonElement, so a missing last_7_days_performance block
            // yields null here rather than an exception.
            val last7DaysPerformance: Last7DaysPerformance? = Gson().fromJson(
                json?.getAsJsonObject("account")
                    ?.getAsJsonObject("last_7_days_performance"),
                Last7DaysPerformance::class.java
            )
            // The flag is true only when the performance block is present and has a non-null
            // googleAds, so its value depends on what the response carries.
            account?.isFinishGoogleOnBoard = last7DaysPerformance?.googleAds != null
        }

        // Reached on failure and success alike; there is no early return in this method.
        completion(account, error)
    }
}

// upload store banner image
fun DataRepository.uploadStoreBanner(
    imageUri: Uri,
    completion: (data: String?, error: BTThrowable?) -> Unit
) {
    // Server params become text parts first, then the picked image is added under
    // store_cover_image.
    var multipartBody = HashMap<String, RequestBody>()
    App.me.serverParams().forEach { (key, value) ->
        APIClient.shared.addMultiPart(multipartBody, key, value)
    }
    APIClient.shared.addMultiPart(multipartBody, "store_cover_image", imageUri)
    call(APIClient.shared.main.uploadStoreBannerImage(multipartBody)) { json, error ->
        if (error != null) {
            completion(null, error)
            return@call
        }

        // Looks up coverServingUrl on the first element of the accounts array.
        val url = json?.getAsJsonArray("accounts")?.first()?.asJsonObject?.get("coverServingUrl")

        // A missing or JSON-null coverServingUrl gives completion "", not null; otherwise the same
        // path is read again as a string.
        completion(if (url == null || url.isJsonNull) "" else json?.getAsJsonArray("accounts")?.first()?.asJsonObject?.get("coverServingUrl")?.asString ?: "", error)
    }
}

/**
 * Sends store edits as multipart. The caller's params map is changed in place by the merge below.
 * With isSynchronizeAccountData false, success ends with completion(null, null), so callers must
 * read a null account without an error as success.
 */
fun DataRepository.onEditStoreInfo(
    params: HashMap<String, Any>,
    imageUri: Uri? = null,
    isSynchronizeAccountData: Boolean =  true,
    completion: (data: Account?, error: BTThrowable?) -> Unit
) {
    // putAll lets server params overwrite any caller key with the same name.
    params.putAll(App.me.serverParams())
    val multiBody = HashMap<String, RequestBody>()
    params.forEach { (key, value) ->
        APIClient.shared.addMultiPart(multiBody, key, value)
    }

    // The image is optional and only added under store_image when given.
    if (imageUri != null) {
        APIClient.shared.addMultiPart(multiBody, "store_image", imageUri)
    }

    call(APIClient.shared.main.editStoreInfo(multiBody)) { _, error ->
        if (error != null) {
            completion(null, error)
            return@call
        }
        if (isSynchronizeAccountData) {
            // Passing false requests the performance block, so isFinishGoogleOnBoard on the
            // returned Account can be set.
            getStoreDetail(hideLast7DaysPerformance = false, completion = completion)
        } else {
            completion(null, error)
        }
    }
}

fun DataRepository.onModifyPayment(
    paymentArray: List<StorePaymentOption>,
    isSynchronizeAccountData: Boolean =  true,
    completion: (data: Account?, error: BTThrowable?) -> Unit
){
    // The whole list is sent as one JSON string in the store_payment_options field, with no image.
    // Sync behaviour and completion are handed straight to onEditStoreInfo.
    onEditStoreInfo(hashMapOf("store_payment_options" to Gson().toJson(paymentArray)), isSynchronizeAccountData = isSynchronizeAccountData, completion = completion)
}

/**
 * On error completion gets "" instead of null, because the callback's data type is non-null.
 */
fun DataRepository.getStripeConnectionUrl(
    completion: (data: String, error: BTThrowable?) -> Unit
) {
    call(APIClient.shared.main.getStripeConnectionUrl(App.me.serverParams())) { json, error ->
        if (error != null) {
            completion("", error)
            return@call
        }

        val url = json?.get("url")!!.asString

        completion(url, error)
    }
}

fun DataRepository.deletePaymentOptionEcPay(
    completion: (data: Account?, error: BTThrowable?) -> Unit
) {
    call(APIClient.shared.main.deletePaymentOptionEcPay(App.me.serverParams())) { _, error ->
        if (error != null) {
            completion(null, error)
            return@call
        }

        // The positional false is hideLast7DaysPerformance.
        getStoreDetail(false, completion = completion)
    }
}

fun DataRepository.getLockerLifeInfo(
    completion: (data: LockerLifeModel?, error: BTThrowable?) -> Unit
) {
    call(APIClient.shared.main.getLockerLifeInfo(App.me.serverParams())) {
            json, error ->
        if (error != null) {
            completion(null, error)
            return@call
        }

        // Maps the shipping_option object onto LockerLifeModel; if that object is absent, data is
        // null and error is null.
        val data = Gson().fromJson<LockerLifeModel>(
            json?.getAsJsonObject("shipping_option"),
            LockerLifeModel::class.java
        )

        completion(data, error)
    }
}

fun DataRepository.setUpLockerLifeInfo(
    params: Map<String, String>,
    completion: (data: Account?, error: BTThrowable?) -> Unit
) {
    // params go out as given; no server params are merged in by this method.
    call(APIClient.shared.main.setUpLockerLifeInfo(params)) { _, error ->
        if (error != null) {
            completion(null, error)
            return@call
        }

        getStoreDetail(hideLast7DaysPerformance = false, completion = completion)
    }
}

fun DataRepository.setUpEasyParcelInfo(
    params: HashMap<String, Any>,
    completion: (data: Account?, error: BTThrowable?) -> Unit
) {
    // Server params are written into the caller's map, replacing equal keys, and the whole map is
    // then sent as one JSON body string.
    App.me.serverParams().forEach { (k, v) ->
        params[k] = v
    }

    call(APIClient.shared.main.setUpEasyParcelInfo(Gson().toJson(params))) { _, error ->
        if (error != null) {
            completion(null, error)
            return@call
        }

        getStoreDetail(hideLast7DaysPerformance = false, completion = completion)
    }
}

fun DataRepository.changeDeliveryType (
    params: HashMap<String, Any>,
    completion: (data: Account?, error: BTThrowable?) -> Unit
) {
    App.me.serverParams().forEach { (k, v) ->
        params[k] = v
    }

    call(APIClient.shared.main.changeDeliveryType(Gson().toJson(params))) { _, error ->
        if (error != null) {
            completion(null, error)
            return@call
        }

        getStoreDetail(hideLast7DaysPerformance = false, completion = completion)
    }
}

fun DataRepository.getCountryList(
    completion: (countryList: List<CountryModel>, error: BTThrowable?) -> Unit
) {
    call(APIClient.shared.main.getCountryList(App.me.serverParams())) {
        json, error ->
        if (error != null) {
            completion(arrayListOf(), error)
            return@call
        }

        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // CountryModel objects rather than plain maps.
        val listType = object : TypeToken<ArrayList<CountryModel>>() {}.type
        val list = Gson().fromJson<List<CountryModel>>(
            json?.getAsJsonArray("results"),
            listType
        )

        // The parsed list is copied into a new ArrayList before it is handed to completion.
        val data: MutableList<CountryModel> = ArrayList<CountryModel>()

        data.addAll(list)

        completion(data, error)
    }
}

fun DataRepository.getStateList(
    completion: (stateList: List<StateModel>, error: BTThrowable?) -> Unit
) {
    // The state list comes from the Malaysia state endpoint, parsed from "results" the same way as
    // countries.
    call(APIClient.shared.main.getMalaysiaStateList(App.me.serverParams())) {
            json, error ->
        if (error != null) {
            completion(arrayListOf(), error)
            return@call
        }

        val listType = object : TypeToken<ArrayList<StateModel>>() {}.type
        val list = Gson().fromJson<List<StateModel>>(
            json?.getAsJsonArray("results"),
            listType
        )

        val data: MutableList<StateModel> = ArrayList<StateModel>()

        data.addAll(list)

        completion(data, error)
    }
}

fun DataRepository.setupFPSInfo(
    params: HashMap<String, Any>,
    completion: (data: Account?, error: BTThrowable?) -> Unit
) {
    App.me.serverParams().forEach { (k, v) ->
        params[k] = v
    }

    call(APIClient.shared.main.setupFPSInfo(Gson().toJson(params))) { _, error ->
        if (error != null) {
            completion(null, error)
            return@call
        }

        getStoreDetail(hideLast7DaysPerformance = false, completion = completion)
    }
}

/**
 * Sets up a test and reports its QR code URL, paid state and id through one callback.
 */
fun DataRepository.onTestingAC(
    params: HashMap<String, Any>,
    completion: (data: String?, isPaid: Boolean, testingId: String?, error: BTThrowable?) -> Unit
) {
    App.me.serverParams().forEach { (k, v) ->
        params[k] = v
    }

    call(APIClient.shared.main.onTestingAC(Gson().toJson(params))) { json, error ->
        if (error != null) {
            completion(null, false, null, error)
            return@call
        }
        val test = json?.getAsJsonObject("test")
        var qrCodeUrl = ""
        var testId = ""
        var isPaid = false

        // Without a "test" object the defaults pass through: "", false and "" with a null error.
        if (test != null) {
            qrCodeUrl = test.get("qrcode_serving_url").asString
            testId = test.get("id").asString
            isPaid = test.get("paid").asBoolean
        }

        completion(qrCodeUrl, isPaid, testId, error)
    }
}

/**
 * Downloads a file, saves it as fileName via callDownLoadFile, then adds it to the device gallery.
 */
fun DataRepository.downLoadImage(
    context: Context,
    filePath: String,
    fileName: String,
    completion: (data:String?,error: BTThrowable?) -> Unit
) {
    callDownLoadFile(
        APIClient.shared.main.onDownLoadFile(
            filePath,
            App.me.serverParams() as MutableMap<String, String>
        ),
        fileName
    ) { filePath, error ->
        if (error != null) {
            completion(null, error)
            return@callDownLoadFile
        }
        // Here filePath is the lambda's local path to the downloaded file, shadowing the remote
        // filePath argument.
        if (filePath != null) {
            // The gallery insert runs before delFileWithPath on the same path, so this order must
            // be kept.
            FileUtils.insertImageToGallery(context, filePath, fileName)
        }
        if (filePath != null) {
            FileUtils.delFileWithPath(filePath)
        }
        // completion gets the local path string even after delFileWithPath has been called on it.
        completion(filePath,error)
    }
}

fun DataRepository.onCreateTier(
    params: HashMap<String, Any>,
    completion: (data: Account?, error: BTThrowable?) -> Unit
) {
    App.me.serverParams().forEach { (k, v) ->
        params[k] = v
    }

    // Like the other tier calls, a successful add is answered with a refreshed Account, not the
    // add response.
    call(APIClient.shared.main.addTiers(Gson().toJson(params))) { _, error ->
        if (error != null) {
            completion(null, error)
            return@call
        }
        getStoreDetail(false, completion = completion)
    }
}

fun DataRepository.onModifyTierInfo(
    params: HashMap<String, Any>,
    completion: (data: Account?, error: BTThrowable?) -> Unit
) {
    App.me.serverParams().forEach { (k, v) ->
        params[k] = v
    }

    call(APIClient.shared.main.onModifyTierInfo(Gson().toJson(params))) { _, error ->
        if (error != null) {
            completion(null, error)
            return@call
        }
        getStoreDetail(false, completion = completion)
    }
}

fun DataRepository.addTierLevel(
    params: HashMap<String, Any>,
    completion: (data: Account?, error: BTThrowable?) -> Unit
) {
    App.me.serverParams().forEach { (k, v) ->
        params[k] = v
    }

    call(APIClient.shared.main.addTierLevel(Gson().toJson(params))) { _, error ->
        if (error != null) {
            completion(null, error)
            return@call
        }
        getStoreDetail(false, completion = completion)
    }
}

fun DataRepository.onRemoveTierLevel(
    tierId: String,
    completion: (data: Account?, error: BTThrowable?) -> Unit
) {
    // Only the tier id is sent; no server params are attached here.
    call(APIClient.shared.main.onRemoveTierLevel(tierId)) { _, error ->
        if (error != null) {
            completion(null, error)
            return@call
        }
        getStoreDetail(false, completion = completion)
    }
}

fun DataRepository.getAddress(
    allPathUrl: String,
    completion: (message: String, error: BTThrowable?) -> Unit
) {
    // allPathUrl is passed whole to the endpoint, and the raw response is logged first.
    call(APIClient.shared.main.getAddress(allPathUrl)) { json, error ->
        Common.d(json.toString())
        // Takes formatted_address of the first result. An empty or missing results array gives "".
        // For example, two results return only the first one's address.
        val address =
            json?.getAsJsonArray("results")?.let { if (it.size() > 0) it.get(0) else null }?.asJsonObject?.get(
                "formatted_address"
            )?.asString ?: ""

        // The error is passed along with the address, which is "" when the call failed.
        completion(address, error)
    }
}

fun DataRepository.onSettingPaymeBusiness(
    paymeBusinessCredentials: String,
    enabled: Boolean = true,
    completion: (data: BTThrowable?) -> Unit
) {
    // The credentials and the enabled flag form the JSON body, while server params travel as a
    // separate argument.
    val params = HashMap<String, Any>()
    params["payme_business_credentials"] = paymeBusinessCredentials
    params["enabled"] = enabled

    call(
        APIClient.shared.main.onSettingPaymeBusiness(
            Gson().toJson(params),
            App.me.serverParams()
        )
    ) { _, error ->
        completion(error)
    }
}

fun DataRepository.setStoreKeyReply(
    params: HashMap<String, Any>,
    wechatPhoto: Uri?,
    linePhoto: Uri?,
    completion: (error: BTThrowable?) -> Unit
) {
    // As in onEditStoreInfo, server params are merged into the caller's map before the parts are
    // built.
    params.putAll(App.me.serverParams())
    val multiBody = HashMap<String, RequestBody>()
    params.forEach { (key, value) ->
        APIClient.shared.addMultiPart(multiBody, key, value)
    }

    // Each QR photo is added only when given, under its own part name.
    if (wechatPhoto != null) {
        APIClient.shared.addMultiPart(multiBody, "wechat_qrcode_url", wechatPhoto)
    }

    if (linePhoto != null) {
        APIClient.shared.addMultiPart(multiBody, "line_qrcode_url", linePhoto)
    }

    call(APIClient.shared.main.setKeyReply(multiBody)) { _, error ->
        completion(error)
    }
}
