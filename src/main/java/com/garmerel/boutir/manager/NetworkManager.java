/*
 * Sends GET and POST requests through an OkHttp client from APIClient and reports results to a
 * NetworkCallback as a NetworkResult. GET puts params into the query string, while POST sends them
 * as a flat JSON object of strings. Both parse the body into a generic Gson map, treat meta.code
 * 200 as success and otherwise copy meta's error text into message. The callbacks come from
 * OkHttp's enqueue, so they run on OkHttp's worker threads rather than the caller's.
 */
package com.garmerel.boutir.manager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.garmerel.boutir.util.Common;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkManager {

    /**
     * One client per NetworkManager, built when the instance is created.
     */
    private OkHttpClient client = APIClient.Companion.getShared().createClient();

    /**
     * Package-private, so only classes in this package can create instances.
     */
    NetworkManager() {
    }

    /**
     * public call handler invoked by callback
     **/
    public interface NetworkCallback {
        void onResponse(final NetworkResult result);
    }

    /**
     * trigger a GET API call
     */
    public void get(final String route, final HashMap<String, String> params, final NetworkCallback callback) {
        // route must be a valid absolute http or https URL, since HttpUrl.parse gives null
        // otherwise; addQueryParameter percent-encodes each key and value.
        HttpUrl.Builder httpBuilder = HttpUrl.parse(route).newBuilder();
        for (HashMap.Entry<String, String> entry : params.entrySet()) {
            httpBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        Request request = new Request.Builder().url(httpBuilder.build()).build();
        Common.d("[NetworkManager] GET: " + request.url().toString());

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures carry no json, and message keeps its empty default.
                NetworkManager.NetworkResult result = new NetworkManager.NetworkResult();
                result.isSuccess = false;
                result.call = call;
                callback.onResponse(result);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                NetworkManager.NetworkResult result = new NetworkManager.NetworkResult();
                result.call = call;

                // string() reads the whole body and closes it, so it can be read only once.
                String responseJsonString = response.body().string();
                Map json = new Gson().fromJson(responseJsonString, HashMap.class);
                Map meta = (Map) json.get("meta");

                // Gson reads untyped numbers as Double, so code 200 arrives as 200.0 and intValue
                // gives 200.
                Integer apiCode = ((Double) meta.get("code")).intValue();
                String apiDesc = (String) meta.get(errorMsgKey);

                // json is kept on both success and API error, so callers can inspect the body
                // either way.
                result.json = json;
                if (apiCode == 200) {
                    result.isSuccess = true;
                } else {
                    result.isSuccess = false;
                    result.message = apiDesc;
                }
                callback.onResponse(result);
            }
        });
    }

    /**
     * trigger a POST API call
     */
    public void post(final String route, final HashMap<String, String> params, final NetworkCallback callback) {
        HttpUrl url = HttpUrl.parse(route);
        // Fails at once with NullPointerException on an unparseable route instead of passing null
        // on.
        Objects.requireNonNull(url);
        HttpUrl.Builder httpBuilder = url.newBuilder();

        JsonObject jsonObject = new JsonObject();
        for (HashMap.Entry<String, String> entry : params.entrySet()) {
            // Every value is added as a string property, so params with limit 100 are sent as
            // {"limit":"100"}.
            jsonObject.addProperty(entry.getKey(), entry.getValue());
        }
        String jsonString = jsonObject.toString();

        // The route is used as-is with no query parameters; the body goes out as UTF-8 JSON.
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString))
                .build();
        Common.d("[NetworkManager] POST: " + request.url().toString());

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                NetworkManager.NetworkResult result = new NetworkManager.NetworkResult();
                result.isSuccess = false;
                result.call = call;
                callback.onResponse(result);
            }

            @Override
            public void onResponse(Call call, Response response) {
                NetworkManager.NetworkResult result = new NetworkManager.NetworkResult();
                result.call = call;
                // Any read, parse or cast failure, such as a body without meta, is caught and
                // reported as an unsuccessful result, so the callback still fires.
                try {
                    String responseJsonString = response.body().string();
                    Map json = new Gson().fromJson(responseJsonString, HashMap.class);
                    Map meta = (Map) json.get("meta");
                    int apiCode = ((Double) meta.get("code")).intValue();
                    String apiDesc = (String) meta.get(errorMsgKey);
                    result.json = json;

                    if (apiCode == 200) {
                        result.isSuccess = true;
                    } else {
                        result.isSuccess = false;
                        result.message = apiDesc;
                    }
                } catch (Exception e) {
                    result.isSuccess = false;
                }
                callback.onResponse(result);
            }
        });
    }


    public static class NetworkResult {
        /**
         * Fields are package-private, so only code in this package reads them directly; isSuccess
         * starts false and message starts empty.
         */
        boolean isSuccess = false;
        String message = "";
        Map json;
        Call call;
    }

    /**
     * The meta key that both get and post read for the error text copied into message.
     */
    private static String errorMsgKey = "error_msg";
}
