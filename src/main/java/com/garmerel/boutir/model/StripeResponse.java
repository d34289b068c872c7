/*
 * Maps a JSON response holding a url string and a meta object with an integer code.
 */
package com.garmerel.boutir.model;

import com.google.gson.annotations.SerializedName;

public class StripeResponse {

    @SerializedName("meta")
    public Meta meta;

    @SerializedName("url")
    public String url;

    public static class Meta {
        @SerializedName("code")
        public int code;
    }
}
