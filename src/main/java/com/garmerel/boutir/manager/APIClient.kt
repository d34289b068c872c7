/*
 * Builds and holds a Retrofit service for one backend. setup stores a base URL, creates the
 * APICalls proxy over a freshly built OkHttp client, and then notifies DataManager and
 * RxServiceFactory. Every client from createClient shares one 10 MiB disk cache and a TLS spec
 * that adds two ECDHE-ECDSA CBC suites to OkHttp's modern list. Each request gets an access-token
 * header, read from preferences when the request is sent. addMultiPart fills the part maps that
 * the multipart endpoints take. Callers reach the single instance through shared and must call
 * setup before touching baseUrl, main or createService.
 */
package com.garmerel.boutir.manager

import android.net.Uri
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.garmerel.boutir.data.DataManager
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.utils.Toolbox
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.QueryMap
import retrofit2.http.Url

class APIClient {
    /**
     * Unset until setup runs, so any earlier read throws UninitializedPropertyAccessException.
     * Retrofit requires the value to end with "/", or baseUrl() throws IllegalArgumentException.
     */
    lateinit var baseUrl: String
    
    /**
     * Replaced on every setup call, so a reference kept from an earlier setup keeps pointing at
     * the old base URL.
     */
    lateinit var main: APICalls

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. OkHttp evicts entries once the cache passes this size
     * and stores only responses that HTTP caching headers allow.
     */
    private val cacheSize = 10 * 1024 * 1024L // 10 MiB
    /**
     * Built in the constructor from Toolbox.appContext.cacheDir, using that directory itself. It
     * is one instance that every client from createClient shares.
     */
    private val cache = Cache(Toolbox.appContext.cacheDir, cacheSize)

    /**
     * Keeps MODERN_TLS's TLS versions and extension setting but replaces its cipher list. Fields
     * initialize in declaration order, and getCipherSuites reads no fields, so calling it here is
     * fine.
     */
    private val legacyTls = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
        .cipherSuites(*getCipherSuites().toTypedArray())
        .build()

    /**
     * The order matters: baseUrl must be assigned before createService reads it. The two
     * updateService calls run after baseUrl and main hold the new values.
     */
    fun setup(baseUrl: String) {
        this.baseUrl = baseUrl
        this.main = createService(APICalls::class.java)
        DataManager.getInstance().updateService()
        RxServiceFactory.shared.updateService()

    }

    /**
     * Builds a new list on each call. If MODERN_TLS has no explicit cipher list (null), the result
     * holds only the two suites added below.
     */
    private fun getCipherSuites(): MutableList<CipherSuite> {
        val list = mutableListOf<CipherSuite>()

        // Add all of the ConnectionSpec.MODERN_TLS cipher suites.
        ConnectionSpec.MODERN_TLS.cipherSuites?.let {
            // The two suites added next go after these, so they come last in OkHttp's preference
            // order.
            list.addAll(it)
        }

        // Add two extra ECDHE-ECDSA CBC cipher suites.
        list += CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA
        list += CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA

        // The list becomes a vararg array for cipherSuites() above. Callers may mutate the
        // returned list, since it is a fresh MutableList.
        return list
    }

