/*
 * Sends one HTTP request on the calling thread and passes the outcome to a Handler as a Message
 * whose Bundle holds "CODE" and "RESPONSE" strings. Before calling performRequest once, the caller
 * sets handler, headers and one of the three placement flags. processParams fills queryString and
 * urlNew first; these become the URL when params go in the URL, or the body for form placement,
 * while JSON placement serializes the map instead. If no response body can be read, the error
 * stream is tried, and if that fails too the code becomes "900" with the exception message as
 * response. A message is posted even when an unexpected Throwable escapes, which is then rethrown.
 */
package com.garmerel.boutir.util.network;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garmerel.boutir.util.Common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestManager {
    /**
     * Receives the result message through obtainMessage and sendMessage, so it must be set before
     * performRequest.
     */
    public Handler handler;
    public String code;
    public String response;
    public String queryString;
    public String urlNew;
    /**
     * Per-request headers; the loop over them runs on every call, so this must be set, even if
     * only to an empty map.
     */
    public HashMap<String, String> headers;
    /**
     * The URL flag only swaps the target URL; of the two body flags, form is tested first, so form
     * wins if both are set.
     */
    public boolean shouldSetParamsInUrl = false;
    public boolean shouldSetParamsInBodyUsingWww = false;
    public boolean shouldSetParamsInBodyUsingJson = false;
    public void performRequest(String urlString, Map<String, String> params, String httpMethod) {
        try {
            HttpURLConnection connection = null;
            try {
                // Runs for every placement, so queryString and urlNew are always rebuilt from
                // params before they are used.
                processParams(urlString, params);

                if (shouldSetParamsInUrl) {
                    urlString = urlNew;
                }

                if (ServerTaskManager.shouldLog) {
                    Common.d("[ServerTaskManager]: " + httpMethod + " : " + urlString);
                }

                URL url = new URL(urlString);

                connection = (HttpURLConnection) url.openConnection();

                // Set the HTTP method
                connection.setRequestMethod(httpMethod);

                // Enable reading the response
                connection.setDoInput(true);

                // Both timeouts are in milliseconds and come from shared statics of
                // ServerTaskManager, 60000 each.
                connection.setConnectTimeout(ServerTaskManager.connectTimeout);
                connection.setReadTimeout(ServerTaskManager.readTimeout);

                // Set custom headers for this request
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }

                // Set default headers for this request
                for (String key : ServerTaskManager.defaultHeaders.keySet()) {
                    // Applied after the per-request headers, so a default header replaces a custom
                    // header of the same name.
                    connection.setRequestProperty(key, ServerTaskManager.defaultHeaders.get(key));
                }


                if (shouldSetParamsInBodyUsingWww) {
                    // Params go in the body, so enable output
                    connection.setDoOutput(true);

                    // writeBytes keeps only the low byte of each char, which is enough here
                    // because the encoded query is ASCII.
                    DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                    Common.d("[ServerTaskManager] Body: " + queryString);
                    os.writeBytes(queryString);

                    os.flush();
                    os.close();
                } else if (shouldSetParamsInBodyUsingJson) {
                    connection.setDoOutput(true);

                    OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                    String requestString = getRequestString(params);
                    Log.d("request", requestString);
                    writer.write(requestString);
                    writer.flush();
                    writer.close();
                }


                // getInputStream throws for error statuses or I/O failures, which sends control to
                // the catch below to read the error body.
                InputStream in = new BufferedInputStream(connection.getInputStream());

                BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = bReader.readLine()) != null) {
                    // Each line gets a trailing newline, so a one-line body "ok" becomes "ok\n".
                    sBuilder.append(line).append("\n");
                }

                response = sBuilder.toString();
                // The status is stored as text, so 404 becomes "404".
                code = "" + connection.getResponseCode();

                bReader.close();
                in.close();
                connection.disconnect();

            } catch (Exception e) {
                try {
                    // Reads the server's error body so the caller still gets the real status and
                    // message.
                    InputStream in = new BufferedInputStream(connection.getErrorStream());

                    BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder sBuilder = new StringBuilder();

                    String line = null;
                    while ((line = bReader.readLine()) != null) {
                        sBuilder.append(line).append("\n");
                    }

                    response = sBuilder.toString();
                    code = "" + connection.getResponseCode();

                    bReader.close();
                    in.close();
                    connection.disconnect();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    // Marks a failure where neither a body nor a status could be read.
                    this.code = "900";
                    this.response = e2.getMessage();
                    connection.disconnect();
                }
            }

            if (ServerTaskManager.shouldLog) {
                Common.d("[ServerTaskManager]: Raw Response: " + code + "\n" + response);
            }

            // Reached after success and after handled failures, so in these paths the handler gets
            // exactly one message per call.
            Message message = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("CODE", code);
            bundle.putString("RESPONSE", response);

            message.setData(bundle);
            handler.sendMessage(message);
        } catch (Throwable th) {
            if (ServerTaskManager.shouldLog) {
                Common.d("[ServerTaskManager]: Raw Response: " + code + "\n" + response);
            }

            Message message = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("CODE", code);
            bundle.putString("RESPONSE", response);

            message.setData(bundle);
            handler.sendMessage(message);
            throw th;
        }
    }

    protected void processParams(String url, final Map<String, String> getParams) {
        final Uri.Builder builder = Uri.parse(url).buildUpon();

        for (String name : getParams.keySet()) {
            String value = getParams.get(name);
            try {
                builder.appendQueryParameter(name, value);
            } catch (Exception e) {
                Common.e("[ServerTaskManager] Failed to append param: " + name + " | " + getParams.get(name));
            }
        }

        queryString = builder.build().getEncodedQuery();
        urlNew = builder.build().toString();
    }

    private String getRequestString(Map<String,String> params) {
        String str = "";
        try {
            // Builds the JSON by parsing the map's toString text, which is {a=1} for a single
            // entry.
            JSONObject jsonObject = new JSONObject(params.toString());

            str = jsonObject.toString();
            Log.d("getRequestString", str);
        } catch (JSONException e) {
            // If parsing fails, the empty string is sent as the body.
            Log.e("JSONExceptionkeke", e.getMessage().toString());
        }
        return str;
    }
}
