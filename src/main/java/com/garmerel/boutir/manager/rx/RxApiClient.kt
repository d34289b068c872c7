/*
 * Declares the HTTP calls this client can make, as a Retrofit interface that has no state and no
 * code of its own. Retrofit builds the implementation from the annotations: the verb annotation
 * gives the method and path, @Path fills placeholders, @QueryMap and @Query add URL parameters,
 * @Body maps go through the registered converter, and @PartMap, @Part, @Field and @FieldMap build
 * multipart or form bodies. Methods that take @Url get their address from the caller, which is
 * resolved against the client's base URL. Several paths are declared more than once with different
 * verbs or return styles, so the verb or the argument types decide which request goes out.
 */
package com.garmerel.boutir.manager.rx

import io.reactivex.rxjava3.core.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * Retrofit endpoint declarations. The methods that return Observable report a non-2xx status as an
 * HttpException through onError. The suspend methods that return Response do not throw on a
 * non-2xx status, so callers must check isSuccessful themselves. In both cases the caller owns the
 * ResponseBody and must read or close it.
 */
// Retrofit rejects wildcard types: Kotlin would declare the Map<String, Any> bodies as Map<String, ?>.
@JvmSuppressWildcards
interface RxApiClient {

    /**
     * Each map entry becomes one query parameter, with keys and values URL-encoded by Retrofit. An
     * empty map sends the bare path with no query string.
     */
    @GET("users/me/keyreply")
    fun getKeyReply(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * No Content-Type header is fixed here, unlike the JSON PUT calls below, so the body keeps the
     * media type its converter gives it.
     */
    @POST("product_categories/")
    fun rxCreateCategories(@Body param: Map<String, String>): Observable<ResponseBody>

    /**
     * Same path as rxCreateCategories; only the verb separates listing from creating.
     */
    @GET("product_categories/")
    fun rxGetCategories(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * Suspends instead of returning a stream. Cancelling the calling coroutine cancels the HTTP
     * call.
     */
    @GET("get_coupons")
    suspend fun rxGetCoupons(@QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * Coupon data travels only as query parameters on a GET, so the request has no body.
     */
    @GET("add_coupon")
    fun addCoupon(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("edit_coupon")
    fun editCoupon(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * Same path as duplicatesCoupon below, sent as a GET.
     */
    @GET("duplicate_coupon")
    fun duplicateCoupon(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @POST("duplicate_coupon")
    fun duplicatesCoupon(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("get_coupon_orders")
    fun getCouponOrders(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("get_country_list")
    suspend fun getCountryList(@QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * PUT with only a query map, so the body is empty and every argument is in the URL.
     */
    @PUT("fbe2/catalog")
    fun rxReImportProduct(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET
    suspend fun getCityList(@Url url: String, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET
    suspend fun getProvinceList(@Url url: String, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET
    suspend fun getPromotionCard(@Url url: String, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET
    suspend fun getAreas(@Url url: String, @QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * Sends the same request as getSimpleActionItems below, but as an Observable. The two differ
     * only in how the result and errors reach the caller.
     */
    @GET
    fun rxGetSimpleActionItems(@Url url: String, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET
    suspend fun getSimpleActionItems(@Url url: String, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("change_order_status")
    suspend fun changeOrderStatus(
        @QueryMap params: Map<String, String>
    ): Response<ResponseBody>

    @GET("get_account_items")
    fun rxGetAccountItems(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("get_simple_account_items")
    fun rxGetSimpleAccountItems(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * No path placeholder is declared, so the caller must build any product identifier into the
     * url string itself.
     */
    @GET
    fun getProductById(@Url url: String, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("search_items")
    fun rxSearchProduct(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("groups/{groupName}/products")
    fun onGroupSearchProduct(@Path("groupName") groupName: String, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("get_orders")
    fun rxGetOrders(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("search_orders")
    fun rxSearchOrders(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * A POST whose data is all in the query map. The request body is empty.
     */
    @POST("edit_selling_item")
    fun rxSaveFab(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("delete_selling_item")
    fun rxDeleteSellingItem(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * The fixed header overrides the media type the converter gives the body, so the server always
     * gets application/json. The Any? values let callers nest lists or maps, and how nulls are
     * written depends on the converter.
     */
    @Headers("Content-Type: application/json")
    @PUT("items/ranks/")
    fun rxUpdateProductRanks(@Body params: Map<String, Any?>): Observable<ResponseBody>

    /**
     * Query values are typed Any? and turned into text with toString(). A null value still makes
     * Retrofit throw IllegalArgumentException before any request is sent, so every value must be
     * non-null. As a DELETE, this call carries no body.
     */
    @DELETE("product_categories/{categoryId}")
    fun rxDeleteCategory(@Path("categoryId") categoryId: String, @QueryMap params: Map<String, Any?>): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @PUT("product_categories/assign_products")
    fun rxAssignProductsToCategory(@Body params: Map<String, Any?>): Observable<ResponseBody>

    @GET("get_store_details")
    fun rxGetStoreDetails(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * Same endpoint as rxGetStoreDetails, as a coroutine that returns the full Response so the
     * status and headers can be read.
     */
    @GET("get_store_details")
    suspend fun rxGetStoreDetailsNew(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("hide_store")
    fun rxHideStore(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * Each map key becomes a part name, with its RequestBody as the content and that body's own
     * media type. The params map allows null values by type, but Retrofit rejects a null query-map
     * value when the call is made.
     */
    @Multipart
    @POST("set_store_details")
    fun rxEditStoreInfo(@PartMap data: HashMap<String, RequestBody>, @QueryMap params: Map<String, String?>): Observable<ResponseBody>

    /**
     * Overload on the same path; Kotlin chooses it by argument types. A null uploadFile adds no
     * part, and since it is the only part, the multipart body then has none, which OkHttp refuses
     * to build.
     */
    @Multipart
    @POST("set_store_details")
    fun rxEditStoreInfo(@QueryMap params: Map<String, String?>, @Part uploadFile: MultipartBody.Part?): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @PUT("product_categories/{categoryId}")
    fun rxModifyCategory(@Path("categoryId") categoryId: String, @Body params: Map<String, Any?>): Observable<ResponseBody>

    /**
     * The reorder action is the last path segment, so the same categoryId also addresses the plain
     * PUT in rxModifyCategory.
     */
    @Headers("Content-Type: application/json")
    @PUT("product_categories/{categoryId}/reorder")
    fun rxReorderCategories(@Path("categoryId") categoryId: String, @Body params: Map<String, Any?>): Observable<ResponseBody>

    /**
     * Declares no query map, so this method sends only the JSON body and adds no URL parameters of
     * its own.
     */
    @Headers("Content-Type: application/json")
    @PUT("product_categories/remove_products")
    fun rxRemoveProductsFormCategory(@Body params: Map<String, Any?>): Observable<ResponseBody>

    /**
     * Same path as rxEditStoreInfo but form-encoded. gaId goes into the body as the single field
     * ga_id, and params stay in the URL. For example, gaId "G1" with params {a=b} posts
     * set_store_details?a=b with body ga_id=G1.
     */
    @FormUrlEncoded
    @POST("set_store_details")
    fun setGaId(@Field("ga_id") gaId: String, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * Multipart upload. Each part comes from the caller's map, so the part names and the file's
     * media type are set by the caller.
     */
    @Multipart
    @POST("orders/bank_transfer_receipt")
    suspend fun uploadBankReceiptImage(
        @PartMap data: HashMap<String, RequestBody>,
        @QueryMap params: Map<String, String>
    ): Response<ResponseBody>

    @Multipart
    @POST("sign_up")
    suspend fun signUp(@PartMap data: HashMap<String, RequestBody>, @QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * Coroutine form of the first rxEditStoreInfo overload. Here the query values are non-null by
     * type, so the null-value failure cannot arise.
     */
    @Multipart
    @POST("set_store_details")
    suspend fun suspendEditStoreInfo(@PartMap data: HashMap<String, RequestBody>, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("sign_out")
    fun signOut(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("instagram/")
    fun rxInstagramUserContent(@FieldMap params: Map<String, String>): Observable<ResponseBody>

    @GET("ads/facebook/ad_account")
    fun rxGetFacebookAdInfo(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("ads/facebook/")
    fun getFacebookAdPerformance(
        @Query("filter") filter: String?,
        @Query("hits") hits: Int,
        @Query("cursor") cursor: String?
    ): Observable<ResponseBody>

    @GET("")
    fun getFBEData(@Url url: String, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * The body map and the query map are built separately, so the same key can appear in both
     * without clashing.
     */
    @Headers("Content-Type: application/json")
    @PUT("")
    fun updateFBEToken(@Url url: String, @Body params: Map<String, Any>, @QueryMap defaultParams: Map<String, String>): Observable<ResponseBody>

    @DELETE("")
    fun deleteFBE(@Url url: String, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("ads/google/")
    fun getGoogleAds(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("ads/google/ad/{taskKey}")
    fun getGoogleAdDetail(@Path("taskKey") taskKey: String, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    // FB ads
    @POST("")
    suspend fun rxCreateAd(@Url url: String, @Body params: Map<String, Any?>, @QueryMap params2: Map<String, String>): Response<ResponseBody>

    /**
     * Same argument shape as rxCreateAd, but returns an Observable. The Any? body admits null
     * values, whose output depends on the converter.
     */
    @POST("")
    fun onPreviewAd(@Url url: String, @Body params: Map<String, Any?>, @QueryMap params2: Map<String, String>): Observable<ResponseBody>

    /**
     * The body is Map<String, Any>, so unlike onPreviewAd the caller cannot put null values in it.
     */
    @POST("")
    fun onExtendGoogleAd(@Url url: String, @Body params: Map<String, Any>, @QueryMap params2: Map<String, String>): Observable<ResponseBody>

    @GET
    fun getBudgetDetail(@Url url: String, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    // Google ads
    @GET("ads/google/ad_account")
    fun getGoogleAdInfo(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * {taskKey} selects the task that is updated. The JSON body and the query map are sent
     * together in one PUT.
     */
    @Headers("Content-Type: application/json")
    @PUT("ads/google/onboard/merchant_center_task/{taskKey}")
    fun createMerchantCenterAccount(
        @Path("taskKey") taskKey: String,
        @Body params: Map<String, Any>,
        @QueryMap defaultParams: Map<String, String>
    ): Observable<ResponseBody>

    /**
     * The path matches the PUT in createMerchantCenterAccount without its {taskKey} segment.
     */
    @Headers("Content-Type: application/json")
    @POST("ads/google/onboard/merchant_center_task")
    fun postGoogleOauth(@Body params: Map<String, Any>, @QueryMap params2: Map<String, String>): Observable<ResponseBody>

    /**
     * POST with only query parameters, so the request body is empty.
     */
    @POST("ads/google/onboard/ad_account_task")
    fun createGoogleAdAccount(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("ads/google/onboard_status")
    fun checkGoogleOnBoardStatus(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("ads/google/smart_shopping")
    fun createSmartShoppingAd(@Body params: Map<String, Any>, @QueryMap params2: Map<String, String>): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("ads/google/smart_shopping/{taskKey}")
    fun onEditSmartShoppingAd(
        @Path("taskKey") taskKey: String,
        @Body params: Map<String, Any>,
        @QueryMap defaultParams: Map<String, String>
    ): Observable<ResponseBody>

    @DELETE("ads/google/ad/{adKey}")
    fun onRemoveAd(@Path("adKey") adKey: String, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * The caller supplies the task address. An Observable sends nothing until it is subscribed, so
     * each further check needs a new subscription or call.
     */
    @GET
    fun checkTaskStatus(@Url url: String, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    @POST("ads/google/ad/{adKey}/stop")
    fun onStopAd(@Path("adKey") adKey: String, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("ads/google/ad/{adKey}/products")
    fun getGoogleAdAllProducts(@Path("adKey") taskKey: String, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    @POST("ads/google/merchant_center/products")
    suspend fun onReImportProduct(@QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * draftKey fills {adKey}. Its type allows null, but Retrofit throws IllegalArgumentException
     * for a null path value, so a key must be passed.
     */
    @GET("ads/facebook/ad/{adKey}/products")
    suspend fun getFacebookAdAllProducts(@Path("adKey") draftKey: String?, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("fireworktv/get_setting_page_details")
    suspend fun getFireworkSettingDetails(@QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * A GET with no body, so the fixed Content-Type header is sent on its own rather than
     * describing a body.
     */
    @GET("credit/")
    @Headers("Content-Type: application/json")
    fun getAccountCredit(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * The top-up details go in the JSON body named param, while the URL parameters come from
     * params.
     */
    @POST("credit/top_up_intent")
    @Headers("Content-Type: application/json")
    fun getTopUpIntent(@Body param: Map<String, Any>, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * key fills the {urlsafe} placeholder and is encoded as one path segment.
     */
    @PUT("credit/top_up_intent/{urlsafe}")
    @Headers("Content-Type: application/json")
    fun onUpdatePaymentOrder(@Path("urlsafe") key: String, @Body param: Map<String, Any>, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("payment_methods/xendit")
    suspend fun checkXenditStatus(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("promotion/promo_code/payment_methods")
    fun getPaymentOptions(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("credit/spend")
    @Headers("Content-Type: application/json")
    fun getSpendAmount(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("credit/categories")
    suspend fun getCreditFilterCategories(@QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * Form-encoded like rxInstagramUserContent: all entries go in the body and none in the URL.
     */
    @FormUrlEncoded
    @POST("instagram/updateFollowerCount")
    fun rxUpdateFollowerCount(@FieldMap params: Map<String, String>): Observable<ResponseBody>

    @GET("items/filters/")
    fun rxGetProductFilter(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("people")
    fun getMembers(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * The JSON header applies to the body; params are still sent as URL parameters.
     */
    @Headers("Content-Type: application/json")
    @PUT("shipping_options/set_sender_info")
    suspend fun setSenderInfo(@Body param: Map<String, Any>, @QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * GET, PUT and DELETE all share payment_methods/octopus here, so the verb alone decides
     * between reading, linking and unlinking.
     */
    @GET("payment_methods/octopus")
    suspend fun getSettingOctopusInfo(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @PUT("payment_methods/octopus")
    suspend fun onLinkOctopus(@Body param: Map<String, Any>, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @DELETE("payment_methods/octopus")
    suspend fun onRemoveOctopusLink(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("get_fireworktv_business_setup_url")
    suspend fun getFireworkBusinessSetupUrl(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("get_fireworktv_connect_url")
    suspend fun getFireworkConnectUrl(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("fireworktv/get_auto_login_portal_url")
    suspend fun queryFireworkAutoLoginUrl(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @DELETE("fireworktv/user")
    suspend fun unLinkFirework(@QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * The body is typed HashMap<String, Any?>, so callers must pass that class or a subclass, not
     * any Map. Null values are allowed by type.
     */
    @Headers("Content-Type: application/json")
    @PUT("fireworktv/user")
    suspend fun changeFireworkChannel(@Body param: HashMap<String, Any?>, @QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * POST, PUT and DELETE on messenger_bots/ differ only in verb; only the DELETE has no body.
     */
    @Headers("Content-Type: application/json")
    @POST("messenger_bots/")
    fun onCreateMessengerBot(@Body param: Map<String, Any>, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @PUT("messenger_bots/")
    fun onReConnectMessengerBot(@Body param: Map<String, Any>, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    @DELETE("messenger_bots/")
    fun onDisconnectMessengerBot(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    // Instance
    @Headers("Content-Type: application/json")
    @POST("messenger_bots/instances")
    fun onCreateInstances(@Body param: Map<String, Any>, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("")
    suspend fun getInstanceDetail(@Url url: String, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("messenger_bots/instances")
    fun getInstances(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * The empty PUT path means url gives the address, while the JSON body and the query map are
     * added on top.
     */
    @Headers("Content-Type: application/json")
    @PUT("")
    suspend fun onEditInstance(@Url url: String, @Body param: Map<String, Any>, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("messenger_bots")
    fun getFBMessengerSettingInfo(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("get_msgs")
    fun getNotifications(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("get_tips")
    fun getTips(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("get_subscriptions")
    fun getSubScriptions(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("shopping_carts")
    fun getPendingCarts(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("ads/facebook/target_audience/saved")
    fun rxGetSaveAudiences(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("ads/facebook/target_audience")
    fun rxGetFBTargetAudience(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * Takes only a body and no query map, so no URL parameters are added by this method.
     */
    @Headers("Content-Type: application/json")
    @POST("ads/facebook/target_audience/saved")
    suspend fun rxOnSaveAudience(@Body params: Map<String, Any?>): Response<ResponseBody>

    /**
     * targetAudienceKey names the saved audience in the path; the new values travel in the body.
     */
    @Headers("Content-Type: application/json")
    @PUT("ads/facebook/target_audience/saved/{targetAudienceKey}")
    fun rxOnEditAudience(@Path("targetAudienceKey") targetAudienceKey: String, @Body params: Map<String, Any?>): Observable<ResponseBody>

    @GET("")
    fun getFacebookMediaDataSources(@Url url: String, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * Each headerMap entry becomes a request header. There is no query map, so any query must
     * already be part of url.
     */
    @GET
    fun rxGetInstagramDate(@Url url: String, @HeaderMap headerMap: Map<String, String>): Observable<ResponseBody>

    @GET("instagram/get_instagram_url")
    fun rxGetInstagramUrl(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * The same GET on instagram/oauth is declared as getInstagramInfo in coroutine form; onIGOauth
     * and onDisconnectInstagram use POST and DELETE on this path.
     */
    @GET("instagram/oauth")
    fun rxGetInstagramInfo(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * The body is a plain String. How it is written depends on which registered converter accepts
     * String, so the caller must pass text in the form that converter expects.
     */
    @Headers("Content-Type: application/json")
    @PUT("orders/{order_id}")
    suspend fun editReceiver(@Path("order_id") id: String, @Body param: String): Response<ResponseBody>

    /**
     * orderId is encoded as one path segment, so an order number containing a slash cannot reach a
     * deeper path.
     */
    @GET("orders/{orderId}")
    suspend fun queryOrderByNumber(@Path("orderId") orderId: String, @QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * String body with no query map and no path placeholder; only the body carries data.
     */
    @Headers("Content-Type: application/json")
    @POST("shipping_options/easyParcel/deliveryType")
    suspend fun changeEasyParcelDeliveryType(@Body param: String): Response<ResponseBody>

    @GET("ads/facebook/easy_settings_target_audience")
    suspend fun getEasySettingAudience(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("ads/facebook/default_content")
    suspend fun getAdInfoTemplate(@QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * Body and query map are independent. Null values in the body are allowed by type and handled
     * by the converter.
     */
    @Headers("Content-Type: application/json")
    @POST("ads/facebook/easy_settings")
    suspend fun onCreateFBEasySettingAd(
        @Body params: Map<String, Any?>,
        @QueryMap defaultParams: Map<String, String>
    ): Response<ResponseBody>

    @GET("people/search")
    suspend fun onSearchMember(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("exportOrders")
    fun exportOrders(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("facebook_sign_in")
    fun facebookLoginIn(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    // Instagram post
    @POST("instagram/oauth")
    suspend fun onIGOauth(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("instagram/oauth")
    suspend fun getInstagramInfo(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("instagram/media")
    suspend fun getInstagramMedia(@QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * A POST with only query parameters, so the request body is empty.
     */
    @POST("add_photo")
    suspend fun addIGPhoto(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @POST("instagram/add_to_item")
    suspend fun addPhotoToExistingProduct(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @DELETE("instagram/oauth")
    suspend fun onDisconnectInstagram(@QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * DELETE and PUT share payment_methods/tapngo, and only the PUT carries a JSON body.
     */
    @DELETE("payment_methods/tapngo")
    suspend fun onDeleteTapNGOOption(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @PUT("payment_methods/tapngo")
    @Headers("Content-Type: application/json")
    suspend fun onSettingTapNGOOption(@Body param: Map<String, Any>, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("anteraja/get_locations")
    suspend fun getAnterajaLocationsData(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("templates")
    suspend fun getReturnPolicyTemplate(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("ads/facebook/drafts")
    suspend fun getFacebookDrafts(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @DELETE("ads/facebook/drafts/{draftKey}")
    suspend fun deleteFacebookDrafts(
        @Path("draftKey") draftKey: String?,
        @QueryMap params: Map<String, String>
    ): Response<ResponseBody>

    /**
     * The path matches the drafts list read by getFacebookDrafts; here the verb is POST and the
     * draft is sent as JSON.
     */
    @Headers("Content-Type: application/json")
    @POST("ads/facebook/drafts")
    suspend fun saveFacebookDrafts(
        @Body params: Map<String, Any?>,
        @QueryMap defaultParams: Map<String, String>
    ): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @PUT("payment_methods/yedpay")
    suspend fun setYedPayment(@Body param: Map<String, Any>, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("get_yedpay_connect_url")
    suspend fun getYedConnectUrl(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET
    suspend fun onPollYedUserInfo(@Url url: String, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @PUT("payment_methods/stripe/idr_config")
    suspend fun setStripeExpiryDays(@Body param: Map<String, Any>, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @PUT("payment_methods/atome")
    suspend fun setAtomePayment(@Body param: Map<String, Any>, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("easyParcel/get_malaysia_state")
    suspend fun getMalaysiaStateList(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("shipping_options/")
    suspend fun onModifyDeliveryOptions(@Body param: Map<String, Any>, @QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * The body is typed HashMap rather than Map, so callers must pass that class or a subclass.
     */
    @Headers("Content-Type: application/json")
    @POST("anteraja/enable")
    suspend fun onOpenAnteraja(@Body param: HashMap<String, Any>, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @PUT("anteraja/update_user")
    suspend fun onUpdateAnterajaData(@Body param: HashMap<String, Any>, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("shipany/merchant_registration")
    suspend fun onRegisterShipAnyAccount(@Body param: Map<String, Any>, @QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("feature_flag")
    suspend fun getFeatureFlag(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @GET("ads/facebook/ad_account/business")
    fun getFBAccountBusiness(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    @GET("ads/facebook/ad_account/business/{business_id}")
    fun getFacebookInfo(@Path("business_id") businessId: String, @QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * payment_methods/xendit is read by checkXenditStatus (GET), updated here (PUT) and used by
     * onSignUpXenditAccount (POST).
     */
    @Headers("Content-Type: application/json")
    @PUT("payment_methods/xendit")
    suspend fun onUpdateXenditInfo(
        @Body param: HashMap<String, Any>,
        @QueryMap params: Map<String, String>
    ): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @PUT("payment_methods/xendit/channel")
    suspend fun onChangeChannelStatus(
        @Body param: HashMap<String, Any>,
        @QueryMap params: Map<String, String>
    ): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("payment_methods/xendit")
    suspend fun onSignUpXenditAccount(
        @Body param: HashMap<String, Any>,
        @QueryMap params: Map<String, String>
    ): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("ads/google/verify_phone")
    suspend fun onVerifyPhone(
        @Body bodyParams: Map<String, Any>, @QueryMap params: Map<String, String>
    ): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("ads/google/request_verify_phone")
    suspend fun getVerificationCode(
        @Body bodyParams: Map<String, Any>,
        @QueryMap params: Map<String, String>
    ): Response<ResponseBody>

    /**
     * POST with only a path key and query parameters, so the body is empty.
     */
    @POST("ads/google/export/item_metrics/{taskKey}")
    suspend fun onExportGAdsItemMetrics(
        @Path("taskKey") taskKey: String,
        @QueryMap params: Map<String, String>
    ): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("credit/export")
    suspend fun onExportCreditHistory(
        @Body param: HashMap<String, Any>,
        @QueryMap params: Map<String, String>
    ): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("ads/google/export")
    suspend fun onExportGAdsPerformance(@QueryMap params: Map<String, String>): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("ads/facebook/export")
    suspend fun onExportFBAdsPerformance(@QueryMap params: Map<String, String>): Response<ResponseBody>

    /**
     * POST creates on ads/facebook/ad_account, and onReConnectFBE sends a PUT to the same path;
     * the body map here allows null values.
     */
    @Headers("Content-Type: application/json")
    @POST("ads/facebook/ad_account")
    fun rxCreateAdAccount(
        @Body param: Map<String, Any?>,
        @QueryMap params: Map<String, String>
    ): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @PUT("ads/facebook/ad_account")
    fun onReConnectFBE(
        @Body param: Map<String, Any>,
        @QueryMap params: Map<String, String>
    ): Observable<ResponseBody>


    @GET("ads/facebook/target_audience/search")
    fun rxSearchCustomAudience(@QueryMap params: Map<String, String>): Observable<ResponseBody>

    /**
     * adKey fills the path, the body map carries the extension fields (null values allowed), and
     * params go in the URL.
     */
    @Headers("Content-Type: application/json")
    @POST("ads/facebook/ad/{adKey}/extension")
    fun rxExtendFacebookAd(
        @Path("adKey") adKey: String,
        @Body param: Map<String, Any?>,
        @QueryMap params: Map<String, String>
    ): Observable<ResponseBody>

    /**
     * A plain GET whose filters come only from the query map.
     */
    @GET("selling_items_publishment")
    fun rxSellingItemPublishmentAPI(@QueryMap params: Map<String, String>): Observable<ResponseBody>

}
