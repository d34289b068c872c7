/*
 * Declares the server endpoints as Retrofit methods. Each returns an unexecuted Call of raw
 * ResponseBody, so the caller must enqueue it and parse the JSON itself. Every method takes a
 * QueryMap that adds extra pairs to the URL query. Most paths resolve against the client's base
 * URL; getStripeEmail takes a full URL instead.
 */
package com.garmerel.boutir.data;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Retrofit generates the implementation from these annotations; annotation strings must match the
 * server's paths and keys exactly.
 */
public interface Api {
    // Store
    @GET("get_store_details")
    Call<ResponseBody> getStoreDetails(@QueryMap Map<String, String> params);

    /**
     * The width goes into the query next to the map's pairs.
     */
    @GET("get_cover_image_options")
    Call<ResponseBody> getStoreImageOptions(@Query("width") int width, @QueryMap Map<String, String> params);

    // Payment Options
    @GET("users/me/payment_options/ecpay")
    Call<ResponseBody> getPaymentOptionEcPay(@QueryMap Map<String, String> params);

    /**
     * FormUrlEncoded puts the Field values in the POST body, while the QueryMap still goes on the
     * URL.
     */
    @FormUrlEncoded()
    @POST("users/me/payment_options/ecpay")
    Call<ResponseBody> addPaymentOptionEcPay(@Field("merchant_id") String merchantId,
                                             @Field("hash_key") String hashKey,
                                             @Field("hash_iv") String hashIv,
                                             @QueryMap Map<String, String> params);

    @GET
    Call<ResponseBody> getStripeEmail(@Url String url,
                                      @Query("state") String state,
                                      @Query("scope") String scope,
                                      @Query("code") String code,
                                      @Query("returntype") String returntype,
                                      @QueryMap Map<String, String> params);

    // Resources
    @Multipart
    @POST("add_selling_item_photo")
    Call<ResponseBody> uploadProductPhoto(@Query("item_id") String itemId,
                                          @Part MultipartBody.Part file,
                                          @QueryMap Map<String, String> params);

    /**
     * encoded = true sends photoUrls without further percent-encoding, so the caller must pass an
     * already encoded string.
     */
    @FormUrlEncoded()
    @POST("edit_selling_item")
    Call<ResponseBody> deleteProductPhoto(@Field("item_id") String itemId,
                                          @Field(value = "item_photo_urls", encoded = true) String photoUrls,
                                          @QueryMap Map<String, String> params);

    //fb pixel
    @FormUrlEncoded()
    @POST("set_store_details")
    Call<ResponseBody> setFbPixelId(@Field("fb_pixel") String fbPixelId,
                                    @QueryMap Map<String, String> params);

    /**
     * Settings
     */
    @FormUrlEncoded()
    @POST("forget_password")
    Call<ResponseBody> forgetPassword(@Field("email") String email,
                                      @Field("isotp") String isotp,
                                      @QueryMap Map<String, String> params);

    /**
     * Every value, the two passwords included, is sent as a URL query parameter of a GET request,
     * with no body.
     */
    @GET("change_password")
    Call<ResponseBody> changePassword(@Query("otp") String otp,
                                      @Query("oldpasssword") String oldPassword,
                                      @Query("newpassword") String newPassword,
                                      @QueryMap Map<String, String> params);

}
