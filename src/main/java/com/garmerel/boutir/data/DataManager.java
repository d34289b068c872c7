/*
 * Wraps the Retrofit Api in one shared instance so screens get parsed results through
 * DataCallback. Each method enqueues a call, reads the body as a string, builds the model from it,
 * and passes both to handleResponse. handleResponse checks the response meta code and picks
 * onSuccess or onError. Transport errors and exceptions while reading or parsing go to onFailure.
 * A successful result that is an Account also updates the stored token, account info and brand.
 */
package com.garmerel.boutir.data;

import android.net.Uri;
import android.util.Log;

import com.garmerel.boutir.activity.store.models.Account;
import com.garmerel.boutir.activity.store.models.AccountKt;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.data.model.ApiResponse;
import com.garmerel.boutir.data.model.Meta;
import com.garmerel.boutir.data.param.ChangePasswordParams;
import com.garmerel.boutir.data.param.ForgetPasswordParams;
import com.garmerel.boutir.data.param.GetStoreImageParams;
import com.garmerel.boutir.data.param.StripeParams;
import com.garmerel.boutir.manager.APIClient;
import com.garmerel.boutir.model.PaymentECPay;
import com.garmerel.boutir.model.StoreBanner;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DataManager {

    /**
     * Created eagerly when the class loads; the private constructor builds the service once.
     */
    private static final DataManager INSTANCE = new DataManager();

    private Api service;

    private DataManager() {
        updateService();
    }

    /**
     * Replaces the proxy used by every later request; calls already enqueued keep running on the
     * proxy that created them.
     */
    public void updateService() {
        service = APIClient.Companion.getShared().createService(Api.class);
    }

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public void getStoreDetails(final DataCallback<Account> callback) {
        service.getStoreDetails(App.me.serverParams()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Try-with-resources closes the body. Retrofit gives a null body for a non-2xx
                // response, so body.string() then throws, and the catch reports onFailure.
                try (ResponseBody body = response.body()) {
                    String json = body.string();
                    // The Account is parsed before the meta code is checked, so malformed JSON
                    // ends in onFailure even when the server reported an error.
                    Account account = Account.toAccount(json, false);
                    handleResponse(call, json, callback, account);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("getStoreDetails", e.getMessage());
                    callback.onFailure(call);
                }


            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                Log.e("getStoreDetails", t.getMessage());
                callback.onFailure(call);
            }
        });
    }

    public void getStoreImage(GetStoreImageParams params, final DataCallback<List<StoreBanner>> callback) {
        // Only params.width is taken from the params object; the rest of the query comes from the
        // app's server params.
        service.getStoreImageOptions(params.width, App.me.serverParams()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try (ResponseBody body = response.body()) {
                    String json = body.string();
                    handleResponse(call, json, callback, StoreBanner.toBanners(json));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(call);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure(call);
            }
        });
    }

    public void getPaymentOptionEcPay(final DataCallback<PaymentECPay> callback) {
        service.getPaymentOptionEcPay(App.me.serverParams()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try (ResponseBody body = response.body()) {
                    String json = body.string();
                    handleResponse(call, json, callback, PaymentECPay.Companion.toEcPay(json));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(call);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure(call);
            }
        });
    }

    public void addPaymentOptionEcPay(String merchantId, String hashKey,
                                      String hashIv, final DataCallback<Account> callback) {
        service.addPaymentOptionEcPay(merchantId, hashKey, hashIv, App.me.serverParams())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The reply body is never read. A 2xx status triggers a fresh
                        // getStoreDetails, so the callback receives a newly parsed Account, with
                        // the token and brand side effects of handleResponse. A non-2xx status
                        // goes to onFailure, not onError.
                        if (response.isSuccessful()) {
                            getStoreDetails(callback);
                        } else {
                            callback.onFailure(call);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callback.onFailure(call);
                    }
                });
    }

    public void getStripeEmail(StripeParams params, final DataCallback<Void> callback) {
        // The full URL comes from App and returntype is fixed to "json"; data is null, so success
        // carries only the meta.
        service.getStripeEmail(App.Companion.getSTRIPE_CONNECT_URL(), params.state, params.scope, params.code, "json", App.me.serverParams())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try (ResponseBody body = response.body()) {
                            String json = body.string();
                            handleResponse(call, json, callback, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onFailure(call);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callback.onFailure(call);
                    }
                });
    }

    public Call<ResponseBody> uploadProductPhoto(String productId, Uri imgUri,
                                                 final DataCallback<String> callback) {
        // The File is built from the URI's path component, so the URI must name a readable local
        // file path.
        File file = new File(imgUri.getPath());
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("item_photo", file.getName(), requestFile);

        Call<ResponseBody> call = service.uploadProductPhoto(productId, body, App.me.serverParams());
        // The Call is returned so the caller can cancel it. Once it is cancelled, both handlers
        // return early and the callback is never invoked.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (call.isCanceled()) {
                    return;
                }
                try (ResponseBody body = response.body()) {
                    String json = body.string();
                    // The raw JSON string is passed as the data, so success hands the caller the
                    // unparsed reply.
                    handleResponse(call, json, callback, json);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(call);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                callback.onFailure(call);
            }
        });

        return call;
    }

    public void forgetPassword(ForgetPasswordParams params, final DataCallback<Void> callback) {
        // The server expects the flag as "1" or "0"; true becomes "1".
        final String isOtp = params.isOtp ? "1" : "0";
        service.forgetPassword(params.email, isOtp, App.me.serverParams()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try (ResponseBody body = response.body()) {
                    String json = body.string();
                    handleResponse(call, json, callback, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(call);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure(call);
            }
        });
    }

    public void changePassword(ChangePasswordParams params, final DataCallback<Void> callback) {
        service.changePassword(params.otp, params.oldPw, params.newPw, App.me.serverParams())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Only the HTTP status is checked and the body is not read, so onSuccess
                        // gets null meta and data and onError gets a null message.
                        if (response.isSuccessful()) {
                            callback.onSuccess(call, null, null);
                        } else {
                            callback.onError(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callback.onFailure(call);
                    }
                });
    }


    /**
     * Parses the same string again as ApiResponse, and only meta.code 200 counts as success. For
     * example, a code of 401 calls onError with meta.message, and data is ignored. A null meta
     * throws, and the caller's catch turns that into onFailure. For an Account, a non-empty
     * accessToken is saved first; onUpdateAccountInfo then runs before the brand is read from
     * App.me, so whatever that call sets is visible there.
     */
    private <T> void handleResponse(Call<ResponseBody> call, String responseString,
                                    DataCallback<T> callback, T data) {
        ApiResponse response = ApiResponse.toApiResponse(responseString);
        Meta meta = response.meta;
        if (meta.code == 200) {
            if (data instanceof Account) {
                if (response.accessToken != null && response.accessToken.length() > 0) {
                    PrefManager.saveAccessToken(response.accessToken);
                }

                AccountKt.onUpdateAccountInfo((Account) data);
                if (App.me.isEnterpriseUser()) {
                    PrefManager.saveAccountBrand(App.me.getAccount().getBrand());
                } else {
                    // Non-enterprise users get an empty brand saved, so a brand from an earlier
                    // account is not left in preferences.
                    PrefManager.saveAccountBrand("");
                }
            }
            callback.onSuccess(call, response, data);
        } else {
            callback.onError(call, meta.message);
        }
    }
}
