/*
 * Top-level response envelope that Gson fills in: meta status, free-form data, access_token and
 * the pre_reg flag.
 */
package com.garmerel.boutir.data.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ApiResponse {
    public Meta meta;
    public Object data;
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("pre_reg")
    public boolean isPreReg;

    /**
     * Gson turns data into its generic map, list or primitive form; a missing pre_reg leaves
     * false.
     */
    public static ApiResponse toApiResponse(String jsonResponse) {
        return new Gson().fromJson(jsonResponse, ApiResponse.class);
    }
}