    /**
     * Each call builds a separate OkHttpClient, with its own connection pool and dispatcher, but
     * all of them use the same cache field.
     */
    fun createClient(): OkHttpClient {

        // Runs once per request as an application interceptor, so a token saved after setup is
        // picked up without rebuilding the client.
        val interceptor = Interceptor {
            val request = it.request()

            val newRequest = request.newBuilder()
                .apply {
                    val basicHeader = PreferencesManager.shared.readStringData(ACCESS_TOKEN)
                    // An empty stored value sends no token header at all, rather than a blank one.
                    if (basicHeader.isNotEmpty()) {
                        addHeader("X-Boutir-Access-Token", basicHeader)
                    }
                }
                .build()

            // This interceptor is added before logging, so at BASIC level the log shows only the
            // request line and response status and size, never this header.
            it.proceed(newRequest)
        }

        // BASIC logs method, URL, response code and body size, but no headers or bodies.
        val logging = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger.DEFAULT).apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        // The Stetho network interceptor sees only real network traffic, not cache hits. Both
        // timeouts are 60 seconds. The spec list lets https URLs use legacyTls, and CLEARTEXT lets
        // plain http URLs connect at all.
        return OkHttpClient.Builder()
            .cache(cache)
            .addInterceptor(interceptor)
            .addInterceptor(logging)
            .addNetworkInterceptor(StethoInterceptor())
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .connectionSpecs(listOf(legacyTls, ConnectionSpec.CLEARTEXT))
            .build()
    }

    /**
     * Each service gets a fresh client from createClient, so services built here do not share
     * connections.
     */
    fun <T> createService(service: Class<T>): T {
        val okHttpClient = createClient()
            
        // Scalars is registered before Gson, so String bodies and parts go out as raw text, not as
        // JSON-quoted strings. The RxJava adapter subscribes calls on Schedulers.io(), but only
        // for methods returning RxJava types. APICalls methods return Call and so use Retrofit's
        // built-in adapter.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .client(okHttpClient)
            .build()
            .create(service)
    }

    // File parts carry the file name inside the part-map key.
    fun addMultiPart(paramMap: HashMap<String, RequestBody>, key: String, obj: Any, sourceFileName: String = "image") {
        // Strings become text/plain parts under the plain key.
        if (obj is String) {
            paramMap.put(key, obj.toRequestBody("text/plain".toMediaType()))
            return
        }
        // A Uri is sent as the file at its path. If path is null, nothing is added, and control
        // still returns.
        if (obj is Uri) {
            obj.path?.let {
                val file = File(it)
                // Retrofit writes a part-map key into Content-Disposition as name="<key>". With
                // key "photo" and the default name, the quotes added here turn the header into
                // form-data; name="photo"; filename="image".
                paramMap.put(key + "\"; filename=\"" + sourceFileName , file.asRequestBody("image/*".toMediaType()))
            }
            return
        }
        // Any argument that is not a String, Uri or File falls through all three checks and leaves
        // the map unchanged.
        if (obj is File) {
            paramMap.put(key + "\"; filename=\"" + sourceFileName , obj.asRequestBody("image/*".toMediaType()))
            return
        }
    }

    companion object {
        /**
         * lazy uses synchronized initialization by default, and Holder's JVM class initialization
         * is itself thread-safe. The first access builds the Cache, so it reads
         * Toolbox.appContext.
         */
        val shared: APIClient by lazy { Holder.INSTANCE }
    }

    private object Holder { val INSTANCE = APIClient() }

    /**
     * Relative paths resolve against `baseUrl`. Leading or trailing slashes are sent exactly as
     * written ("campaigns/" and "people/" differ from versions without the slash), so keep them.
     */
    // Retrofit rejects wildcard types: Kotlin would declare the Map<String, RequestBody> bodies as
    // Map<String, ? extends RequestBody>.
    @JvmSuppressWildcards
    interface APICalls {

        @Multipart
        @POST("sign_in")
        fun signIn(@PartMap data: HashMap<String, RequestBody>, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @Multipart
        @POST("sign_up")
        fun signUp(@PartMap data: HashMap<String, RequestBody>, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("sign_out")
        fun signOut(@QueryMap params: Map<String, String>) : Call<ResponseBody>

        @Multipart
        @POST("users/me/currency")
        fun updateCurrency(@PartMap data: HashMap<String, RequestBody>, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @Multipart
        @POST("instagram/import")
        fun importIGProducts(@PartMap data: HashMap<String, RequestBody>, @QueryMap params: Map<String, String>): Call<ResponseBody>

        /**
         * Values that are not RequestBody go through the converters: Strings and primitives become
         * text parts via Scalars, and other objects become JSON via Gson.
         */
        @Multipart
        @POST("set_store_details")
        fun editStoreInfo(@PartMap data: Map<String, Any>, @QueryMap params: Map<String, String>): Call<ResponseBody>

        /**
         * Overload of the same endpoint that takes ready-made parts and sends no query map.
         */
        @Multipart
        @POST("set_store_details")
        fun editStoreInfo(@PartMap params: Map<String, RequestBody>): Call<ResponseBody>

        @GET("get_store_details")
        fun getStoreDetails(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("instagram/get_instagram_url")
        fun queryInstagramUrl(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("get_country_list")
        fun getCountryList(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("shipping_options/lockerlife")
        fun getLockerLifeInfo(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @FormUrlEncoded
        @POST("shipping_options/lockerlife/")
        fun setUpLockerLifeInfo(@FieldMap params: Map<String, String>): Call<ResponseBody>

        @GET("get_stripe_connect_url")
        fun getStripeConnectionUrl(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("search_items")
        fun searchProduct(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("get_simple_account_items")
        fun getSimpleAccountItems(@QueryMap params: Map<String, String>): Call<ResponseBody>

        /**
         * The code is inserted into the path percent-encoded, and Retrofit rejects "." or ".." as
         * a path value.
         */
        @FormUrlEncoded
        @POST("referral_codes/{code}")
        fun useSubscriptionPromoCode(@Path("code") id: String, @FieldMap params: Map<String, String>): Call<ResponseBody>

        @GET("referral_codes/{code}")
        fun checkSubscriptionPromoCode(@Path("code") id: String, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @Multipart
        @POST("set_selling_item_order")
        fun editSellingItemOrder(@PartMap data: HashMap<String, RequestBody>, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @Multipart
        @POST("set_store_image")
        fun uploadStoreBannerImage(@PartMap params: Map<String, RequestBody>): Call<ResponseBody>

        @Multipart
        @POST("selling_items_publishment")
        fun onModifySellingItems(@PartMap data: HashMap<String, RequestBody>, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @Multipart
        @POST("delete_selling_item")
        fun deleteProduct(@PartMap data: HashMap<String, RequestBody>, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("groups/{groupName}/categories")
        fun getCategories(@Path("groupName") groupName: String, @QueryMap params: Map<String, String>): Call<ResponseBody>

        /**
         * encoded = true sends cat as given without URL-encoding it, so the caller must encode any
         * reserved characters first.
         */
        @FormUrlEncoded
        @POST("set_store_cats")
        fun createCategory(@Field(value = "cats", encoded = true) cat: String, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("items/{itemId}/item_options")
        fun getItemOptions(@Path("itemId") itemId: String, @QueryMap params: Map<String, String>) : Call<ResponseBody>

        /**
         * Retrofit lets this Content-Type header override the text/plain type that the Scalars
         * converter gives the String body, so the string goes out as JSON.
         */
        @Headers("Content-Type:application/json", "Accept:application/json")
        @POST("items/{itemId}/item_options")
        fun modifyItemOption(@Path("itemId") itemId: String, @Body params: String) : Call<ResponseBody>

        @GET("get_account_items")
        fun getAccountItems(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @Multipart
        @POST("edit_selling_item")
        fun updateProductFAB(@PartMap data: HashMap<String, RequestBody>, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @Multipart
        @POST("set_store_items_cat")
        fun onSaveSelectedItemsInCategory(@PartMap data: HashMap<String, RequestBody>, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("get_store_cat_items")
        fun getStoreCatItems(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("get_store_cats")
        fun getStoreCats(@QueryMap params: Map<String, String>): Call<ResponseBody>

        /**
         * url can be relative, resolved against baseUrl, or absolute, replacing baseUrl entirely.
         * Every field is required non-null. The two photo fields are sent without URL-encoding.
         */
        @FormUrlEncoded
        @POST
        fun createOrUpdateProduct(
            @Url url: String,
            @Field("item_id") productId: String,
            @Field("item_title") title: String,
            @Field("category_ids") category: String,
            @Field("item_currency") currency: String,
            @Field("item_status") status: String,
            @Field("item_description") description: String,
            @Field("item_options") itemOptions: String,
            @Field("youtubeUrl") youtubeUrl: String,
            @Field("youtubeThumb") youtubeThumb: String,
            @Field("youtubeIdx") youtubeIndex: String,
            @Field("meta_keywords") keywords: String,
            @Field(value = "item_photo_urls", encoded = true) photoUrls: String,
            @Field(value = "item_photo_ids", encoded = true) photoIds: String,
            @QueryMap params: Map<String, String>
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST
        fun createOrUpdateProductOption(
            @Url url: String,
            @Field("item_id") productId: String,
            @Field("options") itemOptions: String,
            @QueryMap params: Map<String, String>
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("edit_selling_item")
        fun updateProductKeywords(
            @Field("item_id") productId: String,
            @Field("meta_keywords") keywords: String,
            @QueryMap params: Map<String, String>
        ): Call<ResponseBody>

        /**
         * Uses the same edit_selling_item path as updateProductKeywords, but sends only the photo
         * list, and without encoding it.
         */
        @FormUrlEncoded
        @POST("edit_selling_item")
        fun deleteProductPhoto(
            @Field("item_id") productId: String,
            @Field(value = "item_photo_urls", encoded = true) photoUrls: String,
            @QueryMap params: Map<String, String>
        ): Call<ResponseBody>

        @GET("change_order_status")
        fun changeOrderStatus(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("easyParcel/get_malaysia_state")
        fun getMalaysiaStateList(@QueryMap params: Map<String, String>): Call<ResponseBody>

        /**
         * The body is a JSON string built by the caller. Nothing here checks that it is valid
         * JSON.
         */
        @Headers("Content-Type: application/json")
        @PUT("payment_methods/iPay88")
        fun saveiPayPaymentOption(@Body params: String): Call<ResponseBody>

        @Headers("Content-Type: application/json")
        @PUT("payment_methods/hsbc_fps")
        fun setupFPSInfo(@Body params: String): Call<ResponseBody>

        //Test For update AC
        @Headers("Content-Type: application/json")
        @PUT("payment_tests/hsbc_fps")
        fun onTestingAC(@Body params: String): Call<ResponseBody>

        // Campaigns
        @GET("campaigns/")
        fun getCampaignArray(@QueryMap params: Map<String, String>): Call<ResponseBody>

        /**
         * campaignId fills the path segment after the slash, while getCampaignArray requests
         * "campaigns/" with an empty segment.
         */
        @GET("campaigns/{campaignId}")
        fun getCampaignDetail(@Path("campaignId") campaignId: String, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @Headers("Content-Type: application/json")
        @POST("campaigns/")
        fun createCampaign(@Body params: String): Call<ResponseBody>

        @Headers("Content-Type: application/json")
        @POST("campaigns/email_sample")
        fun onSentEmailSample(@Body params: String): Call<ResponseBody>

        @Headers("Content-Type: application/json")
        @PUT("campaigns/{campaignId}")
        fun modifyCampaign(@Path("campaignId") campaignId: String, @Body params: String): Call<ResponseBody>

        @DELETE("campaigns/{campaignId}")
        fun deleteCampaign(@Path("campaignId") campaignId: String, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET
        fun onDownLoadFile(@Url filePath: String, @QueryMap params: Map<String, String>): Call<ResponseBody>

        /**
         * Kotlin overload of createCampaign. Retrofit tells the two apart by their Method objects,
         * so sharing a name is fine.
         */
        @Headers("Content-Type: application/json")
        @POST("campaigns/{campaignId}")
        fun createCampaign(@Path("campaignId") campaignId: String, @Body params: String): Call<ResponseBody>

        //Facebook + Ads
        @GET("ads/facebook/ad/{adKey}")
        fun getFacebookAdDetails(@Path("adKey") adKey: String): Call<ResponseBody>

        /**
         * No body or query map is sent, so the token header from createClient is the only extra
         * data on this POST.
         */
        @POST("ads/facebook/ad/{adKey}/stop")
        fun stopFacebookAd(@Path("adKey") adKey: String): Call<ResponseBody>

        @DELETE("ads/facebook/ad/{adKey}")
        fun deleteFacebookAd(@Path("adKey") adKey: String): Call<ResponseBody>

        @GET("analytics/product/filter")
        fun getPopularProductsFilter(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("analytics/product")
        fun getPopularProducts(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("people")
        fun getMembers(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("people/filter_criteria")
        fun queryCommonFilter(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("people/")
        fun getMemberWithFilter(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("people/{id}")
        fun getMemberById(@Path("id") id: String, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET
        fun getMemberAndHistoryById(@Url filePath: String, @QueryMap params: Map<String, String>): Call<ResponseBody>

        /**
         * filePath can be an absolute URL, which then ignores baseUrl.
         */
        @GET
        fun getAddress(@Url filePath: String): Call<ResponseBody>

        @GET("shopping_carts/{id}")
        fun getPendingCartData(@Path("id") id: String, @QueryMap params: Map<String, String>): Call<ResponseBody>

        /**
         * Takes prebuilt parts with no query map, like uploadStoreBannerImage.
         */
        @Multipart
        @POST("users/me/keyreply")
        fun setKeyReply(@PartMap params: Map<String, RequestBody>): Call<ResponseBody>

        //Orders Edit Receiver
        @Headers("Content-Type: application/json")
        @PUT("orders/{order_id}")
        fun editReceiver(@Path("order_id") orderId: String, @Body params: String): Call<ResponseBody>

        //Orders search
        @GET("search_orders")
        fun onSearchOrders(@QueryMap params: Map<String, String>): Call<ResponseBody>

        //Customer Tier
        @Headers("Content-Type: application/json")
        @POST("customer_tiers/")
        fun addTiers(@Body params: String): Call<ResponseBody>

        @Headers("Content-Type: application/json")
        @PUT("customer_tiers/")
        fun onModifyTierInfo(@Body params: String): Call<ResponseBody>

        //Customer Tier (member level)
        @Headers("Content-Type: application/json")
        @POST("customer_tiers/levels")
        fun addTierLevel(@Body params: String): Call<ResponseBody>

        @Headers("Content-Type: application/json")
        @PUT("customer_tiers/levels/{tierId}")
        fun onModifyMemberTierLevel(@Path("tierId") tierId: String, @Body params: String): Call<ResponseBody>

        /**
         * levelId is percent-encoded into the last path segment.
         */
        @DELETE("customer_tiers/levels/{level_id}")
        fun onRemoveTierLevel(@Path("level_id") levelId: String): Call<ResponseBody>

        @Headers("Content-Type: application/json")
        @PUT("accounts/device_token")
        fun onUpdateAccountDeviceToken(@Body params: String): Call<ResponseBody>

        //Facebook Groups
        @GET("get_fb_groups")
        fun getFBGroupDates(@QueryMap params: Map<String, String>): Call<ResponseBody>

        @GET("post_fb_groups")
        fun shareToGroups(@QueryMap params: Map<String, String>): Call<ResponseBody>

        //DELETE Payment Option
        @DELETE("users/me/payment_options/ecpay")
        fun deletePaymentOptionEcPay(@QueryMap params: Map<String, String>): Call<ResponseBody>

        //Subscription Plan
        @Multipart
        @POST("subscriptions")
        fun onSubScriptionPlan(@PartMap data: HashMap<String, RequestBody>, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @Multipart
        @POST("add_items_from_group")
        fun onImportItemsFromParent(@PartMap data: HashMap<String, RequestBody>, @QueryMap params: Map<String, String>): Call<ResponseBody>

        @Headers("Content-Type: application/json")
        @POST("shipping_options/easyParcel/deliveryType")
        fun changeDeliveryType(@Body params: String): Call<ResponseBody>

        @Headers("Content-Type: application/json")
        @POST("shipping_options/easyParcel")
        fun setUpEasyParcelInfo(@Body params: String): Call<ResponseBody>

        /**
         * The only JSON endpoint here that also sends a query map alongside its body.
         */
        @Headers("Content-Type: application/json")
        @PUT("payment_methods/payme_business")
        fun onSettingPaymeBusiness(@Body bodyParams: String, @QueryMap params: Map<String, String>): Call<ResponseBody>

        //Add setting review
        @Headers("Content-Type: application/json")
        @POST("review_reply/")
        fun addReply(@Body params: String): Call<ResponseBody>

        @Headers("Content-Type: application/json")
        @PUT("review_reply/{replyId}")
        fun editReply(@Path("replyId") replyId: String, @Body params: String): Call<ResponseBody>

        /**
         * A GET with only query parameters. An empty map sends the bare path.
         */
        @GET("get_store_reviews")
        fun getStoreReviews(
            @QueryMap params: Map<String, String>
        ): Call<ResponseBody>

        /**
         * Like the other JSON POSTs, the caller supplies the serialized body string.
         */
        @Headers("Content-Type: application/json")
        @POST("campaigns/email_template")
        fun createEmailTemplate(@Body params: String): Call<ResponseBody>

    }
}
